/*
 * Test helpers around Robolectric's paused main looper. idle advances the looper in 50 ms steps of
 * looper time with short real sleeps between them. waitFor and nextStartedActivity poll through
 * idle until a wall-clock deadline. putConfig writes config to a local Parse server and then
 * clears ParseConfigCache's static fields by reflection. The helpers keep no state and need the
 * environment of a running Robolectric test.
 */
package com.zenretia.garfieldstickertap;

import android.content.Intent;
import android.os.Looper;

import com.zenretia.garfieldstickertap.purchase.ParseConfigCache;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

/** Runs the paused main looper while the app's background threads work. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // Runs tasks due within 50 ms of looper time, then sleeps 10 ms of real time so
            // background threads can post their results.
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
        // Checked before any idling, so a condition that already holds returns at once without
        // advancing time.
        while (!condition.met()) {
            // The wait can overshoot by one idle call, at least 50 ms, because time is tested only
            // after a failed check.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(50);
        }
        return true;
    }

    /** Idles until the app starts an activity, for at most the given time, and returns it. */
    public static Intent nextStartedActivity(long millis) throws Exception {
        // A one-slot array lets the anonymous Condition hand back the intent it found.
        final Intent[] next = new Intent[1];
        // Fails the test instead of returning null when nothing starts in time.
        org.junit.Assert.assertTrue("no activity was started", waitFor(new Condition() {
            @Override
            public boolean met() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        }, millis));
        return next[0];
    }

    /** Sets config params on the server and drops the config the app keeps for four hours. */
    public static void putConfig(String params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/config").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("X-Parse-Application-Id", "sticker-app-id");
        c.setRequestProperty("X-Parse-Master-Key", "sticker-master-key");
        c.setRequestProperty("Content-Type", "application/json");
        OutputStream out = c.getOutputStream();
        // params must already be JSON text; it is embedded as is, e.g. {"k":1} is sent as
        // {"params":{"k":1}}.
        out.write(("{\"params\":" + params + "}").getBytes("UTF-8"));
        out.close();
        // Fails the test on any status other than 200.
        org.junit.Assert.assertEquals(200, c.getResponseCode());
        // Runs the singleton's set-up before its static fields are changed below.
        ParseConfigCache.getInstance();
        Field config = ParseConfigCache.class.getDeclaredField("config");
        config.setAccessible(true);
        // A static field, hence the null target; clearing it drops the copy in memory.
        config.set(null, null);
        Field path = ParseConfigCache.class.getDeclaredField("configFilePath");
        path.setAccessible(true);
        // Removes the stored copy as well; delete's result is not checked, so a missing file does
        // no harm.
        new File((String) path.get(null)).delete();
    }
}
