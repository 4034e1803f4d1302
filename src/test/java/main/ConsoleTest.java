/*
 * Plays one short console game through PoolFixture with the book off and depth 3, then checks that
 * quitting writes the user's e2e4 and the engine's reply as the last line of LastGame.pgn.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import app.chess.model.PoolFixture;
import app.chess.model.SearchPool;

class ConsoleTest {

    @Test
    void playsAMoveRepliesAndWritesTheLastGameOnQuit() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        // Removing an old file first makes sure the lines read below come from this run's quit.
        Files.deleteIfExists(Paths.get("LastGame.pgn"));

        String output = PoolFixture.console(pool, "usebook off", "depth 3", "e2e4", "quit");

        Matcher reply = Pattern.compile("move ([a-h][1-8][a-h][1-8])").matcher(output);
        assertTrue(reply.find(), output);
        List<String> pgn = Files.readAllLines(Paths.get("LastGame.pgn"));
        assertEquals("1. e2e4 " + reply.group(1), pgn.get(pgn.size() - 1));
        assertTrue(pgn.contains("[]"), pgn.toString());
    }
}
