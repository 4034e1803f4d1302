package chess;

import app.chess.model.Board;
import app.chess.model.HashEntry;
import app.chess.model.Move;
import main.Game;
import main.Main;

import java.util.Arrays;
import java.util.Random;

/**
 * Board representation and move making.
 */
public final class ChessBoard extends Board {

	/**
	 * Direction vectors for each piece type
	 */
	public static final int[] knightDx = { 2, 2, -2, -2, -1, 1, -1, 1 };
	public static final int[] knightDy = { -1, 1, -1, 1, 2, 2, -2, -2 };
	public static final int[] kingDx = { -1, 0, 1, -1, 1, -1, 0, 1 };
	public static final int[] kingDy = { -1, -1, -1, 0, 0, 1, 1, 1 };
	public static final int[] rookDx = { -1, 1, 0, 0 };
	public static final int[] rookDy = { 0, 0, -1, 1 };
	public static final int[] bishopDx = { -1, -1, 1, 1 };
	public static final int[] bishopDy = { -1, 1, -1, 1 };
	public static final int[] queenDx = { -1, 1, 0, 0, -1, -1, 1, 1 };
	public static final int[] queenDy = { 0, 0, -1, 1, -1, 1, -1, 1 };

	/**
	 * Piece board representation. The first 4 bits are the piece type The
	 * 5th and 6th represent color with 10 = white and 01 = black
	 */
	byte[] board = new byte[64];

	/**
	 * Keeps track of the number of pawns on each file for each color
	 */
	int[][] pawnsPerFile = new int[2][8];

	/**
	 * Arrays for draw detection by repetition
	 * 
	 */
	private byte[] scratchCounts = new byte[64];
	private byte[] scratchBoard = new byte[64];

	private PositionEvaluator tables;

	/**
	 * Create a new board
	 */
	public ChessBoard(PositionEvaluator tables, Game game, boolean log) {
		super(game);
		this.tables = tables;

		// Init Zobrist keys
		if (zobristPieces == null) {
			zobristPieces = new long[2][6][64];
			Random r;
			(r = new Random()).setSeed(0x123456789ABCDEF1L);
			for (int i = 0; i < zobristPieces.length; i++) {
				for (int j = 0; j < zobristPieces[i].length; j++) {
					for (int k = 0; k < zobristPieces[i][j].length; k++)
						zobristPieces[i][j][k] = r.nextLong();
				}
			}
			sideKeys = new long[2];
			castlingKeys = new long[16];
			enPassantKeys = new long[8];

			for (int i = 0; i < sideKeys.length; i++)
				sideKeys[i] = r.nextLong();
			for (int i = 0; i < castlingKeys.length; i++)
				castlingKeys[i] = r.nextLong();
			for (int i = 0; i < enPassantKeys.length; i++)
				enPassantKeys[i] = r.nextLong();
		}

		// Init the board
		setupStartPosition(log);
	}

	//
	// Attack detection
	//

	/**
	 * Scan for a piece that attacks along a direction
	 * 
	 * @param enemyColor color of the attacker
	 * @param x        file to start from
	 * @param y        rank to start from
	 * @param dx       direction in file
	 * @param dy       direction in rank
	 * 
	 * @return type of the first attacker, 0 on none
	 */
	private int scanRay(int enemyColor, int x, int y, int dx, int dy) {
		// Stops at the first occupied square; a piece of either color blocks the ray beyond it.
		while (true) {
			x += dx;
			y += dy;
			if ((x < 0) || (y < 0) || (x >= 8) || (y >= 8))
				return 0;
			int square = (y << 3) + x;
			if (board[square] == 0)
				continue;
			// Color bits are 0x10 for white and 0x20 for black; an own piece blocks and returns 0.
			if ((board[square] & 0x30) == enemyColor)
				return board[square] & 0x0F;
			else
				return 0;
		}
	}

	/**
	 * Check if a square is attacked by the opponent
	 * 
	 * @param square Square to check
	 * @return flag True if attacked
	 */
	@Override
	public final boolean isAttacked(int square) {
		// Generate the color of the opponent
		int enemyColor = (sideToMove == 0 ? 0x20 : 0x10);

		// Get the file and rank
		int xf = square & 7;
		int yf = square >> 3;

		for (int i = 0; i < 4; i++) {
			int type = scanRay(enemyColor, xf, yf, rookDx[i], rookDy[i]);
			if ((type == 4) || (type == 5))
				return true;
		}
		for (int i = 0; i < 4; i++) {
			int type = scanRay(enemyColor, xf, yf, bishopDx[i], bishopDy[i]);
			if ((type == 3) || (type == 5))
				return true;
		}

		for (int i = 0; i < 8; i++) {
			int x = xf + knightDx[i];
			int y = yf + knightDy[i];
			if ((x >= 0) && (y >= 0) && (x < 8) && (y < 8) && (board[(y << 3) + x] == ((enemyColor) | 2)))
				return true;
		}

		if (sideToMove == 0) {
			// It could be a pawn
			if (yf + 1 < 8) {
				// For white, black pawns attack from one rank up: +7 is up-left and +9 is
				// up-right; the file checks stop wrap-around to the next rank.
				if (xf - 1 >= 0 && board[square + 7] == (0x20 | 1))
					return true;
				else if (xf + 1 < 8 && board[square + 9] == (0x20 | 1))
					return true;
			}
		} else {
			// It could be a pawn
			if (yf - 1 >= 0) {
				// For black, white pawns attack from one rank down: -9 is down-left and -7 is
				// down-right.
				if (xf - 1 >= 0 && board[square - 9] == (0x10 | 1))
					return true;
				else if (xf + 1 < 8 && board[square - 7] == (0x10 | 1))
					return true;
			}
		}

		// Check if attacked by the king
		int kx = kingSquares[this.opponent] & 7;
		int ky = kingSquares[this.opponent] >> 3;
		if (Math.abs(xf - kx) <= 1 && Math.abs(yf - ky) <= 1)
			return true;

		return false;
	}

