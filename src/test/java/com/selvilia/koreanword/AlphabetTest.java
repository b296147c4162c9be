/*
 * Robolectric tests of the alphabet screens: tapping letters with and without loop, reading all
 * consonants, paging the syllable chart by swipe, redrawing on a script change, and the tablet
 * layout. Each test starts the app through TestHost, taps links by handing "vid:" URLs to the
 * WebViews' shadow clients, and checks which asset clips the shadow media player prepared, in
 * order. Simulated time moves only inside idle(), so each delayed step the app posts runs at a
 * known time and the timing asserts are exact.
 */
package com.selvilia.koreanword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.selvilia.oteklibrary2.DataPassListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlphabetTest {

    /**
     * Every DataSource the shadow player is asked about, appended in order by the provider set in
     * setUp; tests read its last entry, or clear it first so it holds one run's clips.
     */
    private final List<DataSource> prepared = new ArrayList<DataSource>();
    private MainActivity activity;

    @Before
    public void setUp() {
        // an asset clip is told by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "@" + offset);
        // Each clip is given a 200 ms length and no preparing delay, which fixes the play and
        // silence windows the loop test counts on.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { prepared.add(ds); return new ShadowMediaPlayer.MediaInfo(200, 0); });
    }

    /**
     * Builds the source for the asset's own descriptor, so with the offset transform above it
     * equals the source the app prepared for that file: tapping vid:3 must give the same source as
     * Audios/3.mp3.
     */
    private DataSource asset(String path) throws Exception {
        AssetFileDescriptor afd = activity.getAssets().openFd(path);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private WebView web(int id) {
        return (WebView) activity.findViewById(id);
    }

    private String page(int id) {
        return shadowOf(web(id)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Hands the URL to the page's WebViewClient as a link tap would; the assert requires the
     * client to take the link rather than let the WebView load it.
     */
    private void tap(int id, String url) {
        assertTrue(shadowOf(web(id)).getWebViewClient().shouldOverrideUrlLoading(web(id), url));
    }

    private int background(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Three touch events 20 ms apart (down, midpoint, up), then 200 ms for the next page to draw;
     * fling(300, 200, 100, 200) drags 200 px to the left.
     */
    private void fling(float fromX, float fromY, float toX, float toY) {
        View view = web(R.id.webViewPinyin);
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, toY, 0));
        idle(200);
    }

    @Test
    public void tappingALetterPlaysAndHighlightsItAndLoopRepeatsItUntilStopped() throws Exception {
        activity = TestHost.start();
        idle(200);
        assertEquals("Vowels", ((TextView) activity.findViewById(R.id.labelLessonTitle)).getText().toString());
        // The vowel table is drawn with its links, reaching vid:21, and no image placeholder is
        // left in the page.
        assertTrue(page(R.id.webViewPhonet).contains("href=\"vid:21\""));
        assertFalse(page(R.id.webViewPhonet).contains("%vowel_v1_img"));

        tap(R.id.webViewPhonet, "vid:3");
        assertEquals(asset("Audios/3.mp3"), prepared.get(prepared.size() - 1));
        // The highlight script loads 100 ms after the tap; playing is checked 550 ms after the tap
        // and over by 2050 ms.
        idle(100);
        assertEquals("javascript:setHighlight('3', \"phonetimages\");", shadowOf(web(R.id.webViewPhonet)).getLastLoadedUrl());
        idle(450);
        assertTrue(Utilities.IsPlayingAudio());
        idle(1500);
        assertFalse(Utilities.IsPlayingAudio());

        activity.findViewById(R.id.btnPlayLoop).performClick();   // loop on
        assertEquals(R.drawable.phonet_loop_status, background(R.id.btnPlayLoop));
        // With loop on, a tap turns the loop button into its stop image until the loop is stopped.
        tap(R.id.webViewPhonet, "vid:5");
        assertEquals(R.drawable.phonet_stopread, background(R.id.btnPlayLoop));
        idle(600);
        // With the 200 ms clip each pass takes 1200 ms, so pass i is checked as playing 600 +
        // 1200i ms after the tap and as silent 200 ms later.
        for (int i = 0; i < 3; i++) {   // played, then again one second after each end
            assertTrue(Utilities.IsPlayingAudio());
            idle(200);
            assertFalse(Utilities.IsPlayingAudio());
            idle(1000);
        }
        activity.findViewById(R.id.btnPlayLoop).performClick();   // stop
        assertEquals(R.drawable.phonet_loop_status, background(R.id.btnPlayLoop));
        idle(3000);
        assertFalse(Utilities.IsPlayingAudio());
    }

    @Test
    public void readAllReadsEachConsonantTwiceAndGivesTheButtonBack() throws Exception {
        activity = TestHost.start();
        activity.findViewById(R.id.btnConsonant).performClick();
        idle(200);
        assertTrue(page(R.id.webViewPhonet).contains("href=\"vid:40\""));
        prepared.clear();
        activity.findViewById(R.id.btnReadAll).performClick();
        assertEquals(R.drawable.phonet_stopread, background(R.id.btnReadAll));
        idle(60000);
        List<DataSource> expected = new ArrayList<DataSource>();
        // Consonants 22 to 40, each read twice: 38 sources in this exact order.
        for (int i = 22; i <= 40; i++) {
            expected.add(asset("Audios/" + i + ".mp3"));
            expected.add(asset("Audios/" + i + ".mp3"));
        }
        assertEquals(expected, prepared);
        // The run ends on the last consonant highlighted and the button back to its read-all
        // image.
        assertEquals("javascript:setHighlight('40', \"phonetimages\");", shadowOf(web(R.id.webViewPhonet)).getLastLoadedUrl());
        assertEquals(R.drawable.phonet_readall, background(R.id.btnReadAll));
    }

    @Test
    public void chartPagesBySwipeAndTheTabAndStripPagesComeBackOnTheNextStart() throws Exception {
        activity = TestHost.start();
        activity.findViewById(R.id.btnPinyin).performClick();
        idle(200);
        assertEquals("Syllable chart", ((TextView) activity.findViewById(R.id.labelLessonTitle)).getText().toString());
        String chart = page(R.id.webViewPinyin);
        assertTrue(chart.contains("style=\"background-color:#60cdb5;\"><tr>"));
        // The first chart page reaches pinyin-7-4 but holds no pinyin-1-5, so its second number
        // stops at 4.
        assertTrue(chart.contains("href=\"vid:pinyin-7-4\"") && !chart.contains("pinyin-1-5"));

        fling(300, 200, 100, 200);   // left: the next vowels
        fling(200, 300, 200, 100);   // up: the next consonants
        chart = page(R.id.webViewPinyin);
        // After one swipe each way the page runs from pinyin-8-5 to pinyin-14-8 and holds no cell
        // from the first page's ranges.
        assertTrue(chart.contains("src=\"phonetimages/pinyin-8-5.png\"") && chart.contains("href=\"vid:pinyin-14-8\""));
        assertFalse(chart.contains("pinyin-7-5") || chart.contains("pinyin-8-4"));
        tap(R.id.webViewPinyin, "vid:pinyin-14-8");
        assertEquals(asset("Audios/pinyin-14-8.mp3"), prepared.get(prepared.size() - 1));

        // a strip let go part way snaps back to its page once it stops
        int w = activity.getResources().getDimensionPixelSize(R.dimen.VowelScrollBarWidth);
        // The vowel strip is left a quarter page past its second page: if w were 200 px it sits at
        // 250 and must come back to 200.
        View vowels = activity.findViewById(R.id.scrollviewVowel);
        vowels.scrollTo(w + w / 4, 0);
        long t = SystemClock.uptimeMillis();
        // Only an up event is sent, ending the touch; 300 ms then pass before the position is
        // checked.
        vowels.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(300);
        assertEquals(w, vowels.getScrollX());

        // Stopping this activity and starting another checks that the chosen tab, the chart page
        // and both strips' offsets come back.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        activity = TestHost.start();
        idle(200);
        assertTrue(activity.findViewById(R.id.btnPinyin).isSelected());
        assertTrue(page(R.id.webViewPinyin).contains("href=\"vid:pinyin-8-5\""));
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.VowelScrollBarWidth), activity.findViewById(R.id.scrollviewVowel).getScrollX());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.ConsonantScrollBarHeight), activity.findViewById(R.id.scrollviewConsonant).getScrollY());
    }

    @Test
    public void refreshViewRedrawsTheTableInTheNewScript() throws Exception {
        activity = TestHost.start();
        idle(200);
        assertTrue(page(R.id.webViewPhonet).contains("vowel_v1.png"));
        // Script 3 must switch the table's images to their _cn files once the fragment gets
        // REFRESH_VIEW; the static is set back to 2 afterwards for the tests that follow.
        Utilities.m_iTransLanguage = 3;
        ((DataPassListener) activity.getSupportFragmentManager().findFragmentById(R.id.container))
                .passData("MainActivity", "", "REFRESH_VIEW", "", null);
        idle(500);
        assertTrue(page(R.id.webViewPhonet).contains("vowel_v1_cn.png"));
        Utilities.m_iTransLanguage = 2;
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletShowsTheLettersAndTheChartUnderTheirTitles() throws Exception {
        activity = TestHost.start();
        idle(200);
        // On the large landscape screen both letter sets share one titled page: links 1 through 40
        // in the widescreen landscape table, with the chart later drawn into the same WebView.
        assertEquals("Hangul letters", ((TextView) activity.findViewById(R.id.labelLessonTitle)).getText().toString());
        assertTrue(page(R.id.webViewPhonet).contains("href=\"vid:1\"") && page(R.id.webViewPhonet).contains("href=\"vid:40\""));
        assertTrue(page(R.id.webViewPhonet).contains("kana_table_widescreen_landscape"));

        activity.findViewById(R.id.btnPinyin).performClick();
        idle(200);
        assertEquals("Syllable chart", ((TextView) activity.findViewById(R.id.labelLessonTitle)).getText().toString());
        assertTrue(page(R.id.webViewPhonet).contains("href=\"vid:pinyin-14-10\""));
        tap(R.id.webViewPhonet, "vid:pinyin-1-1");
        assertEquals(asset("Audios/pinyin-1-1.mp3"), prepared.get(prepared.size() - 1));

        // leaving the tab within 100 ms of a page switch drops the page's pending drawing
        activity.findViewById(R.id.btnPhonet).performClick();
        // No assert follows: the test passes as long as the 200 ms of looper time after the tab
        // change runs without throwing.
        activity.showTab(MainActivity.TAB_ABOUT);
        idle(200);
    }
}
