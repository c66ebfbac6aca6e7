package com.dalnevik.henrik.boardgames

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.dalnevik.henrik.boardgames.Helpclasses.ActivePlayer
import com.dalnevik.henrik.boardgames.Helpclasses.Match
import com.dalnevik.henrik.boardgames.Helpclasses.ProgressDialog
import com.dalnevik.henrik.boardgames.Helpclasses.GameDialog
import com.dalnevik.henrik.boardgames.Helpclasses.Mission
import com.dalnevik.henrik.boardgames.Helpclasses.PlayerRecord
import com.dalnevik.henrik.boardgames.Helpclasses.SavedGame
import com.dalnevik.henrik.boardgames.Sudoku.solver.SudokuGenerator
import com.dalnevik.henrik.boardgames.Sudoku.solver.SudokuGenerators
import com.dalnevik.henrik.boardgames.account.DalnevikAccountNew
import com.dalnevik.henrik.boardgames.account.GameStats
import com.dalnevik.henrik.boardgames.ads.SoundPlayer
import com.dalnevik.henrik.boardgames.missions.MissionsData
import com.dalnevik.henrik.fiveinarow.R
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Locale

class DismissClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}

class ActionThread(private val action: () -> Unit) : Thread() {
    override fun run() {
        try {
            action()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }
}

object InitCompleteListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus?) {}
}

class DatabaseRunnable(private val reference: DatabaseReference) : Runnable {
    override fun run() {
        reference.removeValue()
    }
}

class SnapPositionHelper : LinearSnapHelper() {
    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        // With no view to measure from, no snap target is chosen.
        val centerView = findSnapView(layoutManager) ?: return RecyclerView.NO_POSITION

        val position = layoutManager.getPosition(centerView)
        var targetPosition = -1
        // Only horizontal scrolling moves to a neighbour item
        if (layoutManager.canScrollHorizontally()) {
            // A negative X velocity moves back one item, and zero or positive moves forward one.
            targetPosition = if (velocityX < 0) {
                position - 1
            } else {
                position + 1
            }
        }

        // Clamps the target into 0..count-1, so a fling past either end stays on the first or last
        // item, and -1 from a vertical-only layout becomes 0.
        return Math.min(layoutManager.itemCount - 1, Math.max(targetPosition, 0))
    }
}

/**
 * Keeps one editor per preference file, by name; ApplyPrefsRunnable applies the one it names.
 */
class PrefsStore(private val context: Context) {
    private val editors = HashMap<String, SharedPreferences.Editor>()

    fun select(name: String): SharedPreferences.Editor =
        editors.getOrPut(name) { context.getSharedPreferences(name, Context.MODE_PRIVATE).edit() }
}

/**
 * The share action of the menu and the friends screen: a text with the app's store address.
 */
class ShareAction(private val activity: Activity) {
    fun share() {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, activity.packageName))
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)))
    }
}

/**
 * The base of every screen: preferences, the signed-in user and the account in the database, the
 * current game, levels, missions and the profile's data.
 */
open class ActivityBaseNew : AppCompatActivity() {

    companion object {
        /** The id under which an online game is looked for: the user's name, or a friend's. */
        var currentGameId = ""
        var gameLaunched = false
        var finishAfterLaunch = false
        private lateinit var prefsStore: PrefsStore
        /** Loaded by the first game that plays a sound; the menu releases it when it closes. */
        var soundPlayer: SoundPlayer? = null

        fun getPrefsStore(): PrefsStore = prefsStore

        /** Level thresholds: level n starts at 50 * n * (n - 1) exp, so level 2 at 100, 3 at 300. */
        fun expForLevel(level: Int) = 50 * level * (level - 1)

        val GAME_IDS = listOf("Connect4", "Tictactoe", "Reversi", "Chess", "Checkers", "Memory", "Sudoku")
        val AVATARS = linkedMapOf(
            "default" to R.drawable.ic_profile, "smiley" to R.drawable.ic_avatar_smiley,
            "boy" to R.drawable.ic_avatar_boy, "girl" to R.drawable.ic_avatar_girl,
            "avatar" to R.drawable.ic_avatar_avatar, "redhead" to R.drawable.ic_avatar_redhead,
            "india" to R.drawable.ic_avatar_india, "clown" to R.drawable.ic_avatar_clown,
            "old" to R.drawable.ic_avatar_old, "santa" to R.drawable.ic_avatar_santa,
            "pirate" to R.drawable.ic_avatar_pirate, "pumpkin" to R.drawable.ic_avatar_pumpkin,
            "alien" to R.drawable.ic_avatar_alien, "ninja" to R.drawable.ic_avatar_ninja,
            "robot" to R.drawable.ic_avatar_robot
        )
        /** The level at which each avatar unlocks, as GameDialog's reward screen announces them. */
        val AVATAR_LEVELS = mapOf("avatar" to 2, "redhead" to 4, "india" to 5, "clown" to 6, "old" to 7,
            "santa" to 8, "pirate" to 10, "pumpkin" to 12, "alien" to 14, "ninja" to 16, "robot" to 20)
    }

