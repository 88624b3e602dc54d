package com.fxlib.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the fxlib helper library's FJThread (not served by any registry): one shared
 * cached thread pool.
 */
public class FJThread {

    private static final ExecutorService cachedPool = Executors.newCachedThreadPool();

    public static ExecutorService getCachedPool() {
        return cachedPool;
    }
}
