/*
 * Connects a Swing board view to one or two search pools. Moves, undo, redo, take backs, hints and
 * board edits are applied to the first pool's board 0, and refreshState then copies its squares,
 * move list and material into this object's mirrors, which the view reads. With a second pool,
 * runGameLoop plays a twenty-game match between the two engines, keeps both boards in step and
 * tallies the result. Otherwise runGameLoop waits on this object's monitor until startThinking
 * sets the volatile thinking flag and notifies it, then asks the first engine for a move. Clocks
 * are signed millisecond counts that tickClock advances and getClockText formats, and saveGame and
 * loadGame carry them and the engine settings as extra tokens.
 */
package app.chess.ui;

import java.util.ArrayList;

import javax.swing.JOptionPane;

import app.chess.model.Board;
import app.chess.model.Evaluator;
import app.chess.model.HashEntry;
import app.chess.model.Move;
import app.chess.model.MoveGenerator;
import app.chess.model.SearchEngine;
import app.chess.model.SearchPool;
import chess.board.BitBoardEvaluator;
import main.Main;

public final class GameController
{
    /**
     * Its board 0 holds the game position: every user move, undo and edit goes through this pool,
     * and refreshState mirrors it.
     */
    private SearchPool firstSide;
    /**
     * Opponent pool for engine-against-engine matches. When it is null, runGameLoop takes the
     * waiting loop and getClockText uses the single-engine layout.
     */
    private SearchPool secondSide;
    /** View. */
    private BoardView boardView;
    /**
     * Side to move, 0 or 1. toggleTurn flips it after each applied move, and loadGame resets it
     * from the loaded board.
     */
    private int turn;
    /**
     * When true, tickClock runs each side's clock on its own turn, takeBack undoes one move and
     * flips the board, and applyMove stops both clocks when the game ends.
     */
    private boolean twoHumans;
    /** Clock variables */
    private int firstClockSign;
    /**
     * Same convention as firstClockSign, for the second clock.
     */
    private int secondClockSign;
    /**
     * Cleared when the game ends so that tickClock stops changing the clock; newGame and setClock
     * set it again.
     */
    private boolean firstClockRunning;
    private boolean secondClockRunning;
    /**
     * Current readings in milliseconds. A clock counting down can go below zero, and formatTime
     * then prints a leading minus.
     */
    private int firstClockTime;
    private int secondClockTime;
    /**
     * Values that newGame restores for clocks counting down. The constructor seeds both from the
     * first engine's time budget, and setClock replaces them.
     */
    private int firstInitialTime;
    private int secondInitialTime;
    /**
     * getClockText uses this to decide which display slot shows the engine's per-move time and
     * which shows the game clock.
     */
    private int computerSide;
    /**
     * Stored as an ordinal and compared with ViewMode ordinals; tickClock only advances clocks
     * while this equals the GAME ordinal.
     */
    private int mode = ViewMode.GAME.ordinal();
    /** Board. */
    private char[][] board = new char[8][8];
    /**
     * refreshState replaces this with the board's own history list. Its size is therefore the
     * number of moves played, which is also the index of the next move in replayMoves.
     */
    private ArrayList moveHistory;
    /** Last move. */
    private Move lastMove;
    /** Replay moves. */
    private ArrayList replayMoves;
    /** Pending promotion coordinates. */
    private int pendingFromX;
    private int pendingFromY;
    /**
     * Set by tryMove and read by promotePawn; they hold the last pawn move that reached the final
     * rank.
     */
    private int pendingToX;
    private int pendingToY;
    /** True if program is thinking or playing. */
    private volatile boolean thinking;
    /** Quit thread. */
    private boolean stopped;
    /** Material statistics. */
    private int whiteMaterial;
    private int blackMaterial;
    /**
     * Shown by showPositionInfo and stored in saved games. newGame resets both to zero, and
     * loadGame restores them.
     */
    private int takeBacksUsed;
    private int hintsUsed;

    /**
     * Both clocks start at the first engine's time budget, counting down, and the computer plays
     * side 1. refreshState must run here so that the board mirror and moveHistory exist before any
     * other method reads them.
     */
    public GameController(SearchPool firstSide, SearchPool secondSide)
    {
        this.firstSide = firstSide;
        this.secondSide = secondSide;
        this.firstInitialTime = firstSide.getCoordinator().getTimeBudget();
        this.secondInitialTime = this.firstInitialTime;
        this.firstClockTime = this.firstInitialTime;
        this.secondClockTime = this.secondInitialTime;
        this.firstClockSign = -1;
        this.secondClockSign = -1;
        this.firstClockRunning = true;
        this.secondClockRunning = true;
        this.computerSide = 1;
        this.refreshState();
    }

    /** Quit. */
    public final void exitAndSave(int[] windowData)
    {
        // Setting stopped ends the waiting loop in runGameLoop once that loop next wakes. The game
        // is written only when at least one move has been made.
        this.stopped = true;
        if (this.firstSide.getBoard(0).getMoveCount() > 0)
        {
            this.saveGame("LastGame.pgn", true, windowData);
        }
    }

    /** Set game mode, use constants GAME, REPLAY or ANALYSE. */
    public final void setGameMode(int gameMode)
    {
        // Any running search is stopped and awaited before the mode changes, so the loop thread is
        // not in the middle of a move.
        this.stopThinking();
        this.mode = gameMode;
    }

