/*
 * Stand-in for the licensing library (no registry serves it under this package): only the members
 * that the launcher calls.
 */
package com.android.vending.licensing;

/**
 * The answer to LicenseChecker.checkAccess: a reason is a Policy response code.
 */
public interface LicenseCheckerCallback
{
    void allow(int reason);
    
    void dontAllow(int reason);
    
    void applicationError(int errorCode);
}
