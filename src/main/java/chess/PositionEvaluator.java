package chess;

import app.chess.model.Evaluator;
import main.Game;

public final class PositionEvaluator extends Evaluator {

    private int[] sideScores = new int[2];
    private int[] nearBonuses = new int[2];
    private int[] farBonuses = new int[2];

    private ChessBoard board;

    public PositionEvaluator(Game game) {
        super(8, 8, game);
    }

    public final void setBoard(ChessBoard board) {
        this.board = board;
    }

    /**
     * Adds freePawnStep * step^2 + freePawnMinAward for each of this side's pawns on file x. step
     * counts squares from the side's second rank, so a white pawn on rank 4 (step 2) gets 4 *
     * freePawnStep + freePawnMinAward.
     */
    private int passedPawnScore(int side, int x) {
        int result = 0;
        int step = 0;
        int index;
        int count = board.pawnsPerFile[side][x];
        if (side == 0) { // white
            // The loop stops after count pawns are found, so pawnsPerFile must match the board or
            // the scan runs past the last rank.
            for (index = x + 8; count > 0; index += 8, step++) {
                if (board.board[index] == 17) {
                    result += freePawnStep * (step * step) + freePawnMinAward;
                    count--;
                } // end of if ()
            } // end of for ()
        } else {
            for (index = x + 48; count > 0; index -= 8, step++) {
                if (board.board[index] == 33) {
                    result += freePawnStep * (step * step) + freePawnMinAward;
                    count--;
                }
            }
        } // end of if ()
        return result;
    }

