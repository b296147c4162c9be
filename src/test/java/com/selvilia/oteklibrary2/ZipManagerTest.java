/*
 * Round-trips two files through ZipManager.zip and unzip, and checks that unzip creates folders
 * for nested entries and throws for a missing archive. The TemporaryFolder rule gives each test a
 * new folder.
 */
package com.selvilia.oteklibrary2;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsTwoFilesAndUnzipsThemBack() throws Exception {
        File a = tmp.newFile("a.txt");
        File b = tmp.newFile("b.bin");
        byte[] aBytes = "hello".getBytes(StandardCharsets.UTF_8);
        // At 70000 bytes this is more than 64 KiB, and casting i to byte makes the values cycle
        // through all 256 byte values.
        byte[] bBytes = new byte[70000];
        for (int i = 0; i < bBytes.length; i++) bBytes[i] = (byte) i;
        Files.write(a.toPath(), aBytes);
        Files.write(b.toPath(), bBytes);

        String zip = new File(tmp.getRoot(), "out.zip").getPath();
        // The output folder is not created here, so unzip has to create it.
        File out = new File(tmp.getRoot(), "out");
        ZipManager zm = new ZipManager();
        zm.zip(new File[]{a, b}, zip);
        zm.unzip(zip, out.getPath());

        // The files are read straight from out, so the archive must hold the bare file names, not
        // the temporary paths.
        assertArrayEquals(aBytes, Files.readAllBytes(new File(out, "a.txt").toPath()));
        assertArrayEquals(bBytes, Files.readAllBytes(new File(out, "b.bin").toPath()));
    }

    @Test
    public void unzipsFilesInFoldersThatHaveNoEntryOfTheirOwn() throws Exception {
        File zip = new File(tmp.getRoot(), "nested.zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        // No "images/" folder entry is written, so unzip has to create the parent folder itself.
        zos.putNextEntry(new ZipEntry("images/1.png"));
        zos.write(1);
        zos.putNextEntry(new ZipEntry("z.txt"));
        zos.write(2);
        // Closing writes the archive's central directory; without it the file would not read back
        // as a zip.
        zos.close();

        File out = new File(tmp.getRoot(), "out");
        new ZipManager().unzip(zip.getPath(), out.getPath());
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(out, "images/1.png").toPath()));
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(new File(out, "z.txt").toPath()));
    }

    @Test(expected = IOException.class)
    public void unzippingAMissingArchiveThrows() throws Exception {
        // The archive does not exist, and the test expects an IOException.
        new ZipManager().unzip(new File(tmp.getRoot(), "missing.zip").getPath(), new File(tmp.getRoot(), "out").getPath());
    }
}
