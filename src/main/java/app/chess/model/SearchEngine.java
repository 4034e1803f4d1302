/*
 * Picks a chess move by iterative deepening over a negamax alpha-beta search, with quiescence, a
 * shared transposition table, killer moves, null-move pruning, razoring and late move reduction,
 * all switched by settings the constructor reads from the game. Per-thread boards, move generators
 * and evaluators are indexed by thread number, and board 0 is the one the public methods read.
 * findBestMove and the analysis methods run prepareSearch first, then call searchRoot once per
 * depth. searchRoot goes to alphaBeta with one thread, or to parallelRootSearch, which hands root
 * moves to SearchThread workers that report back through submitParallelResult. Root moves and
 * their scores collect in bestMoves and bestMoveScores, and an aborted depth falls back to the
 * copies from the last finished depth.
 */
package app.chess.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Locale;
import java.util.Random;

import main.Game;
import main.Main;

public final class SearchEngine {
   /**
    * Feature switches read by the search. The constructor sets defaults and then mostly overwrites
    * them from the game settings; the setters change them between searches.
    */
   private boolean quiescenceSearch;
   private boolean openBook;
   private boolean pondering;
   private boolean nullMove;
   private boolean nullMoveVerified;
   private boolean lmr;
   private boolean seePruning;
   private boolean razoring;
   private boolean iterativeDeepening;
   private boolean useTranspositionTable;
   private boolean killerMoves;
   private boolean historyHeuristic;
   /**
    * Extra plies taken off the null-move search: the child is searched at max(depth - 1 -
    * nullMoveReduction, 0), so depth 5 with a reduction of 3 searches the child at depth 1.
    */
   private int nullMoveReduction;
   /**
    * Razoring applies only while 0 < depth < razoringDepths, and the quiescence score must reach
    * beta + razoringMargin.
    */
   private int razoringDepths;
   private int razoringMargin;
   /**
    * Share of generated moves dropped at random at every node below the root; 0 turns it off.
    */
   private int randomMistakesPercent;
   /**
    * Bit 1 turns on the time rules and bit 2 the depth limit; the constructor maps "Time" to 1,
    * "Depth" to 2 and any other text to 3, which uses both.
    */
   private int levelMode;
   /**
    * Moves per time-control period; 0 makes the whole game a single period in getTimeBudget.
    */
   private int timeMoves;
   /**
    * Milliseconds per period; the constructor converts the seconds from the settings.
    */
   private int levelTime;
   private int timeIncrement;
   private int levelDepth;
   /**
    * Bonuses added to Move.score before sorting, so matching moves are tried earlier; they are
    * read once from the game settings.
    */
   private int killerBetaMoveBonus;
   private int killerBestMoveBonus;
   private int transpositionMoveBonus;
   private int transpositionExactDepthBonus;
   /**
    * Each of these three arrays is indexed by thread number, and index 0 is the board the public
    * methods inspect and play on.
    */
   private Board[] boards;
   private MoveGenerator[] moveGenerators;
   private Evaluator[] evaluators;
   /**
    * Root moves in the order they were searched, paired by index with bestMoveScores; only ply 0
    * of alphaBeta or parallelRootSearch replaces them.
    */
   private Move[] bestMoves;
   private int[] bestMoveScores;
   /**
    * Copies of the root results from the last finished depth, restored when a deeper iteration
    * aborts.
    */
   private Move[] previousBestMoves;
   private int[] previousBestScores;
   /**
    * Output of chooseBestMove; getBestMoves empties it first so it can tell that a book move was
    * returned.
    */
   private Move[] finalBestMoves;
   /**
    * Per-thread lists indexed by ply, padded with nulls as deeper plies appear; prepareSearch
    * nulls the entries and keeps the list lengths.
    */
   private ArrayList[] killerBetaMoves;
   private ArrayList[] killerBestMoves;
   /**
    * Its length is a power of two, so hash & (length - 1) picks a slot, and each entry object also
    * serves as the lock for its slot.
    */
   private PositionSnapshot[] transpositionTable;
   /**
    * Per-thread counters; whenever the low 10 bits are zero, that is every 1024 nodes, the search
    * checks the clock.
    */
   private int[] nodeCounts;
   private int[] quiescenceNodeCounts;
   /**
    * Counts how often a from/to pair tied for the best root score; chooseBestMove breaks ties with
    * it and prepareSearch zeroes it.
    */
   private int[][] history;
   /**
    * movesPlayed, timeCorrection and timeSpent all feed getTimeBudget, and resetClock and
    * setTimeControl clear all three.
    */
   private int movesPlayed;
   private int timeCorrection;
   private int timeSpent;
   private long searchStartTime;
   private boolean searching;
   /**
    * Per-thread abort flags; a thread that runs out of time sets every flag, so all threads unwind
    * with score 0.
    */
   private boolean[] stopped;
   /**
    * Stays false during the first, depth-1 iteration so that iteration always finishes.
    */
   private boolean timeCheckEnabled;
   /**
    * While set, the node-count checks skip the clock.
    */
   private boolean ponderActive;
   /**
    * While set, isTimeUp uses a flat one-second limit and alphaBeta checks the clock even in
    * depth-only mode.
    */
   private boolean analysisMode;
   private int lastDepth;
   private boolean puzzleMode;
   /**
    * Set once findBestMove starts a real search; beginPondering does nothing until then.
    */
   private boolean thinking;
   private Random random;
   private OpeningBook openingBook;
   private IterativeSearch ponderThread;
   private final Object ponderLock;
   private SearchThread[] searchThreads;
   private int threadCount;
   /**
    * Shared root-split state for parallelRootSearch and submitParallelResult; both are
    * synchronized on the engine, so these fields are touched only under that monitor.
    */
   private int nextMoveIndex;
   private int pendingWorkers;
   private int parallelBestScore;
   private Move parallelBestMove;
   /**
    * infoFormatter writes into infoBuffer, which logDepthInfo empties after each line it logs.
    */
   private StringBuilder infoBuffer;
   private Formatter infoFormatter;

