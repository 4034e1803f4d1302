/*
 * Generates the side to move's moves on a shared ChessBoard and gives each a score for move
 * ordering. generateMoves scans the 64 cells and handles pawns inline. Knights, sliding pieces and
 * the king, with castling, go to helpers, and every candidate passes through addMove, which
 * filters it, scores it and optionally checks its legality. In optimized mode the score comes from
 * a recursive static exchange search that temporarily moves pieces in the board's cell array and
 * flips the side to move, undoing both before it returns. A one-entry attack cache is used only
 * for the castling checks.
 */
package chess;

import app.chess.model.Board;

import java.util.ArrayList;
import java.util.List;

/**
 * Генератор ходов.
 */

public final class MoveGenerator extends app.chess.model.MoveGenerator {

    /**
     * Shared board whose cells array is changed in place during optimized scoring and restored
     * before each scoring step returns, so generateMoves can keep scanning it.
     */
    private ChessBoard board;
    
    /**
     * One-entry cache for isSquareAttacked. It does not record which square was asked, so it must
     * be invalidated before it is used for a different square.
     */
    private boolean attackResult;
    private boolean attackCacheValid;

    public MoveGenerator(ChessBoard board) {
        super();
        this.board = board;
    }

    /**
     * Builds one Move from the raw cell bytes of the captured piece and the promotion piece (0
     * when none) and a computed score. It appends the move only if the caller skips legality
     * checks or the board says the move does not leave the king in check.
     */
    private void addMove(List moves, int from, int to, int captured, int promotion, boolean onlyCaptures, boolean withoutRemovingCheck, boolean optimized) {
        // In captures-only mode a move that neither captures nor promotes is dropped here, so
        // callers may pass quiet moves through unfiltered.
        if (onlyCaptures && captured <= 0 && promotion <= 0) {
            return;
        }
        int score;
        // Optimized score: the value of the captured piece plus the promotion gain, minus what the
        // opponent wins back on the same square by static exchange. In a pawn-takes-knight case
        // where a pawn defends the knight, the result is value(knight) minus the recapture result.
        if (optimized) {
            score = Board.pieceValues[captured & 0x0F];
            score += Board.promotionGains[promotion & 0x0F];
            // The order is move, switch side, evaluate, switch back, restore. Both undo steps must
            // run before leavesKingInCheck and before generateMoves reads cells again, or both
            // would see a moved piece and the wrong side to move.
            byte hand = movePiece(to, from);
            board.switchSide();
            score -= staticExchangeScore(to & 0x07, to >> 3, to);
            board.switchSide();
            restorePiece(to, from, hand);
        } else {
            // Non-optimized score comes from tables indexed by the mover's piece type and the
            // victim's piece type, plus a bonus for the promotion piece type.
            int piece = board.board[from];
            score = board.moveOrderingTakes[piece & 0x0F][captured & 0x0F];
            score += board.moveOrderingPromotion[promotion & 0x0F];
        }
        Move move = new Move(from, to, captured, promotion, score);
        // The legality test runs on the restored board, after the optional exchange evaluation.
        if (withoutRemovingCheck || !board.leavesKingInCheck(move)) {
            moves.add(move);
        }
    }

    /**
     * Slides from (x, y) in direction (dx, dy). It adds a quiet move for each empty cell, unless
     * only captures are wanted, and stops at the board edge or at the first occupied cell.
     */
    private void addRayMoves(List moves, int x, int y, int dx, int dy, int from, boolean onlyCaptures, boolean withoutRemovingCheck, boolean optimized) {
        byte[] cells = board.board;
        int nx = x + dx;
        int ny = y + dy;
        int to = nx + (ny << 3);
        // The bounds are tested before cells[to], so the short-circuit keeps the index inside
        // 0..63 when the ray steps off the board.
        while (nx >= 0 && ny >= 0 && nx < 8 && ny < 8 && cells[to] == 0) {
            if (!onlyCaptures) {
                addMove(moves, from, to, 0, 0, onlyCaptures, withoutRemovingCheck, optimized);
            }
            nx += dx;
            ny += dy;
            to = nx + (ny << 3);
        }
        // 0x30 - биты цвета фигуры
        if (nx >= 0 && ny >= 0 && nx < 8 && ny < 8 && (cells[from] & 0x30) != (cells[to] & 0x30)) {
            // Reached only when the stopping cell is on the board and holds a piece of the other
            // colour. An own piece or the board edge ends the ray without a move.
            addMove(moves, from, to, cells[to], 0, onlyCaptures, withoutRemovingCheck, optimized);
        } // end of if ()
    }

