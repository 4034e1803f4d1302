/*
 * Builds the move list for the side to move of a BitboardPosition and scores each move for
 * ordering, either from the board's tables or by a static exchange search. generateMoves scans the
 * 64 squares for the mover's pieces. It takes knight, king and sliding targets from attack masks,
 * and handles pawn double pushes, en passant, promotions and castling in the scan; single pushes
 * and ordinary pawn captures are then added in bulk by shifting the pawn bitboards. Every
 * candidate goes through one of the add routines, which score it and, unless forced is set, drop
 * moves that leave the own king in check. Exchange scoring briefly moves pieces on the shared
 * board with removePiece and switchSide, and must undo each step in reverse order.
 */
package chess.board;

import app.chess.model.Board;

import java.util.ArrayList;
import java.util.List;

public final class MoveGenerator extends app.chess.model.MoveGenerator {
    /**
     * Position read for every move and briefly altered by exchange scoring, which puts it back
     * before each add routine returns.
     */
    private BitboardPosition board;
    /**
     * generateMoves clears attackCached before the castling tests, so the king-square test runs
     * once per call and its answer serves both castling sides.
     */
    private boolean attackCached, attackResult;

    // the result is cached until attackCached is cleared, whatever square is asked for
    private boolean isAttacked(int square) {
        if (attackCached) return attackResult;
        attackResult = board.isAttacked(square);
        attackCached = true;
        return attackResult;
    }

    public MoveGenerator(BitboardPosition board) {
        this.board = board;
    }

    /**
     * Scores one move and appends it. capturedPiece is passed in rather than read from the target
     * square so en passant can name the pawn beside it, and promotion is a piece code whose low
     * three bits index the gain tables.
     */
    private void addMove(List moves, int from, int to,
            int capturedPiece, int promotion,
            boolean forced, boolean useSEE) {
        int moveScore = 0;

        // Exchange scoring plays the move on the board, lets the other side answer with
        // exchangeScore, and then undoes it. The two switchSide calls must stay paired and
        // surround only the exchangeScore call, or the side to move is left flipped.
        if (useSEE) {
            moveScore += Board.pieceValuesWithKing[capturedPiece & 7];
            moveScore += Board.promotionGains[promotion & 7];

            // This holds whatever stood on the target square, so restorePiece
            // can put it back.
            byte targetPiece = removePiece(to, from);
            board.switchSide();
            // exchangeScore runs with the opponent to move and never returns below 0, so this
            // score is at most the material won at once plus any promotion gain.
            moveScore -= exchangeScore(to & 7, to >> 3, to);
            board.switchSide();
            restorePiece(to, from, targetPiece);
        } else {
            // Table scoring looks up mover type by captured type; a quiet move reads column 0
            // since its target is empty.
            byte movingPiece = board.squares[from];
            moveScore += board.moveOrderingTakes[movingPiece & 7][capturedPiece & 7];
            moveScore += board.moveOrderingPromotion[promotion & 7];
        }

        Move move = new Move(from, to, capturedPiece, promotion, moveScore);

        // With forced the legality test is skipped, so the list may then hold moves that leave the
        // own king in check.
        if (forced || !board.leavesKingInCheck(move))
            moves.add(move);
    }

    /**
     * Adds a move from one square to every set bit of targets, walking the bits by shifting them
     * out. It never promotes, so it serves bishops, rooks and queens.
     */
    private void addTargetMoves(List moves, int from,
            long targets,
            boolean forced, boolean useSEE) {
        byte[] squares = board.squares;
        byte movingPiece = squares[from];
        // An empty set gives 64 trailing zeros, and since Java masks a long shift count to six
        // bits, shifting 0 by 64 leaves 0, so the loop is skipped.
        int toShifts = Long.numberOfTrailingZeros(targets);
        int to = toShifts;
        targets >>>= toShifts;

        while (targets != 0) {
            byte capturedPiece = squares[to];
            int moveScore = 0;

            if (useSEE) {
                moveScore += Board.pieceValuesWithKing[capturedPiece & 7];

                byte targetPiece = removePiece(to, from);
                board.switchSide();
                moveScore -= exchangeScore(to & 7, to >> 3, to);
                board.switchSide();
                restorePiece(to, from, targetPiece);
            } else {
                moveScore += board.moveOrderingTakes[movingPiece & 7][capturedPiece & 7];
            }

            Move move = new Move(from, to, capturedPiece, 0, moveScore);

            if (forced || !board.leavesKingInCheck(move))
                moves.add(move);
            // Drop the bit just handled, then skip the zeros after it, advancing to by the same
            // total. Example: bits 3 and 5 give to = 3, then 0b101 becomes 0b10 with one zero, so
            // to = 3 + 1 + 1 = 5.
            targets >>>= 1;
            toShifts = Long.numberOfTrailingZeros(targets);
            to += toShifts + 1;
            targets >>>= toShifts;
        }
    }