   /**
    * Builds the per-thread tables and threads, reads every tuning value from the game, logging
    * each one, and loads the opening book last. Keys with the "<OptionalValue>" prefix are read
    * only when present, so the defaults assigned at the top stay in force without them; the other
    * keys are read unconditionally. The ponder thread is started before any of the settings below
    * are read.
    */
   public SearchEngine(Board[] boards, MoveGenerator[] moveGenerators, Evaluator[] evaluators, Game game) {
      this.quiescenceSearch = true;
      this.openBook = true;
      this.pondering = true;
      this.nullMove = true;
      this.nullMoveVerified = true;
      this.lmr = true;
      this.seePruning = true;
      this.razoring = true;
      this.iterativeDeepening = true;
      this.useTranspositionTable = true;
      this.killerMoves = true;
      this.historyHeuristic = true;
      this.nullMoveReduction = 3;
      this.razoringDepths = 4;
      this.razoringMargin = 100;
      this.randomMistakesPercent = 0;
      this.levelMode = 1;
      this.timeMoves = 0;
      this.levelTime = 300000;
      this.timeIncrement = 0;
      this.levelDepth = 4;
      // 192 by 192, indexed by Move.fromSquare and Move.toSquare.
      this.history = new int[192][192];
      this.thinking = false;
      this.random = new Random();
      this.ponderLock = new Object();
      this.infoBuffer = new StringBuilder();
      this.infoFormatter = new Formatter(this.infoBuffer, Locale.US);
      this.boards = boards;
      this.evaluators = evaluators;
      this.moveGenerators = moveGenerators;
      this.openingBook = new OpeningBook(game);
      this.ponderThread = new IterativeSearch(this);
      this.ponderThread.start();
      this.nodeCounts = new int[SearchPool.processorCount];
      this.quiescenceNodeCounts = new int[SearchPool.processorCount];
      this.stopped = new boolean[SearchPool.processorCount];
      // With a single processor no workers are created, searchThreads stays null, and threadCount
      // 1 sends searchRoot to alphaBeta.
      if (SearchPool.processorCount > 1) {
         this.searchThreads = new SearchThread[SearchPool.processorCount];

         for(int index = 0; index < this.searchThreads.length; ++index) {
            this.searchThreads[index] = new SearchThread(index, this);
            this.searchThreads[index].start();
         }
      }

      this.threadCount = SearchPool.processorCount;
      this.killerBetaMoves = new ArrayList[SearchPool.processorCount];
      this.killerBestMoves = new ArrayList[SearchPool.processorCount];

      for(int thread = 0; thread < this.killerBetaMoves.length; ++thread) {
         this.killerBetaMoves[thread] = new ArrayList(8);
         this.killerBestMoves[thread] = new ArrayList(8);
      }

      this.killerBetaMoveBonus = game.getInt("MoveOrdering.KillerMove(Beta-Cut)");
      Main.log("MoveOrdering.KillerMove(Beta-Cut) = " + this.killerBetaMoveBonus, false);
      this.killerBestMoveBonus = game.getInt("MoveOrdering.KillerMove(Best-Move)");
      Main.log("MoveOrdering.KillerMove(Best-Move) = " + this.killerBestMoveBonus, false);
      this.transpositionMoveBonus = game.getInt("MoveOrdering.TranspositionTableMove");
      Main.log("MoveOrdering.TranspositionTableMove = " + this.transpositionMoveBonus, false);
      this.transpositionExactDepthBonus = game.getInt("MoveOrdering.TranspositionTableMove.ExactDepth");
      Main.log("MoveOrdering.TranspositionTableMove.ExactDepth = " + this.transpositionExactDepthBonus, false);
      // Every slot gets its own entry object up front, so synchronizing on a slot always has a
      // non-null monitor.
      int tableSize = computeTranspositionSize(game);
      this.transpositionTable = new PositionSnapshot[tableSize];

      for(int index = 0; index < tableSize; ++index) {
         this.transpositionTable[index] = new PositionSnapshot();
      }

      if (game.hasKey("<OptionalValue>Algorithm.QuiescenceSearch.Default")) {
         this.quiescenceSearch = game.getBoolean("<OptionalValue>Algorithm.QuiescenceSearch.Default");
         Main.log("Algorithm.QuiescenceSearch.Default = " + this.quiescenceSearch, false);
      }

      this.nullMove = game.getBoolean("Algorithm.NullMove");
      Main.log("Algorithm.NullMove = " + this.nullMove, false);
      this.nullMoveVerified = game.getBoolean("Algorithm.NullMove.Verified");
      Main.log("Algorithm.NullMove.Verified = " + this.nullMoveVerified, false);
      this.nullMoveReduction = game.getInt("Algorithm.NullMove.Reduce");
      Main.log("Algorithm.NullMove.Reduce = " + this.nullMoveReduction, false);
      this.razoring = game.getBoolean("Algorithm.Razoring");
      Main.log("Algorithm.Razoring = " + this.razoring, false);
      this.razoringDepths = game.getInt("Algorithm.Razoring.Depths");
      Main.log("Algorithm.Razoring.Depths = " + this.razoringDepths, false);
      this.razoringMargin = game.getInt("Algorithm.Razoring.Margin");
      Main.log("Algorithm.Razoring.Margin = " + this.razoringMargin, false);
      this.lmr = game.getBoolean("Algorithm.LMR");
      Main.log("Algorithm.LMR = " + this.lmr, false);
      this.seePruning = game.getBoolean("Algorithm.SEEQuiescencePruning");
      Main.log("Algorithm.SEEQuiescencePruning = " + this.seePruning, false);
      this.randomMistakesPercent = game.getInt("Algorithm.RandomMistakesPercent");
      Main.log("Algorithm.RandomMistakesPercent = " + this.randomMistakesPercent, false);
      if (game.hasKey("<OptionalValue>Algorithm.OpenBook.Default")) {
         this.openBook = game.getBoolean("<OptionalValue>Algorithm.OpenBook.Default");
         Main.log("<OptionalValue>Algorithm.OpenBook.Default = " + this.openBook, false);
      }

      if (game.hasKey("<OptionalValue>Algorithm.Pondering.Default")) {
         this.pondering = game.getBoolean("<OptionalValue>Algorithm.Pondering.Default");
         Main.log("<OptionalValue>Algorithm.Pondering.Default = " + this.pondering, false);
      }

      String mode;
      if (game.hasKey("<OptionalValue>Algorithm.Level.Mode.Default")) {
         // A mode text other than "Time" or "Depth" selects 3, so time and depth limits both
         // apply.
         if ((mode = game.getString("<OptionalValue>Algorithm.Level.Mode.Default")).equals("Time")) {
            this.levelMode = 1;
         } else if (mode.equals("Depth")) {
            this.levelMode = 2;
         } else {
            this.levelMode = 3;
         }

         Main.log("Algorithm.Level.Mode.Default = " + this.levelMode, false);
      }

      if (game.hasKey("<OptionalValue>Algorithm.Level.TimeMoves.Default")) {
         this.timeMoves = game.getInt("<OptionalValue>Algorithm.Level.TimeMoves.Default");
         Main.log("Algorithm.Level.TimeMoves.Default = " + this.timeMoves, false);
      }

      if (game.hasKey("<OptionalValue>Algorithm.Level.Time.Default")) {
         // Seconds in the settings become milliseconds, so 300 gives 300000.
         this.levelTime = game.getInt("<OptionalValue>Algorithm.Level.Time.Default") * 1000;
         Main.log("Algorithm.Level.Time.Default = " + this.levelTime, false);
      }

      if (game.hasKey("<OptionalValue>Algorithm.Level.TimeIncrement.Default")) {
         this.timeIncrement = game.getInt("<OptionalValue>Algorithm.Level.TimeIncrement.Default") * 1000;
         Main.log("Algorithm.Level.TimeIncrement.Default = " + this.timeIncrement, false);
      }

      if (game.hasKey("<OptionalValue>Algorithm.Level.Depth.Default")) {
         this.levelDepth = game.getInt("<OptionalValue>Algorithm.Level.Depth.Default");
         Main.log("Algorithm.Level.Depth.Default = " + this.levelDepth, false);
      }

      Main.log("", false);
      this.openingBook.loadBook("ArabianKnight.book");
   }

   public final OpeningBook getOpeningBook() {
      return this.openingBook;
   }

   /**
    * Returns a slot count, not bytes. For 64 MB: 64 << 10 = 65536, / 64 = 1024, << 10 = 1048576
    * slots, already a power of two. For 100 MB: 1638400 rounds down to 1048576. The cap of 65536
    * MB (highestOneBit of 131071) keeps the largest result at 2^30, inside int range.
    */
   public static int computeTranspositionSize(Game game) {
      int maxMegabytes = Integer.highestOneBit(131071);
      int megabytes;
      if ((megabytes = game.getInt("TranspositionTableMemory(MB)")) > maxMegabytes) {
         megabytes = maxMegabytes;
      }

      Main.log("TranspositionTableMemory(MB) = " + megabytes, false);
      // 64 bytes per entry, rounded down to a power of two
      return Integer.highestOneBit((megabytes << 10) / 64 << 10);
   }

   public final int getTranspositionTableSize() {
      return this.transpositionTable.length;
   }

   /**
    * Empties entries in place and keeps the objects, so the per-slot locks stay valid. Zero depth
    * drops an entry from countTranspositionEntries, and equal from and to squares make probes
    * ignore it.
    */
   public final void clearTranspositionTable() {
      for(int index = 0; index < this.transpositionTable.length; ++index) {
         PositionSnapshot entry;
         (entry = this.transpositionTable[index]).key = 0L;
         entry.score = 0;
         entry.fromSquare = 0;
         entry.toSquare = 0;
         entry.depth = 0;
         entry.promotionPiece = 0;
         entry.boundType = 0;
         entry.pieceCount = 0;
      }

   }

   /**
    * Has no effect on a single-processor machine. Larger requests are clamped to
    * SearchPool.processorCount, and prepareSearch clamps again to the processors the runtime
    * reports.
    */
   public final void setThreadCount(int count) {
      if (SearchPool.processorCount != 1) {
         if (count != this.threadCount) {
            if (count > SearchPool.processorCount) {
               count = SearchPool.processorCount;
            }

            this.threadCount = count;
         }
      }
   }

   public final int getThreadCount() {
      return this.threadCount;
   }

   public final int getRandomMistakesPercent() {
      return this.randomMistakesPercent;
   }

   public final void setRandomMistakesPercent(int percent) {
      this.randomMistakesPercent = percent;
   }

   public final int getLevelMode() {
      return this.levelMode;
   }

   public final boolean isSearching() {
      return this.searching;
   }

   public final void setPuzzleMode(boolean puzzleMode) {
      this.puzzleMode = puzzleMode;
   }

   /**
    * Clock time available at this point of the game. With timeMoves 40 and movesPlayed 45 there
    * are 45 / 40 + 1 = 2 periods, so a 300000 ms level gives 600000, minus timeSpent, plus one
    * increment per move played, plus timeCorrection.
    */
   public final int getTimeBudget() {
      int periods = 1;
      if (this.timeMoves > 0) {
         periods = this.movesPlayed / this.timeMoves + 1;
      }

      return this.levelTime * periods - this.timeSpent + this.timeIncrement * this.movesPlayed + this.timeCorrection;
   }

