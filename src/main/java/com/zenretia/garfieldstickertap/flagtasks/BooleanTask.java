/*
 * Base for tasks whose result is a Boolean; the no-argument constructor passes a null callback to
 * TaskBase.
 */
package com.zenretia.garfieldstickertap.flagtasks;

import com.zenretia.garfieldstickertap.data.task.base.TaskBase;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;

public abstract class BooleanTask extends TaskBase<Boolean> {

    public BooleanTask(TaskCallback<Boolean> callback) {
        super(callback);
    }

    public BooleanTask() {
        this(null);
    }

}