    /** Prepare to show moves played in game or wanted to analyse. */
    public final void startAnalysis()
    {
        JOptionPane.showMessageDialog(null, "Analyse game or hint is done with computer level that are currently set, except that time to think per move is one second.");
        // The move list is cloned before undoAll empties the board's history. The clone then
        // drives redoMove, redoAll and showNextAnalysisMove by index.
        this.replayMoves = (ArrayList) this.moveHistory.clone();
        this.undoAll();
        // In analyse mode the first recorded move is analysed from the start position before
        // redoMove plays it.
        if (this.mode == ViewMode.ANALYSE.ordinal())
        {
            this.showNextAnalysisMove();
        }
        this.redoMove();
    }

    /** Stop showing moves in replay or analyse mode. */
    public final void stopAnalysis()
    {
        this.replayMoves = null;
    }

    /** Stop thinking thread. */
    private void stopThinking()
    {
        // Both coordinators are told to stop. The caller then sleeps in 100 ms steps until the
        // loop thread clears thinking, and interruptions are ignored.
        this.firstSide.getCoordinator().setAllStopped(true);
        if (this.secondSide != null)
        {
            this.secondSide.getCoordinator().setAllStopped(true);
        }
        while (this.thinking)
        {
            try
            {
                Thread.sleep(100);
            } catch (Exception ex)
            {
            }
        }
    }

    /** Start a new game. */
    public final void newGame()
    {
        // The search is stopped before the boards are reset. The second pool, if present, is reset
        // as well so that both boards stay identical.
        this.stopThinking();
        this.firstSide.setupStartPosition(true);
        if (this.secondSide != null)
        {
            this.secondSide.setupStartPosition(true);
        }
        // A clock counting down restarts at its initial time, and any other clock restarts from
        // zero; for example, sign -1 with an initial time of 300000 shows 05:00 again.
        if (this.firstClockSign < 0)
        {
            this.firstClockTime = this.firstInitialTime;
        }
        else
        {
            this.firstClockTime = 0;
        }
        if (this.secondClockSign < 0)
        {
            this.secondClockTime = this.secondInitialTime;
        }
        else
        {
            this.secondClockTime = 0;
        }
        this.firstClockRunning = true;
        this.secondClockRunning = true;
        this.firstSide.getCoordinator().resetClock();
        if (this.secondSide != null)
        {
            this.secondSide.getCoordinator().resetClock();
        }
        this.turn = 0;
        this.lastMove = null;
        this.takeBacksUsed = 0;
        this.hintsUsed = 0;

        this.refreshState();
    }

    /** Clear the board. */
    public final void clearBoard()
    {
        // Only the first pool is cleared. refreshState copies the empty board into the mirror that
        // the view reads.
        this.firstSide.clearBoard(true);

        this.refreshState();
    }

    /** Set up the start position. */
    public final void setupStartPosition()
    {
        this.firstSide.setupStartPosition(true);

        this.refreshState();
    }

    /** Undo all moves and repaint. */
    public final void undoAll()
    {
        // refreshState re-reads the history after each unmakeMove, so the loop ends once the
        // board's history is empty.
        while (this.moveHistory.size() > 0)
        {
            this.firstSide.unmakeMove();
            this.refreshState();
        }
        this.refreshState();
        this.boardView.repaint();
    }

    /** Undo chess move. */
    public final boolean undoLastMove()
    {
        if (this.moveHistory.size() > 0)
        {
            // The last entry is read before unmaking so that the animation can move the piece from
            // its destination back to its origin.
            HashEntry entry = (HashEntry) this.moveHistory.get(this.moveHistory.size() - 1);
            Move move = entry.move;
            this.firstSide.unmakeMove();
            this.boardView.startAnimation(move.getToFile(), move.getToRank(), move.getFromFile(), move.getFromRank());
            this.refreshState();
            this.boardView.repaint();
            return true;
        }
        return false;
    }

    /** Redo chess move. */
    public final boolean redoMove()
    {
        // The next move to redo is the replay entry at index moveHistory.size(); for example, with
        // 3 moves played and 10 recorded, entry 3 is played. Once both lists are the same length
        // nothing happens and false is returned.
        if (this.moveHistory.size() < this.replayMoves.size())
        {
            Move move = ((HashEntry) this.replayMoves.get(this.moveHistory.size())).move;
            this.firstSide.makeMove(move);
            this.boardView.startAnimation(move.getFromFile(), move.getFromRank(), move.getToFile(), move.getToRank());
            this.refreshState();
            this.boardView.repaint();
            return true;
        }
        return false;
    }

    /** Redo chess move without animation. */
    public final void redoAll()
    {
        // Plays every remaining recorded move without animation and repaints only once, at the
        // end.
        while (this.moveHistory.size() < this.replayMoves.size())
        {
            Move move = ((HashEntry) this.replayMoves.get(this.moveHistory.size())).move;
            this.firstSide.makeMove(move);
            this.refreshState();
        }
        this.boardView.repaint();
    }

