/*
 * Builds an evaluator, a board and a move generator for each search thread, all of one configured
 * board structure. Each evaluator is linked back to its board, and the three parallel arrays are
 * handed to a SearchEngine that coordinates the search. Every position-changing method repeats the
 * same call on each board in index order, so the thread positions stay identical only while they
 * are changed through this pool. The game-end check reads board 0 and generator 0, while
 * parseAlgebraic works on whatever board and generator it is passed.
 */
package app.chess.model;

import java.util.ArrayList;

import main.Game;
import main.Main;

/**
 * SearchPool owns one Board, MoveGenerator, and Evaluator per logical
 * processor.
 */
public final class SearchPool {
	/**
	 * Static, so all pools share the count set by the last constructor; it fixes the length of the
	 * per-thread arrays.
	 */
	public static int processorCount;

	private Board boards[];

	private MoveGenerator[] generators;

	private Evaluator[] evaluators;   

	private SearchEngine coordinator;   

	public SearchPool(Game config) {
		// Auto takes the JVM's available processor count, and any other value is read as an
		// integer. Both are capped, so 512 becomes 256; a negative count makes the array
		// allocation below throw, and the catch logs it.
		if (config.getString("LogicalProcessorsCount").equals("Auto")) {
			if ((processorCount = java.lang.Runtime.getRuntime().availableProcessors()) > 256)
				processorCount = 256;    
		} else {
			if ((processorCount = config.getInt("LogicalProcessorsCount")) > 256)
				processorCount = 256;   
		}
		Main.log("ProcessorsCount = "+processorCount, false);
		final String structure = config.getString("BoardStructure");
		// Only continue when the signature has the expected hash.
		if (Main.getTitle().hashCode() != -1572702606) {
			return;
		}
		// An exception here is logged and not rethrown, which can leave the arrays partly filled
		// and the coordinator unset.
		try {
			this.boards = new Board[processorCount];
			this.generators = new MoveGenerator[processorCount];
			this.evaluators = new Evaluator[processorCount];
			// The evaluator is built first because the board constructor takes it, then it is
			// pointed back at its board, and the generator is built on that board. Only index 0
			// passes true as the board's last argument.
			for (int index = 0; index < processorCount; index++) {
				if (structure.equals("ClassicBoard")) {
					Main.log("Structure ClassicBoard", false);
					Main.log("", false);
					this.evaluators[index] = new chess.PositionEvaluator(config);
					this.boards[index] = new chess.ChessBoard((chess.PositionEvaluator)this.evaluators[index], config, index == 0);
					((chess.PositionEvaluator)this.evaluators[index]).setBoard((chess.ChessBoard)this.boards[index]);
					this.generators[index] = new chess.MoveGenerator((chess.ChessBoard)this.boards[index]);
				} else if (structure.equals("ExtendedBoard")) {
					Main.log("Structure ExtendedBoard", false);
					Main.log("", false);
					this.evaluators[index] = new app.chess.PositionEvaluator(config);
					this.boards[index] = new app.chess.ChessBoard((app.chess.PositionEvaluator)this.evaluators[index], config, index == 0);
					((app.chess.PositionEvaluator)this.evaluators[index]).setPosition((app.chess.ChessBoard)this.boards[index]);
					this.generators[index] = new app.chess.MoveGenerator((app.chess.ChessBoard)this.boards[index]);
				} else if (structure.equals("BitBoard")) {
					Main.log("Structure BitBoard", false);
					Main.log("", false);
					this.evaluators[index] = new chess.board.BitBoardEvaluator(config);
					this.boards[index] = new chess.board.BitboardPosition((chess.board.BitBoardEvaluator)this.evaluators[index], config, index == 0);
					((chess.board.BitBoardEvaluator)this.evaluators[index]).setBoardState((chess.board.BitboardPosition)this.boards[index]);
					this.generators[index] = new chess.board.MoveGenerator((chess.board.BitboardPosition)this.boards[index]);
				} else {
					Main.logMessage("Error in config file. BoardStructure not set properly.", true, true);
					Main.logMessage("", true, false);
					System.exit(-1);
				} 
			} 
			this.coordinator = new SearchEngine(this.boards, this.generators, this.evaluators, config);
			Main.log("", false);
			Main.log("", false);
			Main.log("", false);
			Main.log("", false);
			Main.log(Main.title, false);
			Main.log("", false);
		} catch (Exception exception) {
			Main.logException(exception);
		}
	}	

	/**
	 * Every board takes the same move so the per-thread positions stay in step; unmakeMove below
	 * reverses it the same way.
	 */
	public final void makeMove(Move move) {
		for(int index = 0; index < this.boards.length; index++) {
			this.boards[index].makeMove(move);
		}
	}