   /**
    * Budget minus the time the current search has used so far.
    */
   public final int getRemainingTime() {
      return this.getTimeBudget() - (int)(System.currentTimeMillis() - this.searchStartTime);
   }

   /**
    * Polled every 1024 nodes. Analysis allows one second; puzzles use what is left of levelTime.
    * In normal play the search stops once elapsed >= (budget - elapsed) / 7, which is about one
    * eighth of the budget: with a budget of 80000, elapsed 10000 gives 70000 / 7 = 10000, so time
    * is up.
    */
   private boolean isTimeUp() {
      if (this.analysisMode) {
         return 1000 - (int)(System.currentTimeMillis() - this.searchStartTime) <= 0;
      } else if (this.puzzleMode) {
         int elapsed = (int)(System.currentTimeMillis() - this.searchStartTime);
         return this.levelTime - this.timeSpent - elapsed <= 0;
      } else {
         int elapsed = (int)(System.currentTimeMillis() - this.searchStartTime);
         int budget = this.getTimeBudget();
         return elapsed >= (budget - elapsed) / 7;
      }
   }

   public final void setLevelMode(int levelMode) {
      this.levelMode = levelMode;
   }

   /**
    * A new control also clears the moves played, the time spent and the correction, so the budget
    * starts over.
    */
   public final void setTimeControl(int timeMoves, int levelTime, int timeIncrement) {
      this.movesPlayed = 0;
      this.timeSpent = 0;
      this.timeCorrection = 0;
      this.timeMoves = timeMoves;
      this.levelTime = levelTime;
      this.timeIncrement = timeIncrement;
   }

   public final int getLevelTime() {
      return this.levelTime;
   }

   /**
    * Shifts timeCorrection so getTimeBudget then equals actualTime, because the budget already
    * includes the old correction. If the budget is 50000 and actualTime is 48000, the correction
    * drops by 2000.
    */
   public final void correctTimeOffset(int actualTime) {
      int budget = this.getTimeBudget();
      this.timeCorrection += actualTime - budget;
      if (actualTime != budget) {
         Main.logMessage("Time correction = " + this.timeCorrection, false, false);
         Main.logMessage("", false, false);
      }

   }

   public final void resetClock() {
      this.movesPlayed = 0;
      this.timeSpent = 0;
      this.timeCorrection = 0;
      this.thinking = false;
   }

   /**
    * Gives one period's levelTime back to the budget by lowering timeSpent.
    */
   public final void reduceTimeSpent() {
      this.timeSpent -= this.levelTime;
   }

   public final void setLevelDepth(int levelDepth) {
      this.levelDepth = levelDepth;
   }

   public final int getLevelDepth() {
      return this.levelDepth;
   }

   public final boolean isQuiescenceSearch() {
      return this.quiescenceSearch;
   }

   public final void setQuiescenceSearch(boolean enabled) {
      this.quiescenceSearch = enabled;
   }

   public final boolean isOpenBook() {
      return this.openBook;
   }

   public final void setOpenBook(boolean enabled) {
      this.openBook = enabled;
   }

   public final void setPondering(boolean enabled) {
      this.pondering = enabled;
   }

   public final boolean isNullMove() {
      return this.nullMove;
   }

   public final boolean isRazoring() {
      return this.razoring;
   }

   public final void setNullMove(boolean enabled) {
      this.nullMove = enabled;
   }

   public final void setRazoring(boolean enabled) {
      this.razoring = enabled;
   }

   public final boolean isLmr() {
      return this.lmr;
   }

   public final void setLmr(boolean enabled) {
      this.lmr = enabled;
   }

   public final void setSeePruning(boolean enabled) {
      this.seePruning = enabled;
   }

   public final boolean isSeePruning() {
      return this.seePruning;
   }

   public final void setIterativeDeepening(boolean enabled) {
      this.iterativeDeepening = enabled;
   }

   public final void setTranspositionTable(boolean enabled) {
      this.useTranspositionTable = enabled;
   }

   public final void setKillerMoves(boolean enabled) {
      this.killerMoves = enabled;
   }

   public final void setHistoryHeuristic(boolean enabled) {
      this.historyHeuristic = enabled;
   }

   // With scoredOnly, moves scored 0 are moved to the end and only the scored ones are sorted.
   private static Move[] sortMoves(ArrayList moves, boolean scoredOnly) {
      Move[] sorted = new Move[moves.size()];
      moves.toArray(sorted);
      int front;
      int back;
      if (scoredOnly) {
         front = 0;
         // Stops at index 1, so index 0 is never skipped even when its score is 0.
         for(back = sorted.length - 1; back > 0 && sorted[back].score == 0; --back) {
         }

         while(front < back) {
            Move move;
            if ((move = sorted[front]).score == 0) {
               sorted[front] = sorted[back];
               sorted[back] = move;
               ++front;
               --back;

               while(front < back && sorted[back].score == 0) {
                  --back;
               }
            } else {
               ++front;
            }
         }

         // The loop can end with front on an element it never examined; count it in the sorted
         // range if it is scored.
         if (front < sorted.length && sorted[front].score != 0) {
            ++front;
         }

         Arrays.sort(sorted, 0, front);
      } else {
         Arrays.sort(sorted, 0, sorted.length);
      }

      return sorted;
   }

   /**
    * Pads with nulls so set(ply) has a slot even when the list is shorter than ply.
    */
   private void storeKillerBestMove(int thread, Move move, int ply) {
      while(this.killerBestMoves[thread].size() <= ply) {
         this.killerBestMoves[thread].add(null);
      }

      this.killerBestMoves[thread].set(ply, move);
   }

   // Entry types: 1 = lower bound, 2 = upper bound, 3 = exact score.
   private void storeTranspositionEntry(Board board, int depth, int score, int type, Move move) {
      if (this.useTranspositionTable && score > -30000) {
         if (score < 30000) {
            int slot = (int)board.hash & this.transpositionTable.length - 1;
            synchronized(this.transpositionTable[slot]) {
               PositionSnapshot entry = this.transpositionTable[slot];
               int pieceCount = board.material[0] + board.material[1];
               if (board.hash != entry.key && pieceCount < entry.pieceCount || depth >= entry.depth) {
                  entry.boundType = (byte)type;
                  entry.score = (short)score;
                  entry.key = board.hash;
                  entry.depth = (short)depth;
                  entry.fromSquare = move.fromSquare;
                  entry.toSquare = move.toSquare;
                  entry.promotionPiece = move.promotionPiece;
                  entry.pieceCount = (byte)pieceCount;
               }

            }
         }
      }
   }

   /**
    * Only the first move that matches gets the bonus; the larger of the two is chosen when the
    * stored depth equals the current depth.
    */
   private void boostTranspositionMove(short from, short to, byte promotionPiece, ArrayList moves, boolean exactDepth) {
      int size = moves.size();

      for(int index = 0; index < size; ++index) {
         Move move;
         if ((move = (Move)moves.get(index)).matches(from, to, promotionPiece)) {
            if (exactDepth) {
               move.score += this.transpositionExactDepthBonus;
            } else {
               move.score += this.transpositionMoveBonus;
            }
            break;
         }
      }

   }

