/*
 * Turns each incoming Parse push into a local notification: the JSON payload is parsed with Gson
 * into a PushModel, and tapping the notification opens MainActivity or StoreActivity depending on
 * the push action. Opening is handled by the notification's pending intent rather than by the base
 * receiver.
 */
package com.zenretia.garfieldstickertap.main.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.model.PushModel;
import com.zenretia.garfieldstickertap.ui.activities.MainActivity;
import com.zenretia.garfieldstickertap.ui.activities.StoreActivity;
import com.zenretia.garfieldstickertap.util.AnalyticsTracker;
import com.zenretia.garfieldstickertap.util.AppPrefs;
import com.zenretia.garfieldstickertap.util.Logs;
import com.google.gson.Gson;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

/**
 * Receiver for Parse Push notifications.
 */
public class ParsePushesBroadcastReceiver extends ParsePushBroadcastReceiver {

    /**
     * Left empty so the base receiver's open handling does not run; taps go through the content
     * intent built in showPushNotification.
     */
    @Override
    protected void onPushOpen(Context context, Intent intent) {

    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        String payload = intent.getStringExtra(KEY_PUSH_DATA);
        Logs.logError(getClass(), "Push received: " + payload);
        // A null or empty payload posts nothing; malformed JSON makes fromJson throw.
        if (!TextUtils.isEmpty(payload)) {
            Gson gson = new Gson();
            PushModel pushModel = gson.fromJson(payload, PushModel.class);
            if (pushModel != null) {
                showPushNotification(context, pushModel);
                // The app-opened event is recorded when the push is received, not when the
                // notification is tapped.
                ParseAnalytics.trackAppOpenedInBackground(intent);
            }
        }
    }

    private void showPushNotification(Context context, PushModel push) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.logo_black)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(push.getAlert())
                .setAutoCancel(true);
        Intent mainIntent = new Intent();
        // A new-task flag is required to start an activity from a receiver's non-activity context.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // No action opens MainActivity; OPEN_STORE records a store view right away and opens the
        // store; NEW_PACK opens the store with the pack's Google product id under productIDGoogle
        // and clears the push-pack preference; any other action opens MainActivity.
        if (push.getAction() == null) {
            mainIntent.setClass(context, MainActivity.class);
        } else {
            switch (push.getAction()) {
                case OPEN_STORE:
                    AnalyticsTracker.trackStoreView(context);
                    mainIntent.setClass(context, StoreActivity.class);
                    break;
                case NEW_PACK:
                    mainIntent.setClass(context, StoreActivity.class);
                    mainIntent.putExtra("productIDGoogle", push.getProductIdGoogle());
                    AppPrefs.setPushPack(context, false);
                    break;
                default:
                    mainIntent.setClass(context, MainActivity.class);
                    break;
            }
        }
        // FLAG_ONE_SHOT lets this pending intent be used only once; FLAG_UPDATE_CURRENT gives it this
        // push's extras, since extras do not tell pending intents apart.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context,
                0,
                mainIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 on every notification, like request code 0 on the pending intent, means a newer
        // push replaces the one still shown.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
