/*
 * Runs on its own thread to fetch the main expansion (.obb) file for the app's current version
 * code through the platform DownloadManager, reporting numeric states and byte progress to an
 * IDownloaderClient. run derives the file name and calls execute. execute first looks for an
 * existing download whose local URI is the .tmp target. If there is none, it waits for the license
 * answer, resolves the URL, waits for writable storage and enqueues a request. It then polls the
 * download cursor once a second, maps status changes to client states and, on success, renames the
 * .tmp file to the final name.
 */
package com.dravaren.launcher;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Policy;

import java.io.File;
import java.net.URI;

/**
 * Interrupting this thread ends any of its waits or sleeps with InterruptedException, which run
 * reports to the client as cancelled.
 */
public class ExpansionDownloader extends Thread
{
    /**
     * Supplies the Context and the expansion policy, and receives every state and progress
     * callback.
     */
    private IDownloaderClient mClient;
    
    /**
     * Tells an abort apart from a plain interrupt: the polling loop removes the DownloadManager
     * entry only when this is set.
     */
    private boolean mAbortRequested;
    
    public ExpansionDownloader(IDownloaderClient client)
    {
        mClient = client;
    }
    
    public void requestAbortDownload()
    {
        // The flag is set before the interrupt so the interrupt handler in execute already sees
        // it.
        mAbortRequested = true;
        interrupt();
    }
    
    @Override
    public void run()
    {
        try
        {
            PackageInfo pinfo = mClient.getContext().getPackageManager().getPackageInfo(mClient.getContext().getPackageName(), 0);
            // With versionCode 42 and package p this gives "main.42.p.obb".
            String expansionFile = "main." + pinfo.versionCode + "." + mClient.getContext().getPackageName() + ".obb";
            execute(expansionFile);
        }
        catch (InterruptedException e)
        {
            // Any interrupt lands here, whether or not an abort was requested.
            mClient.onDownloadStateChanged(18); // cancelled
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            mClient.onDownloadStateChanged(19); // failed
        }
    }
    
