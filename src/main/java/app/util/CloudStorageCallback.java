package app.util;

/**
 * Handed to the optional cloud storage module when SdkPlatform.init finds it.
 */
public interface CloudStorageCallback {
}
