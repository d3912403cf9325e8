/*
 * Holds the library's version and release as constants; getVersionAndRelease joins them with one
 * space.
 */
package com.braledex.crossroads.phoenix.core;

/**
 * Version of the Phoenix engine library.
 */
public class VersionControl {

    public final static String VERSION = "1.00";
    public final static String RELEASE = "20180928";

    public static final String getVersionAndRelease() {
        return VERSION + " " + RELEASE;
    }
}
