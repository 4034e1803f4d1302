/*
 * Turns text commands, already split into words, into actions on a shared search pool: position
 * setup, moves, engine settings, book tools and test runs. processCommand first tries
 * informational commands that leave the position alone, then waits for pondering to finish before
 * game commands, then handles exit and quit, and finally tries the first word as a move name.
 * After a move given as a command, unless force mode is on, the engine answers with its own move,
 * makes it and starts pondering. The board, move generator and evaluator all come from slot 0 of
 * the pool, and moves are made and unmade through the pool rather than on the board directly.
 */
package xboard;

import app.chess.model.Board;
import app.chess.model.Evaluator;
import app.chess.model.Move;
import app.chess.model.MoveGenerator;
import app.chess.model.OpeningBook;
import app.chess.model.SearchEngine;
import app.chess.model.SearchPool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

import main.Main;
import main.RunMode;

public final class CommandHandler {
	private SearchPool pool;
	private Evaluator scorer;
	private Board board;
	private MoveGenerator generator;
	private SearchEngine engine;
	/**
	 * Side the engine plays, copied from the side to move whenever the engine searches; setplayer
	 * maps 'w' to 0 and 'b' to 1. It chooses which flag pair is passed when a game is saved.
	 */
	private int engineSide;
	/**
	 * Set by "force" and cleared by "go"; while set, a move command is made on the board with no
	 * engine reply.
	 */
	private boolean forceMode;
	/**
	 * Nodes visited by runTreeTest. It is only incremented, so its value accumulates across
	 * treetest commands.
	 */
	private int nodeCount;

	/**
	 * Starts with engineSide 1 and caches the slot 0 board, generator and evaluator plus the
	 * pool's coordinator as the search engine.
	 */
	public CommandHandler(SearchPool pool) {
		engineSide = 1;
		this.pool = pool;

		board = this.pool.getBoard(0);
		generator = this.pool.getMoveGenerator(0);
		scorer = this.pool.getEvaluator(0);
		engine = this.pool.getCoordinator();
	}

	/**
	 * Calls the generator count times on the unchanged position and discards each list; a count of
	 * zero or less does nothing. The caller measures the elapsed time.
	 */
	private void runGeneratorTest(int count) {
		// measure the time it takes for the move generator to complete
		// a code loop isolated from any other part of the engine.
		for (var i = 0; i < count; ++i) {
			generator.generateMoves(false, true, false);
		}
	}

	/**
	 * Counts every node it visits, including the root, so depth 0 gives 1 and depth 1 gives 1 plus
	 * each child move that passes the legality and draw checks.
	 */
	private void runTreeTest(int level, int depth) {
		nodeCount++;
		if (depth > 0) {
			// Computed once for the current node, before any child move is made, and passed to
			// isIllegal for every child.
			boolean inCheck = board.isCheckAfter(board.getLastMove());
			var moves = generator.generateMoves(false, true, false);
			for (var i = 0; i < moves.size(); ++i) {
				var m = (Move) moves.get(i);
				// Each makeMove is paired with an unmakeMove, so the position is restored before
				// the next sibling move.
				pool.makeMove(m);
				// Recursion continues only when isIllegal returns false and both sides still have
				// mating material.
				if (!board.isIllegal(inCheck, m) && !board.isDraw()) {
					runTreeTest(level + 1, depth - 1);
				}
				pool.unmakeMove();
			}
		}
	}

