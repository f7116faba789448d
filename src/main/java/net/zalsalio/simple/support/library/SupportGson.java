package net.zalsalio.simple.support.library;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson as the server speaks it: dates and timestamps as "yyyy-MM-dd HH:mm:ss".
 */
public final class SupportGson {
    private static final Gson gson = getBuilder().create();

    private SupportGson() {
    }

    public static Gson get() {
        return gson;
    }

    /**
     * A new builder on every call, so callers may add their own adapters.
     */
    public static GsonBuilder getBuilder() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
