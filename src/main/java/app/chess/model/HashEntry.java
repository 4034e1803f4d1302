package app.chess.model;

/**
 * HashEntry stores a move together with the en passant file, castling rights and move counters
 * it was made from, and the key it was recorded for.
 */
public final class HashEntry {
   public Move move;

   public byte enPassantFile;

   public byte castlingRights;

   public byte halfMoveClock;

   public byte quietMoves;

   public long key;

   /** Constructor to initialize the HashEntry with all values necessary. */
   public HashEntry(Move move, int enPassantFile, int castlingRights, int halfMoveClock, int quietMoves, long key) {
      // Record the hashed move reference.
      this.move = move;
      // En passant file before the move.
      this.enPassantFile = (byte)enPassantFile;
      // Every value is narrowed to a byte, so a file, castling, clock or counter value outside
      // -128..127 wraps, for example 200 is stored as -56.
      this.castlingRights = (byte)castlingRights;
      this.halfMoveClock = (byte)halfMoveClock;
      this.quietMoves = (byte)quietMoves;
      this.key = key;
   }
}
