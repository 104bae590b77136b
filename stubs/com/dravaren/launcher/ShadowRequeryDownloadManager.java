/*
 * Stand-in for the device's download service under Robolectric, registered by shadows= in
 * robolectric.properties. Robolectric's DownloadManager shadow gives cursors that throw on
 * requery(), which ExpansionDownloader calls on each poll; the cursors given here answer it.
 * Their rows read each request's live status and bytes from Robolectric's request shadow.
 */
package com.dravaren.launcher;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowRequeryDownloadManager extends ShadowDownloadManager
{
    @Override
    @Implementation
    protected Cursor query(DownloadManager.Query query)
    {
        return new CursorWrapper(super.query(query))
        {
            @Override
            public boolean requery()
            {
                // Unlike CursorWrapper, does not pass requery on; true while open.
                return !isClosed();
            }
        };
    }
}
