/*
 * Sets up the app's process-wide services when the application is created: Firebase, Parse with a
 * local datastore and a push subscription, a one-time Parse installation record, analytics
 * advertising collection and the Universal Image Loader. Static helpers start, stop and detect
 * EmojiService from any Context. A static reference to the application lets code without a Context
 * reach it through getInstance.
 */
package com.zenretia.garfieldstickertap.main;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zenretia.garfieldstickertap.AppConfig;
import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.main.service.EmojiService;
import com.zenretia.garfieldstickertap.util.AnalyticsTracker;
import com.zenretia.garfieldstickertap.util.AppPrefs;
import com.zenretia.garfieldstickertap.util.Logs;
import com.zenretia.garfieldstickertap.util.ShareTargets;
import com.google.firebase.FirebaseApp;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

public class GarfielStickerTapApplication extends AnalyticsApplication {

    /**
     * Assigned at the start of onCreate; getInstance returns null before that has run.
     */
    private static GarfielStickerTapApplication instance;

    public static void startEmojiService(Context context) {
        Intent serviceIntent = new Intent(context, EmojiService.class);
        // The explicit component names EmojiService by package and full class name, the same
        // target the class constructor already sets.
        serviceIntent.setComponent(new ComponentName(context.getPackageName(), "com.zenretia.garfieldstickertap.main.service.EmojiService"));
        context.startService(serviceIntent);
    }

    public static void stopEmojiService(Context context) {
        Intent serviceIntent = new Intent(context, EmojiService.class);
        serviceIntent.setComponent(new ComponentName(context.getPackageName(), "com.zenretia.garfieldstickertap.main.service.EmojiService"));
        context.stopService(serviceIntent);
    }

    /**
     * Walks the ActivityManager's list of running services, asking for up to Integer.MAX_VALUE
     * entries, and matches on the fully qualified class name; returns false when none match.
     */
    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmojiServiceRunning(Context context) {
        return isServiceRunning(context, EmojiService.class);
    }

    public static GarfielStickerTapApplication getInstance() {
        return instance;
    }

    /**
     * Starts false; read through getEnabled, which EmojiService checks when the target app
     * changes.
     */
    public boolean enabled;

    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FirebaseApp.initializeApp(this);
        // Parse must be initialized before the push subscription and installation calls below,
        // which rely on this configuration; the keys and server address come from string
        // resources.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .enableLocalDataStore()
                .applicationId(getString(R.string.parse_key))
                .clientKey(getString(R.string.parse_secret))
                .server(getString(R.string.parse_server_url))
                .build()
        );
        ParsePush.subscribeInBackground("", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // Both outcomes are only logged, so a failed subscription does not affect the
                    // rest of startup.
                    Logs.logError(getClass(), "successfully subscribed to the broadcast channel.");
                } else {
                    Logs.logException(getClass(), "failed to subscribe for push", e);
                }
            }
        });
        // The preference makes the sender id be put on the installation once; the flag is set as
        // soon as the background save starts, not when it completes.
        if (!AppPrefs.isParseInstallation(this)) {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.put("GCMSenderId", AppConfig.GCM_SENDER_ID);
            installation.saveInBackground();
            AppPrefs.setParseInstallation(this, true);
        }

        AppPrefs.setNeedUpdate(getApplicationContext(), false);
        AnalyticsTracker.enableAdvertisingCollection();
        // Configure the image loader
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
        // Image loading threads run at priority 3, below the normal thread priority of 5.
        builder.threadPriority(3);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 40 * 1024 * 1024 = 41,943,040 bytes of disk cache, with cached files named by an MD5
        // hash of the image URI.
        builder.diskCacheSize(40 * 1024 * 1024);
        // LIFO makes the most recently requested image load first.
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        // The loader has to be initialized before any image load or display call is made on it.
        ImageLoader.getInstance().init(builder.build());
        ShareTargets.initExcludedPackages();
    }
}
