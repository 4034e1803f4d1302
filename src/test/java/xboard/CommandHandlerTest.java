/*
 * Feeds scripted command lists to the console through PoolFixture.console and checks the printed
 * text, the pool's first board as FEN, and the coordinator engine's settings. Console calls inside
 * one test share the pool, so board and engine state carry over from one call to the next, and
 * their order matters. Some tests also capture System.out or write and read files in the working
 * directory.
 */
package xboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.chess.model.Board;
import app.chess.model.PoolFixture;
import app.chess.model.SearchEngine;
import app.chess.model.SearchPool;

/** Each group of console and xboard commands, typed into main.Game.runConsole. */
class CommandHandlerTest {

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so a match at the very end still
     * counts: "a move b move " split on "move " gives "a ", "b " and "", so 2. Pattern.quote makes
     * the part literal rather than a regex.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void playCommandsMoveTakeBackAndRestart() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        Board board = pool.getBoard(0);
        // The two "move " lines counted below come from the engine's reply to the first e2e4 and
        // from go silent, and after undo one move is left on the board.
        String output = PoolFixture.console(pool, "usebook off", "depth 2", "e2e4", "remove", "force", "e2e4", "go silent", "undo");
        assertEquals(2, count(output, "move "), output);
        assertEquals(1, board.getMoveCount());
        assertTrue(output.contains("4 . . . . P . . . "), output);

