/*
 * Holds a header's title, section index and category id. The adapter shows the title and builds
 * the image asset name from the category id.
 */
package com.selvilia.koreanword.list;

public class SectionItem implements Item {
	public final int iCategoryID;	
    private final String title;
    public final int section_index;
         
    /**
     * Gives section index -1 and category 0. As a header, that would look up images/0_small.png.
     */
    public SectionItem(String title) {
        this.title = title;
        this.section_index = -1;
        this.iCategoryID = 0;
    }
    
    public SectionItem(int section_idx, String title, int category_id) {
        this.section_index = section_idx;
        this.title = title;
        this.iCategoryID = category_id;
    }      
    
    public String getTitle() {
    	return title;
    }
         
    @Override
    public boolean isSection() {
        return true;
    }
    
    @Override
    public int get_section_index() {
    	return section_index;
    }
}
