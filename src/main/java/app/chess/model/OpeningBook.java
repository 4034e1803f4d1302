/*
 * Keeps an opening book as an array of WordList lines, each a list of move names by ply, and picks
 * a random continuation for a game history. loadBook reads a prepared book file. importPgn builds
 * a book from game text: it converts moves with SearchPool.parseAlgebraic against a private
 * position, filters by mate endings, length and evaluation score, then sorts and writes the
 * result. filterBook keeps only book lines that are a prefix of some line in a filter file.
 * pickBookMove narrows the entries ply by ply with searchLeft and searchRight, which assume that
 * entries in the current range are ordered by their word at that ply.
 */
package app.chess.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import chess.board.BitBoardEvaluator;
import chess.board.MoveGenerator;
import chess.board.BitboardPosition;
import main.Game;
import main.Main;

public final class OpeningBook {
    /**
     * Null until loadBook or importPgn succeeds, and pickBookMove needs it set.
     */
    private WordList[] entries;
    /**
     * Longest line seen, in words or moves; pickBookMove gives up once the history reaches it.
     */
    private int maxMoves;
    private Game context;
    private Random random;

    public OpeningBook(Game context) {
        this.random = new Random();
        this.context = context;
    }

    /**
     * Each line becomes one WordList of space-separated moves; on an exception only a failure
     * message is logged and entries keeps its previous value.
     */
    final void loadBook(String path) {
        try {
            Main.log("Loading book", false);
            ArrayList lines = new ArrayList();
            BufferedReader reader = new BufferedReader(new FileReader(path));

            String line;
            while ((line = reader.readLine()) != null) {
                String[] words;
                if ((words = line.split(" ")).length > this.maxMoves) {
                    this.maxMoves = words.length;
                }

                lines.add(new WordList(words));
            }

            reader.close();
            Main.log("" + lines.size() + " entries loaded", false);
            Main.log("", false);
            this.entries = new WordList[lines.size()];
            lines.toArray(this.entries);
            // Sorting is what lets pickBookMove narrow by binary search.
            Arrays.sort(this.entries);
        } catch (Exception e) {
            Main.logMessage("Loading book FAILED", true, true);
            Main.logMessage("", true, false);
        }

    }

    /**
     * Reads games whose move text follows tag and comment lines, keeps or skips each, then sorts
     * the kept games and writes them to the book file; keepAll turns off every filter.
     */
    public final void importPgn(String path, boolean keepAll) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            Main.log("Loading book", false);
            ArrayList games = new ArrayList();
            BitBoardEvaluator evaluator = new BitBoardEvaluator(this.context);
            Board board = new BitboardPosition(evaluator, this.context, false);
            evaluator.setBoardState((BitboardPosition) board);
            MoveGenerator generator = new MoveGenerator((BitboardPosition) board);
            int skipped = 0;

