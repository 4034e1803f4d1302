package app.chess.model;

/**
 * Holds only package-private fields and no behaviour; code in this package reads and writes it
 * directly.
 */
public final class PositionSnapshot {
   long key;

   short bitsA;

   short bitsB;

   short bitsC;

   short bitsD;   

   byte flagsA;

   byte flagsB;

   byte flagsC;
}