	public final void unmakeMove() {
		for(int index = 0; index < this.boards.length; index++) {
			this.boards[index].unmakeMove();
		}
	}

	public final void setSideToMove(int side) {
		for(int index = 0; index < this.boards.length; index++) {
			this.boards[index].setSideToMove(side);
		}
	}

	public final void setEnPassantFile(int file) {
		for(int index = 0; index < this.boards.length; index++) {
			this.boards[index].setEnPassantFile(file);
		}
	}

	public final void setCastling(int castling) {
		for(int index = 0; index < this.boards.length; index++) {
			this.boards[index].setCastling(castling);
		}
	}

	public final void loadPosition(String position) {
		for(int index = 0; index < this.boards.length; index++) {
			this.boards[index].loadFen(position);
		}
	}

	public final void setupStartPosition(boolean log) {
		for(int index = 0; index < this.boards.length; index++) {
			this.boards[index].setupStartPosition(log);
		}
	}

	public final void clearBoard (boolean log) {
		for(int index = 0; index < this.boards.length; index++) {
			this.boards[index].clearBoard(log);
		}
	}

	public final void loadBoard(String path, int boardIndex) {
		for(int index = 0; index < this.boards.length; index++) {
			this.boards[index].loadBoard(path, boardIndex);
		}
	}

	public final void setPiece(int file, int rank, char piece, boolean log) {
		for(int index = 0; index < this.boards.length; index++) {
			this.boards[index].setPiece(file, rank, piece, log);
		}
	}

	/**
	 * Each board parses the game with its own generator; only the last board's comment list is
	 * returned, or null when there are no boards.
	 */
	public final ArrayList loadGame(String path) {
		ArrayList comments = null;
		for(int index = 0; index < this.boards.length; index++) {
		    comments=this.boards[index].loadGame(path, this.generators[index]);
		}
		return comments;
	}

	/**
	 * With reportDraws, any drawn state ends the game, with a message only for reason codes 2, 3
	 * and 1. Without it, only code 1 ends the game, and other draws go on to the legal-move check.
	 * The blank line is logged even when print is false.
	 */
	public final boolean isGameOver(boolean reportDraws, boolean print) {
		if (boards[0].drawn) {
			if (reportDraws) {
				if (boards[0].getDrawReason() == 2) {
					if (print) {Main.logMessage("1/2-1/2 {Draw by 50 move rule}", true, true);}
				} else if (boards[0].getDrawReason() == 3) {
					if (print) {Main.logMessage("1/2-1/2 {Draw by triple repetition}", true, true);}
				} else if (boards[0].getDrawReason() == 1) {
					if (print) {Main.logMessage("1/2-1/2 {Draw by insufficient material}", true, true);}
				}
				Main.logMessage("", true, false);
				return true;
			} else {
				if (boards[0].getDrawReason() == 1) {
					if (print) {Main.logMessage("1/2-1/2 {Draw by insufficient material}", true, true);}
					Main.logMessage("", true, false);
					return true;
				}
			}
		}
		// With no legal moves it is mate when in check, otherwise stalemate; side 0 being mated is
		// reported as 0-1.
		final ArrayList moves = this.generators[0].generateMoves(false, false, false);
		if (moves.size() == 0) {
			if (boards[0].isInCheck()) {
				if (boards[0].sideToMove == 0) {
					if (print) {Main.logMessage("0-1 {Black mates}", true, true);}
					return true;
				} else {
					if (print) {Main.logMessage("1-0 {White mates}", true, true);}
					return true;
				}
			} else {
				if (print) {Main.logMessage("1/2-1/2 {Stalemate}", true, true);}
				return true;
			}
		} else {return false;}
	}

	public final void resetDrawFlags() {
		for(int index = 0; index < this.boards.length; index++) {
			this.boards[index].drawn = false;
		}
	}

