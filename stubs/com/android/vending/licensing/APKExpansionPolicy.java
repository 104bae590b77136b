/*
 * Stand-in for the licensing library (no registry serves it under this package): only the members
 * that the launcher calls.
 */
package com.android.vending.licensing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the expansion files that the last licensed answer carried as FILE_URLn and FILE_SIZEn,
 * n counting from 1; any other answer forgets them.
 */
public class APKExpansionPolicy implements Policy
{
    /**
     * Held in memory only; the library's policy keeps answers in preferences.
     */
    private final List<String> mURLs = new ArrayList<String>();
    private final List<Long> mSizes = new ArrayList<Long>();
    
    @Override
    public void processServerResponse(int response, Map<String, String> extras)
    {
        mURLs.clear();
        mSizes.clear();
        if (response != LICENSED || extras == null)
            return;
        for (int n = 1; extras.containsKey("FILE_URL" + n); n++)
        {
            mURLs.add(extras.get("FILE_URL" + n));
            mSizes.add(Long.parseLong(extras.get("FILE_SIZE" + n)));
        }
    }
    
    /**
     * Returns null when the last licensed answer named no file at this index.
     */
    public String getExpansionURL(int index)
    {
        return index < mURLs.size() ? mURLs.get(index) : null;
    }
    
    /**
     * Returns -1 when the last licensed answer named no file at this index.
     */
    public long getExpansionFileSize(int index)
    {
        return index < mSizes.size() ? mSizes.get(index) : -1;
    }
}
