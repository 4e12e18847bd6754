package com.bratatro.mooreader;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

/** Waits for the app's background work (AsyncTasks, threads) while running the main looper. */
public class Async {

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void until(Condition condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.holds()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out waiting", condition.holds());
    }
}
