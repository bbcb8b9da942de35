package com.zenretia.garfieldstickertap;

/**
 * Build settings.
 */
public class AppConfig {

    /**
     * Sender ID stored on the Parse installation for push; this build has no GCM project.
     */
    public static final String GCM_SENDER_ID = "";

    /**
     * When true the store also lists packs that are not in production.
     */
    public static final boolean debugMode = false;

    /**
     * The Play license key that checks purchase signatures; no key is made for this build.
     */
    public static final String publicKey = "";
}
