package com.selvilia.koreanword;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Test helper: puts the built sample word database where Google Play puts the expansion file. */
public class SampleData {

    /**
     * Copies the built database into the expansion file folder. REPLACE_EXISTING lets each test
     * install it afresh.
     */
    public static File installWordDatabase(Context context) throws IOException {
        File dir = new File(Helpers.getSaveFilePath(context));
        // The folder may not exist yet. mkdirs returns false when it already does, and that is
        // ignored.
        dir.mkdirs();
        File db = new File(dir, Constants.WORDDB_NAME);
        // This path is relative to the working directory, so the tests must run from the module
        // root.
        Files.copy(new File("target/data/" + Constants.WORDDB_NAME).toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return db;
    }

    /** Installs the word database with each voice clip holding its own voice id, so a test can tell which clip was played. */
    public static void installLabelledWordDatabase(Context context) throws IOException {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(installWordDatabase(context).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Each clip becomes the bytes of its own VID, so the data a player is given names the clip
        // it came from.
        db.execSQL("UPDATE VOICEDATA SET VDATA = CAST(VID AS BLOB)");
        db.close();
    }
}
