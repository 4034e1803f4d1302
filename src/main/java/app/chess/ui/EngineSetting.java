/*
 * Ten settings whose ordinals index the settings frame's combo arrays and fix its grid row order.
 */
package app.chess.ui;

enum EngineSetting {
	
	LEVEL_LIMIT,
	TIME_LIMIT,
	DEPTH_LIMIT,
	QUIESCENCE_SEARCH,
	PAWNS_ANALYSE,
	ADVANCE_ANALYSE,
	ALGO_MISTAKES,
	MAX_EVAL_RANDOM_VALUE,
	OPENING_BOOK,
	PROCESSORS_COUNT;
	
}
