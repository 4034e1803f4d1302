/*
 * Draws an interactive chess board in a Swing panel and turns mouse input into calls on a
 * GameController, which it asks for pieces, the last move, clocks and the side to move. The
 * constructor registers the panel with the controller and loads the square, piece and button
 * images. componentResized then derives every layout value from the panel size and sets ready, and
 * paint draws nothing until that has happened. Presses start a drag or hit the edit palette or
 * replay toolbar, releases turn a drag into a move or an edit, and clicks resolve a pending
 * promotion. advanceAnimation counts down the 250-tick slide set up by startAnimation and, while
 * autoplay is on, steps the replay or analysis forward.
 */
package app.chess.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import app.chess.model.Move;
import main.Main;

/**
 * The panel is its own component, mouse and motion listener and registers itself for all three in
 * the constructor, so layout, drag, promotion and animation state all live in the fields below and
 * are shared between the handlers and paint.
 */
public final class BoardView extends JPanel implements ComponentListener, MouseListener, MouseMotionListener {
   /**
    * The colours are shared by every instance and are set once in the static block at the end of
    * the class.
    */
   private static Color highlightColor;
   private static Color blackColor;
   private static Color whiteColor;
   private static Color lightGreen;
   private static Color peachColor;
   private static Color backgroundBlue;
   private static Color darkWoodColor;
   private static Color woodColor;
   private static Color selectionColor;
   private static Color orangeColor;
   /**
    * Rows pick a board texture and columns a shade: drawSquare uses row 0 for the stone board,
    * rows 1 to 4 for BOARD_WOODEN1 and rows 5 to 8 otherwise, and paint picks column 0 or 1 from
    * the square's parity.
    */
   private static String[][] squareImagePaths;
   /**
    * Indexed as [style][set][piece]: style is clamped by drawPiece, set comes from pieceSet and
    * piece is a PieceType ordinal.
    */
   private static String[][][] pieceImagePaths;
   /**
    * Six toolbar images whose array index is the same button index that mousePressed computes from
    * a click.
    */
   private static String[] buttonImagePaths;
   /**
    * Holds a GameMode ordinal, not the enum, so every mode test in this class compares against
    * ordinal().
    */
   private int mode;
   private GameController controller;
   private AnimationThread timer;
   private Font labelFont;
   private Font bigLabelFont;
   /**
    * Width and height of the drawn area, which componentResized fits into the panel at a 34:37
    * ratio.
    */
   private float boardSize;
   private float boardHeight;
   /**
    * Pixel values rounded from the float layout; boardOffsetY is the top of the drawn area,
    * boardOffsetX the left edge of the 8x8 squares, and boardPixelSize their total width.
    */
   private int boardOffsetY;
   private int boardPixelSize;
   private int boardOffsetX;
   /**
    * Top edge of the squares, one square below boardOffsetY; the row above holds the clocks, the
    * replay toolbar, the edit palette and the promotion strip.
    */
   private int boardTop;
   private float squareSizeF;
   private int squareSize;
   /**
    * Half a square in practice: the drawn area is 8.5 squares wide, so each side keeps (8.5 - 8) /
    * 2 = 0.25 of a square for the rank labels.
    */
   private int margin;
   private boolean dragging;
   /**
    * Screen square of the drag origin; -1 marks a piece dragged from the edit palette, and
    * mouseReleased mirrors these in place when the board is flipped.
    */
   private int dragFromCol;
   private int dragFromRow;
   /**
    * PieceType ordinal of the dragged piece, or -1 when an empty square was picked up; paint draws
    * the drag only when it is 0 or more.
    */
   private int dragPiece;
   private int dragX;
   private int dragY;
   /**
    * While set, press, drag and release events are ignored until mouseClicked receives a click on
    * the promotion strip.
    */
   private boolean promotionPending;
   /**
    * Top-left corner of the four-square promotion strip, which sits in the clock row two squares
    * in from the board's left edge.
    */
   private int promotionX;
   private int promotionY;
   private boolean animating;
   /**
    * Start and end squares of the slide in screen coordinates, already mirrored when flipped;
    * animTicks counts down from 250 and also acts as the interpolation weight in paint.
    */
   private int animFromCol;
   private int animFromRow;
   private int animToCol;
   private int animToRow;
   private int animTicks;
   private int animPiece;
   private int animTargetPiece;
   /**
    * When true, advanceAnimation keeps calling redoMove after each finished slide; it can only be
    * true in REPLAY or ANALYSE mode.
    */
   private boolean autoPlay;
   private boolean flipped;
   /**
    * Set by the first componentResized; before that the layout fields and fonts are unset, so
    * paint returns without drawing.
    */
   private boolean ready;
   private int pieceStyle;
   private int boardStyle;
   private BufferedImage[][] squareImages;
   private BufferedImage[][][] pieceImages;
   private BufferedImage[] buttonImages;
   private int pieceSet;
   private boolean smoothScaling;
   private boolean antialiasing;
   /**
    * One texture variant 0 to 3 per screen square, indexed [col][row]; only the wooden boards read
    * it.
    */
   private byte[][] squareVariants;

