/*
 * Lets rows and headers report their section and whether they are headers.
 */
package com.selvilia.koreanword.list;

public interface Item {
    public boolean isSection();
    public int get_section_index();
}
