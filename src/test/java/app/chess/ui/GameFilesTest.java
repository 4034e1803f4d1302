/*
 * Drives the File menu's game-file items through the Gui helper and checks both the files on disk
 * and the game state they restore. Each test opens a window on a fresh pool and sets
 * Gui.chosenFile so the dialog watcher answers the file chooser. It then clicks a menu item and
 * reads back the file, the board or the menus. Files are written to the working directory under
 * fixed names, and are deleted first wherever a test checks whether they exist. The replay toolbar
 * that Watch Game and Analyse Saved Game show is pressed at computed pixel points, not through
 * components.
 */
package app.chess.ui;

import static app.chess.ui.GameWindowTest.moves;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.chess.model.PoolFixture;
import app.chess.model.SearchPool;

/** Issue 9: the File menu's Save Game, Load Game, Watch Game and Analyse Saved Game. */
class GameFilesTest {
    /**
     * Set by each test so the after-each hook can dispose of the window.
     */
    private Gui gui;

    @AfterEach
    void closeWindow() throws Exception {
        // A test that fails before the window opens leaves this null, and then there is nothing to
        // close.
        if (gui != null) {
            gui.close();
        }
    }

    /** Chooses the file in the chooser the menu item opens. */
    void choose(String menuItem, Path file) throws Exception {
        // Must be set before the click, because the watcher thread reads and clears chosenFile
        // when the chooser appears, and a null there cancels the chooser.
        Gui.chosenFile = file.toAbsolutePath().toFile();
        gui.click(menuItem);
    }

