package com.valbeza.runtime;

/**
 * Thread helpers.
 */
public class ThreadManager {

    /**
     * Sleeps the current thread. An interrupt only cuts the sleep short.
     */
    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ignore) {
        }
    }

}
