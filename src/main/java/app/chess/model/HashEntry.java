package app.chess.model;

/**
 * HashEntry stores a move together with the depth/type/age metadata and the
 * key it was recorded for.
 */
public final class HashEntry {
   public Move move;

   public byte depth;

   public byte type;

   public byte age;

   public byte flags;

   public long key;

   /** Constructor to initialize the HashEntry with all values necessary. */
   public HashEntry(Move move, int depth, int type, int age, int flags, long key) {
      // Record the hashed move reference.
      this.move = move;
      // Search depth recorded when the entry was computed.
      this.depth = (byte)depth;
      // Every value is narrowed to a byte, so a depth, type, age or flags value outside -128..127
      // wraps, for example 200 is stored as -56.
      this.type = (byte)type;
      this.age = (byte)age;
      this.flags = (byte)flags;
      this.key = key;
   }
}
