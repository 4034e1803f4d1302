/*
 * Four game menu options, matching GameMenuCommand without HINT.
 */
package app.chess.ui;

enum GameMenuOption{
	
	GAME_INFO,
	REVERSE_BOARD,
	SAVE_TO_THIS_POINT,
	EXIT;
}
