/*
 * Receives a task's outcome: a non-null result on success, or a LoadError on failure.
 */
package com.zenretia.garfieldstickertap.data.task.base;

import android.support.annotation.NonNull;

import com.zenretia.garfieldstickertap.data.task.base.error.LoadError;

public interface TaskCallback<T> {
    void onSuccess(@NonNull T result);
    void onError(LoadError error);
}
