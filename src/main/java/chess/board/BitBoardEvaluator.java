package chess.board;

import app.chess.model.Evaluator;

import main.Game;
import main.Main;

/**
 * Szachowa klasa realizująca funkcję oceny.
 */
public final class BitBoardEvaluator extends Evaluator {
    /**
     * Włączenie rozszerzonej analizy ataków i obrony w metodzie tablic bitowych.
     */
    private boolean useAdvanceStrategy;

    /**
     * Bonus za atakowanie figur przeciwnika.
     */
    private int attackingPieceScore;

    /**
     * Bonus za atakowanie niechronionych figur przeciwnika.
     */
    private int attackingNotProtectedPieceScore;

    /**
     * Bonus za ochronę własnych figur.
     */
    private int protectingPieceScore;

    /**
     * Punkty za atakowane pola poza centrum na własnej połowie szachownicy.
     */
    private int attackingNonCenterFriendlyFieldScore;

    /**
     * Punkty za atakowane pola poza centrum na połowie przeciwnika.
     */
    private int attackingNonCenterEnemyFieldScore;

    /**
     * Punkty za atakowane pola centralne na własnej połowie szachownicy.
     */
    private int attackingCenterFriendlyFieldScore;

    /**
     * Punkty za atakowane pola centralne na połowie przeciwnika.
     */
    private int attackingCenterEnemyFieldScore;

    /**
     * Kara za pole osłabione przez strukturę pionów w metodzie tablic bitowych.
     */
    private int weakFieldInPawnStructurePenalty;

    /**
     * Bonus za atakowanie niechronionych pól sąsiadujących z królem przeciwnika.
     */
    private int attackNotProtectedKingNeighbourFieldScoreAtBegin;

    /**
     * Ocena pozycyjna każdej ze stron.
     */
    private int[] sideScores = new int[2];

    /**
     * Waga pionów stojących tuż przy królu.
     */
    private int[] kingProtectingPawnWeight = new int[2];

    /**
     * Waga pionów w odległości do dwóch pól od króla.
     */
    private int[] kingNearPawnWeight = new int[2];

    /**
     * Maska pól centralnych (c3-f6).
     */
    private long centerFieldMask;

    /**
     * Maska górnej połowy szachownicy (pola 32-63).
     */
    private long upperHalfMask;

    /**
     * Dla każdego pola maska pól w kwadracie 5x5 wokół niego.
     */
    private long[] kingShelterMasks = new long[64];

    private long[] attackedFields;

    private long[] kingNeighbourFields;

    private long[] reachableFields;

    private long[] attackedEnemyFields;

    private long[] attackedUnprotectedFields;

    private long[] protectedFields;

    private long[] defendedKingNeighbourFields;

    private long[] attackedKingNeighbourFields;

    private long[] weakFields;

    /**
     * Oceniana pozycja.
     */
    private BitboardPosition boardState;

