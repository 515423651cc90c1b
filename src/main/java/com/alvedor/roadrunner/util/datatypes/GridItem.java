/*
 * Immutable value holding a grid entry's icon, display name and path. All three are set once in
 * the constructor and are not checked, so any of them may be null.
 */
package com.alvedor.roadrunner.util.datatypes;

import android.graphics.Bitmap;

/**
 * One entry of a file browser grid: its icon, the name shown and the path it stands for.
 */
public class GridItem {

    private final Bitmap icon;
    private final String fileName;
    private final String path;

    public GridItem(Bitmap icon, String fileName, String path) {
        this.icon = icon;
        this.fileName = fileName;
        this.path = path;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }
}
