package com.draberel.android_tools;

/**
 * File name helpers.
 */
public class FileTools {

    /**
     * The text after the last dot, "" when there is none.
     */
    public static String getExtensionFromFileName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }
}
