/*
 * Plays online games against "bob" by writing his side straight into the database through
 * AppDriver. His side is made of queue entries for matching, turn entries under
 * games/<game>/<host>/turns, chat lines and a quit marker. aliceHosts and bobHosts each run one
 * matching handshake and must come before any move. After that, bobPlays feeds bob's moves in
 * order and lastTurnOfAlice reads back what alice's taps sent. Tests check the board, whose turn
 * it is, the result dialog, and the points kept in preferences and rankings.
 */
package com.dalnevik.henrik.boardgames;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.dalnevik.henrik.boardgames.Checkers.CheckersOnline;
import com.dalnevik.henrik.boardgames.Chess.ChessOnline;
import com.dalnevik.henrik.boardgames.Connect4.Connect4Online;
import com.dalnevik.henrik.boardgames.Memory.MemoryOnline;
import com.dalnevik.henrik.boardgames.Reversi.ReversiOnline;
import com.dalnevik.henrik.boardgames.Sudoku.SudokuOnline;
import com.dalnevik.henrik.boardgames.Sudoku.SudokuState;
import com.dalnevik.henrik.boardgames.Sudoku.solver.SudokuSolver;
import com.dalnevik.henrik.boardgames.Tictactoe.TictactoeOnline;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Online games against "bob", whose app is played by writing his side into the database.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /**
     * Bob's player record as it is written into queue entries: id, 1300 points, avatar and
     * country.
     */
    private static final String BOB = "{\"userId\":\"bob\",\"points\":1300,\"avatar\":\"boy\",\"country\":\"SE\"}";

    private final AppDriver app = new AppDriver();
    /**
     * Counts bob's turns within one test, so each of his turn entries gets its own key.
     */
    private int bobTurns;

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Game 0 is the game current at start; any other game is picked from the games dialog by its
     * index.
     */
    private void choose(int game) {
        app.newUser("alice");
        if (game > 0) app.tap("header_view").tap(app.find("txt_app_name", game));
    }

    /** Alice hosts; bob takes her game and opens it. */
    private void aliceHosts(String game) throws Exception {
        app.tap("ll_play_online");
        // Alice's tap creates her queue entry, not yet accepted.
        assertTrue(app.dbGet("queue/" + game + "/alice").contains("\"accepted\":\"0\""));
        // Bob joins by writing himself as p2id and setting accepted to "1". The app is then
        // expected to remove the queue entry, so dbGet gives "null".
        app.dbSet("queue/" + game + "/alice/p2id", BOB).dbSet("queue/" + game + "/alice/accepted", "\"1\"");
        assertEquals("null", app.dbGet("queue/" + game + "/alice"));
        // Bob's connected flag goes under the game node, and no dialog should be open once he has
        // joined.
        app.dbSet("games/" + game + "/alice/connected/bob", "true");
        assertNull(app.dialog());
    }

    /** Bob hosts, with his board if the game has one; alice takes his game. */
    private void bobHosts(String game, String board) throws Exception {
        // A board is carried as extraData inside bob's record, added by replacing its closing
        // brace, so the record ends in ...,"country":"SE","extraData":"<board>"}.
        String bob = board == null ? BOB : BOB.replace("}", ",\"extraData\":\"" + board + "\"}");
        app.dbSet("queue/" + game + "/bob", "{\"p1id\":" + bob + ",\"opponent\":" + bob + ",\"accepted\":\"0\"}");
        app.tap("ll_play_online");
        // Alice's tap on play online is expected to take bob's waiting entry by writing herself as
        // p2id, and to open the game with her as player 2.
        assertTrue(app.dbGet("queue/" + game + "/bob/p2id").contains("alice"));
        assertTrue(((ActivityGame) app.top()).isPlayer2());
    }

    private void bobPlays(String game, String host, String numbers) throws Exception {
        // Keys run "ba", "bb", "bc" as bobTurns grows, so bob's entries sort in the order he made
        // them.
        app.dbSet("games/" + game + "/" + host + "/turns/b" + (char) ('a' + bobTurns++),
                "{\"userId\":\"bob\",\"turnList\":[" + numbers + "]}");
    }

    /** Alice's last move as sent, e.g. "2,3". */
    private String lastTurnOfAlice(String game, String host) throws Exception {
        org.json.JSONObject turns = new org.json.JSONObject(app.dbGet("games/" + game + "/" + host + "/turns"));
        java.util.List<String> keys = new java.util.ArrayList<>();
        turns.keys().forEachRemaining(keys::add);
        // After sorting, the last match is alice's entry with the greatest key. Its turn list is
        // joined with commas, so [1,0] gives "1,0".
        java.util.Collections.sort(keys);
        String last = null;
        for (String key : keys) {
            org.json.JSONObject turn = turns.getJSONObject(key);
            if (turn.getString("userId").equals("alice")) last = turn.getJSONArray("turnList").join(",");
        }
        // Stays null when alice has sent no turn.
        return last;
    }

    @Test
    public void connect4IsMatchedMovesAndChatPassAndTheWinnerGainsPoints() throws Exception {
        choose(0);
        aliceHosts("Connect4");
        Connect4Online game = (Connect4Online) app.top();
        // Over three rounds alice drops in column 0, and the first number of her sent turn counts
        // 1, 2, 3. Bob's "1,1" is expected in column 1, one row higher each round.
        for (int i = 0; i < 3; i++) {
            app.tapCell("ll_rows", 0, 0).waitFor(1500);
            assertEquals((i + 1) + ",0", lastTurnOfAlice("Connect4", "alice"));
            assertFalse(game.isMyTurn());
            bobPlays("Connect4", "alice", "1,1");
            app.waitFor(1500);
            assertEquals(2, (int) game.getCurrentState().getCells()[5 - i][1]);
            assertTrue(game.isMyTurn());
        }
        // A chat line from bob marks the chat as new. Alice's reply goes into the same chat node,
        // and bob's line shows in the chat window.
        app.dbSet("games/Connect4/alice/chat/b1", "\"bob: good luck\"");
        assertEquals("new", app.text("txt_chat_new"));
        app.tap("cl_chat").type("edt_chat_message", "thanks").tap("btn_chat_send");
        assertTrue(app.dbGet("games/Connect4/alice/chat").contains("alice: thanks"));
        assertTrue(app.text("txt_chat_lines").contains("bob: good luck"));
        app.back();

        // Alice's fourth piece in column 0 wins. 1221 is 1200 plus the 21 shown.
        app.tapCell("ll_rows", 0, 0).waitFor(1500);
        assertEquals("You won!", app.text("txtTitle"));
        assertEquals("+21 points", app.text("txtMessage"));
        assertEquals(1221, prefs().getInt("Connect4myOnlinePoints", 0));
        assertEquals(1, prefs().getInt("Connect4myOnlineWins", 0));
        assertTrue(app.dbGet("rankings/Connect4/alice").contains("1221"));
        // The saved game keeps every turn: alice's 4 and bob's 3 make 7.
        app.tap("checkbox_save_game").tap("btnPositive");
        assertEquals(1, game.loadList("saved_games_key2").size());
        assertEquals(7, game.loadList("saved_games_key2").get(0).getTurnList().size());
    }

    @Test
    public void connect4TapOnAFullColumnSendsNoTurn() throws Exception {
        choose(0);
        aliceHosts("Connect4");
        Connect4Online game = (Connect4Online) app.top();
        for (int i = 0; i < 3; i++) {
            app.tapCell("ll_rows", 0, 0).waitFor(1500);
            // Bob also plays column 0, with first numbers 2, 4 and 6, so after three rounds column
            // 0 holds all 6 pieces.
            bobPlays("Connect4", "alice", (2 * i + 2) + ",0");
            app.waitFor(1500);
        }
        String turns = app.dbGet("games/Connect4/alice/turns");
        app.tapCell("ll_rows", 0, 0).waitFor(1500);
        // A tap on the full column is expected to send nothing: the turns node is unchanged and it
        // is still alice's turn.
        assertEquals(turns, app.dbGet("games/Connect4/alice/turns"));
        assertTrue(game.isMyTurn());
    }

    @Test
    public void reversiAsPlayerTwoWinsWhenTheOpponentLeaves() throws Exception {
        choose(2);
        bobHosts("Reversi", null);
        ReversiOnline game = (ReversiOnline) app.top();
        assertFalse(game.isMyTurn());
        // As player 2 alice must wait, so her early tap leaves the cell empty.
        app.tapCell("ll_rows", 2, 4).waitFor(1500);
        assertEquals(0, (int) game.getCurrentState().getBoard()[2][4]);
        bobPlays("Reversi", "bob", "2,3");
        app.waitFor(1500);
        // After bob's 2,3 player 1 has 4 discs; alice's 2,2 then leaves her with 3.
        assertEquals(4, game.getCurrentState().getPlayer1Count());
        assertTrue(game.isMyTurn());
        app.tapCell("ll_rows", 2, 2).waitFor(1500);
        assertEquals("2,2", lastTurnOfAlice("Reversi", "bob"));
        assertEquals(3, game.getCurrentState().getPlayer2Count());

        // With chat off, bob's lines don't show and the chat doesn't open.
        prefs().edit().putString("chatEnabled", "no").commit();
        app.dbSet("games/Reversi/bob/chat/b1", "\"bob: hi\"");
        // With chat off, bob's line is not added to the chat window.
        assertEquals("", game.getChatWindow().getText().toString());
        app.tap("cl_chat");
        assertEquals(game.getString(com.dalnevik.henrik.fiveinarow.R.string.chat_is_off), app.newToast());
        // Bob's quit marker ends the game as a win for alice.
        app.dbSet("games/Reversi/bob/quit", "\"bob\"");
        assertEquals("You won!", app.text("txtTitle"));
        assertEquals("Your opponent left the game", app.text("txtSubMessage"));
    }

    @Test
    public void memoryPlaysOnTheHostsBoardUntilAllPairsAreFound() throws Exception {
        choose(5);
        aliceHosts("Memory");
        MemoryOnline game = (MemoryOnline) app.top();
        // The cards' pictures tell the pairs apart.
        java.util.Map<Integer, java.util.List<Integer>> pairs = new java.util.LinkedHashMap<>();
        // The 30 cells are grouped by picture. LinkedHashMap keeps the order of first appearance,
        // and 15 groups of two cells are expected.
        for (int cell = 0; cell < 30; cell++) {
            pairs.computeIfAbsent(game.getCurrentState().getImageRes(cell / 5, cell % 5), k -> new java.util.ArrayList<>()).add(cell);
        }
        java.util.List<java.util.List<Integer>> list = new java.util.ArrayList<>(pairs.values());
        assertEquals(15, list.size());
        for (int pair = 0; pair < 13; pair++) {
            int a = list.get(pair).get(0), b = list.get(pair).get(1);
            app.tapCell("ll_rows", a / 5, a % 5).waitFor(1100);
            app.tapCell("ll_rows", b / 5, b % 5).waitFor(1200);
            // Alice's sent turn holds both cells and her running count of pairs, so her first pair
            // on cells 0 and 3 would give "0,0,0,3,1".
            assertEquals((a / 5) + "," + (a % 5) + "," + (b / 5) + "," + (b % 5) + "," + (pair + 1),
                    lastTurnOfAlice("Memory", "alice"));
        }
        assertEquals(13, game.getCurrentState().getScore1());
        // A miss gives bob the turn; he finds the last two pairs.
        int miss1 = list.get(13).get(0), miss2 = list.get(14).get(0);
        app.tapCell("ll_rows", miss1 / 5, miss1 % 5).waitFor(1100);
        app.tapCell("ll_rows", miss2 / 5, miss2 % 5).waitFor(3000);
        assertFalse(game.getCurrentState().isPlayer1Turn());
        assertFalse(game.isMyTurn());
        for (int pair = 13; pair < 15; pair++) {
            int a = list.get(pair).get(0), b = list.get(pair).get(1);
            // Bob's count starts again at 1 for his own pairs: pair - 12 gives 1 and then 2.
            bobPlays("Memory", "alice", (a / 5) + "," + (a % 5) + "," + (b / 5) + "," + (b % 5) + "," + (pair - 12));
            app.waitFor(3500);
        }
        assertEquals(2, game.getCurrentState().getScore2());
        // Thirteen pairs to two gives alice the win.
        assertEquals("You won!", app.text("txtTitle"));
    }

    @Test
    public void sudokuOnTheHostsPuzzleScoresBothSidesAndAFalseClaimEndsIt() throws Exception {
        choose(6);
        SudokuState puzzle = new SudokuState();
        StringBuilder text = new StringBuilder();
        Integer[][] grid = com.dalnevik.henrik.boardgames.Sudoku.solver.SudokuGenerators
                .generate(com.dalnevik.henrik.boardgames.Sudoku.solver.SudokuGenerator.SudokuLevel.EASY).getGrid();
        // Each given digit is written as three digits for row, column and value, so a 4 at row 0,
        // column 2 gives "024". The same text loads the local copy and is sent as bob's board.
        for (int r = 0; r < 9; r++) for (int c = 0; c < 9; c++) if (grid[r][c] != 0) text.append(r).append(c).append(grid[r][c]);
        puzzle.loadFromString(text.toString());
        Integer[][] solution = puzzle.copyBoard();
        // The copy is solved, and solution is read afterwards for the right digit in each cell.
        assertTrue(new SudokuSolver(solution).solve());
        bobHosts("Sudoku", text.toString());
        SudokuOnline game = (SudokuOnline) app.top();
        // Alice's board is expected to hold the 32 givens from bob's text.
        assertEquals(32, game.getCurrentState().countFilled());

        int placed = 0;
        for (int cell = 0; cell < 81 && placed < 4; cell++) {
            int r = cell / 9, c = cell % 9;
            if (game.getCurrentState().getBoard()[r][c] != 0) continue;
            // Empty cells are filled in reading order, bob on even counts and alice on odd ones.
            // Each sent turn is "row,col,value,1".
            if (placed % 2 == 0) {
                bobPlays("Sudoku", "bob", r + "," + c + "," + solution[r][c] + ",1");
                app.waitFor(1000);
            } else {
                // Alice picks digit d through child d - 1 of the digit row, then taps the cell.
                app.tap(((android.view.ViewGroup) app.find("ll_sudoku_choice")).getChildAt(solution[r][c] - 1));
                app.tapCell("ll_rows", r, c).waitFor(1000);
                assertEquals(r + "," + c + "," + solution[r][c] + ",1", lastTurnOfAlice("Sudoku", "bob"));
            }
            placed++;
        }
        // The 32 givens plus the 4 placed digits make 36.
        assertEquals(36, game.getCurrentState().countFilled());
        assertTrue(game.getCurrentState().getPlayer1Score() > 0 && game.getCurrentState().getPlayer2Score() > 0);
        // Bob claims a clashing digit is right: his app can't be trusted, so he is out.
        int r = 0, c = 0;
        // Walks along each row, then to the next row, to the first empty cell.
        while (game.getCurrentState().getBoard()[r][c] != 0) { c++; if (c == 9) { c = 0; r++; } }
        int clash = 0;
        // clash ends as the last nonzero digit of that row. That digit is already in the row, so
        // bob's claim breaks the row rule.
        for (int v : game.getCurrentState().getBoard()[r]) if (v != 0) clash = v;
        bobPlays("Sudoku", "bob", r + "," + c + "," + clash + ",1");
        assertEquals("Your opponent left the game", app.text("txtSubMessage"));
    }

    @Test
    public void leavingMidGameCostsTheQuitPenaltyAndHighSkillPicksItsOpponents() throws Exception {
        // Top 25 takes a result from the points that Remote Config gives.
        app.config(java.util.Collections.singletonMap("rankings_Connect4", "1190"));
        choose(0);
        aliceHosts("Connect4");
        app.back();
        // Going back right after the match counts as a loss of 11 points (1200 to 1189), adds one
        // loss and writes alice's quit marker.
        assertEquals("It counts as a loss: 11 points", app.text("txtMessage"));
        app.tap("btnPositive");
        assertEquals(ActivityBackground.class, app.top().getClass());
        assertEquals(1189, prefs().getInt("Connect4myOnlinePoints", 0));
        assertEquals(1, prefs().getInt("Connect4myOnlineLosses", 0));
        assertEquals("\"alice\"", app.dbGet("games/Connect4/alice/quit"));
        // 1189 stays under the configured 1190, and no ranking entry is expected.
        assertEquals("null", app.dbGet("rankings/Connect4"));

        // Bob's app sees alice leave; a move out of turn from him likewise ends a game.
        prefs().edit().putInt("Connect4myOnlinePoints", 1300).putString("highskill", "yes").commit();
        // Two hosts wait, one at 1000 points and one at 1400. With 1300 points and high skill on,
        // alice is expected to skip the 1000 host and join the 1400 one.
        app.dbSet("queue/Connect4/low", "{\"p1id\":{\"userId\":\"low\",\"points\":1000},\"opponent\":{\"userId\":\"low\",\"points\":1000},\"accepted\":\"0\"}");
        app.dbSet("queue/Connect4/high", "{\"p1id\":{\"userId\":\"high\",\"points\":1400},\"opponent\":{\"userId\":\"high\",\"points\":1400},\"accepted\":\"0\"}");
        app.tap("ll_play_online");
        assertEquals("null", app.dbGet("queue/Connect4/low/p2id"));
        assertTrue(app.dbGet("queue/Connect4/high/p2id").contains("alice"));
    }

    @Test
    public void chessCapturesCastlesAndPromotionsGoBothWaysUntilMate() throws Exception {
        choose(3);
        aliceHosts("Chess");
        ChessOnline game = (ChessOnline) app.top();
        // Alice (white) and bob (black) move in turn: each takes a pawn, makes a queen on the
        // rook it takes and castles; then alice mates on g7.
        String[] white = {"6,0,4,0", "4,0,3,0", "3,0,2,0", "2,0,1,1", "1,1,0,0,13", "7,1,5,2", "6,3,5,3", "7,2,5,4",
                "7,3,6,3", "7,4,7,2", "5,4,2,7", "6,3,3,6", "3,6,1,6"};
        String[] black = {"1,7,3,7", "3,7,4,7", "4,7,5,7", "5,7,6,6", "6,6,7,7,23", "0,6,2,5", "1,4,2,4", "0,5,1,4",
                "0,4,0,6", "1,0,2,0", "2,0,3,0", "1,2,2,2"};
        // Moves are "fromRow,fromCol,toRow,toCol". A fifth number marks a promotion, made with the
        // queen button, and equals the value later expected on the target square: 13 on 0,0 for
        // alice and 23 on 7,7 for bob.
        for (int i = 0; i < white.length; i++) {
            String[] m = white[i].split(",");
            app.tapCell("ll_rows", Integer.parseInt(m[0]), Integer.parseInt(m[1]))
                    .tapCell("ll_rows", Integer.parseInt(m[2]), Integer.parseInt(m[3]));
            if (m.length > 4) app.tap("img_promote_queen");
            app.waitFor(1200);
            assertEquals(white[i], lastTurnOfAlice("Chess", "alice"));
            // Black has one move fewer than white, so the loop stops after alice's 13th move, the
            // mate, with no reply from bob.
            if (i == black.length) break;
            assertFalse(game.isMyTurn());
            bobPlays("Chess", "alice", black[i]);
            app.waitFor(1200);
            assertTrue(game.isMyTurn());
        }
        Integer[][] board = game.getCurrentState().getBoard();
        assertEquals(13, (int) board[0][0]);
        assertEquals(23, (int) board[7][7]);
        // These are the squares that both castlings are expected to leave on the back rows.
        assertEquals(Arrays.asList(0, 0, 14, 10), Arrays.asList(board[7]).subList(0, 4));
        assertEquals(Arrays.asList(20, 24, 0), Arrays.asList(board[0]).subList(5, 8));
        assertEquals("You won!", app.text("txtTitle"));
        assertEquals("+21 points", app.text("txtMessage"));
        assertEquals(1221, prefs().getInt("ChessmyOnlinePoints", 0));
    }

    @Test
    public void chessRefusesAnOpponentsMoveOfTheLocalPlayersPieces() throws Exception {
        choose(3);
        aliceHosts("Chess");
        ChessOnline game = (ChessOnline) app.top();
        app.tapCell("ll_rows", 6, 4).tapCell("ll_rows", 4, 4).waitFor(1200);
        assertEquals("6,4,4,4", lastTurnOfAlice("Chess", "alice"));
        // Bob sends a move of a white pawn, alice's colour.
        bobPlays("Chess", "alice", "6,3,4,3");
        app.waitFor(1200);
        // The white pawn stays on 6,3 and 4,3 stays empty.
        assertEquals(1, (int) game.getCurrentState().getBoard()[6][3]);
        assertEquals(0, (int) game.getCurrentState().getBoard()[4][3]);
    }

    @Test
    public void checkersSendsAMultiJumpAsOneTurnAndWins() throws Exception {
        choose(4);
        aliceHosts("Checkers");
        CheckersOnline game = (CheckersOnline) app.top();
        // A multi-jump is several four-number steps joined together, so "4,5,2,3,2,3,0,1" jumps
        // from 4,5 to 2,3 and then from 2,3 to 0,1, yet is expected to go out as a single turn.
        String[] white = {"5,0,4,1", "4,1,2,3", "5,2,4,1", "4,1,2,3", "5,4,4,5", "4,5,2,3,2,3,0,1", "0,1,2,3,2,3,4,1",
                "4,1,5,2", "5,2,4,1", "4,1,2,3,2,3,0,5", "0,5,2,7,2,7,4,5", "4,5,2,7", "2,7,0,5"};
        String[] black = {"2,3,3,2", "1,2,3,4", "2,1,3,2", "1,4,3,2", "0,1,1,2", "0,3,1,2", "0,5,1,4", "1,0,2,1",
                "2,1,3,2", "2,7,3,6", "2,5,3,6", "0,7,1,6"};
        int aliceTurns = 0;
        for (int i = 0; i < white.length; i++) {
            String[] m = white[i].split(",");
            for (int j = 0; j < m.length; j += 4) {
                int fromRow = Integer.parseInt(m[j]), fromCol = Integer.parseInt(m[j + 1]);
                // The piece is picked unless it already is; a piece with one move makes it at once.
                if (game.getSelection() == null || game.getSelection().getRow() != fromRow
                        || game.getSelection().getColumn() != fromCol) app.tapCell("ll_rows", fromRow, fromCol);
                // If the piece already left its square when it was selected, the step is done and
                // the target is not tapped.
                if (game.getCurrentState().getBoard()[fromRow][fromCol] != 0) {
                    app.tapCell("ll_rows", Integer.parseInt(m[j + 2]), Integer.parseInt(m[j + 3]));
                }
                app.waitFor(1000);
            }
            assertEquals(white[i], lastTurnOfAlice("Checkers", "alice"));
            // Before alice's turn i, bob has sent i turns, so the number of entries minus i counts
            // alice's turns. It grows by exactly one each time, so a multi-jump adds one entry.
            assertEquals(++aliceTurns, new org.json.JSONObject(app.dbGet("games/Checkers/alice/turns")).length() - i);
            if (i == black.length) break;
            bobPlays("Checkers", "alice", black[i]);
            app.waitFor(1000);
        }
        assertEquals("You won!", app.text("txtTitle"));
        assertEquals("+21 points", app.text("txtMessage"));
    }

    @Test
    public void aSecondGameOfTheSameHostStartsFromAnEmptyNode() throws Exception {
        choose(0);
        aliceHosts("Connect4");
        app.tapCell("ll_rows", 0, 0).waitFor(1500);
        bobPlays("Connect4", "alice", "1,1");
        // Bob quits the first game after one move from each side.
        app.dbSet("games/Connect4/alice/quit", "\"bob\"");
        app.tap("btnPositive").back();
        // Alice's next game waits for bob again and shows none of the old moves.
        aliceHosts("Connect4");
        // The second game on alice's node starts with no pieces.
        assertEquals(0, ((Connect4Online) app.top()).getCurrentState().countPieces());
        app.back().tap("btnPositive");
        // Bob's second game is not over at once.
        bobHosts("Connect4", null);
        // Bob's quit marker ends this game. A third game on his node must then open with no
        // dialog.
        app.dbSet("games/Connect4/bob/quit", "\"bob\"");
        app.tap("btnPositive").back();
        bobHosts("Connect4", null);
        assertNull(app.dialog());
    }

    @Test
    public void fiveInARowIsWonByEitherSide() throws Exception {
        choose(1);
        aliceHosts("Tictactoe");
        TictactoeOnline game = (TictactoeOnline) app.top();
        for (int col = 0; col < 5; col++) {
            app.tapCell("ll_rows", 0, col);
            assertEquals("0," + col, lastTurnOfAlice("Tictactoe", "alice"));
            if (col == 4) break;
            // A second tap before bob's move, and a move of his on a taken cell, are refused.
            app.tapCell("ll_rows", 5, 5);
            bobPlays("Tictactoe", "alice", "0," + col);
            // Bob's refused move leaves the turn with him; his move to 1,col lands as player 2's
            // mark.
            assertFalse(game.isMyTurn());
            bobPlays("Tictactoe", "alice", "1," + col);
            assertEquals(2, (int) game.getCurrentState().getBoard()[1][col]);
        }
        assertEquals("You won!", app.text("txtTitle"));
        assertEquals("+21 points", app.text("txtMessage"));
        // After the end Back leaves without the quit question.
        app.tap("btnPositive").back();
        assertEquals(ActivityBackground.class, app.top().getClass());

        bobHosts("Tictactoe", null);
        for (int col = 0; col < 5; col++) {
            // Bob plays row 3 and alice row 4, four cells each. Bob's fifth mark in row 3 wins
            // before alice's fifth tap. 1208 is the 1221 from the first game minus 13.
            bobPlays("Tictactoe", "bob", "3," + col);
            if (col < 4) app.tapCell("ll_rows", 4, col);
        }
        assertEquals("You lost", app.text("txtTitle"));
        assertEquals("-13 points", app.text("txtMessage"));
        assertEquals(1208, prefs().getInt("TictactoemyOnlinePoints", 0));
    }
}
