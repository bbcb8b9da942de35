/*
 * A self-reposting Runnable. Each run finds the foreground package, compares it with the last one
 * reported, and calls the listener only on a change; it then schedules itself again one second
 * later. frontPackage and reported are its only state and are touched on the handler's thread. The
 * check compares package names only, so moving between two apps that both don't take shares calls
 * onTargetChanged(null) each time.
 */
package com.zenretia.garfieldstickertap.main.service.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.zenretia.garfieldstickertap.util.ShareTargets;

import java.util.List;

/**
 * Polls which app is in front, every second on the given handler, and tells the listener when
 * that changes: the app's package when it takes shared images, a null target when it does not
 * (this app, a launcher), and onTargetCleared when no app in front can be found.
 */
public class TouchGestureHandler implements Runnable {

    private static final long CHECK_INTERVAL_MS = 1000;

    private final Context context;
    private final Handler handler;
    private final TouchListener listener;
    private String frontPackage;
    /**
     * False until the first run, so that run always reports, even when it finds null, which
     * matches the initial frontPackage.
     */
    private boolean reported;

    public TouchGestureHandler(Context context, Handler handler, TouchListener listener) {
        this.context = context;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void run() {
        String packageName = findFrontPackage();
        if (!reported || !TextUtils.equals(packageName, frontPackage)) {
            reported = true;
            frontPackage = packageName;
            if (packageName == null) {
                listener.onTargetCleared();
            } else {
                listener.onTargetChanged(isShareTarget(packageName) ? packageName : null);
            }
        }
        // Reposted on every run, so polling continues until the runnable is removed from the
        // handler.
        handler.postDelayed(this, CHECK_INTERVAL_MS);
    }

    private boolean isShareTarget(String packageName) {
        // ShareTargets is asked again on every change. The package takes shares when any returned
        // activity belongs to it.
        for (ResolveInfo target : ShareTargets.queryShareTargets(context)) {
            if (packageName.equals(target.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before Lollipop the top task tells any app (GET_TASKS); from Lollipop on only the foreground
     * process can, and from 5.1 only when it is this app's own.
     */
    @SuppressWarnings("deprecation")
    private String findFrontPackage() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
                return tasks.get(0).topActivity.getPackageName();
            }
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The first foreground process in the system's list wins, and its first package
                // stands for it.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null && process.pkgList.length > 0) {
                    return process.pkgList[0];
                }
            }
        }
        return null;
    }

    public interface TouchListener {
        void onTargetCleared();

        void onTargetChanged(String target);
    }
}