	/**
	 * Solves each line of an EPD file with the engine and counts the hits; each numbered entry is
	 * also written to a file named epdtest in the working directory. Any exception, including one
	 * from a malformed line, ends the whole run in the catch below.
	 */
	private void runEpdTest(String epdFile) {
		BufferedWriter output = null;
		String[] epdOperators;
		try (BufferedReader input = new BufferedReader(new FileReader(epdFile))) {
			output = new BufferedWriter(new FileWriter("epdtest"));
			String position;
			long nodes = 0;
			int lineNum = 0;
			int pos = 0;
			int correct = 0;
			engine.setPuzzleMode(true);
			long startTime;
			long totalTime = 0L;
			while ((position = input.readLine()) != null) {
				lineNum++;
				// Only the text before the first ';' is used; its first four fields are the
				// position and its last field is the expected move.
				epdOperators = position.split(";");
				String entry = epdOperators[0];
				String[] epd = entry.split(" ");
				String bestMove = epd[epd.length - 1];
				// A trailing check sign and then a two-character promotion suffix are removed:
				// "e8=Q+" becomes "e8=Q" and then "e8".
				if (bestMove.charAt(bestMove.length() - 1) == '+') {
					bestMove = bestMove.substring(0, bestMove.length() - 1);
				}
				if (bestMove.charAt(bestMove.length() - 2) == '=') {
					bestMove = bestMove.substring(0, bestMove.length() - 2);
				}
				// Rebuilt with a trailing space, the same form the setboard command produces, and
				// loaded before the expected move is parsed against that position.
				String problem = epd[0] + " " + epd[1] + " " + epd[2] + " " + epd[3] + " ";
				pool.loadPosition(problem);
				// The expected move is converted to the string form that Move.toString gives, so
				// it can be compared with the engine's answers.
				String compare = SearchPool.parseAlgebraic(board, generator, bestMove, false);
				// Only the getBestMoves call is timed, not file reading or parsing.
				startTime = System.currentTimeMillis();
				Move[] moves = engine.getBestMoves();
				totalTime += System.currentTimeMillis() - startTime;
				nodes += engine.getNodeCount();
				engine.reduceTimeSpent();
				boolean found = false;
				String line = "" + lineNum + ". " + entry;
				output.write(line, 0, line.length());
				output.newLine();
				Main.log(line, false);
				for (var i = 0; i < moves.length; ++i) {
					if (moves[i].toString().equals(compare)) {
						found = true;
						break;
					}
				}
				// correct counts lines where the expected move is the only best move, and pos
				// counts lines where it is among them: [e4] adds to both, [e4, d4] only to pos.
				if (found) {
					if (moves.length == 1) {
						correct++;
						pos++;
					} else {
						pos++;
					}
				} else {
					Main.logMessage("Failed: " + entry + " my move: " + moves[0].toString(), true, false);
				}
			}
			// Integer division truncates, so 2500 ms prints as 2.
			System.out.println("Time (s) = " + (totalTime / 1000L));
			System.out.println("Nodes = " + nodes);
			engine.setPuzzleMode(false);
			output.close();
			Main.logMessage("Passed " + correct + "-" + pos + "/" + lineNum, true, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The reader is closed by the try. The writer is closed again here so that it is also
		// released when an exception skipped the close in the try block.
		if (output != null) {
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same parsing as runEpdTest, but it runs in depth mode and deepens from depth 1 until the
	 * expected move is among the best moves, or up to the level depth set before the test. The time
	 * and nodes recorded are those up to the depth where the move was found or the search stopped.
	 */
	private void runEpdTestFull(String epdFile) {
		BufferedWriter output = null;
		String[] epdOperators;

		try (BufferedReader input = new BufferedReader(new FileReader(epdFile))) {
			output = new BufferedWriter(new FileWriter("epdtest"));
			String position;
			long nodes = 0;
			int lineNum = 0;
			engine.setPuzzleMode(true);
			long startTime;
			long totalTime = 0L;
			// Read before the level mode changes; it caps the deepening for every problem.
			int maxDepth = engine.getLevelDepth();
			// Mode 2 is the one "levelmode depth" selects, so each search below is limited by the
			// depth set on the next lines.
			engine.setLevelMode(2);
			while ((position = input.readLine()) != null) {
				lineNum++;
				epdOperators = position.split(";");
				String entry = epdOperators[0];
				String[] epd = entry.split(" ");
				String bestMove = epd[epd.length - 1];
				if (bestMove.charAt(bestMove.length() - 1) == '+') {
					bestMove = bestMove.substring(0, bestMove.length() - 1);
				}
				if (bestMove.charAt(bestMove.length() - 2) == '=') {
					bestMove = bestMove.substring(0, bestMove.length() - 2);
				}
				String problem = epd[0] + " " + epd[1] + " " + epd[2] + " " + epd[3] + " ";
				pool.loadPosition(problem);
				String compare = SearchPool.parseAlgebraic(board, generator, bestMove, false);
				startTime = System.currentTimeMillis();
				int depth = 1;
				for (;;) {
					engine.setLevelDepth(depth);
					Move[] moves = engine.getBestMoves();
					boolean found = false;
					for (var i = 0; i < moves.length; ++i) {
						if (moves[i].toString().equals(compare)) {
							found = true;
							break;
						}
					}
					// depth is incremented before the test, so with maxDepth 3 the searches run at
					// depths 1, 2 and 3 and the loop stops after the third.
					if (++depth > maxDepth || found) {
						if (!found) {
							Main.logMessage("Failed: " + entry, true, false);
						}
						// startTime is set once per problem, so the time covers every depth
						// searched for it.
						totalTime += System.currentTimeMillis() - startTime;
						nodes += engine.getNodeCount();
						engine.reduceTimeSpent();
						String line = "" + lineNum + ". " + entry;
						output.write(line, 0, line.length());
						output.newLine();
						Main.log(line, false);
						break;
					}
				}
			}
			System.out.println("Time (s) = " + (totalTime / 1000L));
			System.out.println("Nodes = " + nodes);
			engine.setPuzzleMode(false);
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Closes the writer a second time so it is also released when an exception skipped the
		// close in the try block.
		if (output != null) {
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void printBoard() {
		board.printBoard();
		// An empty log line separates the diagram from the next output.
		Main.log("", false);
	}

	/**
	 * Handles commands that do not need pondering stopped. Returns true when handled and false for
	 * an unknown word, a missing argument or an exception, so processCommand goes on to other
	 * handlers.
	 */
	private boolean handleInfoCommand(String[] command) {
		try {
			if (command[0].equals("time")) {
				if (command.length > 1) {
					int cs = Integer.parseInt(command[1]);
					// The argument is in centiseconds and is multiplied by 10 into milliseconds:
					// "time 6000" passes 60000.
					this.engine.correctTimeOffset(cs * 10);
					return true;
				}
			}
			if (command[0].equals("savegame")) {
				if (command.length > 1) {
					// The two boolean flags passed to saveGame depend on whether engineSide is 0.
					if (engineSide == 0) {
						board.saveGame(command[1] + ".pgn", true, false, null);
						return true;
					}
					board.saveGame(command[1] + ".pgn", false, true, null);
					return true;
				}
			}
			if (command[0].equals("createopenbook")) {
				if (command.length > 1) {
					// createopenbook and createfullbook differ only in the boolean passed to
					// importPgn.
					this.engine.getOpeningBook().importPgn(command[1], false);
					return true;
				}
			}
			if (command[0].equals("createfullbook")) {
				if (command.length > 1) {
					this.engine.getOpeningBook().importPgn(command[1], true);
					return true;
				}
			}
			if (command[0].equals("bookproduct")) {
				if (command.length > 1) {
					OpeningBook.filterBook(command[1]);
					return true;
				}
			}
			if (command[0].equals("protover")) {
				// Reply to the protocol version query: feature lines naming the engine, accepting
				// setboard and time, declining analysis, and done=1 to end the feature list.
				System.out.println("feature myname=\"" + Main.title + "\"");
				System.out.println("feature setboard=1");
				System.out.println("feature time=1");
				System.out.println("feature analyze=0");
				System.out.println("feature done=1");
				return true;
			}
			if (command[0].equals("xboard")) {
				Main.mode = RunMode.XBOARD.ordinal();
				return true;
			}
			// These words are accepted and ignored, so they never reach the "Unknown command"
			// reply.
			if (command[0].equals("accepted") || command[0].equals("rejected") || command[0].equals("random")
					|| command[0].equals("?") || command[0].equals("result") || command[0].equals("name")
					|| command[0].equals("rating") || command[0].equals("computer") || command[0].equals("post")
					|| command[0].equals("nopost") || command[0].equals("otim")) {
				return true;
			}
		} catch (Exception e) {
			Main.logException(e);
		}
		return false;
	}

	/**
	 * Handles commands that change the position, settings or tests; it uses the same return
	 * convention as handleInfoCommand and is only reached after pondering has been waited for.
	 */
	private boolean handleGameCommand(String[] command) {
		try {
			if (command[0].equals("clearboard")) {
				// After clearing, white is to move, no castling flags are set and -1 is given as
				// the en passant file.
				pool.clearBoard(true);
				pool.setSideToMove(0);
				pool.setCastling(0);
				pool.setEnPassantFile(-1);
				printBoard();
				return true;
			}
			if (command[0].equals("setplayer")) {
				if (command.length > 1) {
					// Only the first letter is checked, so "white" and "w" both select side 0.
					if (command[1].charAt(0) == 'w') {
						pool.setSideToMove(0);
						return true;
					}
					if (command[1].charAt(0) == 'b') {
						pool.setSideToMove(1);
						return true;
					}
				}
			}
			if (command[0].equals("setcastlingflags")) {
				if (command.length > 1) {
					pool.setCastling(Integer.parseInt(command[1]));
					return true;
				}
			}
			if (command[0].equals("setenpassant")) {
				if (command.length > 1) {
					pool.setEnPassantFile(Integer.parseInt(command[1]));
					return true;
				}
			}
			if (command[0].equals("setfield")) {
				if (command.length > 1) {
					try {
						// The argument packs file, rank and piece, e.g. "e4P" gives x 4, y 3 and
						// piece 'P'. A shorter argument throws, is swallowed, and the command
						// falls through to false.
						int x = command[1].charAt(0) - 'a';
						int y = command[1].charAt(1) - '1';
						char piece = command[1].charAt(2);
						pool.setPiece(x, y, piece, true);
						printBoard();
						return true;
					} catch (Exception e) {
						// do nothing here
					}
				}
			}
			if (command[0].equals("setboard")) {
				if (command.length > 1) {
					// The words split from the command line are joined again with spaces, so a
					// full FEN or EPD string survives the split.
					String epd = new String();
					for (var i = 1; i < command.length; ++i) {
						epd = epd + command[i] + " ";
					}
					pool.loadPosition(epd);
					printBoard();
					return true;
				}
			}
			if (command[0].equals("loadgame")) {
				if (command.length > 1) {
					pool.loadGame(command[1] + ".pgn");
					printBoard();
					return true;
				}
			}
			if (command[0].equals("loadboard")) {
				if (command.length > 1) {
					try {
						int boardIndex;
						String name = "ArabianKnight.bench";
						// With two arguments they are the file name and board index. With one argument
						// it is the board index, and the default file is used.
						if (command.length > 2) {
							name = command[1];
							boardIndex = Integer.parseInt(command[2]);
						} else {
							boardIndex = Integer.parseInt(command[1]);
						}
						pool.loadBoard(name, boardIndex);
						printBoard();
						return true;
					} catch (Exception e) {
						// do nothing here
					}
				}
			}
			if (command[0].equals("debugpath")) {
				if (command.length > 1) {
					try {
						int depth = Integer.parseInt(command[1]);
						String bestLine = this.engine.getLine(null, depth);
						System.out.println("debug path: " + bestLine);
						return true;
					} catch (Exception e) {
						// do nothing here
					}
				}
			}
			if (command[0].equals("generatortest")) {
				if (command.length > 1) {
					try {
						int count = Integer.parseInt(command[1]);
						long time = System.currentTimeMillis();
						runGeneratorTest(count);
						time = System.currentTimeMillis() - time;
						printBoard();
						Main.log("" + time + "ms", true);
						return true;
					} catch (Exception e) {
						// do nothing here
					}
				}
			}
			if (command[0].equals("treetest") || command[0].equals("perftest")) {
				if (command.length > 1) {
					try {
						int depth = Integer.parseInt(command[1]);
						long time2 = System.currentTimeMillis();
						runTreeTest(0, depth);
						time2 = System.currentTimeMillis() - time2;
						printBoard();
						Main.log("nodes " + nodeCount + " time " + time2 + "ms", true);
						return true;
					} catch (Exception e) {
						// do nothing here
					}
				}
			}
			if (command[0].equals("epdtest")) {
				if (command.length > 1) {
					runEpdTest(command[1] + ".epd");
					return true;
				}
			}
			if (command[0].equals("epdtestfull")) {
				if (command.length > 1) {
					runEpdTestFull(command[1] + ".epd");
					return true;
				}
			}
			if (command[0].equals("tableinfo")) {
				int used = this.engine.countTranspositionEntries();
				int table = this.engine.getTranspositionTableSize();
				System.out.println("transposition table used space: " + used + " of " + table);
				return true;
			}
			if (command[0].equals("newgame") || command[0].equals("new")) {
				pool.setupStartPosition(true);
				engine.resetClock();
				printBoard();
				return true;
			}
			// takeback and undo retract one move; remove retracts two, one for each side.
			if (command[0].equals("takeback") || command[0].equals("undo")) {
				Main.logMessage("takeback", false, false);
				Main.logMessage("", false, false);
				pool.unmakeMove();
				printBoard();
				return true;
			}
			if (command[0].equals("remove")) {
				Main.logMessage("remove", false, false);
				Main.logMessage("", false, false);
				pool.unmakeMove();
				pool.unmakeMove();
				printBoard();
				return true;
			}
			if (command[0].equals("hint")) {
				if (command.length > 1) {
					// Any second word, whatever its text, passes true to analyse.
					Main.print("Hint: " + engine.analyse(null, true));
					return true;
				}
				Main.print("Hint: " + engine.analyse(null, false));
				return true;
			}
			if (command[0].equals("print")) {
				printBoard();
				return true;
			}
			if (command[0].equals("eval")) {
				int score = scorer.evaluateFullWindow(0);
				Main.log("Score = " + Evaluator.formatScore(score), true);
				Main.log("", false);
				return true;
			}
			if (command[0].equals("draw")) {
				// A draw offer is sent only when isWinningPosition is true; the command counts as
				// handled either way.
				if (engine.isWinningPosition()) {
					System.out.println("offer draw");
				}
				return true;
			}
			if (command[0].equals("quiescencesearch")) {
				if (command.length > 1) {
					if (command[1].equals("on")) {
						engine.setQuiescenceSearch(true);
						return true;
					}
					if (command[1].equals("off")) {
						engine.setQuiescenceSearch(false);
						return true;
					}
				}
			}
			if (command[0].equals("usebook")) {
				if (command.length > 1) {
					if (command[1].equals("on")) {
						engine.setOpenBook(true);
						return true;
					}
					if (command[1].equals("off")) {
						engine.setOpenBook(false);
						return true;
					}
				}
			}
			if (command[0].equals("easy")) {
				engine.setPondering(false);
				return true;
			}
			if (command[0].equals("hard")) {
				engine.setPondering(true);
				return true;
			}
			if (command[0].equals("depth") || command[0].equals("sd")) {
				if (command.length > 1) {
					int depth = Integer.parseInt(command[1]);
					engine.setLevelDepth(depth);
					// In time mode (1) a depth command switches to combined mode (3), so the new
					// depth limit is applied alongside the clock.
					if (engine.getLevelMode() == 1) {
						engine.setLevelMode(3);
					}
					return true;
				}
			}
			if (command[0].equals("level") || command[0].equals("st")) {
				// Needs moves, base time and increment: "level 40 5:30 0" gives 40 moves, 330 s
				// passed as 330000 ms, and increment 0. A short "st 10" has too few words and is
				// not handled here.
				if (command.length >= 4) {
					int moves = Integer.parseInt(command[1]);
					String[] minSec = command[2].split(":");
					int mins = Integer.parseInt(minSec[0]);
					int secs = 0;
					if (minSec.length > 1) {
						secs = Integer.parseInt(minSec[1]);
					}
					int allocatedTime = mins * 60 + secs;
					int delay = Integer.parseInt(command[3]);
					engine.setTimeControl(moves, allocatedTime * 1000, delay * 1000);
					// In depth mode (2) a time control switches to combined mode (3), mirroring
					// the depth command above.
					if (engine.getLevelMode() == 2) {
						engine.setLevelMode(3);
					}
					return true;
				}
			}
			if (command[0].equals("levelmode")) {
				if (command.length > 1) {
					if (command[1].equals("depth")) {
						// Mode numbers used here: 1 time, 2 depth, 3 both.
						engine.setLevelMode(2);
						return true;
					}
					if (command[1].equals("time")) {
						engine.setLevelMode(1);
						return true;
					}
					if (command[1].equals("time&depth")) {
						engine.setLevelMode(3);
						return true;
					}
				}
			}
			if (command[0].equals("force")) {
				forceMode = true;
				return true;
			}
			if (command[0].equals("go")) {
				forceMode = false;
				engineSide = board.getSideToMove();
				Move ai;
				// A null result makes the engine resign instead of moving.
				if ((ai = engine.findBestMove()) != null) {
					Main.logMessage("move " + ai.toString(), true, false);
					Main.logMessage("", true, false);
					pool.makeMove(ai);
					// A second word "silent" suppresses the board diagram; the move line is logged
					// either way.
					if (command.length <= 1 || !command[1].equals("silent")) {
						printBoard();
					}
					// The game-over result is ignored here; pondering starts after the move even
					// if the game has ended.
					pool.isGameOver(true, true);
					System.gc();
					engine.beginPondering();
				} else {
					Main.logMessage("resign", true, false);
				}
				return true;
			}
			if (command[0].equals("ping")) {
				if (command.length > 1) {
					int ping = Integer.parseInt(command[1]);
					System.out.println("pong " + ping);
					return true;
				}
			}
		} catch (Exception e) {
			Main.logException(e);
		}
		return false;
	}

	/**
	 * Returns false only for exit and quit; unknown words and exceptions still return true, so the
	 * caller keeps reading commands.
	 */
	public final boolean processCommand(String[] command) {
		try {
			if (handleInfoCommand(command)) {
				return true;
			}
			// Informational commands above run while the engine ponders; anything past this point
			// first waits for pondering to end so the position is not changed during a search.
			engine.waitForPondering();
			if (handleGameCommand(command)) {
				return true;
			}
			Move move;
			if (command[0].equals("exit") || command[0].equals("quit")) {
				if (engineSide == 0) {
					// The last game is always written to LastGame.pgn, with the flag pair chosen
					// by engineSide as in savegame.
					board.saveGame("LastGame.pgn", true, false, null);
				} else {
					board.saveGame("LastGame.pgn", false, true, null);
				}
				return false;
			}
			// Any word that is not a command is tried as a move name for the current position.
			if ((move = generator.findMoveByName(command[0], false)) != null) {
				Main.logMessage(command[0], false, false);
				Main.logMessage("", false, false);
				pool.makeMove(move);
				if (command.length <= 1 || !command[1].equals("silent")) {
					printBoard();
				}
				// When the user's move ends the game, the engine does not reply.
				if (pool.isGameOver(false, true)) {
					return true;
				}
				pool.resetDrawFlags();
				// In force mode only the user's move is made; otherwise the engine takes the side
				// now to move and answers in the same way as "go".
				if (!forceMode) {
					engineSide = board.getSideToMove();
					Move ai;
					if ((ai = engine.findBestMove()) != null) {
						Main.logMessage("move " + ai.toString(), true, false);
						Main.logMessage("", true, false);
						pool.makeMove(ai);
						if (command.length <= 1 || !command[1].equals("silent")) {
							printBoard();
						}
						pool.isGameOver(true, true);
						System.gc();
						engine.beginPondering();
					} else {
						Main.logMessage("resign", true, false);
					}
				}
				return true;
			}
			System.out.println("Unknown command");
		} catch (Exception e) {
			Main.logException(e);
		}
		return true;
	}
}
