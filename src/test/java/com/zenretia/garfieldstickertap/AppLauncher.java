/*
 * Walks the app's start-up chain inside one Robolectric test. Each activity the current one
 * launches is built in turn until MainActivity appears, within 90 seconds of real time. Between
 * steps TestSupport.idle runs the main looper so posted callbacks and background work can finish.
 * Each screen is dumped and saved before it is left, and the last one after a 3-second settle. The
 * exit code follows the test result, so a script can tell whether the main screen was reached.
 */
package com.zenretia.garfieldstickertap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenretia.garfieldstickertap.ui.activities.MainActivity;
import com.zenretia.garfieldstickertap.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's launcher: Robolectric is the app's host here and can only boot through JUnit,
 * so main() runs this class with JUnitCore. It starts SplashActivity with the real Application,
 * follows each activity the app starts, prints the activities reached with their visible views, and
 * saves a PNG of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        // Going through JUnit lets the Robolectric runner set up the Android environment, which a
        // direct call to launch() would not have.
        org.junit.runner.Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits 1 on any failure, including the final assertion.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        File screens = new File("target/screens");
        screens.mkdirs();
        List<String> reached = new ArrayList<>();
        // setup() takes the activity through create, start, post-create, resume and visible.
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        reached.add(activity.getClass().getSimpleName());
        // Wall-clock time, not looper time; idle also sleeps, so the limit is counted in real
        // seconds.
        long end = System.currentTimeMillis() + 90000;
        while (!(activity instanceof MainActivity) && System.currentTimeMillis() < end) {
            TestSupport.idle(100);
            // Takes and removes the oldest unread started intent, so each launch is followed once.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent with no explicit component is dropped without being followed.
            if (next != null && next.getComponent() != null) {
                // The screen being left is saved before the next one is built; the first file is
                // numbered 1.
                show(activity, screens, reached.size());
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                // Passing the intent gives the new activity its extras.
                activity = Robolectric.buildActivity(type, next).setup().get();
                reached.add(activity.getClass().getSimpleName());
            }
        }
        // Gives work started in onResume, such as the keyboard's pack load, time to land before
        // the final capture.
        TestSupport.idle(3000);
        show(activity, screens, reached.size());
        System.out.println("Activities reached: " + String.join(" -> ", reached));
        System.out.println("Screens saved in " + screens.getAbsolutePath());
        assertTrue("the main screen was not reached", activity instanceof MainActivity);
    }

    private static void show(Activity activity, File dir, int index) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root, "  ");
        // A window not yet laid out gets a fixed 480x800 pass so the bitmap has a nonzero size;
        // createBitmap throws on width or height 0.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // E.g. index 3 for MainActivity gives "3-MainActivity.png".
        File file = new File(dir, index + "-" + activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only views with an ID in this range are printed, by entry name; the others are passed
        // over silently, but their children are still visited.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + ")" + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list, not a tree.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
