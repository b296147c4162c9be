/*
 * Packs a list of files into one ZIP archive and extracts a ZIP archive into a folder, copying
 * data through a byte buffer both ways. Extraction creates the folder when needed and skips
 * entries whose path leads outside it. Streams are closed in finally blocks, so a failure partway
 * through still closes them.
 */
package com.selvilia.oteklibrary2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip utility class.
*/
public class ZipManager {

    /**
     * 20 × 30720 = 614,400 bytes; zip uses it for both the read array and the BufferedInputStream
     * buffer.
     */
    private static int BUFFER_SIZE = 20 * 30720;

    /**
     * Zip it
     * @param files: file array to zip
     * @param zipFile: output ZIP file location
    */
    public void zip(File[] files, String zipFile) throws IOException {
        ZipOutputStream zipOStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

        try {
            byte[] data = new byte[BUFFER_SIZE];

            for (int i = 0; i < files.length; i++) {

                // Each element must name a readable regular file; otherwise this constructor
                // throws and the outer finally still closes the archive.
                FileInputStream fileInputStream = new FileInputStream(files[i]);
                BufferedInputStream BufInputStream = new BufferedInputStream(fileInputStream, BUFFER_SIZE);

                try{
                    String fileName = files[i].getAbsolutePath();
                    // Only the name after the last "/" is kept, so folders are flattened; two
                    // files with the same name give duplicate entries, which ZipOutputStream
                    // rejects with a ZipException.
                    int filenamePos = fileName.lastIndexOf("/");

                    ZipEntry entry = new ZipEntry(fileName.substring(filenamePos + 1));
                    zipOStream.putNextEntry(entry);

                    int count;
                    // No closeEntry is needed: putNextEntry closes the previous entry and close
                    // finishes the last one.
                    while ((count = BufInputStream.read(data, 0, BUFFER_SIZE)) != -1) {
                        zipOStream.write(data, 0, count);
                    }
                }finally {
                    BufInputStream.close();
                }
            }
        }finally {
            zipOStream.close();
        }
    }

    /**
     * Unzip it
     * @param zipFile: input ZIP file
     * @param location: output location
    */
    public void unzip(String zipFile, String location) throws IOException {

        // Every exception is printed here and thrown on, so callers see the failure the method
        // declares.
        try {
            File folder = new File(location);
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }

            ZipInputStream zipStreamIN = new ZipInputStream(new FileInputStream(zipFile));

            try {
                byte[] buffer = new byte[6 * 10240];

                ZipEntry ze = null;
                while ((ze = zipStreamIN.getNextEntry()) != null) {

                    int count;
                    String full_path = location + File.separator + ze.getName();

                    // skip entries that would end up outside the output location
                    if (!new File(full_path).getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                        // For example, an entry named "../a.txt" resolves to the parent of the
                        // folder, fails the prefix test and is skipped silently; the trailing
                        // separator also keeps a sibling folder such as "out2" from matching
                        // "out".
                        continue;
                    }

                    if (ze.isDirectory()) {
                        File unzipFile = new File(full_path);
                        if (! unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    } else {
                        // an archive need not list the folders of its files
                        new File(full_path).getParentFile().mkdirs();
                        // false means an existing file at this path is overwritten rather than
                        // appended to.
                        FileOutputStream fout = new FileOutputStream(full_path, false);

                        try {
                            while ((count = zipStreamIN.read(buffer, 0, buffer.length)) != -1) {
                                fout.write(buffer, 0, count);
                            }
                            zipStreamIN.closeEntry();
                        }finally {
                            fout.close();
                        }

                    }
                }
            }finally {
                zipStreamIN.close();
            }

        }catch(Exception e) {
            e.printStackTrace();
            // Rethrowing the caught Exception compiles because the try block can only throw
            // IOException or unchecked exceptions.
            throw e;
        }
    }

}