    /**
     * Tries the eight king steps, then castling for the side to move.
     */
    private void addKingMoves(List moves, int x, int y, int from, boolean onlyCaptures, boolean withoutRemovingCheck, boolean optimized) {
        byte[] cells = board.board;
        for (int i = 0; i < 8; i++) {
            int nx = x + ChessBoard.kingDx[i];
            int ny = y + ChessBoard.kingDy[i];
            if (nx >= 0 && ny >= 0 && nx < 8 && ny < 8) {
                int to = nx + (ny << 3);
                // An empty cell has colour bits 0, so this test passes both quiet steps and enemy
                // captures. addMove drops the quiet ones in captures-only mode.
                if ((cells[from] & 0x30) != (cells[to] & 0x30)) {
                    addMove(moves, from, to, cells[to], 0, onlyCaptures, withoutRemovingCheck, optimized);
                } // end of if ()
            }
        }
        // Castling is a quiet move, so it is generated only in full generation.
        if (!onlyCaptures) {
            // рокировки; 20 - белая ладья, 36 - черная ладья
            if (board.sideToMove == 0) {
                // White's castling rights are in bits 0x01 (kingside, king to cell 6) and 0x02
                // (queenside, king to cell 2).
                if ((board.castlingRights & 0x03) > 0) {
                    // The cache may still hold a result for another square from an earlier call,
                    // so it is cleared before the king square is tested.
                    attackCacheValid = false;
                    // Kingside requires the right, empty cells 5 and 6, a white rook on cell 7,
                    // and neither the king's cell 4 nor the crossed cell 5 attacked. The landing
                    // cell is checked only through leavesKingInCheck in addMove, which is skipped
                    // when withoutRemovingCheck is set.
                    if ((board.castlingRights & 0x01) > 0
                            && cells[5] == 0
                            && cells[6] == 0
                            && cells[7] == 20
                            && !isSquareAttacked(4)
                            && !board.isAttacked(5)
                        ) {
                        addMove(moves, 4, 6, 0, 0, false, withoutRemovingCheck, optimized);
                    } // end of if ()
                    // Queenside needs cells 1 to 3 empty but tests only cells 4 and 3 for attack.
                    // The second isSquareAttacked(4) reuses the cached answer.
                    if ((board.castlingRights & 0x02) > 0
                            && cells[3] == 0
                            && cells[2] == 0
                            && cells[1] == 0
                            && cells[0] == 20
                            && !isSquareAttacked(4)
                            && !board.isAttacked(3)) {
                        addMove(moves, 4, 2, 0, 0, false, withoutRemovingCheck, optimized);
                    } // end of if ()
                } // end of if ()
            } else {
                // Black mirrors white on rank index 7: rights 0x04 and 0x08, king on 60, rook code
                // 36, and king landing on 62 or 58.
                if ((board.castlingRights & 0x0C) > 0) {
                    attackCacheValid = false;
                    if ((board.castlingRights & 0x04) > 0
                            && cells[61] == 0
                            && cells[62] == 0
                            && cells[63] == 36
                            && !isSquareAttacked(60)
                            && !board.isAttacked(61)
                        ) {
                        addMove(moves, 60, 62, 0, 0, false, withoutRemovingCheck, optimized);
                    } // end of if ()
                    if ((board.castlingRights & 0x08) > 0
                            && cells[59] == 0
                            && cells[58] == 0
                            && cells[57] == 0
                            && cells[56] == 36
                            && !isSquareAttacked(60)
                            && !board.isAttacked(59)
                        ) {
                        addMove(moves, 60, 58, 0, 0, false, withoutRemovingCheck, optimized);
                    } // end of if ()
                } // end of if ()
            }
        } // end of if ()
    }

