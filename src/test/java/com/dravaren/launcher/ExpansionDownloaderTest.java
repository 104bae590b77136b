/*
 * Checks which state codes ExpansionDownloader sends for each refusal the licence check can give.
 * statesAfter wires a client and a policy whose checkAccess plays the given answer. It runs the
 * downloader's run() on the test thread and returns every code it sent, in order.
 */
package com.dravaren.launcher;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Policy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloaderTest
{
    /** Runs a downloader on this thread against a check that answers as given; returns the states it sent. */
    private static List<Integer> statesAfter(Consumer<LicenseCheckerCallback> answer)
    {
        List<Integer> states = new ArrayList<Integer>();
        IExpansionPolicy policy = new IExpansionPolicy()
        {
            @Override
            public void checkAccess(LicenseCheckerCallback callback)
            {
                // The answer is played inside checkAccess itself, so it reaches the downloader
                // before checkAccess returns.
                answer.accept(callback);
            }
            
            @Override
            public String getExpansionURL(int index)
            {
                // No file is named, which matches what APKExpansionPolicy returns for an index it
                // holds nothing for: null here and -1 for the size.
                return null;
            }
            
            @Override
            public long getExpansionFileSize(int index)
            {
                return -1;
            }
        };
        new ExpansionDownloader(new IDownloaderClient()
        {
            @Override
            public void onDownloadStateChanged(int newState)
            {
                states.add(newState);
            }
            
            @Override
            public void onDownloadProgress(long totalSize, long bytesSoFar)
            {
            }
            
            @Override
            public Context getContext()
            {
                return RuntimeEnvironment.getApplication();
            }
            
            @Override
            public IExpansionPolicy getExpansionPolicy()
            {
                return policy;
            }
        }).run();
        return states;
    }
    
    @Test
    public void retryAnswerAndApplicationErrorShowFailedFetchingUrl()
    {
        // State 2 comes first in all three cases, so it is sent before any answer arrives. A RETRY
        // refusal and an application error both add 16.
        assertEquals(Arrays.asList(2, 16), statesAfter(callback -> callback.dontAllow(Policy.RETRY)));
        assertEquals(Arrays.asList(2, 16), statesAfter(callback -> callback.applicationError(1)));
        // any other refusal ends the check without a state of its own
        assertEquals(Arrays.asList(2), statesAfter(callback -> callback.dontAllow(0)));
    }
}
