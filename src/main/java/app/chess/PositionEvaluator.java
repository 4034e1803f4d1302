/*
 * Scores a ChessBoard from the view of the side to move. Material is multiplied by a weight that
 * grows as material comes off, and the incrementally kept piece-square sums are added. A lazy path
 * returns that rough score when it falls well outside the alpha-beta window. Otherwise, if pawn
 * analysis is on, king placement, castling, king-pawn shelter and pawn structure terms are added
 * for each side, and the white-minus-black total is negated for black. setPosition must be called
 * before evaluate.
 */
package app.chess;

import app.chess.model.Evaluator;
import main.Game;

public final class PositionEvaluator extends Evaluator {
    public PositionEvaluator(final Game game) {
        super(16, 12, game);
    }

    public final void setPosition(final ChessBoard chessboard) {
        localBoard = chessboard;
    }

    @Override
    public final int evaluate(int alpha, int beta) {
        int i, kingX, kingY;

        // Total material of 78 or more gives a weight of 100, which rises linearly to 100 +
        // materialPercent at zero material; e.g. 39 left gives 100 + materialPercent / 2.
        int materialWeight = (78 - localBoard.material[0] - localBoard.material[1]);
        if (materialWeight < 0)
            materialWeight = 0;
        materialWeight = 100 + (materialWeight * materialPercent) / 78;

        int positionalValue = localBoard.positionScore[0] - localBoard.positionScore[1];
        int materialValue = localBoard.material[0] - localBoard.material[1];

        if (lazyEval || onlyMaterialAndPositions) {
            int value = materialValue * materialWeight + positionalValue;
            if (maxRandomValue > 0)
                value += random.nextInt((maxRandomValue << 1) - 1) - maxRandomValue + 1;
            if (localBoard.sideToMove == 1)
                value = -value;
            if (onlyMaterialAndPositions)
                return value;
            // The rough score is returned when even a margin of lazyEvalValue cannot bring it back
            // inside the window.
            if (value - lazyEvalValue >= beta)
                return value;
            if (value + lazyEvalValue <= alpha)
                return value;
        }

        byte[] board = localBoard.board;

        scores[0] = localBoard.positionScore[0];
        scores[1] = localBoard.positionScore[1];

        if (pawnsAnalyse) {
            for (i = 0; i <= 1; i++) {
                // mat is non-pawn material capped at 32; e.g. mat 16 blends the two king tables
                // half and half and gives half of each pawn-proximity award.
                int mat = (localBoard.material[i] - localBoard.pawnCount[i]);
                if (mat > 32) mat = 32;
                // blend the middle game (6) and end game (7) king tables
                int kingScore = (mat * positionTables[i][6][localBoard.kingSquares[i]] + (32 - mat) * positionTables[i][7][localBoard.kingSquares[i]]) >> 5;
                scores[i] += kingScore;
                nearBonuses[i] = (kingProtectingPawnAward * (32 - mat)) >> 5;
                farBonuses[i] = (kingNearPawnAward * (32 - mat)) >> 5;
            }

            // Both castling rights gone without having castled costs a fixed penalty.
            if ((localBoard.castlingRights & 0x3) == 0) {
                if (!localBoard.whiteCastled)
                    scores[0] -= kingMoveBeforeCastlingPenalty;
            }
            if ((localBoard.castlingRights & 0xC) == 0) {
                if (!localBoard.blackCastled)
                    scores[1] -= kingMoveBeforeCastlingPenalty;
            }

            // Once castled, full pawn-proximity bonuses apply regardless of material.
            if (localBoard.whiteCastled) {
                nearBonuses[0] = kingProtectingPawnAward;
                farBonuses[0] = kingNearPawnAward;
            }
            if (localBoard.blackCastled) {
                nearBonuses[1] = kingProtectingPawnAward;
                farBonuses[1] = kingNearPawnAward;
            }

            // Pawn structure terms are added only while at least one pawn is left.
            if (localBoard.pawnCount[0] + localBoard.pawnCount[1] > 0)
                for (i = 0; i <= 1; i++) {

                    int other = i == 0 ? 1 : 0;

                    if (nearBonuses[i] > 0) {
                        // own pawn code: 17 for white, 33 for black
                        int pawn = i == 0 ? 17 : 33;
                        kingX = localBoard.kingSquares[i] & 0xF;
                        kingY = localBoard.kingSquares[i] >> 4;
                        int minx = kingX - 2;
                        int maxx = kingX + 2, miny = kingY - 2, maxy = kingY + 2;
                        if (minx < 4) minx = 4;
                        if (miny < 2) miny = 2;
                        if (maxx > 11) maxx = 11;
                        if (maxy > 9) maxy = 9;
                        // Scans a 5x5 window around the king, clipped to the playable area; own
                        // pawns next to the king earn the near bonus, and other own pawns in the
                        // window earn the far bonus.
                        for (int y = miny; y <= maxy; y++)
                            for (int x = minx; x <= maxx; x++) {
                                if (board[(y << 4) + x] == pawn) {
                                    if (Math.abs(x - kingX) <= 1 && Math.abs(y - kingY) <= 1)
                                        scores[i] += nearBonuses[i];
                                    else
                                        scores[i] += farBonuses[i];
                                }
                            }
                    }

                    // pawnCounts is indexed by board column, and the neighbours file - 1 and file
                    // + 1 reach columns 3 and 12, so those entries must exist.
                    for (int file = 4; file <= 11; file++) {
                        if (localBoard.pawnCounts[i][file] > 0) {
                            // Two pawns on one file cost twice the penalty, and three cost three
                            // times.
                            if (localBoard.pawnCounts[i][file] > 1)
                                scores[i] -= (doublePawnPenalty * localBoard.pawnCounts[i][file]);
                            if (localBoard.pawnCounts[i][file - 1] == 0 && localBoard.pawnCounts[i][file + 1] == 0)
                                scores[i] -= (isolatedPawnPenalty * localBoard.pawnCounts[i][file]);
                            // A pawn counts as passed when no enemy pawn stands on its file or on
                            // either neighbouring file.
                            boolean free_pawn = (localBoard.pawnCounts[other][file] == 0 && localBoard.pawnCounts[other][file - 1] == 0 && localBoard.pawnCounts[other][file + 1] == 0);

                            if (free_pawn) {

                                int freePawnTotal = 0;
                                if (i == 0) {
                                    int count = localBoard.pawnCounts[i][file];
                                    // start at white's pawn row and walk forward
                                    int square = file + 48;
                                    int step = 0;
                                    // The walk stops only after finding count pawns, so pawnCounts
                                    // must agree with the board. Each pawn earns freePawnStep *
                                    // step * step + freePawnMinAward, where step is the number of
                                    // rows advanced; a white pawn on row 5 has step 2 and earns 4
                                    // * freePawnStep + freePawnMinAward.
                                    while (count > 0) {
                                        if (localBoard.board[square] == 17) {
                                            freePawnTotal += freePawnStep * step * step + freePawnMinAward;
                                            count--;
                                        }
                                        square += 0x10;
                                        step++;
                                    }

                                } else {
                                    int count = localBoard.pawnCounts[i][file];
                                    // start at black's pawn row and walk forward
                                    int square = file + 128;
                                    int step = 0;
                                    while (count > 0) {
                                        if (localBoard.board[square] == 33) {
                                            freePawnTotal += freePawnStep * step * step + freePawnMinAward;
                                            count--;
                                        }
                                        square -= 0x10;
                                        step++;
                                    }
                                }

                                scores[i] += freePawnTotal;
                            }
                        }
                    }

                }
        }

        // Scores are built from white's view; negating them for black makes a higher value better
        // for the side to move.
        int value = materialValue * materialWeight + (scores[0] - scores[1]);
        if (maxRandomValue > 0)
            value += random.nextInt((maxRandomValue << 1) - 1) - maxRandomValue + 1;
        if (localBoard.sideToMove == 0)
            return value;
        return -value;
    }

    private ChessBoard localBoard;
    /**
     * Buffers indexed by side (0 white, 1 black), overwritten on each evaluate call.
     */
    private int[] scores = new int[2];
    private int[] nearBonuses = new int[2];
    private int[] farBonuses = new int[2];
}
