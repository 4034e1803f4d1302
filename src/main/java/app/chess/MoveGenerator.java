/*
 * Generates the moves of the side to move on a shared ChessBoard by scanning columns 4 to 11 of
 * rows 2 to 9 and dispatching on the piece type held in each cell's low nibble, while the 0x30
 * bits tell white (16) from black (32). Each candidate goes through addMove, which drops quiet
 * moves in captures-only mode and scores the move either from ordering tables or by a static
 * exchange search. Unless pseudo-legal moves are asked for, it keeps the move only if
 * leavesKingInCheck is false. The exchange search edits board cells and flips the side to move,
 * then restores both before it returns.
 */
package app.chess;

import app.chess.model.Board;

import java.util.ArrayList;
import java.util.List;

public final class MoveGenerator extends app.chess.model.MoveGenerator {

    /**
     * Memoises one attack test; callers clear attackCached first, so during a castling check the
     * king square is tested once and reused for both wings.
     */
    private boolean isAttacked(int square) {
        if (attackCached)
            return attackResult;
        attackResult = board.isAttacked(square);
        attackCached = true;
        return attackResult;
    }

    public MoveGenerator(final ChessBoard chessboard) {
        board = chessboard;
    }

    /**
     * The score is material gain minus what the opponent wins back. The move is played on the
     * cells, the side is flipped so that staticExchangeValue searches the opponent's recaptures,
     * and then side and cells are restored in reverse order. Without exchange scoring, the score
     * comes from ordering tables indexed by the moving and captured piece types.
     */
    private void addMove(final List moves, int src, int dst, int captured, int promoted, boolean capturesOnly, boolean pseudoLegal, boolean exchangeScoring) {
        int moveScore = 0;

        // In captures-only mode a move is kept only if it captures or promotes; captured and
        // promoted are 0 for quiet moves.
        if (capturesOnly && captured <= 0 && promoted <= 0)
            return;
        if (exchangeScoring) {
            moveScore += Board.pieceValues[captured & 0xF];
            moveScore += Board.promotionGains[promoted & 0xF];
            // takePiece leaves the mover on dst and returns the old occupant, which placePiece
            // needs to undo the step.
            byte dstPiece = takePiece(dst, src);
            board.switchSide();
            // subtract what can be won back on the target square
            moveScore -= staticExchangeValue(dst & 0xF, dst >> 4, dst);
            board.switchSide();
            placePiece(dst, src, dstPiece);
        } else {
            byte pc = board.board[src];
            moveScore += board.moveOrderingTakes[pc & 0xF][captured & 0xF];
            moveScore += board.moveOrderingPromotion[promoted & 0xF];
        }
        Move move = new Move(src, dst, captured, promoted, moveScore);
        // With pseudoLegal set, moves are kept without the leavesKingInCheck test; otherwise
        // checking moves are left out.
        if (pseudoLegal || !board.leavesKingInCheck(move))
            moves.add(move);
    }

    /**
     * Walks one ray from src, adding each empty square as a quiet move, then at most one capture
     * when the blocking piece has the other colour; a blocker of the mover's colour ends the ray
     * with nothing added.
     */
    private void addSlidingMoves(List moves, int src, int delta, boolean capturesOnly, boolean pseudoLegal, boolean exchangeScoring) {
        byte[] cells = board.board;
        int dst = src + delta;
        // onBoard marks playable squares; the slide stops at the edge or the first occupied square.
        while (ChessBoard.onBoard[dst] && cells[dst] == 0) {
            if (!capturesOnly)
                addMove(moves, src, dst, 0, 0, capturesOnly, pseudoLegal, exchangeScoring);
            dst += delta;
        }
        // The loop has already consumed the empty cells, so differing 0x30 bits here mean an enemy
        // piece.
        if (ChessBoard.onBoard[dst] && (cells[src] & 0x30) != (cells[dst] & 0x30))
            addMove(moves, src, dst, cells[dst], 0, capturesOnly, pseudoLegal, exchangeScoring);
    }

    /**
     * Tries the eight knight offsets; a target counts if it is on the board and has colour bits
     * other than the mover's, so empty squares pass with captured 0.
     */
    private void addKnightMoves(List moves, int src, boolean capturesOnly, boolean pseudoLegal, boolean exchangeScoring) {
        byte[] cells = board.board;
        for (int j = 0; j < 8; j++) {
            int dst = src + ChessBoard.knightOffsets[j];
            if (ChessBoard.onBoard[dst] && (cells[src] & 0x30) != (cells[dst] & 0x30))
                addMove(moves, src, dst, cells[dst], 0, capturesOnly, pseudoLegal, exchangeScoring);
        }
    }

