/* Stand-in for the AdMob mediation adapter: see com.google.android.gms.ads.MobileAds. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