   public BoardView(GameController controller) {
      this.mode = GameMode.GAME.ordinal();
      this.pieceStyle = PieceImageSet.PIECES_3D_MEDIUM.ordinal();
      this.pieceSet = 1;
      this.smoothScaling = true;
      this.antialiasing = true;
      this.squareVariants = new byte[8][8];
      this.controller = controller;
      // Gives the controller a back-reference to this panel before any input can arrive.
      this.controller.setBoardView(this);
      this.addMouseListener(this);
      this.addMouseMotionListener(this);
      this.addComponentListener(this);
      Random random = new Random();
      // Picks ordinal 0 or 1 at random; the two values drawSquare and paint compare against are
      // BOARD_STONE and BOARD_WOODEN1.
      this.boardStyle = random.nextInt(2);

      // Each square gets a random texture variant for the wooden boards
      for(int col = 0; col < 8; ++col) {
         for(int row = 0; row < 8; ++row) {
            this.squareVariants[col][row] = (byte)random.nextInt(4);
         }
      }

      // Loading stops at the first image that fails; that failure is only logged, and every entry
      // not yet read stays null.
      try {
         this.squareImages = new BufferedImage[squareImagePaths.length][squareImagePaths[0].length];

         for(int i = 0; i < squareImagePaths.length; ++i) {
            for(int j = 0; j < squareImagePaths[i].length; ++j) {
               this.squareImages[i][j] = ImageIO.read(this.getClass().getResource(squareImagePaths[i][j]));
            }
         }

         this.pieceImages = new BufferedImage[pieceImagePaths.length][2][PieceType.COUNT.ordinal()];

         // Both piece sets of each style are read for every piece type, filling pieceImages as
         // [style][set][piece].
         for(int piece = 0; piece < PieceType.COUNT.ordinal(); ++piece) {
            for(int style = 0; style < pieceImagePaths.length; ++style) {
               this.pieceImages[style][0][piece] = ImageIO.read(this.getClass().getResource(pieceImagePaths[style][0][piece]));
               this.pieceImages[style][1][piece] = ImageIO.read(this.getClass().getResource(pieceImagePaths[style][1][piece]));
            }
         }

         this.buttonImages = new BufferedImage[buttonImagePaths.length];

         for(int i = 0; i < buttonImagePaths.length; ++i) {
            this.buttonImages[i] = ImageIO.read(this.getClass().getResource(buttonImagePaths[i]));
         }
      } catch (Exception ex) {
         Main.log("ChessBoarPanel: " + ex.toString(), true);
      }

   }

   /**
    * Sets both timer values to 50, the same frame delay the toolbar's PREV, PLAY and NEXT buttons
    * set.
    */
   public final void setTimer(AnimationThread timer) {
      this.timer = timer;
      this.timer.maxSleep = 50;
      this.timer.frameDelay = 50;
   }

   public final void setMode(int mode) {
      this.mode = mode;
      // Only REPLAY and ANALYSE start with autoplay on; every other mode turns it off.
      if (this.mode != GameMode.REPLAY.ordinal() && this.mode != GameMode.ANALYSE.ordinal()) {
         this.autoPlay = false;
      } else {
         this.autoPlay = true;
      }

      this.repaint();
   }

   /**
    * Drops both a drag in progress and a pending promotion without telling the controller.
    */
   public final void cancelDrag() {
      this.dragging = false;
      this.promotionPending = false;
      this.repaint();
   }

   public final boolean isFlipped() {
      return this.flipped;
   }

   public final void toggleFlipped() {
      if (this.flipped) {
         this.flipped = false;
      } else {
         this.flipped = true;
      }

      this.repaint();
   }

   public final int getPieceStyle() {
      return this.pieceStyle;
   }

   public final void setPieceStyle(int pieceStyle) {
      this.pieceStyle = pieceStyle;
   }

   public final int getBoardStyle() {
      return this.boardStyle;
   }

   public final void setBoardStyle(int boardStyle) {
      this.boardStyle = boardStyle;
   }

   public final int getPieceSet() {
      return this.pieceSet;
   }

   public final void setPieceSet(int pieceSet) {
      this.pieceSet = pieceSet;
   }

   public final boolean isSmoothScaling() {
      return this.smoothScaling;
   }

   public final void setSmoothScaling(boolean smoothScaling) {
      this.smoothScaling = smoothScaling;
   }

   public final boolean isAntialiasing() {
      return this.antialiasing;
   }

   public final void setAntialiasing(boolean antialiasing) {
      this.antialiasing = antialiasing;
   }

   /**
    * Maps a board letter to a PieceType ordinal: upper case gives the white piece and lower case
    * the black one, and any other character, such as an empty square, gives -1.
    */
   private static int pieceIndex(char symbol) {
      switch(symbol) {
      case 'B':
         return PieceType.WHITE_BISHOP.ordinal();
      case 'K':
         return PieceType.WHITE_KING.ordinal();
      case 'N':
         return PieceType.WHITE_KNIGHT.ordinal();
      case 'P':
         return PieceType.WHITE_PAWN.ordinal();
      case 'Q':
         return PieceType.WHITE_QUEN.ordinal();
      case 'R':
         return PieceType.WHITE_ROOK.ordinal();
      case 'b':
         return PieceType.BLACK_BISHOP.ordinal();
      case 'k':
         return PieceType.BLACK_KING.ordinal();
      case 'n':
         return PieceType.BLACK_KNIGHT.ordinal();
      case 'p':
         return PieceType.BLACK_PAWN.ordinal();
      case 'q':
         return PieceType.BLACK_QUEN.ordinal();
      case 'r':
         return PieceType.BLACK_ROOK.ordinal();
      default:
         return -1;
      }
   }

