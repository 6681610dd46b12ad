package com.torlavel.client;

import java.util.HashMap;
import java.util.Map;

/** Client-side benediction state. */
public final class BenedictionClient {
    /**
     * volatile, so a value written on one thread is visible to others.
     */
    public static volatile double mult = 1.0;
    public static volatile int extra = 0;
    /** Display values per stat key. */
    public static volatile Map<String, int[]> stats = new HashMap<>();

    private BenedictionClient() {}
}
