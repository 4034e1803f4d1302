/*
 * Six pieces per colour, white then black; COUNT's ordinal equals twelve.
 */
package app.chess.ui;

enum PieceType{
	WHITE_PAWN,
	WHITE_ROOK,
	WHITE_KNIGHT,
	WHITE_BISHOP,
	WHITE_QUEN,
	WHITE_KING,
	
	BLACK_PAWN,
	BLACK_ROOK,
	BLACK_KNIGHT,
	BLACK_BISHOP,
	BLACK_QUEN,
	BLACK_KING,
	
	COUNT;
}