   /**
    * Takes screen coordinates and mirrors both axes when flipped, so the controller is always
    * asked about real board squares; returns -1 for an empty square.
    */
   private int pieceAt(int col, int row) {
      if (this.flipped) {
         col = 7 - col;
         row = 7 - row;
      }

      return pieceIndex(this.controller.getPiece(col, row));
   }

   @Override
   public final Dimension getPreferredSize() {
      // Asks for 8.5 squares of width and 9.25 of height, one clock row plus eight rows plus a
      // quarter-square label strip, measured in square-image pixels.
      int width = this.squareImages[0][0].getWidth() * 17 / 2;
      int height = this.squareImages[0][0].getHeight() * 37 / 4;
      int halfWidth = width / 2;
      int halfHeight = height / 2;
      int resolution = Toolkit.getDefaultToolkit().getScreenResolution();
      // Takes half the image-based size and scales it by screen DPI over 96, never below that
      // half; for example, 64-pixel square images give 272x296 at 96 or 72 DPI and 408x444 at 144
      // DPI.
      int scaledWidth = Math.max(halfWidth, halfWidth * resolution / 96);
      int scaledHeight = Math.max(halfHeight, halfHeight * resolution / 96);
      return new Dimension(scaledWidth, scaledHeight);
   }

   public final void componentResized(ComponentEvent event) {
      Rectangle bounds = this.getBounds();
      // The drawn area keeps a 34:37 aspect ratio; a square is 2/17 of its width
      float scaledHeight;
      // Uses the full width when the matching height fits, otherwise the full height; for a
      // 340x400 panel 340*37/34 = 370 fits, so boardSize is 340 and boardHeight 370.
      if (!((scaledHeight = bounds.width * 37.0F / 34.0F) > bounds.height)) {
         this.boardSize = bounds.width;
         this.boardHeight = scaledHeight;
      } else {
         this.boardSize = bounds.height * 34.0F / 37.0F;
         this.boardHeight = bounds.height;
      }

      // Continuing that case: a square is 340*2/17 = 40, the squares take 320, margin is 10,
      // boardOffsetY is 15, boardOffsetX 10, boardTop 55 and promotionX 90.
      float square = this.boardSize * 2.0F / 17.0F;
      this.squareSize = (int)(square + 0.5F);
      this.squareSizeF = square;
      float boardPixels = square * 8.0F;
      this.boardPixelSize = (int)(boardPixels + 0.5F);
      float marginF = (this.boardSize - boardPixels) / 2.0F;
      this.margin = (int)(marginF + 0.5F);
      float offsetX = (bounds.width - this.boardSize) / 2.0F;
      float offsetY = (bounds.height - this.boardHeight) / 2.0F;
      this.boardOffsetY = (int)(offsetY + 0.5F);
      float left = offsetX + marginF;
      this.boardOffsetX = (int)(left + 0.5F);
      this.boardTop = (int)(offsetY + this.squareSizeF + 0.5F);
      this.promotionX = (int)(left + square * 2.0F + 0.5F);
      this.promotionY = this.boardOffsetY;
      // Converts the margin from pixels to points so the label text matches the margin: a 10-pixel
      // margin at 96 DPI gives 7.5, rounded to 8, and the large font gets 15.
      float fontSize = marginF * 72.0F / Toolkit.getDefaultToolkit().getScreenResolution();
      this.labelFont = new Font("Arial", Font.PLAIN, (int)(fontSize + 0.5F));
      this.bigLabelFont = new Font("Arial", Font.PLAIN, (int)(fontSize * 2.0F + 0.5F));
      // Only after every layout value is set does paint start drawing.
      this.ready = true;
      this.repaint();
   }

   public final void componentMoved(ComponentEvent event) {
   }

   public final void componentShown(ComponentEvent event) {
   }

   public final void componentHidden(ComponentEvent event) {
   }

