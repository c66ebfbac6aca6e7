/*
 * Runs the main menu screen, where four menu entries each open a fragment in a shared container.
 * onCreate fills three parallel lists of entry containers, labels and dividers, and wires each
 * entry to openMenuFragment, which restyles the lists and stores the choice in the
 * "currentMenuItem" pref. Also in onCreate, the activity settles a game left unfinished, starts a
 * remote config fetch that can update ranking thresholds and show an update snackbar, and asks for
 * ad consent, which may open a consent form. Each onResume initializes ads, shows any pending
 * admin message once and switches the sign-up and registration views to match the auth state.
 * switchGame dismisses gamesDialog, so showGamesDialog must have run before it.
 */
package com.dalnevik.henrik.boardgames

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.dalnevik.henrik.boardgames.Helpclasses.AppListAdapter
import com.dalnevik.henrik.boardgames.Helpclasses.ProgressDialog
import com.dalnevik.henrik.boardgames.account.UsernameNode
import com.dalnevik.henrik.boardgames.signup.ActivityCompleteRegistration
import com.dalnevik.henrik.boardgames.signup.ActivityLoginEmail
import com.dalnevik.henrik.boardgames.signup.ActivitySignupEmail
import com.dalnevik.henrik.fiveinarow.R
import java.net.URL

class ActivityBackground : ActivityBaseNew(){
    /**
     * Loaded once in onCreate; resetMenuStyles and selectMenuItem then apply them to the menu
     * entries.
     */
    private var selectedMenuBackground: Drawable? = null
    private var unselectedMenuBackground: Drawable? = null
    private var selectedTextColor = 0
    private var mutedTextColor = 0

    /**
     * The three lists are filled in the same order in onCreate, so index item - 1 in each list
     * refers to the same menu entry, for items 1 to 4.
     */
    private val menuList = ArrayList<ViewGroup>()
    private val menuTextList = ArrayList<TextView>()
    private val menuDividerList = ArrayList<View>()

    /**
     * Assigned in showConsentForm before load() is called, so the loaded callback can show it.
     */
    private lateinit var consentForm: ConsentForm
    /**
     * Replaced on each showGamesDialog call and dismissed by switchGame.
     */
    lateinit var gamesDialog: Dialog

    /**
     * A logged-out user who still has a stored username is signed out; one without a username sees
     * the sign-up block. A logged-in user never sees that block, and sees the
     * complete-registration text only when anonymous.
     */
    private fun updateAuthVisibility() {
        if (!isLoggedIn()) {
            if (hasUsername())
                signOut()
            else
                findViewById<LinearLayout>(R.id.ll_auth).setVisible(true)
        } else {
            findViewById<TextView>(R.id.txt_complete_registration).setVisible(isAnonymous())
            findViewById<LinearLayout>(R.id.ll_auth).setVisible(false)
            // From the fourth game on (for example, 4 > 3), anonymous users get a stronger prompt
            // warning that their stats are not saved.
            if (isAnonymous() && getTotalGamesPlayed() > 3)
                findViewById<TextView>(R.id.txt_complete_registration).text = "Complete registration\nYour stats are not saved"
        }
    }

    /**
     * Returns every entry to the unselected background, a visible divider and muted text, so that
     * only the entry styled next stands out.
     */
    private fun resetMenuStyles() {
        for (menu in menuList)
            menu.background = unselectedMenuBackground
        for (divider in menuDividerList)
            divider.visibility = View.VISIBLE
        for (text in menuTextList)
            text.setTextColor(mutedTextColor)
    }