    /** Presses one of the replay toolbar's buttons: BEGIN 0, PREV 1, STOP 2, PLAY 3, NEXT 4, END 5. */
    void press(int button) throws Exception {
        // Button centres sit on a row half a square above the board, starting two squares right of
        // its left edge and spaced two thirds of a square apart; with squareSize 60, PLAY (3) is
        // at boardOffsetX + 120 + 120 + 20 = boardOffsetX + 260.
        int s = gui.px("squareSize");
        gui.mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.BUTTON1,
                new int[] {gui.px("boardOffsetX") + 2 * s + button * (s * 2 / 3) + s / 3, gui.px("boardTop") - s / 2});
    }

    @Test
    void saveGameWritesMovesAndCommentsThenLoadGameRestoresThem() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        gui = new Gui(pool, null);
        // The chooser is given "saved-game" with no extension, yet the lines are read from
        // saved-game.pgn, so saving adds the suffix.
        Path file = Paths.get("saved-game.pgn");
        Files.deleteIfExists(file);
        gui.click("Two Humans");
        gui.click("Human Clock 1", "Stoper");
        gui.move("e2", "e4");
        gui.move("d2", "d4"); // e7e5 on the turned board
        gui.move("g1", "f3");
        // The position after three plies, compared again after Load Game to show it was restored.
        String fen = pool.getBoard(0).toFen();

        choose("Save Game", Paths.get("saved-game"));
        List<String> lines = Files.readAllLines(file);
        assertEquals(List.of("[]", "[Black \"" + main.Main.title + "\"]", ""), lines.subList(0, 3));
        // The two \d+ fields differ from run to run, so only their form is checked.
        assertTrue(lines.get(3).matches("\\{GameLogic true true true 1 -1 \\d+ \\d+ 0 300000 1}"), lines.get(3));
        assertEquals("{WindowData 8 1 6 2 }", lines.get(4));
        assertTrue(lines.get(5).startsWith("{ComputerLevel 2 300000 4 true true "), lines.get(5));
        // Moves are written as numbered pairs in coordinate form, and the unfinished last pair
        // keeps its trailing space.
        assertEquals(List.of("{TakeBacksUsed 0}", "{HintsUsed 0}", "", "1. e2e4 e7e5", "2. g1f3 "), lines.subList(6, 11));

        // Saving over the file asks first; No, or closing the question, keeps the file as it was.
        gui.move("g2", "g4"); // b7b5 on the turned board
        // The fourth ply is on the board but not in the file, so an overwrite that was refused
        // must leave it out.
        assertEquals(4, pool.getBoard(0).getMoveCount());
        for (int answer : new int[] {JOptionPane.NO_OPTION, JOptionPane.CLOSED_OPTION}) {
            // Cleared so that message() finds this round's question and not the one from the
            // previous round.
            Gui.messages.clear();
            Gui.answer = answer;
            choose("Save Game", file);
            assertTrue(Gui.message("File already exists", 1000) != null);
            assertEquals(lines, Files.readAllLines(file));
        }

        // Players, clock and level are changed before loading, so each assertion below shows a
        // value restored from the file rather than one that was kept.
        gui.click("New Game");
        gui.click("Computer Plays White");
        gui.click("Human Clock 1", "30 minutes");
        gui.click("Beginner");
        choose("Load Game", file);
        assertEquals(fen, pool.getBoard(0).toFen());
        // After three plies Black is to move, and Black is side 1.
        assertEquals(1, pool.getBoard(0).getSideToMove());
        assertEquals(1, gui.game.getTurn());
        assertTrue(gui.item("Two Humans").isSelected());
        assertTrue(gui.item("Human Clock 1", "Stoper").isSelected());
        // Human Clock 2 was never changed before saving, so its default comes back from the file.
        assertTrue(gui.item("Human Clock 2", "5 minutes").isSelected());
        assertTrue(gui.item("Adept").isSelected());
        // Two humans are restored: the engine does not take Black's move.
        gui.settle(() -> true, 10000);
        assertEquals(fen, pool.getBoard(0).toFen());

        // The restored choice is the one the Players menu starts from.
        gui.click("Computer Plays White");
        gui.move("g1", "f3"); // b8c6 on the turned board
        // The engine now plays White and answers the human's move for Black, bringing the count to
        // five.
        gui.settle(() -> pool.getBoard(0).getMoveCount() == 5, 10000);
    }

    @Test
    void aGameTheLoopFailsOnIsKeptInTheLastGameFileAndLoadsAgain() throws Exception {
        SearchPool pool = PoolFixture.pool("BitBoard");
        pool.loadPosition("8/8/8/8/8/8/8/4K3 w - - 0 1"); // Black has no king: the engine's turn throws
        gui = new Gui(pool, null);
        Path last = Paths.get("LastGame.pgn");
        Files.deleteIfExists(last);
        gui.move("e1", "e2");
        // The controller goes idle first; LastGame.pgn is written only when the loop ends.
        Gui.waitFor(gui.game::isIdle, 10000);
        gui.settle(() -> Files.exists(last), 5000); // the loop has ended and released the controller

        choose("Load Game", last);
        // Only the human's move was kept, and loading the last-game file replays it onto the
        // board.
        assertEquals("e1e2", moves(pool.getBoard(0)));
    }

    /**
     * Writes the lines to a file in the working directory, replacing any earlier file, and returns
     * its path for choose().
     */
    static Path game(String name, String... lines) throws Exception {
        Path file = Paths.get(name);
        Files.write(file, List.of(lines));
        return file;
    }

    @Test
    void watchGameStepsThroughTheMovesWithTheToolbar() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        gui = new Gui(pool, null);
        // Two empty tags and two blank lines with no settings lines, then five plies over three
        // numbered lines.
        Path file = game("watched.pgn", "[]", "[]", "", "", "1. e2e4 e7e5", "2. g1f3 b8c6", "3. f1b5 ");

        choose("Watch Game", file);
        // While a game is watched, the first menu reads "Watch Game" in place of "File".
        assertEquals("Watch Game", gui.frame.getJMenuBar().getMenu(0).getText());
        press(2); // STOP the replay that starts on its own
        // BEGIN takes the board back to the start, so the history is empty.
        press(0);
        assertEquals("", moves(pool.getBoard(0)));
        press(4);
        press(4);
        assertEquals("e2e4 e7e5", moves(pool.getBoard(0)));
        press(1);
        assertEquals("e2e4", moves(pool.getBoard(0)));
        // END plays every remaining ply.
        press(5);
        assertEquals("e2e4 e7e5 g1f3 b8c6 f1b5", moves(pool.getBoard(0)));
        press(0);
        press(4);
        press(4);
        press(4);
        // Three NEXT presses leave three plies, and PLAY advances the other two without further
        // presses, so the wait polls for five.
        press(3); // PLAY goes on to the end by itself
        Gui.waitFor(() -> pool.getBoard(0).getMoveCount() == 5, 5000);

        gui.click("Exit from Watch Game");
        assertEquals("File", gui.frame.getJMenuBar().getMenu(0).getText());
    }

    @Test
    void afterWatchGameTheEnginePlaysOnForTheSideThePlayersMenuNames() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        gui = new Gui(pool, null);
        // Unlike the watched file, this one carries GameLogic and WindowData lines, and after the
        // watch ends they leave Computer Plays Black selected.
        Path file = game("versus.pgn", "[]", "[]", "", "{GameLogic false true true -1 -1 300000 300000 300000 300000 1}",
                "{WindowData 1 1 0 1 }", "", "1. e2e4 e7e5", "2. g1f3 b8c6");

        choose("Watch Game", file);
        press(2);
        press(0);
        // Three NEXT presses stop after White's g1f3, so Black is to move when the watch ends.
        press(4);
        press(4);
        press(4);
        gui.click("Exit from Watch Game");
        assertTrue(gui.item("Computer Plays Black").isSelected());
        // The game goes on from the position being watched, and the engine, playing Black, makes
        // the fourth ply.
        gui.settle(() -> pool.getBoard(0).getMoveCount() == 4, 10000);
        // Only the three replayed plies are fixed, because the engine's reply may vary.
        assertTrue(moves(pool.getBoard(0)).startsWith("e2e4 e7e5 g1f3 "), moves(pool.getBoard(0)));
        gui.move("d2", "d4");
        gui.settle(() -> pool.getBoard(0).getMoveCount() == 6, 10000);
        // After d2d4 and the engine's answer, turn 0 shows that White is to move again.
        assertEquals(0, gui.game.getTurn());
    }

    @Test
    void analyseSavedGameShowsAnAnalysisOfAMove() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        gui = new Gui(pool, null);
        Path file = game("analysed.pgn", "[]", "[]", "", "", "1. f2f3 e7e5", "2. g2g4 d8h4");

        choose("Analyse Saved Game", file);
        // A notice containing "one second" comes first, and the analysis text then names the
        // human's first move, f2f3.
        assertTrue(Gui.message("one second", 1000) != null);
        String analysis = Gui.message("Your move f2f3", 5000);
        assertTrue(analysis.contains("Best move(s) are:"), analysis);
        // STOP halts the running replay before Exit from Analyse.
        press(2);
        gui.click("Exit from Analyse");
        assertEquals("File", gui.frame.getJMenuBar().getMenu(0).getText());
    }

    @Test
    void saveGameIsRefusedWhileTheEngineThinks() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        gui = new Gui(pool, null);
        Path file = Paths.get("refused.pgn");
        Files.deleteIfExists(file);
        // A 15-minute computer clock keeps the engine thinking, and with the opening book off its
        // first move has to be searched.
        gui.click("Master, 15m on Computer Clock");
        pool.getCoordinator().setOpenBook(false);
        gui.click("Computer Plays White");
        // Save is tried only once the coordinator reports that a search is running.
        Gui.waitFor(() -> pool.getCoordinator().isSearching(), 5000);

        choose("Save Game", file);
        assertTrue(Gui.message("You can't save while computer is thinking.", 1000) != null);
        assertFalse(Files.exists(file));
        // Two Humans comes first so that New Game does not hand White's move to the engine again.
        gui.click("Two Humans");
        gui.click("New Game"); // stops the search
        assertTrue(gui.game.isIdle());
    }
}
