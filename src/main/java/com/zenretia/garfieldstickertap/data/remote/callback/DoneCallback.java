/*
 * Callback pair reporting either a Parse error or completion with whether a group is available.
 */
package com.zenretia.garfieldstickertap.data.remote.callback;

import com.parse.ParseException;

public interface DoneCallback {

        void onError(ParseException e);

        void onComplete(boolean groupAvailable);
    }
