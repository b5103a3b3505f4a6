package com.lanritor.movierentals.video;

import java.io.File;

/**
 * Holds the directory the application's videos are served from.
 */
public class VideoServer {

    private File baseDir;

    public File getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
    }
}
