/*
 * Keeps a chess position on a 192-byte mailbox and changes it move by move. makeMove applies a
 * move and pushes a HashEntry onto moveHistory. It also keeps the Zobrist hash, material,
 * piece-square scores, per-column pawn counts, castling rights, en passant column and draw clocks
 * in step. unmakeMove pops the latest entry, restores the hash and clocks from it and reverses the
 * other changes, so moves must be taken back in reverse order. isAttacked, isCheckAfter and
 * isIllegal answer check questions by walking rays with scanRay and probing knight, pawn and king
 * squares.
 */
package app.chess;

import app.chess.model.Board;
import app.chess.model.HashEntry;
import app.chess.model.Move;
import main.Game;
import main.Main;

import java.util.Arrays;
import java.util.Random;

/**
 * Chess position on a 16x12 mailbox. Playable squares are rows 2..9 and
 * columns 4..11, and a square index is (row << 4) + column. A piece byte holds
 * its colour in bits 4-5 (0x10 white, 0x20 black) and its type in the low
 * nibble (1 pawn, 2 knight, 3 bishop, 4 rook, 5 queen, 6 king).
 */
public final class ChessBoard extends Board {
  /**
   * Column steps of the eight knight jumps, paired by index with knightDy; the offset tables below
   * fold each pair into one square offset as dy * 16 + dx.
   */
  private static int[] knightDx = {
      2, 2, -2, -2, -1, 1, -1, 1
  };
  private static int[] knightDy = {
      -1, 1, -1, 1, 2, 2, -2, -2
  };
  private static int[] kingDx = {
      -1, 0, 1, -1, 1, -1, 0, 1
  };
  private static int[] kingDy = {
      -1, -1, -1, 0, 0, 1, 1, 1
  };
  private static int[] rookDx = {
      -1, 1, 0, 0
  };
  private static int[] rookDy = {
      0, 0, -1, 1
  };
  private static int[] bishopDx = {
      -1, -1, 1, 1
  };
  private static int[] bishopDy = {
      -1, 1, -1, 1
  };
  private static int[] queenDx = {
      -1, 1, 0, 0, -1, -1, 1, 1
  };
  private static int[] queenDy = {
      0, 0, -1, 1, -1, 1, -1, 1
  };
  /**
   * Resolves to -14, 18, -18, 14, 31, 33, -33, -31. The two spare rows and four spare columns
   * around the playable block keep every jump from a playable square inside the 192-entry array,
   * so onBoard can be indexed without a range check (row 2, column 4 is 36, and 36 - 33 = 3).
   */
  public static final int[] knightOffsets = new int[] {
      (knightDy[0] << 4) + knightDx[0], (knightDy[1] << 4) + knightDx[1],
      (knightDy[2] << 4) + knightDx[2], (knightDy[3] << 4) + knightDx[3],
      (knightDy[4] << 4) + knightDx[4], (knightDy[5] << 4) + knightDx[5],
      (knightDy[6] << 4) + knightDx[6], (knightDy[7] << 4) + knightDx[7]
  };
  /**
   * Resolves to -17, -16, -15, -1, 1, 15, 16, 17, the eight neighbours of a square.
   */
  public static final int[] kingOffsets = new int[] {
      (kingDy[0] << 4) + kingDx[0], (kingDy[1] << 4) + kingDx[1],
      (kingDy[2] << 4) + kingDx[2], (kingDy[3] << 4) + kingDx[3],
      (kingDy[4] << 4) + kingDx[4], (kingDy[5] << 4) + kingDx[5],
      (kingDy[6] << 4) + kingDx[6], (kingDy[7] << 4) + kingDx[7]
  };
  /**
   * Resolves to -1, 1, -16, 16: left and right along a row, then down and up a column.
   */
  public static final int[] rookOffsets = new int[] {
      (rookDy[0] << 4) + rookDx[0], (rookDy[1] << 4) + rookDx[1],
      (rookDy[2] << 4) + rookDx[2], (rookDy[3] << 4) + rookDx[3]
  };
  /**
   * Diagonal offsets -17, 15, -15, 17. isCheckAfter and isIllegal use these same values to scan one
   * direction.
   */
  public static final int[] bishopOffsets = new int[] {
      (bishopDy[0] << 4) + bishopDx[0], (bishopDy[1] << 4) + bishopDx[1],
      (bishopDy[2] << 4) + bishopDx[2], (bishopDy[3] << 4) + bishopDx[3]
  };
  /**
   * The four rook offsets followed by the four bishop offsets.
   */
  public static final int[] queenOffsets = new int[] {
      (queenDy[0] << 4) + queenDx[0], (queenDy[1] << 4) + queenDx[1],
      (queenDy[2] << 4) + queenDx[2], (queenDy[3] << 4) + queenDx[3],
      (queenDy[4] << 4) + queenDx[4], (queenDy[5] << 4) + queenDx[5],
      (queenDy[6] << 4) + queenDx[6], (queenDy[7] << 4) + queenDx[7]
  };
  /**
   * One byte per mailbox square, indexed (row << 4) + column; 0 is an empty square.
   */
  byte[] board = new byte[192];
  /**
   * Pawns per column for each side, indexed by the internal column 4..11 (a..h), not 0..7; a pawn
   * that captures sideways moves one count to its new column.
   */
  public int[][] pawnCounts = new int[2][16];
  /**
   * Per-square balance used only by the repetition replay in makeMove, cleared before each replay.
   */
  private byte[] squareTally = new byte[192];
  /**
   * Scratch copy of board that the repetition replay rewinds move by move and compares with board.
   */
  private byte[] boardCopy = new byte[192];
  /**
   * Shared by all instances and built once by the first constructor: true for rows 2..9 and
   * columns 4..11, with offBoard its exact inverse.
   */
  static boolean[] onBoard;
  static boolean[] offBoard;
  /**
   * Supplies positionTables[side][type][square], which is read only through tableValue.
   */
  private PositionEvaluator tables;

  /**
   * Builds the shared hash keys and square masks only if no earlier instance did, then sets up the
   * start position, which needs those tables already in place.
   */
  public ChessBoard(PositionEvaluator evaluator, Game game, boolean log) {
    super(game);
    tables = evaluator;
    if (zobristPieces == null) {
      // Keys by side, piece type minus one and square: side 0 is white and 1 black, type index 0
      // is a pawn, 3 a rook and 5 a king, as makeMove uses them.
      zobristPieces = new long[2][6][192];
      // fixed seed, so the hash keys are the same in every run
      Random rnd;
      (rnd = new Random()).setSeed(1311768467463790321L);
      for (int side = 0; side < zobristPieces.length; side++) {
        for (int kind = 0; kind < zobristPieces[side].length; kind++) {
          for (int slot = 0; slot < zobristPieces[side][kind].length; slot++) {
            // All keys come from one seeded stream in this order (pieces, then side, castling and
            // en passant), so changing an array size or a loop order changes every later key.
            zobristPieces[side][kind][slot] = rnd.nextLong();
          }
        }
      }
      sideKeys = new long[2];
      // castlingKeys is indexed by the whole 4-bit rights value 0..15, enPassantKeys by the
      // internal column 4..11.
      castlingKeys = new long[16];
      enPassantKeys = new long[16];
      for (int step = 0; step < sideKeys.length; step++) {
        sideKeys[step] = rnd.nextLong();
      }
      for (int step = 0; step < castlingKeys.length; step++) {
        castlingKeys[step] = rnd.nextLong();
      }
      for (int step = 0; step < enPassantKeys.length; step++) {
        enPassantKeys[step] = rnd.nextLong();
      }
    }
    if (onBoard == null) {
      onBoard = new boolean[192];
      offBoard = new boolean[192];
      for (int at = 0; at < 16 * 12; at++) {
        // Example: 0x28 is row 2, column 8, which is e1 and playable; 0x23 is column 3 and falls
        // in the margin.
        onBoard[at] = (at >> 4) >= 2 && (at >> 4) <= 9 && at % 16 >= 4 && at % 16 <= 11;
        offBoard[at] = !((at >> 4) >= 2 && (at >> 4) <= 9 && at % 16 >= 4 && at % 16 <= 11);
      }
    }
    setupStartPosition(log);
  }

