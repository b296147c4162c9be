package com.selvilia.koreanword;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (README): does Play's part by putting the sample word database where the
 * expansion file goes, starts the app on a phone and on a tablet, opens each tab and saves a
 * screenshot of it under target/screenshots/. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void phone() throws Exception {
        run("phone");
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tablet() throws Exception {
        run("tablet");
    }

    private static void run(String sDevice) throws Exception {
        SampleData.installWordDatabase(RuntimeEnvironment.getApplication());
        MainActivity activity = TestHost.start();
        File dir = new File("target/screenshots");
        dir.mkdirs();
        // One screenshot per tab id in m_arrayTab, named after the device and the tab, e.g.
        // "tablet-tab1.png". A rerun overwrites it.
        for (int iTab : activity.m_arrayTab) {
            activity.showTab(iTab);
            // Runs the tab's posted work so the decor view is laid out before it is drawn.
            // createBitmap throws on a zero width or height.
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, sDevice + "-tab" + iTab + ".png"))) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
