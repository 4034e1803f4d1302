package app.chess.model;

import java.util.ArrayList;
import java.util.Locale;

/**
 * MoveGenerator generates the moves of a position as a flat list.
 */
abstract public class MoveGenerator {
   /** Generates the moves. */
   abstract public ArrayList generateMoves(boolean capturesOnly, boolean pseudoLegal, boolean useSee);

   /** Looks for a move in this.generateMoves(false, false, false) that has a toString() result that is equal (ignoring case) to name. If such a move is found it is returned, null is returned otherwise. */
   public final Move findMoveByName(String name, boolean flag) {
      // Always searches the list produced with all three options false; the flag argument is not
      // used.
      ArrayList moves = generateMoves(false, false, false);
      for (int index = 0; index < moves.size(); index++) {
         Move move;
         // Both sides are lowercased with the English locale so the comparison does not change
         // under locales with special case rules.
         if ((move = (Move)moves.get(index)).toString().toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH)))
            return move; 
      } 
      // Returns null when nothing matches, so callers must check before using the move.
      return null;
   }
}
