package com.selvilia.oteklibrary2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OtekJapaneseLibTest {

    @Test
    public void marksBaseTextAndReadingAsRuby() {
        String html = new OtekJapaneseLib().setRubyTagToJapaneseText(
                "<K>漢字</K>|かんじ$$です", "|", "$$", "rb", "rt", false);
        assertEquals("<ruby><rb class=\"rb\">漢字</rb><rt class=\"rt\">かんじ</rt></ruby>です", html);
    }

    @Test
    public void leavesTextWithoutMarkersAsItIs() {
        assertEquals("かな", new OtekJapaneseLib().setRubyTagToJapaneseText("かな", "|", "$$", "rb", "rt", true));
    }
}
