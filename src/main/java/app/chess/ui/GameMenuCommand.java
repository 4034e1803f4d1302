/*
 * Five game menu commands as plain constants without fields or methods.
 */
package app.chess.ui;

enum GameMenuCommand{
	
	GAME_INFO,
	REVERSE_BOARD,
	HINT,
	SAVE_TO_THIS_POINT,
	EXIT;
}