    /** Save game to pgn record. */
    public final void saveGame(String fileName, boolean stopThinking, int[] windowData)
    {
        // When stopThinking is false, a running search is not interrupted and the save is refused
        // instead.
        if (stopThinking)
        {
            this.stopThinking();
        }
        if (this.thinking)
        {
            JOptionPane.showMessageDialog(null, "You can't save while computer is thinking.");
            return;
        }
        String windowDataString = null;
        if (windowData != null)
        {
            // The integers are joined with spaces and a trailing space, so {10, 20} becomes "10 20
            // ". String.split in loadGame drops the trailing empty field.
            windowDataString = new String();
            for (int i = 0; i < windowData.length; i++)
            {
                windowDataString = windowDataString + Integer.toString(windowData[i]) + " ";
            }
        }
        ArrayList<String> otherTokens = new ArrayList<String>();
        // The order of these fields must match the indices that loadGame parses: twoHumans at 0
        // through computerSide at 9.
        otherTokens.add("GameLogic " + this.twoHumans + " " + this.firstClockRunning + " " + this.secondClockRunning + " " + this.firstClockSign + " " + this.secondClockSign + " " + this.firstClockTime + " " + this.secondClockTime + " " + this.firstInitialTime + " " + this.secondInitialTime + " " + this.computerSide);
        // With no window data the token is left out, and loadGame keeps the window's settings.
        if (windowDataString != null)
        {
            otherTokens.add("WindowData " + windowDataString);
        }
        SearchEngine engine = this.firstSide.getCoordinator();
        // Only evaluator 0 is read here, while loadGame writes the settings back to every
        // evaluator of the pool. The advance-strategy flag exists only on BitBoardEvaluator, so
        // other evaluators save false.
        Evaluator evaluator = this.firstSide.getEvaluator(0);
        boolean useAdvance = false;
        if (evaluator instanceof BitBoardEvaluator)
        {
            useAdvance = ((BitBoardEvaluator) evaluator).getUseAdvanceStrategy();
        }
        // Fifteen values are written. loadGame always reads indices 0 to 12, and reads 13 (SEE
        // pruning) and 14 (razoring) only when they are present.
        otherTokens.add("ComputerLevel " + engine.getLevelMode() + " " + engine.getTimeBudget() + " " + engine.getLevelDepth() + " " + engine.isQuiescenceSearch() + " " + evaluator.isPawnsAnalyse() + " " + useAdvance + " " + engine.isOpenBook() + " " + engine.isNullMove() + " " + engine.isLmr() + " " + evaluator.isLazyEval() + " " + engine.getRandomMistakesPercent() + " " + evaluator.getMaxRandomValue() + " " + engine.getThreadCount() + " " + engine.isSeePruning() + " " + engine.isRazoring());
        otherTokens.add("TakeBacksUsed " + this.takeBacksUsed);
        otherTokens.add("HintsUsed " + this.hintsUsed);
        // Side 0 names white as the computer in the saved game, and any other value names black.
        if (this.computerSide == 0)
        {
            this.firstSide.getBoard(0).saveGame(fileName, true, false, otherTokens);
        }
        else
        {
            this.firstSide.getBoard(0).saveGame(fileName, false, true, otherTokens);
        }
    }

    /** Load game from pgn record. */
    public final void loadGame(String fileName, WindowState windowState)
    {
        // newGame stops searching and resets both pools and clocks first. Tokens from the file
        // then overwrite these defaults, and any token the file lacks leaves its default in place.
        this.newGame();
        // Each returned entry is one extra token written by saveGame.
        ArrayList data = this.firstSide.loadGame(fileName);
        for (int i = 0; i < data.size(); i++)
        {
            String token = (String) data.get(i);
            // The key is the text before the first space and the value is the rest, so "HintsUsed
            // 3" gives key "HintsUsed" and value "3".
            int index = token.indexOf(' ');
            String key = token.substring(0, index);
            String value = token.substring(index + 1);
            if (key.equals("GameLogic"))
            {
                // The indices follow the order written by saveGame.
                String[] values = value.split(" ");
                this.twoHumans = values[0].equals("true");
                this.firstClockRunning = values[1].equals("true");
                this.secondClockRunning = values[2].equals("true");
                this.firstClockSign = Integer.parseInt(values[3]);
                this.secondClockSign = Integer.parseInt(values[4]);
                this.firstClockTime = Integer.parseInt(values[5]);
                this.secondClockTime = Integer.parseInt(values[6]);
                this.firstInitialTime = Integer.parseInt(values[7]);
                this.secondInitialTime = Integer.parseInt(values[8]);
                this.computerSide = Integer.parseInt(values[9]);
            }
            else if (key.equals("ComputerLevel"))
            {
                SearchEngine engine = this.firstSide.getCoordinator();
                // The pool's thread count is read before setThreadCount below, so the evaluator
                // settings reach the evaluators that the pool currently has.
                int threadCount = this.firstSide.getThreadCount();
                String[] values = value.split(" ");
                engine.setLevelMode(Integer.parseInt(values[0]));
                // The saved time budget is passed as the middle argument, with zero on either
                // side.
                engine.setTimeControl(0, Integer.parseInt(values[1]), 0);
                engine.setLevelDepth(Integer.parseInt(values[2]));
                engine.setQuiescenceSearch(values[3].equals("true"));
                for (int j = 0; j < threadCount; j++)
                {
                    Evaluator evaluator = this.firstSide.getEvaluator(j);
                    evaluator.setPawnsAnalyse(values[4].equals("true"));
                    if (evaluator instanceof BitBoardEvaluator)
                    {
                        ((BitBoardEvaluator) evaluator).setUseAdvanceStrategy(values[5].equals("true"));
                    }
                }
                engine.setOpenBook(values[6].equals("true"));
                engine.setNullMove(values[7].equals("true"));
                engine.setLmr(values[8].equals("true"));
                for (int j = 0; j < threadCount; j++)
                {
                    this.firstSide.getEvaluator(j).setLazyEval(values[9].equals("true"));
                }
                engine.setRandomMistakesPercent(Integer.parseInt(values[10]));
                for (int j = 0; j < threadCount; j++)
                {
                    this.firstSide.getEvaluator(j).setMaxRandomValue(Integer.parseInt(values[11]));
                }
                engine.setThreadCount(Integer.parseInt(values[12]));
                // A record with only 13 or 14 values leaves SEE pruning, and with 13 also
                // razoring, at their current settings.
                if (values.length > 13)
                {
                    engine.setSeePruning(values[13].equals("true"));
                }
                if (values.length > 14)
                {
                    engine.setRazoring(values[14].equals("true"));
                }
            }
            else if (key.equals("WindowData"))
            {
                // The integers are handed back to the window in the same order that saveGame wrote
                // them.
                String[] values = value.split(" ");
                int[] windowData = new int[values.length];
                for (int j = 0; j < windowData.length; j++)
                {
                    windowData[j] = Integer.parseInt(values[j]);
                }
                windowState.restoreSettings(windowData);
            }
            else if (key.equals("TakeBacksUsed"))
            {
                this.takeBacksUsed = Integer.parseInt(value);
            }
            else if (key.equals("HintsUsed"))
            {
                this.hintsUsed = Integer.parseInt(value);
            }
        }
        this.refreshState();
        // After the tokens are applied, the side to move is taken from the loaded board, replacing
        // the 0 that newGame set.
        this.turn = this.firstSide.getBoard(0).getSideToMove();
        // With two humans and side 1 to move, the board is flipped.
        if (this.twoHumans && this.turn == 1)
        {
            this.boardView.toggleFlipped();
        }
    }

