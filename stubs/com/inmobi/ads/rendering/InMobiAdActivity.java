/*
 * Stand-in for the InMobi ad SDK's full-screen ad activity, which can't be had here; the app keeps
 * one piece of that SDK (CloseClickListener). No InMobi ad is ever shown.
 */
package com.inmobi.ads.rendering;

import android.app.Activity;

public class InMobiAdActivity extends Activity {

    /** Closes the ad that the activity shows. */
    public static class AdController {
        private final Activity activity;

        AdController(Activity activity) {
            this.activity = activity;
        }

        public void closeAd() {
            activity.finish();
        }
    }

    final AdController adController = new AdController(this);
    private boolean closeRequested;

    static void onCloseRequested(InMobiAdActivity activity) {
        activity.closeRequested = true;
    }

    static void handleCloseFailure() {
    }
}
