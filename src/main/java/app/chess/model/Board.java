/*
 * Holds the colour-independent state of a chess position and leaves piece storage, move making and
 * attack tests to subclasses. That state is the side to move, castling bits, en passant file,
 * per-colour material and pawn counts, a hash kept with XOR keys, a history of HashEntry moves,
 * and a byte table of repetition counters indexed by low hash bits. A position is built by
 * clearBoard followed by setPiece calls, reached from loadFen, setupStartPosition or loadBoard.
 * Changes to side or castling XOR the old key out of the hash and the new one in, then restart the
 * repetition counters and rebuild the cached FEN. saveGame writes the history as numbered move
 * lines, and loadGame replays them through makeMove. Construction reads capture and promotion
 * ordering tables from the Game configuration.
 */
package app.chess.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import main.Game;
import main.Main;

/**
 * Subclasses supply squares, moves and attack tests; the final methods here keep hash, side,
 * castling bits, draw flag and history consistent around them.
 */
public abstract class Board {
    /**
     * Colour indices 0 (written "w" in FEN) and 1; switchSide swaps them and setSideToMove derives
     * opponent from sideToMove.
     */
    public int sideToMove;
    public int opponent;
    /**
     * Four-bit castling mask, 15 for all rights; it also indexes castlingKeys, so that array must
     * cover 0 to 15.
     */
    public int castlingRights;
    /**
     * -1 means no en passant file; 0 to 7 map to files a to h in loadFen and toFen.
     */
    public int enPassantFile;
    public boolean whiteCastled;
    public boolean blackCastled;
    /**
     * King square per colour, -1 after clearBoard until a king is placed; isInCheck passes the
     * mover's entry to isAttacked.
     */
    public int[] kingSquares;
    /**
     * Indexed by piece type as the constructor rows show: 1 pawn, 2 knight, 3 bishop, 4 rook, 5
     * queen, 6 king, 0 unused; the king counts 0 here and 120 in pieceValuesWithKing.
     */
    public static final int[] pieceValues = new int[]{0, 1, 3, 3, 5, 9, 0};
    public static int[] pieceValuesWithKing = new int[]{0, 1, 3, 3, 5, 9, 120};
    /**
     * Gain from promoting to each type: for indices 2 to 5 the entry is that piece's value minus
     * the pawn's 1, e.g. queen 9 - 1 = 8.
     */
    public static int[] promotionGains = new int[]{0, 0, 2, 2, 4, 8, 120};
    /**
     * Capture ordering scores as [attacker][victim]; only rows 1 to 6 and columns 1 to 5 are
     * filled from configuration, so king victims, index 0 and index 7 stay 0.
     */
    public int[][] moveOrderingTakes;
    /**
     * Promotion ordering score by promoted piece type, filled at indices 1 to 5.
     */
    public int[] moveOrderingPromotion;
    /**
     * Per-colour totals; irreversibleMoveMade reads material and pawnCount to detect bare
     * positions.
     */
    public int[] material;
    public int[] pawnCount;
    public int[] positionScore;
    /**
     * One HashEntry per move made since the position was set; its size plus plyOffset gives the
     * FEN move number.
     */
    protected ArrayList moveHistory;
    /**
     * When false, saveGame writes the cached fen as a FEN tag so the game can be replayed from
     * that position.
     */
    protected boolean isStandardStart;
    /**
     * Plies played before the history began, derived from a FEN move number and side to move.
     */
    protected int plyOffset;
    /**
     * Cached FEN that saveGame writes; null right after clearBoard.
     */
    protected String fen;
    public int halfMoveClock;
    public int quietMoves;
    /**
     * Draw flag and its cause; irreversibleMoveMade sets reason 1, while resetDrawFlags and
     * clearBoard clear the flag.
     */
    protected boolean drawn;
    protected int drawReason;
    protected long[][][] zobristPieces;
    protected long[] sideKeys;
    protected long[] castlingKeys;
    protected long[] enPassantKeys;
    public long hash;
    /**
     * One byte counter per slot, indexed by the hash ANDed with length-1; the setters that rewrite
     * the position zero it and count only the current hash.
     */
    protected byte[] repetitionTable;

