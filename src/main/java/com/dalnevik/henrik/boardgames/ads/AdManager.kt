/*
 * Wraps one interstitial ad and the rewarded-video ad behind load and show calls. init must run
 * first: it stores the ad unit ids and the consent choice, builds both ads, attaches listeners and
 * starts loading. Each show call does nothing unless its ad is loaded, and closing either ad
 * starts a fresh load so another is ready. When a rewarded video closes, the callback from
 * setOnRewardedAction receives whether playback completed.
 */
package com.dalnevik.henrik.boardgames.ads

import android.content.Context
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

class AdManager: RewardedVideoAdListener {

	private lateinit var interstitialAd: InterstitialAd
	private lateinit var rewardedVideoAd: RewardedVideoAd
	private lateinit var rewardedId: String
	private lateinit var onRewardedAction: (rewardGranted: Boolean) -> Unit
	/**
	 * Set only by onRewardedVideoCompleted and cleared after each close, so a video closed early
	 * reports false even if an earlier one finished.
	 */
	private var rewardGranted: Boolean = false

	/**
	 * Chooses which of the two interstitial request methods loadInterstitial calls; it stays true
	 * until init overwrites it.
	 */
	private var personalizedAds = true


	private fun requestNonPersonalizedAd() {
		// The "npa" extra set to "1" in the AdMob adapter bundle asks for non-personalized ads.
		val extras = Bundle()
		extras.putString("npa", "1")
		interstitialAd.loadAd(AdRequest.Builder()
				.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
				.build())
	}

	private fun requestPersonalizedAd() {
		interstitialAd.loadAd(AdRequest.Builder().build())
	}

	private fun setInterstitialListener() {
		interstitialAd.adListener = object: AdListener() {
			override fun onAdLoaded() {}
			override fun onAdFailedToLoad(errorCode: Int) {}
			// Reloading on close keeps an interstitial ready for the next showInterstitial call; a
			// failed load is not retried here.
			override fun onAdClosed() {
				loadInterstitial()
			}
			override fun onAdLeftApplication() {}
			override fun onAdOpened() {}
			override fun onAdClicked() {}
		}
	}

	/**
	 * Must run before any other method, since every other member reads the lateinit ads set here.
	 */
	fun init(context: Context, interstitialId: String, rewardedId: String, personalizedAds: Boolean) {
		this.personalizedAds = personalizedAds
		this.rewardedId = rewardedId

		interstitialAd = InterstitialAd(context)
		interstitialAd.adUnitId = interstitialId

		rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context)
		rewardedVideoAd.rewardedVideoAdListener = this


		setInterstitialListener()
		loadInterstitial()
		loadRewardedVideo()
	}

	fun loadInterstitial() {
		if (!interstitialAd.isLoaded) {
			if (personalizedAds) {
				requestPersonalizedAd()
			} else {
				requestNonPersonalizedAd()
			}
		}
	}

	fun loadRewardedVideo() {
		if (!rewardedVideoAd.isLoaded) {
			rewardedVideoAd.loadAd(rewardedId, AdRequest.Builder().build())
		}
	}

	/**
	 * Does nothing when no interstitial is ready, so callers need not check first.
	 */
	fun showInterstitial() {
		if (interstitialAd.isLoaded) {
			interstitialAd.show()
		}
	}

	fun showRewardedVideo() {
		if (rewardedVideoAd.isLoaded) {
			rewardedVideoAd.show()
		}
	}

	override fun onRewarded(rewardItem: RewardItem?) {
	}

	/**
	 * setOnRewardedAction must have been called first, or reading the lateinit callback throws.
	 * The flag is reported, reset to false for the next video, and then a new video is requested.
	 */
	override fun onRewardedVideoAdClosed() {
		onRewardedAction(rewardGranted)
		rewardGranted = false
		loadRewardedVideo()
	}

	override fun onRewardedVideoAdLeftApplication() {
	}

	override fun onRewardedVideoAdLoaded() {
	}

	override fun onRewardedVideoAdOpened() {
	}

	/**
	 * Completed playback, not onRewarded, is what grants the reward here.
	 */
	override fun onRewardedVideoCompleted() {
		rewardGranted = true
	}

	override fun onRewardedVideoStarted() {
	}

	override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
	}


	fun setOnRewardedAction(action: (rewardGranted: Boolean) -> Unit) {
		onRewardedAction = action
	}

	/**
	 * Lets callers offer a rewarded option only when showRewardedVideo would actually play.
	 */
	fun isRewardedVideoLoaded(): Boolean = rewardedVideoAd.isLoaded
}
