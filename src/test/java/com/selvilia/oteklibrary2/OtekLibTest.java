/*
 * Checks three OtekLib text helpers: numbered pinyin turned into tone marks, a target word
 * coloured inside an <S> span, and marked text removed together with its marks.
 */
package com.selvilia.oteklibrary2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtekLibTest {

    @Test
    public void digitTonesBecomeToneMarksAndTheFirstToneIsAssumed() {
        OtekLib lib = new OtekLib(RuntimeEnvironment.getApplication());
        // zhong has no digit and gets the first-tone ō (U+014D); guo2 becomes guó and ren2 becomes
        // rén.
        assertEquals("zh\u014Dng gu\u00F3 r\u00E9n", lib.DigitTonePinyinToSymbolTone("zhong guo2 ren2"));
        // Tone 5 adds no mark, so xie5 becomes plain xie.
        assertEquals("xi\u00E8 xie", lib.DigitTonePinyinToSymbolTone("xie4 xie5"));
        // An explicit 1 gives the same zhōng as a missing digit.
        assertEquals("zh\u014Dng gu\u00F3", lib.DigitTonePinyinToSymbolTone("zhong1 guo2"));
    }

    @Test
    public void targetWordsAreColoredFromAListOfAnyLengthEndingInAComma() {
        OtekLib lib = new OtekLib(RuntimeEnvironment.getApplication());
        StringBuffer out = new StringBuffer();
        // The list has 14 words, with the match last, and ends in a comma; the coloured result is
        // appended to out.
        lib.SetTargetWordColor("<S>an nyeong</S>", "aa, bb, cc, dd, ee, ff, gg, hh, ii, jj, kk, ll, mm, nyeong,", 0, out, 0);
        assertEquals("<S>an <font color=\"brown\">nyeong</font></S>", out.toString());
    }

    @Test
    public void textWithinMarksIsRemovedWithTheMarks() {
        OtekLib lib = new OtekLib(RuntimeEnvironment.getApplication());
        // With true, the lowercase <h>y</h> pair is removed as well as <H>x</H>.
        assertEquals("annyeong", lib.removeTextWithingMarks("an<H>x</H>nyeong<h>y</h>", "<H>", "</H>", true));
        assertEquals("ad", lib.removeTextWithingMarks("a<H>b</H>d", "<H>", "</H>", false));
        // An opening mark with no closing mark leaves the text unchanged.
        assertEquals("a<H>b", lib.removeTextWithingMarks("a<H>b", "<H>", "</H>", false));
    }
}