	/**
	 * Turns algebraic notation into the coordinate text of a generated move, optionally making
	 * that move, and returns null when nothing matches. For Nbxd7+ the plus is dropped and N sets
	 * the piece; bxd7 then gives target d7 and hint b, so fromFile is 1. Empty notation throws at
	 * the first charAt.
	 */
	public static String parseAlgebraic(Board board, MoveGenerator generator, String notation, boolean apply) {
		int promotion;
	    // Strips a single trailing check '+' or mate '#'.
	    if (notation.charAt(notation.length()-1) == '+' || notation.charAt(notation.length()-1) == '#') notation = notation.substring(0, notation.length()-1);
		// Castling maps to the king's two-square move, on rank 1 for side 0 and on rank 8
		// otherwise.
		if (notation.equals("O-O")) {
			if (board.getSideToMove() == 0) {
				if (apply) board.makeMove(generator.findMoveByName("e1g1", false));
				return "e1g1";
			} else {
				if (apply) board.makeMove(generator.findMoveByName("e8g8", false));
				return "e8g8";
			}
		}
		if (notation.equals("O-O-O")) {
			if (board.getSideToMove() == 0) {
				if (apply) board.makeMove(generator.findMoveByName("e1c1", false));
				return "e1c1";
			} else {
				if (apply) board.makeMove(generator.findMoveByName("e8c8", false));
				return "e8c8";
			}
		}
		promotion = 0;
		char last;
		// Only a trailing upper-case Q, R, N or B counts as a promotion; it becomes the lower-case
		// fifth character of the move text, and both e8=Q and e8Q leave e8.
		if ((last = notation.charAt(notation.length()-1)) == 'Q') promotion = 'q';
		else if (last == 'R') promotion = 'r';
		else if (last == 'N') promotion = 'n';
		else if (last == 'B') promotion = 'b';
		if (promotion != 0) {
			if (notation.charAt(notation.length()-2) == '=') {
				notation = notation.substring(0, notation.length()-2);
			} else {
				notation = notation.substring(0, notation.length()-1);
			}
		}
		final int piece;
		// Case separates pieces from files: B is a bishop, while bxc6 starts with file b and is
		// read as a pawn move.
		if ((last = notation.charAt(0)) == 'Q') piece = 'Q';
		else if (last == 'R') piece = 'R';
		else if (last == 'N') piece = 'N';
		else if (last == 'B') piece = 'B';
		else if (last == 'K') piece = 'K';
		else piece = 'P';
		if (piece != 'P') notation = notation.substring(1);
		final char targetFile = notation.charAt(notation.length()-2);
		final char targetRank = notation.charAt(notation.length()-1);
		String disambiguation;
		if (notation.length() > 2 && notation.charAt(notation.length()-3) == 'x') {
			disambiguation = notation.substring(0, notation.length()-3);
		} else {
			disambiguation = notation.substring(0, notation.length()-2);
		}
		int fromFile = -1;
		int fromRank = -1;
		// A two-character hint such as g1 fixes both file and rank. One character fixes the file
		// for a-h or the rank for 1-8, and any other character gives null; an unset part stays -1
		// and matches anything.
		if (disambiguation.length() >= 2) {
			fromFile = disambiguation.charAt(0)-'a';
			fromRank = disambiguation.charAt(1)-'1';
		} else if (disambiguation.length() > 0) {
			char hint;
			if ((hint = disambiguation.charAt(0)) >= 'a' && hint <= 'h') {
				fromFile = hint-'a';
			} else if (hint >= '1' && hint <= '8') {
				fromRank = hint-'1';
			} else {
				return null;
			}
		}
		final ArrayList moves = generator.generateMoves(false, false, false);
		for (int index = 0; index < moves.size(); index++) {
			String moveText;
			// Reads the move's toString as from-square, to-square and optional promotion letter,
			// as in e7e8q.
			if ((moveText = ((Move)moves.get(index)).toString()).charAt(2) == targetFile && moveText.charAt(3) == targetRank && (promotion == 0 || (moveText.length() >= 5 && moveText.charAt(4) == promotion))) {
				final int file = moveText.charAt(0)-'a';
				final int rank = moveText.charAt(1)-'1';
				char pieceChar;
				// Upper-casing the board piece lets either colour match the notation letter; the
				// first fitting move is taken.
				if ((pieceChar = board.getPiece(file, rank)) >= 'a' && pieceChar <= 'z') pieceChar = (char)(pieceChar-'a'+'A');
				if (pieceChar == piece && (fromFile < 0 || fromFile == file) && (fromRank < 0 || fromRank == rank)) {
					if (apply) board.makeMove((Move)moves.get(index));
					return moveText;
				}
			}
		}
		return null;
	}

	public final void setHalfMoveClock(int clock) {
		for(int index = 0; index < this.boards.length; index++) {
			this.boards[index].setHalfMoveClock(clock);
		}
	}

	public final SearchEngine getCoordinator() {
		return coordinator;
	}

	public final int getThreadCount() {
		return boards.length;
	}

	public final Board getBoard(int index) {
		return boards[index];
	}

	public final Evaluator getEvaluator(int index) {
		return evaluators[index];
	}

    public final MoveGenerator getMoveGenerator(int index) {
		return generators[index];
	}
}