   public final void mousePressed(MouseEvent event) {
      if (event.getButton() == MouseEvent.BUTTON1) {
         // The promotion strip must be answered by a click first, so presses never start a new
         // drag while it is shown.
         if (this.promotionPending) {
            return;
         }

         // Piece palette above the board in edit mode
         if (this.mode == GameMode.EDIT_BOARD.ordinal() && event.getY() < this.boardTop) {
            // Palette slots are half a square wide and start one square right of the board edge;
            // with boardOffsetX 10 and squares of 40, x from 50 to 69 gives slot 0.
            int paletteIndex = (event.getX() - this.boardOffsetX - this.squareSize) / (this.squareSize / 2);
            if (paletteIndex >= PieceType.COUNT.ordinal()) {
               return;
            }

            // Slot i maps to the PieceType ordinal i places after WHITE_PAWN, the same order paint
            // uses to draw the palette.
            this.dragPiece = paletteIndex + PieceType.WHITE_PAWN.ordinal();
            this.dragging = true;
            // A -1 origin tells mouseReleased this piece came from the palette, so it is placed
            // rather than moved.
            this.dragFromCol = -1;
            this.dragFromRow = -1;
            this.dragX = event.getX() - this.squareSize / 2;
            this.dragY = event.getY() - this.squareSize / 2;
            this.repaint();
            return;
         }

         // Replay toolbar: BEGIN, PREV, STOP, PLAY, NEXT, END
         if ((this.mode == GameMode.REPLAY.ordinal() || this.mode == GameMode.ANALYSE.ordinal()) && event.getY() < this.boardTop - this.squareSize / 4 && event.getY() >= this.boardTop - this.squareSize * 3 / 4) {
            // Slots are 2/3 of a square wide starting two squares in, computed with integer
            // division; with squares of 40 each slot is 26 pixels.
            int button = (event.getX() - this.boardOffsetX - 2 * this.squareSize) / (this.squareSize * 2 / 3);
            if (button < 0 || button >= 6) {
               return;
            }

            // Button 2 (STOP) always works; while the analysis is autoplaying every other button
            // only shows the message.
            if (button == 2) {
               this.controller.waitForComputerStop();
               this.autoPlay = false;
               this.timer.frameDelay = 200;
            } else if (this.mode == GameMode.ANALYSE.ordinal() && this.autoPlay) {
               JOptionPane.showMessageDialog(null, "You can't use BEGIN, PREV, PLAY, NEXT, END buttons while computer is thinking.\nYou have to press STOP button.");
            } else if (button == 0) {
               this.autoPlay = false;
               this.timer.frameDelay = 200;
               this.controller.undoAll();
            } else if (button == 1) {
               this.autoPlay = false;
               this.timer.frameDelay = 50;
               this.controller.undoLastMove();
            } else if (button == 3) {
               this.autoPlay = true;
               this.timer.frameDelay = 50;
               this.repaint();
               // In analysis mode PLAY first asks for the next analysis move, then every mode
               // redoes a move at once so playback starts without waiting.
               if (this.mode == GameMode.ANALYSE.ordinal()) {
                  this.controller.showNextAnalysisMove();
               }

               this.controller.redoMove();
            } else if (button == 4) {
               this.autoPlay = false;
               this.timer.frameDelay = 50;
               this.controller.redoMove();
            } else if (button == 5) {
               this.autoPlay = false;
               this.timer.frameDelay = 200;
               this.controller.redoAll();
            }

            this.repaint();
         }

         if (event.getX() - this.boardOffsetX < 0) {
            return;
         }

         if (event.getY() - this.boardTop < 0) {
            return;
         }

         // Integer division turns pixels into a screen column and a row counted from the top, and
         // 7 minus that row makes row 0 the bottom rank on screen.
         int col = (event.getX() - this.boardOffsetX) / this.squareSize;
         int row = 7 - (event.getY() - this.boardTop) / this.squareSize;
         if (col >= 8 || row < 0 || row >= 8) {
            return;
         }

         // The drag origin is stored in screen coordinates; only the piece lookup mirrors them
         // when the board is flipped.
         this.dragging = true;
         this.dragFromCol = col;
         this.dragFromRow = row;
         if (this.flipped) {
            this.dragPiece = pieceIndex(this.controller.getPiece(7 - col, 7 - row));
         } else {
            this.dragPiece = pieceIndex(this.controller.getPiece(col, row));
         }

         // Keeps the pointer at the centre of the dragged piece, which is drawn with its top-left
         // corner half a square up and left.
         this.dragX = event.getX() - this.squareSize / 2;
         this.dragY = event.getY() - this.squareSize / 2;
         this.repaint();
      } else if (event.getButton() == MouseEvent.BUTTON3 && this.mode == GameMode.EDIT_BOARD.ordinal()) {
         if (event.getX() - this.boardOffsetX < 0) {
            return;
         }

         if (event.getY() - this.boardTop < 0) {
            return;
         }

         int col = (event.getX() - this.boardOffsetX) / this.squareSize;
         int row = 7 - (event.getY() - this.boardTop) / this.squareSize;
         if (col >= 8 || row < 0 || row >= 8) {
            return;
         }

         if (this.flipped) {
            this.controller.removePiece(7 - col, 7 - row);
         } else {
            this.controller.removePiece(col, row);
         }

         this.repaint();
      }

   }

