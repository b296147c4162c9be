/*
 * Drives the two gesture views with short synthetic touch sequences and checks the swipe codes
 * they post to a main-looper Handler. The handler appends each message's arg1 to a shared list, so
 * each assertion checks both which flings were reported and their order. For the web view, the
 * expected codes are 1 for left, 2 for right, 3 for up and 4 for down; up and down count only
 * after setVerticalSwipe(true), and a short move gives nothing. The image view is expected to
 * report only the two horizontal codes.
 */
package com.selvilia.oteklibrary2;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureViewsTest {

    /**
     * JUnit builds a new instance for each test method, so every test starts with an empty list.
     */
    private final List<Integer> swipes = new ArrayList<Integer>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            swipes.add(msg.arg1);
        }
    };

    /**
     * Sends DOWN, then MOVE at the midpoint 20 ms later, then UP at 40 ms, all sharing downTime t;
     * for example, fling(300,200,100,200) passes through (200,200).
     */
    private static void fling(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, toY, 0));
        // Without idling, the handler's messages would stay queued and the list would still be
        // empty at the assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void webViewReportsEachSwipeDirection() {
        GestureWebView view = new GestureWebView(RuntimeEnvironment.getApplication());
        view.setSwipeHandler(handler, 1.0f);
        fling(view, 300, 200, 100, 200);   // left
        fling(view, 100, 200, 300, 200);   // right
        fling(view, 200, 300, 200, 100);   // up, ignored until vertical swipes are on
        view.setVerticalSwipe(true);
        fling(view, 200, 300, 200, 100);   // up
        fling(view, 200, 100, 200, 300);   // down
        // This moves only 30 px across and 10 px down, and the expected list has no code for it.
        fling(view, 200, 200, 230, 210);   // too short
        assertEquals(java.util.Arrays.asList(1, 2, 3, 4), swipes);
    }

    @Test
    public void imageViewReportsHorizontalSwipes() {
        GestureImageView view = new GestureImageView(RuntimeEnvironment.getApplication());
        view.setSwipeHandler(handler, 1.0f);
        fling(view, 300, 200, 100, 200);
        fling(view, 100, 200, 300, 200);
        // Vertical swipes are never enabled here, so only 1 and 2 are expected.
        fling(view, 200, 300, 200, 100);
        assertEquals(java.util.Arrays.asList(1, 2), swipes);
    }
}
