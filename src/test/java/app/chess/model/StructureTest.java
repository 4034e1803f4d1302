/*
 * Tests behaviour of single board structures: the ExtendedBoard's FEN round trip and white piece
 * count, and the form of the score that eval prints on the BitBoard structure.
 */
package app.chess.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** What one board structure does apart from the others. */
class StructureTest {

    @Test
    void extendedBoardKeepsTheEnPassantFileAndCountsOnlyPieces() throws Exception {
        // The black pawn on d4 stands beside e4, so the e3 en passant square is one Black can use.
        String fen = "rnbqkbnr/ppp1pppp/8/8/3pP3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 3";
        SearchPool pool = PoolFixture.pool("ExtendedBoard");
        PoolFixture.console(pool, "setboard " + fen, "quit");
        assertEquals(fen, pool.getBoard(0).toFen());
        pool.getBoard(0).setupStartPosition(false);
        // Sixteen is the whole white army of the start position.
        assertEquals(16, pool.getBoard(0).countPieces(0));
    }

    @Test
    void evalPrintsTheBitBoardEvaluatorsScore() throws Exception {
        SearchPool pool = PoolFixture.pool("BitBoard");
        String output = PoolFixture.console(pool, "e2e4", "eval", "quit");
        // The score must have exactly two decimals.
        assertTrue(output.matches("(?s).*Score = -?\\d+\\.\\d\\d.*"), output);
    }
}
