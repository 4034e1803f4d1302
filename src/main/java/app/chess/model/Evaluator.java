package app.chess.model;

import java.util.Random;

import main.Game;
import main.Main;

/**
 * Evaluator scores a game position and provides the static evaluation used by
 * the search algorithm. Its settings and position tables are read from the
 * configuration.
 */
public abstract class Evaluator {
   /**
    * The argument is ignored; this always evaluates with the widest window of -30000..30000, the
    * same bounds the iterative search uses as mate scores.
    */
   public final int evaluateFullWindow(final int value) {
      return evaluate(-30000, 30000);
   }   

   public final int getMaxRandomValue() {
      return maxRandomValue;
   }   

   public final void setMaxRandomValue(final int value) {
      maxRandomValue = value;
   }   

   public final boolean isPawnsAnalyse() {
      return pawnsAnalyse;
   }   

   public final void setPawnsAnalyse(final boolean value) {
      pawnsAnalyse = value;
   }   

   public final boolean isLazyEval() {
      return lazyEval;
   }   

   public final void setLazyEval(final boolean value) {
      lazyEval = value;
   }

	/** Position tables indexed by side, piece and square. */

    public int positionTables[][][];

	/** Should a lazy evaluation be performed? A lazy evaluation
	simply doesn't consider the positional score if the
	material score looks like leading to a cutoff anyway. */

	protected boolean lazyEval;

	/** The value the material score must be off the acceptable score for a lazy evaluation. */

	protected int lazyEvalValue;

	/** Maximum random value that is added to the evaluation score. */

	protected int maxRandomValue;

	/** The random number generator. */

    protected Random random = null;

   /** Percentage of the initial material that is used to dynamically adjust the maximum material value. */

   protected int materialPercent;

   /** Only material score and position tables are evaluated. */

   protected boolean onlyMaterialAndPositions;

   /** Should pawns evaluation be enabled? */

   protected boolean pawnsAnalyse;

   /** Penalty for an isolated pawn. */

   protected int isolatedPawnPenalty;

   /** Penalty for doubel pawn. */

   protected int doublePawnPenalty;

   /** The precalculated gain for a free pawn. */

   protected int freePawnStep;

   /** The minimal gain for a free pawn. */

   protected int freePawnMinAward;

   /** The gain for a king protecting pawn. */

   protected int kingProtectingPawnAward;

   /** The gain for a king near pawn. */

   protected int kingNearPawnAward;   

   /** The penalty for the king moving before castling at the beginning of the game. */

   protected int kingMoveBeforeCastlingPenalty;

   abstract public int evaluate(int alpha, int beta);

   /** Formats a centipawn score as a decimal string. */

	public static String formatScore(int score) {
      // Works on the absolute value and adds the sign separately, because Java's % and / would
      // give negative digits for a negative score. For example -1234 gives whole 12, tenths 3,
      // hundredths 4, so the result is "-12.34".
      final int whole = Math.abs(score)/100;
      final int tenths = (Math.abs(score)%100)/10;
      final int hundredths = Math.abs(score)%10;
		// A score of -5 yields "-0.05"; the separate sign branch keeps the minus even when the
		// whole part is 0.
		if (score >= 0) {
			return Integer.toString(whole)+"."+tenths+hundredths;
		} else {
			return "-"+whole+"."+tenths+hundredths;
		}
	}

   /** Loads a piece's position table from the configuration and mirrors it for the other side. */

   private void loadPositionTable(final int piece, final String name, final int width, final int height, Game config) {
      // The 8x8 table is centred in a board that may be wider or taller. For example, with width
      // 12 and height 12 the offset is 2 on each axis, leaving a two-square border that stays 0.
      final int offsetX = (width-8)/2;
      final int offsetY = (height-8)/2;
      // Config line 1 goes to the lowest row of the side-0 table, so the lines must be listed from
      // rank 1 upward.
      for (int line = 0; line < 8; line++)
         System.arraycopy(config.getIntArray("Evaluator.PositionTable."+name+".Line"+(1+line)), 0, this.positionTables[0][piece], (offsetY+line)*width+offsetX, 8); 
      // The side-1 table is the side-0 table flipped vertically (row 7-line), so both sides share
      // one config table. This must run after the load loop above.
      for (int line = 0; line < 8; line++)
         System.arraycopy(this.positionTables[0][piece], (offsetY+line)*width+offsetX, this.positionTables[1][piece], (offsetY+(7-line))*width+offsetX, 8); 
      Main.log("Evaluator.PositionTable."+name+":", false);
      for (int side = 0; side < 2; side++) {
         // Printed from the top row down so the log reads like a board diagram.
         for (int row = height-1; row >= 0; row--) {
            for (int column = 0; column < width; column++)
               Main.print(this.positionTables[side][piece][row*width+column]+" "); 
            Main.log("", false);
         } 
         Main.log("", false);
      }

   }

