/*
 * Holds a section and a row number, both starting at 0.
 */
package com.selvilia.oteklibrary2.data;

public class IndexPath{

    public Integer section = 0;
    public Integer row = 0;
}
