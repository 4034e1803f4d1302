package chess.board;

import app.chess.model.Board;
import app.chess.model.HashEntry;
import app.chess.model.Move;
import main.Game;
import main.Main;

import java.util.Arrays;
import java.util.Random;

/**
 * Bitboard position. Square = rank * 8 + file (a1 = 0, h8 = 63); piece codes 1..6 are the white
 * pawn, knight, bishop, rook, queen and king, Black adds 8.
 */
public final class BitboardPosition extends Board {

    /**
     * [direction ordinal][square]: squares reached on an empty board, the square itself left out.
     */
    static final long[][] attackMasks = new long[Direction.COUNT.ordinal()][64];

    // odd slots are rays to higher squares, even slots rays to lower squares
    static final int[] straightDirs = {2, 3, 5, 4};
    static final int[] fileOffsets = {-1, 1, 0, 0};
    static final int[] rankOffsets = {0, 0, -1, 1};
    static final int[] diagDirs = {8, 6, 9, 7};
    static final int[] diagFileOffsets = {-1, -1, 1, 1};
    static final int[] diagRankOffsets = {-1, 1, -1, 1};
    static final int[] allDirs = {2, 3, 5, 4, 8, 6, 9, 7};

    // pawn pushes and captures by side: no wrap at the edge, no landing on the promotion rank
    static final long[] pushMasks = {0x00FFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFF00L};
    /**
     * 0x7F per byte keeps files a to g and 0xFE keeps files b to h. The zero byte drops rank 8 for
     * White and rank 1 for Black.
     */
    static final long[] westMasks = {0x007F7F7F7F7F7F7FL, 0x7F7F7F7F7F7F7F00L};
    static final long[] eastMasks = {0x00FEFEFEFEFEFEFEL, 0xFEFEFEFEFEFEFE00L};

    /**
     * Indexed by piece code, codes 0, 7 and 8 print '.', and indexOf maps a letter back to its
     * code.
     */
    private static final String pieceLetters = ".PNBRQK..pnbrqk";

    static {
        int[] kingFiles = {-1, 0, 1, -1, 1, -1, 0, 1};
        int[] kingRanks = {-1, -1, -1, 0, 0, 1, 1, 1};
        int[] knightFiles = {2, 2, -2, -2, -1, 1, -1, 1};
        int[] knightRanks = {-1, 1, -1, 1, 2, 2, -2, -2};
        // file and rank steps of LINE_LEFT .. LINE_DOWN_RIGHT (ordinals 2 to 9)
        int[] lineFiles = {-1, 1, 0, 0, -1, 1, -1, 1};
        int[] lineRanks = {0, 0, 1, -1, 1, 1, -1, -1};

        for (int square = 0; square < 64; square++) {
            int file = square & 7, rank = square >> 3;

            for (int i = 0; i < 8; i++) {
                // Checking before shifting stops steps off the a or h file from wrapping. For
                // example, king on h1 (7) plus one file would give 8, which is a2.
                if (onBoard(file + kingFiles[i], rank + kingRanks[i]))
                    attackMasks[Direction.KING.ordinal()][square] |= 1L << (square + kingRanks[i] * 8 + kingFiles[i]);
                if (onBoard(file + knightFiles[i], rank + knightRanks[i]))
                    attackMasks[Direction.KNIGHT.ordinal()][square] |= 1L << (square + knightRanks[i] * 8 + knightFiles[i]);

                // Each ray starts one step out, so the square itself is never set.
                for (int f = file + lineFiles[i], r = rank + lineRanks[i]; onBoard(f, r); f += lineFiles[i], r += lineRanks[i])
                    attackMasks[Direction.LINE_LEFT.ordinal() + i][square] |= 1L << (r * 8 + f);
            }
        }
    }

    private static boolean onBoard(int file, int rank) {
        return file >= 0 && file < 8 && rank >= 0 && rank < 8;
    }

