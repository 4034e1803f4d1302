package app.chess.model;

import main.Main;

/**
 * IterativeSearch is a background worker (extends java.lang.Thread) that
 * performs iterative deepening on the root position, parking itself between
 * searches until it is started again.
 */
public final class IterativeSearch extends Thread {
   /** Control state of the search thread. */
   private int state = 0;

   private boolean running;

   private SearchEngine searcher;

   public final synchronized int getSearchState() {
      return this.state;
   }

   private synchronized void setState(final int state) {
      this.state = state;
   }

   IterativeSearch(SearchEngine searcher) {
      this.searcher = searcher;
   }

   public final void run() {
      this.running = true;
      while (this.running) {
         // Parks under the monitor until startSearch sets state 2. Pondering is resumed and the
         // state reset to idle before every park, unless a start came while the last search ended.
         synchronized (this) {
            this.searcher.resumePondering();   
            if (getSearchState() != 2)
               setState(0);
            while (getSearchState() != 2) {
               try {
                  wait();
               } catch (Exception exception) {
                  Main.logException(exception);
               } 
            }
            // Checked after waking so the thread can exit without starting a search; running is
            // never cleared within this class.
            if (!this.running)
               return; 
         } 
         this.searcher.prepareSearch();
         int depth;
         // Each pass deepens by one ply until stopSearch sets state 1; the search may also abort
         // through setAllStopped.
         for (depth = 1; getSearchState() == 2; depth++) {
            int score = this.searcher.searchRoot(depth, -30000, 30000);
            this.searcher.logDepthInfo(depth, -score);
            // Once a score reaches the ±30000 window bounds the result cannot change with more
            // depth, so deepening stops as after stopSearch.
            if (score >= 30000 || score <= -30000) {
               setState(1);
               break;   // Non è più necessario cercare
            }
         }
      }
   }   

   public final synchronized void startSearch() {
      setState(2);
      notify();
   }   

   public final synchronized void stopSearch() {
      setState(1);
      this.searcher.setAllStopped(true);
   }   
}