  /**
   * Walks from a square in one direction and returns the type of the first
   * piece met if it has the given colour, else 0.
   */
  private int scanRay(int colour, int square, int offset) {
    // The next square is tested before stepping, so the walk stops at the margin without entering
    // it. For example, from e1 (0x28) with offset 16 it reads 0x38, 0x48 and so on, until it meets
    // a piece or the next row is 10.
    do {
      if (offBoard[square + offset]) {
        return 0;
      }
      square += offset;
    } while (board[square] == 0);
    // Only the first piece met counts, so a piece of either colour blocks the line; the caller
    // decides which types attack along that direction.
    if ((board[square] & 0x30) == colour) {
      return (board[square] & 0x0F);
    } else {
      return 0;
    }
  }

  /**
   * Reports whether a piece of the side not to move attacks square at, testing rays for sliders,
   * then knight jumps, pawns and the king. The enemy colour comes from sideToMove, so callers must
   * look from the side that owns the square.
   */
  @Override
  public final boolean isAttacked(final int at) {
    int enemyColour;
    int i = 0;
    if (this.sideToMove == 0) {
      enemyColour = 0x20;
    } else {
      enemyColour = 0x10;
    }
    // Any rook or queen first met along a row or column attacks the square.
    while (i < 4) {
      int piece;
      if ((piece = scanRay(enemyColour, at, rookOffsets[i++])) == 4 || piece ==
          5) {
        return true;
      }
    }
    i = 0;
    while (i < 4) {
      int piece;
      if ((piece = scanRay(enemyColour, at, bishopOffsets[i++])) == 3 ||
          piece == 5) {
        return true;
      }
    }
    i = 0;
    while (i < 8) {
      int square;
      if (onBoard[square = at + knightOffsets[i++]] &&
          board[square] == (enemyColour | 2)) {
        return true;
      }
    }
    // Black pawns move toward lower rows, so a black pawn attacking at stands one row above it, at
    // at + 15 or at + 17; white attackers stand one row below, at at - 17 or at - 15.
    if (this.sideToMove == 0) {
      if (onBoard[at + 15] &&
          board[at + 15] == (0x20 | 1)) {
        return true;
      }
      if (onBoard[at + 17] &&
          board[at + 17] == (0x20 | 1)) {
        return true;
      }
    } else {
      if (onBoard[at - 17] &&
          board[at - 17] == (0x10 | 1)) {
        return true;
      }
      if (onBoard[at - 15] &&
          board[at - 15] == (0x10 | 1)) {
        return true;
      }
    }
    // This test compares the two stored king squares, not at, so it answers whether the kings
    // stand next to each other.
    final int kingX = (kingSquares[this.sideToMove]
                    & 0x0F);
    final int kingY = (kingSquares[this.sideToMove] >>
                    4);
    int enemyKingX = (kingSquares[opponent] &
              0x0F);
    int enemyKingY = (kingSquares[opponent] >>
              4);
    // Kings touch when both column and row differ by at most one, e.g. e1 (8, 2) and f2 (9, 3).
    if (Math.abs(kingX - enemyKingX) <= 1 &&
        Math.abs(kingY - enemyKingY) <= 1) {
      return true;
    }
    return false;
  }