   public final void mouseReleased(MouseEvent event) {
      if (event.getButton() == MouseEvent.BUTTON1) {
         if (this.dragging) {
            if (this.promotionPending) {
               return;
            }

            // When the controller is not idle the drop does nothing except end the drag below.
            if (this.controller.isIdle()) {
               int col;
               int row;
               if (this.flipped) {
                  // Converts both the drop square and the stored origin into board coordinates; a
                  // palette origin of -1 becomes 8, which still fails the 0 to 7 test below, so it
                  // keeps taking the placement path.
                  col = 7 - (event.getX() - this.boardOffsetX) / this.squareSize;
                  row = (event.getY() - this.boardTop) / this.squareSize;
                  this.dragFromCol = 7 - this.dragFromCol;
                  this.dragFromRow = 7 - this.dragFromRow;
               } else {
                  col = (event.getX() - this.boardOffsetX) / this.squareSize;
                  row = 7 - (event.getY() - this.boardTop) / this.squareSize;
               }

               if (this.mode == GameMode.EDIT_BOARD.ordinal()) {
                  // Dropping a piece outside the board removes it
                  if (col < 0 || row < 0 || col >= 8 || row >= 8 || event.getY() < this.boardTop) {
                     if (this.dragFromCol >= 0 && this.dragFromCol < 8) {
                        this.controller.removePiece(this.dragFromCol, this.dragFromRow);
                     }

                     this.dragging = false;
                     this.repaint();
                     return;
                  }

                  if (this.dragFromCol >= 0 && this.dragFromCol < 8) {
                     this.controller.movePiece(this.dragFromCol, this.dragFromRow, col, row);
                  } else {
                     // Turns the palette piece's ordinal back into its board letter, the inverse
                     // of pieceIndex, with '.' for anything unmatched.
                     int piece = this.dragPiece;
                     char symbol;
                     if (piece == PieceType.WHITE_PAWN.ordinal()) {
                        symbol = 'P';
                     } else if (piece == PieceType.WHITE_ROOK.ordinal()) {
                        symbol = 'R';
                     } else if (piece == PieceType.WHITE_KNIGHT.ordinal()) {
                        symbol = 'N';
                     } else if (piece == PieceType.WHITE_BISHOP.ordinal()) {
                        symbol = 'B';
                     } else if (piece == PieceType.WHITE_QUEN.ordinal()) {
                        symbol = 'Q';
                     } else if (piece == PieceType.WHITE_KING.ordinal()) {
                        symbol = 'K';
                     } else if (piece == PieceType.BLACK_PAWN.ordinal()) {
                        symbol = 'p';
                     } else if (piece == PieceType.BLACK_ROOK.ordinal()) {
                        symbol = 'r';
                     } else if (piece == PieceType.BLACK_KNIGHT.ordinal()) {
                        symbol = 'n';
                     } else if (piece == PieceType.BLACK_BISHOP.ordinal()) {
                        symbol = 'b';
                     } else if (piece == PieceType.BLACK_QUEN.ordinal()) {
                        symbol = 'q';
                     } else {
                        symbol = piece == PieceType.BLACK_KING.ordinal() ? 'k' : '.';
                     }

                     this.controller.placePiece(col, row, symbol);
                  }
               } else {
                  int result;
                  // A result of 1 passes the turn on: the engine starts thinking, or in a
                  // two-human game the board flips to the other player; 0 opens the promotion
                  // strip; any other value only ends the drag.
                  if ((result = this.controller.tryMove(this.dragFromCol, this.dragFromRow, col, row)) == 1) {
                     if (!this.controller.isTwoHumans()) {
                        this.controller.startThinking();
                     } else {
                        this.toggleFlipped();
                     }
                  } else if (result == 0) {
                     this.promotionPending = true;
                  }
               }
            }

            this.dragging = false;
            this.repaint();
         }
      }

   }

   public final void mouseDragged(MouseEvent event) {
      if (this.dragging) {
         if (this.promotionPending) {
            return;
         }

         // Follows the pointer only while a drag is active, keeping the piece centred on it.
         this.dragX = event.getX() - this.squareSize / 2;
         this.dragY = event.getY() - this.squareSize / 2;
         this.repaint();
      }

   }

   public final void mouseClicked(MouseEvent event) {
      if (this.promotionPending) {
         int x = event.getX();
         int y = event.getY();
         // Clicks outside the four-square strip return early and leave the promotion pending.
         if (x < this.promotionX || y < this.promotionY || x >= this.promotionX + this.squareSize * 4 || y >= this.promotionY + this.squareSize) {
            return;
         }

         // The slot order queen, rook, knight, bishop matches the order paint draws the strip;
         // lower-case letters are sent whatever the side to move.
         int choice = (x - this.promotionX) / this.squareSize;
         boolean promoted = false;
         switch(choice) {
         case 0:
            promoted = this.controller.promotePawn('q');
            break;
         case 1:
            promoted = this.controller.promotePawn('r');
            break;
         case 2:
            promoted = this.controller.promotePawn('n');
            break;
         case 3:
            promoted = this.controller.promotePawn('b');
         }

         // The strip closes after any click inside it, even when promotePawn returns false; only
         // true passes the turn on, as after a normal move.
         this.promotionPending = false;
         if (promoted) {
            if (!this.controller.isTwoHumans()) {
               this.controller.startThinking();
            } else {
               this.toggleFlipped();
            }
         }

         this.repaint();
      }

   }

   public final void mouseEntered(MouseEvent event) {
   }

   public final void mouseExited(MouseEvent event) {
   }

   public final void mouseMoved(MouseEvent event) {
   }

   /**
    * Takes board coordinates and stores them as screen coordinates; pieceAt mirrors them back, so
    * both pieces are read from the real from and to squares.
    */
   public final void startAnimation(int fromCol, int fromRow, int toCol, int toRow) {
      this.animating = true;
      if (this.flipped) {
         this.animFromCol = 7 - fromCol;
         this.animFromRow = 7 - fromRow;
         this.animToCol = 7 - toCol;
         this.animToRow = 7 - toRow;
      } else {
         this.animFromCol = fromCol;
         this.animFromRow = fromRow;
         this.animToCol = toCol;
         this.animToRow = toRow;
      }

      this.animPiece = this.pieceAt(this.animFromCol, this.animFromRow);
      this.animTargetPiece = this.pieceAt(this.animToCol, this.animToRow);
      // 250 ticks is the full slide; advanceAnimation takes elapsed time off, and paint
      // interpolates while the count is above zero.
      this.animTicks = 250;
   }

   private void drawSquare(Graphics graphics, int shade, int col, int row, int x, int y) {
      BufferedImage image;
      // Picks the texture row: row 0 for stone, rows 1 to 4 for BOARD_WOODEN1 and 5 to 8 for the
      // other board, offset by the square's variant 0 to 3.
      if (this.boardStyle == BoardStyle.BOARD_STONE.ordinal()) {
         image = this.squareImages[0][shade];
      } else if (this.boardStyle == BoardStyle.BOARD_WOODEN1.ordinal()) {
         image = this.squareImages[this.squareVariants[col][row] + 1][shade];
      } else {
         image = this.squareImages[this.squareVariants[col][row] + 5][shade];
      }

      // Stretches the whole source image onto one square, whatever its pixel size.
      graphics.drawImage(image, x, y, x + this.squareSize, y + this.squareSize, 0, 0, image.getWidth(), image.getHeight(), null);
   }