   /**
    * Captures-and-checks style search past the horizon. Returns 0 when stopped; callers drop that
    * score because they test the stop flag after unmaking. Unlike alphaBeta, the clock is skipped
    * in depth-only mode even during analysis.
    */
   private int quiescence(int thread, int ply, int alpha, int beta, boolean inCheck) {
      if (this.stopped[thread]) {
         return 0;
      } else {
         ++this.quiescenceNodeCounts[thread];
         if (!this.ponderActive && this.timeCheckEnabled && (this.quiescenceNodeCounts[thread] & 1023) == 0 && this.levelMode != 2 && this.isTimeUp()) {
            this.setAllStopped(true);
            return 0;
         } else {
            // When in check there is no stand-pat, so an evasion-less position scores -30000; that
            // value also comes back when every generated move turns out illegal.
            int standPat = -30000;
            if (!inCheck) {
               standPat = this.evaluators[thread].evaluate(alpha, beta);
               if (standPat >= beta) {
                  return standPat;
               }

               if (standPat > alpha) {
                  alpha = standPat;
               }
            }

            int bestScore = standPat;
            ArrayList moves;
            Move[] sorted;
            if (inCheck) {
               moves = this.moveGenerators[thread].generateMoves(false, true, false);
               if (moves.size() == 0) {
                  return standPat;
               }

               sorted = sortMoves(moves, true);
            } else {
               // Outside check it uses a different generator call, with the first flag set and the
               // third following seePruning.
               moves = this.moveGenerators[thread].generateMoves(true, true, this.seePruning);
               if (moves.size() == 0) {
                  return standPat;
               }

               sorted = sortMoves(moves, false);
            }

            for(int index = 0; index < sorted.length; ++index) {
               Move move = sorted[index];
               HashEntry undo = this.boards[thread].makeMove(move);
               // With SEE pruning the move is made and unmade before breaking, so the board stays
               // balanced; the break skips this move and every move after it in sorted order.
               if (this.seePruning && !inCheck && move.score < 0) {
                  this.boards[thread].unmakeMove();
                  break;
               }

               if (this.boards[thread].isIllegal(inCheck, move)) {
                  this.boards[thread].unmakeMove();
               } else {
                  int score;
                  // A drawn position scores 0 without searching further.
                  if (this.boards[thread].drawn) {
                     score = 0;
                  } else {
                     score = -this.quiescence(thread, ply + 1, -beta, -alpha, this.boards[thread].isCheckAfter(undo));
                  }

                  this.boards[thread].unmakeMove();
                  // Tested only after unmake, so the board is back in its position before the
                  // aborted result is dropped.
                  if (this.stopped[thread]) {
                     return 0;
                  }

                  if (score >= beta) {
                     return score;
                  }

                  if (score > bestScore) {
                     bestScore = score;
                     if (score > alpha) {
                        alpha = score;
                     }
                  }
               }
            }

            return bestScore;
         }
      }
   }

   /**
    * Negamax alpha-beta for one thread, returning the score for the side to move. afterNullMove
    * blocks a second null move in a row, afterReduction blocks nested reductions and the
    * zero-window re-search, and inNullWindow marks a child of a zero-window search so it is
    * searched with its window as given. Returns 0 when stopped, and callers check the stop flag
    * before using any score.
    */
   final int alphaBeta(int thread, int ply, int depth, int alpha, int beta, boolean inCheck, boolean inNullWindow, boolean afterNullMove, boolean afterReduction) {
      if (this.stopped[thread]) {
         return 0;
      } else {
         ++this.nodeCounts[thread];
         // Unlike quiescence, depth-only mode still checks the clock during analysis.
         if (!this.ponderActive && this.timeCheckEnabled && (this.nodeCounts[thread] & 1023) == 0 && (this.levelMode != 2 || this.analysisMode) && this.isTimeUp()) {
            this.setAllStopped(true);
            return 0;
         } else {
            // Check extension
            if (inCheck) {
               ++depth;
            }

            short hashFrom = -1;
            short hashTo = -1;
            byte hashPromotion = 0;
            boolean exactDepth = false;
            int slot = (int)this.boards[thread].hash & this.transpositionTable.length - 1;
            synchronized(this.transpositionTable[slot]) {
               PositionSnapshot entry;
               // An entry counts only when its key matches and it holds a move; an empty entry has
               // equal from and to squares.
               if (this.useTranspositionTable && (entry = this.transpositionTable[slot]).key == this.boards[thread].hash && entry.fromSquare != entry.toSquare) {
                  if (entry.depth >= depth) {
                     // Plies 0 and 1 never return from the table, so the root always builds a
                     // fresh bestMoves list. Deeper, an exact entry returns at once, a lower bound
                     // raises alpha, an upper bound lowers beta, and a crossed window returns the
                     // stored score.
                     if (ply >= 2) {
                        if (entry.boundType == 3) {
                           return entry.score;
                        }

                        if (entry.boundType == 1) {
                           alpha = Math.max(alpha, entry.score);
                        } else if (entry.boundType == 2) {
                           beta = Math.min(beta, entry.score);
                        }

                        if (alpha >= beta) {
                           return entry.score;
                        }
                     }

                     // A stored move from a search of exactly this depth earns
                     // transpositionExactDepthBonus rather than transpositionMoveBonus.
                     if (entry.depth == depth) {
                        exactDepth = true;
                     }
                  }

                  hashFrom = entry.fromSquare;
                  hashTo = entry.toSquare;
                  hashPromotion = entry.promotionPiece;
               }
            }

            // Razoring here only trims a ply: with beta 50 and margin 100, a quiescence score of
            // 150 or more lowers depth by one and the node is still searched. The extra quiescence
            // call also adds to the node counts and can trigger the time stop.
            if (this.razoring && ply > 0 && depth < this.razoringDepths && depth > 0 && !inCheck && this.quiescence(thread, ply, alpha, beta, false) >= beta + this.razoringMargin) {
               --depth;
            }

            // Null move is tried only below the root, outside check, after a real move, and with
            // depth above 1; the zero window (-beta, -beta + 1) asks only whether passing still
            // reaches beta.
            if (this.nullMove && !afterNullMove && !inCheck && ply > 0 && depth > 1) {
               this.boards[thread].switchSide();
               // The en passant file and the move counters are cleared for the null-move subtree and
               // restored before the second switchSide. The child search must not inherit the
               // parent's en passant square or repetition count.
               int savedEnPassantFile = this.boards[thread].enPassantFile;
               int savedHalfMoveClock = this.boards[thread].halfMoveClock;
               int savedQuietMoves = this.boards[thread].quietMoves;
               this.boards[thread].enPassantFile = -1;
               this.boards[thread].halfMoveClock = 0;
               this.boards[thread].quietMoves = 0;
               int nullScore = -this.alphaBeta(thread, ply + 1, Math.max(depth - 1 - this.nullMoveReduction, 0), -beta, -beta + 1, false, inNullWindow, true, afterReduction);
               this.boards[thread].enPassantFile = savedEnPassantFile;
               this.boards[thread].halfMoveClock = savedHalfMoveClock;
               this.boards[thread].quietMoves = savedQuietMoves;
               this.boards[thread].switchSide();
               // A fail-high returns at once when unverified; when verified it costs one ply and
               // the full search below confirms it.
               if (nullScore >= beta) {
                  if (!this.nullMoveVerified) {
                     return nullScore;
                  }

                  --depth;
               }
            }

            if (depth > 0) {
               ArrayList moves = this.moveGenerators[thread].generateMoves(false, true, false);
               // With 30 moves and 10 percent, 3 random moves are dropped, but never the last one,
               // and the root keeps all its moves.
               if (this.randomMistakesPercent > 0 && ply > 0) {
                  int removeCount = moves.size() * this.randomMistakesPercent / 100;

                  for(int removed = 0; removed < removeCount; ++removed) {
                     if (moves.size() > 1) {
                        moves.remove(this.random.nextInt(moves.size()));
                     }
                  }
               }

               Move killer;
               // Both killer lists can hit the same move, which then gets both bonuses.
               if (this.killerMoves && this.killerBetaMoves[thread].size() > ply && (killer = (Move)this.killerBetaMoves[thread].get(ply)) != null) {
                  int size = moves.size();

                  for(int index = 0; index < size; ++index) {
                     Move candidate;
                     if ((candidate = (Move)moves.get(index)).isSameMove(killer)) {
                        candidate.score += this.killerBetaMoveBonus;
                        break;
                     }
                  }
               }

               if (this.killerMoves && this.killerBestMoves[thread].size() > ply && (killer = (Move)this.killerBestMoves[thread].get(ply)) != null) {
                  int size = moves.size();

                  for(int index = 0; index < size; ++index) {
                     Move candidate;
                     if ((candidate = (Move)moves.get(index)).isSameMove(killer)) {
                        candidate.score += this.killerBestMoveBonus;
                        break;
                     }
                  }
               }

               if (hashFrom >= 0) {
                  this.boostTranspositionMove(hashFrom, hashTo, hashPromotion, moves, exactDepth);
               }

               Move[] sorted = sortMoves(moves, true);
               // At the root the sorted array becomes bestMoves, and every score starts at -30000,
               // so moves left unsearched by a cutoff or an abort rank lowest.
               if (ply == 0) {
                  this.bestMoves = sorted;
                  this.bestMoveScores = new int[sorted.length];
                  Arrays.fill(this.bestMoveScores, -30000);
               }

               int bestScore = -30000;
               Move alphaMove = null;
               Move bestMove = null;
               boolean firstMove = true;
               boolean anyLegal = false;

               for(int index = 0; index < sorted.length; ++index) {
                  Move move = sorted[index];
                  HashEntry undo = this.boards[thread].makeMove(move);
                  if (this.boards[thread].isIllegal(inCheck, move)) {
                     this.boards[thread].unmakeMove();
                  } else {
                     int score = -30000;
                     if (this.boards[thread].drawn) {
                        score = 0;
                     } else {
                        boolean givesCheck = this.boards[thread].isCheckAfter(undo);
                        boolean fullSearch = false;
                        // Late move reduction
                        if (this.lmr && !afterReduction && !inCheck && !firstMove && depth > 1 && move.score <= 0 && !givesCheck) {
                           // At the root the reduced probe uses a window two wide, (-alpha - 1,
                           // -alpha + 1), where deeper plies use a zero window; the reduced depth
                           // is depth - 2, floored at 0.
                           if (ply == 0) {
                              score = -this.alphaBeta(thread, ply + 1, Math.max(depth - 2, 0), -alpha - 1, -alpha + 1, givesCheck, inNullWindow, afterNullMove, true);
                           } else {
                              score = -this.alphaBeta(thread, ply + 1, Math.max(depth - 2, 0), -alpha - 1, -alpha, givesCheck, inNullWindow, afterNullMove, true);
                           }
                        } else {
                           fullSearch = true;
                        }

                        // Runs when no reduction was tried, or when the reduced probe beat alpha
                        // and so must be confirmed at full depth.
                        if (fullSearch || score > alpha) {
                           // Principal-variation search: after the first move, a zero-window
                           // search tests whether the move beats alpha, and only a score strictly
                           // inside (alpha, beta) is searched again with the full window.
                           if (!firstMove && !inNullWindow && !afterNullMove && !afterReduction) {
                              if (ply == 0) {
                                 score = -this.alphaBeta(thread, ply + 1, depth - 1, -alpha - 1, -alpha + 1, givesCheck, true, afterNullMove, afterReduction);
                              } else {
                                 score = -this.alphaBeta(thread, ply + 1, depth - 1, -alpha - 1, -alpha, givesCheck, true, afterNullMove, afterReduction);
                              }

                              if (score > alpha && score < beta) {
                                 if (ply == 0) {
                                    // The re-search keeps beta as its upper end and narrows the
                                    // lower end to the probe's score.
                                    score = -this.alphaBeta(thread, ply + 1, depth - 1, -beta, -score + 1, givesCheck, false, afterNullMove, afterReduction);
                                 } else {
                                    score = -this.alphaBeta(thread, ply + 1, depth - 1, -beta, -score, givesCheck, false, afterNullMove, afterReduction);
                                 }
                              }
                           } else if (ply == 0) {
                              // The first move, and every move beneath a null-window, null-move or
                              // reduced search, get the full window directly.
                              score = -this.alphaBeta(thread, ply + 1, depth - 1, -beta, -alpha + 1, givesCheck, inNullWindow, afterNullMove, afterReduction);
                           } else {
                              score = -this.alphaBeta(thread, ply + 1, depth - 1, -beta, -alpha, givesCheck, inNullWindow, afterNullMove, afterReduction);
                           }
                        }
                     }

                     firstMove = false;
                     this.boards[thread].unmakeMove();
                     if (this.stopped[thread]) {
                        return 0;
                     }

                     // Index matches bestMoves, since at ply 0 sorted is bestMoves.
                     if (ply == 0) {
                        this.bestMoveScores[index] = score;
                     }

                     anyLegal = true;
                     // On a beta cutoff the move becomes the beta-cut killer for this ply and a
                     // lower-bound entry, and the remaining moves are skipped.
                     if (score >= beta) {
                        while(this.killerBetaMoves[thread].size() <= ply) {
                           this.killerBetaMoves[thread].add(null);
                        }

                        this.killerBetaMoves[thread].set(ply, move);
                        this.storeTranspositionEntry(this.boards[thread], depth, score, 1, move);
                        return score;
                     }

                     if (score > bestScore) {
                        bestScore = score;
                        bestMove = move;
                        if (score > alpha) {
                           alpha = score;
                           alphaMove = move;
                        }
                     }
                  }
               }

               // No legal move: -30000 when in check, 0 otherwise.
               if (!anyLegal) {
                  return inCheck ? -30000 : 0;
               } else {
                  // An exact entry when some move raised alpha, otherwise an upper bound keyed to
                  // the best of the failing moves; either move also becomes the best-move killer.
                  if (alphaMove != null) {
                     this.storeKillerBestMove(thread, alphaMove, ply);
                     this.storeTranspositionEntry(this.boards[thread], depth, bestScore, 3, alphaMove);
                  } else if (bestMove != null) {
                     this.storeKillerBestMove(thread, bestMove, ply);
                     this.storeTranspositionEntry(this.boards[thread], depth, bestScore, 2, bestMove);
                  }

                  return bestScore;
               }
            } else {
               // At the horizon, quiescence when it is switched on, otherwise the static
               // evaluation.
               return this.quiescenceSearch ? this.quiescence(thread, ply, alpha, beta, inCheck) : this.evaluators[thread].evaluate(alpha, beta);
            }
         }
      }
   }