  /**
   * Tells whether the side to move is in check after the move in last, which the enemy just made.
   * It scans only the lines through the vacated and the reached square, though knights, pawns and
   * the enemy king are still tested in full. With no last move, after castling or after en
   * passant, every attack is tested.
   */
  @Override
  public final boolean isCheckAfter(final HashEntry last) {
    if (last == null) {
      return isAttacked(kingSquares[this.sideToMove]);
    }
    final Move lastMove = last.move;
    // A king that moved two columns has castled, and the rook it moved can give check along a line
    // that the scans below would not cover.
    if ((board[lastMove.toSquare] &
         0x0F) ==
        6 &&
        Math.abs(lastMove.toSquare -
                 lastMove.fromSquare) == 2) {
      return isAttacked(kingSquares[this.sideToMove]);
    }
    final int oldX = (lastMove.fromSquare &
                      0x0F);
    final int oldY = (lastMove.fromSquare >>
                      4);
    final int newX = (lastMove.toSquare &
                      0x0F);
    final int newY = (lastMove.toSquare >>
                      4);
    // last.enPassantFile holds the column from before the move, so a pawn landing in that column
    // on row 7 (white) or row 4 (black) has just taken a pawn en passant.
    byte movedPiece;
    // an en passant capture clears two squares, so check everything
    if (((movedPiece = board[lastMove.toSquare]) &
         0x0F) == 1 &&
        (((movedPiece &
           0x30) == 0x10 &&
          newY == 7 &&
          last.enPassantFile == newX) ||
         ((movedPiece &
           0x30) ==
          0x20 && newY == 4 &&
          last.enPassantFile == newX))) {
      return isAttacked(kingSquares[sideToMove]);
    }
    int enemyColour;
    if (sideToMove == 0) {
      enemyColour = 0x20;
    } else {
      enemyColour = 0x10;
    }
    final int kX = (kingSquares[this.sideToMove]
                    & 0x0F);
    final int kY = (kingSquares[this.sideToMove] >>
                    4);
    // direction from the king to the vacated and to the reached square:
    // 0..3 diagonals, 4..7 files and ranks, -1 none
    final int oldDiagonal = ((Math.abs(oldX - kX) ==
                              Math.abs(oldY - kY)) ? ((oldX < kX) ? ((oldY <
                                  kY) ? 0 :
                                                                     1) : ((oldY <
                                                                            kY) ?
                                                                           2 : 3)) : -1);
    // Example: king on e1 (kX 8, kY 2) and an enemy bishop reaching b4 (0x55, x 5, y 5): both
    // distances are 3, x < kX and y >= kY, so newDiagonal is 1 and the +15 scan walks d2, c3, b4.
    final int newDiagonal = ((Math.abs(newX - kX) ==
                              Math.abs(newY - kY)) ? ((newX < kX) ? ((newY <
                                  kY) ? 0 :
                                                                     1) : ((newY <
                                                                            kY) ?
                                                                           2 : 3)) : -1);
    // Squares that share neither a diagonal nor a row or column with the king get -1 in both codes
    // and trigger no scan.
    final int oldVector = ((Math.abs(oldX - kX) == Math.abs(oldY - kY)) ? -1 :
                           (oldX == kX) ? ((oldY < kY) ? 4 : 5) : ((oldY == kY) ?
                                                                   ((oldX < kX) ?
                                                                    6 : 7) :
                                                                   -1));
    final int newVector = ((Math.abs(newX - kX) == Math.abs(newY - kY)) ? -1 :
                           (newX == kX) ? ((newY < kY) ? 4 : 5) : ((newY == kY) ?
                                                                   ((newX < kX) ?
                                                                    6 : 7) :
                                                                   -1));
    // Each direction is scanned at most once, even when both squares lie on it; the vacated square
    // covers checks uncovered by the move and the reached square covers checks by the moved
    // slider.
    if (oldDiagonal == 0 || newDiagonal == 0) {
      int piece;
      if ((piece = scanRay(enemyColour, kingSquares[sideToMove],
                           -17)) == 3 || piece == 5) {
        return true;
      }
    }
    if (oldDiagonal == 1 || newDiagonal == 1) {
      int piece;
      if ((piece = scanRay(enemyColour, kingSquares[sideToMove],
                           15)) == 3 || piece == 5) {
        return true;
      }
    }
    if (oldDiagonal == 2 || newDiagonal == 2) {
      int piece;
      if ((piece = scanRay(enemyColour, kingSquares[sideToMove],
                           -15)) == 3 || piece == 5) {
        return true;
      }
    }
    if (oldDiagonal == 3 || newDiagonal == 3) {
      int piece;
      if ((piece = scanRay(enemyColour, kingSquares[sideToMove],
                           17)) == 3 || piece == 5) {
        return true;
      }
    }
    if (oldVector == 4 || newVector == 4) {
      int piece;
      if ((piece = scanRay(enemyColour, kingSquares[sideToMove],
                           -16)) == 4 || piece == 5) {
        return true;
      }
    }
    if (oldVector == 5 || newVector == 5) {
      int piece;
      if ((piece = scanRay(enemyColour, kingSquares[sideToMove],
                           16)) == 4 || piece == 5) {
        return true;
      }
    }
    if (oldVector == 6 || newVector == 6) {
      int piece;
      if ((piece = scanRay(enemyColour, kingSquares[sideToMove],
                           -1)) == 4 || piece == 5) {
        return true;
      }
    }
    if (oldVector == 7 || newVector == 7) {
      int piece;
      if ((piece = scanRay(enemyColour, kingSquares[sideToMove],
                           1)) == 4 || piece == 5) {
        return true;
      }
    }
    // Knight and pawn checks are tested from every square around the king, not only from the
    // reached square.
    int i = 0;
    while (i < 8) {
      int square;
      if (onBoard[square = kingSquares[sideToMove] + knightOffsets[i++]] &&
          board[square] ==
          (enemyColour | 2)) {
        return true;
      }
    }
    if (sideToMove == 0) {
      if (onBoard[kingSquares[sideToMove] +
          15] && board[kingSquares[sideToMove] +
          15] ==
          (0x20 | 1)) {
        return true;
      }
      if (onBoard[kingSquares[sideToMove] +
          17] && board[kingSquares[sideToMove] +
          17] ==
          (0x20 | 1)) {
        return true;
      }
    } else {
      if (onBoard[kingSquares[sideToMove] -
          17] && board[kingSquares[sideToMove] -
          17] ==
          (0x10 | 1)) {
        return true;
      }
      if (onBoard[kingSquares[sideToMove] -
          15] && board[kingSquares[sideToMove] -
          15] ==
          (0x10 | 1)) {
        return true;
      }
    }
    final int kingX = (kingSquares[this.sideToMove]
                    & 0x0F);
    final int kingY = (kingSquares[this.sideToMove] >>
                    4);
    int enemyKingX = (kingSquares[opponent] &
              0x0F);
    int enemyKingY = (kingSquares[opponent] >>
              4);
    if (Math.abs(kingX - enemyKingX) <= 1 &&
        Math.abs(kingY - enemyKingY) <= 1) {
      return true;
    }
    return false;
  }

  /**
   * Expects the candidate already made on the board: it switches to the side that moved, asks
   * whether that side's king is attacked and switches back, so sideToMove is unchanged on return.
   * getLastMove().enPassantFile is the column saved in the newest history entry, from before the
   * move.
   */
  @Override
  public final boolean isIllegal(final boolean inCheck, final Move candidate) {
    switchSide();
    final app.chess.Move move = (app.chess.Move) candidate;
    final int kingSquare = kingSquares[this.sideToMove];
    boolean attacked;
    // When in check, when the king itself moved, or when a pawn reached the en passant column (an
    // en passant capture also vacates the captured pawn's square), every attack on the king is
    // tested.
    if (inCheck) {
      attacked = isAttacked(kingSquare);
    } else if (move.toSquare == kingSquare ||
               (board[move.toSquare] & 0x0F) == 1 &&
               (move.toSquare & 0x0F) ==
               getLastMove().enPassantFile) {
      attacked = isAttacked(kingSquare);
    } else {
      // only a line from the king through the vacated square can be opened
      int enemyColour;
      if (this.sideToMove == 0) {
        enemyColour = 0x20;
      } else {
        enemyColour = 0x10;
      }
      final int kX = (kingSquare &
                      0x0F);
      final int kY = (kingSquare >>
                      4);
      final int oldX = (move.fromSquare &
                        0x0F);
      final int oldY = (move.fromSquare >>
                        4);
      // The vacated square picks one diagonal or line; a square on neither leaves piece at 0, so
      // the move counts as legal. Example: king on e1 and a piece leaving d2 (0x37, x 7, y 3):
      // both distances are 1, x < kX and y >= kY, so the +15 ray is walked past d2.
      if (Math.abs(oldX - kX) == Math.abs(oldY - kY)) {
        int piece;
        if (oldX < kX) {
          if (oldY < kY) {
            piece = scanRay(enemyColour, kingSquare, -17);
          } else {
            piece = scanRay(enemyColour, kingSquare, 15);
          }
        } else if (oldY < kY) {
          piece = scanRay(enemyColour, kingSquare, -15);
        } else {
          piece = scanRay(enemyColour, kingSquare, 17);
        }
        attacked = piece == 3 || piece == 5;
      } else {
        int piece = 0;
        if (oldX == kX) {
          if (oldY < kY) {
            piece = scanRay(enemyColour, kingSquare, -16);
          } else {
            piece = scanRay(enemyColour, kingSquare, 16);
          }
        } else if (oldY == kY) {
          if (oldX < kX) {
            piece = scanRay(enemyColour, kingSquare, -1);
          } else {
            piece = scanRay(enemyColour, kingSquare, 1);
          }
        }
        attacked = piece == 4 || piece == 5;
      }
    }
    switchSide();
    return attacked;
  }

