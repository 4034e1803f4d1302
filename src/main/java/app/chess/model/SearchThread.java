/*
 * Searches one move of a parallel split. setJob loads a board, move list, move, window and depth,
 * and wake releases the thread. run then makes the move, scores it through the engine's alphaBeta,
 * unmakes it and passes the score to submitParallelResult. While that call returns true the loop
 * repeats with the current fields, which updateMove can replace. run holds this object's monitor
 * except inside wait(), so setJob, updateMove and wake called from other threads block until the
 * worker is parked.
 */
package app.chess.model;

import main.Main;

public final class SearchThread extends Thread {
   /** Unique index used to access this thread in the global array of search threads. */
   private int threadIndex;

   private SearchEngine searcher;

   /** Current position of the search tree. */
   private Board board;

   private Move move;

   private Move[] moves;

   private int moveIndex;

   private boolean usePv;

   private int ply;

   private int depth;

   private int alpha;

   private int beta;   

   private boolean inCheck;

   private boolean running;

   /**
    * Set by wake and cleared when a job ends; the wait loop re-checks it, so a spurious wakeup
    * does not start a search.
    */
   private boolean hasWork = false;

   SearchThread(int threadIndex, SearchEngine searcher) {
      this.threadIndex = threadIndex;
      this.searcher = searcher;
   }   

   /**
    * Call before wake, since run uses these fields as soon as hasWork is set.
    */
   public final synchronized void setJob(final Board board, final Move[] moves, final Move move, final int moveIndex, final boolean usePv, final int ply, final int depth, final int alpha, final int beta, final boolean inCheck) {
      this.board = board;
      this.moves = moves;
      this.move = move;
      this.moveIndex = moveIndex;
      this.usePv = usePv;
      this.ply = ply;
      this.depth = depth;
      this.alpha = alpha;
      this.beta = beta;
      this.inCheck = inCheck;
   }   

   /**
    * Replaces only the move, its index, the PV flag and alpha; board, moves, ply, depth and beta
    * stay as setJob left them.
    */
   public final synchronized void updateMove(Move move, int moveIndex, boolean usePv, int alpha) {
      this.move = move;
      this.moveIndex = moveIndex;
      this.usePv = usePv;
      this.alpha = alpha;
   }

   public final synchronized void wake() {
      this.hasWork = true;
      notify();
   }   

   public final void run() {
      synchronized (this) {
         this.running = true;
         boolean fullSearch = false;
         while (this.running) {
            while (this.hasWork) {
               boolean givesCheck = false;
               int score = 0;   
               // Every makeMove must be paired with the unmakeMove below, including on a drawn
               // position, or the shared board is left out of step.
               HashEntry entry = this.board.makeMove(this.move);
               if (this.board.drawn) {
                  score = 0;
               } else {
                  givesCheck = this.board.isCheckAfter(entry);
                  // Late move reduction applies only to quiet, non-PV moves that do not give check,
                  // are not made from check, have a zero ordering score and have depth above
                  // 1. These moves are searched two plies shallower with a null window.
                  if (this.searcher.isLmr() && !this.inCheck && this.depth>1 && !this.usePv && this.move.score == 0 && !givesCheck) {
                     // At the root the null window is two wide: with alpha 50 the root searches
                     // -51..-49, and deeper plies search -51..-50.
                     if (this.ply == 0) {
                        score = -this.searcher.alphaBeta(this.threadIndex, this.ply+1, Math.max(this.depth-2, 0), -this.alpha-1, -this.alpha+1, givesCheck, false, false, true);
                     } else {
                        score = -this.searcher.alphaBeta(this.threadIndex, this.ply+1, Math.max(this.depth-2, 0), -this.alpha-1, -this.alpha, givesCheck, false, false, true);
                     }
                     fullSearch = false;
                  } else {
                     fullSearch = true;
                  }
                  // A reduced search that beats alpha is repeated at full depth to confirm the
                  // score.
                  if (fullSearch || score>this.alpha) {
                     if (this.usePv) {
                        if (this.ply == 0) {
                           score = -this.searcher.alphaBeta(this.threadIndex, this.ply+1, this.depth-1, -this.beta, -this.alpha+1, givesCheck, false, false, false);
                        } else {
                           score = -this.searcher.alphaBeta(this.threadIndex, this.ply+1, this.depth-1, -this.beta, -this.alpha, givesCheck, false, false, false);
                        }
                     } else {
                        if (this.ply == 0) {
                           score = -this.searcher.alphaBeta(this.threadIndex, this.ply+1, this.depth-1, -this.alpha-1, -this.alpha+1, givesCheck, true, false, false);
                        } else {
                           score = -this.searcher.alphaBeta(this.threadIndex, this.ply+1, this.depth-1, -this.alpha-1, -this.alpha, givesCheck, true, false, false);
                        }
                        // A null-window score strictly between alpha and beta is searched again
                        // with a wider window from that score: alpha 10, beta 40 and score 20 give
                        // -40..-20.
                        if (score > this.alpha && score < this.beta) {
                           if (this.ply == 0) {
                              score = -this.searcher.alphaBeta(this.threadIndex, this.ply+1, this.depth-1, -this.beta, -score+1, givesCheck, false, false, false);
                           } else {
                              score = -this.searcher.alphaBeta(this.threadIndex, this.ply+1, this.depth-1, -this.beta, -score, givesCheck, false, false, false);
                           }
                        }
                     } 
                  }
               } 
               this.board.unmakeMove();
               // A false return ends the inner loop; true repeats it on whatever move updateMove
               // has set.
               if (!this.searcher.submitParallelResult(this.threadIndex, this.moves, this.move, this.moveIndex, this.ply, score))
                  this.hasWork = false; 
            } 
            this.hasWork = false;
            while (!this.hasWork) {
               try {
                  wait();
               } catch (Exception exception) {
                  Main.logException(exception);
               } 
            }
         }
      }
   }   
}
