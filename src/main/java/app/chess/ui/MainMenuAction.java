/*
 * Seven main menu actions, from NEW_GAME through EXIT_GAME, carrying no data.
 */
package app.chess.ui;

enum MainMenuAction{
	
	NEW_GAME,
	LOAD_GAME,
	LOAD_REPLAY,
	ANALYSE_GAME,
	SAVE_GAME,
	EDIT_BOARD,
	EXIT_GAME;
}
