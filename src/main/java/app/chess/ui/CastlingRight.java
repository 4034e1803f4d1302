/*
 * Four constants, one per colour and castling direction, carrying no data.
 */
package app.chess.ui;

enum CastlingRight{
	
	WHITE_SHORT_CASTLE,
	WHITE_LONG_CASTLE,
	BLACK_SHORT_CASTLE,
	BLACK_LONG_CASTLE;
}
