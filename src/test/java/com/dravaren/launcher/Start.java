package com.dravaren.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts LauncherActivity in its host, Robolectric, as Android starts a launcher, lets the main
 * looper run until the screen settles and prints what it shows. Not a test: the README's start
 * command runs it, with the system property storage naming the folder used as external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    public static void main(String[] args)
    {
        // Run through JUnit because Robolectric's runner must set up the Android environment
        // before LauncherActivity can start.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // Exits 0 only when start passed, so the start command's caller can tell.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
    
    /**
     * Runs the main looper, with short real sleeps for the downloader thread, until done holds or
     * 15 seconds pass; returns done's last answer.
     */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException
    {
        // 300 rounds of 50 ms give the 15 seconds; each round first idles the main looper so
        // posted screen updates apply.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            // Real time for the downloader thread, which idling the main looper does not run.
            Thread.sleep(50);
        }
        // Asked once more, so a condition met during the last round still counts.
        return done.getAsBoolean();
    }
    
    @Test
    public void start() throws Exception
    {
        // Without the property, Robolectric's own external storage folder is used.
        String storage = System.getProperty("storage", "");
        if (!storage.isEmpty())
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage));
        // the user lets the launcher use the storage
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), LauncherActivity.class.getName());
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        // settled: the launcher has finished, or its status has stood for two polls
        String[] shown = { null };
        int[] unchanged = { 0 };
        // The result is not needed: the loop ends either way, and shown[0] holds the last status.
        idleUntil(() ->
        {
            TextView status = activity.findViewById(R.id.status_text);
            String now = status == null ? null : status.getText().toString();
            // Counts consecutive equal readings; a change, or no status view yet, resets it to 0.
            // 40 readings at about 50 ms is about 2 seconds.
            unchanged[0] = now != null && now.equals(shown[0]) ? unchanged[0] + 1 : 0;
            shown[0] = now;
            return activity.isFinishing() || unchanged[0] >= 40;
        });
        Intent started = shadowOf(activity).getNextStartedActivity();
        // A started activity means the launcher handed over to the game; otherwise the last status
        // is printed.
        if (started != null)
            System.out.println("started " + started.getComponent().getClassName());
        else
            System.out.println("status: " + shown[0]);
    }
}