    private void addKingMoves(List moves, int src, boolean capturesOnly, boolean pseudoLegal, boolean exchangeScoring) {
        byte[] cells = board.board;
        for (int n = 0; n < 8; n++) {
            int dst = src + ChessBoard.kingOffsets[n];
            if (ChessBoard.onBoard[dst] && (cells[src] & 0x30) != (cells[dst] & 0x30))
                addMove(moves, src, dst, cells[dst], 0, capturesOnly, pseudoLegal, exchangeScoring);
        }
        // Castling moves are quiet, so they are skipped in captures-only mode.
        if (capturesOnly)
            return;
        // castling: squares between king and rook empty, rook in place, king and passed square not attacked
        if (board.sideToMove == 0) {
            // Bit 0x1 is white's short side (king 0x28 to 0x2A, rook code 20 on 0x2B) and 0x2 the
            // long side (to 0x26, rook on 0x24); bits 0x4 and 0x8 are black's, with king 0x98 and
            // rook code 36.
            if ((board.castlingRights & 0x3) > 0) {
                // Clears the cache so that a king-square result left from an earlier position is
                // not reused.
                attackCached = false;
                // The crossed square goes straight to board.isAttacked, so it does not overwrite
                // the cached king-square result.
                if ((board.castlingRights & 0x1) > 0 && cells[0x29] == 0 && cells[0x2A] == 0 && cells[0x2B] == 20 && !isAttacked(0x28) && !board.isAttacked(0x29))
                    addMove(moves, 0x28, 0x2A, 0, 0, false, pseudoLegal, exchangeScoring);
                if ((board.castlingRights & 0x2) > 0 && cells[0x27] == 0 && cells[0x26] == 0 && cells[0x25] == 0 && cells[0x24] == 20 && !isAttacked(0x28) && !board.isAttacked(0x27))
                    addMove(moves, 0x28, 0x26, 0, 0, false, pseudoLegal, exchangeScoring);
            }
        } else
        if ((board.castlingRights & 0xC) > 0) {
            attackCached = false;
            if ((board.castlingRights & 0x4) > 0 && cells[0x99] == 0 && cells[0x9A] == 0 && cells[0x9B] == 36 && !isAttacked(0x98) && !board.isAttacked(0x99))
                addMove(moves, 0x98, 0x9A, 0, 0, false, pseudoLegal, exchangeScoring);
            if ((board.castlingRights & 0x8) > 0 && cells[0x97] == 0 && cells[0x96] == 0 && cells[0x95] == 0 && cells[0x94] == 36 && !isAttacked(0x98) && !board.isAttacked(0x97))
                addMove(moves, 0x98, 0x96, 0, 0, false, pseudoLegal, exchangeScoring);
        }
    }