  /**
   * Piece-square value for a piece byte; the low nibble picks the table and kings always score 0,
   * so the king part of any move or castling leaves positionScore unchanged.
   */
  private int tableValue(final int side, final int kind, final int square) {
    if ((kind &
         0x0F) == 6) {
      return 0;
    }
    return tables.positionTables[side][kind & 0x0F][square];
  }

  /**
   * Applies a move and returns its history entry. Promotion, en passant and castling update board,
   * hash, material, positionScore and pawn counts on their own paths; other moves share the tail
   * that moves the piece. Every path ends with switchSide and one count in the repetition bucket
   * of the new hash, which unmakeMove takes back.
   */
  @Override
  public final HashEntry makeMove(final Move nextMove) {
    final app.chess.Move move = (app.chess.Move) nextMove;
    // The HashEntry keeps what unmakeMove restores: the en passant column, castling rights,
    // half-move clock and reversible-move count, with the hash as key.
    final HashEntry hashEntry = new HashEntry(move, enPassantFile, castlingRights, halfMoveClock,
        quietMoves, hash);
    // The entry is pushed before any change, so unmakeMove can take the last one and find the
    // state from before this move.
    moveHistory.add(hashEntry);
    byte piece = board[move.fromSquare];
    // The en passant key is removed first; it is added again only if this move is a double step
    // that an enemy pawn can capture.
    if (enPassantFile >= 0) {
      hash ^= enPassantKeys[enPassantFile];
      enPassantFile = -1;
    }
    // The mover leaves the hash and scores at its origin here; each path below adds it back at its
    // destination.
    hash ^=
        zobristPieces[this.sideToMove][(piece &
                   0x0F) -
        1][move.fromSquare];
    positionScore[this.sideToMove] -= tableValue(this.sideToMove,
                                            piece,
                                            move.fromSquare);
    // A capture on the target square is removed from the hash by its own colour bits: 0x10 >> 5 is
    // 0 and 0x20 >> 5 is 1. In an en passant capture the target is empty, so that pawn is removed
    // later.
    if (board[move.toSquare] > 0) {
      hash ^=
          zobristPieces[(board[move.toSquare] &
             0x30) >>
          5][(board[move.toSquare] &
              0x0F) - 1][move.toSquare];
    }
    // promotion
    if (move.promotionPiece > 0) {
      if (move.capturedPiece > 0) {
        material[opponent] -= pieceValues[move.capturedPiece & 0x0F];
        positionScore[opponent] -= tableValue(opponent, move.capturedPiece, move.toSquare);
      }
      board[move.toSquare] = (move.promotionPiece);
      board[move.fromSquare] = 0;
      material[sideToMove] += pieceValues[move.promotionPiece & 0x0F] - 1;
      positionScore[this.sideToMove] += tableValue(this.sideToMove, move.promotionPiece,
                                    move.toSquare);
      hash ^= zobristPieces[this.sideToMove][(move.promotionPiece &
                             0x0F) -
          1][move.toSquare];
      if (this.sideToMove == 0) {
        // The pawn leaves its column count; the promoted piece has no pawn count.
        pawnCount[0]--;
        pawnCounts[0][move.fromSquare & 0x0F]--;
      } else {
        pawnCount[1]--;
        pawnCounts[1][move.fromSquare & 0x0F]--;
      }
      halfMoveClock =
           0;
      quietMoves =
           0;
      irreversibleMoveMade();
      switchSide();
      // The bucket index is the low bits of the hash, which equals hash modulo the table size only
      // when repetitionTable.length is a power of two.
      repetitionTable[(int) (hash & (repetitionTable.length - 1))]++;
      return hashEntry;
    }
    if ((piece &
         0x0F) == 1) {
      // Set to -1 so that the increments on the shared tail bring a quiet pawn push to 0, while
      // captures set 0 directly; either way every pawn move resets both clocks.
      halfMoveClock = -1;
      quietMoves = -1;
      final int oldX = (move.fromSquare &
                        0x0F);
      final int oldY = (move.fromSquare >>
                        4);
      final int newX = (move.toSquare &
                        0x0F);
      final int newY = (move.toSquare >>
                        4);
      // a diagonal pawn move to an empty square captures en passant
      if (oldX !=
          newX &&
          board[move.toSquare] == 0) {
        // The captured pawn stands on the mover's starting row in the destination column. Example:
        // a white pawn on e5 (0x68) takes on d6 (0x77), and the black pawn goes from (6 << 4) + 7
        // = 0x67, d5.
        final int enPassantPlace = (oldY << 4) + newX;
        material[opponent] -= pieceValues[move.capturedPiece & 0x0F];
        positionScore[opponent] -= tableValue(opponent, move.capturedPiece, enPassantPlace);
        positionScore[this.sideToMove] += tableValue(this.sideToMove, piece,
                                move.toSquare);
        // Index 0 is the pawn key; the target square was empty, so the capture step above changed
        // nothing.
        hash ^= zobristPieces[opponent][0][enPassantPlace];
        // The captured pawn leaves column newX and the capturing pawn moves from oldX to newX.
        if (move.capturedPiece ==
            (0x10 | 1)) {
          pawnCount[0]--;
          pawnCounts[0][newX]--;
          pawnCounts[1][newX]++;
          pawnCounts[1][oldX]--;
        } else if (move.capturedPiece ==
                   (0x20 | 1)) {
          pawnCount[1]--;
          pawnCounts[1][newX]--;
          pawnCounts[0][newX]++;
          pawnCounts[0][oldX]--;
        }
        board[enPassantPlace] = 0;
        board[move.toSquare] = (board[move.fromSquare]);
        board[move.fromSquare] = 0;
        hash ^= zobristPieces[this.sideToMove][0][move.toSquare];
        halfMoveClock =
             0;
        quietMoves =
             0;
        irreversibleMoveMade();
        switchSide();
        repetitionTable[(int) (hash & (repetitionTable.length - 1))]++;
        return hashEntry;
      }
      // a double step only opens en passant when an enemy pawn stands beside
      if (newX ==
          oldX &&
          Math.abs(newY -
                   oldY) == 2) {
        final int enemyPawnPiece = ((piece ==
                                     (0x10 | 1)) ? (0x20 | 1) : (0x10 | 1));
        // newX > 4 and newX < 11 keep the neighbour inside columns a..h. Without an enemy pawn
        // beside it no key is added, so the position hashes as if the pawn had not double-stepped.
        if ((newX > 4 &&
             board[(newY << 4) + newX - 1] ==
             enemyPawnPiece) ||
            (newX < 11 &&
             board[(newY << 4) + newX + 1] ==
             enemyPawnPiece)) {
          enPassantFile =
                        newX;
          hash ^= enPassantKeys[enPassantFile];
        }
      }
    } else if (piece ==
               (0x10 | 6)) {
      kingSquares[0] = move.toSquare;
      hash ^= castlingKeys[castlingRights];
      castlingRights &= ~1;
      castlingRights &= ~2;
      hash ^= castlingKeys[castlingRights];
      // white king from e1 to g1: kingside castling
      if (move.fromSquare ==
          0x28 &&
          move.toSquare == 0x2A) {
        // The king was already removed at e1 and its table value is 0; here the rook moves from h1
        // (0x2B) to f1 (0x29) in hash and scores, and the king is hashed in at g1 (0x2A).
        whiteCastled = true;
        positionScore[0] += tableValue(0,
            (0x10 | 6),
            0x2A);
        positionScore[0] -= tableValue(0,
            (0x10 | 4),
            0x2B);
        positionScore[0] += tableValue(0,
            (0x10 | 4),
            0x29);
        hash ^= zobristPieces[0][3][0x2B];
        board[0x28] = 0;
        board[0x29] = (0x10 | 4);
        board[0x2A] = (0x10 | 6);
        board[0x2B] = 0;
        hash ^= zobristPieces[0][3][0x29];
        hash ^= zobristPieces[0][5][0x2A];
        // Castling is neither a capture nor a pawn move, so the fifty-move count goes on, while
        // quietMoves restarts at 0 and the repetition replay never looks back past this move.
        halfMoveClock++;
        // 100 half-moves without a capture or pawn move is the fifty-move rule; drawReason 2 marks
        // it.
        if (halfMoveClock >= 100) {
          drawn = true;
          drawReason = 2;
        }
        quietMoves = 0;
        switchSide();
        repetitionTable[(int) (hash & (repetitionTable.length - 1))]++;
        return hashEntry;
      } else if (move.fromSquare ==
                 0x28 &&
                 move.toSquare ==
                 0x26) {
        // white king from e1 to c1: queenside castling
        whiteCastled = true;
        // The rook goes from a1 (0x24) to d1 (0x27) and the king to c1 (0x26).
        positionScore[0] += tableValue(0,
            (0x10 | 6),
            0x26);
        positionScore[0] -= tableValue(0,
            (0x10 | 4),
            0x24);
        positionScore[0] += tableValue(0,
            (0x10 | 4),
            0x27);
        hash ^= zobristPieces[0][3][0x24];
        board[0x24] = 0;
        board[0x26] = (0x10 | 6);
        board[0x27] = (0x10 | 4);
        board[0x28] = 0;
        hash ^= zobristPieces[0][5][0x26];
        hash ^= zobristPieces[0][3][0x27];
        halfMoveClock++;
        if (halfMoveClock >= 100) {
          drawn = true;
          drawReason = 2;
        }
        quietMoves = 0;
        switchSide();
        repetitionTable[(int) (hash & (repetitionTable.length - 1))]++;
        return hashEntry;
      }
    } else if (piece ==
               (0x20 | 6)) {
      // Black's rights are 4 and 8; otherwise this mirrors the white branch on row 9, where 0x98
      // is e8.
      kingSquares[1] = move.toSquare;
      hash ^= castlingKeys[castlingRights];
      castlingRights &= ~4;
      castlingRights &= ~8;
      hash ^= castlingKeys[castlingRights];
      // black king from e8 to g8: kingside castling
      if (move.fromSquare ==
          0x98 &&
          move.toSquare == 0x9A) {
        blackCastled = true;
        positionScore[1] += tableValue(1,
            (0x20 | 6),
            0x9A);
        positionScore[1] -= tableValue(1,
            (0x20 | 4),
            0x9B);
        positionScore[1] += tableValue(1,
            (0x20 | 4),
            0x99);
        hash ^= zobristPieces[1][3][0x9B];
        board[0x98] = 0;
        board[0x99] = (0x20 | 4);
        board[0x9A] = (0x20 | 6);
        board[0x9B] = 0;
        hash ^= zobristPieces[1][3][0x99];
        hash ^= zobristPieces[1][5][0x9A];
        halfMoveClock++;
        if (halfMoveClock >= 100) {
          drawn = true;
          drawReason = 2;
        }
        quietMoves = 0;
        switchSide();
        repetitionTable[(int) (hash & (repetitionTable.length - 1))]++;
        return hashEntry;
      } else if (move.fromSquare ==
                 0x98 &&
                 move.toSquare ==
                 0x96) {
        // black king from e8 to c8: queenside castling
        blackCastled = true;
        // The rook goes from a8 (0x94) to d8 (0x97) and the king to c8 (0x96).
        positionScore[1] += tableValue(1,
            (0x20 | 6),
            0x96);
        positionScore[1] -= tableValue(1,
            (0x20 | 4),
            0x94);
        positionScore[1] += tableValue(1,
            (0x20 | 4),
            0x97);
        hash ^= zobristPieces[1][3][0x94];
        board[0x94] = 0;
        board[0x96] = (0x20 | 6);
        board[0x97] = (0x20 | 4);
        board[0x98] = 0;
        hash ^= zobristPieces[1][5][0x96];
        hash ^= zobristPieces[1][3][0x97];
        halfMoveClock++;
        if (halfMoveClock >= 100) {
          drawn = true;
          drawReason = 2;
        }
        quietMoves = 0;
        switchSide();
        repetitionTable[(int) (hash & (repetitionTable.length - 1))]++;
        return hashEntry;
      }
    }
    // a rook leaving its corner gives up that castling right
    if ((piece &
         0x0F) == 4) {
      final int beforeRights = castlingRights;
      // 0x24 is a1 (bit 1), 0x2B is h1 (bit 0), 0x94 is a8 (bit 3) and 0x9B is h8 (bit 2).
      if (move.fromSquare ==
          0x24) {
        castlingRights &= ~2;
      }
      if (move.fromSquare ==
          0x2B) {
        castlingRights &= ~1;
      }
      if (move.fromSquare ==
          0x94) {
        castlingRights &= ~8;
      }
      if (move.fromSquare ==
          0x9B) {
        castlingRights &= ~4;
      }
      // Only a real change of rights swaps keys and resets quietMoves; a rook leaving a corner
      // whose right is already gone changes nothing.
      if (beforeRights !=
          castlingRights) {
        hash ^= castlingKeys[beforeRights];
        hash ^= castlingKeys[castlingRights];
        quietMoves =
             0;
      }
    }
    // Plain king moves that are not castling also reach this shared tail.
    positionScore[this.sideToMove] += tableValue(this.sideToMove, piece,
                                          move.toSquare);
    // A pawn that captures changes column, so its count moves from the origin column to the
    // destination column.
    if (move.capturedPiece > 0) {
      material[opponent] -= pieceValues[move.capturedPiece & 0x0F];
      positionScore[opponent] -= tableValue(opponent, move.capturedPiece, move.toSquare);
      if (move.capturedPiece == (0x10 | 1)) {
        pawnCount[0]--;
        pawnCounts[0][move.toSquare & 0x0F]--;
      } else if (move.capturedPiece == (0x20 | 1)) {
        pawnCount[1]--;
        pawnCounts[1][move.toSquare & 0x0F]--;
      }
      if (piece == (0x20 | 1)) {
        pawnCounts[1][move.fromSquare & 0x0F]--;
        pawnCounts[1][move.toSquare & 0x0F]++;
      } else if (piece == (0x10 | 1)) {
        pawnCounts[0][move.fromSquare & 0x0F]--;
        pawnCounts[0][move.toSquare & 0x0F]++;
      }
      halfMoveClock =
           0;
      quietMoves =
           0;
      irreversibleMoveMade();
    } else {
      // At 100 the game is drawn and quietMoves is left unchanged.
      if ( ++halfMoveClock >= 100) {
        drawn = true;
        drawReason = 2;
      } else {
        quietMoves++;
      }
    }
    // The hash takes the piece from its new square, which for a pawn is the pawn itself, since
    // promotions returned earlier.
    board[move.toSquare] = (board[move.fromSquare]);
    board[move.fromSquare] = 0;
    hash ^=
        zobristPieces[this.sideToMove][(board[move.toSquare] &
                   0x0F) -
        1][move.toSquare];
    switchSide();
    repetitionTable[(int) (hash & (repetitionTable.length - 1))]++;
    // A capture sets quietMoves to 0, so no repetition check can pass; a fifty-move draw needs no
    // further check.
    if (move.capturedPiece != 0 ||
        drawn) {
      return hashEntry;
    }
    // replay the reversible moves backwards; a tally of zero on every square
    // means the pieces stand where they stood before
    if (quietMoves >= 8 &&
        repetitionTable[(int) (hash & (repetitionTable.length - 1))] >= 3) {
      Arrays.fill(squareTally, (byte) 0);
      System.arraycopy(board, 0, boardCopy, 0,
                       board.length);
      int unbalancedSquares = 0;
      int alreadyEncountered = 0;
      // otherSide flips once per undone ply, so it equals sideToMove again after an even number of
      // plies, when the same side would be to move.
      int otherSide = sideToMove;
      final int boardStateCount = moveHistory.size();
      // Walks back through the last quietMoves entries only, as earlier positions cannot
      // match.
      for (int i = boardStateCount - 1; i >= boardStateCount - quietMoves; i--) {
        final HashEntry prevHashEntry = (HashEntry) moveHistory.get(i);
        final Move prevQuiet = prevHashEntry.move;
        squareTally[prevQuiet.fromSquare]++;
        // unbalancedSquares counts squares whose tally is non-zero. When it returns to 0 every piece is
        // back where it was.
        if (squareTally[prevQuiet.fromSquare] == 0) {
          unbalancedSquares--;
        } else {
          unbalancedSquares++;
        }
        squareTally[prevQuiet.toSquare]--;
        if (squareTally[prevQuiet.toSquare] == 0) {
          unbalancedSquares--;
        } else {
          unbalancedSquares++;
        }
        // Undoes the quiet move on the copy; moves in this window never capture, so emptying the
        // destination restores it.
        boardCopy[prevQuiet.fromSquare] = boardCopy[prevQuiet.toSquare];
        boardCopy[prevQuiet.toSquare] = 0;
        if (otherSide == 0) {
          otherSide = 1;
        } else {
          otherSide = 0;
        }
        // A match needs the same side to move, the en passant column from before that move, and
        // identical boards. The second earlier match makes the current position its third
        // occurrence, so the game is drawn with drawReason 3.
        if (unbalancedSquares == 0 &&
            otherSide == sideToMove &&
            prevHashEntry.enPassantFile == enPassantFile &&
            Arrays.equals(board, boardCopy) && ++alreadyEncountered == 2) {
          drawn = true;
          drawReason = 3;
          return hashEntry;
        }
      }
    }
    return hashEntry;
  }