    /**
     * Оценить позицию.
     *
     * @param alpha альфа
     * @param beta бета
     * @return оценка позиции
     */
    @Override
    public final int evaluate(int alpha, int beta) {
        byte[] cells = board.board;
        int positionScore = board.positionScore[0] - board.positionScore[1];
        int material = board.material[0] - board.material[1];
        // 78 - суммарный материал в начальной позиции
        int missingMaterial = 78
            - board.material[0]
            - board.material[1];
        if (missingMaterial < 0) {
            missingMaterial = 0;
        } // end of if ()
        // Material is weighted by 100 up to 100 + materialPercent as material comes off. For
        // example, with 39 total material and materialPercent 50 this is 100 + 39 * 50 / 78 = 125.
        int materialWeight = (100 + (missingMaterial)
                                   * materialPercent / 78);
        int res;
        if (lazyEval || onlyMaterialAndPositions) {
            res = material * materialWeight + positionScore;
            if (maxRandomValue > 0) {
                // The random term lies in the range -maxRandomValue + 1 .. maxRandomValue - 1.
                res += random.nextInt((maxRandomValue << 1) - 1) - maxRandomValue + 1;
            } // end of if ()
            if (board.sideToMove == 1) {
                res = -res;
            } // end of if ()
            if (onlyMaterialAndPositions) {
                return res;
            } // end of if ()
            // A lazy cutoff: if the coarse score misses the alpha-beta window by more than
            // lazyEvalValue, the full pawn and king analysis is skipped.
            if (res - lazyEvalValue >= beta) {
                return res;
            } // end of if ()
            if (res + lazyEvalValue <= alpha) {
                return res;
            } // end of if ()
        } // end of if ()
        sideScores[0] = board.positionScore[0];
        sideScores[1] = board.positionScore[1];
        if (pawnsAnalyse) {
            for (int side = 0; side < 2; side++) {
                // Non-pawn material is capped at 32 and used as a 0..32 phase weight that blends
                // the two king tables (6 and 7).
                int materialWithoutPawns = board.material[side] - board.pawnCount[side];
                if (materialWithoutPawns > 32) {
                    materialWithoutPawns = 32;
                } // end of if ()
                // The result is a weighted average over 32. For example, with 16 non-pawn material
                // each table counts half.
                final int kingscore = (positionTables[side][6][board.kingSquares[side]] * materialWithoutPawns
                                       + positionTables[side][7][board.kingSquares[side]] * (32 - materialWithoutPawns)) >> 5;
                sideScores[side] += kingscore;
                nearBonuses[side] = (kingProtectingPawnAward * (32 - materialWithoutPawns)) >> 5;
                farBonuses[side] = (kingNearPawnAward * (32 - materialWithoutPawns)) >> 5;
            } // end of for ()
            if ((board.castlingRights & 0x03) == 0 && !board.whiteCastled) {
                // у белых могли быть рокировки, но от них отказались
                sideScores[0] -= kingMoveBeforeCastlingPenalty;
            } // end of if ()
            if ((board.castlingRights & 0x0c) == 0 && !board.blackCastled) {
                // у черных могли быть рокировки, но от них отказались
                sideScores[1] -= kingMoveBeforeCastlingPenalty;
            } // end of if ()
            if (board.whiteCastled) {
                // After castling, the shelter bonuses take their full values instead of the values
                // scaled by phase.
                nearBonuses[0] = kingProtectingPawnAward; // пешки у короля играют на полную, если сделана рокировка
                farBonuses[0] = kingNearPawnAward;
            } // end of if ()
            if (board.blackCastled) {
                nearBonuses[1] = kingProtectingPawnAward; // пешки у короля играют на полную, если сделана рокировка
                farBonuses[1] = kingNearPawnAward;
            } // end of if ()
            if ((board.pawnCount[0] + board.pawnCount[1]) > 0) {
                for (int side = 0; side < 2; side++) {
                    final int otherside = side == 0 ? 1 : 0;
                    if (nearBonuses[side] > 0) {
                        final int pawnCode = side == 0 ? 17 : 33;
                        int lx = board.kingSquares[side] & 0x07;
                        int ly = board.kingSquares[side] >> 3;
                        // The shelter box reaches two squares each way from the king and is
                        // clipped to the board edges.
                        int ex = lx + 2;
                        int ey = ly + 2;
                        lx = lx - 2;
                        ly = ly - 2;
                        if (lx < 0) {
                            lx = 0;
                        } // end of if ()
                        if (ly < 0) {
                            ly = 0;
                        } // end of if ()
                        if (ex > 7) {
                            ex = 7;
                        } // end of if ()
                        if (ey > 7) {
                            ey = 7;
                        } // end of if ()
                        for (int y = ly; y <= ey; y++) {
                            for (int x = lx; x <= ex; x++) {
                                if (cells[x + (y << 3)] == pawnCode) {
                                    if (Math.abs(x - (board.kingSquares[side] & 0x07)) <= 1
                                        && Math.abs(y - (board.kingSquares[side] >> 3)) <= 1) {
                                        // пешка вплотную к королю
                                        sideScores[side] += nearBonuses[side];
                                    } else {
                                        // пешка рядом с королем
                                        sideScores[side] += farBonuses[side];
                                    } // end of if ()
                                } // end of if ()
                            }
                        } // end of for ()
                    } // end of if ()
                    // The edge files have only one neighbour, so they are handled apart from files
                    // 1..6 to avoid indexing file -1 or 8.
                    if (board.pawnsPerFile[side][0] > 0) {
                        if (board.pawnsPerFile[side][0] > 1) {
                            sideScores[side] -= doublePawnPenalty * board.pawnsPerFile[side][0];
                        } // end of if ()
                        if (board.pawnsPerFile[side][1] == 0) {
                            sideScores[side] -= isolatedPawnPenalty * board.pawnsPerFile[side][0];
                        } // end of if ()
                        if (board.pawnsPerFile[otherside][0] == 0 && board.pawnsPerFile[otherside][1] == 0) {
                            sideScores[side] += passedPawnScore(side, 0);
                        } // end of if ()
                    } // end of if ()
                    if (board.pawnsPerFile[side][7] > 0) {
                        if (board.pawnsPerFile[side][7] > 1) {
                            sideScores[side] -= doublePawnPenalty * board.pawnsPerFile[side][7];
                        } // end of if ()
                        if (board.pawnsPerFile[side][6] == 0) {
                            sideScores[side] -= isolatedPawnPenalty * board.pawnsPerFile[side][7];
                        } // end of if ()
                        if (board.pawnsPerFile[otherside][7] == 0 && board.pawnsPerFile[otherside][6] == 0) {
                            sideScores[side] += passedPawnScore(side, 7);
                        } // end of if ()
                    } // end of if ()
                    for (int x = 1; x < 7; x++) {
                        if (board.pawnsPerFile[side][x] > 0) {
                            if (board.pawnsPerFile[side][x] > 1) {
                                // двойные, тройные пешки
                                sideScores[side] -= doublePawnPenalty * board.pawnsPerFile[side][x];
                            } // end of if ()
                            if (board.pawnsPerFile[side][x - 1] == 0 && board.pawnsPerFile[side][x + 1] == 0) {
                                // изолированные пешки
                                sideScores[side] -= isolatedPawnPenalty * board.pawnsPerFile[side][x];
                            } // end of if ()
                            if (board.pawnsPerFile[otherside][x] == 0
                                && board.pawnsPerFile[otherside][x - 1] == 0
                                && board.pawnsPerFile[otherside][x + 1] == 0) {
                                // проходные пешки
                                sideScores[side] += passedPawnScore(side, x);
                            } // end of if ()
                        } // end of if ()
                    }
                }
            }
        } // end of if ()
        // Recomputed from sideScores, which include the king and pawn terms. The score is from
        // white's view and is negated for black, so the side to move always sees its own advantage
        // as positive.
        res = material * materialWeight + (sideScores[0] - sideScores[1]);
        if (maxRandomValue > 0) {
            res += random.nextInt((maxRandomValue << 1) - 1) - maxRandomValue + 1;
        } // end of if ()
        if (board.sideToMove == 0) {
            return res;
        } // end of if ()
        return -res;
    }

}