    /**
     * Starts with white to move, all castling rights and no en passant file, then loads the
     * ordering tables from configuration and logs them as grids.
     */
    public Board(Game game) {
        this.sideToMove = 0;
        this.opponent = 1;
        this.castlingRights = 15;
        this.enPassantFile = -1;
        this.kingSquares = new int[2];
        this.moveOrderingTakes = new int[8][8];
        this.moveOrderingPromotion = new int[8];
        this.material = new int[2];
        this.pawnCount = new int[2];
        this.positionScore = new int[2];
        this.moveHistory = new ArrayList();
        this.isStandardStart = true;
        // Each configured array supplies five scores copied to columns 1 to 5 of its attacker row;
        // an array shorter than five makes arraycopy throw and construction fail.
        System.arraycopy(game.getIntArray("MoveOrdering.PawnTakes"), 0, this.moveOrderingTakes[1], 1, 5);
        System.arraycopy(game.getIntArray("MoveOrdering.KnightTakes"), 0, this.moveOrderingTakes[2], 1, 5);
        System.arraycopy(game.getIntArray("MoveOrdering.BishopTakes"), 0, this.moveOrderingTakes[3], 1, 5);
        System.arraycopy(game.getIntArray("MoveOrdering.RookTakes"), 0, this.moveOrderingTakes[4], 1, 5);
        System.arraycopy(game.getIntArray("MoveOrdering.QuenTakes"), 0, this.moveOrderingTakes[5], 1, 5);
        System.arraycopy(game.getIntArray("MoveOrdering.KingTakes"), 0, this.moveOrderingTakes[6], 1, 5);
        System.arraycopy(game.getIntArray("MoveOrdering.PawnNomination"), 0, this.moveOrderingPromotion, 1, 5);
        Main.log("MoveOrdering.Takes:", false);

        // Prints the table one attacker row per line, including the all-zero rows 0 and 7.
        for (int attacker = 0; attacker < this.moveOrderingTakes.length; ++attacker) {
            for (int victim = 0; victim < this.moveOrderingTakes[attacker].length; ++victim) {
                Main.print(this.moveOrderingTakes[attacker][victim] + " ");
            }

            Main.log("", false);
        }

        Main.log("", false);
        Main.log("MoveOrdering.Nomination:", false);

        for (int piece = 0; piece < this.moveOrderingPromotion.length; ++piece) {
            Main.print(this.moveOrderingPromotion[piece] + " ");
        }

        Main.log("", false);
        Main.log("", false);
        // Size is shared between search threads and capped at 2^30 slots.
        this.repetitionTable = new byte[Math.min(SearchEngine.computeTranspositionSize(game) / SearchPool.processorCount << 2, Integer.highestOneBit(Integer.MAX_VALUE))];
        Main.log("", false);
    }

    /**
     * Applies the move. loadGame replays games with it, and leavesKingInCheck pairs it with unmakeMove.
     */
    public abstract HashEntry makeMove(Move move);

    public abstract void unmakeMove();

    public abstract boolean isAttacked(int square);

    public abstract boolean isCheckAfter(HashEntry entry);

    public abstract boolean isIllegal(boolean inCheck, Move move);

    /**
     * True when the side to move's king, as tracked in kingSquares, is attacked.
     */
    public final boolean isInCheck() {
        return this.isAttacked(this.kingSquares[this.sideToMove]);
    }

    /**
     * Applies the move and swaps back to the mover so the mover's own king is tested. It swaps
     * again before unmakeMove so unmakeMove sees the position exactly as the move left it. True means
     * the move leaves that king attacked.
     */
    public final boolean leavesKingInCheck(Move move) {
        this.makeMove(move);
        this.switchSide();
        boolean attacked = this.isAttacked(this.kingSquares[this.sideToMove]);
        this.switchSide();
        this.unmakeMove();
        return attacked;
    }

    public final void resetDrawFlags() {
        this.drawn = false;
    }

    public final boolean isDraw() {
        return this.drawn;
    }

    public final int getDrawReason() {
        return this.drawReason;
    }

