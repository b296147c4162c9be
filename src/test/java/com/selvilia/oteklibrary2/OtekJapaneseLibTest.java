/*
 * Checks how setRubyTagToJapaneseText turns marked Japanese, written as <K>base</K>|reading$$,
 * into HTML ruby. The separators and class names are passed in, and the last flag wraps plain runs
 * in ruby spans.
 */
package com.selvilia.oteklibrary2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OtekJapaneseLibTest {

    @Test
    public void marksBaseTextAndReadingAsRuby() {
        String html = new OtekJapaneseLib().setRubyTagToJapaneseText(
                "<K>漢字</K>|かんじ$$です", "|", "$$", "rb", "rt", false);
        assertEquals("<ruby><rb class=\"rb\">漢字</rb><rt class=\"rt\">かんじ</rt></ruby>です", html);
        // The lowercase <k> form must give the same HTML, so the tag's case must not matter.
        assertEquals(html, new OtekJapaneseLib().setRubyTagToJapaneseText(
                "<k>漢字</k>|かんじ$$です", "|", "$$", "rb", "rt", false));
    }

    @Test
    public void smallKanaRubySpansEveryPlainRunEvenOfOneCharacter() {
        String html = new OtekJapaneseLib().setRubyTagToJapaneseText(
                "お<K>茶</K>|ちゃ$$", "|", "$$", "rb", "rt", true);
        assertEquals("<ruby><span class=\"rb\">お</span></ruby><ruby><rb class=\"rb\">茶</rb><rt class=\"rt\">ちゃ</rt></ruby>", html);
    }

    @Test
    public void leavesTextWithoutMarkersAsItIs() {
        // Even with the flag true, text with no markers comes back unwrapped, unlike お in the test
        // above.
        assertEquals("かな", new OtekJapaneseLib().setRubyTagToJapaneseText("かな", "|", "$$", "rb", "rt", true));
    }
}