  /**
   * Takes back the last makeMove. The hash, en passant column, castling rights and clocks come
   * straight from the entry. Board, material, positionScore, king squares, castled flags and pawn
   * counts are reversed by hand, in the same cases as makeMove.
   */
  @Override
  public final void unmakeMove() {
    final HashEntry prevHashEntry = (HashEntry) moveHistory.get(moveHistory.size() -
                                                            1);
    final Move lastMove = prevHashEntry.move;
    moveHistory.remove(moveHistory.size() - 1);
    // The bucket is lowered using the hash of the position being left, before the entry's hash
    // replaces it.
    repetitionTable[(int) (hash &
             (repetitionTable.length - 1))]--;
    // After switching, sideToMove is again the side that made the move.
    switchSide();
    hash = prevHashEntry.key;
    enPassantFile = prevHashEntry.enPassantFile;
    castlingRights = (prevHashEntry.castlingRights);
    halfMoveClock = prevHashEntry.halfMoveClock;
    quietMoves = (prevHashEntry.quietMoves);
    drawn =
        false;
    int movePiece = board[lastMove.toSquare];
    if (lastMove.promotionPiece > 0) {
      // A promoted piece stands on the target, so the pawn byte is rebuilt from its colour bits.
      movePiece = (lastMove.promotionPiece & 0x30) | 1;
    }
    // Puts back the origin value that makeMove took away; each path below takes away the
    // destination value.
    positionScore[this.sideToMove] += tableValue(this.sideToMove, movePiece,
                                          lastMove.fromSquare);
    if (lastMove.promotionPiece > 0) {
      if (lastMove.capturedPiece > 0) {
        material[opponent] += pieceValues[lastMove.capturedPiece & 0x0F];
        positionScore[opponent] += tableValue(opponent, lastMove.capturedPiece, lastMove.toSquare);
      }
      board[lastMove.fromSquare] = (byte) ((lastMove.
                                                   promotionPiece &
                                                   0x30) | 1);
      // capturedPiece is 0 when the promotion took nothing, which leaves the square empty.
      board[lastMove.toSquare] = (lastMove.capturedPiece);
      material[sideToMove] -= pieceValues[lastMove.promotionPiece & 0x0F] - 1;
      positionScore[this.sideToMove] -= tableValue(this.sideToMove, lastMove.promotionPiece,
                                    lastMove.toSquare);
      if (this.sideToMove == 0) {
        pawnCount[0]++;
        pawnCounts[0][lastMove.fromSquare & 0x0F]++;
      } else {
        pawnCount[1]++;
        pawnCounts[1][lastMove.fromSquare & 0x0F]++;
      }
      return;
    }
    if ((movePiece &
         0x0F) == 1) {
      final int oldX = (lastMove.fromSquare &
                        0x0F);
      final int oldY = (lastMove.fromSquare >>
                        4);
      final int newX = (lastMove.toSquare &
                        0x0F);
      final int newY = (lastMove.toSquare >>
                        4);
      // The saved en passant column and the landing row (7 for white, 4 for black) identify an en
      // passant capture, the same test isCheckAfter uses.
      if (((movePiece & 0x30) == 0x10 &&
           newY == 7 &&
           prevHashEntry.enPassantFile == newX) ||
          ((movePiece &
            0x30) ==
           0x20 && newY == 4 &&
           prevHashEntry.enPassantFile == newX)) {
        // Example: undoing e5 takes d6 puts the black pawn back on (6 << 4) + 7 = 0x67, d5.
        final int oldEnPassantPlace = (oldY << 4) + newX;
        board[oldEnPassantPlace] = (lastMove.
                                                  capturedPiece);
        board[lastMove.fromSquare] = (board[lastMove.
                                                          toSquare]);
        board[lastMove.toSquare] = 0;
        material[opponent] += pieceValues[lastMove.capturedPiece & 0x0F];
        positionScore[opponent] += tableValue(opponent, lastMove.capturedPiece,
                                   oldEnPassantPlace);
        positionScore[this.sideToMove] -= tableValue(this.sideToMove, movePiece,
                                lastMove.toSquare);
        if (lastMove.capturedPiece ==
            (0x10 | 1)) {
          pawnCount[0]++;
          pawnCounts[0][newX]++;
          pawnCounts[1][newX]--;
          pawnCounts[1][oldX]++;
        } else if (lastMove.capturedPiece ==
                   (0x20 | 1)) {
          pawnCount[1]++;
          pawnCounts[1][newX]++;
          pawnCounts[0][newX]--;
          pawnCounts[0][oldX]++;
        }
        return;
      }
    } else if (movePiece ==
               (0x10 | 6)) {
      // A plain king move only restores the king square here and falls through to the shared undo;
      // castling also puts back the rook.
      kingSquares[0] = lastMove.fromSquare;
      if (lastMove.fromSquare ==
          0x28 &&
          lastMove.toSquare ==
          0x2A) {
        whiteCastled = false;
        positionScore[0] -= tableValue(0,
            (0x10 | 6),
            0x2A);
        positionScore[0] += tableValue(0,
            (0x10 | 4),
            0x2B);
        positionScore[0] -= tableValue(0,
            (0x10 | 4),
            0x29);
        board[0x28] = (0x10 | 6);
        board[0x29] = 0;
        board[0x2A] = 0;
        board[0x2B] = (0x10 | 4);
        return;
      } else if (lastMove.fromSquare ==
                 0x28 &&
                 lastMove.toSquare ==
                 0x26) {
        whiteCastled = false;
        positionScore[0] -= tableValue(0,
            (0x10 | 6),
            0x26);
        positionScore[0] += tableValue(0,
            (0x10 | 4),
            0x24);
        positionScore[0] -= tableValue(0,
            (0x10 | 4),
            0x27);
        board[0x24] = (0x10 | 4);
        board[0x26] = 0;
        board[0x27] = 0;
        board[0x28] = (0x10 | 6);
        return;
      }
    } else if (movePiece ==
               (0x20 | 6)) {
      kingSquares[1] = lastMove.fromSquare;
      if (lastMove.fromSquare ==
          0x98 &&
          lastMove.toSquare ==
          0x9A) {
        blackCastled = false;
        positionScore[1] -= tableValue(1,
            (0x20 | 6),
            0x9A);
        positionScore[1] += tableValue(1,
            (0x20 | 4),
            0x9B);
        positionScore[1] -= tableValue(1,
            (0x20 | 4),
            0x99);
        board[0x98] = (0x20 | 6);
        board[0x99] = 0;
        board[0x9A] = 0;
        board[0x9B] = (0x20 | 4);
        return;
      } else if (lastMove.fromSquare ==
                 0x98 &&
                 lastMove.toSquare ==
                 0x96) {
        blackCastled = false;
        positionScore[1] -= tableValue(1,
            (0x20 | 6),
            0x96);
        positionScore[1] += tableValue(1,
            (0x20 | 4),
            0x94);
        positionScore[1] -= tableValue(1,
            (0x20 | 4),
            0x97);
        board[0x94] = (0x20 | 4);
        board[0x96] = 0;
        board[0x97] = 0;
        board[0x98] = (0x20 | 6);
        return;
      }
    }
    // The piece returns to its origin, and capturedPiece, 0 for a quiet move, refills the
    // destination.
    board[lastMove.fromSquare] = (board[lastMove.
                                                      toSquare]);
    board[lastMove.toSquare] = (lastMove.capturedPiece);
    positionScore[this.sideToMove] -= tableValue(this.sideToMove, movePiece,
                                          lastMove.toSquare);
    if (lastMove.capturedPiece > 0) {
      material[opponent] += pieceValues[lastMove.capturedPiece & 0x0F];
      positionScore[opponent] += tableValue(opponent, lastMove.capturedPiece, lastMove.toSquare);
      if (lastMove.capturedPiece == (0x10 | 1)) {
        pawnCount[0]++;
        pawnCounts[0][lastMove.toSquare & 0x0F]++;
      } else if (lastMove.capturedPiece ==
                 (0x20 | 1)) {
        pawnCount[1]++;
        pawnCounts[1][lastMove.toSquare & 0x0F]++;
      }
      if (movePiece == (0x20 | 1)) {
        pawnCounts[1][lastMove.fromSquare & 0x0F]++;
        pawnCounts[1][lastMove.toSquare & 0x0F]--;
      } else if (movePiece == (0x10 | 1)) {
        pawnCounts[0][lastMove.fromSquare & 0x0F]++;
        pawnCounts[0][lastMove.toSquare & 0x0F]--;
      }
    }
  }

