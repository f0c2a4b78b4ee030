package com.draberel.avdownload.logic;

import java.io.File;

/**
 * File naming shared by downloads and History's rename.
 */
public class FileOperations {
    private static final int MAX_NAME_LENGTH = 120;

    /**
     * A free file in folder (created when missing) named after name, without the characters file
     * systems refuse. A taken name gets " (1)", " (2)"... before the extension.
     */
    public static File getValidFile(String folder, String name, String extension) {
        File dir = new File(folder);
        dir.mkdirs();
        String base = name.replaceAll("[/\\\\:*?\"<>|\\p{Cntrl}]", "").trim();
        if (base.length() > MAX_NAME_LENGTH) {
            base = base.substring(0, MAX_NAME_LENGTH).trim();
        }
        if (base.isEmpty()) {
            base = "Noname";
        }
        String suffix = extension.isEmpty() ? "" : "." + extension;
        File file = new File(dir, base + suffix);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + " (" + i + ")" + suffix);
        }
        return file;
    }
}
