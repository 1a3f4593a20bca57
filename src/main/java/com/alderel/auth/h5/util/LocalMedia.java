package com.alderel.auth.h5.util;

import java.io.Serializable;

/**
 * A picked media file as carried in the "extra_result_media" list.
 */
public class LocalMedia implements Serializable {
    /**
     * Null until setPath is called. Serializable so the list can carry it.
     */
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
