/*
 * Four play actions, from TAKE_BACK to GAME_INFO, with no data.
 */
package app.chess.ui;

enum PlayAction{
	
	TAKE_BACK,
	HINT,
	MOVES_AVALIBLE,
	GAME_INFO;
}