   private void drawPiece(Graphics graphics, int piece, int x, int y, int style) {
      int styleIndex = style;
      // Styles beyond the loaded sets fall back to the last set, so an out-of-range style still
      // draws.
      if (style >= pieceImagePaths.length) {
         styleIndex = pieceImagePaths.length - 1;
      }

      BufferedImage image = this.pieceImages[styleIndex][this.pieceSet][piece];
      // 3D pieces are drawn larger than the square and overlap the square above
      if (style == PieceImageSet.PIECES_3D_MEDIUM.ordinal() || style == PieceImageSet.PIECES_3D_BIG.ordinal()) {
         int divisor;
         if (style == PieceImageSet.PIECES_3D_MEDIUM.ordinal()) {
            divisor = 4;
         } else {
            divisor = 2;
         }

         // Medium pieces overhang by s/8 on each side and s/4 upward, big ones by s/4 and s/2;
         // with squares of 40 a medium piece covers x-5 to x+45 and y-10 to y+40, and the bottom
         // edge always stays on the square's.
         graphics.drawImage(image, x - this.squareSize / (divisor * 2), y - this.squareSize / divisor, x + this.squareSize + this.squareSize / (divisor * 2), y + this.squareSize, 0, 0, image.getWidth(), image.getHeight(), null);
      } else {
         graphics.drawImage(image, x, y, x + this.squareSize, y + this.squareSize, 0, 0, image.getWidth(), image.getHeight(), null);
      }
   }

   public final void advanceAnimation(int elapsed) {
      if (this.animating) {
         this.animTicks -= elapsed;
         // The slide has finished once the countdown drops below zero; a count that lands exactly
         // on zero is handled by a later call.
         if (this.animTicks < 0) {
            if (this.autoPlay) {
               this.repaint();
               // In analysis mode the next step waits 1000 after showNextAnalysisMove returns
               // true, and autoplay stops when it returns false; a replay waits 750 before the
               // next redoMove.
               if (this.mode == GameMode.ANALYSE.ordinal()) {
                  if (this.controller.showNextAnalysisMove()) {
                     this.timer.lastTime = System.currentTimeMillis();
                     this.timer.pause(1000);
                  } else {
                     this.autoPlay = false;
                  }
               } else {
                  this.timer.pause(750);
               }

               // When redoMove returns false autoplay turns off and animating stays set with a
               // negative count, which paint treats the same as no animation.
               if (this.autoPlay && !this.controller.redoMove()) {
                  this.autoPlay = false;
                  return;
               }
            } else {
               // Without autoplay the count is pinned at 0 and the slide ends, so paint draws the
               // piece on its square again.
               this.animTicks = 0;
               this.animating = false;
            }
         }
      }

   }

