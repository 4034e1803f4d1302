/*
 * Runs scripted console sessions through PoolFixture and checks the printed text: perft totals and
 * a mate search on every board structure, stalemate and the fifty-move rule, and a saved game read
 * back. Each check only looks for a phrase anywhere in the output.
 */
package app.chess.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** The rules of chess as each board structure plays them through the console. */
class EngineRulesTest {

    @ParameterizedTest
    @ValueSource(strings = {"ClassicBoard", "ExtendedBoard", "BitBoard"})
    void perftCountsEveryNodeVisited(String structure) throws Exception {
        SearchPool pool = PoolFixture.pool(structure);
        // The trailing space stops a longer number with the same leading digits from passing; 9323
        // is 1 + 20 + 400 + 8902, the well-known start-position counts for depths 0 to 3, so the
        // root is counted too.
        assertTrue(PoolFixture.console(pool, "perftest 3", "quit").contains("nodes 9323 "));
        String kiwipete = PoolFixture.console(pool,
                "setboard r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq -", "perftest 3", "quit");
        assertTrue(kiwipete.contains("nodes 99950 "), kiwipete);
        // c5xd6 en passant takes the d5 pawn that shields the king on b3 from the bishop on f7.
        String pinned = PoolFixture.console(pool, "setboard 8/5bk1/8/2Pp4/8/1K6/8/8 w - d6", "perftest 3", "quit");
        assertTrue(pinned.contains("nodes 849 "), pinned);
    }

    @ParameterizedTest
    @CsvSource({"ClassicBoard, 1", "ClassicBoard, 2", "ExtendedBoard, 1", "ExtendedBoard, 2", "BitBoard, 1", "BitBoard, 2"})
    void goFindsTheMateInOne(String structure, int processors) throws Exception {
        SearchPool pool = PoolFixture.pool(structure, processors);
        // Black's king on g8 is boxed in by its own f7, g7 and h7 pawns, so Ra1-a8 mates on the
        // back rank; the test runs with one and two processors.
        String output = PoolFixture.console(pool, "setboard 6k1/5ppp/8/8/8/8/5PPP/R5K1 w - -", "depth 3", "go", "quit");
        assertTrue(output.contains("move a1a8"), output);
        assertTrue(output.contains("1-0 {White mates}"), output);
    }

    @ParameterizedTest
    @ValueSource(strings = {"ClassicBoard", "ExtendedBoard", "BitBoard"})
    void stalemateAndTheFiftyMoveRuleAreDraws(String structure) throws Exception {
        SearchPool pool = PoolFixture.pool(structure);
        // After Qc7 the king on a8 is not in check, but the queen covers a7, b7 and b8.
        String stalemate = PoolFixture.console(pool, "setboard k7/8/2Q5/8/8/8/8/7K w - -", "c6c7", "quit");
        assertTrue(stalemate.contains("1/2-1/2 {Stalemate}"), stalemate);
        // The FEN sets the halfmove clock to 99, so the quiet rook move h1g1 brings it to 100.
        String fifty = PoolFixture.console(pool, "setboard k7/8/8/8/8/8/8/1R5K w - - 99 80", "depth 1", "h1g1", "quit");
        assertTrue(fifty.contains("1/2-1/2 {Draw by 50 move rule}"), fifty);
    }

    @Test
    void savedGamesHoldTheMovesAndLoadBack() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        PoolFixture.console(pool, "force", "e2e4", "e7e5", "g1f3", "savegame saved", "quit");
        List<String> lines = Files.readAllLines(Paths.get("saved.pgn"));
        assertEquals("1. e2e4 e7e5", lines.get(lines.size() - 2));
        assertEquals("2. g1f3 ", lines.get(lines.size() - 1));

        SearchPool loaded = PoolFixture.pool("ClassicBoard");
        PoolFixture.console(loaded, "loadgame saved");
        // After three moves Black is to move; the clock is 1 because Nf3 was quiet.
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2", loaded.getBoard(0).toFen());
    }
}