    /**
     * The old side key is XORed out before the swap and the new one in after, so two calls restore
     * both side and hash exactly, which leavesKingInCheck relies on.
     */
    public final void switchSide() {
        this.hash ^= this.sideKeys[this.sideToMove];
        int previousSide = this.sideToMove;
        this.sideToMove = this.opponent;
        this.opponent = previousSide;
        this.hash ^= this.sideKeys[this.sideToMove];
    }

    /**
     * newSide is expected to be 0 or 1; any other value still sets opponent to 0. Every byte
     * counter is cleared and only the current hash slot is counted, then the cached FEN is
     * rebuilt.
     */
    public final void setSideToMove(int newSide) {
        this.hash ^= this.sideKeys[this.sideToMove];
        this.sideToMove = newSide;
        if (this.sideToMove == 0) {
            this.opponent = 1;
        } else {
            this.opponent = 0;
        }

        this.hash ^= this.sideKeys[this.sideToMove];
        Arrays.fill(this.repetitionTable, (byte) 0);
        // The int cast keeps the low 32 bits and the AND with length-1 keeps the index in range,
        // so the current position starts with a count of one.
        int slot = (int) this.hash & this.repetitionTable.length - 1;
        this.repetitionTable[slot]++;
        this.fen = this.toFen();
    }

    public final int getSideToMove() {
        return this.sideToMove;
    }

    public final int getCastlingFlags() {
        return this.castlingRights;
    }

    /**
     * XORs out the old mask's key and in the new one; like setSideToMove it then restarts the
     * repetition counters and rebuilds the cached FEN.
     */
    public final void setCastling(int newCastling) {
        this.hash ^= this.castlingKeys[this.castlingRights];
        this.castlingRights = newCastling;
        this.hash ^= this.castlingKeys[this.castlingRights];
        Arrays.fill(this.repetitionTable, (byte) 0);
        int slot = (int) this.hash & this.repetitionTable.length - 1;
        this.repetitionTable[slot]++;
        this.fen = this.toFen();
    }

    public abstract int getEnPassantFile();

    public abstract void setEnPassantFile(int file);

    /**
     * Plies made since the position was last set, not counting plyOffset.
     */
    public final int getMoveCount() {
        return this.moveHistory.size();
    }

    /**
     * ArrayList.clone is shallow: callers may change the list, but the HashEntry objects are the
     * board's own.
     */
    public final ArrayList getMoveHistory() {
        return (ArrayList) this.moveHistory.clone();
    }

    /**
     * Null when no move has been made.
     */
    public final HashEntry getLastMove() {
        return this.moveHistory.size() > 0 ? (HashEntry) this.moveHistory.get(this.moveHistory.size() - 1) : null;
    }

    public final int getPlyOffset() {
        return this.plyOffset;
    }

    /**
     * Flags a draw for reason 1 when no pawns remain and each side's material is at most 3, e.g.
     * material 3 against 0 with both pawn counts 0.
     */
    protected final void irreversibleMoveMade() {
        if (this.pawnCount[0] == 0 && this.pawnCount[1] == 0 && this.material[0] <= 3 && this.material[1] <= 3) {
            this.drawn = true;
            this.drawReason = 1;
        }
    }

