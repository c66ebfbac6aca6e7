/* Stand-in for the InMobi ad SDK's logger: see com.inmobi.ads.rendering.InMobiAdActivity. */
package com.inmobi.media;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void log(byte level, String tag, String message) {
        Log.println(level >= 2 ? Log.ERROR : Log.DEBUG, tag, message);
    }
}
