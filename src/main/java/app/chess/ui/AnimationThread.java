package app.chess.ui;

import main.Main;

/**
 * Loop that advances the clock and animation, then repaints, about once every frameDelay ms.
 */
public final class AnimationThread extends Thread{
	
	private GameController game;
	private BoardView boardView;
	
	int frameDelay;
	int maxSleep;
	long lastTime;
	
	AnimationThread(BoardView boardView, GameController game){
		
		this.game = game;
		this.boardView = boardView;
	}
	
	/**
	 * Moves lastTime forward so the paused time is not counted as elapsed on the next tick.
	 */
	public final void pause(int millis){
		
		lastTime += millis;
		try{sleep(millis);}catch(Exception ex){}
	}
	
	@Override
	public final void run(){
		
		int elapsedTime;
		
		while(true){
			try{
				long currTime = System.currentTimeMillis();
				// lastTime starts at 0, so the first tick passes a very large elapsed time, cast
				// to int.
				elapsedTime = (int)(currTime - lastTime);
				lastTime = currTime;
				
				game.tickClock(elapsedTime);
				boardView.advanceAnimation(elapsedTime);
				boardView.repaint();
			}
			catch(Exception ex){
				Main.log("AnimationThread: " + ex.toString(), true);
			}
			
			try{
				// sleep in steps of at most maxSleep until the frame delay has passed
				int sleepTime;
				// With maxSleep at 0 or less, this loop does not advance.
				for(elapsedTime = (int)(System.currentTimeMillis() - lastTime); elapsedTime < frameDelay; elapsedTime += sleepTime){
					sleep(sleepTime = Math.min(maxSleep, frameDelay - elapsedTime));
				}
			}
			catch(Exception ex){
			}
		}
	}
}