    /**
     * Resets through clearBoard, then reads space-separated FEN fields; each field after piece
     * placement is optional, and parsing stops at the first one missing.
     */
    public final void loadFen(String fenText) {
        Main.logMessage("setBoardFromFen " + fenText, false, false);
        Main.logMessage("", false, false);
        this.clearBoard(false);
        String[] fields = fenText.split(" ");
        String[] ranks = fields[0].split("/");

        int rank;
        int file;
        char symbol;
        int emptyCount;
        // ranks[0] describes rank index 7, so the text is walked from the top rank down; a digit
        // writes that many '.' squares, e.g. "3p4" gives three empties, a pawn on file 3 and four
        // empties.
        for (rank = 7; rank >= 0; --rank) {
            file = 0;

            for (int charIndex = 0; charIndex < ranks[7 - rank].length(); ++charIndex) {
                if ((symbol = ranks[7 - rank].charAt(charIndex)) >= '0' && symbol <= '9') {
                    emptyCount = symbol - '0';

                    for (int empty = 0; empty < emptyCount; ++empty) {
                        this.setPiece(file, rank, '.', false);
                        ++file;
                    }
                } else {
                    this.setPiece(file, rank, symbol, false);
                    ++file;
                }
            }
        }

        // A side field other than w or b leaves white to move, as set by clearBoard.
        if (fields.length > 1) {
            if (fields[1].equals("w")) {
                this.setSideToMove(0);
            }

            if (fields[1].equals("b")) {
                this.setSideToMove(1);
            }

            if (fields.length > 2) {
                // Letters add their bits and '-' adds nothing, so "KQk" gives 1+2+4 = 7.
                char[] castlingChars = fields[2].toCharArray();
                // Castling rights as bits: K=1, Q=2, k=4, q=8.
                int castlingMask = 0;

                for (int index = 0; index < castlingChars.length; ++index) {
                    switch (castlingChars[index]) {
                        case 'K':
                            ++castlingMask;
                            break;
                        case 'Q':
                            castlingMask += 2;
                            break;
                        case 'k':
                            castlingMask += 4;
                            break;
                        case 'q':
                            castlingMask += 8;
                    }
                }

                this.setCastling(castlingMask);
                // Only the file letter is read and the rank digit is ignored; '-' leaves no en
                // passant file.
                if (fields.length > 3 && (symbol = fields[3].charAt(0)) >= 'a' && symbol <= 'h') {
                    this.setEnPassantFile(symbol - 'a');
                }

                if (fields.length > 4) {
                    this.halfMoveClock = Integer.parseInt(fields[4]);
                    if (fields.length > 5) {
                        // Converts the full-move number to plies before the history, e.g. move 10
                        // with black to move gives 2*9+1 = 19, and toFen turns 19 back into 19/2+1
                        // = 10.
                        this.plyOffset = 2 * (Integer.parseInt(fields[5]) - 1) + (this.sideToMove == 1 ? 1 : 0);
                        // The text is cached only when all six fields exist; otherwise fen keeps
                        // what the last setSideToMove or setCastling call built, or null if only
                        // the piece field was given.
                        this.fen = fenText;
                    }
                }
            }
        }
    }

    /**
     * Builds the six FEN fields from getPiece and the state fields, ranks from top to bottom.
     */
    public final String toFen() {
        String result = new String();

        char piece;
        int emptyCount;
        for (int rank = 7; rank >= 0; --rank) {
            emptyCount = 0;

            for (int file = 0; file < 8; ++file) {
                // Empty squares are counted, and the run is written as a digit before the next
                // piece or at the rank's end.
                if ((piece = this.getPiece(file, rank)) == '.') {
                    ++emptyCount;
                } else {
                    if (emptyCount > 0) {
                        result = result + emptyCount;
                        emptyCount = 0;
                    }

                    result = result + piece;
                }
            }

            if (emptyCount > 0) {
                result = result + emptyCount;
            }

            if (rank > 0) {
                result = result + '/';
            }
        }

        result = result + ' ';
        if (this.sideToMove == 0) {
            result = result + "w ";
        } else {
            result = result + "b ";
        }

        if ((this.castlingRights & 1) > 0) {
            result = result + 'K';
        }

        if ((this.castlingRights & 2) > 0) {
            result = result + 'Q';
        }

        if ((this.castlingRights & 4) > 0) {
            result = result + 'k';
        }

        if ((this.castlingRights & 8) > 0) {
            result = result + 'q';
        }

        if (this.castlingRights == 0) {
            result = result + '-';
        }

        result = result + ' ';
        int epFile;
        // The en passant target lies on rank 6 when white is to move and rank 3 when black is, so
        // file 4 with white to move gives "e6".
        if ((epFile = this.getEnPassantFile()) < 0) {
            result = result + "- ";
        } else {
            result = result + (char) (epFile + 'a');
            if (this.sideToMove == 0) {
                result = result + '6';
            } else {
                result = result + '3';
            }

            result = result + ' ';
        }

        result = result + this.halfMoveClock + ' ';
        // Full-move number from total plies, e.g. plyOffset 19 plus one move gives 20/2+1 = 11.
        result = result + ((this.moveHistory.size() + this.plyOffset) / 2 + 1);
        return result;
    }

