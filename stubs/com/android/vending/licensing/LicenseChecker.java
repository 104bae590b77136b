/*
 * Stand-in for the licensing library (no registry serves it under this package). Its licensing
 * service cannot be reached here: every check is refused, and no key, setting or call makes it
 * allow.
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
    private final Policy mPolicy;
    
    /**
     * @param context binds the licensing service on a device; the stand-in has none to bind
     */
    public LicenseChecker(Context context, Policy policy)
    {
        mPolicy = policy;
    }
    
    /**
     * Hands the service's answer to the policy, then to the callback.
     */
    public void checkAccess(LicenseCheckerCallback callback)
    {
        int response = Policy.NOT_LICENSED; // the stand-in service's only answer
        // Answers synchronously here; the library's check answers asynchronously.
        mPolicy.processServerResponse(response, null);
        callback.dontAllow(response);
    }
}