    /**
     * Tworzy ewaluator dla planszy 8x8.
     * Inicjalizuje niektóre wewnętrzne bufory i tablice analizy.
     *
     * @param game Obiekt, z którego czytane są ustawienia ewaluatora.
     */
    public BitBoardEvaluator(final Game game) {
        super(8, 8, game);

        attackedFields = new long[2];
        kingNeighbourFields = new long[2];
        reachableFields = new long[2];
        attackedEnemyFields = new long[2];
        attackedUnprotectedFields = new long[2];
        protectedFields = new long[2];
        defendedKingNeighbourFields = new long[2];
        attackedKingNeighbourFields = new long[2];
        weakFields = new long[2];

        useAdvanceStrategy = game.getBoolean("Evaluator.BitBoard.UseAdvanceStrategyAnalyse");
        Main.log("Evaluator.BitBoard.UseAdvanceStrategyAnalyse = " + useAdvanceStrategy, false);

        protectingPieceScore = game.getInt("Evaluator.BitBoard.ProtectingPieceScore");
        Main.log("Evaluator.BitBoard.ProtectingPieceScore = " + protectingPieceScore, false);

        attackingPieceScore = game.getInt("Evaluator.BitBoard.AttackingPieceScore");
        Main.log("Evaluator.BitBoard.AttackingPieceScore = " + attackingPieceScore, false);

        attackingNotProtectedPieceScore = game.getInt("Evaluator.BitBoard.AttackingNotProtectedPieceScore");
        Main.log("Evaluator.BitBoard.AttackingNotProtectedPieceScore = " + attackingNotProtectedPieceScore, false);

        attackingNonCenterFriendlyFieldScore = game.getInt("Evaluator.BitBoard.AttackingNonCenterFriendlyFieldScore");
        Main.log("Evaluator.BitBoard.AttackingNonCenterFriendlyFieldScore = " + attackingNonCenterFriendlyFieldScore, false);

        attackingNonCenterEnemyFieldScore = game.getInt("Evaluator.BitBoard.AttackingNonCenterEnemyFieldScore");
        Main.log("Evaluator.BitBoard.AttackingNonCenterEnemyFieldScore = " + attackingNonCenterEnemyFieldScore, false);

        attackingCenterFriendlyFieldScore = game.getInt("Evaluator.BitBoard.AttackingCenterFriendlyFieldScore");
        Main.log("Evaluator.BitBoard.AttackingCenterFriendlyFieldScore = " + attackingCenterFriendlyFieldScore, false);

        attackingCenterEnemyFieldScore = game.getInt("Evaluator.BitBoard.AttackingCenterEnemyFieldScore");
        Main.log("Evaluator.BitBoard.AttackingCenterEnemyFieldScore = " + attackingCenterEnemyFieldScore, false);

        weakFieldInPawnStructurePenalty = game.getInt("Evaluator.BitBoard.WeakFieldInPawnStructurePenalty");
        Main.log("Evaluator.BitBoard.WeakFieldInPawnStructurePenalty = " + weakFieldInPawnStructurePenalty, false);

        attackNotProtectedKingNeighbourFieldScoreAtBegin = game.getInt("Evaluator.BitBoard.AttackNotProtectedKingNeighbourFieldScoreAtBegin");
        Main.log("Evaluator.BitBoard.AttackNotProtectedKingNeighbourFieldScoreAtBegin = " + attackNotProtectedKingNeighbourFieldScoreAtBegin, false);

        Main.log("", false);

        // Budujemy maskę pól centralnych c3-f6
        centerFieldMask |= 1L << 18;
        centerFieldMask |= 1L << 19;
        centerFieldMask |= 1L << 20;
        centerFieldMask |= 1L << 21;
        centerFieldMask |= 1L << 26;
        centerFieldMask |= 1L << 27;
        centerFieldMask |= 1L << 28;
        centerFieldMask |= 1L << 29;
        centerFieldMask |= 1L << 34;
        centerFieldMask |= 1L << 35;
        centerFieldMask |= 1L << 36;
        centerFieldMask |= 1L << 37;
        centerFieldMask |= 1L << 42;
        centerFieldMask |= 1L << 43;
        centerFieldMask |= 1L << 44;
        centerFieldMask |= 1L << 45;

        // Budujemy maskę górnej połowy szachownicy
        for (int i = 0; i < 32; i++) {
            // These are squares 32-63, so bits 32 and above count as the far half for White.
            upperHalfMask |= 1L << (i + 32);
        }

        // Budujemy maski kwadratu 5x5 wokół każdego pola
        for (int file = 0; file < 8; file++) {
            for (int rank = 0; rank < 8; rank++) {
                for (int rankStep = -2; rankStep <= 2; rankStep++) {
                    for (int fileStep = -2; fileStep <= 2; fileStep++) {
                        // file is in the low three bits of the square index and rank above them. The
                        // bounds keep the 5x5 square from wrapping across board edges.
                        if (file + fileStep >= 0 && rank + rankStep >= 0 && file + fileStep < 8 && rank + rankStep < 8) {
                            kingShelterMasks[file + (rank << 3)] |= 1L << ((file + fileStep) + ((rank + rankStep) << 3));
                        }
                    }
                }
            }
        }
    }

    public final void setBoardState(final BitboardPosition boardState) {
        this.boardState = boardState;
    }