    /**
     * clearBoard runs first because it resets castling and isStandardStart, which are set again
     * afterwards; white pieces go on rank 0 in uppercase and black on rank 7 in lowercase.
     */
    public final void setupStartPosition(boolean log) {
        if (log) {
            Main.logMessage("newgame", false, false);
            Main.logMessage("", false, false);
        }

        this.clearBoard(false);
        this.setCastling(15);
        this.setPiece(0, 0, 'R', false);
        this.setPiece(1, 0, 'N', false);
        this.setPiece(2, 0, 'B', false);
        this.setPiece(3, 0, 'Q', false);
        this.setPiece(4, 0, 'K', false);
        this.setPiece(5, 0, 'B', false);
        this.setPiece(6, 0, 'N', false);
        this.setPiece(7, 0, 'R', false);

        int file;
        for (file = 0; file < 8; ++file) {
            this.setPiece(file, 1, 'P', false);
        }

        for (file = 0; file < 8; ++file) {
            this.setPiece(file, 6, 'p', false);
        }

        this.setPiece(0, 7, 'r', false);
        this.setPiece(1, 7, 'n', false);
        this.setPiece(2, 7, 'b', false);
        this.setPiece(3, 7, 'q', false);
        this.setPiece(4, 7, 'k', false);
        this.setPiece(5, 7, 'b', false);
        this.setPiece(6, 7, 'n', false);
        this.setPiece(7, 7, 'r', false);
        this.isStandardStart = true;
    }

    /**
     * Resets side, castling, counters, kings and history; the setSideToMove call refills the
     * repetition table and counts the current hash, and fen is nulled after it. Not final, so
     * subclasses may override it.
     */
    public void clearBoard(boolean log) {
        if (log) {
            Main.logMessage("clearboard", false, false);
            Main.logMessage("", false, false);
        }

        Arrays.fill(this.repetitionTable, (byte) 0);
        this.setSideToMove(0);
        this.enPassantFile = -1;
        this.castlingRights = 0;
        this.whiteCastled = false;
        this.blackCastled = false;
        this.halfMoveClock = 0;
        this.quietMoves = 0;
        this.drawn = false;
        this.material[0] = 0;
        this.material[1] = 0;
        this.pawnCount[0] = 0;
        this.pawnCount[1] = 0;
        this.positionScore[0] = 0;
        this.positionScore[1] = 0;
        this.kingSquares[0] = -1;
        this.kingSquares[1] = -1;
        this.moveHistory.clear();
        this.isStandardStart = false;
        this.plyOffset = 0;
        this.fen = null;
    }

    public abstract char getPiece(int file, int rank);

    public abstract void setPiece(int file, int rank, char piece, boolean log);

