/*
 * A static holder with no methods; the path is overwritten whenever init sees a new Application
 * context.
 */
package com.belnenex.api.utils;

/**
 * Where the SDK keeps files of its own. BelneNexAPI.init sets it to the app-specific external
 * files folder (the internal files folder when there is none).
 */
public final class StorageUtils {
    public static String appSpecificPath = "";

    private StorageUtils() {
    }
}