            String line;
            while ((line = reader.readLine()) != null) {
                // A non-blank line that is not a tag or comment starts a game's move text.
                if (line.length() != 0 && line.charAt(0) != '[' && line.charAt(0) != '{') {
                    // Join the move text lines of one game up to the next blank line.
                    String next;
                    // Joins the following lines with single spaces until a blank line or end of
                    // file.
                    while ((next = reader.readLine()) != null && next.length() != 0) {
                        if (line.charAt(line.length() - 1) != ' ') {
                            line = line + " ";
                        }

                        line = line + next;
                    }

                    String[] words;
                    // Single-word games are dropped without counting as skipped.
                    if ((words = line.split(" ")).length > 1) {
                        int last = words.length - 1;
                        // A trailing result token is removed so only numbers and moves remain.
                        if (words[last].equals("1-0") || words[last].equals("0-1") || words[last].equals("1/2-1/2")) {
                            String[] trimmed = new String[words.length - 1];
                            System.arraycopy(words, 0, trimmed, 0, trimmed.length);
                            words = trimmed;
                        }

                        String lastWord;
                        // A game ending in mate is skipped unless keepAll, which instead strips
                        // the '#'.
                        if ((lastWord = words[words.length - 1]).charAt(lastWord.length() - 1) == '#') {
                            if (!keepAll) {
                                ++skipped;
                                continue;
                            }

                            lastWord = lastWord.substring(0, lastWord.length() - 1);
                            words[words.length - 1] = lastWord;
                        }

                        // Every third word is a move number.
                        int moveCount = words.length / 3 << 1;
                        // With five words such as "1. e4 e5 2. Nf3", 5/3 = 1 gives 2 moves and the
                        // remainder 2 adds a third.
                        if (words.length % 3 > 1) {
                            ++moveCount;
                        }

                        if (!keepAll && moveCount <= 1) {
                            ++skipped;
                            continue;
                        }

                        if (moveCount > this.maxMoves) {
                            this.maxMoves = moveCount;
                        }

                        // Move words are those whose index is not a multiple of three; a null
                        // parse logs the word and line and ends the process.
                        board.setupStartPosition(false);
                        String[] moves = new String[moveCount];
                        int moveIndex = 0;

                        for (int wordIndex = 0; wordIndex < words.length; ++wordIndex) {
                            if (wordIndex % 3 != 0) {
                                moves[moveIndex] = SearchPool.parseAlgebraic(board, generator, words[wordIndex], true);
                                if (moves[moveIndex] == null) {
                                    Main.logMessage("Parsing book FAILED at word " + words[wordIndex], true, true);
                                    Main.logMessage(line, true, true);
                                    System.exit(-1);
                                }

                                ++moveIndex;
                            }
                        }

                        if (keepAll) {
                            games.add(new WordList(moves));
                        } else {
                            int score;
                            // Beyond 100 either way the game is skipped, within 50 it is kept, and
                            // in between only equal material keeps it, e.g. a score of 75 with
                            // equal material is kept.
                            if ((score = evaluator.evaluateFullWindow(0)) < -100 || score > 100) {
                                ++skipped;
                                continue;
                            }

                            if (score >= -50 && score <= 50) {
                                games.add(new WordList(moves));
                            } else {
                                if (board.getMaterial(0) != board.getMaterial(1)) {
                                    ++skipped;
                                    continue;
                                }

                                games.add(new WordList(moves));
                            }
                        }

                        // Progress is printed each time the kept count reaches a multiple of 100.
                        if (games.size() % 100 == 0) {
                            System.out.println("" + games.size());
                        }
                    }
                }
            }

