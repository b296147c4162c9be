package com.selvilia.koreanword.data;

/**
 * Plain holder for one bookmark entry; the constructor fills every field so no field starts out
 * null.
 */
public class BookmarkItem{
    public String sPrimaryKey;
    public String sData;
    public Integer iSelect;
    public String sCreateTime;

    public BookmarkItem(){
        sPrimaryKey = "";
        sData = "";
        iSelect = 0;
        sCreateTime = "";
    }// end of BookmarkItem......
}// end of BookmarkItem class......
