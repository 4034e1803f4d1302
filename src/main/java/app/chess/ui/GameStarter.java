/*
 * Creates the game controller from two search pools, then its window state, then an animation
 * thread tied to the board view as its timer.
 */
package app.chess.ui;

import app.chess.model.SearchPool;
import main.Main;

public final class GameStarter {
	
	private WindowState windowState;
	private AnimationThread animationThread;
	private GameController game;
	
	public final void startGame(SearchPool firstSide, SearchPool secondSide){
		try{
			game = new GameController(firstSide, secondSide);
			windowState = new WindowState(game);
			animationThread = new AnimationThread(windowState.getBoardView(), game);
			windowState.getBoardView().setTimer(animationThread);
			animationThread.start();
			
			// Runs on the calling thread after the animation thread has started; any exception
			// from setup or the loop is logged.
			game.runGameLoop();
		}
		catch(Exception ex){
			Main.log("Game User Interface: " + ex.toString(), true);
		}
	}
}
