/*
 * Drives LauncherActivity under Robolectric through its paths: files present or wrongly sized, a
 * refused licence, a download queued by an earlier launch, cancel, leaving, storage permission and
 * the words for each state code. Each test first gets storage from grantStorage, then prepares the
 * obb folder or the DownloadManager shadow and starts the activity. The downloader reports from
 * its own thread, so tests poll the status text with idleUntil instead of reading it once. Tests
 * without a queued download wait for state_failed_unlicensed, the screen a refused licence check
 * ends on.
 */
package com.dravaren.launcher;

import static com.dravaren.launcher.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest
{
    /** The main file that game.json and the manifest's versionCode name, and its size in game.json. */
    private static final String MAIN_FILE = "main.1.com.dravaren.launcher.obb";
    /**
     * The launcher counts the file as delivered only at exactly this length; the test with a file
     * one byte short shows that any other length sends it to the licence check.
     */
    private static final int MAIN_SIZE = 1024;
    
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager downloads = app.getSystemService(DownloadManager.class);
    /**
     * Resolved through ExpansionDownloader so the test uses the path the launcher checks. tmpFile
     * is where a queued download writes before the launcher moves it onto mainFile.
     */
    private final File mainFile = new File(ExpansionDownloader.generateSaveFileName(app, MAIN_FILE));
    private final File tmpFile = new File(mainFile.getPath() + ".tmp");
    
    @Before
    public void grantStorage()
    {
        // Runs before each test so the launcher gets past its permission request;
        // deniedStorageClosesTheLauncher withdraws it again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    
    private static void write(File file, int size) throws Exception
    {
        // Creates the obb folder first, because Files.write fails when the parent directory is
        // missing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }
    
    /** A download that an earlier launch queued to the obb folder's .tmp file. */
    private DownloadManager.Request queue(int status)
    {
        // The destination ties the request to tmpFile. The shadow reports half of MAIN_SIZE done,
        // so the progress bar has a value to show.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://example.org/main.obb"));
        request.setDestinationUri(Uri.fromFile(tmpFile));
        downloads.enqueue(request);
        // Status and sizes live on the request's shadow, and ShadowRequeryDownloadManager's
        // cursors read them live, so a test can change them while the launcher polls.
        shadowOf(request).setStatus(status);
        shadowOf(request).setTotalSize(MAIN_SIZE);
        shadowOf(request).setBytesSoFar(MAIN_SIZE / 2);
        return request;
    }
    
    private static LauncherActivity start()
    {
        // setup() runs create, start, resume and visible, so the launcher's start-up checks have
        // happened when this returns.
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }
    
    private String status(LauncherActivity activity)
    {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }
    
    private boolean shows(LauncherActivity activity, int stringId) throws Exception
    {
        // Compares against the resolved string because the view holds text, not a resource id.
        // Returns false if the 15 seconds of idleUntil run out first.
        return idleUntil(() -> status(activity).equals(app.getString(stringId)));
    }
    
    private static int visibility(LauncherActivity activity, int viewId)
    {
        return activity.findViewById(viewId).getVisibility();
    }
    
    private static void assertRetryOffered(LauncherActivity activity)
    {
        assertEquals(View.VISIBLE, visibility(activity, R.id.retry_buttons));
        assertEquals(View.GONE, visibility(activity, R.id.pause_cancel_buttons));
        assertEquals(View.VISIBLE, visibility(activity, R.id.error_progress_bar));
        assertEquals(View.GONE, visibility(activity, R.id.progress_bar));
    }
    
    private static void assertGameStarted(LauncherActivity activity)
    {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
    
    @Test
    public void startsTheGameWhenEveryFileHasItsSize() throws Exception
    {
        // A file of exactly the listed size is enough for the launcher to hand over to the game
        // without showing the download screen.
        write(mainFile, MAIN_SIZE);
        assertGameStarted(start());
    }
    
    @Test
    public void missingFileShowsTheDownloadScreen() throws Exception
    {
        LauncherActivity activity = start();
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, visibility(activity, R.id.pause_download_button));
        assertEquals(View.VISIBLE, visibility(activity, R.id.cancel_download_button));
        // the downloader thread reports
        assertTrue(idleUntil(() -> !status(activity).isEmpty()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
    
    /** A launcher whose assets hold no game.json. */
    public static class WithoutGameJson extends LauncherActivity
    {
        @Override
        public AssetManager getAssets()
        {
            // Returns the framework's assets, which hold no game.json, so the launcher's lookup of
            // it fails; the test expects the same unlicensed screen as a refused check.
            return Resources.getSystem().getAssets();
        }
    }
    
    @Test
    public void missingGameJsonShowsTheDownloadScreen() throws Exception
    {
        LauncherActivity activity = Robolectric.buildActivity(WithoutGameJson.class).setup().get();
        assertTrue(shows(activity, R.string.state_failed_unlicensed));
    }
    
    @Test
    public void fileOfAnotherSizeIsNotDeliveredNorDeleted() throws Exception
    {
        // One byte short of MAIN_SIZE. The launcher neither starts the game nor deletes the file,
        // and goes on to the licence check.
        write(mainFile, MAIN_SIZE - 1);
        LauncherActivity activity = start();
        assertFalse(activity.isFinishing());
        assertTrue(shows(activity, R.string.state_failed_unlicensed));
        assertTrue(mainFile.exists());
    }
    
    @Test
    public void refusedLicenceShowsUnlicensedWithRetryAndQueuesNothing() throws Exception
    {
        LauncherActivity activity = start();
        assertTrue(shows(activity, R.string.state_failed_unlicensed));
        assertRetryOffered(activity);
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }
    
    @Test
    public void retryChecksTheLicenceAgain() throws Exception
    {
        LauncherActivity activity = start();
        assertTrue(shows(activity, R.string.state_failed_unlicensed));
        ((TextView) activity.findViewById(R.id.status_text)).setText("");
        activity.findViewById(R.id.retry_download_button).performClick();
        assertTrue(shows(activity, R.string.state_failed_unlicensed));
    }
    
    @Test
    public void queuedDownloadIsWatchedUntilTheGameStarts() throws Exception
    {
        // Queued before start, so the launcher finds the download an earlier launch left and
        // reports downloading.
        DownloadManager.Request request = queue(DownloadManager.STATUS_RUNNING);
        LauncherActivity activity = start();
        assertTrue(shows(activity, R.string.state_downloading));
        ProgressBar bar = activity.findViewById(R.id.progress_bar);
        // The bar counts in units of 256 bytes. 1024 >> 8 gives a max of 4, and the 512 bytes
        // already done show as 2.
        assertEquals(MAIN_SIZE >> 8, bar.getMax());
        // the bar is determinate from "downloading" on, and takes the bytes of the next poll
        assertTrue(idleUntil(() -> bar.getProgress() == (MAIN_SIZE / 2) >> 8));
        
        // The bytes must be at the .tmp path before success is reported. On success the launcher
        // moves them to mainFile, removes the request and starts the game.
        write(tmpFile, MAIN_SIZE);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(shows(activity, R.string.state_completed));
        assertEquals(MAIN_SIZE, mainFile.length());
        assertFalse(tmpFile.exists());
        assertEquals(0, shadowOf(downloads).getRequestCount());
        assertGameStarted(activity);
    }
    
    @Test
    public void failedQueuedDownloadIsRemovedAndOffersRetry() throws Exception
    {
        DownloadManager.Request request = queue(DownloadManager.STATUS_RUNNING);
        LauncherActivity activity = start();
        assertTrue(shows(activity, R.string.state_downloading));
        // A failure leaves no request queued and switches the screen to the retry layout.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        assertTrue(shows(activity, R.string.state_failed));
        assertRetryOffered(activity);
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }
    
    @Test
    public void sdcardFullOffersRetry() throws Exception
    {
        LauncherActivity activity = start();
        assertTrue(shows(activity, R.string.state_failed_unlicensed));
        // Sent on the main thread straight to the activity; code 17 maps to
        // state_failed_sdcard_full.
        activity.onDownloadStateChanged(17);
        assertTrue(shows(activity, R.string.state_failed_sdcard_full));
        assertRetryOffered(activity);
    }
    
    @Test
    public void cancelRemovesTheQueuedDownload() throws Exception
    {
        queue(DownloadManager.STATUS_RUNNING);
        LauncherActivity activity = start();
        assertTrue(shows(activity, R.string.state_downloading));
        // Cancel both stops the watch and removes the request, and it offers retry.
        activity.findViewById(R.id.cancel_download_button).performClick();
        assertTrue(shows(activity, R.string.state_failed_cancelled));
        assertEquals(View.VISIBLE, visibility(activity, R.id.retry_buttons));
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }
    
    @Test
    public void leavingKeepsTheQueuedDownload() throws Exception
    {
        queue(DownloadManager.STATUS_RUNNING);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();
        assertTrue(shows(activity, R.string.state_downloading));
        // Destroying the activity stops the downloader, which then reports cancelled. Unlike the
        // cancel button, it leaves the request queued.
        controller.pause().stop().destroy();
        // the downloader has stopped
        assertTrue(shows(activity, R.string.state_failed_cancelled));
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }
    
    @Test
    public void deniedStorageClosesTheLauncher() throws Exception
    {
        // Withdraws grantStorage so the launcher must ask; Robolectric records the request as a
        // started ACTION_REQUEST_PERMISSIONS intent.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LauncherActivity activity = start();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // A grant keeps the launcher open. A denial finishes it, yet the status still reaches
        // state_failed_unlicensed.
        activity.onRequestPermissionsResult(0, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(0, storage, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(activity.isFinishing());
        assertTrue(shows(activity, R.string.state_failed_unlicensed));
    }
    
    @Test
    public void everyStateShowsItsOwnWords() throws Exception
    {
        Set<Integer> words = new HashSet<Integer>();
        // Nineteen codes with two shared pairs leave 17 distinct strings.
        for (int state = 1; state <= 19; state++)
            words.add(ExpansionDownloader.getDownloaderStringResourceIDFromState(state));
        // 8 and 10, 9 and 11 share theirs
        assertEquals(17, words.size());
        assertFalse(words.contains(R.string.state_unknown));
        
        LauncherActivity activity = start();
        assertTrue(shows(activity, R.string.state_failed_unlicensed));
        // 42 lies outside 1 to 19, so it falls back to state_unknown.
        activity.onDownloadStateChanged(42);
        assertTrue(shows(activity, R.string.state_unknown));
    }
}