    /**
     * Same scheme as the king steps, using the knight offsets. Empty and enemy cells both yield
     * moves.
     */
    private void addKnightMoves(List moves, int x, int y, int from, boolean onlyCaptures, boolean withoutRemovingCheck, boolean optimized) {
        byte[] cells = board.board;
        for (int i = 0; i < 8; i++) {
            int nx = x + ChessBoard.knightDx[i];
            int ny = y + ChessBoard.knightDy[i];
            if (nx >= 0 && ny >= 0 && nx < 8 && ny < 8) {
                int to = nx + (ny << 3);
                if ((cells[from] & 0x30) != (cells[to] & 0x30)) {
                    addMove(moves, from, to, cells[to], 0, onlyCaptures, withoutRemovingCheck, optimized);
                } // end of if ()
            }
        }
    }

    /**
     * Метод генерации возможных ходов.
     *@param onlyCaptures генерировать только взятия и превращения
     *@param withoutRemovingCheck добавлять ходы без проверки на их допустимость
     *@param optimized оценивать ходы с учетом размена на клетке прибытия
     *@return генерированный список ходов
     */
    @Override
    public final ArrayList generateMoves(boolean onlyCaptures, boolean withoutRemovingCheck, boolean optimized) {
        byte[] cells = board.board;
        ArrayList moves = new ArrayList();
        moves.ensureCapacity(32);
        int piecemask;
        if (board.sideToMove == 0) {
            // The colour bit of the side to move: 16 marks white pieces and 32 marks black ones.
            piecemask = 16;
        } else {
            piecemask = 32;
        } // end of if ()
        // cell is kept equal to x + 8 * y by incrementing it with x, so it indexes the same cell
        // as the coordinates.
        for (int cell = 0, y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++, cell++) {
                if ((cells[cell] & piecemask) > 0) {
                    // Dispatches on the low four bits, the piece type. A type outside 1 to 6
                    // yields no moves.
                    switch (cells[cell] & 0x0F) {
                        case 1:
                        {
                            // пешки
                            if (board.sideToMove == 0) {
                                // ход пешками
                                if (!onlyCaptures) {
                                    // A single push is made only below rank index 7. A pawn on
                                    // rank index 6 is handled by the promotion block, so no plain
                                    // push to the last rank is produced.
                                    if (y + 1 < 7 && cells[cell + 0x08] == 0) {
                                        addMove(moves, cell, cell + 8, 0, 0, onlyCaptures, withoutRemovingCheck, optimized);
                                    } // end of if ()
                                    // A double push from rank index 1 needs both cells in front (x
                                    // + 16 and x + 24) to be empty.
                                    if (y == 1 && cells[x + 16] == 0 && cells[x + 24] == 0) {
                                        addMove(moves, cell, x + 24, 0, 0, onlyCaptures, withoutRemovingCheck, optimized);
                                    }
                                }
                                // The x - 1 >= 0 and x + 1 < 8 guards stop cell + 7 and cell + 9
                                // wrapping to the opposite edge. For example, with x = 0 and y =
                                // 3, cell 24 + 7 = 31 is the h-file of the same rank.
                                if (y + 1 < 7) {
                                    // взятие пешками
                                    if (x - 1 >= 0 && (cells[cell + 7] & 0x30) == 32) {
                                        addMove(moves, cell, cell + 7, cells[cell + 7], 0, onlyCaptures, withoutRemovingCheck, optimized);
                                    }
                                    if (x + 1 < 8 && (cells[cell + 9] & 0x30) == 32) {
                                        addMove(moves, cell, cell + 9, cells[cell + 9], 0, onlyCaptures, withoutRemovingCheck, optimized);
                                    } // end of if ()
                                } // end of if ()
                                // An en passant file equal to x - 1 or x + 1 already implies the
                                // neighbour is on the board. The captured byte is the pawn beside
                                // the mover (cell - 1 or cell + 1), because the landing cell is
                                // empty. For example, a white pawn on cell 36 with enPassantFile 3
                                // lands on 43 and captures cells[35].
                                if (y == 4) {
                                    // рубка взятием на проходе
                                    if (board.enPassantFile >= 0 && board.enPassantFile == x - 1) {
                                        addMove(moves, cell, cell + 7, cells[cell - 1], 0, onlyCaptures, withoutRemovingCheck, optimized);
                                    } // end of if ()
                                    if (board.enPassantFile >= 0 && board.enPassantFile == x + 1) {
                                        addMove(moves, cell, cell + 9, cells[cell + 1], 0, onlyCaptures, withoutRemovingCheck, optimized);
                                    } // end of if ()
                                } // end of if ()
                                // Each promotion is generated four times with codes 21, 18, 20 and
                                // 19, that is white 16 plus types 5, 2, 4 and 3. Because promotion
                                // is nonzero, these moves also survive captures-only mode.
                                if (y == 6) {
                                    // превращение в белых ферзя, коня, ладью, слона
                                    if (cells[cell + 8] == 0) {
                                        addMove(moves, cell, cell + 8, 0, 21, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell + 8, 0, 18, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell + 8, 0, 20, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell + 8, 0, 19, onlyCaptures, withoutRemovingCheck, optimized);
                                    } // end of if ()
                                    if (x - 1 >= 0 && (cells[cell + 7] & 0x30) == 32) {
                                        addMove(moves, cell, cell + 7, cells[cell + 7], 21, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell + 7, cells[cell + 7], 18, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell + 7, cells[cell + 7], 20, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell + 7, cells[cell + 7], 19, onlyCaptures, withoutRemovingCheck, optimized);
                                    } // end of if ()
                                    if (x + 1 < 8 && (cells[cell + 9] & 0x30) == 32) {
                                        addMove(moves, cell, cell + 9, cells[cell + 9], 21, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell + 9, cells[cell + 9], 18, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell + 9, cells[cell + 9], 20, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell + 9, cells[cell + 9], 19, onlyCaptures, withoutRemovingCheck, optimized);
                                    } // end of if ()
                                } // end of if ()
                            } else {
                                // ход пешками
                                if (!onlyCaptures) {
                                    // Black pawns move toward rank index 0, so single pushes stop
                                    // above rank 1 and leave rank 1 to the promotion block.
                                    if (y - 1 > 0 && cells[cell - 8] == 0) {
                                        addMove(moves, cell, cell - 8, 0, 0, onlyCaptures, withoutRemovingCheck, optimized);
                                    } // end of if ()
                                    // A black double push from rank index 6 needs x + 40 and x +
                                    // 32 to be empty.
                                    if (y == 6 && cells[x + 40] == 0 && cells[x + 32] == 0) {
                                        addMove(moves, cell, x + 32, 0, 0, onlyCaptures, withoutRemovingCheck, optimized);
                                    }
                                }
                                // Black captures go to cell - 9 (file - 1) and cell - 7 (file + 1)
                                // and must hit a white piece (colour bits 16).
                                if (y - 1 > 0) {
                                    // взятие пешками
                                    if (x - 1 >= 0 && (cells[cell - 9] & 0x30) == 16) {
                                        addMove(moves, cell, cell - 9, cells[cell - 9], 0, onlyCaptures, withoutRemovingCheck, optimized);
                                    }
                                    if (x + 1 < 8 && (cells[cell - 7] & 0x30) == 16) {
                                        addMove(moves, cell, cell - 7, cells[cell - 7], 0, onlyCaptures, withoutRemovingCheck, optimized);
                                    } // end of if ()
                                } // end of if ()
                                // Black en passant takes from rank index 3, landing on cell - 9 or
                                // cell - 7 and capturing the pawn beside.
                                if (y == 3) {
                                    // рубка взятием на проходе
                                    if (board.enPassantFile >= 0 && board.enPassantFile == x - 1) {
                                        addMove(moves, cell, cell - 9, cells[cell - 1], 0, onlyCaptures, withoutRemovingCheck, optimized);
                                    } // end of if ()
                                    if (board.enPassantFile >= 0 && board.enPassantFile == x + 1) {
                                        addMove(moves, cell, cell - 7, cells[cell + 1], 0, onlyCaptures, withoutRemovingCheck, optimized);
                                    } // end of if ()
                                } // end of if ()
                                // Black promotion codes 37, 34, 36 and 35 are 32 plus the same
                                // piece types as for white.
                                if (y == 1) {
                                    // превращение в черных ферзя, коня, ладью, слона
                                    if (cells[cell - 8] == 0) {
                                        addMove(moves, cell, cell - 8, 0, 37, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell - 8, 0, 34, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell - 8, 0, 36, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell - 8, 0, 35, onlyCaptures, withoutRemovingCheck, optimized);
                                    } // end of if ()
                                    if (x - 1 >= 0 && (cells[cell - 9] & 0x30) == 16) {
                                        addMove(moves, cell, cell - 9, cells[cell - 9], 37, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell - 9, cells[cell - 9], 34, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell - 9, cells[cell - 9], 36, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell - 9, cells[cell - 9], 35, onlyCaptures, withoutRemovingCheck, optimized);
                                    } // end of if ()
                                    if (x + 1 < 8 && (cells[cell - 7] & 0x30) == 16) {
                                        addMove(moves, cell, cell - 7, cells[cell - 7], 37, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell - 7, cells[cell - 7], 34, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell - 7, cells[cell - 7], 36, onlyCaptures, withoutRemovingCheck, optimized);
                                        addMove(moves, cell, cell - 7, cells[cell - 7], 35, onlyCaptures, withoutRemovingCheck, optimized);
                                    } // end of if ()
                                } // end of if ()
                            } // end of if ();
                            break;

                        }

                        case 2:
                            // конь
                            addKnightMoves(moves, x, y, cell, onlyCaptures, withoutRemovingCheck, optimized);
                            break;
                        case 3:
                            // слон
                            for (int i = 0; i < 4; i++) {
                                addRayMoves(moves, x, y, ChessBoard.bishopDx[i], ChessBoard.bishopDy[i], cell, onlyCaptures, withoutRemovingCheck, optimized);
                            }
                            break;
                        case 4:
                            // ладья
                            for (int i = 0; i < 4; i++) {
                                addRayMoves(moves, x, y, ChessBoard.rookDx[i], ChessBoard.rookDy[i], cell, onlyCaptures, withoutRemovingCheck, optimized);
                            }
                            break;
                        case 6:
                            // король
                            addKingMoves(moves, x, y, cell, onlyCaptures, withoutRemovingCheck, optimized);
                            break;
                        // A queen uses the eight directions of the queen table, covering both
                        // diagonals and lines.
                        case 5:
                            // ферзь
                            for (int i = 0; i < 8; i++) {
                                addRayMoves(moves, x, y, ChessBoard.queenDx[i], ChessBoard.queenDy[i], cell, onlyCaptures, withoutRemovingCheck, optimized);
                            } // end of for ()
                            break;
                    }
                }
            }
        }
        return moves;
    }

    /**
     * Returns what the side to move gains by capturing on target with its cheapest attacker and
     * letting the opponent answer in the same way, recursively. It returns 0 when there is no
     * attacker.
     */
    private int staticExchangeScore(int targetFile, int targetRank, int target) {
        int bestAttacker = -1;
        byte[] cells = board.board;
        // 17 - белая пешка, 33 - черная пешка
        if (board.sideToMove == 0) {
            // A white pawn attacks target from the rank below, at target - 9 (file - 1) or target
            // - 7 (file + 1). The left pawn is chosen first, and the right one only when the left
            // cell is not a white pawn.
            if (targetRank > 1) {
                if (targetFile > 0 && cells[target - 9] == 17) {
                    bestAttacker = target - 9;
                } else if (targetFile < 7 && cells[target - 7] == 17) {
                    bestAttacker = target - 7;
                }
            }
        } else {
            // A black pawn attacks from the rank above, at target + 7 (file - 1) or target + 9
            // (file + 1).
            if (targetRank < 6) {
                if (targetFile > 0 && cells[target + 7] == 33) {
                    bestAttacker = target + 7;
                } else if (targetFile < 7 && cells[target + 9] == 33) {
                    bestAttacker = target + 9;
                }
            }
        }
        // If no pawn attacks, the first knight of the right colour found in the knight offsets is
        // taken.
        if (bestAttacker < 0) {
            // найдем коня, ведущего атаку
            int pattern = board.sideToMove == 0 ? 18 : 34;
            for (int i = 0; i < 8; i++) {
                int cx = targetFile + (ChessBoard.knightDx[i]);
                int cy = targetRank + (ChessBoard.knightDy[i]);
                if (cx >= 0 && cy >= 0 && cx < 8 && cy < 8) {
                    int cell = cx + (cy << 3);
                    if (cells[cell] == pattern) {
                        bestAttacker = cell;
                        break;
                    }
                }
            }
        }
        // For sliders, a bishop beats a rook and the queen is only a fallback. A king is never
        // chosen, so an exchange stops when only a king could recapture.
        if (bestAttacker < 0) {
            // найдем слона/ладью ведущего атаку
            int queenCell = -1;
            for (int i = 0; i < 4; i++) {
                int cell = findAttacker(targetFile, targetRank, ChessBoard.bishopDx[i], ChessBoard.bishopDy[i]);
                if (cell >= 0) {
                    int piece = cells[cell] & 0x0F;
                    if (piece == 3) {
                        bestAttacker = cell;
                        break; // самое дешевое
                    } else if (piece == 5) {
                        queenCell = cell; // запасной вариант
                    }
                }
            }
            if (bestAttacker < 0) {
                for (int i = 0; i < 4; i++) {
                    int cell = findAttacker(targetFile, targetRank, ChessBoard.rookDx[i], ChessBoard.rookDy[i]);
                    if (cell >= 0) {
                        int piece = cells[cell] & 0x0F;
                        if (piece == 4) {
                            bestAttacker = cell;
                            break; // самое дешевое
                        } else if (piece == 5) {
                            queenCell = cell; // запасной вариант
                        }
                    }
                }
            }
            if (bestAttacker < 0) {
                bestAttacker = queenCell;
            }
        }
        // Capture with the chosen attacker, then let the opponent reply on the same square. Each
        // level undoes its own move and side switch before returning, so the recursion leaves the
        // board unchanged.
        if (bestAttacker >= 0) {
            byte hand = movePiece(target, bestAttacker);
            board.switchSide();
            int score = Board.pieceValues[hand & 0x0F];
            score -= staticExchangeScore(targetFile, targetRank, target);
            board.switchSide();
            restorePiece(target, bestAttacker, hand);
            // The side may decline to capture, so a negative result is reported as 0. If the
            // opponent's recapture would win more than the piece just taken, the capture counts as
            // worthless.
            return Math.max(0, score);
        } // end of if ()
        return 0;
    }

    /**
     * Puts the source piece onto target, clears source, and returns the byte that was on target so
     * restorePiece can undo the change. Calls must be paired in reverse order with the same
     * arguments.
     */
    private byte movePiece(int target, int source) {
        byte[] cells = board.board;
        byte result = cells[target];
        cells[target] = cells[source];
        cells[source] = 0;
        return result;
    }

    /**
     * Undoes movePiece: the moved piece goes back to source and the saved byte goes back to
     * target.
     */
    private void restorePiece(int target, int source, byte hand) {
        byte[] cells = board.board;
        cells[source] = cells[target];
        cells[target] = hand;
    }

    /**
     * Walks from (x, y) in direction (dx, dy) to the first occupied cell. It returns that cell
     * only if the piece there belongs to the side to move, and -1 at the board edge or for an
     * opponent piece.
     */
    private int findAttacker(int x, int y, int dx, int dy) {
        byte[] cells = board.board;
        do {
            x += dx;
            y += dy;
            if (x < 0 || y < 0 || x >= 8 || y >= 8) {
                return -1; // за пределы доски выбрались - не нашли ничего
            } // end of if ()
        } while (cells[x + (y << 3)] == 0);
        // Shifting by 5 gives 0 for white codes (16 to 22) and 1 for black codes (32 to 38),
        // matching sideToMove. Any piece type is returned, and callers keep only bishops, rooks
        // and queens.
        if ((cells[x + (y << 3)]) >> 5 == board.sideToMove) {
            return x + (y << 3);
        }
        return -1;
    }

    /**
     * Проверка на нападение на клетку; результат запоминается до сброса флага.
     *
     * @param square проверяемая клетка
     * @return <code>true</code> в случае если клетка под боем
     */
    private boolean isSquareAttacked(int square) {
        // A hit returns the answer for whichever square was tested last. addKingMoves clears the
        // flag before testing, so within one call both castling checks query the same king square
        // (4 or 60).
        if(attackCacheValid) {
            return attackResult;
        }
        boolean result = board.isAttacked(square);
        attackResult = result;
        attackCacheValid = true;
        return result;
    }
}
