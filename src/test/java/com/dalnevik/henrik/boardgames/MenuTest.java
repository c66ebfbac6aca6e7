/*
 * Checks the app's main menu through AppDriver. It covers the four bottom tabs, the Remote Config
 * update offer, the games dialog and the buttons that start the current game. It also covers the
 * online settings, a quit penalty charged at launch, and the consent choice and admin message that
 * are each shown only once. State is set up before the taps by writing SharedPreferences, database
 * paths or config values, and results are read back from views and from the same preferences.
 */
package com.dalnevik.henrik.boardgames;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import com.dalnevik.henrik.boardgames.Connect4.Connect4CPU;
import com.dalnevik.henrik.boardgames.Connect4.Connect4Multiplayer;
import com.dalnevik.henrik.fiveinarow.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private final AppDriver app = new AppDriver();

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theFourTabsShowTheirContent() throws Exception {
        // The ranking entry is written before the user is created, so the Top 25 tab has one row
        // to show.
        app.dbSet("rankings/Connect4/zed", "{\"name\":\"Zed\",\"points\":1500,\"country\":\"SE\"}");
        app.newUser("alice");
        assertTrue(app.find("ll_play_online").isShown());
        app.tap("llMenu2");
        assertEquals("Top 25", app.text("txtTopic"));
        assertEquals("Zed", app.text("txt_request_name"));
        assertEquals("1500 p", app.text("txtRankingPoints"));

        // The streak is set before the missions tab opens. Tapping the second reward claims it,
        // which adds 10 mission points and stored exp and marks the mission as "Claimed".
        prefs().edit().putInt("gameStreak", 3).commit();
        app.tap("llMenu3");
        assertEquals("Mission points: 0", app.text("txtTopic"));
        app.tap(app.find("txt_ach_reward", 1));
        assertEquals("Mission points: 10", app.text("txtTopic"));
        assertEquals(100, prefs().getInt("myExp", 0));
        assertEquals("Claimed", prefs().getString("On a roll", ""));

        app.tap("llMenu4");
        assertEquals("alice", app.text("txt_profile_name"));
        // The profile tab is checked after the reward claimed above.
        assertEquals("Level 2", app.text("txt_profile_level"));
    }

    @Test
    public void aNewerVersionInRemoteConfigOffersTheUpdate() {
        app.newUser("alice");
        assertFalse(app.describe().contains("New update available!"));
        // A latest version of 999 is set, then the menu is left and launched again so the new
        // value is read. The snackbar's action is expected to open the store page for this
        // package.
        app.config(java.util.Collections.singletonMap("app_version_latest", "999")).back().launch();
        app.tap("snackbar_action");
        assertTrue(app.describe().contains("started: android.intent.action.VIEW market://details?id=" + app.top().getPackageName()));
    }

    @Test
    public void theGamesDialogSwitchesTheGameAndHowToPlayFollows() {
        app.newUser("alice");
        assertEquals("Connect 4", app.text("txt_currentgame"));
        // Entry 3 of the games dialog switches to chess, and the play icon and the how-to-play
        // text must follow the choice.
        app.tap("header_view").tap(app.find("txt_app_name", 3));
        assertEquals("Chess", app.text("txt_currentgame"));
        assertEquals(R.drawable.ic_icon_chess, shadowOf(((ImageView) app.find("img_play")).getDrawable()).getCreatedFromResId());
        app.tap("img_help");
        assertEquals(app.top().getString(R.string.how_to_play_chess), app.text("txt_howtoplay"));
    }

    @Test
    public void theComputerAndTwoPlayerButtonsStartTheCurrentGame() {
        app.newUser("alice").tap("ll_computer");
        assertEquals(Connect4CPU.class, app.top().getClass());
        // Leaving the computer game asks for confirmation, and btnPositive returns to the menu.
        app.back().tap("btnPositive");
        assertEquals(ActivityBackground.class, app.top().getClass());
        app.tap("ll_multiplayer");
        assertEquals(Connect4Multiplayer.class, app.top().getClass());
    }

    @Test
    public void theOnlineSettingsKeepChatAndRefuseHighSkillBelow1250Points() {
        app.newUser("alice").tap("ll_online_settings");
        CheckBox chat = (CheckBox) app.find("cb_enable_chat");
        CheckBox highSkill = (CheckBox) app.find("cb_high_skill");
        assertTrue(chat.isChecked());
        // Chat is turned off and high skill is tapped at the starting points. Chat is stored as
        // "no", while high skill stays unchecked and stored as "no".
        app.tap(chat).tap(highSkill);
        assertEquals("no", prefs().getString("chatEnabled", ""));
        assertFalse(highSkill.isChecked());
        assertEquals("no", prefs().getString("highskill", ""));

        app.back();
        // At 1300 points the same tap is accepted. Reopening the settings shows both stored
        // choices.
        prefs().edit().putInt("Connect4myOnlinePoints", 1300).commit();
        app.tap("ll_online_settings").tap("cb_high_skill");
        assertEquals("yes", prefs().getString("highskill", ""));
        app.back().tap("ll_online_settings");
        assertTrue(((CheckBox) app.find("cb_high_skill")).isChecked());
        assertFalse(((CheckBox) app.find("cb_enable_chat")).isChecked());
    }

    @Test
    public void anOnlineGameLeftUnfinishedCostsTheQuitPenaltyOnce() {
        // An unfinished online game with a penalty of 15 is stored before launch. The expected
        // 1185 is 15 below 1200. One game is counted, the streak is reset and the game is marked
        // finished, so the penalty is not charged a second time.
        prefs().edit().putString("myName", "Old").putString("ad_consent", "pa").putString("gameFinished", "no")
                .putInt("pointsLostOnQuit", 15).putInt("gameStreak", 2).commit();
        app.launch();
        assertEquals(1185, prefs().getInt("Connect4myOnlinePoints", 0));
        assertEquals(1, prefs().getInt("Connect4myOnlineGames", 0));
        assertEquals(0, prefs().getInt("gameStreak", -1));
        assertEquals("yes", prefs().getString("gameFinished", ""));
    }

    @Test
    public void theConsentChoiceAndTheAdminMessageAreAskedOnce() {
        // button2 in the consent dialog stores "npa".
        app.launch().tap("btn_new_account").type("edt_username", "alice").tap("btn_continue");
        app.tap("button2");
        assertEquals("npa", prefs().getString("ad_consent", ""));
        // The message is set while the menu is open. It shows when the menu comes back from the
        // profile stats screen and is then cleared to an empty string.
        prefs().edit().putString("newMessage", "Server maintenance tonight").commit();
        app.tap("llMenu4").tap("ll_profile_stats").back();
        assertEquals("Server maintenance tonight", app.text("txtMessage"));
        assertEquals("", prefs().getString("newMessage", "x"));
    }
}
