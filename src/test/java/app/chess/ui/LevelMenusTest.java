/*
 * Checks that the Level presets and the Custom Level settings window set the engine as its getters
 * report. It also covers Take Back, Quick Hint, the moves list and Game Info, Appearance choices
 * saved to a config file, and Help's About dialog. Controls in the settings window are reached by
 * position: each EngineSetting takes three content-pane components, and its combo box is the
 * second. One test drives SearchEngine directly, with no window, to compare searches with the
 * transposition table on and off.
 */
package app.chess.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.chess.model.Move;
import app.chess.model.PoolFixture;
import app.chess.model.SearchEngine;
import app.chess.model.SearchPool;

/** Issue 11: the Level, Custom Level, Action, Appearance and Help menus. */
class LevelMenusTest {
    private Gui gui;

    @AfterEach
    void closeWindow() throws Exception {
        if (gui != null) {
            gui.close();
        }
    }

    @Test
    void depthAndTimedLevelsSetTheEngine() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        SearchEngine engine = pool.getCoordinator();
        gui = new Gui(pool, null);
        // Beginner gives level mode 2 at depth 2 with quiescence and null move off, and it also
        // switches Human Clock 1 to Stoper.
        gui.click("Beginner");
        assertEquals(2, engine.getLevelMode());
        assertEquals(2, engine.getLevelDepth());
        assertFalse(engine.isQuiescenceSearch());
        assertFalse(engine.isNullMove());
        assertTrue(gui.item("Human Clock 1", "Stoper").isSelected());

