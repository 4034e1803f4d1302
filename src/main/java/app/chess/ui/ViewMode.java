/*
 * Four view modes: game, board editing, replay and analysis.
 */
package app.chess.ui;

public enum ViewMode{
	
	GAME,
	EDIT_BOARD,
	REPLAY,
	ANALYSE;
}
