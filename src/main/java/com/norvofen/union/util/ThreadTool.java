/*
 * Runs caller-supplied work on FJThread's cached pool rather than on the calling thread.
 */
package com.norvofen.union.util;

import com.fxlib.util.FJThread;

public class ThreadTool {

    /**
     * The work to run off the calling thread.
     */
    public abstract static class ThreadPram {

        public abstract void Function();
    }

    public static void RunInCachedThread(final ThreadPram pram) {
        // Returns at once; Function runs later on a pool thread, so it must not touch views.
        FJThread.getCachedPool().execute(new Runnable() {
            @Override
            public void run() {
                pram.Function();
            }
        });
    }
}
