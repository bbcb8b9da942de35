/*
 * Initializes an ImagePackManager built with the application instance; the result is always true,
 * since any failure from init leaves as an exception instead.
 */
package com.zenretia.garfieldstickertap.flagtasks;

import com.zenretia.garfieldstickertap.purchase.ImagePackManager;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;

public class ServiceInitTask extends BooleanTask {

    public Boolean initServices() throws Exception {
        new ImagePackManager(GarfielStickerTapApplication.getInstance())
                .init();
        return true;
    }

    @Override
    public Boolean call() throws Exception {
        return initServices();
    }
}