        gui.click("Master, 5s on Computer Clock");
        // The timed preset gives mode 1 with a limit of 5000 ms and turns on quiescence, null move
        // and lazy evaluation.
        assertEquals(1, engine.getLevelMode());
        assertEquals(5000, engine.getLevelTime());
        assertTrue(engine.isQuiescenceSearch());
        assertTrue(engine.isNullMove());
        assertTrue(pool.getEvaluator(0).isLazyEval());
    }

    @Test
    void aSearchWithTheTranspositionTableOffStoresNoEntries() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        SearchEngine engine = pool.getCoordinator();
        // A fixed depth of 4 in mode 2, so both runs search the same tree.
        engine.setLevelMode(2);
        engine.setLevelDepth(4);
        for (boolean on : new boolean[] {true, false}) {
            engine.setTranspositionTable(on);
            // The position is reloaded and the table cleared in each round, so the second search
            // cannot reuse entries from the first.
            pool.loadPosition("r1bqkb1r/pppp1ppp/2n2n2/4p3/2B1P3/5N2/PPPP1PPP/RNBQK2R w KQkq - 4 4");
            engine.clearTranspositionTable();
            Move move = engine.findBestMove();
            // The move found must be one the generator accepts by name in that position.
            assertNotNull(pool.getMoveGenerator(0).findMoveByName(move.toString(), false), move.toString());
            // Entries are stored only when the table is on.
            assertEquals(on, engine.countTranspositionEntries() > 0);
        }
    }

    /**
     * Searches every open window by title and fails the test if the settings window is not open.
     */
    static JFrame settings() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JFrame && "Computer Level Settings".equals(((JFrame) w).getTitle())) {
                return (JFrame) w;
            }
        }
        throw new AssertionError("no settings window");
    }

    static void choose(JFrame settings, EngineSetting setting, int index) throws Exception {
        // The combo box is component ordinal * 3 + 1; for example, a setting with ordinal 2 uses
        // component 7.
        Gui.onEdt(() -> ((JComboBox) settings.getContentPane().getComponent(setting.ordinal() * 3 + 1)).setSelectedIndex(index));
    }

    static void press(JFrame settings, String button) throws Exception {
        Gui.onEdt(() -> {
            // Clicks every button with that text, on the event thread.
            for (java.awt.Component c : settings.getContentPane().getComponents()) {
                if (c instanceof JButton && button.equals(((JButton) c).getText())) {
                    ((JButton) c).doClick();
                }
            }
        });
    }

    @Test
    void customLevelAppliesOnOkAndNotOnCancelOrClose() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        SearchEngine engine = pool.getCoordinator();
        gui = new Gui(pool, null);
        gui.click("Custom Level");
        JFrame settings = settings();
        assertTrue(settings.isShowing());
        // The main frame stays disabled while the settings window is open.
        assertFalse(gui.frame.isEnabled());
        choose(settings, EngineSetting.LEVEL_LIMIT, 0);
        choose(settings, EngineSetting.TIME_LIMIT, 2);
        choose(settings, EngineSetting.OPENING_BOOK, 0);
        choose(settings, EngineSetting.ALGO_MISTAKES, 4);
        choose(settings, EngineSetting.MAX_EVAL_RANDOM_VALUE, 3);
        press(settings, "OK");
        assertFalse(settings.isShowing());
        assertTrue(gui.frame.isEnabled());
        // After OK, time-limit index 2 reads back as mode 1 with 15000 ms, and index 3 of the
        // random-value list gives 100.
        assertEquals(1, engine.getLevelMode());
        assertEquals(15000, engine.getLevelTime());
        assertFalse(engine.isOpenBook());
        assertEquals(3, engine.getRandomMistakesPercent());
        assertEquals(100, pool.getEvaluator(0).getMaxRandomValue());

        // The frame found earlier is used again, so reopening must show the same settings window.
        gui.click("Custom Level");
        choose(settings, EngineSetting.TIME_LIMIT, 7);
        choose(settings, EngineSetting.OPENING_BOOK, 1);
        press(settings, "Cancel");
        assertTrue(gui.frame.isEnabled());
        gui.click("Custom Level");
        choose(settings, EngineSetting.TIME_LIMIT, 7);
        // A closing event acts like the window's close button, and the values are then checked to
        // be unchanged.
        Gui.onEdt(() -> settings.dispatchEvent(new WindowEvent(settings, WindowEvent.WINDOW_CLOSING)));
        assertTrue(gui.frame.isEnabled());
        assertEquals(15000, engine.getLevelTime());
        assertFalse(engine.isOpenBook());

        // The depth chosen with quiescence off stays when it is turned on, and can be changed in depth mode.
        gui.click("Custom Level");
        // Depth index 4 must read back as depth 5 and stay when quiescence is turned back on, with
        // the depth box still enabled.
        choose(settings, EngineSetting.QUIESCENCE_SEARCH, 0);
        choose(settings, EngineSetting.LEVEL_LIMIT, 1);
        choose(settings, EngineSetting.DEPTH_LIMIT, 4);
        choose(settings, EngineSetting.QUIESCENCE_SEARCH, 1);
        assertTrue(settings.getContentPane().getComponent(EngineSetting.DEPTH_LIMIT.ordinal() * 3 + 1).isEnabled());
        press(settings, "OK");
        assertEquals(2, engine.getLevelMode());
        assertEquals(5, engine.getLevelDepth());
        assertTrue(engine.isQuiescenceSearch());
    }

    @Test
    void takeBackHintMovesListAndGameInfoAgainstTheComputer() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        gui = new Gui(pool, null);
        gui.click("It's my first game");
        // With fewer than two plies on the board, Take Back leaves it untouched.
        gui.click("Take Back"); // fewer than two moves: nothing to take back
        assertEquals(0, pool.getBoard(0).getMoveCount());
        gui.move("e2", "e4");
        gui.settle(() -> pool.getBoard(0).getMoveCount() == 2, 10000);
        String fen = pool.getBoard(0).toFen();
        gui.move("g1", "f3");
        gui.settle(() -> pool.getBoard(0).getMoveCount() == 4, 10000);
        gui.click("Take Back");
        // Take Back against the computer removes a pair of plies, returning to the position after
        // the engine's first reply.
        assertEquals(fen, pool.getBoard(0).toFen());

        gui.click("Quick Hint");
        String hint = Gui.message("Best move(s) are:", 5000);
        // The offset 18 is the length of "Best move(s) are:\n"; the first token up to a space or
        // comma is the first move named.
        String first = hint.substring(hint.indexOf("Best move(s) are:\n") + 18).split("[ ,]")[0];
        assertNotNull(pool.getMoveGenerator(0).findMoveByName(first, false), hint);
        gui.click("Avalible moves list");
        // The moves-list dialog must include the move the hint named.
        assertTrue(Gui.message("moves avalible.", 1000).contains(first), hint);
        gui.click("Game Info");
        // After the take back it is move 2, and the dialog counts one take back and one hint.
        String info = Gui.message("Move number: 2", 5000);
        assertTrue(info.contains("Number of take backs used: 1\nNumber of hints used: 1"), info);
    }

    @Test
    void appearanceChoicesAreSavedAndReadByTheNextWindow() throws Exception {
        // The config file is in the working directory and is deleted before and after the test, so
        // other windows start from defaults.
        Path config = Paths.get("ArabianKnight.gui.config");
        Files.deleteIfExists(config);
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        gui = new Gui(pool, null);
        for (String choice : new String[] {"Wooden Board 2", "Chess Alpha 2 Pieces", "8bit images", "Nearest Neighbor Filtering", "Antialiasing off"}) {
            gui.click(choice);
        }
        // The five choices leave exactly these five bytes in the config file.
        assertArrayEquals(new byte[] {2, 1, 0, 0, 0}, Files.readAllBytes(config));
        gui.close();

        // A second window on the same pool must read the file and show each choice selected.
        gui = new Gui(pool, null);
        try {
            assertTrue(gui.item("Wooden Board 2").isSelected());
            assertTrue(gui.item("Chess Alpha 2 Pieces").isSelected());
            assertTrue(gui.item("8bit images").isSelected());
            assertTrue(gui.item("Nearest Neighbor Filtering").isSelected());
            assertTrue(gui.item("Antialiasing off").isSelected());
            assertEquals(BoardStyle.BOARD_WOODEN2.ordinal(), gui.board.getBoardStyle());
            assertEquals(PieceImageSet.PIECES_CLASSIC2.ordinal(), gui.board.getPieceStyle());
            assertFalse(gui.board.isAntialiasing());
        } finally {
            Files.deleteIfExists(config);
        }
    }

    @Test
    void aboutShowsItsDialog() throws Exception {
        gui = new Gui(PoolFixture.pool("ClassicBoard"), null);
        gui.click("About");
        // The About text must mention where more information is found.
        assertTrue(Gui.message("Programmed by:", 1000).contains("more info in ArabianKnight.txt file"));
    }
}