	/**
	 * Check if a king of the current player is in check
	 * 
	 * @return flag True if in check, otherwise false
	 */
	@Override
	public final boolean isCheckAfter(HashEntry lastEntry) {
		// Check if last move was made by playing a dummy move
		if (lastEntry == null) {
			return isAttacked(kingSquares[sideToMove]);
		}

		// A castling move also moves the rook, so do a full attack test
		Move m = lastEntry.move;
		if (((board[m.toSquare] & 0xF) == 6) && (Math.abs(m.toSquare - m.fromSquare) == 2)) {
			return isAttacked(kingSquares[sideToMove]);
		}

		// Get the from and to fields of the move
		int sourceX = m.fromSquare & 7, sourceY = m.fromSquare >> 3;
		int destX = m.toSquare & 7, destY = m.toSquare >> 3;

		// Special case: en passant. The captured pawn is removed from another square,
		// so do a full attack test.
		byte movedPiece;
		if (((movedPiece = board[m.toSquare]) & 0x0F) == 1) {
			// lastEntry.enPassantFile holds the en passant file saved before the move; a pawn landing on
			// that file at the en passant rank made an en passant capture.
			if ((((movedPiece & 0x30) == 0x10) && (destY == 5) && (lastEntry.enPassantFile == destX))
					|| (((movedPiece & 0x30) == 0x20) && (destY == 2) && (lastEntry.enPassantFile == destX)))
				return isAttacked(kingSquares[sideToMove]);
		}

		// Trace along each of the ray directions, find a king of the current player
		int enemyColor = (sideToMove == 0) ? 0x20 : 0x10;
		int px = kingSquares[sideToMove] & 7, py = kingSquares[sideToMove] >> 3;

		// Get the direction from the king to the source and destination
		int sourceDirection = -1, destinationDirection = -1;
		for (int i = 0; i < 2; i++) {
			int xf = i == 0 ? sourceX : destX;
			int yf = i == 0 ? sourceY : destY;

			// Get the direction
			int direction = -1;
			// Directions from the king: 0 to 3 are diagonals, 4 and 5 are along the file, 6 and 7
			// along the rank, -1 means no line.
			if (Math.abs(xf - px) == Math.abs(yf - py)) {
				if (xf < px)
					direction = yf < py ? 0 : 1;
				else
					direction = yf < py ? 2 : 3;
			} else if (xf == px) {
				direction = yf < py ? 4 : 5;
			} else if (yf == py) {
				direction = xf < px ? 6 : 7;
			}

			// Check if it's a direction where an attack could occur
			if (i == 0)
				sourceDirection = direction;
			else
				destinationDirection = direction;
		}

		// Only the rays through the vacated or the occupied square are scanned; a quiet non-king
		// move cannot open any other slider line.
		for (int i = 0; i < 8; i++) {
			int type = -1;
			switch (i) {
			case 0:
				if (sourceDirection != 0 && destinationDirection != 0)
					break;
				type = scanRay(enemyColor, px, py, -1, -1);
				if ((type == 3) || (type == 5))
					return true;
				break;
			case 1:
				if (sourceDirection != 1 && destinationDirection != 1)
					break;
				type = scanRay(enemyColor, px, py, -1, 1);
				if ((type == 3) || (type == 5))
					return true;
				break;
			case 2:
				if (sourceDirection != 2 && destinationDirection != 2)
					break;
				type = scanRay(enemyColor, px, py, 1, -1);
				if ((type == 3) || (type == 5))
					return true;
				break;
			case 3:
				if (sourceDirection != 3 && destinationDirection != 3)
					break;
				type = scanRay(enemyColor, px, py, 1, 1);
				if ((type == 3) || (type == 5))
					return true;
				break;
			case 4:
				if (sourceDirection != 4 && destinationDirection != 4)
					break;
				type = scanRay(enemyColor, px, py, 0, -1);
				if ((type == 4) || (type == 5))
					return true;
				break;
			case 5:
				if (sourceDirection != 5 && destinationDirection != 5)
					break;
				type = scanRay(enemyColor, px, py, 0, 1);
				if ((type == 4) || (type == 5))
					return true;
				break;
			case 6:
				if (sourceDirection != 6 && destinationDirection != 6)
					break;
				type = scanRay(enemyColor, px, py, -1, 0);
				if ((type == 4) || (type == 5))
					return true;
				break;
			case 7:
				if (sourceDirection != 7 && destinationDirection != 7)
					break;
				type = scanRay(enemyColor, px, py, 1, 0);
				if ((type == 4) || (type == 5))
					return true;
				break;
			}
		}

		for (int i = 0; i < 8; i++) {
			int x = px + knightDx[i];
			int y = py + knightDy[i];
			if ((x >= 0) && (y >= 0) && (x < 8) && (y < 8) && (board[(y << 3) + x] == ((enemyColor) | 2)))
				return true;
		}

		if (sideToMove == 0) {
			// It could be a pawn
			if (py + 1 < 8) {
				if (px - 1 >= 0 && board[kingSquares[0] + 7] == (0x20 | 1))
					return true;
				else if (px + 1 < 8 && board[kingSquares[0] + 9] == (0x20 | 1))
					return true;
			}
		} else {
			// It could be a pawn
			if (py - 1 >= 0) {
				if (px - 1 >= 0 && board[kingSquares[1] - 9] == (0x10 | 1))
					return true;
				else if (px + 1 < 8 && board[kingSquares[1] - 7] == (0x10 | 1))
					return true;
			}
		}

		// Check if attacked by the king
		int kx = kingSquares[this.opponent] & 7;
		int ky = kingSquares[this.opponent] >> 3;
		if (Math.abs(px - kx) <= 1 && Math.abs(py - ky) <= 1)
			return true;

		return false;
	}