    /**
     * With a 9600-second minimum fetch interval, launches inside that window use cached values
     * instead of fetching again, and values are applied only when fetchAndActivate succeeds.
     */
    private fun fetchRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(9600)
                .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        // Because the activity is passed in, the listener is scoped to it and is not called once
        // the activity has stopped.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, OnCompleteListener<Boolean> { task ->
            if (task.isSuccessful)
                applyRemoteConfig(remoteConfig)
        })
    }



    /**
     * In the board games app, each game's "rankings_<id>" key updates that game's own threshold
     * pref; otherwise only the current game's prefix is used. getLong returns 0 for a missing key,
     * and a 0 leaves the stored threshold unchanged.
     */
    private fun applyRemoteConfig(remoteConfig: FirebaseRemoteConfig) {
        //Update the ranking thresholds from the remote config
        if (isBoardGamesApp())
            for (game in getGameList()) {
                val points = remoteConfig.getLong("rankings_" + game.id).toInt()
                if (points != 0)
                    setIntPref(game.id + "threshold", points)
            }
        else {
            val points = remoteConfig.getLong("rankings_" + getCurrentGame().prefix).toInt()
            if (points != 0)
                setIntPref(getCurrentGame().prefix + "threshold", points)
        }

        // The snackbar appears only when the remote latest version is higher than the installed
        // version code: for example, a remote 42 against an installed 40 shows it for 7000 ms, and
        // equal values show nothing.
        getVersionCode()?.let {
            val appVersion = it.toInt()
            if (remoteConfig.getLong("app_version_latest").toInt() > appVersion) { //Compare with the latest update
                val snackbar = Snackbar.make(findViewById<RelativeLayout>(R.id.rl_root), "New update available!", 7000)
                snackbar.setAction("UPDATE") { openMarketPage() }
                snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.green))
                snackbar.show()
            }
        }
    }

    /**
     * The flag is set when the write is issued, so later launches skip this step. The node key is
     * the lowercased username, so "Alice" is stored under "alice".
     */
    private fun restoreUsernameIfNeeded() {
        if (!getBooleanPref("hasRestoredUsernameInDB") && isLoggedIn()) {
            if (hasUsername()) {
                setBooleanPref("hasRestoredUsernameInDB", true)
                getRootRef().child("usernames").child(getUsername()?.toLowerCase()!!)
                    .setValue(UsernameNode(getUid(), getUsername()))
            }
        }
    }

    /**
     * Signs in anonymously behind a loading dialog that cannot be cancelled. On success it saves
     * the account from buildAccount under the new uid and restarts this activity on menu item 1.
     * On failure it closes the dialog and shows a toast.
     */
    private fun signInAndRestart() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setTitle(getString(R.string.loading))
        progressDialog.setCancelable(false)
        progressDialog.hideButtons()
        progressDialog.show()

        val auth = Firebase.auth
        auth.signInAnonymously().addOnCompleteListener(this, OnCompleteListener<AuthResult> { task ->
            if (task.isSuccessful) {
                // The dialog is dismissed only while it is showing and the activity is not
                // finishing, because the callback can arrive after the user has left.
                if (!isFinishing && progressDialog.isShowing())
                    progressDialog.dismiss()
                setStringPref("myNameNew", name)

                val optUser = buildAccount()
                saveAccount(auth.currentUser!!.uid, optUser)
                    setStringPref("myName", "")

                // CLEAR_TASK together with NEW_TASK clears the current task, so the restarted
                // screen replaces this one instead of stacking on top of it.
                val intent = Intent(this, ActivityBackground::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("menuItem", 1)
                startActivity(intent)
            } else {
                progressDialog.dismiss()
                showToast("Error occured. Please check your internet connection")
            }
        })
    }



    /**
     * item is 1-based, so item 1 styles index 0; a value outside 1 to 4 throws an
     * IndexOutOfBoundsException.
     */
    private fun selectMenuItem(item: Int) {
        resetMenuStyles()
        setIntPref("currentMenuItem", item)
        menuList[item - 1].background = selectedMenuBackground
        menuDividerList[item - 1].visibility = View.INVISIBLE
    }

    /**
     * Item 2 shows the Top 25 rankings, item 3 the other rankings with mission points as the
     * topic, and item 4 the profile, leaving the topic text unchanged. Item 1 falls through to the
     * online menu.
     */
    private fun openMenuFragment(item: Int) {
        selectMenuItem(item)
        menuTextList[item - 1].setTextColor(selectedTextColor)
        if (item == 2) {
            showFragment(RankingsFragment2())
            findViewById<TextView>(R.id.txtTopic).text = "Top 25"
        } else if (item == 3) {
            showFragment(RankingsFragment())
            showMissionPoints()
        } else if (item == 4) {
            showFragment(ProfileFragment())
        } else {
            showFragment(OnlineMenuFragment())
            findViewById<TextView>(R.id.txtTopic).text = "Choose game mode"
        }
   }

    /**
     * The form offers both personalized and non-personalized ads. Loading is asynchronous, and the
     * form is shown from onConsentFormLoaded unless the activity is finishing. When it closes,
     * "npa" is stored for non-personalized ads and "pa" for any other status.
     */
    fun showConsentForm() {
        val privacyUrl = URL("http://privacy-policy.example/")
        val builder = ConsentForm.Builder(this, privacyUrl)
        builder.withListener(object : ConsentFormListener() {
            override fun onConsentFormLoaded() {
                if (!isFinishing)
                    consentForm.show()
            }

            override fun onConsentFormOpened() {}

            override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean?) {
                if (consentStatus == ConsentStatus.NON_PERSONALIZED)
                    setStringPref("ad_consent", "npa")
                else
                    setStringPref("ad_consent", "pa")
            }

            override fun onConsentFormError(errorDescription: String) {
            }
        })
        builder.withPersonalizedAdsOption()
        builder.withNonPersonalizedAdsOption()
        consentForm = builder.build()
        consentForm.load()
    }

    /**
     * "newMessage" holds a pending message and is cleared once the message is shown, so each
     * message appears on only one resume.
     */
    fun showAdminMessageOnce() {
        val newMessage = getStringPref("newMessage")
        if (newMessage != "") {
            showAdminMessage(newMessage)
            setStringPref("newMessage", "")
        }
    }

    /**
     * Runs only while no consent is stored. An UNKNOWN status from inside the EEA, or from an
     * unknown location, opens the form and stores nothing yet; any other result stores "npa" or
     * "pa". A failed update stores nothing, so the next onCreate asks again.
     */
    fun requestConsent() {
        if (getStringPref("ad_consent") == "") {
            var consentInformation = ConsentInformation.getInstance(this)
            val publisherIds = arrayOf("pub-XXXXXXXXXXXXXXXX")
            consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    if (consentStatus === ConsentStatus.UNKNOWN) {
                        if (consentInformation.isRequestLocationInEeaOrUnknown) {
                            showConsentForm()
                            return
                        }
                    }
                    if (consentStatus === ConsentStatus.NON_PERSONALIZED)
                        setStringPref("ad_consent", "npa")
                    else
                        setStringPref("ad_consent", "pa")
                }

                override fun onFailedToUpdateConsentInfo(errorDescription: String) {}
            })
        }
    }

    /**
     * Inflation errors are caught and ignored, so the dialog is still shown, possibly without its
     * app list.
     */
    fun showGamesDialog() {
        gamesDialog = Dialog(this, R.style.DialogStyleAnimated)
        try {
            val view = layoutInflater.inflate(R.layout.dialog_other_games, null)
            gamesDialog.setContentView(view)
            val window = gamesDialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            val rvApps = view.findViewById<RecyclerView>(R.id.rv_apps)
            rvApps?.adapter = AppListAdapter(getGameList())
        } catch (e: Exception) {
        }

        gamesDialog.show()
    }

    /**
     * The close icon dismisses the dialog, and the text comes from the string resource returned by
     * getHowToPlayRes; errors are swallowed just as in showGamesDialog.
     */
    fun showHowToPlay() {
        val dialog = Dialog(this, R.style.DialogStyleAnimated)
        try {
            val view = layoutInflater.inflate(R.layout.dialog_howtoplay, null)
            dialog.setContentView(view)
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            val txtInstructions = view.findViewById<TextView>(R.id.txt_howtoplay)
            view.findViewById<ImageView>(R.id.img_howtoplay_close).setOnClickListener { dialog.dismiss() }
            txtInstructions.text = getString(getHowToPlayRes())
        } catch (e: Exception) {
        }

        dialog.show()
    }

    fun setupBottomBar() {
        val bottomBar = findViewById<LinearLayout>(R.id.bottom_bar)
        val viewCount = bottomBar.childCount
        // A touched child is dimmed to half opacity on press and restored on release. Returning
        // false leaves the event unconsumed, so click listeners still fire.
        val touchAlpha = View.OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN)
                v.alpha = 0.5f
            if (event.action == MotionEvent.ACTION_UP)
                v.alpha = 1f
            false
        }

        for (i in 0 until viewCount)
            bottomBar.getChildAt(i).setOnTouchListener(touchAlpha)

        // initialize the bottom bar's elements
        findViewById<ImageView>(R.id.img_share)?.setOnClickListener { createShareAction().share() }
        // The rate button appears only after more than 10 games, and only when isAnonymous()
        // is false.
        if (getTotalGamesPlayed() > 10 && !isAnonymous()) {
            // The rate button is hidden by default and is shown only for non-anonymous users with
            // more than 10 games; at exactly 10 games it stays hidden.
            findViewById<ImageView>(R.id.img_rate_app)?.apply {
                visibility = View.VISIBLE
                setOnClickListener { openMarketPage() }
            }
        }
        findViewById<ImageView>(R.id.img_help)?.setOnClickListener { showHowToPlay() }
    }

    fun updateShopIcon() {
        findViewById<ImageView>(R.id.img_shop)?.setImageResource(getAvatarResId())
    }

    fun showMissionPoints() {
        // The mission_points format string receives the current "missionPoints" int pref.
        findViewById<TextView>(R.id.txtTopic).text = getString(R.string.mission_points, getIntPref("missionPoints"))
    }

    fun showCurrentTopic() {
        findViewById<TextView>(R.id.txtTopic).text = getUsername()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When the activity started with request code 1313 returns RESULT_OK, this screen finishes
        // too.
        if (requestCode == 1313 && resultCode == Activity.RESULT_OK)
            finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_background)

        // A game still unfinished at this point counts as a quit: online points drop by
        // getPointsLostOnQuit (for example, 1200 - 20 = 1180), the online game count rises by one
        // and the streak resets. Setting "gameFinished" ensures the penalty is applied only once.
        if (isGameUnfinished()) {
            setIntPref(getCurrentGame().prefix + "myOnlinePoints", getOnlinePoints() - getPointsLostOnQuit())
            setStringPref("gameFinished", "yes")
            addIntPref(getCurrentGame().prefix + "myOnlineGames", 1)
            setIntPref("gameStreak", 0)
            saveGameStats()
        }

        mutedTextColor = ContextCompat.getColor(this, R.color.darkBlackOpacity)
        selectedTextColor = ContextCompat.getColor(this, R.color.darkBlack)
        selectedMenuBackground = ContextCompat.getDrawable(this, R.drawable.background_menu_pressed)
        unselectedMenuBackground = ContextCompat.getDrawable(this, R.drawable.background_menu_notpressed)

        // initialize menu elements and menu item listeners
        menuList.add(findViewById<LinearLayout>(R.id.llMenu1))
        menuList.add(findViewById<LinearLayout>(R.id.llMenu2))
        menuList.add(findViewById<LinearLayout>(R.id.llMenu3))
        menuList.add(findViewById<ConstraintLayout>(R.id.llMenu4))
        menuTextList.add(findViewById<TextView>(R.id.txtMenu1))
        menuTextList.add(findViewById<TextView>(R.id.txtMenu2))
        menuTextList.add(findViewById<TextView>(R.id.txtMenu3))
        menuTextList.add(findViewById<TextView>(R.id.txtMenu4))
        menuDividerList.add(findViewById<View>(R.id.menuDivider1))
        menuDividerList.add(findViewById<View>(R.id.menuDivider2))
        menuDividerList.add(findViewById<View>(R.id.menuDivider3))
        menuDividerList.add(findViewById<View>(R.id.menuDivider4))

        findViewById<TextView>(R.id.txt_currentgame)?.text = getCurrentGame().title
        if (isBoardGamesApp()) {
            findViewById<TextView>(R.id.txt_switch_game).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.header_view).setOnClickListener { showGamesDialog() }
        }

        // withIndex is zero-based, so the first entry opens item 1.
        for ((i, menu) in menuList.withIndex())
            menu.setOnClickListener { openMenuFragment(i + 1) }
        findViewById<ImageView>(R.id.img_play)?.setImageResource(getCurrentGame().iconRes)
        findViewById<ImageView>(R.id.img_shop)?.setImageResource(getAvatarResId())

        fetchRemoteConfig()
        // signInAndRestart passes 1 explicitly, and a normal launch without the extra also
        // defaults to 1.
        openMenuFragment(intent.getIntExtra("menuItem", 1)) //1 = default menu item
        setupBottomBar()
        requestConsent()

        findViewById<TextView>(R.id.txt_signup_email).setOnClickListener {
            if (isNetworkConnected())
                startActivity(Intent(this, ActivitySignupEmail::class.java))
            else
                showToast("You need an internet connection")
        }
        findViewById<TextView>(R.id.txt_opt_out).setOnClickListener {
            if (isNetworkConnected())
                signInAndRestart()
            else
                showToast("You need an internet connection")
        }
        findViewById<TextView>(R.id.txt_signup_login).setOnClickListener { startActivity(Intent(this, ActivityLoginEmail::class.java)) }
        findViewById<TextView>(R.id.txt_complete_registration).setOnClickListener { startActivity(Intent(this, ActivityCompleteRegistration::class.java)) }

        restoreUsernameIfNeeded()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The sound player is released when the screen is destroyed, so it does not outlive the
        // activity.
        getSoundPlayer()?.release()
    }

    override fun onResume() {
        super.onResume()
        // Ads are initialized on every resume, and muted whenever sound is disabled in the app.
        MobileAds.initialize(this, OnInitializationCompleteListener {})
        MobileAds.setAppMuted(isSoundDisabled())
        showAdminMessageOnce()
        updateAuthVisibility()
    }

    /**
     * Stores the new game id, refreshes the header title and icon, and reopens the stored menu
     * item so its fragment reloads for the new game. gamesDialog must already have been created by
     * showGamesDialog.
     */
    fun switchGame(gameId: String) {
        setStringPref("currentGame", gameId)
        findViewById<TextView>(R.id.txt_currentgame).text = getCurrentGame().title
        findViewById<ImageView>(R.id.img_play).setImageResource(getCurrentGame().iconRes)
        gamesDialog.dismiss()
        openMenuFragment(getCurrentMenuItem())
    }

    fun showTopicMessage(exp: Int, message: String? = null) {
        // Animates stars over the topic text, adds the given experience, and shows the message as
        // a toast only when it is not null.
        animateStars(findViewById<TextView>(R.id.txtTopic))
        addExp(exp)
        message?.let { showToast(it) }
    }
}
