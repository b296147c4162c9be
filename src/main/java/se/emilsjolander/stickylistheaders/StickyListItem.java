/*
 * Interface by which list entries report a section flag and a section index.
 */
package se.emilsjolander.stickylistheaders;

public interface StickyListItem {
    public boolean isSection();

    public int get_section_index();
}