    @Override
    public final ArrayList generateMoves(boolean capturesOnly, boolean pseudoLegal, boolean exchangeScoring) {
        ArrayList moves = new ArrayList();
        byte[] cells = board.board;
        moves.ensureCapacity(32);
        // Own pieces carry bit 16 for white and 32 for black; cells without that bit are empty or
        // hold enemy pieces.
        int colorMask = board.sideToMove == 0 ? 16 : 32;
        for (int row = 2; row <= 9; row++)
            for (int column = 4; column <= 11; column++) {
                int src = (row << 4) + column;
                if ((cells[src] & colorMask) <= 0)
                    continue;
                switch (cells[src] & 0xf) {
                    case 1:
                        // White pawns move up by +0x10; row 3 is their starting row and row 8 the
                        // row they promote from.
                        if (board.sideToMove == 0) {
                            if (!capturesOnly) {
                                if (row + 1 < 9 && cells[src + 0x10] == 0)
                                    addMove(moves, src, src + 0x10, 0, 0, capturesOnly, pseudoLegal, exchangeScoring);
                                // The double step from row 3 to row 5 needs the row 4 and row 5
                                // cells of this column to be empty.
                                if (row == 3 && cells[column + 0x40] == 0 && cells[column + 0x50] == 0)
                                    addMove(moves, src, column + 0x50, 0, 0, capturesOnly, pseudoLegal, exchangeScoring);
                            }
                            if (row + 1 < 9) {
                                // Diagonal captures take only cells whose colour bits are exactly
                                // 32, that is a black piece.
                                if (column - 1 >= 4 && (cells[src + 0xF] & 0x30) == 32)
                                    addMove(moves, src, src + 0xF, cells[src + 0xF], 0, capturesOnly, pseudoLegal, exchangeScoring);
                                if (column + 1 < 12 && (cells[src + 0x11] & 0x30) == 32)
                                    addMove(moves, src, src + 0x11, cells[src + 0x11], 0, capturesOnly, pseudoLegal, exchangeScoring);
                            }
                            // enPassantFile holds a board column (4 to 11), not a zero-based file.
                            // The captured pawn stands beside src, so the cell src - 1 or src + 1
                            // is passed as captured while the pawn moves diagonally to an empty
                            // square.
                            if (row == 6) {
                                if (board.enPassantFile >= 0 && board.enPassantFile == column - 1)
                                    addMove(moves, src, src + 0xF, cells[src - 1], 0, capturesOnly, pseudoLegal, exchangeScoring);
                                if (board.enPassantFile >= 0 && board.enPassantFile == column + 1)
                                    addMove(moves, src, src + 0x11, cells[src + 1], 0, capturesOnly, pseudoLegal, exchangeScoring);
                            }
                            // A pawn on rank index 8 moves only through this block; the plain push
                            // above is limited to row + 1 < 9.
                            if (row == 8) {
                                // promotions: queen, knight, rook, bishop
                                if (cells[src + 0x10] == 0) {
                                    // Each target gets four promotion codes: 21 queen, 18 knight,
                                    // 20 rook and 19 bishop, each being the white colour bit 16
                                    // plus the piece type.
                                    addMove(moves, src, src + 0x10, 0, 21, capturesOnly, pseudoLegal, exchangeScoring);
                                    addMove(moves, src, src + 0x10, 0, 18, capturesOnly, pseudoLegal, exchangeScoring);
                                    addMove(moves, src, src + 0x10, 0, 20, capturesOnly, pseudoLegal, exchangeScoring);
                                    addMove(moves, src, src + 0x10, 0, 19, capturesOnly, pseudoLegal, exchangeScoring);
                                }
                                if (column - 1 >= 4 && (cells[src + 0xF] & 0x30) == 32) {
                                    addMove(moves, src, src + 0xF, cells[src + 0xF], 21, capturesOnly, pseudoLegal, exchangeScoring);
                                    addMove(moves, src, src + 0xF, cells[src + 0xF], 18, capturesOnly, pseudoLegal, exchangeScoring);
                                    addMove(moves, src, src + 0xF, cells[src + 0xF], 20, capturesOnly, pseudoLegal, exchangeScoring);
                                    addMove(moves, src, src + 0xF, cells[src + 0xF], 19, capturesOnly, pseudoLegal, exchangeScoring);
                                }
                                if (column + 1 < 12 && (cells[src + 0x11] & 0x30) == 32) {
                                    addMove(moves, src, src + 0x11, cells[src + 0x11], 21, capturesOnly, pseudoLegal, exchangeScoring);
                                    addMove(moves, src, src + 0x11, cells[src + 0x11], 18, capturesOnly, pseudoLegal, exchangeScoring);
                                    addMove(moves, src, src + 0x11, cells[src + 0x11], 20, capturesOnly, pseudoLegal, exchangeScoring);
                                    addMove(moves, src, src + 0x11, cells[src + 0x11], 19, capturesOnly, pseudoLegal, exchangeScoring);
                                }
                            }
                            // Skips the black pawn code that follows.
                            continue;
                        }
                        // Black pawns mirror the white rules downward by -0x10: they start at row
                        // 8, capture en passant from row 5 and promote from row 3.
                        if (!capturesOnly) {
                            if (row - 1 > 2 && cells[src - 0x10] == 0)
                                addMove(moves, src, src - 0x10, 0, 0, capturesOnly, pseudoLegal, exchangeScoring);
                            if (row == 8 && cells[column + 0x70] == 0 && cells[column + 0x60] == 0)
                                addMove(moves, src, column + 0x60, 0, 0, capturesOnly, pseudoLegal, exchangeScoring);
                        }
                        if (row - 1 > 2) {
                            if (column - 1 >= 4 && (cells[src - 0x11] & 0x30) == 16)
                                addMove(moves, src, src - 0x11, cells[src - 0x11], 0, capturesOnly, pseudoLegal, exchangeScoring);
                            if (column + 1 < 12 && (cells[src - 0xF] & 0x30) == 16)
                                addMove(moves, src, src - 0xF, cells[src - 0xF], 0, capturesOnly, pseudoLegal, exchangeScoring);
                        }
                        if (row == 5) {
                            if (board.enPassantFile >= 0 && board.enPassantFile == column - 1)
                                addMove(moves, src, src - 0x11, cells[src - 1], 0, capturesOnly, pseudoLegal, exchangeScoring);
                            if (board.enPassantFile >= 0 && board.enPassantFile == column + 1)
                                addMove(moves, src, src - 0xF, cells[src + 1], 0, capturesOnly, pseudoLegal, exchangeScoring);
                        }
                        if (row == 3) {
                            // promotions: queen, knight, rook, bishop
                            if (cells[src - 0x10] == 0) {
                                // Black promotion codes add colour bit 32: 37 queen, 34 knight, 36
                                // rook and 35 bishop.
                                addMove(moves, src, src - 0x10, 0, 37, capturesOnly, pseudoLegal, exchangeScoring);
                                addMove(moves, src, src - 0x10, 0, 34, capturesOnly, pseudoLegal, exchangeScoring);
                                addMove(moves, src, src - 0x10, 0, 36, capturesOnly, pseudoLegal, exchangeScoring);
                                addMove(moves, src, src - 0x10, 0, 35, capturesOnly, pseudoLegal, exchangeScoring);
                            }
                            if (column - 1 >= 4 && (cells[src - 0x11] & 0x30) == 16) {
                                addMove(moves, src, src - 0x11, cells[src - 0x11], 37, capturesOnly, pseudoLegal, exchangeScoring);
                                addMove(moves, src, src - 0x11, cells[src - 0x11], 34, capturesOnly, pseudoLegal, exchangeScoring);
                                addMove(moves, src, src - 0x11, cells[src - 0x11], 36, capturesOnly, pseudoLegal, exchangeScoring);
                                addMove(moves, src, src - 0x11, cells[src - 0x11], 35, capturesOnly, pseudoLegal, exchangeScoring);
                            }
                            if (column + 1 < 12 && (cells[src - 0xF] & 0x30) == 16) {
                                addMove(moves, src, src - 0xF, cells[src - 0xF], 37, capturesOnly, pseudoLegal, exchangeScoring);
                                addMove(moves, src, src - 0xF, cells[src - 0xF], 34, capturesOnly, pseudoLegal, exchangeScoring);
                                addMove(moves, src, src - 0xF, cells[src - 0xF], 36, capturesOnly, pseudoLegal, exchangeScoring);
                                addMove(moves, src, src - 0xF, cells[src - 0xF], 35, capturesOnly, pseudoLegal, exchangeScoring);
                            }
                        }
                        break;

                    case 2:
                        addKnightMoves(moves, src, capturesOnly, pseudoLegal, exchangeScoring);
                        break;

                    case 3:
                        // Sliders loop over direction tables: four directions for bishop and rook,
                        // eight for queen.
                        for (int dir = 0; dir < 4; dir++)
                            addSlidingMoves(moves, src, ChessBoard.bishopOffsets[dir], capturesOnly, pseudoLegal, exchangeScoring);
                        break;

                    case 4:
                        for (int dir = 0; dir < 4; dir++)
                            addSlidingMoves(moves, src, ChessBoard.rookOffsets[dir], capturesOnly, pseudoLegal, exchangeScoring);

                        break;

                    case 5:
                        for (int dir = 0; dir < 8; dir++)
                            addSlidingMoves(moves, src, ChessBoard.queenOffsets[dir], capturesOnly, pseudoLegal, exchangeScoring);
                        break;

                    case 6:
                        addKingMoves(moves, src, capturesOnly, pseudoLegal, exchangeScoring);
                        break;
                }
            }

        return moves;
    }

