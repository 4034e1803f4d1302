/*
 * Six player menu items covering sides, board reversal and two clocks.
 */
package app.chess.ui;

enum PlayerMenuItem{
	
	COMPUTER_PLAYS_WHITE,
	COMPUTER_PLAYS_BLACK,
	TWO_HUMANS,
	REVERSE_BOARD,
	HUMAN_1_CLOCK,
	HUMAN_2_CLOCK;
}
