package com.dravaren.launcher;

import android.content.Context;

/**
 * What ExpansionDownloader reports to and asks of the screen that runs it.
 */
public interface IDownloaderClient
{
    /**
     * Called from the downloader thread with a state code of getDownloaderStringResourceIDFromState.
     */
    void onDownloadStateChanged(int newState);
    
    void onDownloadProgress(long totalSize, long bytesSoFar);
    
    Context getContext();
    
    /**
     * Gives the licence check to run and, once it allows, the URL and size of each expansion file.
     */
    IExpansionPolicy getExpansionPolicy();
}