	/** Constructs the Evaluator. */

	public Evaluator(int width, int height, Game config) {
      final int pawnTable = 1;
      final int knightTable = 2;
      final int bishopTable = 3;
      final int rookTable = 4;
      final int queenTable = 5;
      final int kingAtBeginTable = 6;
      final int kingAtEndTable = 7;
      // Index 0 of the piece axis is never loaded and stays all zero; pieces use indices 1 to 7.
      this.positionTables = new int[2][8][width*height];
      loadPositionTable(pawnTable, "PawnScore", width, height, config);
      loadPositionTable(knightTable, "KnightScore", width, height, config);
      loadPositionTable(bishopTable, "BishopScore", width, height, config);
      loadPositionTable(rookTable, "RookScore", width, height, config);
      // The config key is spelled "QuenScore" and must match the configuration file exactly.
      loadPositionTable(queenTable, "QuenScore", width, height, config);
      loadPositionTable(kingAtBeginTable, "KingAtBeginScore", width, height, config);
      loadPositionTable(kingAtEndTable, "KingAtEndScore", width, height, config);
      this.materialPercent = config.getInt("Evaluator.Material.AdditionalDynamicMaterialScoreInPercent");
      Main.log("Evaluator.Material.AdditionalDynamicMaterialScoreInPercent = "+this.materialPercent, false);
      this.onlyMaterialAndPositions = config.getBoolean("Evaluator.UseOnlyMaterialAndPositions");
      Main.log("Evaluator.UseOnlyMaterialAndPositions = "+this.onlyMaterialAndPositions, false);
      this.pawnsAnalyse = config.getBoolean("Evaluator.PawnsAnalyse");
      Main.log("Evaluator.PawnsAnalyse = "+this.pawnsAnalyse, false);
      this.isolatedPawnPenalty = config.getInt("Evaluator.PawnsAnalyse.IsolatedPawnPenalty");
      Main.log("Evaluator.PawnsAnalyse.IsolatedPawnPenalty = "+this.isolatedPawnPenalty, false);
      this.doublePawnPenalty = config.getInt("Evaluator.PawnsAnalyse.DoublePawnPenalty");
      Main.log("Evaluator.PawnsAnalyse.DoublePawnPenalty = "+this.doublePawnPenalty, false);
      this.freePawnMinAward = config.getInt("Evaluator.PawnsAnalyse.FreePawnMinAward");
      Main.log("Evaluator.PawnsAnalyse.FreePawnMinAward = "+this.freePawnMinAward, false);
      final int freePawnMaxAward = config.getInt("Evaluator.PawnsAnalyse.FreePawnMaxAward");
      Main.log("Evaluator.PawnsAnalyse.FreePawnMaxAward = "+freePawnMaxAward, false);
      // The free-pawn award is split into 25 equal steps, and integer division truncates the step.
      // For example, min 10 and max 60 give a step of 2.
      this.freePawnStep = (freePawnMaxAward-this.freePawnMinAward)/25;
      this.kingProtectingPawnAward = config.getInt("Evaluator.PawnsAnalyse.KingProtectingPawnAtEndOrAfterCastlingAward");
      Main.log("Evaluator.PawnsAnalyse.KingProtectingPawnAtEndOrAfterCastlingAward = "+this.kingProtectingPawnAward, false);
      this.kingNearPawnAward = config.getInt("Evaluator.PawnsAnalyse.KingNearPawnAtEndOrAfterCastlingAward");
      Main.log("Evaluator.PawnsAnalyse.KingNearPawnAtEndOrAfterCastlingAward = "+this.kingNearPawnAward, false);
      this.kingMoveBeforeCastlingPenalty = config.getInt("Evaluator.King.MoveBeforeCastlingAtBeginPenalty");
      Main.log("Evaluator.King.MoveBeforeCastlingAtBeginPenalty = "+this.kingMoveBeforeCastlingPenalty, false);
      this.lazyEval = config.getBoolean("Evaluator.LazyEval");
      Main.log("Evaluator.LazyEval = "+this.lazyEval, false);
      this.lazyEvalValue = config.getInt("Evaluator.LazyEval.Value");
      Main.log("Evaluator.LazyEval.Value = "+this.lazyEvalValue, false);
      this.maxRandomValue = config.getInt("Evaluator.MaxRandomValue");
      Main.log("Evaluator.MaxRandomValue = "+this.maxRandomValue, false);
      Main.log("", false);
      // Created after all settings are read. Each instance has its own unseeded generator, so the
      // random part of scores differs between runs.
      this.random = new Random();
   }
}