    /**
     * Like addTargetMoves but only visits destinations from min to max. Callers pass square ± 17
     * for knights and square ± 9 for kings, the widest offsets those pieces reach.
     */
    private void addRangedMoves(List moves, int from,
            long targets, int min, int max,
            boolean forced, boolean useSEE) {
        byte[] squares = board.squares;
        byte movingPiece = squares[from];
        // Clamping keeps the shift and square indexes on the board near the edges; a knight on 1
        // gets min 0 and max 18.
        min = min < 0 ? 0 : min;
        max = max > 63 ? 63 : max;

        targets >>>= min;
        int toShifts = Long.numberOfTrailingZeros(targets);
        int to = min + toShifts;
        targets >>>= toShifts;

        // The loop ends on to passing max, not on an empty set: once the bits run out, 64 trailing
        // zeros push to past 63.
        for (; to <= max; toShifts = Long.numberOfTrailingZeros(targets >>>= 1),
                to += toShifts + 1, targets >>>= toShifts) {
            byte capturedPiece = squares[to];
            int moveScore = 0;

            if (useSEE) {
                moveScore += Board.pieceValuesWithKing[capturedPiece & 7];

                byte targetPiece = removePiece(to, from);
                board.switchSide();
                moveScore -= exchangeScore(to & 7, to >> 3, to);
                board.switchSide();
                restorePiece(to, from, targetPiece);
            } else {
                moveScore += board.moveOrderingTakes[movingPiece & 7][capturedPiece & 7];
            }

            Move move = new Move(from, to, capturedPiece, 0, moveScore);

            if (forced || !board.leavesKingInCheck(move))
                moves.add(move);
        }
    }

    /**
     * Adds pawn moves whose origins are their targets minus shift: with 8 a white push to 20 comes
     * from 12, and with -9 a black capture on 27 comes from 36. No promotions are built here.
     */
    private void addShiftedMoves(List moves, long targets, int shift,
            boolean forced, boolean useSEE) {
        byte[] squares = board.squares;
        int toShifts = Long.numberOfTrailingZeros(targets);
        int to = toShifts;
        targets >>>= toShifts;

        while (targets != 0) {
            // Pushes land on empty squares, so their capturedPiece is 0.
            byte capturedPiece = squares[to];
            int from = to - shift;
            int moveScore = 0;

            if (useSEE) {
                moveScore += Board.pieceValuesWithKing[capturedPiece & 7];
                byte targetPiece = removePiece(to, from);
                board.switchSide();
                moveScore -= exchangeScore(to & 7, to >> 3, to);
                board.switchSide();
                restorePiece(to, from, targetPiece);
            } else {
                // Row 1 of moveOrderingTakes is used because every move here is a pawn move.
                moveScore += board.moveOrderingTakes[1][capturedPiece & 7];
            }

            Move move = new Move(from, to, capturedPiece, 0, moveScore);

            if (forced || !board.leavesKingInCheck(move))
                moves.add(move);
            targets >>>= 1;
            toShifts = Long.numberOfTrailingZeros(targets);
            to += toShifts + 1;
            targets >>>= toShifts;
        }
    }

