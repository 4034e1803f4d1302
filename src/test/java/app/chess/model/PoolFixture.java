/*
 * Builds a SearchPool for one board structure and processor count, and runs console sessions
 * against it with System.in and System.out swapped for byte buffers. pool writes a config, lets
 * SearchPool's constructor read it, then creates one board, move generator and evaluator per
 * processor slot and stores them, with a SearchEngine over all three arrays, in the pool's private
 * fields by reflection.
 */
package app.chess.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import main.Game;
import main.Main;
import main.RunMode;

/**
 * The one test helper that begins behind SearchPool's signature check: the constructor reads the
 * config and stops at the check, and the helper then gives the pool the boards, generators,
 * evaluators and engine that the constructor builds after it. Tests run in target/test-work, a
 * copy of the repository root's data files.
 */
public final class PoolFixture {
    static {
        try {
            // Without the basedir property the repository root is taken as two directories above
            // the working directory.
            Path root = Paths.get(System.getProperty("basedir", "../.."));
            for (String name : new String[] {"ArabianKnight.config", "ArabianKnight.book", "ArabianKnight.bench"}) {
                Files.copy(root.resolve(name), Paths.get(name), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // A failed copy makes the class fail to load, so every test that uses the fixture
            // errors out instead of running without the data files.
            throw new ExceptionInInitializerError(e);
        }
    }

    private PoolFixture() {
    }

    /** The shipped config with the given structure and processor count, written to a file. */
    public static Game config(String structure, int processors) throws Exception {
        // Plain text replacement: if the config lacks these exact lines, it is written unchanged
        // and its own settings stay in force.
        String text = new String(Files.readAllBytes(Paths.get("ArabianKnight.config")), StandardCharsets.UTF_8)
                .replace("BoardStructure = ClassicBoard", "BoardStructure = " + structure)
                .replace("LogicalProcessorsCount = Auto", "LogicalProcessorsCount = " + processors);
        // One file per structure and count, for example test-BitBoard-2.config, so pools with
        // different settings do not overwrite each other's config.
        Path file = Paths.get("test-" + structure + "-" + processors + ".config");
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return new Game(file.toString());
    }

    public static SearchPool pool(String structure) throws Exception {
        return pool(structure, 1);
    }

    public static SearchPool pool(String structure, int processors) throws Exception {
        Main.mode = RunMode.TEXT.ordinal();
        Game config = config(structure, processors);
        SearchPool pool = new SearchPool(config);
        // The arrays are sized from the static processorCount as the constructor left it, not from
        // the argument.
        int count = SearchPool.processorCount;
        Board[] boards = new Board[count];
        MoveGenerator[] generators = new MoveGenerator[count];
        Evaluator[] evaluators = new Evaluator[count];
        for (int index = 0; index < count; index++) {
            if (structure.equals("ClassicBoard")) {
                chess.PositionEvaluator evaluator = new chess.PositionEvaluator(config);
                // Only slot 0 gets true for its flag; the board takes its evaluator in the
                // constructor and the evaluator is given the board right after, so each refers to
                // the other.
                chess.ChessBoard board = new chess.ChessBoard(evaluator, config, index == 0);
                evaluator.setBoard(board);
                evaluators[index] = evaluator;
                boards[index] = board;
                generators[index] = new chess.MoveGenerator(board);
            } else if (structure.equals("ExtendedBoard")) {
                app.chess.PositionEvaluator evaluator = new app.chess.PositionEvaluator(config);
                app.chess.ChessBoard board = new app.chess.ChessBoard(evaluator, config, index == 0);
                evaluator.setPosition(board);
                evaluators[index] = evaluator;
                boards[index] = board;
                generators[index] = new app.chess.MoveGenerator(board);
            } else {
                chess.board.BitBoardEvaluator evaluator = new chess.board.BitBoardEvaluator(config);
                // BitboardPosition's constructor sets up the start position through putPiece,
                // which reads the evaluator's position tables, so the evaluator must exist before
                // the board.
                chess.board.BitboardPosition board = new chess.board.BitboardPosition(evaluator, config, index == 0);
                evaluator.setBoardState(board);
                evaluators[index] = evaluator;
                boards[index] = board;
                generators[index] = new chess.board.MoveGenerator(board);
            }
        }
        set(pool, "boards", boards);
        set(pool, "generators", generators);
        set(pool, "evaluators", evaluators);
        set(pool, "coordinator", new SearchEngine(boards, generators, evaluators, config));
        return pool;
    }

    private static void set(SearchPool pool, String name, Object value) throws Exception {
        // Fields are looked up by name on SearchPool itself; a renamed field throws
        // NoSuchFieldException and the calling test fails.
        Field field = SearchPool.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(pool, value);
    }

    /** Types the lines into main.Game.runConsole, as the console reads them, and returns what it printed. */
    public static String console(SearchPool pool, String... lines) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Main.mode = RunMode.TEXT.ordinal();
        try {
            // Lines are joined with newlines plus one at the end, so the last command is a
            // complete line too.
            System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(buffer, true));
            Game.runConsole(pool);
        } finally {
            // The real streams are restored even when runConsole throws, so later tests do not
            // print into a dead buffer.
            System.setIn(in);
            System.setOut(out);
        }
        return buffer.toString();
    }
}
