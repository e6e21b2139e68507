/*
 * Small blocking file helpers built on one 8 KB copy loop: read a file as UTF-8 text, write or
 * append text, zip a folder's files, gzip one file and delete a tree. The write and pack helpers
 * report failure by logging and returning false, while readFile and copy pass their IOException to
 * the caller.
 */
package radar.perform.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    public static String readFile(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out);
        }
        return out.toString("UTF-8");
    }

    /**
     * Makes missing parent folders first, as an upload may have moved the log folder away.
     */
    public static boolean writeFile(File file, String content, boolean append) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file, append)) {
            // Encoded as UTF-8, matching readFile.
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            RadarLog.warn(e);
            return false;
        }
    }

    public static boolean appendFile(String content, File file) {
        return writeFile(file, content, true);
    }

    /**
     * Puts each file of the folder into one zip file, under its own name.
     */
    public static boolean zip(File folder, String zipPath) {
        // listFiles is null when the folder is missing or isn't a directory, so false comes back
        // before any zip file is made.
        File[] files = folder.listFiles();
        if (files == null) {
            return false;
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (File file : files) {
                // Sub-folders are skipped rather than entered, so only the folder's top-level
                // files are packed.
                if (file.isFile()) {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    try (InputStream in = new FileInputStream(file)) {
                        copy(in, out);
                    }
                    out.closeEntry();
                }
            }
            return true;
        } catch (IOException e) {
            RadarLog.warn(e);
            return false;
        }
    }

    public static boolean gzip(File source, File target) {
        // Both streams close when the try ends, and the gzip trailer is written only when the
        // GZIPOutputStream closes.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(target))) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            RadarLog.warn(e);
            return false;
        }
    }

    public static boolean deleteRecursively(File file) {
        // Children go first, because File.delete fails on a non-empty folder. Only the top file's
        // result is returned, so a child that failed shows as false for its parent.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at end of stream. Each chunk writes just the bytes read, which may
        // be fewer than 8192, and neither stream is closed here.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