    // squares reachable along one ray, up to and including the first blocker unless it is a friend
    private long slideAttacks(long friends, int square,
            int dir, boolean ascending,
            boolean capturesOnly) {
        long[] pieceBits = board.pieceBits;
        long rayAttacks = BitboardPosition.attackMasks[dir][square],
                occupied = rayAttacks & pieceBits[0];

        // An empty ray is wholly reachable for quiet generation and gives nothing when only
        // captures are wanted.
        if (occupied == 0) return capturesOnly ? 0 : rayAttacks;

        long targets = 0, stop;

        // The caller says which way the ray runs: on a rising ray the nearest blocker is the
        // lowest set bit, on a falling one the highest. Example: a rook on 0 going up with a piece
        // on 24 gives stop = bit 24, and stop - 1 keeps 8 and 16.
        if (ascending) {
            stop = occupied & -occupied;
            if (!capturesOnly) {
                long block = stop - 1;
                targets = rayAttacks & block;
            }
        } else {
            stop = Long.highestOneBit(occupied);
            if (!capturesOnly) {
                // Keeping stop and every lower bit and then inverting leaves only the squares
                // above the blocker; with stop at bit 63 this gives 0, as no square lies above it.
                long block = stop - 1 | stop;
                targets = rayAttacks & ~block;
            }
        }
        // Any occupied square not in friends counts as capturable, which is also how captures-only
        // mode returns just the blocker.
        if ((stop & friends) == 0) targets |= stop;

        return targets;
    }

