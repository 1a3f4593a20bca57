package com.valmeza.etas.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The one Gson of the client: all fields, nulls left out, no HTML escaping.
 */
public class GsonUtil {
    /**
     * Gson instances are thread-safe, so this single instance is shared across all threads.
     */
    private static final Gson ALL_JSON = new GsonBuilder().disableHtmlEscaping().create();

    public static Gson getAllJson() {
        return ALL_JSON;
    }
}
