/*
 * Five piece image set constants: two classic and three 3D sizes.
 */
package app.chess.ui;

public enum PieceImageSet{
	
	PIECES_CLASSIC1,
	PIECES_CLASSIC2,
	PIECES_3D_SMALL,
	PIECES_3D_MEDIUM,
	PIECES_3D_BIG;
}