    /** Take back move. */
    public final void takeBack()
    {
        // Between two humans, one move is undone and the board is flipped. Against the computer
        // the last two plies are undone, and with fewer than two recorded moves nothing happens.
        if (this.twoHumans)
        {
            this.firstSide.unmakeMove();
            this.toggleTurn();
            this.boardView.toggleFlipped();
        }
        else
        {
            if (this.thinking)
            {
                JOptionPane.showMessageDialog(null, "You can't do any chess action while computer is thinking.");
                return;
            }
            if (this.moveHistory.size() < 2)
            {
                return;
            }
            // The count rises before the undo, so showPositionInfo and saved games include it.
            this.takeBacksUsed++;

            this.stopThinking();
            this.firstSide.unmakeMove();
            this.firstSide.unmakeMove();
        }
        this.refreshState();
    }

    /** Show hint. */
    public final void showHint()
    {
        if (this.thinking)
        {
            JOptionPane.showMessageDialog(null, "You can't do any chess action while computer is thinking.");
            return;
        }
        // The hint counter rises before the analysis runs. analyse receives no move, so it works
        // on the current position.
        this.hintsUsed++;
        JOptionPane.showMessageDialog(null, this.firstSide.getCoordinator().analyse(null, true));
    }

    /** Stop current search and wait for computer to take a break. */
    public final void waitForComputerStop()
    {
        // Unlike stopThinking, this polls the first engine's own searching state rather than the
        // thinking flag, and it never touches the second pool.
        SearchEngine engine = this.firstSide.getCoordinator();
        engine.setAllStopped(true);
        while (engine.isSearching())
        {
            try
            {
                Thread.sleep(100);
            } catch (Exception ex)
            {
            }
        }
    }

    /** Show analysis of next move. */
    public final boolean showNextAnalysisMove()
    {
        if (this.moveHistory.size() < this.replayMoves.size())
        {
            // The recorded move at the current history length is passed to the engine without
            // being played, and a null message shows no dialog. Once every recorded move has been
            // reached, false is returned.
            Move move = ((HashEntry) this.replayMoves.get(this.moveHistory.size())).move;
            SearchEngine engine = this.firstSide.getCoordinator();
            String message = engine.analyse(move, true);
            if (message != null)
            {
                JOptionPane.showMessageDialog(null, message);
            }
            return true;
        }
        return false;
    }

    /** Show all available moves. */
    public final void showLegalMoves()
    {
        if (this.thinking)
        {
            JOptionPane.showMessageDialog(null, "You can't do any chess action while computer is thinking.");
            return;
        }
        // The list is broken into rows of 20: a newline goes before entries 20, 40 and so on.
        ArrayList moves = this.firstSide.getMoveGenerator(0).generateMoves(false, false, false);
        String s = moves.size() + " moves avalible.\n\n";

        for (int i = 0; i < moves.size(); i++)
        {
            if (i > 0 && i % 20 == 0)
            {
                s += "\n";
            }
            s += moves.get(i) + " ";
        }
        JOptionPane.showMessageDialog(null, s);
    }

    /** Show information about current position. */
    public final void showPositionInfo()
    {
        if (this.thinking)
        {
            JOptionPane.showMessageDialog(null, "You can't do any chess action while computer is thinking.");
            return;
        }
        Evaluator evaluator = this.firstSide.getEvaluator(0);
        // The evaluator's score is divided by 100, so a value of 150 is shown as 1.5.
        float evaluation = (evaluator.evaluateFullWindow(0) / 100.f);
        SearchEngine engine = this.firstSide.getCoordinator();
        // The move number is (plies played + the board's ply offset) / 2 + 1 in integer
        // arithmetic; for example, 5 plies with offset 0 give 5 / 2 + 1 = 3.
        String info = "Move number: " + ((this.moveHistory.size() + this.firstSide.getBoard(0).getPlyOffset()) / 2 + 1) + "\n" + "\n" + "Current position score: " + evaluation + "\n" + engine.getAnalysisSummary() + "\n" + "\n" + "White material: " + this.whiteMaterial + "\n" + "Black material: " + this.blackMaterial + "\n" + "\n" + "Number of take backs used: " + this.takeBacksUsed + "\n" + "Number of hints used: " + this.hintsUsed + "\n";
        JOptionPane.showMessageDialog(null, info);
    }

