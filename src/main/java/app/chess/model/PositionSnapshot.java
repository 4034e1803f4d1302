/*
 * Field-only record grouping a key, score, move squares, promotion piece, depth, bound type and
 * piece count.
 */
package app.chess.model;

public final class PositionSnapshot {
   long key;

   short score;

   short fromSquare;

   short toSquare;

   short depth;   

   byte promotionPiece;

   byte boundType;

   byte pieceCount;
}
