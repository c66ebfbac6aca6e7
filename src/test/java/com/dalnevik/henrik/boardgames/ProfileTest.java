/*
 * Robolectric tests of the profile screens: account details, password change and deletion, stats,
 * saved games and the avatar shop. Each test starts a fresh user through the shared AppDriver,
 * which taps views by their id names and reads back texts, toasts and database paths. The tests
 * then check what the app wrote to Firebase auth, the database or the default SharedPreferences.
 */
package com.dalnevik.henrik.boardgames;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnevik.henrik.boardgames.Connect4.Connect4CPU;
import com.dalnevik.henrik.boardgames.Helpclasses.Board;
import com.dalnevik.henrik.boardgames.Helpclasses.GameDialog;
import com.dalnevik.henrik.boardgames.Helpclasses.GameResult;
import com.dalnevik.henrik.boardgames.Helpclasses.GameState;
import com.dalnevik.henrik.boardgames.Helpclasses.SavedGame;
import com.dalnevik.henrik.boardgames.account.ActivityAccount;
import com.dalnevik.henrik.fiveinarow.R;
import com.google.firebase.auth.FirebaseAuth;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final AppDriver app = new AppDriver();

    /**
     * The default preferences of the Robolectric application are where the app stores settings
     * such as avatar and save_latest_game, as the assertions below show.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Registers erin with a real email and the password secret1, which the password and deletion
     * tests then give as the current password.
     */
    private void registeredUser() {
        app.newUser("erin").tap("txt_complete_registration").type("edt_signup_email", "erin@example.com")
                .type("edt_signup_password", "secret1").tap("btn_signup_continue");
    }

    @Test
    public void theAccountShowsTheUserAndChangesThePassword() {
        registeredUser();
        app.tap("llMenu4").tap("ll_profile_account");
        assertEquals("erin", app.text("edt_username"));
        assertEquals("erin@example.com", app.text("edt_account_email"));
        // A wrong current password comes first and must be refused with a toast before the right
        // one is accepted.
        app.tap("btn_change_password").type("edt_current_password", "wrong12").type("edt_new_password", "newpass1")
                .tap("btn_password_ok");
        assertEquals("Wrong password", app.newToast());
        app.tap("btn_change_password").type("edt_current_password", "secret1").type("edt_new_password", "newpass1")
                .tap("btn_password_ok");
        assertEquals("Password successfully changed", app.newToast());
        // Signing out and back in with the new password shows the change reached FirebaseAuth.
        // signInWithEmailAndPassword returns a Task, so settle runs before the current user is
        // read.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("erin@example.com", "newpass1");
        app.settle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void deletingTheAccountRemovesItsRecords() {
        registeredUser();
        // The uid is read before deletion, because the database paths checked afterwards are keyed
        // by it.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        app.tap("llMenu4").tap("ll_profile_account").tap("btn_delete_account1")
                .type("edt_delete_password", "secret1").tap("btn_password_ok_delete").waitFor(2000);
        // A successful deletion leaves MainActivity on top.
        assertEquals(MainActivity.class, app.top().getClass());
        // dbGet gives the text "null" for a path with no value, so both the user record and the
        // username entry are gone.
        assertEquals("null", app.dbGet("usersNew/" + uid));
        assertEquals("null", app.dbGet("usernames/erin"));
    }

    @Test
    public void statsShowTheCountersAfterAGameAndNoListBefore() {
        app.newUser("alice").tap("llMenu4").tap("ll_profile_stats");
        // Before any game the stats list is attached to the layout, but the latest-games heading
        // is hidden.
        assertFalse(app.find("rv_stats").getParent() == null);
        assertFalse(app.top().findViewById(R.id.txt_latest_games).isShown());
        app.back().tap("llMenu1").tap("ll_computer");
        Connect4CPU game = (Connect4CPU) app.top();
        Board board = new Board();
        // Player 1 holds the bottom of columns 0 to 2 and player 2 sits on columns 0 and 1. The
        // tap on column 3 then wins the game and gives the streak of 1 checked below.
        for (int col = 0; col < 3; col++) board.dropPiece(1, col);
        board.dropPiece(2, 0);
        board.dropPiece(2, 1);
        game.setCurrentState(board);
        // The button taps after the winning move close the dialogs that follow it and leave the
        // game, so the stats reflect one finished game.
        app.tapCell("ll_rows", 0, 3).waitFor(2000).tap("btnPositive").tap("btnNegative").back().tap("btnPositive");
        app.tap("llMenu4").tap("ll_profile_stats");
        assertEquals("1", app.text("txt_streak"));
        assertEquals("vs. CPU", app.text("txt_title"));
        // Unticking the box stores "no" under save_latest_game.
        app.tap("cb_save_latest_games");
        assertEquals("no", prefs().getString("save_latest_game", ""));
    }

    @Test
    public void aSavedGameOpensItsMovesAndCanBeDeleted() {
        app.newUser("alice").tap("ll_computer");
        Connect4CPU game = (Connect4CPU) app.top();
        Board board = new Board();
        ArrayList<GameState> turns = new ArrayList<>();
        // Each turn is a snapshot of the cells after one drop: player 1 in column 3, then player 2
        // in column 4.
        board.dropPiece(1, 3);
        turns.add(new GameState(board.copyCells(), null, null));
        board.dropPiece(2, 4);
        turns.add(new GameState(board.copyCells(), null, null));
        // This Connect 4 record is stored with a WIN, which the summary screen shows as YOU WON.
        new SaveGameRecordAction(turns, game, new GameDialog(game, null, 0), GameResult.WIN).invoke();
        // A game of another kind, saved later, stands first in the stored list.
        game.saveGame(new SavedGame(game.getOpponent(), game.createActivePlayer(), "", false, GameResult.LOSE, "Reversi", turns));
        app.back().tap("btnPositive").tap("llMenu4").tap("ll_profile_saved_games");
        assertEquals("vs. CPU", app.text("txt_title"));
        app.tap("txt_title");
        assertEquals("YOU WON", app.text("txt_saved_game_title"));
        RecyclerView moves = (RecyclerView) app.find("rv_chess_summary");
        assertEquals(2, moves.getAdapter().getItemCount());
        assertEquals("Move #1", app.text("txt_summary_turn"));
        LinearLayout firstBoard = (LinearLayout) app.find("ll_summary_bg");
        // The sixth row and fourth cell of the first move's board is where player 1's disc in
        // column 3 lands, so it must show player 1's drawable.
        ImageView bottomMiddle = (ImageView) ((LinearLayout) firstBoard.getChildAt(5)).getChildAt(3);
        assertEquals(R.drawable.ic_player1_connect4, shadowOf(bottomMiddle.getDrawable()).getCreatedFromResId());
        app.tap("btn_delete_game");
        // The empty-list text appears after deleting, while the stored list still holds the
        // Reversi record as its first entry.
        assertEquals(View.VISIBLE, app.find("txt_no_games").getVisibility());
        assertEquals("Reversi", game.loadList("saved_games_key2").get(0).getGameId());
    }

    @Test
    public void aSavedSudokuShowsLinesAroundEveryCell() {
        // Index 6 of the app-name entries is the Sudoku choice, as in SudokuTest.
        app.newUser("alice").tap("header_view").tap(app.find("txt_app_name", 6)).tap("ll_computer");
        ActivityGame game = (ActivityGame) app.top();
        Integer[][] grid = new Integer[9][9];
        // Zero marks an empty cell; only the top-left cell gets a digit.
        for (Integer[] row : grid) java.util.Arrays.fill(row, 0);
        grid[0][0] = 5;
        ArrayList<GameState> turns = new ArrayList<>();
        turns.add(new GameState(grid, null, null));
        game.saveGame(new SavedGame(game.getOpponent(), game.createActivePlayer(), "", false, GameResult.WIN, "Sudoku", turns));
        app.back().tap("llMenu4").tap("ll_profile_saved_games").tap("txt_title");
        LinearLayout board = (LinearLayout) app.find("ll_summary_bg");
        // An ordinary cell is drawn with 1-pixel margins.
        LinearLayout.LayoutParams first = (LinearLayout.LayoutParams) ((LinearLayout) board.getChildAt(0)).getChildAt(0).getLayoutParams();
        assertEquals(1, first.leftMargin);
        assertEquals(1, first.bottomMargin);
        // The cells along a block's edge get the wider line.
        LinearLayout.LayoutParams corner = (LinearLayout.LayoutParams) ((LinearLayout) board.getChildAt(2)).getChildAt(2).getLayoutParams();
        // Cell (2,2) is the bottom-right corner of the first 3×3 block, so both its right and
        // bottom margins are 5.
        assertEquals(5, corner.rightMargin);
        assertEquals(5, corner.bottomMargin);
    }

    @Test
    public void theShopSelectsOnlyUnlockedAvatars() {
        app.newUser("alice").tap("llMenu4").tap("ll_profile_shop");
        RecyclerView skins = (RecyclerView) app.find("rv_skins");
        // The shop offers 17 skins.
        assertEquals(17, skins.getAdapter().getItemCount());
        // The item must be scrolled to and laid out before findViewHolderForAdapterPosition can
        // return its holder.
        skins.scrollToPosition(5);
        app.settle();
        View locked = skins.findViewHolderForAdapterPosition(5).itemView;
        assertEquals("Level 2+", ((android.widget.TextView) locked.findViewById(R.id.txt_skin)).getText().toString());
        // A new user is below level 2, so tapping this skin leaves the avatar preference empty.
        app.tap(locked);
        assertEquals("", prefs().getString("avatar", ""));
        skins.scrollToPosition(2);
        app.settle();
        View smiley = skins.findViewHolderForAdapterPosition(2).itemView;
        app.tap(smiley);
        // Choosing the unlocked smiley stores its name and shows its drawable in the shop's
        // preview image.
        assertEquals("smiley", prefs().getString("avatar", ""));
        assertEquals(R.drawable.ic_avatar_smiley,
                shadowOf(((ImageView) app.find("img_shop")).getDrawable()).getCreatedFromResId());
    }
}