    private val prefsName: String
        get() = packageName + "_preferences"
    private val prefs: SharedPreferences
        get() = getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    var mRootRef: DatabaseReference = FirebaseDatabase.getInstance().reference

    override fun onCreate(savedInstanceState: Bundle?) {
        prefsStore = PrefsStore(applicationContext)
        super.onCreate(savedInstanceState)
    }

    // ----- preferences -----

    private fun edit(change: SharedPreferences.Editor.() -> Unit) {
        getPrefsStore().select(prefsName).change()
        ApplyPrefsRunnable(prefsName).run()
    }

    fun getStringPref(key: String): String = prefs.getString(key, "") ?: ""
    fun setStringPref(key: String, value: String) = edit { putString(key, value) }
    fun getIntPref(key: String): Int = prefs.getInt(key, 0)
    fun setIntPref(key: String, value: Int) = edit { putInt(key, value) }
    fun addIntPref(key: String, amount: Int) = setIntPref(key, getIntPref(key) + amount)
    fun getBooleanPref(key: String): Boolean = prefs.getBoolean(key, false)
    fun setBooleanPref(key: String, value: Boolean) = edit { putBoolean(key, value) }

    /** Online points start at 1200 for a game not played online yet. */
    fun getPointsPref(key: String): Int = prefs.getInt(key, 1200)

    // ----- the user -----

    /** The name of a user from before accounts, kept on the device only. */
    val name: String
        get() = getStringPref("myName")
    val country: String
        get() = getStringPref("myCountry")

    fun getUsername(): String = getStringPref("myNameNew")
    fun hasUsername() = getUsername() != ""
    fun getEmail() = getStringPref("myEmail")
    fun getPassword() = getStringPref("myPassword")

    fun isLoggedIn() = FirebaseAuth.getInstance().currentUser != null
    fun getUid(): String = FirebaseAuth.getInstance().currentUser?.uid ?: ""

    /**
     * True while the account has no e-mail and password yet (an anonymous user): the screens then
     * offer to complete the registration.
     */
    fun isAnonymous(): Boolean = FirebaseAuth.getInstance().currentUser?.isAnonymous ?: true

