package com.dalnevik.henrik.boardgames;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnevik.henrik.boardgames.Connect4.Connect4Online;
import com.dalnevik.henrik.boardgames.Helpclasses.MyFirebaseMessageService;
import com.google.firebase.messaging.RemoteMessage;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    private final AppDriver app = new AppDriver();

    private int friendCount() {
        return ((RecyclerView) app.find("rvFriends")).getAdapter().getItemCount();
    }

    @Test
    public void aFriendIsAddedByUsernameListedAndRemoved() throws Exception {
        app.dbSet("usernames/bob", "{\"username\":\"Bob\",\"uid\":\"u1\"}");
        app.newUser("alice").tap("ll_play_friends");
        // The name is checked in order: under 3 letters, then a forbidden character, then the
        // lookup. "b.b" has 3 letters, so only the dot stops it.
        app.type("search_edit_text", "Bo").tap("btnAddFriend");
        assertEquals("Minimum 3 letters", app.newToast());
        app.type("search_edit_text", "b.b").tap("btnAddFriend");
        // These characters cannot appear in a Realtime Database key, and the name is used as one.
        assertEquals("Name cannot contain / . # [ ] $", app.newToast());
        app.type("search_edit_text", "nobody").tap("btnAddFriend");
        assertEquals("Username does not exist", app.newToast());
        // The key is lower case, while the shown name keeps "Bob".
        app.type("search_edit_text", "bob").tap("btnAddFriend");
        assertEquals("Bob", app.text("txt_request_name"));
        // The request is stored under bob's node, keyed by the sender's name.
        assertEquals("\"alice\"", app.dbGet("usernames/bob/friendRequests/alice"));

        app.back().tap("ll_play_friends");
        assertEquals(1, friendCount());
        app.tap("imgSettings").tap("imgRemove");
        assertEquals("Bob was removed from your friends", app.newToast());
        assertEquals(0, friendCount());
    }

    @Test
    public void aFriendRequestFromAnotherAppIsAcceptedOrRejected() throws Exception {
        app.newUser("alice").tap("ll_play_friends");
        // These are written while the screen is open, so the list must follow database changes.
        app.dbSet("usernames/alice/friendRequests/Carol", "\"Carol\"");
        app.dbSet("usernames/alice/friendRequests/Dan", "\"Dan\"");
        assertEquals(2, ((RecyclerView) app.find("rvFriendRequests")).getAdapter().getItemCount());
        String accepted = app.text("txt_request_name");
        app.tap("img_request_accept");
        assertEquals(accepted + " was added to your friends", app.newToast());
        app.tap("img_request_decline");
        // Accepting and declining both delete the request. An empty node reads as "null".
        assertEquals("null", app.dbGet("usernames/alice/friendRequests"));
        assertEquals(1, friendCount());
        // The one txt_request_name left is the new friend's row.
        assertEquals(accepted, app.text("txt_request_name"));

        // A request handled elsewhere, on alice's other device, leaves the panel too.
        app.dbSet("usernames/alice/friendRequests/Erin", "\"Erin\"");
        assertTrue(app.find("rlFriendRequests").isShown());
        // Writing null deletes the request, and the panel hides with it.
        app.dbSet("usernames/alice/friendRequests/Erin", "null");
        assertFalse(app.top().findViewById(com.dalnevik.henrik.fiveinarow.R.id.rlFriendRequests).isShown());
    }

    @Test
    public void aCancelledChallengeLeavesTheQueueAndDoesNotShowAgain() throws Exception {
        app.newUser("alice");
        // An entry whose opponent is alice is a challenge to her. Accepted "0" means it is not yet
        // answered.
        app.dbSet("queue/Connect4/bob", "{\"p1id\":{\"userId\":\"bob\"},\"opponent\":{\"userId\":\"alice\"},\"accepted\":\"0\"}");
        assertEquals("Challenge", app.text("txtTitle"));
        // Others entering the queue leave the one challenge showing.
        app.dbSet("queue/Connect4/zed", "{\"p1id\":{\"userId\":\"zed\"},\"opponent\":{\"userId\":\"zed\"},\"accepted\":\"0\"}");
        app.tap("btnNegative");
        // Declining deletes the challenger's queue entry.
        assertEquals("null", app.dbGet("queue/Connect4/bob"));
        assertNull(app.dialog());
        // Returning to the main screen does not show the challenge again.
        app.tap("ll_play_friends").back();
        assertNull(app.dialog());
    }

    @Test
    public void playOnAChallengeJoinsTheFriendsGameAndLeavesNoChallengeBehind() throws Exception {
        app.newUser("alice");
        app.dbSet("queue/Connect4/bob", "{\"p1id\":{\"userId\":\"bob\"},\"opponent\":{\"userId\":\"alice\"},\"accepted\":\"0\"}");
        app.tap("btnPositive");
        String entry = app.dbGet("queue/Connect4/bob");
        // Accepting marks the entry "1" and names alice in it.
        assertTrue(entry.contains("\"accepted\":\"1\"") && entry.contains("\"userId\":\"alice\""));
        assertEquals(Connect4Online.class, app.top().getClass());
        // Bob leaving ends the game. Back after the result dialog returns to the main screen with
        // no challenge.
        app.dbSet("games/Connect4/bob/quit", "\"bob\"").tap("btnPositive").back();
        assertEquals(ActivityBackground.class, app.top().getClass());
        assertNull(app.dialog());
    }

    @Test
    public void aChallengerStopsWaitingWhenTheFriendTurnsItDown() throws Exception {
        app.dbSet("usernames/bob", "{\"username\":\"Bob\",\"uid\":\"u1\"}");
        app.newUser("alice").tap("ll_play_friends");
        // Tapping the friend's points challenges him.
        app.type("search_edit_text", "bob").tap("btnAddFriend").tap("txtRankingPoints");
        assertEquals("Waiting for Bob", app.text("txtDialogTitle"));
        // A refusal shows up as the challenger's queue entry being deleted.
        app.dbSet("queue/Connect4/alice", "null");
        assertNull(app.dialog());
        assertEquals(ActivityFriends.class, app.top().getClass());
    }

    @Test
    public void aPushMessageStoresItsDataInThePreferences() {
        Map<String, String> data = new HashMap<>();
        data.put("message", "Welcome back");
        data.put("exp", "420");
        data.put("points_chess", "1333");
        data.put("username", "Frank");
        // Each data key lands in its own preference: message in newMessage, exp and points_chess
        // parsed as int, and username in myName.
        Robolectric.buildService(MyFirebaseMessageService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("Welcome back", prefs.getString("newMessage", ""));
        assertEquals(420, prefs.getInt("myExp", 0));
        assertEquals(1333, prefs.getInt("ChessmyOnlinePoints", 0));
        assertEquals("Frank", prefs.getString("myName", ""));
        // Keys absent from the message are not written.
        assertFalse(prefs.contains("banned"));
    }
}
