package com.dravaren.launcher;

import com.android.vending.licensing.LicenseCheckerCallback;

/**
 * The licence check that comes before a download, and what a licensed answer names: the URL and
 * byte size of each expansion file, by index (0 is the main file).
 */
public interface IExpansionPolicy
{
    void checkAccess(LicenseCheckerCallback callback);
    
    /**
     * Returns null when no licensed answer named a file at this index.
     */
    String getExpansionURL(int index);
    
    /**
     * Byte size of the file at the same index as getExpansionURL.
     */
    long getExpansionFileSize(int index);
}