	/**
	 * Check if a move, once made, leaves the mover's own king attacked
	 * 
	 * @param inCheck If true, test all attacks on the king
	 * @param move Move to check
	 * 
	 * @return flag True if the mover's king is attacked after the move
	 */
	@Override
	public final boolean isIllegal(boolean inCheck, Move move) {
		switchSide();
		chess.Move m = (chess.Move) move;

		int kingSquare = kingSquares[sideToMove];
		// After switchSide the opponent is the side to move, so kingSquare[sideToMove] is the king
		// that may be in check. When inCheck is false, only a discovered check through the source square
		// is tested, unless the move lands on the king square or a pawn lands on the en passant
		// file (an en passant capture also vacates the captured pawn's square).
		boolean check = inCheck ? isAttacked(kingSquare)
				: m.toSquare == kingSquare || (board[m.toSquare] & 0xF) == 1
						&& (m.toSquare & 7) == getLastMove().enPassantFile ? isAttacked(kingSquare)
						: checkQuickly(kingSquare, m.fromSquare);
		// Restores the side to move; every path through this method must switch back.
		switchSide();
		return check;
	}

	/**
	 * Check if vacating a square opens a line from a slider to the king
	 * 
	 * @param kingSquare Square of the king
	 * @param from Square the moving piece left
	 * 
	 * @return flag True if a slider attacks the king through that square
	 */
	private boolean checkQuickly(int kingSquare, int from) {
		int enemyColor = (sideToMove == 0 ? 0x20 : 0x10);
		int kx = kingSquare & 7, ky = kingSquare >> 3;
		int fx = from & 7, fy = from >> 3;

		// Equal file and rank distances put the square on a diagonal of the king; otherwise only a
		// shared file or rank can hold a slider line.
		if (Math.abs(fx - kx) == Math.abs(fy - ky)) {
			int type;
			if (fx < kx)
				type = fy < ky ? scanRay(enemyColor, kx, ky, -1, -1) : scanRay(enemyColor, kx, ky, -1, 1);
			else
				type = fy < ky ? scanRay(enemyColor, kx, ky, 1, -1) : scanRay(enemyColor, kx, ky, 1, 1);
			return (type == 3) || (type == 5);
		}

		int type = 0;
		if (fx == kx)
			type = fy < ky ? scanRay(enemyColor, kx, ky, 0, -1) : scanRay(enemyColor, kx, ky, 0, 1);
		else if (fy == ky)
			type = fx < kx ? scanRay(enemyColor, kx, ky, -1, 0) : scanRay(enemyColor, kx, ky, 1, 0);
		return (type == 4) || (type == 5);
	}

	// Piece-square score of a piece, kings always score zero
	private int tableScore(int color, int pieceType, int square) {
		if ((pieceType & 0xF) == 6)
			return 0;
		return tables.positionTables[color][pieceType & 0xF][square];
	}

	@Override
	public final void setEnPassantFile(int file) {
		if (enPassantFile >= 0)
			hash ^= enPassantKeys[enPassantFile];

		// Set the en passant file
		enPassantFile = file;

		if (enPassantFile >= 0)
			hash ^= enPassantKeys[enPassantFile];

		// Update the repetition table
		Arrays.fill(repetitionTable, (byte) 0);
		// Clears the repetition history, because positions before the en passant file was set
		// cannot repeat the current one.
		repetitionTable[(int) hash & (repetitionTable.length - 1)] = 1;

		// Update the static eval hash key
		fen = toFen();
	}

	@Override
	public final int getEnPassantFile() {
		return enPassantFile;
	}