        // This call continues on the board left by the call above, and new must restore the start
        // position whatever came before.
        output = PoolFixture.console(pool, "print", "e2e5", "takeback", "d2d4", "new", "exit");
        assertTrue(output.contains("pB e0 cf15"), output);
        assertEquals(1, count(output, "Unknown command"), output);
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", board.toFen());
    }

    @Test
    void positionCommandsSetUpTheBoard() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        Board board = pool.getBoard(0);
        // After the bare setfield e4 the queen is still on e4, and exactly one command in this
        // list is reported unknown.
        String output = PoolFixture.console(pool, "clearboard", "setfield e4Q", "setfield e1K", "setfield e8k", "setfield e4",
                "setplayer b", "setcastlingflags 0", "setenpassant 3");
        assertTrue(output.contains("8 . . . . . . . . "), output);
        assertEquals(1, count(output, "Unknown command"), output);
        assertEquals("4k3/8/8/8/4Q3/8/8/4K3 b - d3 0 1", board.toFen());

        // The loaded position overrides the castling flags set just before it, since the FEN shows
        // no castling rights.
        PoolFixture.console(pool, "setplayer w", "setcastlingflags 5", "loadboard 2");
        assertEquals("6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - 0 1", board.toFen());
        PoolFixture.console(pool, "loadboard ArabianKnight.bench 1");
        assertEquals("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1", board.toFen());
    }

    @Test
    void engineSettingsChangeTheLevelAndPondering() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        SearchEngine engine = pool.getCoordinator();
        PoolFixture.console(pool, "sd 3", "levelmode time", "depth 5", "quiescencesearch off", "usebook off");
        assertEquals(5, engine.getLevelDepth());
        assertEquals(3, engine.getLevelMode());
        assertFalse(engine.isQuiescenceSearch());
        assertFalse(engine.isOpenBook());

        // levelmode depth sent before level leaves the mode at 3. The 5:30 becomes 330000 ms, and
        // time 6000, counted in xboard centiseconds, becomes a budget of 60000 ms.
        PoolFixture.console(pool, "levelmode depth", "level 40 5:30 2", "time 6000", "quiescencesearch on", "usebook on");
        assertEquals(3, engine.getLevelMode());
        assertEquals(330000, engine.getLevelTime());
        assertEquals(60000, engine.getTimeBudget());
        assertTrue(engine.isQuiescenceSearch());
        assertTrue(engine.isOpenBook());
        // Here levelmode depth comes last, and the mode then reads 2.
        PoolFixture.console(pool, "st 40 1 0", "levelmode depth");
        assertEquals(60000, engine.getLevelTime());
        assertEquals(2, engine.getLevelMode());

        // "hard" ponders on the reply position after the engine's move, "easy" does not.
        assertTrue(ponderOutput(pool, "hard").matches("(?s).*\\n ?\\d+ +-?\\d+ +\\d+ +\\d+ .*"));
        assertFalse(ponderOutput(pool, "easy").matches("(?s).*\\n ?\\d+ +-?\\d+ +\\d+ +\\d+ .*"));
    }

    /** What the console and the engine print after the engine's reply, until half a second later. */
    private static String ponderOutput(SearchPool pool, String mode) throws Exception {
        // The old stream is kept so the finally block can restore it even if the console call or
        // the sleep throws, and later tests do not print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        String output;
        try {
            output = PoolFixture.console(pool, "new", "usebook off", "depth 1", mode, "e2e4");
            // Pondering output can arrive after the console call returns, so the redirect stays in
            // place for half a second to catch it.
            Thread.sleep(500);
        } finally {
            System.setOut(out);
        }
        PoolFixture.console(pool, "new");
        output = output + buffer;
        // Cutting at the first "move " keeps only what follows the engine's reply. If no reply was
        // printed, indexOf returns -1 and substring throws.
        return output.substring(output.indexOf("move "));
    }

    @Test
    void analysisCommandsReportMovesAndScores() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        String output = PoolFixture.console(pool, "usebook off", "depth 2", "hint", "hint full", "eval", "debugpath 2", "tableinfo", "draw");
        assertTrue(output.matches("(?s).*Hint: [a-h][1-8][a-h][1-8].*"), output);
        assertTrue(output.contains("Best move(s) are:"), output);
        assertTrue(output.contains("Score = 0.00"), output);
        assertTrue(output.matches("(?s).*debug path: [a-h][1-8][a-h][1-8] [a-h][1-8][a-h][1-8] .*"), output);
        assertTrue(output.matches("(?s).*transposition table used space: [1-9]\\d* of 262144.*"), output);
        assertFalse(output.contains("offer draw"), output);
        // The offer appears only after setboard replaces the start position on the same pool.
        assertTrue(PoolFixture.console(pool, "setboard 4k3/8/8/8/8/8/8/Q3K3 w - -", "draw").contains("offer draw"));
        // The path ends at the mate, and the board is back where it was.
        String mate = PoolFixture.console(pool, "setboard 6k1/5ppp/8/8/8/8/5PPP/R5K1 w - -", "debugpath 3");
        assertTrue(mate.contains("debug path: a1a8 \n"), mate);
        assertEquals("6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - 0 1", pool.getBoard(0).toFen());
        // The lines of a full hint are searched outside the game's clock.
        PoolFixture.console(pool, "new", "level 0 5 2", "hint full");
        assertEquals(300000, pool.getCoordinator().getTimeBudget());
    }

    @Test
    void measurementCommandsCountAndSolve() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        assertTrue(PoolFixture.console(pool, "generatortest 100").matches("(?s).*\\n\\d+ms\\n.*"));
        assertTrue(PoolFixture.console(pool, "treetest 2").contains("nodes 421 "));
        // The epdtest commands take the file name without ".epd" and write their numbered listing
        // to a file named epdtest.
        Files.write(Paths.get("mates.epd"), ("6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - bm Ra8;\n"
                + "r1bqkbnr/pppp1ppp/2n5/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR w KQkq - bm Qxf7+;\n"
                + "k7/8/1K6/8/8/8/8/7R w - - bm Rh8#;\n").getBytes());
        assertTrue(PoolFixture.console(pool, "epdtest mates").contains("Passed 3-3/3"));
        List<String> written = Files.readAllLines(Paths.get("epdtest"));
        assertEquals("2. r1bqkbnr/pppp1ppp/2n5/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR w KQkq - bm Qxf7+", written.get(1));
        // Deleting the listing makes the comparison below show that epdtestfull wrote the same
        // lines again.
        Files.delete(Paths.get("epdtest"));
        PoolFixture.console(pool, "epdtestfull mates");
        assertEquals(written, Files.readAllLines(Paths.get("epdtest")));

        // The engine mates with Ra8 and never lists Kf1: the full test stops at the level depth.
        Files.write(Paths.get("unsolved.epd"), "6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - bm Kf1;\n".getBytes());
        // The timeout makes the test fail rather than hang if the full test keeps searching for a
        // move it never finds.
        String full = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> PoolFixture.console(pool, "depth 3", "epdtestfull unsolved"));
        assertTrue(full.contains("Failed: 6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - bm Kf1"), full);
        assertEquals(List.of("1. 6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - bm Kf1"), Files.readAllLines(Paths.get("epdtest")));
    }

    @Test
    void xboardProtocolAnswers() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        String output = PoolFixture.console(pool, "xboard", "protover 2", "accepted setboard", "rejected", "random", "?", "result 1-0",
                "name someone", "rating 1 2", "computer", "post", "nopost", "otim 100", "ping 7", "usebook off", "sd 1", "e2e4", "foo");
        // The xboard command changes the static main.Main.mode, which outlives this test, so it is
        // set back to text mode right after the call.
        main.Main.mode = main.RunMode.TEXT.ordinal();
        assertTrue(output.contains("feature setboard=1\nfeature time=1\nfeature analyze=0\nfeature done=1\n"), output);
        assertTrue(output.contains("pong 7\n"), output);
        assertTrue(output.matches("(?s).*move [a-h][1-8][a-h][1-8]\\n.*"), output);
        // Once xboard mode is on, no board rows may be printed after the pong.
        assertFalse(output.substring(output.indexOf("pong 7")).contains("8 r n b"), output);
        assertEquals(1, count(output, "Unknown command"), output);
    }
}
