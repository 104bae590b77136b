/*
 * Adapts the licensing library to IExpansionPolicy. One APKExpansionPolicy is shared: the
 * LicenseChecker feeds it each answer, and the getters read back what it kept. checkAccess has to
 * run first, or there is nothing for the getters to return.
 */
package com.dravaren.launcher.google;

import android.content.Context;

import com.android.vending.licensing.APKExpansionPolicy;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.dravaren.launcher.IExpansionPolicy;

/**
 * Asks the licensing service through the licensing library; the library's policy keeps the
 * expansion files that a licensed answer carried.
 */
public class GoogleExpansionPolicy implements IExpansionPolicy
{
    /**
     * Built with the field so that the checker made in the constructor and both getters use this
     * same policy instance.
     */
    private final APKExpansionPolicy mPolicy = new APKExpansionPolicy();
    private final LicenseChecker mChecker;
    
    public GoogleExpansionPolicy(Context context)
    {
        mChecker = new LicenseChecker(context, mPolicy);
    }
    
    @Override
    public void checkAccess(LicenseCheckerCallback callback)
    {
        mChecker.checkAccess(callback);
    }
    
    @Override
    public String getExpansionURL(int index)
    {
        return mPolicy.getExpansionURL(index);
    }
    
    @Override
    public long getExpansionFileSize(int index)
    {
        return mPolicy.getExpansionFileSize(index);
    }
}