    /** Piece code per square, 0 when empty. */
    byte[] squares = new byte[64];

    /** [code] = squares of that piece; [0] all pieces, [7] all White, [15] all Black. */
    long[] pieceBits = new long[16];

    /** Pawns per side and file. */
    int[][] pawnFileCounts = new int[2][8];

    private BitBoardEvaluator evaluator;

    public BitboardPosition(BitBoardEvaluator evaluator, Game game, boolean logs) {
        super(game);
        this.evaluator = evaluator;

        // Zobrist keys, from the same fixed seed as the other boards
        zobristPieces = new long[2][6][64];
        Random random = new Random();
        // The draw order (pieces, side, castling, en passant) fixes each key, so reordering or
        // resizing a table changes every later key.
        random.setSeed(0x123456789ABCDEF1L);
        for (int side = 0; side < 2; side++)
            for (int piece = 0; piece < 6; piece++)
                for (int square = 0; square < 64; square++)
                    zobristPieces[side][piece][square] = random.nextLong();
        sideKeys = new long[2];
        // There is one key per rights value 0..15, and one per en passant file.
        castlingKeys = new long[16];
        enPassantKeys = new long[8];
        for (int i = 0; i < sideKeys.length; i++)
            sideKeys[i] = random.nextLong();
        for (int i = 0; i < castlingKeys.length; i++)
            castlingKeys[i] = random.nextLong();
        for (int i = 0; i < enPassantKeys.length; i++)
            enPassantKeys[i] = random.nextLong();

        setupStartPosition(logs);
    }

    // puts a piece on an empty square and updates every count, the hash and the king square
    private void putPiece(int square, int piece) {
        // Side 0 is White and 1 is Black. (piece & 7) - 1 maps types 1..6 to key slots 0..5.
        int side = piece >> 3;
        long bit = 1L << square;

        squares[square] = (byte) piece;
        pieceBits[piece] |= bit;
        pieceBits[0] |= bit;
        pieceBits[(piece & 8) | 7] |= bit;
        hash ^= zobristPieces[side][(piece & 7) - 1][square];
        material[side] += pieceValues[piece & 7];
        if ((piece & 7) == 1) {
            pawnCount[side]++;
            pawnFileCounts[side][square & 7]++;
        }
        // The king has no position score, and its square is tracked instead.
        if ((piece & 7) == 6)
            kingSquares[side] = square;
        else
            positionScore[side] += evaluator.positionTables[side][piece & 7][square];
    }

    // takes the piece off an occupied square, the reverse of putPiece
    private void clearSquare(int square) {
        int piece = squares[square];
        int side = piece >> 3;
        long mask = ~(1L << square);

        squares[square] = 0;
        pieceBits[piece] &= mask;
        pieceBits[0] &= mask;
        pieceBits[(piece & 8) | 7] &= mask;
        hash ^= zobristPieces[side][(piece & 7) - 1][square];
        material[side] -= pieceValues[piece & 7];
        if ((piece & 7) == 1) {
            pawnCount[side]--;
            pawnFileCounts[side][square & 7]--;
        }
        // kingSquares is left as is, and putPiece sets it again when the king lands.
        if ((piece & 7) != 6)
            positionScore[side] -= evaluator.positionTables[side][piece & 7][square];
    }

    // the first piece on a ray, as a bit, or 0
    private long firstPiece(int square, int dir, boolean ascending) {
        long occupied = attackMasks[dir][square] & pieceBits[0];

        if (occupied == 0) return 0;
        // A ray to higher squares meets its nearest piece at the lowest set bit, and a ray to
        // lower squares at the highest.
        return ascending ? occupied & -occupied : Long.highestOneBit(occupied);
    }