    /** Signs out, forgets this user's data on the device and goes back to the start. */
    fun signOut() {
        FirebaseAuth.getInstance().signOut()
        prefs.edit().clear().apply()
        // The friends list and the saved and latest games are files of their own.
        fileList().forEach { deleteFile(it) }
        startActivity(Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /** An error for the label, or null when the name may be used. */
    fun validateUsername(username: String): String? = when {
        username.isEmpty() -> "Please enter a username"
        username.length < 3 -> getString(R.string.minimum_3_letters)
        username.length > 15 -> "Maximum 15 characters"
        !isValidNameChars(username) -> "Name cannot contain / . # [ ] $"
        username.containsProfanity() -> "Please choose another username"
        else -> null
    }

    /** The characters the database can't hold in a key. */
    fun isValidNameChars(text: String) = text.none { it in "/.#[]$" }

    /** The error for a name typed at the old account login, or null. */
    fun loginErrorOrNULL(username: String): String? = if (username.isEmpty()) "Enter your username" else null

    // ----- the database -----

    fun initRootRef() {
        mRootRef = FirebaseDatabase.getInstance().reference
    }

    fun getRootRef() = mRootRef

    private fun gameStats(): HashMap<String, GameStats> {
        val games = HashMap<String, GameStats>()
        for (id in GAME_IDS) {
            if (getIntPref(id + "myOnlineGames") > 0) {
                games[id] = GameStats(id, getPointsPref(id + "myOnlinePoints").toString(),
                    getIntPref(id + "myOnlineGames").toString(), getIntPref(id + "myOnlineWins").toString(),
                    getIntPref(id + "myOnlineLosses").toString())
            }
        }
        return games
    }

    /** The account as the device knows it. */
    fun buildAccount() = DalnevikAccountNew(getUsername(), country, gameStats(),
        HashMap(loadFriends().associateBy { it.lowercase(Locale.getDefault()) }), getMissionsData(), packageName)

    /** Takes an account read from the database into the device's preferences. */
    fun loadAccount(account: DalnevikAccountNew) {
        setStringPref("myNameNew", account.username)
        setStringPref("myCountry", account.countryISO)
        account.games?.values?.forEach {
            setIntPref(it.gameId + "myOnlinePoints", it.gamePoints.toInt())
            setIntPref(it.gameId + "myOnlineGames", it.gamesPlayed.toInt())
            setIntPref(it.gameId + "myOnlineWins", it.gamesWon.toInt())
            setIntPref(it.gameId + "myOnlineLosses", it.gamesLost.toInt())
        }
        account.friends?.let { writeObject(this, "list", ArrayList(it.values.sorted())) }
        account.missions?.let { m ->
            listOf("myExp" to m.exp, "dailyGameBonus" to m.dailyGameBonus, "myFriendGames" to m.myFriendGames,
                "gameStreak" to m.gameStreak, "myOnlineWins" to m.myOnlineWins, "totalOnlineGames" to m.totalOnlineGames,
                "number_one" to m.number_one, "top_25" to m.top_25).forEach { (key, value) -> value?.let { setIntPref(key, it) } }
            m.completedList?.keys?.forEach { setStringPref(it, getString(R.string.missions_claimed)) }
        }
    }

    /** Stores the account under the user's id, and the name under "usernames" so it is taken. */
    fun saveAccount(uid: String, account: DalnevikAccountNew) {
        mRootRef.child("usersNew").child(uid).setValue(account)
        // Only the two fields, so friend requests kept under the name stay.
        mRootRef.child("usernames").child(account.username.lowercase(Locale.getDefault()))
            .updateChildren(mapOf("username" to account.username, "uid" to uid))
    }

    /** Writes the current game's counters into the signed-in user's account. */
    fun saveGameStats() {
        if (isLoggedIn()) {
            gameStats()[getCurrentGame().getGameId()]?.let {
                mRootRef.child("usersNew").child(getUid()).child("games").child(it.gameId).setValue(it)
            }
        }
    }

    // ----- the current game -----

    fun isBoardGamesApp() = true

    fun getCurrentGame(): GameRecord {
        val id = getStringPref("currentGame")
        return GameRecord(this, if (id in GAME_IDS) id else GAME_IDS[0])
    }

    val gameSettings: GameSettings
        get() = GameSettings(getCurrentGame())

    /** The games dialog's rows: title, game id and icon. */
    fun getGameList(): List<PlayerRecord> = GAME_IDS.map {
        val game = GameRecord(this, it)
        PlayerRecord(game.title, it, game.iconRes, "", 0, 0)
    }

    fun getCurrentMenuItem() = getIntPref("currentMenuItem")

    fun getOnlinePoints() = getPointsPref(getCurrentGame().prefix + "myOnlinePoints")
    fun isHighSkill() = getStringPref("highskill") == "yes"
    fun isChatEnabled() = getStringPref("chatEnabled") != "no"
    fun getTotalGamesPlayed() = getIntPref("totalGamesPlayed")
    fun isSoundDisabled() = getStringPref("sound") == "off"

    // ----- levels and avatars -----

    fun getLevelForExp(exp: Int): Int {
        var level = 1
        while (exp >= expForLevel(level + 1)) level++
        return level
    }

    fun getLevel() = getLevelForExp(getIntPref("myExp"))

    /** How far into the current level the exp reaches, from 0 to 1000. */
    fun getExpProgress(): Int {
        val exp = getIntPref("myExp")
        val level = getLevelForExp(exp)
        return (exp - expForLevel(level)) * 1000 / (expForLevel(level + 1) - expForLevel(level))
    }

    fun addExp(exp: Int) {
        addIntPref("myExp", exp)
        saveMissions()
    }

    fun getAvatarResource(avatar: String) = AVATARS[avatar] ?: R.drawable.ic_profile
    fun getAvatarResId() = getAvatarResource(getStringPref("avatar"))

    /** There is one flag picture for every country. */
    fun getCountryFlagId(countryCode: String) = R.drawable.ic_flag

    // ----- missions -----

    fun getMissionsData(): MissionsData {
        val claimed = HashMap<String, String>()
        getMissions().filter { getStringPref(it.title) == getString(R.string.missions_claimed) }
            .forEach { claimed[it.title] = getString(R.string.missions_claimed) }
        return MissionsData(getIntPref("dailyGameBonus"), getIntPref("myExp"), getIntPref("myFriendGames"),
            getIntPref("gameStreak"), getIntPref("myOnlineWins"), getIntPref("totalOnlineGames"),
            getIntPref("number_one"), getIntPref("top_25"), null, claimed)
    }

    /** The missions, with their progress read from the counters the games keep. */
    fun getMissions(): ArrayList<Mission> = arrayListOf(
        Mission("Daily player", "Collect the daily game bonus 5 times", getIntPref("dailyGameBonus"), 5, 150, 10),
        Mission("On a roll", "Win 3 games in a row", getIntPref("gameStreak"), 3, 100, 10),
        Mission("Online winner", "Win 10 online games", getIntPref("myOnlineWins"), 10, 300, 20),
        Mission("Online regular", "Play 25 online games", getIntPref("totalOnlineGames"), 25, 300, 20),
        Mission("Good friends", "Play 5 games against friends", getIntPref("myFriendGames"), 5, 200, 15),
        Mission("Top 25", "Reach the top 25 of a game", getIntPref("top_25"), 1, 300, 25),
        Mission("Number one", "Reach first place in a game", getIntPref("number_one"), 1, 500, 50)
    )

    fun saveMissions() {
        if (isLoggedIn()) {
            mRootRef.child("usersNew").child(getUid()).child("missions").setValue(getMissionsData())
        }
    }

    // ----- screens -----

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun isNetworkConnected(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** Screens that are not the start finish when opened without the app's state behind them. */
    fun finishIfNoBundle(savedInstanceState: Bundle?): Boolean {
        if (savedInstanceState != null && !hasUsername() && name == "") {
            finish()
            return false
        }
        return true
    }

    fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fl_fragment, fragment).commitAllowingStateLoss()
    }

    /** A small burst of stars from the view. */
    fun animateStars(view: View) {
        c.d.a.d_2(this, 20, R.drawable.ic_star_small, 1200L).apply {
            a(0.1f, 0.3f)
            a(view, 20)
        }
    }

    fun showAdminMessage(message: String) {
        GameDialog(this).apply { showMessage(getString(R.string.message), message, null) }.show()
    }

    fun createShareAction() = ShareAction(this)

    fun openMarketPage() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    fun getVersionCode(): Long? = try {
        PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /** Hands the sound player over to be released; the next game loads a new one. */
    fun getSoundPlayer(): SoundPlayer? = soundPlayer.also { soundPlayer = null }

    // ----- friends and matchmaking -----

    /** Adds a friend to the signed-in user's account. */
    fun addFriend(friend: String) {
        if (isLoggedIn()) mRootRef.child("usersNew").child(getUid()).child("friends")
            .child(friend.lowercase(Locale.getDefault())).setValue(friend)
    }

    fun removeFriend(friend: String) {
        if (isLoggedIn()) mRootRef.child("usersNew").child(getUid()).child("friends")
            .child(friend.lowercase(Locale.getDefault())).removeValue()
    }

    private var challenger = ""
    private var challenged: String? = null
    private var listening = true
    private var queueRef: DatabaseReference? = null
    private var queueListener: ValueEventListener? = null
    private var searchDialog: ProgressDialog? = null
    private var invitesListener: ValueEventListener? = null
    private var challengeDialog: GameDialog? = null

    fun setUser(user: String) {
        challenger = user
    }

    fun setFriend(friend: String) {
        challenged = friend
    }

    /** Whether a new search may start: none is running and no game was launched from it. */
    fun canStartSearch() = queueRef == null && !gameLaunched

    private fun queue() = mRootRef.child("queue").child(getCurrentGame().getGameId())
    private fun myKey() = getUsername().ifEmpty { name }.lowercase(Locale.getDefault())

    /** Play online: the first open game in the queue, or a new one that others can join. */
    fun findOnlineGame() {
        challenged = null
        enterQueue(null)
    }

    private fun isOpen(match: Match) = match.opponent?.userId == match.p1id?.userId

    /**
     * Joins the game that the friend (or, with no friend, anybody) has waiting for this user, or
     * puts a game of this user's into the queue and waits for it to be taken.
     */
    fun enterQueue(friend: String?) {
        val me = createActivePlayer()
        val friendKey = friend?.lowercase(Locale.getDefault())
        queue().addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val waiting = snapshot.children.firstOrNull { entry ->
                    val match = entry.getValue(Match::class.java) ?: return@firstOrNull false
                    entry.key != myKey() && match.accepted == "0" && if (friendKey == null) {
                        isOpen(match) && (!isHighSkill() || (match.p1id?.points ?: 0) >= 1250)
                    } else {
                        entry.key == friendKey && match.opponent?.userId?.lowercase(Locale.getDefault()) == myKey()
                    }
                }
                if (waiting != null) {
                    val host = waiting.getValue(Match::class.java)!!.p1id!!
                    clearGame(waiting.key!!)
                    waiting.ref.updateChildren(mapOf("p2id" to me, "accepted" to "1"))
                    launchOnlineGame(waiting.key!!, host, true, friend != null)
                } else {
                    hostGame(me, friend)
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /** A new game starts from an empty node: the turns, marks and chat of the host's last game go. */
    private fun clearGame(hostKey: String) =
        DatabaseRunnable(mRootRef.child("games").child(getCurrentGame().getGameId()).child(hostKey)).run()

    private fun hostGame(me: ActivePlayer, friend: String?) {
        clearGame(myKey())
        val match = Match(me)
        friend?.let { match.opponent = ActivePlayer(it) }
        val ref = queue().child(myKey())
        ref.setValue(match)
        queueRef = ref
        searchDialog = ProgressDialog(this).apply {
            setNegativeButton(if (friend == null) "Looking for an opponent" else "Waiting for $friend",
                getString(R.string.cancel)) { cancelSearch() }
            setCancelable(false)
            show()
        }
        queueListener = ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A game that has left the queue (the friend turned it down) is no longer waited for.
                val taken = snapshot.getValue(Match::class.java) ?: return cancelSearch()
                val opponent = taken.p2id
                if (taken.accepted == "1" && opponent != null) {
                    cancelSearch()
                    launchOnlineGame(myKey(), opponent, false, friend != null)
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /** Stops waiting for an opponent and takes this user's game out of the queue. */
    fun cancelSearch() {
        searchDialog?.dismiss()
        searchDialog = null
        queueRef?.let { ref ->
            queueListener?.let { ref.removeEventListener(it) }
            ref.removeValue()
        }
        queueRef = null
        queueListener = null
    }

    /** Points won (or lost) against an opponent: more against a stronger one, 4 to 30. */
    fun pointsAtStake(winner: Int, loser: Int) = (16 + (loser - winner) / 20).coerceIn(4, 30)

    private fun launchOnlineGame(gameKey: String, opponent: ActivePlayer, player2: Boolean, friend: Boolean) {
        gameLaunched = true
        currentGameId = gameKey
        setStringPref("gameFinished", "no")
        setIntPref("pointsLostOnQuit", pointsAtStake(opponent.points, getOnlinePoints()))
        val game = getCurrentGame().getName()
        startActivity(Intent().setComponent(ComponentName(this, "com.dalnevik.henrik.boardgames.$game.${game}Online"))
            .putExtra("opponent", opponent).putExtra("player2", player2).putExtra("gameKey", gameKey)
            .putExtra("friend", friend))
    }

    /** An online game that was left before its end counts as lost. */
    fun isGameUnfinished() = getStringPref("gameFinished") == "no"
    fun getPointsLostOnQuit() = getIntPref("pointsLostOnQuit")

    /** Whether this screen answers challenges from friends. */
    fun setListeningEnabled(enabled: Boolean) {
        listening = enabled
    }

    override fun onResume() {
        super.onResume()
        if (listening && this !is ActivityGame && hasUsername()) {
            invitesListener = queue().addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    snapshot.children.mapNotNull { it.getValue(Match::class.java) }
                        .firstOrNull { it.accepted == "0" && !isOpen(it) && it.opponent?.userId?.lowercase(Locale.getDefault()) == myKey() }
                        ?.let { if (challengeDialog?.isShown != true) challengeDialog = showChallenge(it.p1id!!.userId) }
                }

                override fun onCancelled(error: DatabaseError) {}
            })
        }
    }

    override fun onPause() {
        invitesListener?.let { queue().removeEventListener(it) }
        invitesListener = null
        super.onPause()
    }

    /** One challenge at a time: the dialog for it. */
    private fun showChallenge(friend: String): GameDialog {
        val dialog = GameDialog(this)
        dialog.showOptions(getString(R.string.challenge), getString(R.string.challenge_text, friend,
            getCurrentGame().title), null, getString(R.string.cancel), getString(R.string.play)) {
            dialog.dismiss()
            if (canStartSearch()) enterQueue(friend)
        }
        // Cancel turns the challenge down: it leaves the queue, so it doesn't show again.
        dialog.findViewById<View>(R.id.btnNegative).setOnClickListener {
            dialog.dismiss()
            queue().child(friend.lowercase(Locale.getDefault())).removeValue()
        }
        dialog.show()
        return dialog
    }

    fun createActivePlayer() = ActivePlayer(getUsername().ifEmpty { name }, getOnlinePoints(),
        getStringPref("avatar").ifEmpty { "default" }, country.ifEmpty { "US" }, hostedBoard())

    /** A new Memory layout: 15 groups of row, column, row, column, one group a pair. */
    fun newMemoryBoard() = (0 until 30).shuffled().joinToString("") { "${it / 5}${it % 5}" }

    /** A new Sudoku puzzle as row, column, digit groups of its given digits. */
    fun newSudokuBoard(difficulty: Int): String {
        val grid = SudokuGenerators.generate(SudokuGenerator.SudokuLevel.values()[difficulty.coerceIn(0, 2)]).grid
        val text = StringBuilder()
        for (r in 0..8) for (c in 0..8) if (grid[r][c] != 0) text.append(r).append(c).append(grid[r][c])
        return text.toString()
    }

    /**
     * The board that this player's hosted Memory or Sudoku game is played on; the player who
     * joins reads it from the host's entry.
     */
    fun hostedBoard(): String? {
        val key = when (getCurrentGame().getGameId()) {
            "Memory" -> "memoryBoard"
            "Sudoku" -> "sudokuBoard"
            else -> return null
        }
        if (getStringPref(key).isEmpty()) {
            setStringPref(key, if (key == "memoryBoard") newMemoryBoard() else newSudokuBoard(getIntPref("Sudokudifficulty")))
        }
        return getStringPref(key)
    }

    /** No ad is ever shown here: the ads service is a stand-in. */
    fun addBannerAd(container: View) {}

    // ----- files -----

    fun writeObject(context: Context, key: String, value: Any?) {
        ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE)).use { it.writeObject(value) }
    }

    fun readObject(context: Context, key: String): Any? =
        if (!context.getFileStreamPath(key).exists()) null
        else ObjectInputStream(context.openFileInput(key)).use { it.readObject() }

    @Suppress("UNCHECKED_CAST")
    fun loadList(key: String): List<SavedGame> = try {
        (readObject(this, key) as List<SavedGame>?) ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }

    fun saveList(context: Context, key: String, list: List<SavedGame>) = writeObject(context, key, ArrayList(list))

    /** The friends saved on this device. */
    @Suppress("UNCHECKED_CAST")
    fun loadFriends(): ArrayList<String> = try {
        (readObject(this, "list") as ArrayList<String>?) ?: ArrayList()
    } catch (e: Exception) {
        ArrayList()
    }
}
