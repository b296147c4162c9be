/*
 * Holds one word row: its title, its section and item positions, and a flag. The adapter reads the
 * flag to decide whether the row can be selected.
 */
package com.selvilia.koreanword.list;

public class EntryItem implements Item 
{
    public final String title;
    public final int section_index;
    public final int item_index;
    /**
     * Not final. A value of 1 makes setSelectedPosition ignore this row.
     */
    public int pro_version_only;
         
    public EntryItem(int section_idx, int item_idx, String title, int pro_version_only) {
        this.section_index = section_idx;
        this.item_index = item_idx;
        this.title = title;
        this.pro_version_only = pro_version_only;
    }
        
    @Override
    public int get_section_index() {
    	return section_index;
    }
        
    @Override
    public boolean isSection() {
        return false;
    }
}
