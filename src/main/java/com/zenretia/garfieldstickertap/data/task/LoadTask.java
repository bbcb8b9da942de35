/*
 * Wraps a read of the cached Parse config in a task, so execute fetches it on a background thread
 * and TaskBase delivers a non-null config to the callback on the main thread.
 */
package com.zenretia.garfieldstickertap.data.task;

import com.zenretia.garfieldstickertap.purchase.ParseConfigCache;
import com.zenretia.garfieldstickertap.data.task.base.TaskBase;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.parse.ParseConfig;

public class LoadTask extends TaskBase<ParseConfig> {

    public LoadTask(TaskCallback<ParseConfig> callback) {
        super(callback);
    }

    public ParseConfig load() throws Exception {
        ParseConfig parseConfig = ParseConfigCache.getInstance().getConfig();
        return parseConfig;
    }

    @Override
    public ParseConfig call() throws Exception {
        return load();
    }


}