    /**
     * Obcina promień ataku na pierwszej zajętej figurze (włącznie z nią).
     */
    private long cutRayAtBlocker(final long ray, final boolean ascending) {
        // Only the bits of the ray that meet an occupied square in pieceBits[0] matter; a ray that
        // hits nothing is returned whole.
        final long p = ray & boardState.pieceBits[0];

        if (p == 0) {
            return ray;
        }

        if (ascending) {
            // n is the lowest occupied square on the ray. Keeping the bits below it plus n itself
            // cuts the ray just after the first blocker for rays running toward higher squares.
            // Example: ray bits 10, 20, 30 with a piece on 20 gives bits 10 and 20.
            final long n = p & -p;
            return (ray & (n - 1)) | n;
        } else {
            // For rays running toward lower squares the nearest blocker is the highest set bit.
            // This keeps that bit and everything above it. Example: ray bits 10, 20, 30 with a
            // piece on 20 gives bits 20 and 30.
            return ray & ~(Long.highestOneBit(p) - 1);
        }
    }

    private int passedPawnScore(final int side, final int file) {
        int bonus = 0;
        int step = 0;

        // Pion Białych idzie do góry planszy
        if (side == 0) {
            final long pawns = boardState.pieceBits[1];
            // White scans from the second rank of the file upward (256 is square 8). step counts how
            // many ranks were stepped over, so a pawn found after step steps is step ranks ahead of the
            // start.
            long bit = 256 << file;
            int count = boardState.pawnFileCounts[side][file];

            // The loop ends only after finding as many pawns as pawnFileCounts reports for this
            // file, so that count must match the pawns actually on pieceBits[1] or pieceBits[9].
            while (count > 0) {
                if ((bit & pawns) > 0) {
                    // The bonus grows with the square of the distance. Example: a pawn found at step
                    // = 3 adds 9 * freePawnStep + freePawnMinAward.
                    bonus += step * step * freePawnStep + freePawnMinAward;
                    count--;
                }

                bit = (bit << 8);
                step++;
            }
        } else {
            final long pawns = boardState.pieceBits[9];
            // Black scans from the seventh rank (square 48) downward with an unsigned shift,
            // mirroring the white scan.
            long bit = (1L << 48) << file;
            int count = boardState.pawnFileCounts[side][file];

            while (count > 0) {
                if ((bit & pawns) > 0) {
                    bonus += step * step * freePawnStep + freePawnMinAward;
                    count--;
                }

                bit = (bit >>> 8);
                step++;
            }
        }

        return bonus;
    }

    //-----------------------------------------------------------------------------------