	/**
	 * Update information of the board after a move has been made
	 * 
	 * @param move The move to perform
	 */
	@Override
	public final HashEntry makeMove(Move move) {
		chess.Move m = (chess.Move) move;

		// Store the undo information
		HashEntry entry = new HashEntry(m, enPassantFile, castlingRights, halfMoveClock, quietMoves, hash);
		moveHistory.add(entry);

		// Get the piece at the source location
		byte piece = board[m.fromSquare];

		// Reset the en passant stuff
		if (enPassantFile >= 0) {
			hash ^= enPassantKeys[enPassantFile];
			enPassantFile = -1;
		}

		// Remove the piece from its source square
		positionScore[sideToMove] -= tableScore(sideToMove, piece, m.fromSquare);
		hash ^= zobristPieces[sideToMove][(piece & 0xF) - 1][m.fromSquare];
		if (board[m.toSquare] > 0)
			hash ^= zobristPieces[(board[m.toSquare] & 0x30) >> 5][(board[m.toSquare] & 0xF) - 1][m.toSquare];

		// Replace the current piece with the new piece
		if (m.promotionPiece > 0) {
			if (m.capturedPiece > 0) {
				material[opponent] -= pieceValues[m.capturedPiece & 0xF];
				positionScore[opponent] -= tableScore(opponent, m.capturedPiece, m.toSquare);
			}
			board[m.toSquare] = m.promotionPiece;
			board[m.fromSquare] = 0;
			// The promoted piece's value is added minus 1; unmakeMove subtracts the same amount, so
			// both must change together.
			material[sideToMove] += pieceValues[m.promotionPiece & 0xF] - 1;
			positionScore[sideToMove] += tableScore(sideToMove, m.promotionPiece, m.toSquare);
			hash ^= zobristPieces[sideToMove][(m.promotionPiece & 0xF) - 1][m.toSquare];
			if (sideToMove == 0) {
				pawnCount[0]--;
				pawnsPerFile[0][m.fromSquare & 7]--;
			} else {
				pawnCount[1]--;
				pawnsPerFile[1][m.fromSquare & 7]--;
			}
			halfMoveClock = 0;
			quietMoves = 0;
			irreversibleMoveMade();
			switchSide();

			// Add one to the repetition counter
			repetitionTable[(int) hash & (repetitionTable.length - 1)]++;
			return entry;
		}

		// Now check for special moves
		switch (piece & 0x0F) {
		case 1:
			// Pawn moves reset the fifty move counter
			halfMoveClock = -1;
			quietMoves = -1;

			int fromX = m.fromSquare & 7, fromY = m.fromSquare >> 3, toX = m.toSquare & 7, toY = m.toSquare >> 3;

			// Check the en passant move
			if ((fromX != toX) && (board[m.toSquare] == 0)) {
				// Destination piece must be set to empty
				int capturedSquare = (fromY << 3) + toX;
				material[opponent] -= pieceValues[m.capturedPiece & 0xF];
				positionScore[opponent] -= tableScore(opponent, m.capturedPiece, capturedSquare);
				positionScore[sideToMove] += tableScore(sideToMove, piece, m.toSquare);
				hash ^= zobristPieces[opponent][0][capturedSquare];

				// Also adjust the pawn count and the pawns per file
				if (m.capturedPiece == (0x10 | 1)) {
					pawnCount[0]--;
					pawnsPerFile[0][toX]--;
					pawnsPerFile[1][toX]++;
					pawnsPerFile[1][fromX]--;
				} else if (m.capturedPiece == (0x20 | 1)) {
					pawnCount[1]--;
					pawnsPerFile[1][toX]--;
					pawnsPerFile[0][toX]++;
					pawnsPerFile[0][fromX]--;
				}
				board[capturedSquare] = 0;
				board[m.toSquare] = board[m.fromSquare];
				board[m.fromSquare] = 0;
				hash ^= zobristPieces[sideToMove][0][m.toSquare];
				halfMoveClock = 0;
				quietMoves = 0;
				irreversibleMoveMade();
				switchSide();

				// Add one to the repetition counter
				repetitionTable[(int) hash & (repetitionTable.length - 1)]++;
				return entry;
			}

			// Check the creation of a new en passant file
			if ((toX == fromX) && (Math.abs(toY - fromY) == 2)) {
				// Check for an opponent pawn to either side
				int enemyPawn = piece == (0x10 | 1) ? (0x20 | 1) : (0x10 | 1);
				if (((toX > 0) && (board[(toY << 3) + toX - 1] == enemyPawn)) || ((toX < 7) && (board[(toY << 3) + toX + 1] == enemyPawn))) {
					enPassantFile = toX;
					hash ^= enPassantKeys[enPassantFile];
				}
			}
			break;

		case 6:
			// Basically we handle 2 special cases, 2 Castling moves
			if (piece == (0x10 | 6)) {
				kingSquares[0] = m.toSquare;
				// The castling key is hashed out before rights change and hashed in after, so the
				// hash stays consistent whether or not the rights actually changed.
				hash ^= castlingKeys[castlingRights];
				castlingRights &= ~1;
				castlingRights &= ~2;
				hash ^= castlingKeys[castlingRights];

				if ((m.fromSquare == 4) && (m.toSquare == 6)) {
					// Castling move for kingside
					whiteCastled = true;
					positionScore[0] += tableScore(0, 6, 6);
					positionScore[0] -= tableScore(0, 4, 7);
					positionScore[0] += tableScore(0, 4, 5);
					hash ^= zobristPieces[0][3][7];
					board[4] = 0;
					board[5] = 0x10 | 4;
					board[6] = 0x10 | 6;
					board[7] = 0;
					hash ^= zobristPieces[0][3][5];
					hash ^= zobristPieces[0][5][6];

					halfMoveClock++;
					if (halfMoveClock >= 100) {
						drawn = true;
						drawReason = 2;
					}
					quietMoves = 0;

					switchSide();

					// Add one to the repetition counter
					repetitionTable[(int) hash & (repetitionTable.length - 1)]++;
					return entry;
				} else if ((m.fromSquare == 4) && (m.toSquare == 2)) {
					// Castling move for queenside
					whiteCastled = true;
					positionScore[0] += tableScore(0, 6, 2);
					positionScore[0] -= tableScore(0, 4, 0);
					positionScore[0] += tableScore(0, 4, 3);
					hash ^= zobristPieces[0][3][0];
					board[0] = 0;
					board[2] = 0x10 | 6;
					board[3] = 0x10 | 4;
					board[4] = 0;
					hash ^= zobristPieces[0][5][2];
					hash ^= zobristPieces[0][3][3];

					halfMoveClock++;
					if (halfMoveClock >= 100) {
						drawn = true;
						drawReason = 2;
					}
					quietMoves = 0;
					switchSide();

					// Add one to the repetition counter
					repetitionTable[(int) hash & (repetitionTable.length - 1)]++;
					return entry;
				}
			} else if (piece == (0x20 | 6)) {
				kingSquares[1] = m.toSquare;
				hash ^= castlingKeys[castlingRights];
				castlingRights &= ~4;
				castlingRights &= ~8;
				hash ^= castlingKeys[castlingRights];

				if ((m.fromSquare == 60) && (m.toSquare == 62)) {
					// Castling move for kingside
					blackCastled = true;
					// 38 is 0x20 | 6, the black king; tableScore returns 0 for kings, so this line
					// and its counterparts add nothing to the score.
					positionScore[1] += tableScore(1, 38, 62);
					positionScore[1] -= tableScore(1, 0x20 | 4, 63);
					positionScore[1] += tableScore(1, 0x20 | 4, 61);
					hash ^= zobristPieces[1][3][63];
					board[60] = 0;
					board[61] = 0x20 | 4;
					board[62] = 0x20 | 6;
					board[63] = 0;
					hash ^= zobristPieces[1][3][61];
					hash ^= zobristPieces[1][5][62];

					halfMoveClock++;
					if (halfMoveClock >= 100) {
						drawn = true;
						drawReason = 2;
					}
					quietMoves = 0;
					switchSide();

					// Add one to the repetition counter
					repetitionTable[(int) hash & (repetitionTable.length - 1)]++;
					return entry;
				} else if ((m.fromSquare == 60) && (m.toSquare == 58)) {
					// Castling move for queenside
					blackCastled = true;
					positionScore[1] += tableScore(1, 38, 58);
					positionScore[1] -= tableScore(1, 0x20 | 4, 56);
					positionScore[1] += tableScore(1, 0x20 | 4, 59);
					hash ^= zobristPieces[1][3][56];
					board[56] = 0;
					board[58] = 0x20 | 6;
					board[59] = 0x20 | 4;
					board[60] = 0;
					hash ^= zobristPieces[1][5][58];
					hash ^= zobristPieces[1][3][59];

					halfMoveClock++;
					if (halfMoveClock >= 100) {
						drawn = true;
						drawReason = 2;
					}
					quietMoves = 0;
					switchSide();

					// Add one to the repetition counter
					repetitionTable[(int) hash & (repetitionTable.length - 1)]++;
					return entry;
				}
			}
			break;
		case 4:
			// A rook moved, check to remove castling rights
			int oldRights = castlingRights;
			if (m.fromSquare == 0)
				castlingRights &= ~2;
			if (m.fromSquare == 7)
				castlingRights &= ~1;
			if (m.fromSquare == 56)
				castlingRights &= ~8;
			if (m.fromSquare == 63)
				castlingRights &= ~4;

			// We took some castling rights, update the hash key and reset quiet move
			if (oldRights != castlingRights) {
				hash ^= castlingKeys[oldRights];
				hash ^= castlingKeys[castlingRights];
				quietMoves = 0;
			}
			break;
		}

		// Add the piece at its destination square
		positionScore[sideToMove] += tableScore(sideToMove, piece, m.toSquare);

		// Remove the captured piece
		if (m.capturedPiece > 0) {
			material[opponent] -= pieceValues[m.capturedPiece & 0xF];
			positionScore[opponent] -= tableScore(opponent, m.capturedPiece, m.toSquare);
		}

		// Update the pawn counts and the pawns per file
		if (m.capturedPiece > 0) {
			if (m.capturedPiece == (0x10 | 1)) {
				pawnCount[0]--;
				pawnsPerFile[0][m.toSquare & 7]--;
			} else if (m.capturedPiece == (0x20 | 1)) {
				pawnCount[1]--;
				pawnsPerFile[1][m.toSquare & 7]--;
			}

			// A capturing pawn changes its file
			if (piece == (0x20 | 1)) // Black, Pawns
			{
				pawnsPerFile[1][m.fromSquare & 7]--;
				pawnsPerFile[1][m.toSquare & 7]++;
			} else if (piece == (0x10 | 1)) {
				pawnsPerFile[0][m.fromSquare & 7]--;
				pawnsPerFile[0][m.toSquare & 7]++;
			}
			halfMoveClock = 0;
			quietMoves = 0;
			irreversibleMoveMade();
		} else {
			halfMoveClock++;

			if (halfMoveClock >= 100) {
				drawn = true;
				drawReason = 2;
			} else
				quietMoves++;
		}

		board[m.toSquare] = board[m.fromSquare];
		board[m.fromSquare] = 0;
		hash ^= zobristPieces[sideToMove][(board[m.toSquare] & 0xF) - 1][m.toSquare];

		switchSide();

		// Add one to the repetition counter
		repetitionTable[(int) hash & (repetitionTable.length - 1)]++;

		// A capture resets the quiet run, so no earlier position can repeat the current one.
		if ((m.capturedPiece != 0) || drawn)
			return entry;

		// Fewer than 8 quiet plies cannot contain two earlier repeats of this position with the
		// same side to move, so the costly walk is skipped.
		if (quietMoves >= 8 && repetitionTable[(int) hash & (repetitionTable.length - 1)] >= 3) {
			Arrays.fill(scratchCounts, (byte) 0);
			System.arraycopy(board, 0, scratchBoard, 0, board.length);

			int lastSide = sideToMove;
			int matchingPlies = 0;
			int unbalancedSquares = 0;
			// Walk back through the quiet moves and look for the same position
			for (int j = moveHistory.size(); --j >= moveHistory.size() - quietMoves;) {
				HashEntry previous = (HashEntry) moveHistory.get(j);
				Move pm = previous.move;

				// scratchCounts tracks net piece flow per square while unwinding; unbalancedSquares counts
				// squares whose flow is nonzero, so unbalancedSquares == 0 means every piece is back where it
				// was.
				scratchCounts[pm.fromSquare]++;
				if (scratchCounts[pm.fromSquare] == 0)
					unbalancedSquares--;
				else
					unbalancedSquares++;
				scratchCounts[pm.toSquare]--;
				if (scratchCounts[pm.toSquare] == 0)
					unbalancedSquares--;
				else
					unbalancedSquares++;
				// Unwinding a move on the scratch copy; a capture would end the quiet run, so the
				// vacated square is always empty here.
				scratchBoard[pm.fromSquare] = scratchBoard[pm.toSquare];
				scratchBoard[pm.toSquare] = 0;

				lastSide = (lastSide == 0) ? 1 : 0;

				// The position counts as repeated only when the same side is to move, the en
				// passant file matches, and the full board is identical; the hash hit above only
				// filters candidates.
				if (unbalancedSquares == 0 && lastSide == sideToMove)
					if (previous.enPassantFile == enPassantFile)
						if (Arrays.equals(board, scratchBoard))
							if (++matchingPlies == 2) {
								drawn = true;
								drawReason = 3;
								break;
							}
			}
		}

		return entry;
	}

