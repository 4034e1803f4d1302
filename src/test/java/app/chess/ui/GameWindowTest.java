/*
 * Opens the game window through GameStarter on fresh search pools and plays it with mouse events
 * and menu clicks. It checks the board's FEN, its move history, the clock texts and the board's
 * turning. moves() renders a board's history as coordinate moves and is shared with GameFilesTest.
 * exitStatus() lets Exit Game run without ending the JVM by swapping the security manager for the
 * length of one action. The last test opens a window on two pools and reads the match result from
 * a dialog.
 */
package app.chess.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.chess.model.Board;
import app.chess.model.HashEntry;
import app.chess.model.PoolFixture;
import app.chess.model.SearchPool;

/** Issue 8: the window starts through GameStarter and plays. */
class GameWindowTest {
    /**
     * The standard start position with White to move, used to show that nothing moved and that New
     * Game resets the board.
     */
    static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    private Gui gui;

    @AfterEach
    void closeWindow() throws Exception {
        if (gui != null) {
            gui.close();
        }
    }

    /**
     * Each history entry is cast to HashEntry, and the toString of its move gives forms such as
     * "e2e4" or "b7b8n"; an empty history gives the empty string.
     */
    static String moves(Board board) {
        List<String> names = new ArrayList<>();
        for (Object entry : board.getMoveHistory()) {
            names.add(((HashEntry) entry).move.toString());
        }
        return String.join(" ", names);
    }

    @Test
    void opensOnTheStartPositionAnswersAMouseMoveAsBlackAndStartsANewGame() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        gui = new Gui(pool, null);
        List<String> menus = new ArrayList<>();
        for (int i = 0; i < gui.frame.getJMenuBar().getMenuCount(); i++) {
            menus.add(gui.frame.getJMenuBar().getMenu(i).getText());
        }
        // Six top-level menus in this order, and the Watch Game and Analyse tests rely on File
        // being first.
        assertEquals(List.of("File", "Players", "Level", "Action", "Appearance", "Help"), menus);
        assertEquals(START, pool.getBoard(0).toFen());
        // A press in the strip of file letters below the board picks up nothing.
        gui.drag(new int[] {gui.square("e2")[0], gui.px("boardTop") + 8 * gui.px("squareSize") + 1}, gui.square("e4"));
        // The press was one pixel below the eighth rank, inside the strip of letters, so the
        // position must not change.
        assertEquals(START, pool.getBoard(0).toFen());

        gui.click("It's my first game");
        gui.move("e2", "e4");
        // With default players the engine answers as Black, and the count reaches two.
        gui.settle(() -> pool.getBoard(0).getMoveCount() == 2, 10000);
        assertTrue(moves(pool.getBoard(0)).startsWith("e2e4 "), moves(pool.getBoard(0)));
        // Side 0, White, is to move after the engine's reply.
        assertEquals(0, pool.getBoard(0).getSideToMove());