    /**
     * Returns the most the side to move can win by capturing on coord, using its least valuable
     * attacker in the order pawn, knight, bishop, rook, queen. The attacker is moved onto coord,
     * the side is flipped and the reply is found recursively. Because the side may decline, the
     * result never drops below zero; e.g. if the piece on coord is worth 300 and the best
     * recapture wins 500, the value is max(0, 300 - 500) = 0. The recursion ends when no attacker
     * remains.
     */
    private int staticExchangeValue(int col, int row, int coord) {
        byte[] cells = board.board;
        int minAttacker;
        findAttacker:
        {
            int side = board.sideToMove;
            if (side == 0) {
                // A white pawn attacks coord from one row below, at coord - 0x11 or coord - 0xF;
                // the row and column bounds keep the probe inside the playable area.
                if (row > 3) {
                    if (col > 4 && cells[coord - 0x11] == 17) {
                        minAttacker = coord - 0x11;
                        break findAttacker;
                    }
                    if (col < 11 && cells[coord - 0xF] == 17) {
                        minAttacker = coord - 0xF;
                        break findAttacker;
                    }
                }
            } else {
                // A black pawn attacks from one row above, at coord + 0xF or coord + 0x11.
                if (row < 8) {
                    if (col > 4 && cells[coord + 0xF] == 33) {
                        minAttacker = coord + 0xF;
                        break findAttacker;
                    }
                    if (col < 11 && cells[coord + 0x11] == 33) {
                        minAttacker = coord + 0x11;
                        break findAttacker;
                    }
                }
            }
            int knight = (side == 0 ? 18 : 34);
            for (int n = 0; n < 8; n++) {
                int square = coord + ChessBoard.knightOffsets[n];
                if (!ChessBoard.onBoard[square] || cells[square] != knight)
                    continue;
                minAttacker = square;
                break findAttacker;
            }

            // A queen found on a ray is only remembered; it is used after all bishop and rook rays
            // have been tried, because those pieces are cheaper.
            int queenSquare = -1;
            for (int dir = 0; dir < 4; dir++) {
                int found = scanDirection(coord, ChessBoard.bishopOffsets[dir]);
                if (found < 0)
                    continue;
                switch (cells[found] & 0xF) {
                    case 3:
                        minAttacker = found;
                        break findAttacker;

                    case 5:
                        queenSquare = found;
                        break;
                }
            }

            for (int dir = 0; dir < 4; dir++) {
                int found = scanDirection(coord, ChessBoard.rookOffsets[dir]);
                if (found < 0)
                    continue;
                switch (cells[found] & 0xf) {
                    case 4:
                        minAttacker = found;
                        break findAttacker;

                    case 5:
                        queenSquare = found;
                        break;
                }
            }

            // A value of -1 means no attacker, so the method returns 0.
            if (queenSquare >= 0)
                minAttacker = queenSquare;
            else
                minAttacker = -1;
        }
        if (minAttacker >= 0) {
            // pc is the piece being captured; placePiece must receive it after the recursive call
            // so that the cells match again.
            byte pc = takePiece(coord, minAttacker);
            board.switchSide();
            int value = Math.max(0, Board.pieceValues[pc & 0xF] - staticExchangeValue(col, row, coord));
            board.switchSide();
            placePiece(coord, minAttacker, pc);
            return value;
        }
        return 0;
    }