	/**
	 * Undo the last move, also restores move information
	 */
	@Override
	public final void unmakeMove() {
		// Throws if no move has been made, since the undo stack is empty.
		HashEntry entry = (HashEntry) moveHistory.get(moveHistory.size() - 1);

		Move m = entry.move;
		moveHistory.remove(moveHistory.size() - 1);

		// Update the repetition table
		repetitionTable[(int) hash & (repetitionTable.length - 1)]--;
		switchSide();

		// Update the hash key, side to move is handled in the piece movement
		hash = entry.key;
		enPassantFile = entry.enPassantFile;
		castlingRights = entry.castlingRights;
		halfMoveClock = entry.halfMoveClock;
		quietMoves = entry.quietMoves;
		drawn = false;

		// Get the moved piece
		int piece = board[m.toSquare];

		// Unmake the move on the board
		// Check if their was a promotion
		if (m.promotionPiece > 0)
			piece = 1 | (m.promotionPiece & 0x30);

		// Update the position score
		positionScore[sideToMove] += tableScore(sideToMove, piece, m.fromSquare);

		if (m.promotionPiece > 0) {
			if (m.capturedPiece > 0) {
				material[opponent] += pieceValues[m.capturedPiece & 0xF];
				positionScore[opponent] += tableScore(opponent, m.capturedPiece, m.toSquare);
			}

			board[m.fromSquare] = (byte) (1 | (m.promotionPiece & 0x30));
			board[m.toSquare] = m.capturedPiece;
			// See assignment above
			material[sideToMove] -= pieceValues[m.promotionPiece & 0xF] - 1;
			positionScore[sideToMove] -= tableScore(sideToMove, m.promotionPiece, m.toSquare);
			if (sideToMove == 0) {
				pawnCount[0]++;
				pawnsPerFile[0][m.fromSquare & 7]++;
			} else {
				pawnCount[1]++;
				pawnsPerFile[1][m.fromSquare & 7]++;
			}
			return;
		}

		// Now check for special moves
		switch (piece & 0x0F) {
		case 1:
			// Check if the move was actually an en passant move
			int fromX = m.fromSquare & 7, fromY = m.fromSquare >> 3, toX = m.toSquare & 7, toY = m.toSquare >> 3;
			int color = piece & 0x30;

			// Put the pawn taken en passant back
			if (((color == 0x10) && (toY == 5) && (entry.enPassantFile == toX)) || ((color == 0x20) && (toY == 2) && (entry.enPassantFile == toX))) {
				int capturedSquare = (fromY << 3) + toX;
				board[capturedSquare] = m.capturedPiece;
				board[m.fromSquare] = board[m.toSquare];
				board[m.toSquare] = 0;
				material[opponent] += pieceValues[m.capturedPiece & 0xF];
				positionScore[opponent] += tableScore(opponent, m.capturedPiece, capturedSquare);
				positionScore[sideToMove] -= tableScore(sideToMove, piece, m.toSquare);

				// Also adjust the pawn count and the pawns per file
				if (m.capturedPiece == (0x10 | 1)) {
					pawnCount[0]++;
					pawnsPerFile[0][toX]++;
					pawnsPerFile[1][toX]--;
					pawnsPerFile[1][fromX]++;
				} else if (m.capturedPiece == (0x20 | 1)) {
					pawnCount[1]++;
					pawnsPerFile[1][toX]++;
					pawnsPerFile[0][toX]--;
					pawnsPerFile[0][fromX]++;
				}
				return;
			}
			break;
		case 6:
			if (piece == (0x10 | 6)) {
				kingSquares[0] = m.fromSquare;

				// Basically we handle 2 special cases, 2 Castling moves
				if ((m.fromSquare == 4) && (m.toSquare == 6)) {
					// Castling move for kingside
					whiteCastled = false;
					positionScore[0] -= tableScore(0, 6, 6);
					positionScore[0] += tableScore(0, 4, 7);
					positionScore[0] -= tableScore(0, 4, 5);
					board[4] = 0x10 | 6;
					board[5] = 0;
					board[6] = 0;
					board[7] = 0x10 | 4;
					return;
				} else if ((m.fromSquare == 4) && (m.toSquare == 2)) {
					// Castling move for queenside
					whiteCastled = false;
					positionScore[0] -= tableScore(0, 6, 2);
					positionScore[0] += tableScore(0, 4, 0);
					positionScore[0] -= tableScore(0, 4, 3);
					board[0] = 0x10 | 4;
					board[2] = 0;
					board[3] = 0;
					board[4] = 0x10 | 6;
					return;
				}
			} else if (piece == (0x20 | 6)) {
				kingSquares[1] = m.fromSquare;

				// Basically we handle 2 special cases, 2 Castling moves
				if ((m.fromSquare == 60) && (m.toSquare == 62)) {
					// Castling move for kingside
					blackCastled = false;
					positionScore[1] -= tableScore(1, 38, 62);
					positionScore[1] += tableScore(1, 0x20 | 4, 63);
					positionScore[1] -= tableScore(1, 0x20 | 4, 61);
					board[60] = 0x20 | 6;
					board[61] = 0;
					board[62] = 0;
					board[63] = 0x20 | 4;
					return;
				} else if ((m.fromSquare == 60) && (m.toSquare == 58)) {
					// Castling move for queenside
					blackCastled = false;
					positionScore[1] -= tableScore(1, 38, 58);
					positionScore[1] += tableScore(1, 0x20 | 4, 56);
					positionScore[1] -= tableScore(1, 0x20 | 4, 59);
					board[56] = 0x20 | 4;
					board[58] = 0;
					board[59] = 0;
					board[60] = 0x20 | 6;
					return;
				}
			}
			break;
		}

		// Standard move
		board[m.fromSquare] = board[m.toSquare];
		// Restores the captured piece, or 0 for a quiet move.
		board[m.toSquare] = m.capturedPiece;

		// Update the position
		positionScore[sideToMove] -= tableScore(sideToMove, piece, m.toSquare);
		if (m.capturedPiece > 0) {
			material[opponent] += pieceValues[m.capturedPiece & 0xF];
			positionScore[opponent] += tableScore(opponent, m.capturedPiece, m.toSquare);
			if (m.capturedPiece == (0x10 | 1)) {
				pawnCount[0]++;
				pawnsPerFile[0][m.toSquare & 7]++;
			} else if (m.capturedPiece == (0x20 | 1)) {
				pawnCount[1]++;
				pawnsPerFile[1][m.toSquare & 7]++;
			}

			// Also adjust the pawns per file
			if (piece == (0x20 | 1)) {
				pawnsPerFile[1][m.fromSquare & 7]++;
				pawnsPerFile[1][m.toSquare & 7]--;
			} else if (piece == (0x10 | 1)) {
				pawnsPerFile[0][m.fromSquare & 7]++;
				pawnsPerFile[0][m.toSquare & 7]--;
			}
		}
	}