    /** Set reference to view. */
    public final void setBoardView(BoardView boardView)
    {
        this.boardView = boardView;
    }

    /** Return if game has no moves yet. */
    public final boolean hasNoMoves()
    {
        // This reads the board's history directly rather than the mirror, so it is current even
        // before refreshState runs.
        return this.firstSide.getBoard(0).getMoveHistory().isEmpty();
    }

    /** Return first side search pool. */
    public final SearchPool getFirstSide()
    {
        return this.firstSide;
    }

    /** Return last move. */
    final Move getLastMove()
    {
        return this.lastMove;
    }

    /** Return piece at given coordinates. */
    final char getPiece(int x, int y)
    {
        // Reads the mirror that refreshState fills, indexed [file][rank] as Board.getPiece is
        // called. It reflects the board only as of the last refresh.
        return this.board[x][y];
    }

    /** Set side on move. */
    final void setTurn(int turn)
    {
        // Keeps the local turn and the pool's side to move in step.
        this.turn = turn;
        this.firstSide.setSideToMove(turn);
    }

    /** Return side on move. */
    final int getTurn()
    {
        return this.turn;
    }

    /** Return the side the computer plays, 0 for white. */
    final int getComputerSide()
    {
        return this.computerSide;
    }

    /** Set clock, side = 0 represents first clock, side = 1 represents second clock. */
    public final void setClock(int side, int time, int sign)
    {
        // The time becomes both the current and the initial reading, so a later newGame restores
        // it. Sides other than 0 and 1 are ignored.
        if (side == 0)
        {
            this.firstClockSign = sign;
            this.firstClockRunning = true;
            this.firstClockTime = time;
            this.firstInitialTime = time;
        }
        else if (side == 1)
        {
            this.secondClockSign = sign;
            this.secondClockRunning = true;
            this.secondClockTime = time;
            this.secondInitialTime = time;
        }
    }

    /** Set the side the computer plays, 0 for white. */
    public final void setComputerSide(int side)
    {
        this.computerSide = side;
    }

    /** Change turn. */
    private void toggleTurn()
    {
        // Any value other than 0 becomes 0.
        if (this.turn == 0)
        {
            this.turn = 1;
        }
        else
        {
            this.turn = 0;
        }
    }

    /** Produce clock string. */
    private static String formatTime(int milliseconds, boolean displayHundredths)
    {
        // Below ten seconds, including every negative reading, the fraction after the dot is
        // forced on. For example, 7250 gives seconds 7 and a fraction of 250, printed as
        // "00:07.250".
        if (milliseconds < 10000)
        {
            displayHundredths = true;
        }
        int seconds;
        if (displayHundredths)
        {
            seconds = Math.abs(milliseconds / 1000);
        }
        else if (milliseconds >= 0)
        {
            // Without the fraction, the reading is rounded to the nearest second; for example,
            // 65400 gives (65400 + 500) / 1000 = 65 seconds, printed as "01:05".
            seconds = (milliseconds + 500) / 1000;
        }
        else
        {
            seconds = (-milliseconds - 500) / 1000;
        }
        // seconds % 60 gives the seconds within the minute. Minutes and seconds are each printed
        // as two digits by taking tens and units separately.
        int roundedSeconds = seconds % 60;
        int minutes = seconds / 60;
        int hundredths = Math.abs(milliseconds % 1000);
        String clockText = new String();
        if (milliseconds < 0)
        {
            clockText += '-';
        }
        clockText += minutes / 10;
        clockText += minutes % 10;
        clockText += ':';
        clockText += roundedSeconds / 10;
        clockText += roundedSeconds % 10;
        if (displayHundredths)
        {
            clockText += '.';
            clockText += hundredths / 100;
            clockText += (hundredths / 10) % 10;
            clockText += hundredths % 10;
        }
        return clockText;
    }

    /** Update clock. */
    public final void tickClock(int deltaMs)
    {
        // No clock runs before the first move or outside game mode. The tick is multiplied by the
        // clock's sign, so with -1 a 100 ms tick takes 100 off the clock.
        if (this.moveHistory.size() == 0)
        {
            return;
        }
        if (this.mode != ViewMode.GAME.ordinal())
        {
            return;
        }
        if (this.twoHumans)
        {
            if (this.turn == 0)
            {
                if (this.firstClockRunning)
                {
                    this.firstClockTime += deltaMs * this.firstClockSign;
                }
            }
            else
            {
                if (this.secondClockRunning)
                {
                    this.secondClockTime += deltaMs * this.secondClockSign;
                }
            }
        }
        else
        {
            // In play against the single engine, only the first clock runs, and only
            // while the engine is idle.
            if (this.secondSide == null)
            {
                if (!this.thinking)
                {
                    if (this.firstClockRunning)
                    {
                        this.firstClockTime += deltaMs * this.firstClockSign;
                    }
                }
            }
        }
    }

