package com.calvitra.utils;

import java.io.File;

/**
 * Locations of the application home and its log folder.
 */
public class Utility {

    /**
     * The folder named by the system property app.home, or the working directory when it is unset.
     */
    public static String getAppHome() {
        return System.getProperty("app.home", System.getProperty("user.dir"));
    }

    public static String getAppLogPath() {
        return getAppHome() + File.separator + "logs";
    }
}