        gui.click("New Game");
        // Waits for an idle loop before the reset board is read.
        gui.settle(() -> true, 10000);
        assertEquals(START, pool.getBoard(0).toFen());
    }

    @Test
    void computerPlaysWhiteMovesFirstAlsoInANewGame() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        gui = new Gui(pool, null);
        gui.click("It's my first game");
        gui.click("Computer Plays White");
        // Choosing Computer Plays White makes the engine move at once, with no move from the
        // human.
        gui.settle(() -> pool.getBoard(0).getMoveCount() == 1, 10000);
        assertEquals(1, pool.getBoard(0).getSideToMove());
        String white = moves(pool.getBoard(0));
        gui.move("e7", "e5");
        gui.settle(() -> pool.getBoard(0).getMoveCount() == 3, 10000);
        // The engine's first move and the human's e7e5 come first, followed by the engine's second
        // move.
        assertTrue(moves(pool.getBoard(0)).startsWith(white + " e7e5 "), moves(pool.getBoard(0)));

        gui.click("New Game");
        // New Game with the engine as White makes it open again.
        gui.settle(() -> pool.getBoard(0).getMoveCount() == 1, 10000);
        assertEquals(1, pool.getBoard(0).getSideToMove());
    }

    @Test
    void twoHumansMoveBothSidesOnATurningBoardWhileTheirClocksRun() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        gui = new Gui(pool, null);
        gui.click("Two Humans");
        gui.click("Human Clock 2", "10 minutes");
        // Clock 0 is White's and keeps its 05:00 default, while clock 1 is Black's.
        assertEquals("05:00", gui.game.getClockText(0, false));
        assertEquals("10:00", gui.game.getClockText(1, false));
        gui.move("e2", "e4");
        // After White moves, the board turns so that Black plays from the bottom.
        assertTrue(gui.board.isFlipped());
        // A pause of more than one second makes Black's running clock show 09:5x, while White's
        // stopped clock stays at 05:00.
        Thread.sleep(1200);
        assertEquals("05:00", gui.game.getClockText(0, false));
        assertTrue(gui.game.getClockText(1, false).startsWith("09:5"), gui.game.getClockText(1, false));
        // Black moves on the turned board, where e7 shows as d2 and e5 as d4.
        gui.move("d2", "d4");
        assertEquals("e2e4 e7e5", moves(pool.getBoard(0)));
        assertTrue(!gui.board.isFlipped());
        Thread.sleep(1200);
        assertTrue(gui.game.getClockText(0, false).startsWith("04:5"), gui.game.getClockText(0, false));
        // With two humans no search runs, so the loop rests between moves.
        assertTrue(gui.game.isIdle());
        assertEquals(2, pool.getBoard(0).getMoveCount());

        // Take Back between two humans takes back one move and turns the board back to Black.
        gui.click("Take Back");
        // Only Black's e7e5 is removed, not a pair of plies.
        assertEquals("e2e4", moves(pool.getBoard(0)));
        assertEquals(1, gui.game.getTurn());
        assertTrue(gui.board.isFlipped());
        gui.move("d2", "d4");
        assertEquals("e2e4 e7e5", moves(pool.getBoard(0)));

        // Rotate Board turns the view while White is to move, so the screen squares are mirrored:
        // e4 shows d5, and e7 shows d2.
        gui.click("Rotate Board");
        assertTrue(gui.board.isFlipped());
        gui.move("e4", "e5"); // the screen's e4 is d5 now: no piece of White's there
        // A drag that starts on a square without a White piece is ignored.
        assertEquals(2, pool.getBoard(0).getMoveCount());
        gui.move("e7", "e5"); // the screen's e7 holds White's d2 pawn
        assertEquals("e2e4 e7e5 d2d4", moves(pool.getBoard(0)));
    }

    @Test
    void newGameRestartsEachClockFromTheTimeLastChosen() throws Exception {
        // New Game restarts each clock from the time last chosen rather than from the defaults.
        gui = new Gui(PoolFixture.pool("ClassicBoard"), null);
        gui.click("Two Humans");
        gui.click("Human Clock 1", "15 minutes");
        gui.click("Human Clock 2", "10 minutes");
        gui.click("New Game");
        assertEquals("15:00", gui.game.getClockText(0, false));
        assertEquals("10:00", gui.game.getClockText(1, false));
    }

    @Test
    void aPawnReachingTheLastRankIsPromotedToThePieceChosenOnTheBar() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        pool.loadPosition("4k3/1P6/8/8/8/8/8/4K3 w - - 0 1");
        gui = new Gui(pool, null);
        gui.click("Two Humans");
        // A drop on the last rank does not move the pawn yet; it opens the promotion bar, so the
        // count stays zero.
        gui.move("b7", "b8");
        assertEquals(0, pool.getBoard(0).getMoveCount());
        // Clicks the centre of the third cell of the bar, at promotionX + 2s + s/2 (promotionX +
        // 150 with s = 60), which gives a knight.
        int s = gui.px("squareSize");
        gui.mouse(java.awt.event.MouseEvent.MOUSE_CLICKED, java.awt.event.MouseEvent.BUTTON1,
                new int[] {gui.px("promotionX") + 2 * s + s / 2, gui.px("promotionY") + s / 2});
        assertEquals("b7b8n", moves(pool.getBoard(0)));
        // File index 1 and rank index 7 are b8, now holding a white knight.
        assertEquals('N', pool.getBoard(0).getPiece(1, 7));
    }

    /** Runs the action with System.exit turned into an exception, and returns the exit status. */
    static int exitStatus(Gui.Action action) throws Exception {
        // Kept so that the finally block restores it even if the action fails.
        SecurityManager previous = System.getSecurityManager();
        // MIN_VALUE stays as the result when the action never tries to exit.
        int[] status = {Integer.MIN_VALUE};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                // Records the code and throws instead of letting the JVM halt.
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(e.getCause() instanceof SecurityException, e.toString());
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    @Test
    void exitGameAsksAndWritesTheLastGame() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        gui = new Gui(pool, null);
        Files.deleteIfExists(Paths.get("LastGame.pgn"));
        gui.click("Two Humans");
        gui.move("g1", "f3");

        // Answering No to the quit question gives no exit attempt and no last-game file.
        Gui.answer = JOptionPane.NO_OPTION;
        assertEquals(Integer.MIN_VALUE, exitStatus(() -> gui.click("Exit Game")));
        assertTrue(Gui.message("Are you sure you want to quit?", 1000) != null);
        assertTrue(!Files.exists(Paths.get("LastGame.pgn")));

        // Answering Yes gives exit code 0 and writes LastGame.pgn, ending with the one move
        // played.
        Gui.answer = JOptionPane.YES_OPTION;
        assertEquals(0, exitStatus(() -> gui.click("Exit Game")));
        List<String> pgn = Files.readAllLines(Paths.get("LastGame.pgn"));
        assertEquals("1. g1f3 ", pgn.get(pgn.size() - 1));
        assertTrue(pgn.contains("{WindowData 1 1 6 2 }"), pgn.toString());
    }

    @Test
    void anEngineMatchBetweenTwoPoolsShowsItsResult() throws Exception {
        SearchPool first = PoolFixture.pool("ClassicBoard");
        SearchPool second = PoolFixture.pool("BitBoard");
        for (SearchPool pool : new SearchPool[] {first, second}) {
            // Depth 1 without quiescence keeps each game of the match short.
            pool.getCoordinator().setLevelDepth(1);
            pool.getCoordinator().setQuiescenceSearch(false);
        }
        long start = System.currentTimeMillis();
        // With a second pool the starter plays the two engines against each other instead of
        // waiting for a human.
        gui = new Gui(first, second);
        // Waits up to ten minutes for the result dialog.
        String result = Gui.message("result: ", 600000);
        System.out.println(result + " in " + (System.currentTimeMillis() - start) + " ms");
        java.util.regex.Matcher counts = java.util.regex.Pattern.compile("(\\d+) first wins, (\\d+) second wins, (\\d+) draws").matcher(result);
        assertTrue(counts.find(), result);
        // Wins and draws must add up to 20 games.
        assertEquals(20, Integer.parseInt(counts.group(1)) + Integer.parseInt(counts.group(2)) + Integer.parseInt(counts.group(3)));
    }
}
