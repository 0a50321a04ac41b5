/*
 * Runs tasks on one process-wide cached pool, which reuses idle threads and makes new ones when
 * all are busy.
 */
package com.drarania.unity.nativeutil.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared background executor for work that must stay off the UI thread.
 */
public class ExecutorUtils {
    private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();

    public static void runExecutorService(Runnable runnable) {
        sExecutorService.execute(runnable);
    }
}