   @Override
   public final void paint(Graphics graphics) {
      if (this.ready) {
         Graphics2D g2 = (Graphics2D)graphics;
         if (this.smoothScaling) {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
         } else {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
         }

         if (this.antialiasing) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
         } else {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
         }

         Rectangle clip = graphics.getClipBounds();
         if (this.boardStyle == BoardStyle.BOARD_WOODEN2.ordinal()) {
            graphics.setColor(woodColor);
         } else if (this.boardStyle == BoardStyle.BOARD_WOODEN1.ordinal()) {
            graphics.setColor(darkWoodColor);
         } else {
            graphics.setColor(backgroundBlue);
         }

         // Clears the panel with the board style's background colour before anything else is
         // drawn.
         graphics.fillRect(0, 0, clip.width, clip.height);
         if (this.mode == GameMode.EDIT_BOARD.ordinal()) {
            for(int i = 0; i < PieceType.COUNT.ordinal(); ++i) {
               // Each palette piece is one square wide but centred on its half-square hit slot
               // from mousePressed: slot i starts at boardOffsetX + s + i*s/2 and the piece starts
               // a quarter square left of that.
               int x = this.boardOffsetX + (i + 2) * this.squareSize / 2 - this.squareSize / 4;
               int y = this.boardTop - this.squareSize;
               this.drawPiece(graphics, PieceType.WHITE_PAWN.ordinal() + i, x, y, PieceImageSet.PIECES_3D_SMALL.ordinal());
            }
         }

         if (this.mode == GameMode.REPLAY.ordinal() || this.mode == GameMode.ANALYSE.ordinal()) {
            for(int i = 0; i < this.buttonImages.length; ++i) {
               // Each half-square button is centred in its 2/3-square hit slot by the s/6 offset,
               // inside the band mousePressed tests.
               int x = this.boardOffsetX + 2 * this.squareSize + i * this.squareSize * 2 / 3 + this.squareSize / 6;
               int y = this.boardTop - this.squareSize * 3 / 4;
               // The PLAY button gets an orange backing while autoplay is on.
               if (i == 3 && this.autoPlay) {
                  graphics.setColor(orangeColor);
                  graphics.fillRect(x, y, this.squareSize / 2, this.squareSize / 2);
               }

               graphics.drawImage(this.buttonImages[i], x, y, this.squareSize / 2, this.squareSize / 2, null);
            }
         }

         Move lastMove = this.controller.getLastMove();
         int lastFromCol = 0;
         int lastFromRow = 0;
         int lastToCol = 0;
         int lastToRow = 0;
         if (lastMove != null) {
            lastFromCol = lastMove.getFromFile();
            lastFromRow = lastMove.getFromRank();
            lastToCol = lastMove.getToFile();
            lastToRow = lastMove.getToRank();
            // The last move is mirrored into screen coordinates so it can be compared with the
            // loop's screen squares.
            if (this.flipped) {
               lastFromCol = 7 - lastFromCol;
               lastFromRow = 7 - lastFromRow;
               lastToCol = 7 - lastToCol;
               lastToRow = 7 - lastToRow;
            }
         }

         // Rows are drawn from the top of the screen down, so a tall 3D piece lower on screen
         // paints over the square above it.
         for(int row = 7; row >= 0; --row) {
            for(int col = 0; col < 8; ++col) {
               int x = this.boardOffsetX + col * this.squareSize;
               int y = this.boardTop + (7 - row) * this.squareSize;
               // Squares where col + row is even, a1 among them, use shade 1 and the rest shade 0,
               // swapping correctly when flipped because 7 - c + 7 - r has the same parity.
               if ((col + row & 1) == 0) {
                  this.drawSquare(graphics, 1, col, row, x, y);
               } else {
                  this.drawSquare(graphics, 0, col, row, x, y);
               }

               // Frame the squares of the last move
               if (lastMove != null && lastFromCol == col && lastFromRow == row || lastMove != null && lastToCol == col && lastToRow == row) {
                  graphics.setColor(highlightColor);
                  // Each frame bar is about an eighth of a square thick, (s + 4) / 8 rounded; with
                  // squares of 40 the bars are 5 pixels wide and the far ones start at 35.
                  graphics.fillRect(x, y, this.squareSize, (this.squareSize + 4) / 8);
                  graphics.fillRect(x, y + (this.squareSize * 7 + 4) / 8, this.squareSize, (this.squareSize + 4) / 8);
                  graphics.fillRect(x, y, (this.squareSize + 4) / 8, this.squareSize);
                  graphics.fillRect(x + (this.squareSize * 7 + 4) / 8, y, (this.squareSize + 4) / 8, this.squareSize);
               }

               // Skips the square a drag started from and the animation's target square, which are
               // drawn separately further down.
               if ((!this.dragging || this.dragFromCol != col || this.dragFromRow != row) && (this.animTicks <= 0 || this.animToCol != col || this.animToRow != row)) {
                  int piece;
                  if ((piece = this.pieceAt(col, row)) >= 0) {
                     this.drawPiece(graphics, piece, x, y, this.pieceStyle);
                  }
               }
            }
         }

         if (this.animTicks > 0) {
            int fromX = this.boardOffsetX + this.animFromCol * this.squareSize;
            int fromY = this.boardTop + (7 - this.animFromRow) * this.squareSize;
            int toX = this.boardOffsetX + this.animToCol * this.squareSize;
            int toY = this.boardTop + (7 - this.animToRow) * this.squareSize;
            // The piece standing on the target square is drawn first so the sliding piece passes
            // over it.
            if (this.animTargetPiece >= 0) {
               this.drawPiece(graphics, this.animTargetPiece, toX, toY, this.pieceStyle);
            }

            // Interpolate the moving piece between its start and target squares
            int x = (fromX * this.animTicks + toX * (250 - this.animTicks)) / 250;
            int y = (fromY * this.animTicks + toY * (250 - this.animTicks)) / 250;
            if (this.animPiece >= 0) {
               this.drawPiece(graphics, this.animPiece, x, y, this.pieceStyle);
            }
         }

         if (this.boardStyle != BoardStyle.BOARD_STONE.ordinal()) {
            graphics.setColor(whiteColor);
         } else {
            graphics.setColor(blackColor);
         }

         graphics.setFont(this.labelFont);
         FontMetrics metrics = graphics.getFontMetrics(this.labelFont);
         int ascent = metrics.getAscent();

         for(int i = 0; i < 8; ++i) {
            char rank;
            if (this.flipped) {
               // Rank labels run 8 down to 1 from the top, or 1 up to 8 when flipped, each centred
               // in the left margin beside its row.
               rank = (char)('1' + i);
            } else {
               rank = (char)('8' - i);
            }

            int charWidth = metrics.charWidth(rank);
            int x = this.boardOffsetX - this.margin + (this.margin - charWidth + 1) / 2;
            int y = this.boardTop + i * this.squareSize + (this.squareSize + ascent + 1) / 2;
            graphics.drawString("" + rank, x, y);
         }

         for(int i = 0; i < 8; ++i) {
            char file;
            if (this.flipped) {
               // File labels run A to H, or H to A when flipped, each centred under its column in
               // the strip below the board.
               file = (char)('A' + (7 - i));
            } else {
               file = (char)('A' + i);
            }

            int charWidth = metrics.charWidth(file);
            int x = this.boardOffsetX + i * this.squareSize + (this.squareSize - charWidth + 1) / 2;
            int y = this.boardTop + this.boardPixelSize + (this.margin + ascent) / 2;
            graphics.drawString("" + file, x, y);
         }

         if (this.boardStyle != BoardStyle.BOARD_STONE.ordinal()) {
            graphics.setColor(peachColor);
         } else {
            graphics.setColor(lightGreen);
         }

         graphics.setFont(this.bigLabelFont);
         FontMetrics bigMetrics = graphics.getFontMetrics(this.bigLabelFont);
         int bigAscent = bigMetrics.getAscent();
         String clockText;
         // Clock 0 is drawn left-aligned and clock 1 right-aligned to the board's right edge, both
         // vertically centred in the row above the board.
         graphics.drawString(this.controller.getClockText(0, false), this.boardOffsetX, this.boardOffsetY + (this.squareSize + bigAscent) / 2);
         clockText = this.controller.getClockText(1, false);
         graphics.drawString(clockText, this.boardOffsetX + this.boardPixelSize - bigMetrics.stringWidth(clockText), this.boardOffsetY + (this.squareSize + bigAscent) / 2);
         // The dragged piece is drawn last so it stays on top of the board and labels.
         if (this.dragging && !this.promotionPending && this.dragPiece >= 0) {
            this.drawPiece(graphics, this.dragPiece, this.dragX, this.dragY, this.pieceStyle);
         }

         if (this.promotionPending) {
            graphics.setColor(selectionColor);
            graphics.fillRect(this.promotionX, this.promotionY, 4 * this.squareSize, this.squareSize);
            // Turn 0 shows the white pieces and any other value the black ones, in the queen,
            // rook, knight, bishop order mouseClicked relies on.
            if (this.controller.getTurn() == 0) {
               this.drawPiece(graphics, PieceType.WHITE_QUEN.ordinal(), this.promotionX, this.promotionY, this.pieceStyle);
               this.drawPiece(graphics, PieceType.WHITE_ROOK.ordinal(), this.promotionX + this.squareSize, this.promotionY, this.pieceStyle);
               this.drawPiece(graphics, PieceType.WHITE_KNIGHT.ordinal(), this.promotionX + 2 * this.squareSize, this.promotionY, this.pieceStyle);
               this.drawPiece(graphics, PieceType.WHITE_BISHOP.ordinal(), this.promotionX + 3 * this.squareSize, this.promotionY, this.pieceStyle);
            } else {
               this.drawPiece(graphics, PieceType.BLACK_QUEN.ordinal(), this.promotionX, this.promotionY, this.pieceStyle);
               this.drawPiece(graphics, PieceType.BLACK_ROOK.ordinal(), this.promotionX + this.squareSize, this.promotionY, this.pieceStyle);
               this.drawPiece(graphics, PieceType.BLACK_KNIGHT.ordinal(), this.promotionX + 2 * this.squareSize, this.promotionY, this.pieceStyle);
               this.drawPiece(graphics, PieceType.BLACK_BISHOP.ordinal(), this.promotionX + 3 * this.squareSize, this.promotionY, this.pieceStyle);
            }
         }

      }
   }

   static {
      // Colours are plain RGB values shared by every panel.
      highlightColor = new Color(192, 128, 128);
      blackColor = new Color(0, 0, 0);
      whiteColor = new Color(255, 255, 255);
      lightGreen = new Color(192, 255, 128);
      peachColor = new Color(255, 192, 128);
      backgroundBlue = new Color(64, 128, 255);
      darkWoodColor = new Color(16, 32, 0);
      woodColor = new Color(32, 64, 0);
      selectionColor = new Color(64, 128, 255);
      orangeColor = new Color(255, 128, 64);
      // Nine rows of two shades for the board textures, three piece styles of two sets each, and
      // six toolbar button images, all loaded as class-path resources.
      squareImagePaths = new String[][]{{"/fwl.png", "/fbl.png"}, {"/f2wl1.png", "/f2bl1.png"}, {"/f2wl2.png", "/f2bl2.png"}, {"/f2wl3.png", "/f2bl3.png"}, {"/f2wl4.png", "/f2bl4.png"}, {"/f3wl1.png", "/f3bl1.png"}, {"/f3wl2.png", "/f3bl2.png"}, {"/f3wl3.png", "/f3bl3.png"}, {"/f3wl4.png", "/f3bl4.png"}};
      pieceImagePaths = new String[][][]{{{"/pwc.png", "/rwc.png", "/nwc.png", "/bwc.png", "/qwc.png", "/kwc.png", "/pbc.png", "/rbc.png", "/nbc.png", "/bbc.png", "/qbc.png", "/kbc.png"}, {"/pwc.png", "/rwc.png", "/nwc.png", "/bwc.png", "/qwc.png", "/kwc.png", "/pbc.png", "/rbc.png", "/nbc.png", "/bbc.png", "/qbc.png", "/kbc.png"}}, {{"/pwa.png", "/rwa.png", "/nwa.png", "/bwa.png", "/qwa.png", "/kwa.png", "/pba.png", "/rba.png", "/nba.png", "/bba.png", "/qba.png", "/kba.png"}, {"/pwa.png", "/rwa.png", "/nwa.png", "/bwa.png", "/qwa.png", "/kwa.png", "/pba.png", "/rba.png", "/nba.png", "/bba.png", "/qba.png", "/kba.png"}}, {{"/pwl.png", "/rwl.png", "/nwl.png", "/bwl.png", "/qwl.png", "/kwl.png", "/pbl.png", "/rbl.png", "/nbl.png", "/bbl.png", "/qbl.png", "/kbl.png"}, {"/pw.png", "/rw.png", "/nw.png", "/bw.png", "/qw.png", "/kw.png", "/pb.png", "/rb.png", "/nb.png", "/bb.png", "/qb.png", "/kb.png"}}};
      buttonImagePaths = new String[]{"/r1.png", "/r2.png", "/r3.png", "/r4.png", "/r5.png", "/r6.png"};
   }
}