    private void execute(String expansionFileName) throws InterruptedException
    {
        File expansionFileDir = new File(getSaveFilePath(mClient.getContext()));
        File expansionFilePath = new File(expansionFileDir, expansionFileName);
        
        // The download writes to the final name plus ".tmp", so a partial file never has the final
        // name; the same URI lets a later run find this download again.
        Uri expansionLocalUri = Uri.fromFile(new File(expansionFilePath.getAbsolutePath() + ".tmp"));
        
        DownloadManager manager = (DownloadManager) mClient.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // Reusing an existing download means a restarted thread goes straight to polling instead
        // of enqueueing a second copy.
        Cursor download = queryDownloadByUri(manager, expansionLocalUri);
        if (download == null)
        {
            // The one-element array is both the shared answer slot and the monitor: null means no
            // answer yet, true means allowed, false means denied.
            Boolean checkLVL[] = new Boolean[] { null };
            mClient.onDownloadStateChanged(2); // fetching url
            IExpansionPolicy expansionPolicy = mClient.getExpansionPolicy();
            LicenseCheckerCallback licenseCheckerCallback = new LicenseCheckerCallback()
            {
                @Override
                public void allow(int policyReason)
                {
                    // The flag is written under the monitor and notifyAll wakes the loop waiting
                    // in execute.
                    synchronized (checkLVL)
                    {
                        checkLVL[0] = true;
                        checkLVL.notifyAll();
                    }
                }
                
                @Override
                public void dontAllow(int policyReason)
                {
                    // RETRY reports 16 and NOT_LICENSED reports 15; other reasons report nothing,
                    // but all of them still set false, so execute returns.
                    switch (policyReason)
                    {
                    case Policy.RETRY:
                        mClient.onDownloadStateChanged(16); // failed fetching url
                        break;
                    case Policy.NOT_LICENSED:
                        mClient.onDownloadStateChanged(15); // unlicensed
                        break;
                    default:
                        break;
                    }
                    
                    synchronized (checkLVL)
                    {
                        checkLVL[0] = false;
                        checkLVL.notifyAll();
                    }
                }
                
                @Override
                public void applicationError(int errorCode)
                {
                    // Any licensing error counts as a failure to fetch the URL and ends the
                    // attempt.
                    mClient.onDownloadStateChanged(16); // failed fetching url
                    synchronized (checkLVL)
                    {
                        checkLVL[0] = false;
                        checkLVL.notifyAll();
                    }
                }
            };
            
            expansionPolicy.checkAccess(licenseCheckerCallback);
            
            // The null check and the wait hold the monitor that the callbacks notify under, so no
            // answer is missed; the loop re-checks after each wakeup.
            synchronized (checkLVL)
            {
                while (checkLVL[0] == null)
                {
                    checkLVL.wait();
                }
            }
            String remoteUrl = expansionPolicy.getExpansionURL(0);
            // On denial the thread ends without a further state, leaving whatever the callback
            // reported.
            if (!checkLVL[0])
                return;
            
            Uri expansionRemoteUri = null;
            // A null URL leaves the Uri null, which reports 16 below.
            if (remoteUrl != null)
                expansionRemoteUri = Uri.parse(expansionPolicy.getExpansionURL(0));
            if (expansionRemoteUri == null)
            {
                mClient.onDownloadStateChanged(16); // failed fetching url
                return;
            }
            
            // wait for SD card to be mounted
            while (!expansionFileDir.exists() || !expansionFileDir.canWrite())
            {
                // mkdirs on each pass creates the directory once storage becomes available. State
                // 14 is re-sent every second with no limit, and an interrupt during the sleep ends
                // the loop as cancelled.
                expansionFileDir.mkdirs();
                mClient.onDownloadStateChanged(14); // sdcard unavailable
                sleep(1000);
            }
            
            // skip the download if the file is already there with the expected size
            long expansionFileSize = expansionPolicy.getExpansionFileSize(0);
            // Passing true deletes a file of the wrong size, so a mismatch leads to a fresh
            // download.
            if (doesFileExist(mClient.getContext(), expansionFileName, expansionFileSize, true))
            {
                mClient.onDownloadStateChanged(5); // completed
                return;
            }
            // remove everything else from the obb directory
            for (File file : expansionFileDir.listFiles())
            {
                // This also deletes any patch file and any leftover .tmp file in the directory.
                file.delete();
            }
            
            DownloadManager.Request request = new DownloadManager.Request(expansionRemoteUri);
            request.setDestinationUri(expansionLocalUri);
            CharSequence forApp = mClient.getContext().getPackageManager().getApplicationLabel(mClient.getContext().getApplicationInfo());
            // The notification title is the string resource formatted with the app's label.
            request.setTitle(String.format(mClient.getContext().getString(R.string.notification_additional_data), forApp));
            long downloadId = manager.enqueue(request);
            // If the new entry cannot be found, download is null and the polling loop is skipped.
            download = queryDownloadById(manager, downloadId);
        }
        mClient.onDownloadStateChanged(3); // connecting
        // Starting at PENDING keeps a first PENDING poll from re-sending state 3, which was just
        // reported.
        int statusLast = DownloadManager.STATUS_PENDING;
        // Only success, failure or an interrupt ends this loop; each of the first two closes the
        // cursor and sets it to null.
        while (download != null)
        {
            try
            {
                sleep(1000);
            }
            catch (InterruptedException interruptedException)
            {
                // interrupted by abort or destroy: remove the download only if abort was requested
                if (mAbortRequested)
                {
                    long downloadId = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID));
                    // Removing by id cancels the download in DownloadManager.
                    manager.remove(downloadId);
                }
                download.close();
                // Rethrowing carries the interrupt to run, which reports 18.
                throw interruptedException;
            }
            // requery refreshes the row; moveToFirst positions the cursor on it again before the
            // columns are read.
            download.requery();
            download.moveToFirst();
            long totalBytes = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long bytesSoFar = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // Progress is sent on every poll, even when the status has not changed.
            mClient.onDownloadProgress(totalBytes, bytesSoFar);
            int status = download.getInt(download.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // A state is sent only when the status changes, so a paused download does not repeat
            // its state every second.
            if (status != statusLast)
            {
                switch (status)
                {
                case DownloadManager.STATUS_RUNNING:
                    mClient.onDownloadStateChanged(4); // downloading
                    break;
                case DownloadManager.STATUS_PAUSED:
                    int pausedReason = download.getInt(download.getColumnIndex(DownloadManager.COLUMN_REASON));
                    switch (pausedReason)
                    {
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        mClient.onDownloadStateChanged(13); // network setup failure
                        break;
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        mClient.onDownloadStateChanged(6); // network unavailable
                        break;
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        mClient.onDownloadStateChanged(11); // wifi unavailable
                        break;
                    default:
                        mClient.onDownloadStateChanged(7); // paused by request
                        break;
                    }
                    break;
                case DownloadManager.STATUS_PENDING:
                    mClient.onDownloadStateChanged(3); // connecting
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // Any file at the final path is deleted first so the .tmp file can be renamed
                    // into place.
                    expansionFilePath.delete();
                    // The Android Uri string is turned into a java.net.URI because the File
                    // constructor takes that type.
                    File obbTempPath = new File(URI.create(expansionLocalUri.toString()));
                    obbTempPath.renameTo(expansionFilePath);
                    // The entry is removed after the rename, when its local URI no longer points
                    // at the finished file.
                    manager.remove(download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID)));
                    download.close();
                    download = null;
                    mClient.onDownloadStateChanged(5); // completed
                    break;
                case DownloadManager.STATUS_FAILED:
                    int failedReason = download.getInt(download.getColumnIndex(DownloadManager.COLUMN_REASON));
                    manager.remove(download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID)));
                    download.close();
                    download = null;
                    // Only insufficient space gets its own state; every other reason reports a
                    // general failure.
                    switch (failedReason)
                    {
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        mClient.onDownloadStateChanged(17); // sdcard full
                        break;
                    default:
                        mClient.onDownloadStateChanged(19); // failed
                    }
                    break;
                }
                // Every status change is recorded, including statuses with no case in the switch.
                statusLast = status;
            }
        }
    }
    
    /**
     * Scans downloads of every listed status for one whose local URI equals localUri, then reopens
     * that entry by id. If nothing matches, the id stays 0 and the lookup by that id decides the
     * result.
     */
    private Cursor queryDownloadByUri(DownloadManager manager, Uri localUri)
    {
        long downloadId = 0;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_RUNNING
            | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_PENDING);
        Cursor download = manager.query(query);
        if (download == null)
            return null;
        if (download.moveToFirst())
        {
            for (;;)
            {
                Uri downloadUri = Uri.parse(download.getString(download.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                if (localUri.equals(downloadUri))
                {
                    downloadId = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID));
                    break;
                }
                if (!download.moveToNext())
                    break;
            }
        }
        // The scan cursor is closed here; only the by-id cursor is handed to the caller.
        download.close();
        return queryDownloadById(manager, downloadId);
    }

    /**
     * Returns a cursor already on its first row, which the caller must close, or null after
     * closing an empty one.
     */
    private Cursor queryDownloadById(DownloadManager manager, long downloadId)
    {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor download = manager.query(query);
        if (download == null)
            return null;
        if (!download.moveToFirst())
        {
            download.close();
            return null;
        }
        return download;
    }
    
    /**
     * Returns true only if the file exists, has exactly fileSize bytes and is readable. For
     * example, expecting 1000 bytes and finding 900 returns false, and deletes the file when
     * deleteFileOnMismatch is true.
     */
    public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch)
    {
        String fileForNewFile = generateSaveFileName(context, fileName);
        File fileForNewFileObj = new File(fileForNewFile);
        if (fileForNewFileObj.exists())
        {
            if (fileForNewFileObj.length() == fileSize)
                return fileForNewFileObj.canRead();
            
            if (deleteFileOnMismatch)
                fileForNewFileObj.delete();
        }
        return false;
    }
    
    public static String getSaveFilePath(Context context)
    {
        File root = Environment.getExternalStorageDirectory();
        // For package p this gives <external storage>/Android/obb/p.
        return root.toString() + File.separator + "Android" + File.separator + "obb" + File.separator
            + context.getPackageName();
    }
    
    public static String generateSaveFileName(Context context, String fileName)
    {
        return getSaveFilePath(context) + File.separator + fileName;
    }
    
    /**
     * Maps state codes 1 to 19 to string resources and any other code to state_unknown. Codes 8
     * and 10 share one string, and so do 9 and 11.
     */
    public static int getDownloaderStringResourceIDFromState(int state)
    {
        int res = 0;
        switch (state)
        {
        case 1:
            res = R.string.state_idle;
            break;
        case 2:
            res = R.string.state_fetching_url;
            break;
        case 3:
            res = R.string.state_connecting;
            break;
        case 4:
            res = R.string.state_downloading;
            break;
        case 5:
            res = R.string.state_completed;
            break;
        case 6:
            res = R.string.state_paused_network_unavailable;
            break;
        case 7:
            res = R.string.state_paused_by_request;
            break;
        case 8:
            res = R.string.state_paused_wifi_disabled;
            break;
        case 9:
            res = R.string.state_paused_wifi_unavailable;
            break;
        case 10:
            res = R.string.state_paused_wifi_disabled;
            break;
        case 11:
            res = R.string.state_paused_wifi_unavailable;
            break;
        case 12:
            res = R.string.state_paused_roaming;
            break;
        case 13:
            res = R.string.state_paused_network_setup_failure;
            break;
        case 14:
            res = R.string.state_paused_sdcard_unavailable;
            break;
        case 15:
            res = R.string.state_failed_unlicensed;
            break;
        case 16:
            res = R.string.state_failed_fetching_url;
            break;
        case 17:
            res = R.string.state_failed_sdcard_full;
            break;
        case 18:
            res = R.string.state_failed_cancelled;
            break;
        case 19:
            res = R.string.state_failed;
            break;
        default:
            res = R.string.state_unknown;
            break;
        }
        
        return res;
    }
}