    /**
     * Moves the piece on src onto dst and empties src, returning the replaced dst piece.
     * placePiece with the same squares and that byte is its exact inverse, so nested calls must be
     * undone in reverse order.
     */
    private byte takePiece(int dst, int src) {
        byte pc = board.board[dst];
        board.board[dst] = board.board[src];
        board.board[src] = 0;
        return pc;
    }

    private void placePiece(int dst, int src, byte pc) {
        board.board[src] = board.board[dst];
        board.board[dst] = pc;
    }

    /**
     * Steps from square along delta to the first occupied cell and returns it only when that piece
     * belongs to the side to move; cell >> 5 gives 0 for white codes below 32 and 1 for black
     * codes 32 and up. An off-board cell or an enemy blocker returns -1.
     */
    private int scanDirection(int square, int delta) {
        byte[] cells = board.board;
        do {
            square += delta;
            if (ChessBoard.offBoard[square])
                return -1;
            if (cells[square] != 0)
                return (cells[square] >> 5 == board.sideToMove ? square : -1);
        } while (true);
    }

    /**
     * The board whose cells and side to move are read and, during exchange scoring, briefly
     * changed.
     */
    private ChessBoard board;

    /**
     * True while attackResult holds a usable answer from isAttacked.
     */
    private boolean attackCached;

    private boolean attackResult;
}
