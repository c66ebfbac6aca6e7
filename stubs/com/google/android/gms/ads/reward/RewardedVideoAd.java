/* Stand-in for Play services ads: see com.google.android.gms.ads.MobileAds. No video ever loads. */
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;

/**
 * Unlike Play services, loadAd only posts a no-fill failure, so isLoaded is always false and show
 * does nothing.
 */
public class RewardedVideoAd {

    private RewardedVideoAdListener rewardedVideoAdListener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        rewardedVideoAdListener = listener;
    }

    public RewardedVideoAdListener getRewardedVideoAdListener() {
        return rewardedVideoAdListener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        if (rewardedVideoAdListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> rewardedVideoAdListener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