    /**
     * capturesOnly keeps captures, en passant and every promotion, quiet ones included, and drops
     * pushes and castling. forced skips the check filter, and useSEE picks exchange scoring over
     * the ordering tables.
     */
    @Override
    public final ArrayList generateMoves(boolean capturesOnly, boolean forced,
            boolean useSEE) {
        byte[] squares = board.squares;
        long[] pieceBits = board.pieceBits;
        ArrayList moves = new ArrayList();
        moves.ensureCapacity(32);

        int side, square = 0;
        long friends, foes;

        // side matches colour bit 8 of the piece codes; pieceBits 7 and 15 hold all white and all
        // black pieces, and pieceBits is otherwise indexed by piece code.
        if (board.sideToMove == 0) {
            side = 0;
            friends = pieceBits[7];
            foes = pieceBits[15];
        } else {
            side = 8;
            friends = pieceBits[15];
            foes = pieceBits[7];
        }

        // square runs 0 to 63 alongside rank and file, so square = rank * 8 + file throughout the
        // scan.
        for (int rank = 0; rank < 8; rank++) {
            for (int file = 0; file < 8; square++, file++) {

                // Skip empty squares (0 or below) and pieces whose colour bit differs from side.
                if (squares[square] <= 0 || (squares[square] & 8) != side)
                    continue;

                // The low three bits give the type: 1 pawn, 2 knight, 3 bishop, 4 rook, 5 queen, 6
                // king.
                switch (squares[square] & 7) {
                case 1:
                    // double pushes, en passant and promotions; single pushes and
                    // plain captures are generated below from the pawn bitboards
                    if (board.sideToMove == 0) {
                        // A white pawn on rank 1 goes two squares only if rank 2 (file + 16) and
                        // rank 3 (file + 24) are both empty; one on 12 goes to 28.
                        if (!capturesOnly && rank == 1
                                && squares[file + 16] == 0
                                && squares[file + 24] == 0) {
                            addMove(moves, square, file + 24,
                                    0, 0, forced, useSEE);
                        }

                        // On rank 4 a pawn beside the file of the last double push captures onto
                        // rank 5, taking the pawn beside it since the target is empty. Example: a
                        // pawn on 36 with en passant file 3 moves to 43 and takes what stands on
                        // 35.
                        if (rank == 4) {
                            if (board.enPassantFile >= 0 && board.enPassantFile == file - 1)
                                addMove(moves, square, square + 7,
                                        squares[square - 1], 0, forced,
                                        useSEE);
                            if (board.enPassantFile >= 0 && board.enPassantFile == file + 1)
                                addMove(moves, square, square + 9,
                                        squares[square + 1], 0, forced,
                                        useSEE);
                        }

                        // A pawn on rank 6 with the square ahead empty gives four moves, promoting
                        // to queen, knight, rook and bishop (codes 5, 2, 4, 3).
                        if (rank == 6 && squares[square + 8] == 0) {
                            addMove(moves, square, square + 8, 0,
                                    5, forced, useSEE);
                            addMove(moves, square, square + 8, 0,
                                    2, forced, useSEE);
                            addMove(moves, square, square + 8, 0,
                                    4, forced, useSEE);
                            addMove(moves, square, square + 8, 0,
                                    3, forced, useSEE);
                        }

                        // The file test stops square + 7 from wrapping from file 0 to file 7; the
                        // target must be a black piece, positive with bit 8 set.
                        if (rank == 6 && (file - 1 >= 0)
                                && (squares[square + 7] > 0)
                                && (squares[square + 7] & 8) == 8) {
                            addMove(moves, square, square + 7,
                                    squares[square + 7], 5, forced,
                                    useSEE);
                            addMove(moves, square, square + 7,
                                    squares[square + 7], 2, forced,
                                    useSEE);
                            addMove(moves, square, square + 7,
                                    squares[square + 7], 4, forced,
                                    useSEE);
                            addMove(moves, square, square + 7,
                                    squares[square + 7], 3, forced,
                                    useSEE);
                        }
                        // Same for the capture toward file 7, where square + 9 would wrap from
                        // file 7.
                        if (rank == 6 && (file + 1 < 8)
                                && (squares[square + 9] > 0)
                                && (squares[square + 9] & 8) == 8) {
                            addMove(moves, square, square + 9,
                                    squares[square + 9], 5, forced,
                                    useSEE);
                            addMove(moves, square, square + 9,
                                    squares[square + 9], 2, forced,
                                    useSEE);
                            addMove(moves, square, square + 9,
                                    squares[square + 9], 4, forced,
                                    useSEE);
                            addMove(moves, square, square + 9,
                                    squares[square + 9], 3, forced,
                                    useSEE);
                        }
                    } else {
                        // Black mirrors this from rank 6, needing rank 5 (file + 40) and rank 4
                        // (file + 32) empty.
                        if (!capturesOnly && rank == 6
                                && squares[file + 40] == 0
                                && squares[file + 32] == 0) {
                            addMove(moves, square, file + 32,
                                    0, 0, forced, useSEE);
                        }

                        // Black en passant from rank 3: square - 9 lands on the lower file and
                        // square - 7 on the higher one.
                        if (rank == 3) {
                            if (board.enPassantFile >= 0 && board.enPassantFile == file - 1)
                                addMove(moves, square, square - 9,
                                        squares[square - 1], 0, forced,
                                        useSEE);
                            if (board.enPassantFile >= 0 && board.enPassantFile == file + 1)
                                addMove(moves, square, square - 7,
                                        squares[square + 1], 0, forced,
                                        useSEE);
                        }

                        // Black promotion codes 13, 10, 12 and 11 are the white ones plus colour
                        // bit 8.
                        if (rank == 1 && squares[square - 8] == 0) {
                            addMove(moves, square, square - 8, 0,
                                    13, forced, useSEE);
                            addMove(moves, square, square - 8, 0,
                                    10, forced, useSEE);
                            addMove(moves, square, square - 8, 0,
                                    12, forced, useSEE);
                            addMove(moves, square, square - 8, 0,
                                    11, forced, useSEE);
                        }

                        // Here the target must be a white piece: positive with bit 8 clear.
                        if (rank == 1 && (file - 1 >= 0)
                                && (squares[square - 9] > 0)
                                && (squares[square - 9] & 8) == 0) {
                            addMove(moves, square, square - 9,
                                    squares[square - 9], 13, forced,
                                    useSEE);
                            addMove(moves, square, square - 9,
                                    squares[square - 9], 10, forced,
                                    useSEE);
                            addMove(moves, square, square - 9,
                                    squares[square - 9], 12, forced,
                                    useSEE);
                            addMove(moves, square, square - 9,
                                    squares[square - 9], 11, forced,
                                    useSEE);
                        }
                        if (rank == 1 && (file + 1 < 8)
                                && (squares[square - 7] > 0)
                                && (squares[square - 7] & 8) == 0) {
                            addMove(moves, square, square - 7,
                                    squares[square - 7], 13, forced,
                                    useSEE);
                            addMove(moves, square, square - 7,
                                    squares[square - 7], 10, forced,
                                    useSEE);
                            addMove(moves, square, square - 7,
                                    squares[square - 7], 12, forced,
                                    useSEE);
                            addMove(moves, square, square - 7,
                                    squares[square - 7], 11, forced,
                                    useSEE);
                        }
                    }
                    break;

                case 2:
                    // Knight targets come from the precomputed mask, cut to enemy pieces for
                    // captures only or to any square no friend holds.
                    long knightTargets = BitboardPosition.attackMasks[Direction.KNIGHT.ordinal()][square];

                    if (capturesOnly) knightTargets &= foes;
                    else knightTargets &= ~friends;

                    addRangedMoves(moves, square,
                            knightTargets,
                            square - 17, square + 17,
                            forced, useSEE);
                    break;

                case 3:
                    long targets = 0;

                    // The four diagonal rays are joined; (i & 1) == 1 treats odd table entries as
                    // rising rays, so diagDirs, straightDirs and allDirs must alternate falling
                    // and rising directions.
                    for (int i = 0; i < 4; i++)
                        targets |= slideAttacks(friends, square,
                                BitboardPosition.diagDirs[i], (i & 1) == 1,
                                capturesOnly);
                    addTargetMoves(moves, square, targets, forced, useSEE);
                    break;

                case 4:
                    targets = 0;
                    for (int i = 0; i < 4; i++)
                        targets |= slideAttacks(friends, square,
                                BitboardPosition.straightDirs[i], (i & 1) == 1,
                                capturesOnly);
                    addTargetMoves(moves, square, targets, forced, useSEE);
                    break;

                case 5:
                    targets = 0;
                    // The queen joins all eight rays with the same alternation.
                    for (int i = 0; i < 8; i++)
                        targets |= slideAttacks(friends, square,
                                BitboardPosition.allDirs[i], (i & 1) == 1,
                                capturesOnly);
                    addTargetMoves(moves, square, targets, forced, useSEE);
                    break;

                case 6:
                    long kingTargets = BitboardPosition.attackMasks[Direction.KING.ordinal()][square];

                    if (capturesOnly) kingTargets &= foes;
                    else kingTargets &= ~friends;

                    addRangedMoves(moves, square,
                            kingTargets, square - 9, square + 9,
                            forced, useSEE);

                    // castling: the squares between king and rook must be empty, the rook
                    // in place, and neither the king's square nor the one it crosses attacked
                    if (!capturesOnly) {
                        // Flag 1 allows white castling toward the rook on 7, flag 2 toward the
                        // rook on 0; flags 4 and 8 do the same for black.
                        if (board.sideToMove == 0) {
                            if ((board.castlingRights & 3) > 0) {
                                attackCached = false;
                                long occupied;
                                // Squares 5 and 6 must be empty, a white rook (code 4) on 7, and
                                // squares 4 and 5 unattacked; landing square 6 is only tested by
                                // the check filter in addMove.
                                if ((board.castlingRights & 1) > 0
                                        && ((occupied = pieceBits[0]) & 0x20L) == 0
                                        && (occupied & 0x40L) == 0
                                        && squares[7] == 4
                                        && !isAttacked(4)
                                        && !board.isAttacked(5))
                                    addMove(moves, 4, 6,
                                            0, 0, forced, useSEE);

                                // The other side needs 1, 2 and 3 empty and the rook on 0, but
                                // only 4 and 3 are tested for attack.
                                if ((board.castlingRights & 2) > 0
                                        && ((occupied = pieceBits[0]) & 8L) == 0
                                        && (occupied & 4L) == 0
                                        && (occupied & 2L) == 0
                                        && (squares[0] == 4)
                                        && !isAttacked(4)
                                        && !board.isAttacked(3))
                                    addMove(moves, 4, 2,
                                            0, 0, forced, useSEE);
                            }
                        } else {
                            if ((board.castlingRights & 0xc) > 0) {
                                attackCached = false;
                                long occupied;
                                // Black repeats the tests on the top rank: 61 and 62 empty, rook
                                // code 12 on 63, king on 60.
                                if ((board.castlingRights & 4) > 0
                                        && ((occupied = pieceBits[0]) & 0x2000000000000000L) == 0
                                        && (occupied & 0x4000000000000000L) == 0
                                        && squares[63] == 12
                                        && !isAttacked(60)
                                        && !board.isAttacked(61))
                                    addMove(moves, 60, 62,
                                            0, 0, forced, useSEE);

                                // Here 57, 58 and 59 must be empty, the rook on 56, and 60 and 59
                                // unattacked.
                                if ((board.castlingRights & 8) > 0
                                        && ((occupied = pieceBits[0]) & 0x800000000000000L) == 0
                                        && (occupied & 0x400000000000000L) == 0
                                        && (occupied & 0x200000000000000L) == 0
                                        && (squares[56] == 12)
                                        && !isAttacked(60)
                                        && !board.isAttacked(59))
                                    addMove(moves, 60, 58,
                                            0, 0, forced, useSEE);
                            }
                        }
                    }
                    break;

                default:
                    break;
                }
            }
        }

        // Single pushes and plain pawn captures in bulk: each set is the pawn bitboard shifted one
        // step, cut by a per-side mask, then limited to empty squares or enemy pieces.
        long targets = 0;
        long leftTargets = 0, rightTargets = 0;

        if (board.sideToMove == 0) {
            // White pawns move up: pushes are << 8, captures << 7 toward file 0 and << 9 toward
            // file 7. Moves onto the last rank are also built with promotions in the scan, so
            // these masks must leave that rank out, and the capture masks must drop squares
            // reached by wrapping past an edge.
            targets = (pieceBits[1] << 8)
                    & BitboardPosition.pushMasks[board.sideToMove];
            targets &= ~pieceBits[0];
            leftTargets = (pieceBits[1] << 7)
                    & BitboardPosition.westMasks[board.sideToMove];
            leftTargets &= pieceBits[15];
            rightTargets = (pieceBits[1] << 9)
                    & BitboardPosition.eastMasks[board.sideToMove];
            rightTargets &= pieceBits[15];
        } else {
            // Black mirrors this with right shifts: 8 for pushes, 9 toward file 0 and 7 toward
            // file 7.
            targets = (pieceBits[9] >> 8)
                    & BitboardPosition.pushMasks[board.sideToMove];
            targets &= ~pieceBits[0];
            leftTargets = (pieceBits[9] >> 9)
                    & BitboardPosition.westMasks[board.sideToMove];
            leftTargets &= pieceBits[7];
            rightTargets = (pieceBits[9] >> 7)
                    & BitboardPosition.eastMasks[board.sideToMove];
            rightTargets &= pieceBits[7];
        }

        // Each shift passed equals the one that built its set, so addShiftedMoves gets the origin
        // back by subtracting it.
        if (board.sideToMove == 0) {
            if (!capturesOnly)
                addShiftedMoves(moves, targets, 8, forced, useSEE);
            addShiftedMoves(moves, leftTargets, 7, forced, useSEE);
            addShiftedMoves(moves, rightTargets, 9, forced, useSEE);
        } else {
            if (!capturesOnly)
                addShiftedMoves(moves, targets, -8, forced, useSEE);
            addShiftedMoves(moves, leftTargets, -9, forced, useSEE);
            addShiftedMoves(moves, rightTargets, -7, forced, useSEE);
        }
        return moves;
    }

