/*
 * Stand-in for the licensing library (no registry serves it under this package): only the members
 * that the launcher calls.
 */
package com.android.vending.licensing;

import java.util.Map;

/**
 * Takes the licensing service's answers; the codes are those of the service's responses.
 */
public interface Policy
{
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
    
    /**
     * @param extras what the answer carried beside its code, or null
     */
    void processServerResponse(int response, Map<String, String> extras);
}