  /**
   * Counts the pieces of one side (0 white, 1 black), kings included, by scanning all 192 bytes
   * and skipping empty ones.
   */
  @Override
  public final int countPieces(final int side) {
    int count = 0;
    for (int i = 0; i < board.length; i++) {
      if (board[i] != 0 && (board[i] &
           0x30) >>
          5 == side) {
        count++;
      }
    }
    return count;
  }

  /**
   * Empties every square and restarts the hash from only the side and castling keys, using
   * sideToMove and castlingRights as they stand after super.clearBoard. pawnCounts is zeroed for
   * all 16 columns.
   */
  @Override
  public final void clearBoard(final boolean log) {
    super.clearBoard(log);
    for (int i = 0; i < 192; i++) {
      board[i] = (0);
    }
    hash = 0;
    hash ^= sideKeys[sideToMove];
    hash ^= castlingKeys[castlingRights];
    for (int i = 0; i < 16; i++) {
      pawnCounts[0][i] = 0;
      pawnCounts[1][i] = 0;
    }
  }

  /**
   * Maps x 0..7 (a..h) and y 0..7 (ranks 1..8) to the mailbox; x 4, y 0 gives (2 << 4) + 8 = 0x28,
   * e1. Empty squares and any unlisted byte return '.'.
   */
  @Override
  public final char getPiece(final int x, final int y) {
    switch (board[((y + 2) << 4) + (x + 4)]) {
      case (0x10 | 2):
        return 'N';
      case (0x10 | 6):
        return 'K';
      case (0x10 | 4):
        return 'R';
      case (0x10 | 3):
        return 'B';
      case (0x10 | 5):
        return 'Q';
      case (0x10 | 1):
        return 'P';
      case (0x20 | 2):
        return 'n';
      case (0x20 | 6):
        return 'k';
      case (0x20 | 4):
        return 'r';
      case (0x20 | 3):
        return 'b';
      case (0x20 | 5):
        return 'q';
      case (0x20 | 1):
        return 'p';
      default:
        return '.';
    }
  }