    // static exchange: gain for the side to move from recapturing on square with its cheapest attacker
    private int exchangeScore(int file, int rank, int square) {
        byte[] squares = board.squares;
        int score = 0;
        int attackerSquare;

        // Pawns are tried first as the cheapest attackers: a white pawn (code 1) on square - 9 or
        // square - 7; rank > 1 keeps that origin on rank 1 or higher, and the file tests stop
        // wrapping.
        if (board.sideToMove == 0) {
            if (rank > 1) {
                if (file > 0 && (squares[square - 9] == 1))
                    attackerSquare = square - 9;
                else if (file < 7 && (squares[square - 7] == 1))
                    attackerSquare = square - 7;
                else
                    attackerSquare = -1;
            } else
                attackerSquare = -1;
        } else {
            // Black pawns (code 9) attack from square + 7 or square + 9, one rank higher, and rank
            // < 6 keeps that rank at 6 or below.
            if (rank < 6) {
                if (file > 0 && (squares[square + 7] == 9))
                    attackerSquare = square + 7;
                else if (file < 7 && (squares[square + 9] == 9))
                    attackerSquare = square + 9;
                else
                    attackerSquare = -1;
            } else
                attackerSquare = -1;
        }

        // no pawn recaptures: try a knight, then a bishop, a rook and finally a queen
        if (attackerSquare < 0) {
            long allies, knights;

            if (board.sideToMove == 0) {
                allies = board.pieceBits[7];
                knights = board.pieceBits[2];
            } else {
                allies = board.pieceBits[15];
                knights = board.pieceBits[10];
            }

            // Any attacking knight will do; the lowest-numbered one is taken.
            long attackers = BitboardPosition.attackMasks[Direction.KNIGHT.ordinal()][square] & knights;

            if (attackers != 0) {
                attackerSquare = Long.numberOfTrailingZeros(attackers);
            } else {
                int queen = -1;

                // Each diagonal yields its nearest piece only if it is own. A bishop ends the
                // search at once, while a queen is only remembered, so a rook is still preferred
                // over it.
                for (int i = 0; i < 4; i++) {
                    int next = findBlocker(allies, square, BitboardPosition.diagDirs[i],
                            BitboardPosition.diagFileOffsets[i],
                            BitboardPosition.diagRankOffsets[i]);

                    if (next < 0) continue;

                    int piece = squares[next] & 7;

                    if (piece == 3) {
                        attackerSquare = next;
                        // attackers now serves as a found flag, which skips the rook search and
                        // the queen fallback.
                        attackers = 1;
                        break;
                    }
                    if (piece == 5) queen = next;
                }
                if (attackers == 0) {
                    for (int i = 0; i < 4; i++) {
                        int next = findBlocker(allies, square, BitboardPosition.straightDirs[i],
                                BitboardPosition.fileOffsets[i],
                                BitboardPosition.rankOffsets[i]);

                        if (next < 0) continue;

                        int piece = squares[next] & 7;

                        if (piece == 4) {
                            attackerSquare = next;
                            attackers = 1;
                            break;
                        }
                        if (piece == 5) queen = next;
                    }
                    // Fall back to a queen seen on either line, one from the straight pass
                    // replacing one from the diagonals. The king is never used as an attacker.
                    if (attackers == 0) attackerSquare = queen;
                }
            }
        }

        if (attackerSquare >= 0) {
            byte capturedPiece = removePiece(square, attackerSquare);
            board.switchSide();
            // Each side may stop rather than lose material, hence the max with 0. Example: a
            // knight taking a pawn guarded only by a pawn gets pawn value minus (knight value
            // minus 0), a net loss.
            score = Math.max(0, Board.pieceValuesWithKing[capturedPiece & 7]
                    - exchangeScore(file, rank, square));
            board.switchSide();
            restorePiece(square, attackerSquare, capturedPiece);
        }
        return score;
    }

