package com.TalveLia.desktopapp.utils;

import java.nio.charset.Charset;

/**
 * The app needs UTF-8 as default charset (the start passes -Dfile.encoding=UTF-8; Dashboard exits
 * otherwise).
 */
public class OverrideDefaultCharset {

    /** Sets file.encoding to UTF-8 for code that reads the property. */
    public static void update() {
        System.setProperty("file.encoding", "UTF-8");
    }

    public static void printCurrentCharset() {
        System.out.println("Default Charset: " + Charset.defaultCharset() + ", file.encoding: " + System.getProperty("file.encoding"));
    }
}