    /**
     * Funkcja analizująca pozycję.
     *
     * @param alpha Dół okna alpha-beta.
     * @param beta  Góra okna alpha-beta
     * @return Ocena pozycji z punktu widzenia strony na ruchu.
     */
    @Override
    public final int evaluate(final int alpha, final int beta) {
        int capturedMaterial;
        int materialWeight;
        int materialBalance;

        int positionBalance = boardState.positionScore[0] - boardState.positionScore[1];

        materialBalance = boardState.material[0] - boardState.material[1];

        // capturedMaterial rises as the combined piece count falls, and is clamped so that counts above
        // 78 never make it negative.
        capturedMaterial = 78 - boardState.material[0] - boardState.material[1];
        if (capturedMaterial < 0) {
            capturedMaterial = 0;
        }

        // materialWeight is the per-piece weight applied to the piece-count difference, scaled from
        // 100 upward by materialPercent. Example: with 40 pieces in total and materialPercent 50,
        // capturedMaterial is 38 and materialWeight is 100 + 1900 / 78 = 124.
        materialWeight = 100 + (capturedMaterial * materialPercent / 78);

        // ---------------------------------------------------------------------------
        // Szybka, zgrubna ocena pozycji.
        if (lazyEval || onlyMaterialAndPositions) {
            int ogolWyn = materialBalance * materialWeight + positionBalance;

            if (maxRandomValue > 0) {
                // nextInt(2m - 1) returns 0 to 2m - 2, so the noise lies in -(m - 1) to m - 1.
                // With m = 1 it is always 0.
                ogolWyn += random.nextInt((maxRandomValue << 1) - 1) - maxRandomValue + 1;
            }

            // Dopasujmy do koloru strony na ruchu
            if (boardState.sideToMove == 1) {
                // The sign is flipped before the window tests because alpha and beta are taken
                // from the side to move.
                ogolWyn = -ogolWyn;
            }

            if (onlyMaterialAndPositions) {
                return ogolWyn;
            }

            // Leniwa ocena: wynik wyraźnie poza oknem alpha-beta
            if (ogolWyn - lazyEvalValue >= beta) {
                return ogolWyn;
            }
            if (ogolWyn + lazyEvalValue <= alpha) {
                return ogolWyn;
            }
        }

        // ---------------------------------------------------------------------------

        // Pola sąsiadujące z królami.
        kingNeighbourFields[0] = BitboardPosition.attackMasks[Direction.KING.ordinal()][boardState.kingSquares[0]];
        kingNeighbourFields[1] = BitboardPosition.attackMasks[Direction.KING.ordinal()][boardState.kingSquares[1]];

        // Each side's accumulator starts from its material score. Pawn structure and king safety
        // terms are then added to it.
        sideScores[0] = boardState.positionScore[0];
        sideScores[1] = boardState.positionScore[1];

        if (pawnsAnalyse) {
            for (int s = 0; s < 2; s++) {
                // Liczba figur bez pionów, ograniczona do 32.
                int pieceMaterial = boardState.material[s] - boardState.pawnCount[s];

                // pieceMaterial is clamped to 32 so that the 32 - pieceMaterial weights below never become negative.
                if (pieceMaterial > 32) {
                    pieceMaterial = 32;
                }

                // Pozycja króla: mieszanka dwóch tabel zależnie od ilości figur.
                sideScores[s] = ((sideScores[s] + ((positionTables[s][6][boardState.kingSquares[s]] * pieceMaterial + positionTables[s][7][boardState.kingSquares[s]] * (32 - pieceMaterial)) >> 5)));
                // The pawn-shield weights fade in as pieces leave the board and are zero when pieceMaterial
                // is 32.
                kingProtectingPawnWeight[s] = (kingProtectingPawnAward * (32 - pieceMaterial)) >> 5;
                kingNearPawnWeight[s] = (kingNearPawnAward * (32 - pieceMaterial)) >> 5;
            }

            // Kara za utratę prawa do roszady bez jej wykonania
            if ((boardState.castlingRights & 3) == 0 && !boardState.whiteCastled) {
                sideScores[0] -= kingMoveBeforeCastlingPenalty;
            }
            if ((boardState.castlingRights & 12) == 0 && !boardState.blackCastled) {
                sideScores[1] -= kingMoveBeforeCastlingPenalty;
            }

            if (boardState.whiteCastled) {
                // Once a side has castled, the shield weights apply in full regardless of how many
                // pieces remain.
                kingProtectingPawnWeight[0] = (kingProtectingPawnAward);
                kingNearPawnWeight[0] = (kingNearPawnAward);
            }
            if (boardState.blackCastled) {
                kingProtectingPawnWeight[1] = (kingProtectingPawnAward);
                kingNearPawnWeight[1] = (kingNearPawnAward);
            }

            if ((boardState.pawnCount[0] + boardState.pawnCount[1]) > 0) {
                // Piony osłaniające króla białych
                long c = kingShelterMasks[boardState.kingSquares[0]] & boardState.pieceBits[1];
                long d = kingNeighbourFields[0] & boardState.pieceBits[1];

                sideScores[0] += kingNearPawnWeight[0] * Long.bitCount(c);
                sideScores[0] += ((kingProtectingPawnWeight[0] - kingNearPawnWeight[0]) * Long.bitCount(d));

                // Piony osłaniające króla czarnych
                c = kingShelterMasks[boardState.kingSquares[1]] & boardState.pieceBits[9];
                d = (kingNeighbourFields[1]) & (boardState.pieceBits[9]);

                sideScores[1] += kingNearPawnWeight[1] * Long.bitCount(c);
                sideScores[1] += ((kingProtectingPawnWeight[1] - kingNearPawnWeight[1]) * Long.bitCount(d));

                // Struktura pionów: piony zdublowane, izolowane i wolne.
                for (int s = 0; s < 2; s++) {
                    // opponent is the opposing side. A pawn counts as passed here only when the
                    // opponent has no pawns on its file or on the neighbouring files.
                    final int opponent = s == 0 ? 1 : 0;
                    // Skrajna lewa kolumna
                    if (boardState.pawnFileCounts[s][0] > 0) {
                        if (boardState.pawnFileCounts[s][0] > 1) {
                            // The penalty is multiplied by every pawn on the file, including the
                            // first one.
                            sideScores[s] -= doublePawnPenalty * (boardState.pawnFileCounts[s][0]);
                        }
                        // An edge file has only one neighbouring file to check for isolation.
                        if (boardState.pawnFileCounts[s][1] == 0) {
                            sideScores[s] -= isolatedPawnPenalty * (boardState.pawnFileCounts[s][0]);
                        }
                        if (boardState.pawnFileCounts[opponent][0] == 0 && boardState.pawnFileCounts[opponent][1] == 0) {
                            // Bonus dla wolnego piona
                            sideScores[s] += passedPawnScore(s, 0);
                        }
                    }

                    // Skrajna prawa kolumna
                    if (boardState.pawnFileCounts[s][7] > 0) {
                        if (boardState.pawnFileCounts[s][7] > 1) {
                            sideScores[s] -= doublePawnPenalty * (boardState.pawnFileCounts[s][7]);
                        }
                        if (boardState.pawnFileCounts[s][6] == 0) {
                            sideScores[s] -= isolatedPawnPenalty * (boardState.pawnFileCounts[s][7]);
                        }
                        if (boardState.pawnFileCounts[opponent][7] == 0 && boardState.pawnFileCounts[opponent][6] == 0) {
                            sideScores[s] += passedPawnScore(s, 7);
                        }
                    }

                    // Kolumny środkowe
                    for (int q = 1; q < 7; q++) {
                        if (boardState.pawnFileCounts[s][q] > 0) {
                            if (boardState.pawnFileCounts[s][q] > 1) {
                                sideScores[s] -= doublePawnPenalty * (boardState.pawnFileCounts[s][q]);
                            }
                            if (boardState.pawnFileCounts[s][q - 1] == 0 && boardState.pawnFileCounts[s][q + 1] == 0) {
                                sideScores[s] -= isolatedPawnPenalty * (boardState.pawnFileCounts[s][q]);
                            }
                            if (boardState.pawnFileCounts[opponent][q] == 0 && boardState.pawnFileCounts[opponent][q - 1] == 0 && boardState.pawnFileCounts[opponent][q + 1] == 0) {
                                sideScores[s] += passedPawnScore(s, q);
                            }
                        }
                    }
                }
            }
        }

        // ---------------------------------------------------------------------------
        int centerFriendlyAttacks = 0;
        int centerEnemyAttacks = 0;
        int nonCenterFriendlyAttacks = 0;
        int nonCenterEnemyAttacks = 0;
        int protectedPieces = 0;
        int attackedPieces = 0;
        int attackedUnprotectedPieces = 0;
        int kingNeighbourAttackScore = 0;
        int weakFieldCount = 0;

        if (useAdvanceStrategy) {
            final long[] pb = boardState.pieceBits;
            final byte[] sq = boardState.squares;

            attackedFields[0] = 0L;
            attackedFields[1] = 0L;
            reachableFields[0] = 0;
            reachableFields[1] = 0;
            attackedEnemyFields[0] = 0;
            attackedEnemyFields[1] = 0;
            protectedFields[0] = 0L;
            protectedFields[1] = 0L;

            // Pola atakowane przez skoczki, gońce, wieże i hetmany każdej ze stron
            for (int s = 0; s < 2; s++) {
                for (int i = 0; i < 64; i++) {
                    // squares holds 0 for an empty square. Otherwise bit 3 is the colour and the
                    // low three bits are the piece type.
                    if (sq[i] > 0 && ((sq[i] & 8) >> 3) == s) {
                        switch (sq[i] & 7) {
                            case 2: // skoczek
                                attackedFields[s] |= BitboardPosition.attackMasks[Direction.KNIGHT.ordinal()][i];
                                break;
                            case 3: // goniec
                                for (int j = 0; j < 4; j++) {
                                    // Odd direction indices keep the lowest blocker and even ones
                                    // the highest, so diagDirs, straightDirs and allDirs must
                                    // alternate their ray direction in that order.
                                    attackedFields[s] |= cutRayAtBlocker(BitboardPosition.attackMasks[BitboardPosition.diagDirs[j]][i], (j & 1) == 1);
                                }
                                break;
                            case 4: // wieża
                                for (int j = 0; j < 4; j++) {
                                    attackedFields[s] |= cutRayAtBlocker(BitboardPosition.attackMasks[BitboardPosition.straightDirs[j]][i], (j & 1) == 1);
                                }
                                break;
                            case 5: // hetman
                                for (int j = 0; j < 8; j++) {
                                    attackedFields[s] |= cutRayAtBlocker(BitboardPosition.attackMasks[BitboardPosition.allDirs[j]][i], (j & 1) == 1);
                                }
                                break;
                            default: // piony i król są liczone osobno
                                break;
                        }
                    }
                }
            }

            // Dodajemy ataki pionów i wyliczamy pola chronione oraz atakowane figury przeciwnika.
            for (int s = 0; s <= 1; s++) {
                // enemies is the opponent's pieces and ownPieces is this side's own pieces. Bitboards 6 and
                // 14 are removed from them, which is the excluded piece type on each side.
                final long enemies = s == 0 ? pb[15] : pb[7];
                final long ownPieces = s == 0 ? pb[7] & ~pb[6] : pb[15] & ~pb[14];

                // Pawn captures are shifts by 7 and 9 squares. The west and east masks drop
                // targets that wrapped around to the other edge of the board.
                final long ap1 = s == 0
                        ? (pb[1] << 7) & BitboardPosition.westMasks[0]
                        : (pb[9] >> 9) & BitboardPosition.westMasks[1];
                final long ap2 = s == 0
                        ? (pb[1] << 9) & BitboardPosition.eastMasks[0]
                        : (pb[9] >> 7) & BitboardPosition.eastMasks[1];

                attackedFields[s] |= ap1 | ap2;
                // King neighbourhood squares count as reachable but not as attacked. Protection
                // and threats below use attackedFields only.
                reachableFields[s] = attackedFields[s] | kingNeighbourFields[s];
                protectedFields[s] = attackedFields[s] & ownPieces;
                attackedEnemyFields[s] = attackedFields[s] & enemies;
            }

            // This keeps the opponent's pieces attacked by this side that the opponent does not
            // defend.
            attackedUnprotectedFields[0] = attackedEnemyFields[0] & ~protectedFields[1];
            attackedUnprotectedFields[1] = attackedEnemyFields[1] & ~protectedFields[0];

            // defendedKingNeighbourFields holds a side's own king neighbourhood squares that its other
            // pieces also cover. These count as defended against the opponent.
            defendedKingNeighbourFields[0] = attackedFields[0] & kingNeighbourFields[0];
            defendedKingNeighbourFields[1] = attackedFields[1] & kingNeighbourFields[1];

            attackedKingNeighbourFields[0] = attackedFields[0] & kingNeighbourFields[1];
            attackedKingNeighbourFields[1] = attackedFields[1] & kingNeighbourFields[0];

            final long wp = pb[1];
            final long bp = pb[9];

            final long wap1 = (pb[1] << 7) & BitboardPosition.westMasks[0];
            final long wap2 = (pb[1] << 9) & BitboardPosition.eastMasks[0];
            final long bap1 = (pb[9] >> 9) & BitboardPosition.westMasks[1];
            final long bap2 = (pb[9] >> 7) & BitboardPosition.eastMasks[1];

            // Pola przed pionami nieosłonięte atakiem własnych pionów
            weakFields[0] = (wp << 8) & ~(wap1 | wap2);
            weakFields[1] = (bp >> 8) & ~(bap1 | bap2);

            // centerFieldMask is the c3-f6 square and upperHalfMask is the upper half of the
            // board. Each term counts White's reach on one region minus Black's reach on the
            // mirrored region.
            centerFriendlyAttacks = Long.bitCount(reachableFields[0] & centerFieldMask & ~upperHalfMask);
            centerFriendlyAttacks -= Long.bitCount(reachableFields[1] & centerFieldMask & upperHalfMask);
            centerEnemyAttacks = Long.bitCount(reachableFields[0] & centerFieldMask & upperHalfMask);
            centerEnemyAttacks -= Long.bitCount(reachableFields[1] & centerFieldMask & ~upperHalfMask);
            nonCenterFriendlyAttacks = Long.bitCount(reachableFields[0] & ~centerFieldMask & ~upperHalfMask);
            nonCenterFriendlyAttacks -= Long.bitCount(reachableFields[1] & ~centerFieldMask & upperHalfMask);
            nonCenterEnemyAttacks = Long.bitCount(reachableFields[0] & ~centerFieldMask & upperHalfMask);
            nonCenterEnemyAttacks -= Long.bitCount(reachableFields[1] & ~centerFieldMask & ~upperHalfMask);
            protectedPieces = Long.bitCount(protectedFields[0]) - Long.bitCount(protectedFields[1]);
            attackedPieces = Long.bitCount(attackedEnemyFields[0]) - Long.bitCount(attackedEnemyFields[1]);
            int t1 = Long.bitCount(attackedUnprotectedFields[0]);
            int t2 = Long.bitCount(attackedUnprotectedFields[1]);
            // One undefended target is dropped for the side not to move, since the side to move
            // can capture one of its pieces first.
            if (boardState.sideToMove == 1 && t1 > 0) {
                t1--;
            }
            if (boardState.sideToMove == 0 && t2 > 0) {
                t2--;
            }
            attackedUnprotectedPieces = t1 - t2;
            weakFieldCount = Long.bitCount(weakFields[0]) - Long.bitCount(weakFields[1]);

            // Ataki na niechronione pola wokół króla przeciwnika
            final int attacksByWhite = Long.bitCount(attackedKingNeighbourFields[0] & ~(defendedKingNeighbourFields[1]));
            final int attacksByBlack = Long.bitCount(attackedKingNeighbourFields[1] & ~(defendedKingNeighbourFields[0]));

            int whitePieceMaterial;
            if ((whitePieceMaterial = boardState.material[0] - boardState.pawnCount[0]) > 32) {
                whitePieceMaterial = 32;
            }

            int blackPieceMaterial;
            if ((blackPieceMaterial = boardState.material[1] - boardState.pawnCount[1]) > 32) {
                blackPieceMaterial = 32;
            }

            // The king attack bonus scales with the defender's non-pawn pieces, up to 32/32, so it
            // fades as the defender's pieces leave the board.
            kingNeighbourAttackScore = (attacksByWhite * attackNotProtectedKingNeighbourFieldScoreAtBegin * blackPieceMaterial) >> 5;
            kingNeighbourAttackScore -= ((attacksByBlack * attackNotProtectedKingNeighbourFieldScoreAtBegin * whitePieceMaterial) >> 5);
        }

        // All terms up to the final negation are measured from White's side.
        int wynik = sideScores[0] - sideScores[1];

        // Łączny wynik z punktu widzenia białych
        int ogolWyn = materialBalance * materialWeight
                + centerFriendlyAttacks * attackingCenterFriendlyFieldScore
                + centerEnemyAttacks * attackingCenterEnemyFieldScore
                + nonCenterFriendlyAttacks * attackingNonCenterFriendlyFieldScore
                + nonCenterEnemyAttacks * attackingNonCenterEnemyFieldScore
                + protectedPieces * protectingPieceScore
                + attackedPieces * attackingPieceScore
                + attackedUnprotectedPieces * attackingNotProtectedPieceScore
                + kingNeighbourAttackScore
                - weakFieldCount * weakFieldInPawnStructurePenalty
                + wynik;

        if (maxRandomValue > 0) {
            ogolWyn += random.nextInt((maxRandomValue << 1) - 1) - maxRandomValue + 1;
        }

        // The score returned is from the side to move, matching the alpha-beta window.
        if (boardState.sideToMove == 0) {
            return ogolWyn;
        } else {
            return -ogolWyn;
        }
    }

    //-----------------------------------------------------------------------------------

    public final boolean getUseAdvanceStrategy() {
        return useAdvanceStrategy;
    }

    public final void setUseAdvanceStrategy(final boolean value) {
        useAdvanceStrategy = value;
    }
}
