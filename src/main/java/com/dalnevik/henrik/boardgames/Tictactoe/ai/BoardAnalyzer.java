/*
 * Rates a Board by scanning rows, columns and both diagonal directions for runs of one mark,
 * pricing each run by its length, its blocked ends and whose move it is. bestMove first looks for
 * a mark-1 placement that reaches winScore; failing that, it runs alpha-beta search, where
 * maximizing levels place mark 1, minimizing levels place mark 2, and leaves are rated by
 * evaluate. The static nodeCount is shared by all instances and counts evaluations and probes
 * until bestMove resets it.
 */
package com.dalnevik.henrik.boardgames.Tictactoe.ai;

import java.util.ArrayList;

public class BoardAnalyzer {
    public static int nodeCount;
    private Board board;

    public BoardAnalyzer(Board board) {
        this.board = board;
    }


    // Ratio of the pattern score for marks 1 to the pattern score for marks 2
    public static double evaluate(Board board, boolean player2) {
        nodeCount++;
        // p1score actually holds the score for mark 2 and p2score the score for mark 1. The side
        // whose mark matches player2 is scored as on turn, and a zero divisor counts as 1.
        double p1score = scoreBoard(board, true, player2);
        double p2score = scoreBoard(board, false, player2);
        return p2score / (p1score==0?1:p1score);
    }


    /**
     * fives counts the current run of the scored mark, and openSpaces counts its blocked ends,
     * starting at 2 because the edge blocks. An empty cell removes one block and resets the count
     * to 1; an opponent mark resets it to 2. Example: row 0,1,1,1,0 for mark 1 scores
     * patternScore(3, 0, ...).
     */
    public static int scoreRows(int[][] cells, boolean player2, boolean turn) {
        int score = 0;
        for (int row = 0;row<cells.length;row++) {
            int fives = 0;
            int openSpaces = 2;
            for (int column = 0;column<cells[0].length;column++) {
                if (cells[row][column] == (player2?2:1)) {
                    fives++;
                } else if (cells[row][column] == 0) {
                    if (fives > 0) {
                        score += BoardAnalyzer.patternScore(fives, --openSpaces, player2==turn);
                        fives = 0;
                    }
                    openSpaces = 1;
                } else {
                    if (fives > 0) {
                        score += BoardAnalyzer.patternScore(fives, openSpaces, player2==turn);
                        fives = 0;
                    }
                    openSpaces = 2;
                }
            }
            // A run that reaches the row's end keeps its count, so the edge counts as blocked.
            if (fives > 0)
                score += BoardAnalyzer.patternScore(fives, openSpaces, player2==turn);
        }
        return score;
    }

    public static int scoreColumns(int[][] cells, boolean player2, boolean turn) {
        int score = 0;
        for (int column = 0;column<cells[0].length;column++) {
            int fives = 0;
            int openSpaces = 2;
            for (int row = 0;row<cells.length;row++) {
                if (cells[row][column] == (player2?2:1)) {
                    fives++;
                } else if (cells[row][column] == 0) {
                    if (fives > 0) {
                        score += BoardAnalyzer.patternScore(fives, --openSpaces, player2==turn);
                        fives = 0;
                    }
                    openSpaces = 1;
                } else {
                    if (fives > 0) {
                        score += BoardAnalyzer.patternScore(fives, openSpaces, player2==turn);
                        fives = 0;
                    }
                    openSpaces = 2;
                }
            }
            if (fives > 0)
                score += BoardAnalyzer.patternScore(fives, openSpaces, player2==turn);
        }
        return score;
    }

    /**
     * Sums the three scans for one mark; turn is true when mark 2 moves next.
     */
    public static int scoreBoard(Board board, boolean player2, boolean turn) {
        int[][] cells = board.getCells();

        int score = 0;

        score += scoreRows(cells, player2, turn);
        score += scoreColumns(cells, player2, turn);
        score += scoreDiagonals(cells, player2, turn);

        return score;
    }

    /**
     * Returns {row, column} for mark 1, or null when search finds no move, as on an empty board.
     * Alpha starts at -1, below any ratio evaluate can return.
     */
    public int[] bestMove(int depth) {
        Object[] treeResult;
        int[] result;

        Object[] winningMove = findWinningMove(board);
        if (winningMove != null) {
            System.out.println("Finisher!");
            result = new int[]{(int)winningMove[1], (int)winningMove[2]};
        } else {
            treeResult = search(depth, board, true, -1, winScore());
            if (treeResult[1] == null)
                result = null;
            else
                result = new int[]{(int)treeResult[1], (int)treeResult[2]};
        }
        nodeCount = 0;
        return result;
    }

