/*
 * Drives the Swing window through the Gui test helper in edit mode: pieces dragged in from the
 * palette, removed by a right click or a drag off the board, side to move, castling and en passant
 * set from menus, and each result read back as a FEN. The tests then leave editing and check which
 * side the computer takes and that play goes on from the edited position.
 */
package app.chess.ui;

import static app.chess.ui.GameWindowTest.START;
import static app.chess.ui.GameWindowTest.moves;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.chess.model.HashEntry;
import app.chess.model.PoolFixture;
import app.chess.model.SearchPool;

/** Issue 10: File > Edit Board, its menu bar and the mouse on the board. */
class EditBoardTest {
    private static final String PIECES = "PRNBQKprnbqk";
    private Gui gui;

    @AfterEach
    void closeWindow() throws Exception {
        if (gui != null) {
            gui.close();
        }
    }

    /** Drags a piece from the palette above the board onto a square. */
    void place(char piece, String square) throws Exception {
        int s = gui.px("squareSize");
        // Palette cells are half a square wide and start one square right of the board's left
        // edge; x is a cell's centre, so with squareSize 60 a knight (index 2) is picked up at
        // boardOffsetX + 60 + 60 + 15.
        int x = gui.px("boardOffsetX") + s + PIECES.indexOf(piece) * (s / 2) + s / 4;
        // The drag starts half a square above the board, in the palette row.
        gui.drag(new int[] {x, gui.px("boardTop") - s / 2}, gui.square(square));
    }

    @Test
    void anEditedPositionIsPlayedOnWithTheComputerOnTheSideNotToMove() throws Exception {
        // A second pool, never shown in the window, later checks that the computer's reply was
        // legal.
        SearchPool referee = PoolFixture.pool("ClassicBoard");
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        gui = new Gui(pool, null);
        gui.click("It's my first game");
        gui.click("Edit Board");
        assertEquals("Edit", gui.frame.getJMenuBar().getMenu(0).getText());
        gui.click("Clear Board");
        assertEquals("8/8/8/8/8/8/8/8 w - - 0 1", pool.getBoard(0).toFen());

        for (String placed : new String[] {"Ke1", "Ra1", "Pc4", "Nb1", "ke8", "rh8", "pd4", "qd1", "Ba5"}) {
            place(placed.charAt(0), placed.substring(1));
        }
        // The knight moves square to square; a right click removes the queen, a drag off the board the bishop.
        gui.move("b1", "f3");
        gui.mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, gui.square("d1"));
        gui.drag(gui.square("a5"), new int[] {gui.square("a5")[0], gui.px("boardTop") - 2});
        gui.click("Black on Move");
        gui.click("Castling Flags", "Long white castling");
        gui.click("Castling Flags", "Short black castling");
        gui.click("En Passant Capture Possibility", "C");
        // Black's d4 pawn stands beside the white pawn on c4, so c3 is a usable en passant square.
        String fen = "4k2r/8/8/8/2Pp4/5N2/8/R3K3 b Qk c3 0 1";
        assertEquals(fen, pool.getBoard(0).toFen());

        gui.click("Exit Editing");
        assertEquals("File", gui.frame.getJMenuBar().getMenu(0).getText());
        // The human plays the side to move, Black, so the computer takes White.
        assertTrue(gui.item("Computer Plays White").isSelected());
        gui.move("d4", "c3");
        // Waits up to 10000 ms for two moves: the human's capture and the computer's reply.
        gui.settle(() -> pool.getBoard(0).getMoveCount() == 2, 10000);
        assertTrue(moves(pool.getBoard(0)).startsWith("d4c3 "), moves(pool.getBoard(0)));
        assertEquals('.', pool.getBoard(0).getPiece(2, 3)); // taken en passant
        String reply = ((HashEntry) pool.getBoard(0).getMoveHistory().get(1)).move.toString();
        referee.loadPosition(fen);
        referee.makeMove(referee.getMoveGenerator(0).findMoveByName("d4c3", false));
        // The referee plays the same capture from the same FEN and must find the reply among its
        // moves.
        assertNotNull(referee.getMoveGenerator(0).findMoveByName(reply, false), reply);
    }

    @Test
    void editBoardAsksBeforeDroppingTheGameAndStartPositionRestoresTheStart() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        gui = new Gui(pool, null);
        gui.click("Two Humans");
        gui.move("e2", "e4");
        // With NO the game is kept, so editing never starts and the menu bar still begins with
        // File.
        Gui.answer = JOptionPane.NO_OPTION;
        gui.click("Edit Board");
        assertEquals("File", gui.frame.getJMenuBar().getMenu(0).getText());

        Gui.answer = JOptionPane.YES_OPTION;
        gui.click("Edit Board");
        assertEquals("Edit", gui.frame.getJMenuBar().getMenu(0).getText());
        assertTrue(gui.item("Black on Move").isSelected());
        gui.mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, gui.square("a1"));
        // A right click in the strip below the board removes nothing.
        gui.mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, new int[] {gui.square("b1")[0], gui.px("boardTop") + 8 * gui.px("squareSize") + 1});
        gui.click("Castling Flags", "Long white castling");
        // The a1 rook is gone and long white castling has been switched off.
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/1NBQKBNR b Kkq - 0 1", pool.getBoard(0).toFen());

        gui.click("Start Position");
        assertEquals(START, pool.getBoard(0).toFen());
        assertTrue(gui.item("White on Move").isSelected());
        assertTrue(gui.item("Castling Flags", "Long white castling").isSelected());
        assertTrue(gui.item("En Passant Capture Possibility", "None").isSelected());

        // White is on move, so the computer takes Black and waits for White's move.
        gui.click("Exit Editing");
        assertTrue(gui.item("Computer Plays Black").isSelected());
        gui.settle(() -> true, 10000);
        // The computer, now on Black, has not moved while White is to move.
        assertEquals(0, pool.getBoard(0).getMoveCount());
        gui.move("e2", "e4");
        gui.settle(() -> pool.getBoard(0).getMoveCount() == 2, 10000);
    }
}
