package com.zenretia.garfieldstickertap;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Runs the paused main looper while the app's background threads work. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Idles until the condition holds, for at most the given time; returns whether it held. */
    public static boolean waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(50);
        }
        return true;
    }

    /** Idles until the app starts an activity, for at most the given time, and returns it. */
    public static Intent nextStartedActivity(long millis) throws Exception {
        final Intent[] next = new Intent[1];
        org.junit.Assert.assertTrue("no activity was started", waitFor(new Condition() {
            @Override
            public boolean met() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        }, millis));
        return next[0];
    }
}