    /** Get time it should decide a move. */
    private static int getTimeLimit(SearchPool pool)
    {
        // During a search this returns the time left for the current move; otherwise it returns
        // the full per-move budget.
        SearchEngine engine = pool.getCoordinator();
        if (engine.isSearching())
        {
            return engine.getRemainingTime();
        }
        else
        {
            return engine.getTimeBudget();
        }
    }

    /** Return clock string. */
    public final String getClockText(int clock, boolean analysisWindow)
    {
        // Between two humans, clock 0 is the first clock and clock 1 is the second, and a sign of
        // 0 hides the reading.
        if (this.twoHumans)
        {
            if (clock == 0)
            {
                if (this.firstClockSign == 0)
                {
                    return "--:--";
                }
                return formatTime(this.firstClockTime, false);
            }
            if (this.secondClockSign == 0)
            {
                return "--:--";
            }
            return formatTime(this.secondClockTime, false);
        }
        if (this.secondSide == null)
        {
            // With the computer on side 1, its per-move time is on clock 1 and the game clock on clock
            // 0. Otherwise they are swapped.
            if (this.computerSide == 1)
            {
                if (clock == 1)
                {
                    // When the engine's level mode is 2, its time slot shows "--:--" instead of a
                    // reading.
                    if (this.firstSide.getCoordinator().getLevelMode() == 2)
                    {
                        return "--:--";
                    }
                    return formatTime(getTimeLimit(this.firstSide), false);
                }
                if (this.firstClockSign == 0)
                {
                    return "--:--";
                }
                return formatTime(this.firstClockTime, false);
            }
            if (clock == 1)
            {
                if (this.firstClockSign == 0)
                {
                    return "--:--";
                }
                return formatTime(this.firstClockTime, false);
            }
            if (this.firstSide.getCoordinator().getLevelMode() == 2)
            {
                return "--:--";
            }
            return formatTime(getTimeLimit(this.firstSide), false);
        }
        // With two engines, clock 1 shows the second engine's move time and clock 0 shows the
        // first engine's.
        if (clock == 1)
        {
            if (this.secondSide.getCoordinator().getLevelMode() == 2)
            {
                return "--:--";
            }
            return formatTime(getTimeLimit(this.secondSide), false);
        }
        if (this.firstSide.getCoordinator().getLevelMode() == 2)
        {
            return "--:--";
        }
        return formatTime(getTimeLimit(this.firstSide), false);
    }

    /** Convert move to string. */
    private static String toMoveString(int fromX, int fromY, int toX, int toY)
    {
        String moveString = new String();
        // Files 0 to 7 become 'a' to 'h' and ranks 0 to 7 become '1' to '8', so (4, 1, 4, 3) gives
        // "e2e4", the name that findMoveByName looks up.
        moveString += (char) ('a' + fromX);
        moveString += (char) ('1' + fromY);
        moveString += (char) ('a' + toX);
        moveString += (char) ('1' + toY);
        return moveString;
    }

    /** Return true when two humans play each other. */
    final boolean isTwoHumans()
    {
        return this.twoHumans;
    }

    /** Set whether two humans play each other. */
    final void setTwoHumans(boolean twoHumans)
    {
        this.twoHumans = twoHumans;
    }

    /** Return true if computer is not searching position or playing. */
    final boolean isIdle()
    {
        if (this.thinking)
        {
            return false;
        }
        return true;
    }