            Main.log("" + games.size() + " entries loaded and " + skipped + " skipped", false);
            Main.log("", false);
            // The sorted games replace entries and overwrite the book file, one joinWords line per
            // game.
            this.entries = new WordList[games.size()];
            games.toArray(this.entries);
            Arrays.sort(this.entries);
            try (BufferedWriter writer = new BufferedWriter(new FileWriter("ArabianKnight.book"))) {
                for (int index = 0; index < this.entries.length; ++index) {
                    String text = this.entries[index].joinWords();
                    writer.write(text, 0, text.length());
                    writer.newLine();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rewrites the book file with only the lines that are a prefix of some line in the file at
     * path.
     */
    public static void filterBook(String path) {
        ArrayList bookLines = new ArrayList();
        ArrayList filterLines = new ArrayList();

        try {
            BufferedReader reader = new BufferedReader(new FileReader("ArabianKnight.book"));

            String line;
            while ((line = reader.readLine()) != null) {
                bookLines.add(line);
            }

            reader.close();
            reader = new BufferedReader(new FileReader(path));

            while ((line = reader.readLine()) != null) {
                filterLines.add(line);
            }

            reader.close();
            // Filter lines are sorted for searchSorted.
            String[] sortedFilter = new String[filterLines.size()];
            filterLines.toArray(sortedFilter);
            Arrays.sort(sortedFilter);
            // Opened only after both files were read in full, because it truncates the book being
            // filtered.
            BufferedWriter writer = new BufferedWriter(new FileWriter("ArabianKnight.book"));
            int passed = 0;

            for (int index = 0; index < bookLines.size(); ++index) {
                if (index % 100 == 0) {
                    System.out.println("" + index + "/" + bookLines.size());
                }

                String entry = (String) bookLines.get(index);
                // A book line passes when some filter line begins with that whole line; an empty
                // filter passes none.
                if (!filterLines.isEmpty() && searchSorted(sortedFilter, entry, 0, filterLines.size() - 1) >= 0) {
                    ++passed;
                    writer.write(entry, 0, entry.length());
                    writer.newLine();
                }
            }

            System.out.println("Passed " + passed);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Binary search comparing the key with each line cut to the key's length.
    private static int searchSorted(String[] lines, String key, int low, int high) {
        // low and high are inclusive and middle stays in the new range, so the loop ends only
        // through the check of the last one or two entries; e.g. key "e4 e5" matches the line "e4
        // e5 Nf3" once that is cut.
        while (true) {
            if (high - low <= 1) {
                String candidate;
                if ((candidate = lines[low]).length() > key.length()) {
                    candidate = candidate.substring(0, key.length());
                }

                if (key.compareTo(candidate) == 0) {
                    return low;
                }

                if ((candidate = lines[high]).length() > key.length()) {
                    candidate = candidate.substring(0, key.length());
                }

                if (key.compareTo(candidate) == 0) {
                    return high;
                }

                return -1;
            }

            int middle = (low + high) / 2;
            String candidate;
            if ((candidate = lines[middle]).length() > key.length()) {
                candidate = candidate.substring(0, key.length());
            }

            int comparison;
            if ((comparison = key.compareTo(candidate)) == 0) {
                return middle;
            }

            if (comparison > 0) {
                low = middle;
            } else {
                high = middle;
            }
        }
    }

    // Finds the first entry in the range whose move at the given ply equals the key.
    private int searchLeft(String move, int ply, int low, int high) {
        // The <= test moves high onto equal entries, so the leftmost match survives; entries too
        // short for ply move low up. Returns -1 when neither remaining end matches.
        while (true) {
            if (high - low <= 1) {
                String[] words = this.entries[low].words;
                if (ply < words.length && words[ply].equals(move)) {
                    return low;
                }

                words = this.entries[high].words;
                if (ply < words.length && words[ply].equals(move)) {
                    return high;
                }

                return -1;
            }

            int middle = (low + high) / 2;
            String[] words = this.entries[middle].words;
            if (ply < words.length && move.compareTo(words[ply]) <= 0) {
                high = middle;
                continue;
            }

            low = middle;
        }
    }

    // Finds the last entry in the range whose move at the given ply equals the key.
    private int searchRight(String move, int ply, int low, int high) {
        // Mirror of searchLeft: the strict < keeps equal entries on the low side and high is
        // checked first, giving the rightmost match.
        while (true) {
            if (high - low <= 1) {
                String[] words = this.entries[high].words;
                if (ply < words.length && words[ply].equals(move)) {
                    return high;
                }

                words = this.entries[low].words;
                if (ply < words.length && words[ply].equals(move)) {
                    return low;
                }

                return -1;
            }

            int middle = (low + high) / 2;
            String[] words = this.entries[middle].words;
            if (ply < words.length && move.compareTo(words[ply]) < 0) {
                high = middle;
                continue;
            }

            low = middle;
        }
    }

    /**
     * Returns the next ply's move from a random line that agrees with every move in history, or
     * null when the history reaches maxMoves, no line matches, or the chosen line ends there.
     */
    public final String pickBookMove(ArrayList history) {
        if (history.size() >= this.maxMoves) {
            return null;
        }

        int ply = 0;
        int low = 0;
        int high = this.entries.length - 1;
        // Narrow the range to the lines that follow the moves played so far.
        for (; ply < history.size(); ++ply) {
            if ((low = this.searchLeft(((HashEntry) history.get(ply)).move.toString(), ply, low, high)) == -1) {
                return null;
            }

            // Searching from the new low shrinks the range further, so after both calls low to
            // high is the block whose word at ply equals this move.
            if ((high = this.searchRight(((HashEntry) history.get(ply)).move.toString(), ply, low, high)) == -1) {
                return null;
            }
        }

        // Covers low to high inclusive, e.g. 4 to 6 picks 4, 5 or 6 with equal chance.
        int pick = this.random.nextInt(high - low + 1) + low;
        if (ply < this.entries[pick].words.length) {
            return this.entries[pick].words[ply];
        }

        return null;
    }
}