   private boolean anyThreadStopped() {
      for(int thread = 0; thread < SearchPool.processorCount; ++thread) {
         if (this.stopped[thread]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Any thread that runs out of time calls this with true, so every thread unwinds; prepareSearch
    * calls it with false.
    */
   public final void setAllStopped(boolean stop) {
      for(int thread = 0; thread < SearchPool.processorCount; ++thread) {
         this.stopped[thread] = stop;
      }

   }

   /**
    * Always plays the moves on board 0, whatever thread is passed, removing each move that
    * isIllegal reports and unmaking after each try.
    */
   private synchronized void filterMoves(int thread, ArrayList moves, boolean inCheck) {
      int index = 0;

      while(index < moves.size()) {
         Move move = (Move)moves.get(index);
         this.boards[0].makeMove(move);
         if (this.boards[0].isIllegal(inCheck, move)) {
            moves.remove(index);
         } else {
            ++index;
         }

         this.boards[0].unmakeMove();
      }

   }

   /**
    * Root split for several threads, run on board 0 and synchronized on the engine; wait()
    * releases that monitor so workers can report. For depth above 1 the first move is searched
    * alone by a recursive call, which splits again one ply down, before the rest are shared. The
    * table is probed with the depth before the check extension here, whereas alphaBeta extends
    * first.
    */
   private synchronized int parallelRootSearch(int ply, int depth, int alpha, int beta, boolean inCheck) {
      ++this.nodeCounts[0];
      short hashFrom = -1;
      short hashTo = -1;
      byte hashPromotion = 0;
      boolean exactDepth = false;
      int slot = (int)this.boards[0].hash & this.transpositionTable.length - 1;
      synchronized(this.transpositionTable[slot]) {
         PositionSnapshot entry;
         if (this.useTranspositionTable && (entry = this.transpositionTable[slot]).key == this.boards[0].hash && entry.fromSquare != entry.toSquare) {
            if (entry.depth >= depth) {
               if (ply >= 2) {
                  if (entry.boundType == 3) {
                     return entry.score;
                  }

                  if (entry.boundType == 1) {
                     alpha = Math.max(alpha, entry.score);
                  } else if (entry.boundType == 2) {
                     beta = Math.min(beta, entry.score);
                  }

                  if (alpha >= beta) {
                     return entry.score;
                  }
               }

               if (entry.depth == depth) {
                  exactDepth = true;
               }
            }

            hashFrom = entry.fromSquare;
            hashTo = entry.toSquare;
            hashPromotion = entry.promotionPiece;
         }
      }

      // Check extension
      if (inCheck) {
         ++depth;
      }

      ArrayList moves = this.moveGenerators[0].generateMoves(false, true, false);
      // Illegal moves are removed before sorting, so unlike alphaBeta an empty list means mate or
      // stalemate here.
      this.filterMoves(0, moves, inCheck);
      if (moves.size() == 0) {
         return inCheck ? -30000 : 0;
      } else {
         if (hashFrom >= 0) {
            this.boostTranspositionMove(hashFrom, hashTo, hashPromotion, moves, exactDepth);
         }

         Move[] sorted = sortMoves(moves, true);
         if (ply == 0) {
            this.bestMoves = sorted;
            this.bestMoveScores = new int[sorted.length];
            Arrays.fill(this.bestMoveScores, -30000);
         }

         int searchedFirst = 0;
         this.parallelBestScore = -30000;
         this.parallelBestMove = null;
         // The first move is searched alone before the rest are shared among the threads
         if (depth > 1) {
            Move firstMove = sorted[0];
            HashEntry undo = null;

            // The first move is made on every active thread's board, so each board stays in the
            // position the nested split searches.
            for(int thread = 0; thread < this.threadCount; ++thread) {
               undo = this.boards[thread].makeMove(firstMove);
            }

            int score;
            if (this.boards[0].drawn) {
               score = 0;
            } else {
               score = -this.parallelRootSearch(ply + 1, depth - 1, -beta, -alpha, this.boards[0].isCheckAfter(undo));
            }

            // The nested call overwrote these shared fields, so they are cleared before recording
            // the first move's score.
            this.parallelBestScore = -30000;
            this.parallelBestMove = null;

            for(int thread = 0; thread < this.threadCount; ++thread) {
               this.boards[thread].unmakeMove();
            }

            if (ply == 0) {
               this.bestMoveScores[0] = score;
            }

            if (score > this.parallelBestScore) {
               this.parallelBestScore = score;
               this.parallelBestMove = firstMove;
            }

            searchedFirst = 1;
         }

         // Each worker gets one move to begin with. Remaining moves are handed out from
         // nextMoveIndex as workers report back.
         int workers = Math.min(this.threadCount, sorted.length - searchedFirst);

         int thread;
         Move move;
         for(thread = 0; thread < workers; ++thread) {
            move = sorted[thread + searchedFirst];
            // Each worker gets its own board and uses the best score so far as its alpha, which is
            // -30000 when the first move was not searched alone. The flag is true only for the
            // move at index 0.
            this.searchThreads[thread].setJob(this.boards[thread], sorted, move, thread + searchedFirst, thread + searchedFirst == 0, ply, depth, this.parallelBestScore, beta, inCheck);
            this.searchThreads[thread].wake();
         }

         // Set after the workers are woken but still under the monitor, so no worker can report
         // through the synchronized submitParallelResult until wait() releases it.
         this.nextMoveIndex = workers + searchedFirst;
         this.pendingWorkers = workers;

         // Loops until every worker has reported, so a wake-up before the last report does not end
         // the wait.
         while(this.pendingWorkers > 0) {
            try {
               this.wait();
            } catch (Exception e) {
               Main.logException(e);
            }
         }

         // The best move becomes the best-move killer at this ply for every active thread.
         if (this.parallelBestMove != null) {
            for(thread = 0; thread < this.threadCount; ++thread) {
               this.storeKillerBestMove(thread, this.parallelBestMove, ply);
            }

            // As in alphaBeta: a lower bound at beta, exact above alpha, else an upper bound.
            this.storeTranspositionEntry(this.boards[0], depth, this.parallelBestScore, this.parallelBestScore >= beta ? 1 : (this.parallelBestScore > alpha ? 3 : 2), this.parallelBestMove);
         }

         return this.parallelBestScore;
      }
   }

   /**
    * Called by a worker when its move is done; it records the score, then either assigns the next
    * unsearched move with the raised alpha and returns true, or returns false and signs the worker
    * off. With moves 1 to 4 and three workers, the first report gets move 4, and the next three
    * reports drop pendingWorkers to 0 and notify the waiting root.
    */
   public final synchronized boolean submitParallelResult(int thread, Move[] moves, Move move, int moveIndex, int ply, int score) {
      if (ply == 0) {
         this.bestMoveScores[moveIndex] = score;
      }

      if (score > this.parallelBestScore) {
         this.parallelBestScore = score;
         this.parallelBestMove = move;
      }

      if (this.nextMoveIndex < moves.length) {
         this.searchThreads[thread].updateMove(moves[this.nextMoveIndex], this.nextMoveIndex, this.nextMoveIndex == 0, this.parallelBestScore);
         ++this.nextMoveIndex;
         return true;
      } else {
         --this.pendingWorkers;
         if (this.pendingWorkers == 0) {
            this.notify();
         }

         return false;
      }
   }

   /**
    * The check test uses the last move played when there is one, otherwise the position itself.
    * Both paths search the full window (-30000, 30000).
    */
   final int searchRoot(int depth, int alpha, int beta) {
      boolean inCheck;
      HashEntry lastUndo;
      if ((lastUndo = this.boards[0].getLastMove()) != null) {
         inCheck = this.boards[0].isCheckAfter(lastUndo);
      } else {
         inCheck = this.boards[0].isInCheck();
      }

      return this.threadCount > 1 ? this.parallelRootSearch(0, depth, -30000, 30000, inCheck) : this.alphaBeta(0, 0, depth, -30000, 30000, inCheck, false, false, false);
   }

   /**
    * Keeps the moves and scores paired while dropping moves that leave the own king in check, then
    * returns the highest remaining score.
    */
   private int pruneRootMoves() {
      ArrayList keptMoves = new ArrayList();
      ArrayList keptScores = new ArrayList();

      int index;
      for(index = 0; index < this.bestMoves.length; ++index) {
         if (!this.boards[0].leavesKingInCheck(this.bestMoves[index])) {
            keptMoves.add(this.bestMoves[index]);
            keptScores.add(this.bestMoveScores[index]);
         }
      }

      if (this.bestMoves.length != keptMoves.size()) {
         this.bestMoves = new Move[keptMoves.size()];
         this.bestMoveScores = new int[keptScores.size()];

         for(index = 0; index < keptScores.size(); ++index) {
            this.bestMoves[index] = (Move)keptMoves.get(index);
            this.bestMoveScores[index] = (Integer)keptScores.get(index);
         }
      }

      int bestScore = this.bestMoveScores[0];

      for(index = 1; index < this.bestMoveScores.length; ++index) {
         if (this.bestMoveScores[index] > bestScore) {
            bestScore = this.bestMoveScores[index];
         }
      }

      return bestScore;
   }

   /**
    * Every root move tied for the best score gains one count; the loop condition also tests the
    * flag, so nothing changes when the heuristic is off.
    */
   private void updateHistory(int bestScore) {
      for(int index = 0; this.historyHeuristic && index < this.bestMoves.length; ++index) {
         Move move = this.bestMoves[index];
         if (this.bestMoveScores[index] == bestScore) {
            ++this.history[move.fromSquare][move.toSquare];
         }
      }

   }

   // Among the moves with the best score, picks randomly one of those that were best most often.
   private Move chooseBestMove(int bestScore) {
      int bestCount = 0;

      for(int index = 0; index < this.bestMoves.length; ++index) {
         if (this.bestMoveScores[index] == bestScore) {
            ++bestCount;
         }
      }

      if (bestCount == 0) {
         return null;
      } else {
         Main.logMessage("Best Moves Count = " + bestCount, true, false);
         this.finalBestMoves = new Move[bestCount];
         String line = new String("Best Moves: ");
         int count = 0;

         for(int index = 0; index < this.bestMoves.length; ++index) {
            if (this.bestMoveScores[index] == bestScore) {
               this.finalBestMoves[count] = this.bestMoves[index];
               line = line + this.bestMoves[index].toString() + " ";
               ++count;
            }
         }

         assert count == bestCount;
         Main.logMessage(line, true, false);
         int[] historyCounts = new int[this.finalBestMoves.length];
         int maxHistory = 0;
         count = 0;

         int index = 0;
         while(true) {
            Move move;
            if (index >= this.finalBestMoves.length) {
               Move[] finalMoves = new Move[count];
               line = new String("Final Moves: ");
               int filled = 0;

               for(int finalIndex = 0; finalIndex < this.finalBestMoves.length; ++finalIndex) {
                  if (historyCounts[finalIndex] == maxHistory) {
                     finalMoves[filled] = this.finalBestMoves[finalIndex];
                     line = line + this.finalBestMoves[finalIndex].toString() + " ";
                     ++filled;
                  }
               }

               assert filled == count;
               Main.logMessage(line, true, false);
               // The random pick is taken from this list, which replaces the tied list in
               // finalBestMoves.
               this.finalBestMoves = finalMoves;
               return this.finalBestMoves[this.random.nextInt(count)];
            }

            historyCounts[index] = this.history[(move = this.finalBestMoves[index]).fromSquare][move.toSquare];
            if (historyCounts[index] > maxHistory) {
               maxHistory = historyCounts[index];
               count = 1;
            } else if (historyCounts[index] == maxHistory) {
               ++count;
            }

            ++index;
         }
      }
   }

   /**
    * Counts entries with positive depth; entries stored at depth 0 are left out of the count.
    */
   public final int countTranspositionEntries() {
      int count = 0;

      for(int index = 0; index < this.transpositionTable.length; ++index) {
         if (this.transpositionTable[index].depth > 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Builds a line of up to depth moves: the given first move, then one findBestMove per ply at a
    * depth one lower each time, with every move made on all boards. Those searches add to
    * movesPlayed and timeSpent and reset killers and history, which is why the clock fields are
    * saved.
    */
   public final String getLine(Move firstMove, int depth) {
      int savedLevelMode = this.levelMode;
      int savedLevelDepth = this.levelDepth;
      boolean savedOpenBook = this.openBook;
      int savedMovesPlayed = this.movesPlayed;
      int savedTimeSpent = this.timeSpent;
      // Forces a depth-only search with no book, so each ply of the line is a real search. All
      // settings and the game's clock are restored at the end.
      this.levelMode = 2;
      this.levelDepth = depth;
      this.openBook = false;
      String line = new String();

      int index;
      while(this.levelDepth > 0) {
         Move move;
         if (this.levelDepth == depth && firstMove != null) {
            move = firstMove;
         } else {
            move = this.findBestMove();
         }

         // A mate or stalemate ends the line early.
         if (move == null) {
            break;
         }

         line = line + move.toString() + " ";

         for(index = 0; index < this.boards.length; ++index) {
            this.boards[index].makeMove(move);
         }

         --this.levelDepth;
      }

      // One unmake per played ply, as levelDepth counted down once from depth for each.
      for(index = 0; index < depth - this.levelDepth; ++index) {
         for(int boardIndex = 0; boardIndex < this.boards.length; ++boardIndex) {
            this.boards[boardIndex].unmakeMove();
         }
      }

      this.levelMode = savedLevelMode;
      this.levelDepth = savedLevelDepth;
      this.openBook = savedOpenBook;
      this.movesPlayed = savedMovesPlayed;
      this.timeSpent = savedTimeSpent;
      return line;
   }

   /**
    * Logs depth, score, elapsed milliseconds, total nodes and a principal variation followed
    * through the table on board 0. Each step needs a matching key, a stored move, a depth no less
    * than the plies still to show, and a depth strictly below the previous one, so the walk cannot
    * cycle. A stored move is played only when it matches a generated move, and every played move
    * is unmade before logging.
    */
   final void logDepthInfo(int depth, int score) {
      Object[] args = new Object[5];
      args[0] = depth;
      args[1] = score;
      args[2] = (int)(System.currentTimeMillis() - this.searchStartTime);
      args[3] = this.getNodeCount();
      int remaining = depth;
      String line = new String();
      int played = 0;
      short previousDepth = 0;

      // Follow the principal variation through the transposition table
      while(true) {
         Move pvMove = null;
         int slot = (int)this.boards[0].hash & this.transpositionTable.length - 1;
         PositionSnapshot entry = this.transpositionTable[slot];
         if (this.boards[0].hash != entry.key || entry.fromSquare == entry.toSquare || entry.depth < remaining || entry.depth >= previousDepth && previousDepth > 0) {
            break;
         }

         previousDepth = entry.depth;
         ArrayList moves = this.moveGenerators[0].generateMoves(false, false, false);

         for(int index = 0; index < moves.size(); ++index) {
            if (((Move)moves.get(index)).matches(entry.fromSquare, entry.toSquare, entry.promotionPiece)) {
               pvMove = (Move)moves.get(index);
               break;
            }
         }

         if (pvMove == null) {
            break;
         }

         line = line + pvMove.toString() + " ";
         this.boards[0].makeMove(pvMove);
         ++played;
         --remaining;
      }

      for(int index = 0; index < played; ++index) {
         this.boards[0].unmakeMove();
      }

      args[4] = line;
      this.infoFormatter.format("%2d  %5d  %5d  %8d  %s", args);
      Main.logMessage(this.infoBuffer.toString(), true, false);
      this.infoBuffer.delete(0, this.infoBuffer.length());
   }

   /**
    * Adds main and quiescence nodes over every processor slot, including threads not in use.
    */
   public final int getNodeCount() {
      int nodes = 0;
      int quiescenceNodes = 0;

      for(int thread = 0; thread < SearchPool.processorCount; ++thread) {
         nodes += this.nodeCounts[thread];
         quiescenceNodes += this.quiescenceNodeCounts[thread];
      }

      return nodes + quiescenceNodes;
   }

   /**
    * Must run before each search: clamps the thread count to the processors the runtime reports,
    * clears draw flags, node counts, stop flags, killers and history, turns time checks off for
    * the first iteration, and starts the clock.
    */
   final void prepareSearch() {
      int processors;
      if ((processors = Runtime.getRuntime().availableProcessors()) < this.threadCount) {
         this.threadCount = processors;
      }

      int index;
      for(index = 0; index < this.boards.length; ++index) {
         this.boards[index].resetDrawFlags();
      }

      for(index = 0; index < SearchPool.processorCount; ++index) {
         this.nodeCounts[index] = 0;
         this.quiescenceNodeCounts[index] = 0;
      }

      this.setAllStopped(false);
      this.timeCheckEnabled = false;

      int ply;
      for(index = 0; index < this.killerBetaMoves.length; ++index) {
         for(ply = 0; ply < this.killerBetaMoves[index].size(); ++ply) {
            this.killerBetaMoves[index].set(ply, null);
         }
      }

      for(index = 0; index < this.killerBestMoves.length; ++index) {
         for(ply = 0; ply < this.killerBestMoves[index].size(); ++ply) {
            this.killerBestMoves[index].set(ply, null);
         }
      }

      for(index = 0; index < this.history.length; ++index) {
         Arrays.fill(this.history[index], 0);
      }

      this.searchStartTime = System.currentTimeMillis();
   }

   public final Move findBestMove() {
      String bookMoveName;
      Move bookMove;
      // The book is consulted only from the standard start position; its move name must map to a
      // generated move. A book move costs no search and no time, but still counts toward
      // movesPlayed.
      if (this.openBook && this.boards[0].isStandardStart && (bookMoveName = this.openingBook.pickBookMove(this.boards[0].moveHistory)) != null && (bookMove = this.moveGenerators[0].findMoveByName(bookMoveName, false)) != null) {
         ++this.movesPlayed;
         return bookMove;
      }

      this.thinking = true;
      this.prepareSearch();
      Main.logMessage("turn: " + (this.boards[0].getMoveCount() / 2 + 1) + ".", true, false);
      this.searching = true;
      if ((this.levelMode & 1) > 0) {
         if (this.puzzleMode) {
            int timeForPuzzle = this.levelTime - this.timeSpent;
            Main.logMessage("timeForPuzzle = " + timeForPuzzle, true, false);
         } else {
            Main.logMessage("timeLeft = " + this.getRemainingTime(), true, false);
         }
      }

      Main.logMessage("ply  score  time     nodes  pv", true, false);
      // Without iterative deepening the level's depth is searched at once.
      int depth = this.iterativeDeepening ? 1 : this.levelDepth;
      int bestScore = this.searchRoot(depth, -30000, 30000);
      this.logDepthInfo(depth, bestScore);
      this.updateHistory(bestScore);
      // With iterative deepening on, a depth-1 score of -30000 means there is no legal move, or
      // every move is mated, so null is returned.
      if (bestScore <= -30000) {
         this.searching = false;
         return null;
      } else {
         this.previousBestMoves = this.bestMoves;
         this.previousBestScores = this.bestMoveScores;
         // With iterative deepening on, time checks are off for depth 1, so there is always a
         // finished result to fall back on.
         this.timeCheckEnabled = true;

         while(true) {
            int nextDepth = depth + 1;
            boolean stop;
            // Puzzle mode stops once elapsed * 3 >= 2 * puzzleTime - elapsed, which is half the
            // puzzle time: with 60000 ms, 30000 elapsed gives 90000 >= 90000. Depths up to 3 are
            // never stopped here, though isTimeUp can still abort them.
            if ((this.levelMode & 2) > 0 && nextDepth > this.levelDepth) {
               stop = true;
            } else if ((this.levelMode & 1) > 0) {
               if (this.puzzleMode) {
                  int elapsed = (int)(System.currentTimeMillis() - this.searchStartTime);
                  int puzzleTime = this.levelTime - this.timeSpent;
                  stop = elapsed * 3 >= (puzzleTime << 1) - elapsed;
               } else if (nextDepth > 3) {
                  int budget = this.getTimeBudget();
                  int elapsed = (int)(System.currentTimeMillis() - this.searchStartTime);
                  int weightedElapsed = elapsed * 3;
                  if (weightedElapsed >= budget / 8) {
                     stop = true;
                  } else {
                     // Estimate of the moves still to be played with the remaining time
                     int expectedMoves = Math.max(10 + 3 * Math.min(this.boards[0].countPieces(0), this.boards[0].countPieces(1)), nextDepth);
                     if (this.timeMoves > 0) {
                        expectedMoves = Math.min(expectedMoves, this.timeMoves - this.movesPlayed % this.timeMoves);
                     }

                     int moveTime;
                     // The per-move time is capped at one eighth of the budget, the same share
                     // that stops deepening outright.
                     if ((moveTime = budget / expectedMoves + this.timeIncrement) > budget / 8) {
                        moveTime = budget / 8;
                     }

                     // Equivalent to elapsed >= moveTime / 2: with a budget of 120000, 34 expected
                     // moves and no increment, moveTime is 3529, so deepening stops at about 1765
                     // ms.
                     stop = weightedElapsed >= (moveTime << 1) - elapsed;
                  }
               } else {
                  stop = false;
               }
            } else {
               stop = false;
            }

            // Once either side's best score reaches ±30000, deeper iterations cannot change it, so
            // deepening ends.
            if (stop || bestScore >= 30000 || bestScore <= -30000) {
               break;
            }

            ++depth;
            int score = this.searchRoot(depth, -30000, 30000);
            this.logDepthInfo(depth, score);
            // A depth counts only when it finished without any stop and its score is above -30000;
            // otherwise the root lists of the last finished depth are restored and depth steps
            // back to it.
            if (score > -30000 && !this.anyThreadStopped()) {
               bestScore = score;
               this.updateHistory(bestScore);
               this.previousBestMoves = this.bestMoves;
               this.previousBestScores = this.bestMoveScores;
            } else {
               if (score <= -30000) {
                  Main.logMessage("Depth " + depth + " found hit checkmate but continue playing", true, false);
               } else {
                  Main.logMessage("Depth " + depth + " aborted", true, false);
               }

               this.bestMoves = this.previousBestMoves;
               this.bestMoveScores = this.previousBestScores;
               --depth;
               break;
            }
         }

         // Wall time of the whole search is charged to timeSpent and feeds the next getTimeBudget.
         int elapsed = (int)(System.currentTimeMillis() - this.searchStartTime);
         this.timeSpent += elapsed;
         ++this.movesPlayed;
         this.searching = false;
         // At depth 1 without quiescence, root moves that leave the king in check are dropped
         // before choosing.
         if (depth == 1 && !this.quiescenceSearch) {
            bestScore = this.pruneRootMoves();
         }

         return this.chooseBestMove(bestScore);
      }
   }

   /**
    * Runs only once a real search has set thinking and pondering is enabled; ponderActive makes
    * the node checks ignore the clock while the ponder thread searches.
    */
   public final void beginPondering() {
      if (this.thinking) {
         if (this.pondering) {
            this.ponderActive = true;
            this.ponderThread.startSearch();
         }
      }
   }

   /**
    * If the ponder thread is busy, it is told to stop and the caller blocks on ponderLock until
    * resumePondering notifies it.
    */
   public final void waitForPondering() {
      if (this.pondering) {
         if (this.ponderThread.getSearchState() != 0) {
            synchronized(this.ponderLock) {
               this.ponderThread.stopSearch();
               this.ponderActive = false;

               try {
                  this.ponderLock.wait();
               } catch (Exception e) {
                  Main.logException(e);
               }
            }
         }
      }
   }

   public final void resumePondering() {
      synchronized(this.ponderLock) {
         this.ponderLock.notify();
      }
   }

   public final Move[] getBestMoves() {
      // Emptied first so a book move, which leaves the list untouched, can be told apart.
      this.finalBestMoves = new Move[0];
      Move bestMove = this.findBestMove();
      // A book move returns before the best moves are chosen, so it is the whole list.
      return this.finalBestMoves.length == 0 && bestMove != null ? new Move[] {bestMove} : this.finalBestMoves;
   }

   /**
    * Iterative deepening for analysis; callers run prepareSearch first. Depth 1 always finishes
    * untimed. With limitDepth the clock stays off and the loop runs to maxDepth, and a maxDepth of
    * 1 or less stops after depth 1. Otherwise time checks and analysisMode cap each later depth at
    * one second.
    */
   private int searchToDepth(boolean limitDepth, int maxDepth) {
      Main.logMessage(Integer.toString(this.boards[0].getMoveCount() / 2 + 1) + ".", true, false);
      this.searching = true;
      int depth = 1;
      int bestScore;
      if ((bestScore = this.searchRoot(1, -30000, 30000)) <= -30000) {
         this.searching = false;
         return bestScore;
      } else {
         this.previousBestMoves = this.bestMoves;
         this.previousBestScores = this.bestMoveScores;
         if (!limitDepth) {
            this.timeCheckEnabled = true;
         }

         this.analysisMode = true;

         // Also ends once the score reaches ±30000, since deeper search cannot change it.
         while((!limitDepth || depth < maxDepth) && bestScore < 30000 && bestScore > -30000) {
            Main.logMessage("Depth " + depth + " done  Time passed " + (int)(System.currentTimeMillis() - this.searchStartTime) + "ms", true, false);
            ++depth;
            int score;
            if ((score = this.searchRoot(depth, -30000, 30000)) > -30000 && !this.anyThreadStopped()) {
               bestScore = score;
               this.previousBestMoves = this.bestMoves;
               this.previousBestScores = this.bestMoveScores;
            } else {
               if (score <= -30000) {
                  Main.logMessage("Depth " + depth + " found his checkmate", true, false);
               } else {
                  Main.logMessage("Depth " + depth + " aborted", true, false);
               }

               this.bestMoves = this.previousBestMoves;
               this.bestMoveScores = this.previousBestScores;
               --depth;
               break;
            }
         }

         // Time checks are switched back on and analysisMode off whichever way the loop ended;
         // lastDepth keeps the last finished depth for the callers.
         this.timeCheckEnabled = true;
         this.analysisMode = false;
         this.searching = false;
         this.lastDepth = depth;
         int elapsed = (int)(System.currentTimeMillis() - this.searchStartTime);
         Main.logMessage("depth = " + depth + " time(ms) = " + elapsed, true, false);
         Main.logMessage("bestMoveValue = " + Evaluator.formatScore(bestScore), true, false);
         return bestScore;
      }
   }

   /**
    * Returns null when playerMove ties for the best score, otherwise the best moves and, when
    * detailed, scores and lines for them. The player's move is played on all boards and searched
    * one ply shallower than the first analysis, and the score is negated back to the mover's view.
    */
   public final String analyse(Move playerMove, boolean detailed) {
      String text = new String();
      this.prepareSearch();
      int bestScore = this.searchToDepth(false, 0);
      boolean listed = false;
      String bestList = new String();

      int index;
      for(index = 0; index < this.bestMoves.length; ++index) {
         if (this.bestMoveScores[index] == bestScore) {
            if (playerMove != null && this.bestMoves[index].isSameMove(playerMove)) {
               return null;
            }

            if (listed) {
               bestList = bestList + ", " + this.bestMoves[index].toString();
            } else {
               listed = true;
               bestList = bestList + this.bestMoves[index].toString();
            }
         }
      }

      // Kept before the player's-move search replaces bestMoves and lastDepth.
      Move[] rootMoves = this.bestMoves;
      int[] rootScores = this.bestMoveScores;
      int depth = this.lastDepth;
      if (detailed) {
         text = text + "Current position score: " + Evaluator.formatScore(this.evaluators[0].evaluateFullWindow(0));
         text = text + "\nCurrent position after " + depth + " move(s) score: " + Evaluator.formatScore(bestScore);
         if (playerMove != null) {
            for(index = 0; index < this.boards.length; ++index) {
               this.boards[index].makeMove(playerMove);
            }

            this.prepareSearch();
            int playerScore = -this.searchToDepth(true, this.lastDepth - 1);

            for(index = 0; index < this.boards.length; ++index) {
               this.boards[index].unmakeMove();
            }

            text = text + "\nYour move " + playerMove.toString() + " (score: " + Evaluator.formatScore(playerScore) + ")";
         }

         text = text + "\n\nBest move(s) are:\n";
      }

      text = text + bestList;
      if (detailed) {
         text = text + " (score: " + Evaluator.formatScore(bestScore) + ")";
         text = text + "\n\nGame path(s) could be:\n";

         for(index = 0; index < rootMoves.length; ++index) {
            if (rootScores[index] == bestScore) {
               text = text + this.getLine(rootMoves[index], depth) + "\n";
            }
         }

         text = text + "\nQuick analyse depth = " + depth;
      }

      return text;
   }

   /**
    * A single time-limited analysis search, reporting the depth reached and the best score.
    */
   public final String getAnalysisSummary() {
      this.prepareSearch();
      int bestScore = this.searchToDepth(false, 0);
      return "Current position after " + this.lastDepth + " move(s) score: " + Evaluator.formatScore(bestScore);
   }

   /**
    * True when the full-window static evaluation of board 0 is at least 100.
    */
   public final boolean isWinningPosition() {
      return this.evaluators[0].evaluateFullWindow(0) >= 100;
   }
}
