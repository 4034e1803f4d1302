/*
 * Checks the opening book: the engine's first moves with the book on, and the commands that build
 * ArabianKnight.book from PGN games or cut it down to the lines of a given file. The book is read
 * before each test and written back after, since the building commands overwrite it in the working
 * directory.
 */
package app.chess.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OpeningBookTest {
    private static final Path BOOK = Paths.get("ArabianKnight.book");
    private List<String> shipped;

    @BeforeEach
    void keepTheShippedBook() throws Exception {
        shipped = Files.readAllLines(BOOK);
    }

    @AfterEach
    void restoreTheShippedBook() throws Exception {
        Files.write(BOOK, shipped);
    }

    private static List<String> replies(String output) {
        // Only the four-character coordinate move after "move " is captured, in printed order, so
        // get(0) is the engine's first move.
        Matcher matcher = Pattern.compile("move ([a-h][1-8][a-h][1-8])").matcher(output);
        List<String> moves = new java.util.ArrayList<>();
        while (matcher.find()) {
            moves.add(matcher.group(1));
        }
        return moves;
    }

    @Test
    void theEnginePlaysFromTheBook() throws Exception {
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        String first = replies(PoolFixture.console(pool, "usebook on", "go", "quit")).get(0);
        assertTrue(Arrays.asList("c2c4", "d2d4", "e2e4", "g1f3").contains(first), first);
        // new starts a fresh game on the same pool, and Black's reply to e2e4 must be one of three
        // openings.
        String reply = replies(PoolFixture.console(pool, "new", "e2e4", "quit")).get(0);
        assertTrue(Arrays.asList("c7c5", "e7e5", "e7e6").contains(reply), reply);
    }

    @Test
    void booksAreMadeFromPgnGames() throws Exception {
        // Three games in SAN: a draw, a game ending in mate for Black, and a one-move game won by
        // White.
        Files.write(Paths.get("games.pgn"), Arrays.asList(
                "[Event \"one\"]", "", "1. e4 e5 2. Nf3 Nc6 3. Bb5 a6 1/2-1/2", "",
                "[Event \"mate\"]", "", "1. f3 e5 2. g4 Qh4# 0-1", "",
                "[Event \"short\"]", "", "1. e4 1-0", ""));
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        PoolFixture.console(pool, "createfullbook games.pgn");
        // The book holds coordinate moves, one line per game ending in a space; the check sign on
        // Qh4# is gone and the one-move game comes first, not in file order.
        assertEquals(Arrays.asList("e2e4 ", "e2e4 e7e5 g1f3 b8c6 f1b5 a7a6 ", "f2f3 e7e5 g2g4 d8h4 "), Files.readAllLines(BOOK));
        PoolFixture.console(pool, "createopenbook games.pgn");
        // From the same file createopenbook keeps only the game that ended 1/2-1/2.
        assertEquals(Arrays.asList("e2e4 e7e5 g1f3 b8c6 f1b5 a7a6 "), Files.readAllLines(BOOK));
    }

    @Test
    void bookproductKeepsTheLinesItsFileStarts() throws Exception {
        Files.write(Paths.get("wanted"), Arrays.asList(
                "e2e4 e7e5 g1f3 b8c6 f1b5 a7a6 b5a4 g8f6 e1g1 f8e7 f1e1 ", "g1f3 d7d5 g2g3 g8f6 f1g2 e7e6 e1g1 f8e7 "));
        SearchPool pool = PoolFixture.pool("ClassicBoard");
        PoolFixture.console(pool, "bookproduct wanted");
        // The first line comes back without its last move, f1e1, while the eight-move second line
        // is kept whole.
        assertEquals(Arrays.asList("e2e4 e7e5 g1f3 b8c6 f1b5 a7a6 b5a4 g8f6 e1g1 f8e7 ", "g1f3 d7d5 g2g3 g8f6 f1g2 e7e6 e1g1 f8e7 "),
                Files.readAllLines(BOOK));
        Files.write(Paths.get("wanted"), new byte[0]);
        // An empty file is accepted and reports a count of zero.
        assertTrue(PoolFixture.console(pool, "bookproduct wanted").contains("Passed 0"));
    }
}