	/**
	 * Count the number of pieces on the board
	 * 
	 * @return total Number of pieces the side has on the board
	 */
	@Override
	public final int countPieces(int side) {
		int total = 0;

		for (int i = 0; i < board.length; i++)
			if (board[i] != 0 && ((board[i] & 0x30) >> 5) == side)
				total++;

		return total;
	}

	/**
	 * Reset the board to the default setup
	 */
	@Override
	public final void clearBoard(boolean log) {
		super.clearBoard(log);

		// Reset the board
		for (int i = 0; i < 64; i++)
			board[i] = 0;

		// Calc a new position key
		hash = 0;
		hash ^= sideKeys[sideToMove];
		hash ^= castlingKeys[castlingRights];

		// Reset the pawn information
		for (int i = 0; i < 8; i++) {
			pawnsPerFile[0][i] = 0;
			pawnsPerFile[1][i] = 0;
		}
	}

	/**
	 * Find the symbol of the corresponding piece
	 * 
	 * @param x X-location on the board of the square to check
	 * @param y Y-location on the board of the square to check
	 * 
	 * @return c Character with the algebraic symbol of the square
	 */
	@Override
	public final char getPiece(int x, int y) {
		switch (board[(y << 3) + x]) {
		case (0x20 | 0x01):
			return 'p';
		case (0x10 | 0x01):
			return 'P';
		case (0x20 | 0x02):
			return 'n';
		case (0x10 | 0x02):
			return 'N';
		case (0x20 | 0x03):
			return 'b';
		case (0x10 | 0x03):
			return 'B';
		case (0x20 | 0x04):
			return 'r';
		case (0x10 | 0x04):
			return 'R';
		case (0x20 | 0x05):
			return 'q';
		case (0x10 | 0x05):
			return 'Q';
		case (0x20 | 0x06):
			return 'k';
		case (0x10 | 0x06):
			return 'K';
		default:
			return '.';
		}
	}

