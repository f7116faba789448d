/*
 * Packs a directory's files into a zip archive, walking subdirectories depth-first with a growing
 * name prefix.
 */
package net.zalsalio.utils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Zipper {
    private Zipper() {
    }

    /**
     * Writes the files of dir into zip under paths relative to dir; subdirectories only when
     * recursive.
     */
    public static void zipDirectory(File dir, File zip, boolean recursive) throws IOException {
        // try-with-resources closes the stream, which writes the zip's central directory, even
        // when a copy fails.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            add(out, dir, "", recursive);
        }
    }

    private static void add(ZipOutputStream out, File dir, String prefix, boolean recursive) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a readable directory, and such a directory adds
        // no entries.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    add(out, file, prefix + file.getName() + "/", true);
                }
            } else {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                FileUtils.copyFile(file, out);
                out.closeEntry();
            }
        }
    }
}
