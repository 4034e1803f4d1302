package app.chess.model;

/**
 * Move is the application-wide abstraction for a chess move. Concrete
 * representations implement the string conversion and the board coordinate
 * accessors, while this base class hosts the equality and ordering logic.
 */
public abstract class Move implements Comparable {
   /** Heuristic score used to order moves; moves are compared in descending order of score. */
   public short score;
   /**
    * Squares and promotion piece are the identity of a move; isSameMove and matches compare only
    * fromSquare, toSquare and promotionPiece, never score or capturedPiece.
    */
   public short fromSquare;
   public short toSquare;
   public byte capturedPiece;
   public byte promotionPiece;

   @Override
   public abstract String toString();

   public abstract int getFromFile();

   public abstract int getToRank();

   public abstract int getFromRank();

   public abstract int getToFile();

   /** Returns true when this move represents the same from/to/promotion triple as the argument, ignoring heuristic score. */
   public final boolean isSameMove(Move other) {
      // Score is left out so that one move scored differently in two lists still counts as the
      // same move.
      return this.fromSquare == other.fromSquare && this.toSquare == other.toSquare && this.promotionPiece == other.promotionPiece;
   }

   /** Returns true when the move matches the supplied primitive coordinates and promotion piece. */
   public final boolean matches(short from, short to, byte promotionPiece) {
      return this.fromSquare == from && this.toSquare == to && this.promotionPiece == promotionPiece;
   }

   /**
    * Reversed on purpose: a higher score sorts first, so sorting a list yields best-first order.
    * Equal scores return 0, so the order among ties depends on the sort used.
    */
   public final int compareTo(Object other) {
      // Throws ClassCastException when the argument is not a Move.
      Move move = (Move)other;
      if (this.score < move.score)
         return 1; 
      if (this.score > move.score)
         return -1;  
      return 0;
   }
}