	/**
	 * Set a field to a piece on the board. Also updates information accordingly
	 * 
	 * @param x X-location on the board of the square to check
	 * @param y Y-location on the board of the square to check
	 * @param c Character indicating what piece to place
	 */
	@Override
	public final void setPiece(int x, int y, char c, boolean log) {
		// Square index = rank * 8 + file; for example e2 (x 4, y 1) is 12. An unknown character
		// leaves piece at 0 and clears the square.
		int square = (y << 3) + x, piece = 0;

		// Check what char we were given
		switch (c) {
		case 'p':
			piece = (0x20) | 0x1;
			break;
		case 'P':
			piece = (0x10) | 0x1;
			break;
		case 'n':
			piece = (0x20) | 0x2;
			break;
		case 'N':
			piece = (0x10) | 0x2;
			break;
		case 'b':
			piece = (0x20) | 0x3;
			break;
		case 'B':
			piece = (0x10) | 0x3;
			break;
		case 'r':
			piece = (0x20) | 0x4;
			break;
		case 'R':
			piece = (0x10) | 0x4;
			break;
		case 'q':
			piece = (0x20) | 0x5;
			break;
		case 'Q':
			piece = (0x10) | 0x5;
			break;
		case 'k':
			piece = (0x20) | 0x6;
			break;
		case 'K':
			piece = (0x10) | 0x6;
			break;
		case '.':
			piece = 0;
			break;
		}

		// Check if the piece was a king, update so move generation becomes quicker
		if (piece == (0x10 | 0x06))
			kingSquares[0] = square;
		else if (piece == (0x20 | 0x06))
			kingSquares[1] = square;

		// Update the pawns per file
		if (board[square] == (0x10 | 0x01))
			pawnsPerFile[0][x]--;
		else if (board[square] == (0x20 | 0x01))
			pawnsPerFile[1][x]--;
		if (piece == (0x10 | 0x01))
			pawnsPerFile[0][x]++;
		else if (piece == (0x20 | 0x01))
			pawnsPerFile[1][x]++;

		// The old piece is hashed out and the new one hashed in before the board is overwritten,
		// because both use the current board value.
		if (board[square] > 0)
			hash ^= zobristPieces[(board[square] & 0x30) >> 5][(board[square] & 0xF) - 1][square];
		if (piece > 0)
			hash ^= zobristPieces[(piece & 0x30) >> 5][(piece & 0xF) - 1][square];

		// Undo point values we previously added
		if ((board[square] > 0) && ((board[square] & 0xF) != 6)) {
			if ((board[square] & 0x30) == (0x10)) {
				material[0] -= pieceValues[board[square] & 0x0F];
				positionScore[0] -= tableScore(0, board[square], square);
			} else {
				material[1] -= pieceValues[board[square] & 0x0F];
				positionScore[1] -= tableScore(1, board[square], square);
			}

			if (board[square] == (0x10 | 0x01))
				pawnCount[0]--;
			if (board[square] == (0x20 | 0x01))
				pawnCount[1]--;
		}

		board[square] = (byte) (piece);

		// Add values for the new piece
		if (piece > 0) {
			if ((piece & 0x30) == (0x10)) {
				material[0] += pieceValues[piece & 0x0F];
				positionScore[0] += tableScore(0, piece, square);
			} else {
				material[1] += pieceValues[piece & 0x0F];
				positionScore[1] += tableScore(1, piece, square);
			}

			if (piece == (0x10 | 0x01))
				pawnCount[0]++;
			if (piece == (0x20 | 0x01))
				pawnCount[1]++;
		}

		// Clear the move history
		plyOffset += moveHistory.size();
		moveHistory.clear();
		isStandardStart = false;

		// Update the static eval hash key
		fen = toFen();

		// Update the repetition table
		Arrays.fill(repetitionTable, (byte) 0);
		repetitionTable[(int) hash & (repetitionTable.length - 1)]++;

		if (log) {
			// Echoes the edit in coordinate form, for example x 4 and y 1 gives "setfield e 2".
			Main.logMessage("setfield " + (char) (((byte) x) + 'a') + " " + (char) (((byte) y) + '1') + " " + c, false,
					false);
			Main.logMessage("", false, false);
		}
	}

