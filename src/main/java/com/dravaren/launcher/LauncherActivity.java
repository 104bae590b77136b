/*
 * Entry activity that checks whether the expansion files listed in the game.json asset exist with
 * their expected sizes. If they do, it starts the game activity named by the SPARK_GAME_ACTIVITY
 * metadata and finishes. Otherwise it shows a full-screen download screen and starts an
 * ExpansionDownloader, acting as its IDownloaderClient. The downloader's numeric states become
 * status text, button panels and progress-bar mode on the UI thread, and state 5 launches the
 * game. Cancel asks the downloader to abort, retry replaces it with a new thread, and onDestroy
 * interrupts it.
 */
package com.dravaren.launcher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravaren.launcher.google.GoogleExpansionPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends Activity implements IDownloaderClient
{
    /**
     * Pairs an expansion file name with the byte size it must have to count as delivered.
     */
    private static class ExpansionFile
    {
        public final String FileName;
        public final long FileSize;
        
        ExpansionFile(String fileName, long fileSize)
        {
            FileName = fileName;
            FileSize = fileSize;
        }
    }
    
    private String readInputStream(InputStream input) throws IOException
    {
        // Appends each chunk until read returns -1, then returns the whole content as one string.
        StringBuffer stream = new StringBuffer();
        byte[] buffer = new byte[4096];
        while (true)
        {
            final int n = input.read(buffer);
            if (n == -1)
            {
                break;
            }
            stream.append(new String(buffer, 0, n));
        }
        return stream.toString();
    }
    
    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode)
    {
        // With mainFile true, versionCode 7 and package p this gives "main.7.p.obb"; with mainFile
        // false it gives "patch.7.p.obb".
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }
    
    private ExpansionFile[] getExpansionFiles() throws Exception
    {
        try
        {
            InputStream f = getAssets().open("game.json");
            final String jsonString = readInputStream(f);
            f.close();
            JSONObject gameJSON = new JSONObject(jsonString);
            // Missing keys default to 0, and a file is listed only when both its version and size
            // are positive. A game.json without these keys therefore yields an empty array.
            int mainVersion = gameJSON.optInt("obb_main_version", 0);
            int mainSize = gameJSON.optInt("obb_main_size", 0);
            int patchVersion = gameJSON.optInt("obb_patch_version", 0);
            int patchSize = gameJSON.optInt("obb_patch_size", 0);
            List<ExpansionFile> expansionFiles = new ArrayList<ExpansionFile>();
            if (mainVersion > 0 && mainSize > 0)
                expansionFiles.add(new ExpansionFile(getExpansionAPKFileName(this, true, mainVersion), mainSize));
            if (patchVersion > 0 && patchSize > 0)
                expansionFiles.add(new ExpansionFile(getExpansionAPKFileName(this, false, patchVersion), patchSize));
            return expansionFiles.toArray(new ExpansionFile[] {});
        }
        catch (IOException e)
        {
            // IO and JSON errors are wrapped with a message that names the failing step.
            throw new Exception("Failed to open game.json. Please check you assets.", e);
        }
        catch (JSONException e)
        {
            throw new Exception("Failed to parse game.json.", e);
        }
    }
    
    /**
     * Counts as delivered when every listed file passes doesFileExist; an empty list counts as
     * delivered, so the game launches at once.
     */
    private boolean expansionFilesDelivered()
    {
        ExpansionFile[] xFiles = null;
        try
        {
            xFiles = getExpansionFiles();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // If reading game.json failed, the files count as not delivered.
            return false;
        }
        for (ExpansionFile xf : xFiles)
        {
            // Passing false leaves a wrong-sized file in place; only the downloader deletes
            // mismatched files.
            if (!ExpansionDownloader.doesFileExist(this, xf.FileName, xf.FileSize, false))
                return false;
        }
        return true;
    }
    
    private void initializeDownloadUI()
    {
        // Binds the views used by the state and progress callbacks, so this must run before the
        // downloader starts reporting.
        setContentView(R.layout.main);
        m_ProgressBar = findViewById(R.id.progress_bar);
        m_ErrorProgressBar = findViewById(R.id.error_progress_bar);
        m_StatusText = findViewById(R.id.status_text);
        m_Dashboard = findViewById(R.id.pause_cancel_buttons);
        m_RetryDashboard = findViewById(R.id.retry_buttons);
        m_CancelButton = findViewById(R.id.cancel_download_button);
        m_RetryButton = findViewById(R.id.retry_download_button);
        findViewById(R.id.pause_download_button).setVisibility(View.GONE);   // pausing is not offered
        m_CancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Sets the abort flag and interrupts, so the download entry is removed and the
                // thread reports state 18.
                m_Downloader.requestAbortDownload();
            }
        });
        m_RetryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // stop downloader
                m_Downloader.interrupt();
                // re-launch the downloader
                m_Downloader = new ExpansionDownloader(LauncherActivity.this);
                m_Downloader.start();
            }
        });
    }
    
    private String getMetaDataString(String key)
    {
        Object value = null;
        try
        {
            final ActivityInfo ai = getPackageManager().getActivityInfo(
                getIntent().getComponent(), PackageManager.GET_META_DATA);
            final Bundle metaData = ai.metaData;
            if (null != metaData)
            {
                value = metaData.get(key);
            }
            if (null != value)
                return value.toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
        
        return null;
    }
    
    private void launchGameActivity()
    {
        Intent spawn = new Intent();
        // The game activity's class name comes from the SPARK_GAME_ACTIVITY metadata of this
        // activity.
        spawn.setClassName(this, getMetaDataString("SPARK_GAME_ACTIVITY"));
        startActivity(spawn);
        finish();
        // Passing 0 for both animations switches to the game without a transition.
        this.overridePendingTransition(0, 0);
    }
    
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Android 6+ needs the storage permission to be requested at runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
        }
        
        if (this.expansionFilesDelivered())
        {
            launchGameActivity();
        }
        else
        {
            // The window feature is requested here, before initializeDownloadUI calls
            // setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFormat(PixelFormat.RGBA_8888);
            // The downloader is created before the button handlers that use it are bound, and
            // started only after the views exist.
            m_Downloader = new ExpansionDownloader(this);
            initializeDownloadUI();
            m_Downloader.start();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        if (m_Downloader != null)
            m_Downloader.interrupt();
        super.onDestroy();
    }

    /**
     * Verifies if the permissions were granted or not
     *
     * @param grantResults status of permission of each element
     * @return returns true if we have the permission or false otherwise
     */
    public static boolean verifyPermissions(int[] grantResults)
    {
        // An empty result array, such as a dismissed request, counts as denied.
        if (grantResults.length < 1)
            return false;

        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        return true;
    }

    /**
     * Async callback called after permissions were granted or not by the user
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults)
    {
        // If we can't access the SD card, the app won't be able to download the file
        if (!verifyPermissions(grantResults))
        {
            // Without the storage permission the download cannot be saved, so the activity closes.
            finish();
        }
    }

    private Button m_RetryButton;
    private View m_Dashboard;
    private View m_RetryDashboard;
    private Button m_CancelButton;
    private ProgressBar m_ProgressBar;
    private ProgressBar m_ErrorProgressBar;
    private TextView m_StatusText;
    /**
     * Replaced by the retry button and interrupted by cancel and by onDestroy.
     */
    private ExpansionDownloader m_Downloader;
    
    /**
     * Last state applied to the UI. It starts at 0, which no reported state uses, so the first
     * report is always applied.
     */
    private int m_State;
    
    @Override
    public void onDownloadStateChanged(final int newState)
    {
        // Callbacks arrive on the downloader thread; runOnUiThread moves the view changes to the
        // UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Repeated states, such as 14 sent every second, skip the UI update.
                if (m_State != newState)
                {
                    m_State = newState;
                    m_StatusText.setText(ExpansionDownloader.getDownloaderStringResourceIDFromState(newState));
                    boolean showDashboard = true;
                    boolean showRetryDashboard = false;
                    boolean isIndeterminate = true;
                    boolean forceErrorMode = false;
                    // States with no case here, such as 6, 10, 11 and 13, keep the defaults:
                    // pause/cancel panel shown and an indeterminate bar.
                    switch (newState)
                    {
                    case 1: // idle
                        isIndeterminate = true;
                        showDashboard = true;
                        break;
                    case 7: // paused by request
                    case 8:
                    case 9:
                    case 12: // roaming
                    case 14: // sdcard unavailable
                        isIndeterminate = false;
                        break;
                    case 5: // completed
                        // all files are present, start the game
                        launchGameActivity();
                        // Returning skips the view updates, since the activity is finishing.
                        return;
                    case 2: // fetching url
                    case 3: // connecting
                        isIndeterminate = true;
                        showDashboard = false;
                        break;
                    case 4: // downloading
                        isIndeterminate = false;
                        showDashboard = true;
                        break;
                    case 18: // cancelled
                        isIndeterminate = false;
                        showDashboard = false;
                        showRetryDashboard = true;
                        break;
                    case 16: // failed fetching url
                    case 15: // unlicensed
                    case 17: // sdcard full
                    case 19: // failed
                        isIndeterminate = false;
                        forceErrorMode = true;
                        showDashboard = false;
                        showRetryDashboard = true;
                        break;
                    }
                    /*
                     * Compute visibility of dashboard and retry dashboard.
                     */
                    int newDashboardVisibility = showRetryDashboard ? View.VISIBLE : View.GONE;
                    if (m_RetryDashboard.getVisibility() != newDashboardVisibility)
                        m_RetryDashboard.setVisibility(newDashboardVisibility);
                    newDashboardVisibility = showRetryDashboard ? View.GONE : View.VISIBLE;
                    if (m_Dashboard.getVisibility() != newDashboardVisibility)
                        m_Dashboard.setVisibility(newDashboardVisibility);
                    /*
                     * Compute status of Cancel button.
                     */
                    if (m_CancelButton.isEnabled() != showDashboard)
                    {
                        m_CancelButton.setEnabled(showDashboard);
                    }
                    /*
                     * Compute visibility and appropriate state of progress bars.
                     */
                    ProgressBar visibleBar = m_ProgressBar;
                    // Error states swap in the error bar; both bars get the same indeterminate
                    // mode so a later swap looks the same.
                    if (forceErrorMode)
                        visibleBar = m_ErrorProgressBar;
                    setProgressBarVisibility(m_ProgressBar, visibleBar);
                    setProgressBarVisibility(m_ErrorProgressBar, visibleBar);
                    m_ProgressBar.setIndeterminate(isIndeterminate);
                    m_ErrorProgressBar.setIndeterminate(isIndeterminate);
                }
            }
        });
    }
    
    /**
     * Shows the bar only if it is the visible one.
     */
    private void setProgressBarVisibility(ProgressBar bar, ProgressBar visibleBar)
    {
        int newVisibility = View.GONE;
        if (bar == visibleBar)
            newVisibility = View.VISIBLE;
        if (bar.getVisibility() != newVisibility)
            bar.setVisibility(newVisibility);
    }
    
    @Override
    public void onDownloadProgress(long totalSize, long bytesSoFar)
    {
        // Shifting by 8 divides by 256 so byte counts fit in an int. For example, 3,000,000,000
        // bytes gives a maximum of 11,718,750. Both bars get the same values so switching bars
        // keeps the progress.
        m_ProgressBar.setMax((int) (totalSize >> 8));
        m_ProgressBar.setProgress((int) (bytesSoFar >> 8));
        m_ErrorProgressBar.setMax((int) (totalSize >> 8));
        m_ErrorProgressBar.setProgress((int) (bytesSoFar >> 8));
    }
    
    @Override
    public Context getContext()
    {
        return this;
    }
    
    @Override
    public IExpansionPolicy getExpansionPolicy()
    {
        // A new policy object is built on each call; the downloader asks for one per attempt.
        return new GoogleExpansionPolicy(this);
    }
}
