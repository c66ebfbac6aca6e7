/*
 * Closes the shown ad on a click: notifies the activity first, then asks its ad controller to
 * close the ad.
 */
package com.inmobi.ads.rendering;

import android.view.View;

import com.inmobi.media.Logger;

final class CloseClickListener implements View.OnClickListener {
    final InMobiAdActivity activity;

    CloseClickListener(InMobiAdActivity inMobiAdActivity) {
        this.activity = inMobiAdActivity;
    }

    @Override
    public final void onClick(View view) {
        InMobiAdActivity.onCloseRequested(this.activity);
        try {
            this.activity.adController.closeAd();
        } catch (Exception e) {
            InMobiAdActivity.handleCloseFailure();
            Logger.log((byte) 2, "InMobi", "SDK encountered unexpected error in processing close request");
        }
    }
}