	/**
	 * Print the current board and relevant information to the screen
	 */
	@Override
	public final void printBoard() {
		for (int y = 7; y >= 0; y--) {
			Main.print("" + (y + 1) + " ");
			for (int x = 0; x < 8; x++) {
				switch (board[(y << 3) + x]) {
				case 0:
					Main.print(".");
					break;
				case (0x10 | 0x01):
					Main.print("P"); // White pawn
					break;
				case (0x10 | 0x02):
					Main.print("N"); // White knight
					break;
				case (0x10 | 0x03):
					Main.print("B"); // White bishop
					break;
				case (0x10 | 0x04):
					Main.print("R"); // White rook
					break;
				case (0x10 | 0x05):
					Main.print("Q"); // White queen
					break;
				case (0x10 | 0x06):
					Main.print("K"); // White king
					break;
				case (0x20 | 0x01):
					Main.print("p"); // Black pawn
					break;
				case (0x20 | 0x02):
					Main.print("n"); // Black knight
					break;
				case (0x20 | 0x03):
					Main.print("b"); // Black bishop
					break;
				case (0x20 | 0x04):
					Main.print("r"); // Black rook
					break;
				case (0x20 | 0x05):
					Main.print("q"); // Black queen
					break;
				case (0x20 | 0x06):
					Main.print("k"); // Black king
					break;
				}
				Main.print(" ");
			}
			Main.log("", false);
		}
		Main.log("  a b c d e f g h", false);

		// Print the relevant information
		Main.log("p" + (sideToMove == 0 ? 'W' : 'B') + " e" + (enPassantFile + 1) + " cf" + castlingRights + " w"
				+ material[0] + " b" + material[1], false);
		Main.log("50m" + halfMoveClock + " 3r" + quietMoves + " h" + moveHistory.size(), false);
		Main.log("hashCode " + hash, false);
		if (drawn)
			Main.log("DRAW", false);
	}
}