    // puts the piece on 'from' onto 'to' and clears its bit on 'from'; returns the piece that stood on 'to'
    private byte removePiece(int to, int from) {
        byte[] squares = board.squares;
        long[] pieceBits = board.pieceBits;

        byte movingPiece = squares[from];
        byte capturedPiece = squares[to];

        squares[to] = squares[from];
        squares[from] = 0;

        // Only the from bit is cleared in the mover's type set, the occupied set and its colour
        // set; nothing is set on to, and the captured piece's bits stay. Emptying from is what
        // lets a slider behind the mover be found by later findBlocker calls.
        long mask = ~(1L << from);

        pieceBits[movingPiece] &= mask;
        pieceBits[0] &= mask;

        if ((movingPiece & 8) == 0)
            pieceBits[7] &= mask;
        else
            pieceBits[15] &= mask;
        return capturedPiece;
    }

    // undoes removePiece
    private void restorePiece(int to, int from, byte capturedPiece) {
        byte[] squares = board.squares;
        long[] pieceBits = board.pieceBits;

        // Reads the mover back from to, so it must get the same squares and the byte removePiece
        // returned, with nested calls undone in reverse order.
        byte movingPiece = squares[to];

        squares[from] = squares[to];
        squares[to] = capturedPiece;

        // Sets the from bit again in the same three bitboards removePiece cleared.
        long bit = 1L << from;

        pieceBits[movingPiece] |= bit;
        pieceBits[0] |= bit;

        if ((movingPiece & 8) == 0)
            pieceBits[7] |= bit;
        else
            pieceBits[15] |= bit;
    }

    // first occupied square along the ray if it holds one of friends, else -1
    private int findBlocker(long friends, int from, int dir, int fileInc, int rankInc) {
        long rayAttacks = BitboardPosition.attackMasks[dir][from];

        // With no friend on the ray there is nothing to find; otherwise the walk below is sure to
        // stop, since friends are occupied squares.
        if ((rayAttacks & friends) == 0) return -1;

        long blocks = rayAttacks & board.pieceBits[0];

        // Each step is rankInc * 8 + fileInc, e.g. 9 for up and toward file 7, so from 0 the walk
        // visits 9, 18, 27.
        int square = from + ((rankInc << 3) + fileInc);
        long bit = 1L << square;

        while ((bit & blocks) == 0) {
            square += (rankInc << 3) + fileInc;
            bit = 1L << square;
        }
        return (bit & friends) != 0 ? square : -1;
    }
}
