/*
 * Base for background tasks: execute starts a new thread that runs call, and the outcome is posted
 * to the registered callback on the main thread. A non-null result goes to onSuccess, an exception
 * thrown by call becomes an OfflineException, and subclasses report their own failures through
 * onError. After the first delivered outcome the callback is cleared, so later outcomes reach no
 * one.
 */
package com.zenretia.garfieldstickertap.data.task.base;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.zenretia.garfieldstickertap.data.task.base.error.ExceptionError;
import com.zenretia.garfieldstickertap.data.task.base.error.LoadError;
import com.zenretia.garfieldstickertap.data.task.base.error.OfflineException;
import com.zenretia.garfieldstickertap.util.Logs;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TaskBase<T> implements TaskCallback<T>, Runnable, Callable<T> {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private TaskCallback<T> callback;
    /**
     * Bound to the main looper, so posts reach the UI thread whichever thread built the task.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TaskBase(TaskCallback<T> callback) {
        setCallback(callback);
    }

    private void setCallback(TaskCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onError(final LoadError error) {
        Logs.logSilently(getClass(), "onError: " + error.getMessage());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getCallback() != null) {
                    getCallback().onError(error);
                }
                setCallback(null);
            }
        });
    }

    protected void onError(Exception exception) {
        this.onError(new ExceptionError(exception));
    }

    @Override
    public void onSuccess(@NonNull final T result) {
        if (getCallback() != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getCallback() != null) {
                        getCallback().onSuccess(result);
                    }
                    setCallback(null);
                }
            });
        }
    }

    public void execute() {
        new Thread(this).start();
    }

    public TaskCallback<T> getCallback() {
        return callback;
    }

    @Override
    public void run() {
        try {
            T result = call();
            // A null result delivers nothing here, so a subclass that returns null informs the
            // callback only through its own onError call.
            if (result != null) {
                onSuccess(result);
            }
        } catch (Exception e) {
            onError(new OfflineException(e.toString()));
        }
    }

}