    /**
     * Returns {value, row, column}. Leaves and boards with no candidates are rated with !member,
     * so the side about to move counts as on turn.
     */
    private static Object[] search(int depth, Board board, boolean member, double a, double b) {
        if (depth == 0)
            return new Object[]{evaluate(board, !member), null, null};

        ArrayList<int[]> candidates = board.getCandidateMoves();

        if (candidates.size() == 0)
            return new Object[]{evaluate(board, !member), null, null};

        Object[] bMove = new Object[3];

        if (member) {
            bMove[0] = -1d;
            for (int[] move : candidates) {
                Board newBoard = new Board(board);
                newBoard.placeMark(move[1], move[0], false);
                Object[] alpha = search(depth-1, newBoard, !member, a, b);

                // A child at or above beta ends the loop, skipping the remaining candidates.
                if ((double) alpha[0] > a)
                    a = (double) alpha[0];

                if ((double) alpha[0] >= b)
                    return alpha;

                // Reuses the child's array with this level's move written in, so the root ends up
                // holding the first move of the best line.
                if ((double) alpha[0] > (double) bMove[0]) {
                    alpha[1] = move[0];
                    alpha[2] = move[1];
                    bMove = alpha;
                }
            }
        } else {
            // Presets the first candidate, so a move is recorded even when no child drops below
            // the start value.
            bMove[0] = 100000000d;
            bMove[1] = candidates.get(0)[0];
            bMove[2] = candidates.get(0)[1];

            for (int[] move : candidates) {
                Board newBoard = new Board(board);
                newBoard.placeMark(move[1], move[0], true);
                Object[] alpha = search(depth-1, newBoard, !member, a, b);

                // A child at or below alpha ends the loop early.
                if ((double) alpha[0] < b)
                    b = (double) alpha[0];

                if ((double) alpha[0] <= a)
                    return alpha;

                if ((double) alpha[0] < (double) bMove[0]) {
                    alpha[1] = move[0];
                    alpha[2] = move[1];
                    bMove = alpha;
                }
            }
        }

        return bMove;
    }

    /**
     * Returns at the first candidate whose board scores at least winScore for mark 1 on turn; any
     * run of five alone scores 100000000. Only slots 1 and 2 are filled.
     */
    private static Object[] findWinningMove(Board board) {
        ArrayList<int[]> candidates = board.getCandidateMoves();

        Object[] alpha = new Object[3];
        for (int[] move : candidates) {
            nodeCount++;
            Board newBoard = new Board(board);
            newBoard.placeMark(move[1], move[0], false);
            if (BoardAnalyzer.scoreBoard(newBoard, false, false) >= winScore()) {
                alpha[1] = move[0];
                alpha[2] = move[1];
                return alpha;
            }
        }
        return null;
    }

    public static int scoreDiagonals(int[][] cells, boolean player2, boolean p2turn) {

        int score = 0;

        // Diagonally
        for (int i =0;i<= (cells.length-1) * 2;i++) {
            int start = Math.max(0,i-cells.length+1);
            int stop = Math.min(cells.length-1,i);
            int fives = 0;
            int openSpaces = 2;
            for (int j=start;j<=stop;j++) {
                int column = i-j;
                if (cells[j][column] == (player2 ?2:1)) {
                    fives++;
                } else if (cells[j][column] == 0) {
                    if (fives > 0) {
                        score += BoardAnalyzer.patternScore(fives, --openSpaces, player2 == p2turn);
                        fives = 0;
                    }
                    openSpaces = 1;
                } else {
                    if (fives > 0) {
                        score += BoardAnalyzer.patternScore(fives, openSpaces, player2 == p2turn);
                        fives = 0;
                    }
                    openSpaces = 2;
                }
            }
            if (fives > 0)
                score += BoardAnalyzer.patternScore(fives, openSpaces, player2 == p2turn);
        }

        // Covers the diagonals where row - column = i. Example with n = 3 and i = -1: cells (0,1)
        // and (1,2).
        for (int i=1-cells.length;i<cells.length;i++) {
            int start = Math.max(0,i);
            int stop = Math.min(cells.length+i-1,cells.length-1);
            int fives = 0;
            int openSpaces = 2;
            for (int j=start;j<=stop;j++) {
                int column = j-i;
                if (cells[j][column] == (player2 ?2:1)) {
                    fives++;
                } else if (cells[j][column] == 0) {
                    if (fives > 0) {
                        score += BoardAnalyzer.patternScore(fives, --openSpaces, player2== p2turn);
                        fives = 0;
                    }
                    openSpaces = 1;
                } else {
                    if (fives > 0) {
                        score += BoardAnalyzer.patternScore(fives, openSpaces, player2== p2turn);
                        fives = 0;
                    }
                    openSpaces = 2;
                }
            }
            if (fives > 0)
                score += BoardAnalyzer.patternScore(fives, openSpaces, player2== p2turn);
        }
        return score;
    }

    /**
     * Matches the score of a five, and serves both as the opening beta for search and as the
     * threshold for findWinningMove.
     */
    public static int winScore() {
        return 100000000;
    }

    /**
     * openSpaces counts blocked ends, so a run shorter than five with both ends blocked scores 0.
     * A four on turn scores 1000000 whatever its ends. A three with both ends open scores 50000 on
     * turn but 200 off it.
     */
    public static int patternScore(int fives, int openSpaces, boolean currentturn) {
        if (openSpaces == 2 && fives < 5)
            return 0;
        switch (fives) {

            case 1:
                return 1;
            case 2:
                if (openSpaces == 0)
                    return currentturn?7:5;
                return 3;
            case 3:
                if (openSpaces == 0)
                    return currentturn?50000:200;
                return currentturn?10:5;

            case 4:
                if (currentturn)
                    return 1000000;

                if (openSpaces == 0)
                    return 250000;

                return 200;

            case 5:
                return 100000000;
            default:
                return winScore()*2;
        }
    }

}