    /** Update view information after move. */
    private void refreshState()
    {
        // Copies all 64 squares of board 0, then re-reads the history list and the material for
        // sides 0 and 1. It must follow every board change, because getPiece, the moveHistory size
        // checks and the material figures read only these copies.
        Board gameBoard = this.firstSide.getBoard(0);
        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                this.board[i][j] = gameBoard.getPiece(i, j);
            }
        }
        this.moveHistory = gameBoard.getMoveHistory();

        this.whiteMaterial = gameBoard.getMaterial(0);
        this.blackMaterial = gameBoard.getMaterial(1);
    }

    /** Start thinking. */
    final synchronized void startThinking()
    {
        // synchronized so that notify is allowed here. It wakes runGameLoop, which waits on this
        // same monitor and searches once it sees thinking set.
        this.thinking = true;
        this.notify();
    }

    /** Make move. */
    private void applyMove(Move move)
    {
        // Records the move for the view, plays it on the first pool, flips the turn and refreshes.
        // Only between two humans does the end of the game stop both clocks here; against the
        // computer the loop thread does that after its own move.
        this.lastMove = move;
        this.firstSide.makeMove(move);
        this.toggleTurn();
        this.refreshState();
        if (this.twoHumans)
        {
            if (this.firstSide.isGameOver(false, true))
            {
                this.firstClockRunning = false;
                this.secondClockRunning = false;
            }
        }
    }

    /** Remove piece. */
    final void removePiece(int x, int y)
    {
        // '.' marks an empty square.
        this.firstSide.setPiece(x, y, '.', true);
        this.refreshState();
    }

    /** Place piece. */
    final void placePiece(int x, int y, char piece)
    {
        this.firstSide.setPiece(x, y, piece, true);
        this.refreshState();
    }

    /** Move piece. */
    final void movePiece(int fromX, int fromY, int toX, int toY)
    {
        // Moving a piece onto its own square does nothing. Otherwise the destination is written
        // before the origin is cleared, so the piece being copied is read while it is still there.
        if (fromX == toX && fromY == toY)
        {
            return;
        }
        this.firstSide.setPiece(toX, toY, this.firstSide.getBoard(0).getPiece(fromX, fromY), true);
        this.firstSide.setPiece(fromX, fromY, '.', true);
        this.refreshState();
    }

    /** Reset the half-move clock. */
    final void resetHalfMoveClock()
    {
        this.firstSide.setHalfMoveClock(0);
    }

    /** Make move if it is legal. */
    final int tryMove(int fromX, int fromY, int toX, int toY)
    {
        MoveGenerator pseudoLegalMoveGen = this.firstSide.getMoveGenerator(0);
        char movingPiece = this.firstSide.getBoard(0).getPiece(fromX, fromY);
        // A 'P' reaching rank 7 or a 'p' reaching rank 0 is saved as pending and returns 0, so the
        // caller can ask for the piece and call promotePawn. Any other move returns 1 when played
        // and -1 when the move generator does not find it. This check runs before any legality
        // lookup, so such a pawn move is only checked in promotePawn.
        if (((toY == 7) && (movingPiece == 'P')) || ((toY == 0) && (movingPiece == 'p')))
        {
            this.pendingFromX = fromX;
            this.pendingFromY = fromY;
            this.pendingToX = toX;
            this.pendingToY = toY;
            return 0;
        }
        String moveString = toMoveString(fromX, fromY, toX, toY);
        Move move = pseudoLegalMoveGen.findMoveByName(moveString, false);
        if (move != null)
        {
            this.applyMove(move);
            return 1;
        }
        else
        {
            return -1;
        }
    }

    /** Make pawn move with given promotion piece. */
    final boolean promotePawn(char promotionPiece)
    {
        MoveGenerator pseudoLegalMoveGen = this.firstSide.getMoveGenerator(0);
        // The promotion piece is appended to the four-character name; for example, "e7e8" with 'q'
        // gives "e7e8q".
        String moveString = toMoveString(this.pendingFromX, this.pendingFromY, this.pendingToX, this.pendingToY) + promotionPiece;
        Move move = pseudoLegalMoveGen.findMoveByName(moveString, false);
        if (move != null)
        {
            this.applyMove(move);
            return true;
        }
        return false;
    }

    /** Game loop in a separate thread. */
    final synchronized void runGameLoop()
    {
        try
        {
            // The whole method holds this object's monitor. With a second pool, a fixed match of
            // 20 games is played and the method returns: in the first ten games the first pool
            // moves first, and in the last ten the second pool does.
            if (this.secondSide != null)
            {
                MoveGenerator firstSideGen = this.firstSide.getMoveGenerator(0);
                MoveGenerator secondSideGen = this.secondSide.getMoveGenerator(0);
                SearchEngine first = this.firstSide.getCoordinator();
                SearchEngine second = this.secondSide.getCoordinator();
                long startingTime = System.currentTimeMillis();
                int firstWins = 0;
                int secondWins = 0;
                int draws = 0;

                for (int i = 0; i < 20; i++)
                {
                    if (i < 10)
                    {
                        // Each game starts from fresh positions, clocks and transposition tables
                        // on both pools, so no game reuses search results from an earlier one.
                        this.firstSide.setupStartPosition(true);
                        this.secondSide.setupStartPosition(true);
                        first.resetClock();
                        second.resetClock();
                        first.clearTranspositionTable();
                        second.clearTranspositionTable();
                        while (true)
                        {
                            // While one engine searches, the other ponders, and waitForPondering
                            // ends its pondering before the move is used. A null move counts as a
                            // win for the opponent.
                            this.thinking = true;
                            second.beginPondering();
                            Move firstSideMove = first.findBestMove();
                            second.waitForPondering();
                            if (firstSideMove == null)
                            {
                                secondWins++;
                                break;
                            }
                            Main.logMessage("move " + firstSideMove.toString(), true, false);
                            Main.logMessage("", true, false);
                            this.thinking = false;
                            // Each pool has its own Move objects, so the chosen move is looked up
                            // by name in the other pool's generator before both boards play it,
                            // which keeps the two positions identical.
                            Move secondSideMove = secondSideGen.findMoveByName(firstSideMove.toString(), false);
                            this.lastMove = firstSideMove;
                            this.firstSide.makeMove(firstSideMove);
                            this.secondSide.makeMove(secondSideMove);
                            this.toggleTurn();
                            this.refreshState();
                            this.boardView.repaint();
                            // Both boards hold the same position, so a draw is checked on the
                            // first board only.
                            if (this.firstSide.getBoard(0).isDraw())
                            {
                                draws++;
                                break;
                            }
                            if (this.firstSide.isGameOver(true, false))
                            {
                                firstWins++;
                                break;
                            }
                            this.thinking = true;
                            first.beginPondering();
                            Move secondSideSecondMove = second.findBestMove();
                            first.waitForPondering();
                            if (secondSideSecondMove == null)
                            {
                                firstWins++;
                                break;
                            }
                            Main.logMessage("move " + secondSideSecondMove.toString(), true, false);
                            Main.logMessage("", true, false);
                            this.thinking = false;
                            Move firstSideSecondMove = firstSideGen.findMoveByName(secondSideSecondMove.toString(), false);
                            this.lastMove = firstSideSecondMove;
                            this.firstSide.makeMove(firstSideSecondMove);
                            this.secondSide.makeMove(secondSideSecondMove);
                            this.toggleTurn();
                            this.refreshState();
                            this.boardView.repaint();
                            if (this.firstSide.getBoard(0).isDraw())
                            {
                                draws++;
                                break;
                            }
                            if (this.secondSide.isGameOver(true, false))
                            {
                                secondWins++;
                                break;
                            }
                        }
                    }
                    else
                    {
                        this.firstSide.setupStartPosition(true);
                        this.secondSide.setupStartPosition(true);
                        first.resetClock();
                        second.resetClock();
                        first.clearTranspositionTable();
                        second.clearTranspositionTable();
                        while (true)
                        {
                            this.thinking = true;
                            first.beginPondering();
                            Move secondSideMove = second.findBestMove();
                            first.waitForPondering();
                            if (secondSideMove == null)
                            {
                                firstWins++;
                                break;
                            }
                            Main.logMessage("move " + secondSideMove.toString(), true, false);
                            Main.logMessage("", true, false);
                            this.thinking = false;
                            Move firstSideMove = firstSideGen.findMoveByName(secondSideMove.toString(), false);
                            this.lastMove = firstSideMove;
                            this.firstSide.makeMove(firstSideMove);
                            this.secondSide.makeMove(secondSideMove);
                            this.toggleTurn();
                            this.refreshState();
                            this.boardView.repaint();
                            if (this.firstSide.getBoard(0).isDraw())
                            {
                                draws++;
                                break;
                            }
                            if (this.secondSide.isGameOver(true, false))
                            {
                                secondWins++;
                                break;
                            }
                            this.thinking = true;
                            second.beginPondering();
                            Move firstSideSecondMove = first.findBestMove();
                            second.waitForPondering();
                            if (firstSideSecondMove == null)
                            {
                                secondWins++;
                                break;
                            }
                            Main.logMessage("move " + firstSideSecondMove.toString(), true, false);
                            Main.logMessage("", true, false);
                            this.thinking = false;
                            Move secondSideSecondMove = secondSideGen.findMoveByName(firstSideSecondMove.toString(), false);
                            this.lastMove = firstSideSecondMove;
                            this.firstSide.makeMove(firstSideSecondMove);
                            this.secondSide.makeMove(secondSideSecondMove);
                            this.toggleTurn();
                            this.refreshState();
                            this.boardView.repaint();
                            if (this.firstSide.getBoard(0).isDraw())
                            {
                                draws++;
                                break;
                            }
                            if (this.firstSide.isGameOver(true, false))
                            {
                                firstWins++;
                                break;
                            }
                        }
                    }
                }
                long time = System.currentTimeMillis() - startingTime;
                String result = "";
                result += firstWins + " first wins, " + secondWins + " second wins, " + draws + " draws\n";
                // Each draw scores half a point to both sides; for example, 6 wins, 4 losses and
                // 10 draws give 11.0 : 9.0.
                float score1 = firstWins + draws / 2.f;
                float score2 = secondWins + draws / 2.f;
                result += "result: " + score1 + " : " + score2 + "\n";
                // Integer division truncates the elapsed time to whole seconds.
                result += "time (s): " + (time / 1000);
                JOptionPane.showMessageDialog(null, result);
                Main.logMessage(result, true, false);
                this.refreshState();
                this.boardView.repaint();
                return;
            }

            // Single-engine play: each pass searches only if thinking has been set, then waits to
            // be notified, until stopped is set.
            SearchEngine engine = this.firstSide.getCoordinator();

            while (!this.stopped)
            {
                if (this.thinking)
                {
                    // If the game is already over when the loop wakes, the request is dropped and
                    // both clocks stop.
                    if (!this.firstSide.isGameOver(true, true))
                    {
                        Move move = engine.findBestMove();
                        if (move == null)
                        {
                            // A null move from the engine clears thinking and shows a dialog, and
                            // the position is left unchanged.
                            this.thinking = false;
                            JOptionPane.showMessageDialog(null, "I give up");
                        }
                        else
                        {
                            Main.logMessage("move " + move.toString(), true, false);
                            Main.logMessage("", true, false);
                            this.lastMove = move;

                            this.firstSide.makeMove(move);
                            this.toggleTurn();
                            // thinking is cleared before the animation and refresh, so isIdle and
                            // stopThinking callers see the engine as finished as soon as its move
                            // has been made.
                            this.thinking = false;
                            this.boardView.startAnimation(move.getFromFile(), move.getFromRank(), move.getToFile(), move.getToRank());

                            this.refreshState();
                            this.boardView.repaint();

                            if (this.firstSide.isGameOver(true, true))
                            {
                                this.firstClockRunning = false;
                                this.secondClockRunning = false;
                            }
                        }
                    }
                    else
                    {
                        this.thinking = false;
                        this.firstClockRunning = false;
                        this.secondClockRunning = false;
                    }
                }
                try
                {
                    // wait releases this object's monitor so that startThinking can enter and
                    // notify. An exception from wait is only logged, and the loop checks stopped
                    // again.
                    this.wait();
                } catch (Exception ex)
                {
                    Main.logMessage(ex.toString(), true, true);
                }
            }
        } catch (Exception ex)
        {
            Main.logMessage(ex.toString(), true, true);

            // Any failure in the loop still tries to keep the game in the last-game file. Only this
            // loop clears thinking, so it is cleared here before saveGame waits for it.
            this.thinking = false;
            this.saveGame("LastGame.pgn", true, null);
        }
    }
}