    /**
     * True when the side not to move attacks the square.
     */
    @Override
    public final boolean isAttacked(int square) {
        int foe = sideToMove == 0 ? 8 : 0;
        int file = square & 7;

        if ((attackMasks[Direction.KNIGHT.ordinal()][square] & pieceBits[foe | 2]) != 0) return true;
        if ((attackMasks[Direction.KING.ordinal()][square] & pieceBits[foe | 6]) != 0) return true;

        long lines = pieceBits[foe | 4] | pieceBits[foe | 5];
        long diagonals = pieceBits[foe | 3] | pieceBits[foe | 5];
        for (int i = 0; i < 4; i++) {
            // Only the nearest piece on each ray counts. An own piece or another piece type there
            // blocks the line.
            if ((firstPiece(square, straightDirs[i], (i & 1) == 1) & lines) != 0) return true;
            if ((firstPiece(square, diagDirs[i], (i & 1) == 1) & diagonals) != 0) return true;
        }

        if (sideToMove == 0) {
            // black pawns attack from one rank up
            if (square < 56) {
                // A black pawn at square+7 (one file left) or square+9 (one file right) attacks.
                // The file tests stop wrapping, and they also keep square+9 below 64.
                if (file > 0 && squares[square + 7] == 9) return true;
                if (file < 7 && squares[square + 9] == 9) return true;
            }
        } else {
            if (square > 7) {
                // These are the white pawns one rank down, at -9 (one file left) and -7 (one file
                // right).
                if (file > 0 && squares[square - 9] == 1) return true;
                if (file < 7 && squares[square - 7] == 1) return true;
            }
        }
        return false;
    }

    @Override
    public final boolean isCheckAfter(HashEntry entry) {
        return isAttacked(kingSquares[sideToMove]);
    }

    /**
     * Called after the move: true when it left the mover's king attacked.
     */
    @Override
    public final boolean isIllegal(boolean flag, Move move) {
        switchSide();
        // After makeMove the opponent is to move. Switching back makes isAttacked look for the
        // opponent's attacks on the mover's king.
        boolean attacked = isAttacked(kingSquares[sideToMove]);
        switchSide();
        return attacked;
    }

    @Override
    public final int getEnPassantFile() {
        return enPassantFile;
    }

    @Override
    public final void setEnPassantFile(int file) {
        if (enPassantFile >= 0)
            hash ^= enPassantKeys[enPassantFile];
        enPassantFile = file;
        if (enPassantFile >= 0)
            hash ^= enPassantKeys[enPassantFile];

        // Setting the file starts a new history, and the repetition table keeps only the current
        // key.
        Arrays.fill(repetitionTable, (byte) 0);
        repetitionTable[(int) hash & (repetitionTable.length - 1)] = 1;
        fen = toFen();
    }