    /**
     * Reads board number boardIndex from a text file: eight rows from rank 8 down, then a castling
     * line. Side and en passant stay as clearBoard set them, and any exception is logged and ends
     * the load.
     */
    public final void loadBoard(String path, int boardIndex) {
        Main.logMessage("loadboard " + path, false, false);
        Main.logMessage("", false, false);

        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            int rank = 0;

            String line;
            char[] castlingChars;
            int file;
            int index;
            // Each stored board takes 11 lines after a 2-line header.
            for (rank = 0; rank < boardIndex * 11 + 2; ++rank) {
                reader.readLine();
            }

            this.clearBoard(false);

            for (rank = 7; rank >= 0; --rank) {
                line = reader.readLine();

                for (file = 0; file < 8; ++file) {
                    // file<<1 reads every second column, e.g. file 3 reads character 6.
                    this.setPiece(file, rank, line.charAt(file << 1), false);
                }
            }

            line = reader.readLine();
            castlingChars = line.toCharArray();
            file = 0;

            // file is reused as the castling mask, with the same letter bits as loadFen.
            for (index = 0; index < castlingChars.length; ++index) {
                switch (castlingChars[index]) {
                    case 'K':
                        ++file;
                        break;
                    case 'Q':
                        file += 2;
                        break;
                    case 'k':
                        file += 4;
                        break;
                    case 'q':
                        file += 8;
                }
            }

            this.setCastling(file);
        } catch (Exception e) {
            Main.logException(e);
        }

    }

    public abstract int countPieces(int side);

    public final int getMaterial(int color) {
        return this.material[color];
    }

    public final void setHalfMoveClock(int clock) {
        this.halfMoveClock = clock;
    }

    /**
     * Writes two player tag lines, a FEN tag when the game did not start from the standard
     * position, the comments in braces, then the moves two per numbered line; errors are logged,
     * not thrown.
     */
    public final void saveGame(String path, boolean whiteNamed, boolean blackNamed, ArrayList comments) {
        Main.logMessage("savegame" + path, false, false);

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(path))) {
            if (whiteNamed) {
                writer.write("[White \"");
                writer.write(Main.title);
                writer.write("\"]");
                writer.newLine();
            } else {
                writer.write("[]");
                writer.newLine();
            }

            if (blackNamed) {
                writer.write("[Black \"");
                writer.write(Main.title);
                writer.write("\"]");
                writer.newLine();
            } else {
                writer.write("[]");
                writer.newLine();
            }

            if (!this.isStandardStart) {
                writer.write("[FEN \"");
                writer.write(this.fen);
                writer.write("\"]");
                writer.newLine();
            }

            writer.newLine();
            String text;
            if (comments != null) {
                for (int index = 0; index < comments.size(); ++index) {
                    text = (String) comments.get(index);
                    // Writes exactly the text plus its two braces.
                    writer.write("{" + text + "}", 0, text.length() + 2);
                    writer.newLine();
                }
            }

            writer.newLine();

            // moveIndex advances once per half-move; three moves give "1. a b" and "2. c " with a
            // trailing space. Numbering starts at 1 whatever plyOffset is.
            for (int moveIndex = 0; moveIndex < this.moveHistory.size(); ) {
                text = Integer.toString(moveIndex / 2 + 1) + ". ";
                text = text + ((HashEntry) this.moveHistory.get(moveIndex)).move.toString() + " ";
                if (++moveIndex >= this.moveHistory.size()) {
                    writer.write(text);
                    writer.newLine();
                    Main.logMessage(text, false, false);
                    Main.logMessage("", false, false);
                    break;
                }

                text = text + ((HashEntry) this.moveHistory.get(moveIndex)).move.toString();
                writer.write(text);
                writer.newLine();
                Main.logMessage(text, false, false);
                if (++moveIndex >= this.moveHistory.size()) {
                    Main.logMessage("", false, false);
                    break;
                }
            }
        } catch (Exception e) {
            Main.logException(e);
        }

    }

    /**
     * Starts from the standard position, applies a FEN tag if present, collects brace comments and
     * replays each move line; the returned comments are those read before any exception.
     */
    public final ArrayList loadGame(String path, MoveGenerator generator) {
        Main.logMessage("loadgame" + path, false, false);
        Main.logMessage("", false, false);
        ArrayList comments = new ArrayList();
        this.setupStartPosition(false);

        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = "";

            while ((line = reader.readLine()) != null) {
                if (line.length() != 0) {
                    if (line.charAt(0) == '[') {
                        // Only a tag starting "[FEN " is used; other tags are skipped.
                        if (line.charAt(1) == 'F' && line.charAt(2) == 'E' && line.charAt(3) == 'N' && line.charAt(4) == ' ') {
                            // Drops the six characters of the tag opening and quote, plus the
                            // closing quote and bracket.
                            this.loadFen(line.substring(6, line.length() - 2));
                        }
                    } else if (line.charAt(0) == '{') {
                        comments.add(line.substring(1, line.length() - 1));
                    } else {
                        String[] words = line.split(" ");
                        // words[0] is the move number as saveGame writes it; each name is looked
                        // up in the position reached so far, so lines must be replayed in order.
                        this.makeMove(generator.findMoveByName(words[1], false));
                        if (words.length > 2) {
                            this.makeMove(generator.findMoveByName(words[2], false));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Main.logException(e);
        }

        return comments;
    }

    public abstract void printBoard();
}
