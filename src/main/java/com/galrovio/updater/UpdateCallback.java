/*
 * Reports, by URL, a version check or an APK download that failed.
 */
package com.galrovio.updater;

public interface UpdateCallback
{
    public void onFailedGetVersion(String url);
    public void onFailedDownload(String url);
}