  /**
   * Puts the piece for one letter on a square, or empties it for any other character. King
   * squares, pawn counts, hash, material and positionScore are updated for both the old and the
   * new occupant.
   */
  @Override
  public final void setPiece(final int x, final int y, final char piece,
                             final boolean log) {
    final int square = (((y + 2) << 4) + (x + 4));
    int newPiece = 0;
    switch (piece) {
      case 'K':
        newPiece = (0x10 | 6);
        break;
      case 'Q':
        newPiece = (0x10 | 5);
        break;
      case 'R':
        newPiece = (0x10 | 4);
        break;
      case 'B':
        newPiece = (0x10 | 3);
        break;
      case 'N':
        newPiece = (0x10 | 2);
        break;
      case 'P':
        newPiece = (0x10 | 1);
        break;
      case 'k':
        newPiece = (0x20 | 6);
        break;
      case 'q':
        newPiece = (0x20 | 5);
        break;
      case 'r':
        newPiece = (0x20 | 4);
        break;
      case 'b':
        newPiece = (0x20 | 3);
        break;
      case 'n':
        newPiece = (0x20 | 2);
        break;
      case 'p':
        newPiece = (0x20 | 1);
        break;
    }
    // Emptying a king's square does not change kingSquares; only placing a king does.
    if (newPiece == (0x10 | 6)) {
      kingSquares[0] = square;
    } else {
      if (newPiece == (0x20 | 6)) {
        kingSquares[1] = square;
      }
    }
    // pawnCounts uses the internal column, hence x + 4.
    if (board[square] == (0x10 | 1)) {
      pawnCounts[0][x + 4]--;
    } else if (board[square] ==
               (0x20 | 1)) {
      pawnCounts[1][x + 4]--;
    }
    if (newPiece == (0x10 | 1)) {
      pawnCounts[0][x + 4]++;
    } else if (newPiece ==
               (0x20 | 1)) {
      pawnCounts[1][x + 4]++;
    }
    // The old occupant leaves the hash and the new one enters; placing the same piece again leaves
    // the hash as it was.
    if (board[square] > 0) {
      hash ^=
          zobristPieces[(board[square] & 0x30) >>
          5][(board[square] &
              0x0F) - 1][square];
    }
    if (newPiece > 0) {
      hash ^= zobristPieces[(newPiece &
                     0x30) >>
          5][(newPiece &
              0x0F) - 1][square];
    }
    if (board[square] > 0 &&
        (board[square] &
         0x0F) != 6) {
      if ((board[square] &
           0x30) ==
          0x10) {
        material[0] -= pieceValues[board[square] & 0x0F];
        positionScore[0] -= tableValue(0, board[square], square);
      } else {
        material[1] -= pieceValues[board[square] & 0x0F];
        positionScore[1] -= tableValue(1, board[square], square);
      }
      if (board[square] ==
          (0x10 | 1)) {
        pawnCount[0]--;
      }
      if (board[square] == (0x20 | 1)) {
        pawnCount[1]--;
      }
    }
    board[square] =
         (byte) (newPiece);
    if (newPiece > 0) {
      if ((newPiece &
           0x30) ==
          0x10) {
        material[0] += pieceValues[newPiece & 0x0F];
        positionScore[0] += tableValue(0, newPiece, square);
      } else {
        material[1] += pieceValues[newPiece & 0x0F];
        positionScore[1] += tableValue(1, newPiece, square);
      }
      if (newPiece ==
          (0x10 | 1)) {
        pawnCount[0]++;
      }
      if (newPiece == (0x20 | 1)) {
        pawnCount[1]++;
      }
    }
    // After an edit, the history length is added to plyOffset, the undo history is dropped and
    // repetition counting restarts with this position counted once.
    plyOffset += moveHistory.size();
    moveHistory.clear();
    isStandardStart =
        false;
    fen = toFen();
    Arrays.fill(repetitionTable, (byte) 0);
    repetitionTable[(int) (hash & (repetitionTable.length - 1))]++;
    if (log) {
      // x + 97 and y + 49 turn the indices into a file letter and a rank digit, e.g. 4 and 0 give
      // e and 1.
      Main.logMessage("setfield " +
                                       (char) (x + 97) + " " +
                                       (char) (y + 49) + " " +
                                       piece, false, false);
      Main.logMessage("", false, false);
    }
  }