    @Override
    public final HashEntry makeMove(Move move) {
        // The entry keeps the state before the move. unmakeMove restores from it, and the
        // repetition search reads its key.
        HashEntry entry = new HashEntry(move, enPassantFile, castlingRights, halfMoveClock, quietMoves, hash);
        moveHistory.add(entry);

        int from = move.fromSquare, to = move.toSquare;
        int piece = squares[from];
        int captured = squares[to];

        // Any move ends the previous en passant chance, and its key leaves the hash before the
        // pieces move.
        if (enPassantFile >= 0) {
            hash ^= enPassantKeys[enPassantFile];
            enPassantFile = -1;
        }

        // en passant: a pawn moving sideways onto an empty square takes the pawn beside it
        if ((piece & 7) == 1 && (from & 7) != (to & 7) && captured == 0) {
            // Rank of from, file of to. For example, e5 (36) takes d6 (43): (36 & 56) | 3 = 35,
            // which is d5.
            captured = squares[(from & 56) | (to & 7)];
            clearSquare((from & 56) | (to & 7));
        } else if (captured != 0) {
            clearSquare(to);
        }
        // A captured piece is already gone, and from is emptied before to is filled, as putPiece
        // expects an empty square.
        clearSquare(from);
        putPiece(to, move.promotionPiece != 0 ? move.promotionPiece : piece);

        // castling: the king moves two files, the rook jumps over it
        if ((piece & 7) == 6 && Math.abs(to - from) == 2) {
            // With the king on e1 (4), a move to 6 sends the rook from h1 (7) to f1 (5), and a
            // move to 2 sends it from a1 (0) to d1 (3). piece - 2 turns king code 6 or 14 into
            // rook code 4 or 12.
            int rook = to > from ? from + 3 : from - 4;
            clearSquare(rook);
            putPiece((from + to) / 2, piece - 2);
            if (sideToMove == 0)
                whiteCastled = true;
            else
                blackCastled = true;
        }

        // a new en passant file only when an enemy pawn stands beside the pawn
        if ((piece & 7) == 1 && Math.abs(to - from) == 16
                && (((to & 7) > 0 && squares[to - 1] == (piece ^ 8)) || ((to & 7) < 7 && squares[to + 1] == (piece ^ 8)))) {
            // The file is hashed only in this case, so positions differing only by a double push
            // that cannot be taken share a key.
            enPassantFile = to & 7;
            hash ^= enPassantKeys[enPassantFile];
        }

        // castling rights go when the king moves or a rook leaves or is taken on its corner
        int rights = castlingRights;
        // Bits 1 and 2 are White's rights tied to h1 and a1, and bits 4 and 8 are Black's rights
        // tied to h8 and a8.
        if ((piece & 7) == 6)
            rights &= sideToMove == 0 ? ~3 : ~12;
        if (from == 0 || to == 0)
            rights &= ~2;
        if (from == 7 || to == 7)
            rights &= ~1;
        if (from == 56 || to == 56)
            rights &= ~8;
        if (from == 63 || to == 63)
            rights &= ~4;
        // There is one key per whole rights value, so the old value's key is XORed out and the new
        // one in.
        if (rights != castlingRights) {
            hash ^= castlingKeys[castlingRights];
            castlingRights = rights;
            hash ^= castlingKeys[castlingRights];
        }

        if ((piece & 7) == 1 || captured != 0) {
            halfMoveClock = 0;
            quietMoves = 0;
            irreversibleMoveMade();
        } else {
            halfMoveClock++;
            if (halfMoveClock >= 100) {
                drawn = true;
                drawReason = 2;
            }
            // Changed castling rights also make earlier positions unrepeatable, so the quiet count
            // restarts.
            quietMoves = rights != entry.castlingRights ? 0 : quietMoves + 1;
        }

        switchSide();
        // Masking keeps the low bits, which fit the table only when its length is a power of two.
        int slot = (int) hash & (repetitionTable.length - 1);
        repetitionTable[slot]++;

        // a third repetition: the same key twice among the quiet positions with this side to move
        if (!drawn && quietMoves >= 8 && repetitionTable[slot] >= 3) {
            int repeats = 0;
            // Each entry's key is the position before its move, so index size-2 holds the position
            // two plies back, with the same side to move, and stepping by 2 down to
            // size-quietMoves stays inside the quiet stretch. Two earlier matches make the current
            // one the third. The slot counter is only a filter, since different keys can share a
            // slot. At least 8 quiet plies are needed, as with repeats at plies 0, 4 and 8.
            for (int index = moveHistory.size() - 2; index >= moveHistory.size() - quietMoves; index -= 2) {
                if (((HashEntry) moveHistory.get(index)).key == hash && ++repeats == 2) {
                    drawn = true;
                    drawReason = 3;
                    break;
                }
            }
        }
        return entry;
    }

