/*
 * Declares three board style constants with no fields or behavior.
 */
package app.chess.ui;

public enum BoardStyle {
	
	BOARD_STONE,
	BOARD_WOODEN1,
	BOARD_WOODEN2;
	
}
