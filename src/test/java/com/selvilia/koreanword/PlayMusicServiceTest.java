/*
 * Drives PlayMusicService without an activity: the test installs the sample database, makes every
 * clip 300 ms long, hands the service a two-entry playlist, then checks the callbacks it sends and
 * that it stops playing once the list ends.
 */
package com.selvilia.koreanword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.selvilia.oteklibrary2.DataPassListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayMusicServiceTest {

    @Test
    public void readsATwoItemPlaylistToItsEndAndReportsCompletion() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // FILE_PATH is pointed at the app's files directory, ending in a slash, before the service
        // is created.
        Utilities.FILE_PATH = ctx.getFilesDir().getPath() + "/";
        SampleData.installWordDatabase(ctx);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        PlayMusicService service = Robolectric.buildService(PlayMusicService.class).create().get();

        final List<String> reports = new ArrayList<String>();
        DataPassListener listener = new DataPassListener() {
            @Override
            public void passData(String component, String name, String command, String type, Bundle bundle) {
                // Packs command, TableID, ReadIndex and currentTrack into one string, using "" or
                // -1 for an absent key; TableID "table-0-1-0" with ReadIndex 1 prints as
                // "table-0-1-01".
                reports.add(command + " " + bundle.getString("TableID", "") + bundle.getInt("ReadIndex", -1) + " " + bundle.getInt("currentTrack", -1));
            }
        };
        // read index entries as the lesson page builds them: voiceId^^indicator-i-j-k^^table-i-j-k
        ArrayList<String> playlist = new ArrayList<String>(Arrays.asList(
                "v1-0-0^^indicator-0-0-0^^table-0-0-0", "v1-0-1^^indicator-0-1-0^^table-0-1-0"));
        service.setArrayList(playlist, 0, 0, false, 0, listener);
        assertTrue(service.isPlaying());

        for (int i = 0; i < 4; i++) ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // One highlight is expected, for the second entry with ReadIndex 1 and no track;
        // completion carries currentTrack 2, the playlist size here.
        assertEquals(Arrays.asList("HighlighAndScrollToTable table-0-1-01 -1", "OnCompletionListener -1 2"), reports);
        assertFalse(service.isPlaying());
    }
}
