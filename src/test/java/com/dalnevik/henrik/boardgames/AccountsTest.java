/*
 * Drives the account screens from start to finish through AppDriver. It seeds and reads the
 * Firebase database by path, then checks the activity on top, label texts and new toasts after
 * each tap. Entries under usernames hold a display name and a uid, and usersNew holds the record
 * under the signed-in uid. The tests cover choosing a username, signing up by e-mail, logging out
 * and in, picking a country, resetting a password and moving an old users record to the new
 * format.
 */
package com.dalnevik.henrik.boardgames;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import com.dalnevik.henrik.boardgames.account.ActivityAccount;
import com.dalnevik.henrik.boardgames.account.ActivityForgotPassword;
import com.dalnevik.henrik.boardgames.signup.ActivityLoginEmail;
import com.google.firebase.auth.FirebaseAuth;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Each test instance builds its own driver, whose constructor sets the animator duration scale
     * to zero so animations end at once.
     */
    private final AppDriver app = new AppDriver();

    @Test
    public void aNewUserChoosesAFreeUsername() throws Exception {
        // This entry makes the later "BOB" attempt collide, which shows the name check ignores
        // letter case.
        app.dbSet("usernames/bob", "{\"username\":\"Bob\",\"uid\":\"u1\"}");
        app.launch().tap("btn_new_account");
        assertEquals(ActivityChooseName.class, app.top().getClass());
        // Continuing with an empty field keeps the user on this screen and only changes the label.
        app.tap("btn_continue");
        assertEquals("Please enter a username", app.text("txt_username_label"));
        app.type("edt_username", "BOB").tap("btn_continue");
        assertEquals("Username already in use", app.text("txt_username_label"));
        app.type("edt_username", "alice").tap("btn_continue");
        // A free name goes straight to the main screen, and both the name's entry and the record
        // under the new uid must then exist.
        assertEquals(ActivityBackground.class, app.top().getClass());
        // A signed-in user must exist by now, or the getUid call fails the test with a
        // NullPointerException.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertTrue(app.dbGet("usernames/alice").contains(uid));
        assertTrue(app.dbGet("usersNew/" + uid).contains("\"username\":\"alice\""));
    }

    @Test
    public void aUserSignsUpByEmailLogsOutAndLogsBackIn() throws Exception {
        // A user from before accounts: a name on the device and no login.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("myName", "Carol").putString("ad_consent", "pa").commit();
        // With a stored name and an ad consent, the launch skips the start screen and lands on
        // ActivityBackground.
        app.launch();
        assertEquals(ActivityBackground.class, app.top().getClass());
        app.tap("txt_signup_email");
        app.type("edt_signup_email", "carol@example.com").type("edt_signup_username", "carol")
                .type("edt_signup_password", "12345").tap("btn_signup_continue");
        // The five-character password breaks the 6-19 rule, and the message shows in the label
        // rather than in a toast.
        assertEquals("App Password 6-19 characters", app.text("txt_password_label"));
        app.type("edt_signup_password", "secret1").tap("btn_signup_continue");
        assertEquals(ActivityBackground.class, app.top().getClass());

        app.tap("llMenu4").tap("ll_profile_account");
        assertEquals(ActivityAccount.class, app.top().getClass());
        // The account screen must show the e-mail just used to sign up.
        assertEquals("carol@example.com", app.text("edt_account_email"));
        // btnPositive confirms the logout dialog, after which no Firebase user is left and
        // MainActivity is on top.
        app.tap("btn_logout").tap("btnPositive");
        assertEquals(MainActivity.class, app.top().getClass());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        app.tap("btn_i_have_account").type("edt_email", "carol@example.com").type("edt_password", "wrong1")
                .tap("btn_login");
        // newToast only returns a toast that is new since its last call, so this message must come
        // from the wrong-password tap.
        assertEquals("E-mail and password do not match", app.newToast());
        assertEquals(ActivityLoginEmail.class, app.top().getClass());
        app.type("edt_password", "secret1").tap("btn_login");
        assertEquals(ActivityBackground.class, app.top().getClass());
        // The username comes from the account after login, not from the name Carol stored on the
        // device.
        assertEquals("carol", ((ActivityBaseNew) app.top()).getUsername());
    }

    @Test
    public void aCountryIsPickedAndLoggingOutForgetsTheFriends() throws Exception {
        // Friends added before registering must end up in the account record and must not carry
        // over to the next user on the device.
        app.dbSet("usernames/bob", "{\"username\":\"Bob\",\"uid\":\"u1\"}");
        app.launch().tap("btn_new_account").tap("img_country").pick("Sweden");
        assertEquals("Sweden", app.text("txt_country"));
        // button2 answers the dialog shown after the name, where AppDriver.newUser taps button1
        // instead.
        app.type("edt_username", "dora").tap("btn_continue").tap("button2");
        app.tap("ll_play_friends").type("search_edit_text", "bob").tap("btnAddFriend").back();
        app.tap("txt_complete_registration").type("edt_signup_email", "dora@example.com")
                .type("edt_signup_password", "secret1").tap("btn_signup_continue");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Picking Sweden must store its ISO code SE in the record made at registration.
        assertTrue(app.dbGet("usersNew/" + uid).contains("\"countryISO\":\"SE\""));
        // The account keys a friend as the database paths do, so a removal holds.
        assertEquals("{\"bob\":\"Bob\"}", app.dbGet("usersNew/" + uid + "/friends"));
        app.tap("llMenu4").tap("ll_profile_account").tap("btn_logout").tap("btnPositive");
        // A second user on the same device; an empty friends list shows that the first user's
        // friends were not kept.
        app.tap("btn_new_account").type("edt_username", "erin").tap("btn_continue").tap("button2");
        app.tap("ll_play_friends");
        assertEquals(0, ((androidx.recyclerview.widget.RecyclerView) app.find("rvFriends")).getAdapter().getItemCount());
    }

    @Test
    public void aForgottenPasswordIsReset() throws Exception {
        app.launch().tap("btn_new_account").type("edt_username", "dora").tap("btn_continue").tap("button2");
        app.tap("txt_complete_registration").type("edt_signup_email", "dora@example.com")
                .type("edt_signup_password", "secret1").tap("btn_signup_continue");
        app.tap("llMenu4").tap("ll_profile_account").tap("btn_logout").tap("btnPositive");
        app.tap("btn_i_have_account").tap("txt_forgot_password");
        assertEquals(ActivityForgotPassword.class, app.top().getClass());
        // An address with no account gets the failure toast and stays here, while a known one
        // returns to ActivityLoginEmail.
        app.type("edt_email", "nobody@example.com").tap("btn_send_email");
        assertEquals("Could not send e-mail. Check your spelling and your internet connection.", app.newToast());
        app.type("edt_email", "dora@example.com").tap("btn_send_email");
        assertEquals(ActivityLoginEmail.class, app.top().getClass());
        assertEquals("An e-mail has been sent", app.newToast());
    }

    @Test
    public void anOldAccountLogsInWithItsPasswordAndMovesToTheNewFormat() throws Exception {
        // An account in the old users format, with its password kept in the record itself.
        app.dbSet("users/dave", "{\"username\":\"Dave\",\"account\":{\"username\":\"Dave\",\"password\":\"oldpass\","
                + "\"country\":\"Sweden\",\"countryISO\":\"SE\"}}");
        app.launch().tap("btn_i_have_account").tap("txt_convert_account");
        app.type("edt_username", "dave").type("edt_password", "badpass").tap("btn_login");
        assertEquals("Username or password is wrong", app.newToast());
        app.type("edt_password", "oldpass").tap("btn_login");
        assertEquals(ActivityBackground.class, app.top().getClass());
        // After a good login the old record is removed, which dbGet reports as the text null, and
        // its country is carried into usersNew.
        assertEquals("null", app.dbGet("users/dave"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertTrue(app.dbGet("usersNew/" + uid).contains("\"countryISO\":\"SE\""));
    }
}