    @Override
    public final void unmakeMove() {
        HashEntry entry = (HashEntry) moveHistory.remove(moveHistory.size() - 1);
        Move move = entry.move;
        int from = move.fromSquare, to = move.toSquare;

        // hash still holds the post-move key here, so the slot counted by makeMove is taken back
        // first.
        repetitionTable[(int) hash & (repetitionTable.length - 1)]--;
        switchSide();

        int piece = squares[to];
        // A promoted piece goes back as a pawn of its colour.
        if (move.promotionPiece != 0)
            piece = (piece & 8) | 1;
        clearSquare(to);
        putPiece(from, piece);

        // The captured piece is read from the move. With a saved en passant file, the square
        // behind the double-pushed pawn was empty, so a pawn landing there on the sixth rank
        // (White) or third rank (Black) can only have taken en passant. The taken pawn goes back
        // on the from rank.
        if (move.capturedPiece != 0) {
            // en passant: the pawn landed on the saved en passant file, on the sixth or third rank
            if ((piece & 7) == 1 && entry.enPassantFile == (to & 7) && (to >> 3) == (piece == 1 ? 5 : 2))
                putPiece((from & 56) | (to & 7), move.capturedPiece);
            else
                putPiece(to, move.capturedPiece);
        }

        if ((piece & 7) == 6 && Math.abs(to - from) == 2) {
            clearSquare((from + to) / 2);
            putPiece(to > from ? from + 3 : from - 4, piece - 2);
            if (sideToMove == 0)
                whiteCastled = false;
            else
                blackCastled = false;
        }

        // The saved key overrides every hash change made by clearSquare and putPiece above.
        hash = entry.key;
        enPassantFile = entry.enPassantFile;
        castlingRights = entry.castlingRights;
        halfMoveClock = entry.halfMoveClock;
        quietMoves = entry.quietMoves;
        drawn = false;
    }

    @Override
    public final int countPieces(int side) {
        return Long.bitCount(pieceBits[side == 0 ? 7 : 15]);
    }

    @Override
    public final void clearBoard(boolean log) {
        super.clearBoard(log);
        Arrays.fill(squares, (byte) 0);
        Arrays.fill(pieceBits, 0L);
        Arrays.fill(pawnFileCounts[0], 0);
        Arrays.fill(pawnFileCounts[1], 0);
        // An empty board hashes only the side and castling keys, taken after super.clearBoard has
        // run.
        hash = sideKeys[sideToMove] ^ castlingKeys[castlingRights];
    }

    @Override
    public final char getPiece(int file, int rank) {
        return pieceLetters.charAt(squares[(rank << 3) + file]);
    }

    @Override
    public final void setPiece(int file, int rank, char piece, boolean update) {
        int square = (rank << 3) + file;
        // '.' and any unknown letter leave the square empty
        int code = Math.max(0, pieceLetters.indexOf(piece));

        // An occupied square is emptied first, since putPiece expects an empty square.
        if (squares[square] != 0)
            clearSquare(square);
        if (code != 0)
            putPiece(square, code);

        // a changed position starts a new history
        plyOffset += moveHistory.size();
        // plyOffset keeps counting the moves already played.
        moveHistory.clear();
        isStandardStart = false;
        fen = toFen();
        Arrays.fill(repetitionTable, (byte) 0);
        repetitionTable[(int) hash & (repetitionTable.length - 1)]++;

        if (update) {
            Main.logMessage("setfield " + (char) (file + 'a') + " " + (char) (rank + '1') + " " + piece, false, false);
            Main.logMessage("", false, false);
        }
    }

    @Override
    public final void printBoard() {
        for (int rank = 7; rank >= 0; rank--) {
            Main.print("" + (rank + 1) + " ");
            for (int file = 0; file < 8; file++)
                Main.print(getPiece(file, rank) + " ");
            Main.log("", false);
        }
        Main.log("  a b c d e f g h", false);
        Main.log("p" + (sideToMove == 0 ? 'W' : 'B') + " e" + (enPassantFile + 1) + " cf" + castlingRights + " w"
                + material[0] + " b" + material[1], false);
        Main.log("50m" + halfMoveClock + " 3r" + quietMoves + " h" + moveHistory.size(), false);
        Main.log("hashCode " + hash, false);
        if (drawn)
            Main.log("DRAW", false);
    }
}
