package com.selvilia.koreanword;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Test helper: puts the built sample word database where Google Play puts the expansion file. */
public class SampleData {

    public static File installWordDatabase(Context context) throws IOException {
        File dir = new File(Helpers.getSaveFilePath(context));
        dir.mkdirs();
        File db = new File(dir, Constants.WORDDB_NAME);
        Files.copy(new File("target/data/" + Constants.WORDDB_NAME).toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return db;
    }
}