  /**
   * Converts the internal column 4..11 to 0..7; -1 means no en passant column.
   */
  @Override
  public final int getEnPassantFile() {
    return (enPassantFile < 0) ? -1 : enPassantFile - 4;
  }

  /**
   * Swaps the hash key of the old column for the new one, then restarts repetition counting and
   * rebuilds the FEN, as setPiece does. A negative file clears the column. Unlike makeMove, it
   * sets the column without looking for a pawn that could capture.
   */
  @Override
  public final void setEnPassantFile(final int file) {
    if (enPassantFile >= 0) {
      hash ^= enPassantKeys[enPassantFile];
    }
    enPassantFile = ((file < 0) ? -1 : file + 4);
    if (file >= 0) {
      hash ^= enPassantKeys[enPassantFile];
    }
    Arrays.fill(repetitionTable, (byte) 0);
    repetitionTable[(int) (hash &
             (repetitionTable.length - 1))]++;
    fen = toFen();
  }

  /**
   * Prints ranks 8 down to 1 with the letters getPiece uses, then a status line. It shows the side
   * to move, the en passant column as 1..8 (internal column minus 3, 0 for none), the castling
   * bits and material, then both clocks, the history length and the hash.
   */
  @Override
  public final void printBoard() {
    int x, y;
    for (y = 7; y >= 0; y--) {
      Main.print((y + 1) + " ");
      for (x = 0; x < 8; x++) {
        switch (board[((y + 2) << 4) + (x + 4)]) {
          case (0x10 | 2):
            Main.print("N");
            break;
          case (0x10 | 6):
            Main.print("K");
            break;
          case (0x10 | 4):
            Main.print("R");
            break;
          case (0x10 | 3):
            Main.print("B");
            break;
          case (0x10 | 5):
            Main.print("Q");
            break;
          case (0x10 | 1):
            Main.print("P");
            break;
          case (0x20 | 2):
            Main.print("n");
            break;
          case (0x20 | 6):
            Main.print("k");
            break;
          case (0x20 | 4):
            Main.print("r");
            break;
          case (0x20 | 3):
            Main.print("b");
            break;
          case (0x20 | 5):
            Main.print("q");
            break;
          case (0x20 | 1):
            Main.print("p");
            break;
          case 0:
            Main.print(".");
            break;
        }
        Main.print(" ");
      }
      Main.log("", false);
    }
    Main.log("  a b c d e f g h", false);
    Main.log("p" +
                                     ((sideToMove == 0) ? 'W' : 'B') +
                                     " e" +
                                     (enPassantFile > 0 ? enPassantFile -
                                      3 : 0) + " cf" +
                                     castlingRights + " w" + material[0] +
                                     " b" + material[1], false);
    Main.log("50m" + halfMoveClock + " 3r" + quietMoves +
                                     " h" + moveHistory.size(), false);
    Main.log("hashCode " + hash, false);
    if (drawn) {
      Main.log("DRAW", false);
    }
  }
}
