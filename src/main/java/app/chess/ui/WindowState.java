/*
 * Builds the main chess window and its menus, and turns each menu action into calls on the
 * GameController and the BoardView. The window has four menu bars: one for normal play and one
 * each for watching, analysing and editing. A mode change swaps bars and moves the shared
 * Appearance and Help menus onto the bar being shown. The player mode, both clocks and the level
 * are kept as menu indices in savedSettings, which goes to the controller on save and exit and
 * comes back through restoreSettings. Appearance choices are written to a small config file on
 * each change and read back when the window is built.
 */
package app.chess.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.WindowConstants;

import app.chess.model.Evaluator;
import app.chess.model.SearchEngine;
import chess.board.BitBoardEvaluator;
import main.Main;

/**
 * Acts both as the frame's window listener and as the single action listener of every menu item,
 * check box and radio item built here, so actionPerformed tells sources apart by object identity.
 */
public final class WindowState extends WindowAdapter implements ActionListener {
	
	private GameController game;
	private BoardView board;
	/**
	 * Only one of these bars is on the frame at a time: menuBar for play, and the others for edit,
	 * watch and analyse modes.
	 */
	private JMenuBar menuBar, editMenuBar, watchMenuBar, analyseMenuBar;
	/**
	 * Opened by the Custom Level item, which also disables the frame; restoreWindow enables it
	 * again.
	 */
	private EngineSettingsFrame levelDialog;
	/**
	 * Shared by all four menu bars. A Swing component has one parent, so adding these menus to the
	 * bar about to be shown also takes them off the previous one.
	 */
	private JMenu appearanceMenu, helpMenu;
	private JFrame frame;
	/**
	 * Each array is sized from its enum and filled by ordinal, so actionPerformed can find an item
	 * by the same ordinal.
	 */
	private JMenuItem[] gameItems, editItems;
	private ButtonGroup editGroup;
	/**
	 * Indexed by CastlingRight ordinals. Box i stands for flag bit 1 << i, so white short is 1,
	 * white long 2, black short 4 and black long 8.
	 */
	private JCheckBox[] castlingBoxes;
	/**
	 * Item 0 is None and items 1 to 8 are files A to H, so item k maps to en passant file k - 1,
	 * and file -1 maps back to item 0.
	 */
	private JRadioButtonMenuItem[] enPassantItems;
	private ButtonGroup enPassantGroup;
	private JMenuItem[] watchItems, analyseItems;
	/**
	 * Indexed by PlayerMenuItem ordinals. The two clock entries are submenus holding the
	 * clockItems rows, so only the first three entries join playerGroup.
	 */
	private JMenuItem[] playerItems;
	private ButtonGroup playerGroup;
	/**
	 * PlayerMenuItem ordinal of the active player mode; the setters compare against it so that
	 * picking the current mode again does nothing.
	 */
	private int currentPlayer;
	/**
	 * Per level settings for the seven fixed depth levels, indexed 0 to 6 in menu order. Entries 3
	 * to 6 also turn on quiescence search. The constructor uses levelQuiescence to tell these two
	 * groups apart when matching an engine to a menu item.
	 */
	private static int levelDepths[] = {1, 2, 4, 1, 2, 3, 4};
	private static boolean levelQuiescence[] = {false, false, false, true, true, true, true};
	/**
	 * Passed to setRandomMistakesPercent; only entry 2 is nonzero.
	 */
	private static int levelMistakes[] = {0, 0, 3, 0, 0, 0, 0};
	/**
	 * Maximum random value given to every evaluator thread at that depth level; only entry 2 is
	 * nonzero.
	 */
	private static int levelEvalRandom[] = {0, 0, 200, 0, 0, 0, 0};
	/**
	 * Per move limits in seconds for the seven timed levels. The constructor also uses this table
	 * to map an engine's time limit back to a menu item.
	 */
	private static int levelSeconds[] = {1, 5, 15, 60, 300, 900, 3600};
	private JMenuItem[] levelItems;
	private ButtonGroup levelGroup;
	private JMenuItem[] actionItems;
	/**
	 * One row per human clock and one column per choice: 0 is off, 1 to 7 are fixed times, and 8
	 * is Stoper. The chosen column is what savedSettings stores for that clock.
	 */
	private JRadioButtonMenuItem[][] clockItems;
	private ButtonGroup[] clockGroups;
	private JMenuItem[] appearanceItems;
	private ButtonGroup boardGroup, pieceGroup, imageGroup;
	private ButtonGroup filterGroup, antialiasGroup;
	private JMenuItem[] helpItems;
	/**
	 * Four menu indices, one per ItemGroup slot: player, clock 1, clock 2 and level. The array is
	 * handed to the controller on exit and save, and restoreSettings replaces it.
	 */
	private int savedSettings[];
	/**
	 * The last files picked in the load and save choosers, used to open the next chooser in the
	 * same folder with that file preselected; New Game clears both.
	 */
	private File loadFile, saveFile;
	
	public WindowState(GameController game) {
		// Starts at zeros and is filled in as each default selection is made below.
		savedSettings = new int[4];
		this.game = game;
		levelDialog = new EngineSettingsFrame(this, this.game.getFirstSide());
		JFrame.setDefaultLookAndFeelDecorated(true);
		frame = new JFrame(Main.title);
		// Closing goes only through windowClosing, so the user can be asked first and the settings
		// are saved before the process ends.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		board = new BoardView(this.game);
		frame.addWindowListener(this);
		frame.getContentPane().add(board);
		menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);
		JMenu menu = new JMenu("File");
		menuBar.add(menu);
		gameItems = new JMenuItem[MainMenuAction.values().length];
		gameItems[MainMenuAction.NEW_GAME.ordinal()] = new JMenuItem("New Game");
		gameItems[MainMenuAction.LOAD_GAME.ordinal()] = new JMenuItem("Load Game");
		gameItems[MainMenuAction.LOAD_REPLAY.ordinal()] = new JMenuItem("Watch Game");
		gameItems[MainMenuAction.ANALYSE_GAME.ordinal()] = new JMenuItem("Analyse Saved Game");
		gameItems[MainMenuAction.SAVE_GAME.ordinal()] = new JMenuItem("Save Game");
		gameItems[MainMenuAction.EDIT_BOARD.ordinal()] = new JMenuItem("Edit Board");
		gameItems[MainMenuAction.EXIT_GAME.ordinal()] = new JMenuItem("Exit Game");
		for(int idx=0; idx<gameItems.length; idx++) {
			gameItems[idx].addActionListener(this);
			menu.add(gameItems[idx]);
		}
		JMenu playersMenu = new JMenu("Players");
		menuBar.add(playersMenu);
		playerItems = new JMenuItem[PlayerMenuItem.values().length];
		playerItems[PlayerMenuItem.COMPUTER_PLAYS_WHITE.ordinal()] = 
			new JRadioButtonMenuItem("Computer Plays White");
		playerItems[PlayerMenuItem.COMPUTER_PLAYS_BLACK.ordinal()] =
			new JRadioButtonMenuItem("Computer Plays Black");
		playerItems[PlayerMenuItem.TWO_HUMANS.ordinal()] =
			new JRadioButtonMenuItem("Two Humans");
		playerItems[PlayerMenuItem.REVERSE_BOARD.ordinal()] =
			new JMenuItem("Rotate Board");
		playerItems[PlayerMenuItem.HUMAN_1_CLOCK.ordinal()] = new JMenu("Human Clock 1");
		playerItems[PlayerMenuItem.HUMAN_2_CLOCK.ordinal()] = new JMenu("Human Clock 2");
		playerGroup = new ButtonGroup();
		playerGroup.add(playerItems[PlayerMenuItem.COMPUTER_PLAYS_WHITE.ordinal()]);
		playerGroup.add(playerItems[PlayerMenuItem.COMPUTER_PLAYS_BLACK.ordinal()]);
		playerGroup.add(playerItems[PlayerMenuItem.TWO_HUMANS.ordinal()]);
		playerItems[PlayerMenuItem.COMPUTER_PLAYS_BLACK.ordinal()].setSelected(true);
		savedSettings[ItemGroup.PLAYER_ITEMS.ordinal()] = 1;
		currentPlayer = PlayerMenuItem.COMPUTER_PLAYS_BLACK.ordinal();
		for(int idx=0; idx<playerItems.length; idx++) {
			playerItems[idx].addActionListener(this);
			playersMenu.add(playerItems[idx]);
			// Puts a separator after Rotate Board, so the two clock submenus sit apart from the
			// mode items.
			if(playerItems[idx] == playerItems[PlayerMenuItem.REVERSE_BOARD.ordinal()]) {
				playersMenu.addSeparator();
			}
		}
		clockItems = new JRadioButtonMenuItem[2][9];
		clockGroups = new ButtonGroup[2];
		for(int clock=0; clock<2; clock++) {
			clockGroups[clock] = new ButtonGroup();
			clockItems[clock][0] = new JRadioButtonMenuItem("clock off");
			clockItems[clock][1] = new JRadioButtonMenuItem("5 minutes");
			clockItems[clock][2] = new JRadioButtonMenuItem("10 minutes");
			clockItems[clock][3] = new JRadioButtonMenuItem("15 minutes");
			clockItems[clock][4] = new JRadioButtonMenuItem("20 minutes");
			clockItems[clock][5] = new JRadioButtonMenuItem("30 minutes");
			clockItems[clock][6] = new JRadioButtonMenuItem("45 minutes");
			clockItems[clock][7] = new JRadioButtonMenuItem("60 minutes");
			clockItems[clock][8] = new JRadioButtonMenuItem("Stoper");
			for(int idx=0; idx<clockItems[clock].length; idx++) {
				clockItems[clock][idx].addActionListener(this);
				clockGroups[clock].add(clockItems[clock][idx]);
				// The submenu for clock c is found by adding c to HUMAN_1_CLOCK's ordinal, so
				// HUMAN_2_CLOCK must directly follow it.
				playerItems[PlayerMenuItem.HUMAN_1_CLOCK.ordinal()+clock].add(clockItems[clock][idx]);
			}
			// Both clocks default to 5 minutes, column 1, and the same column goes into
			// savedSettings.
			clockItems[clock][1].setSelected(true);
			savedSettings[ItemGroup.CLOCK1_ITEMS.ordinal()+clock] = 1;
		}
		JMenu levelMenu = new JMenu("Level");
		menuBar.add(levelMenu);
		levelItems = new JMenuItem[SkillLevel.values().length];
		levelItems[SkillLevel.LEVEL_1.ordinal()] = 
			new JRadioButtonMenuItem("It's my first game");
		levelItems[SkillLevel.LEVEL_2.ordinal()] = 
			new JRadioButtonMenuItem("Beginner");
		levelItems[SkillLevel.LEVEL_3.ordinal()] = 
			new JRadioButtonMenuItem("Novice");
		levelItems[SkillLevel.LEVEL_4.ordinal()] = 
			new JRadioButtonMenuItem("Average");
		levelItems[SkillLevel.LEVEL_5.ordinal()] = 
			new JRadioButtonMenuItem("Experienced");
		levelItems[SkillLevel.LEVEL_6.ordinal()] = 
			new JRadioButtonMenuItem("Skilled");
		levelItems[SkillLevel.LEVEL_7.ordinal()] = 
			new JRadioButtonMenuItem("Adept");
		levelItems[SkillLevel.LEVEL_TIME_1.ordinal()] = 
			new JRadioButtonMenuItem("Master, 1s on Computer Clock");
		levelItems[SkillLevel.LEVEL_TIME_2.ordinal()] = 
			new JRadioButtonMenuItem("Master, 5s on Computer Clock");
		levelItems[SkillLevel.LEVEL_TIME_3.ordinal()] = 
			new JRadioButtonMenuItem("Master, 15s on Computer Clock");
		levelItems[SkillLevel.LEVEL_TIME_4.ordinal()] = 
			new JRadioButtonMenuItem("Master, 1m on Computer Clock");
		levelItems[SkillLevel.LEVEL_TIME_5.ordinal()] = 
			new JRadioButtonMenuItem("Master, 5m on Computer Clock");
		levelItems[SkillLevel.LEVEL_TIME_6.ordinal()] = 
			new JRadioButtonMenuItem("Master, 15m on Computer Clock");
		levelItems[SkillLevel.LEVEL_TIME_7.ordinal()] = 
			new JRadioButtonMenuItem("Master, 60m on Computer Clock");
		levelItems[SkillLevel.CUSTOM_LEVEL.ordinal()] = new JRadioButtonMenuItem("Custom Level");
		levelGroup = new ButtonGroup();
		for(int idx=0; idx<levelItems.length; idx++) {
			levelGroup.add(levelItems[SkillLevel.LEVEL_1.ordinal()+idx]);
			levelItems[idx].addActionListener(this);
			levelMenu.add(levelItems[idx]);
			// Separators after index 6 and index 13 split the depth levels, the timed levels and
			// the custom item.
			if(idx==6 || idx==13) levelMenu.addSeparator();
		}
		SearchEngine engine = this.game.getFirstSide().getCoordinator();
		// Mode 2 is what the depth levels set and mode 1 is what the timed levels set in
		// actionPerformed; any mode other than 2 is matched against the timed levels here.
		if(engine.getLevelMode() == 2) {
			int depth = engine.getLevelDepth();
			int idx = 0;
			// With quiescence on, the scan starts at the first quiescence entry, index 3. It then
			// moves right while the entry's depth is below the engine's, stopping at the last
			// entry. For depth 3 with quiescence it goes 3 (depth 1), 4 (depth 2), 5 (depth 3) and
			// gives 5. Without quiescence, depth 3 stops at index 2, whose depth is 4.
			if(engine.isQuiescenceSearch()) {
				while(!levelQuiescence[idx]) ++idx;
			}
			while(levelDepths[idx]<depth && idx<levelDepths.length-1) ++idx;
			levelItems[SkillLevel.LEVEL_1.ordinal()+idx].setSelected(true);
			// Depth levels are saved as indices 0 to 6.
			savedSettings[ItemGroup.LEVEL_ITEMS.ordinal()] = idx;
		}
		else {
			// Converts milliseconds to whole seconds. The downward scan then picks the largest
			// timed level not above that, or index 0. For 20000 ms: 3600, 900, 300 and 60 are all
			// above 20, and 15 is not, so the index is 2.
			int seconds = engine.getLevelTime() / 1000;
			int idx = levelSeconds.length-1;
			while(levelSeconds[idx]>seconds && idx>0) --idx;
			levelItems[SkillLevel.LEVEL_TIME_1.ordinal()+idx].setSelected(true);
			// Timed levels come after the seven depth levels, so the saved index is offset by 7.
			// For example, index 2 is saved as 9.
			savedSettings[ItemGroup.LEVEL_ITEMS.ordinal()] = idx+levelSeconds.length;
		}
		JMenu actionMenu = new JMenu("Action");
		menuBar.add(actionMenu);
		actionItems = new JMenuItem[PlayAction.values().length];
		actionItems[PlayAction.TAKE_BACK.ordinal()] = new JMenuItem("Take Back");
		actionItems[PlayAction.HINT.ordinal()] = new JMenuItem("Quick Hint");
		actionItems[PlayAction.MOVES_AVALIBLE.ordinal()] = new JMenuItem("Avalible moves list");
		actionItems[PlayAction.GAME_INFO.ordinal()] = new JMenuItem("Game Info");
		
		for(int idx=0; idx<actionItems.length; idx++) {
			actionItems[idx].addActionListener(this);
			actionMenu.add(actionItems[idx]);
		}
		appearanceMenu = new JMenu("Appearance");
		menuBar.add(appearanceMenu);
		appearanceItems = new JMenuItem[RenderOption.values().length];
		appearanceItems[RenderOption.STONE_BOARD.ordinal()] = new JRadioButtonMenuItem("Stone Board");
		appearanceItems[RenderOption.WOODEN_BOARD1.ordinal()] = new JRadioButtonMenuItem("Wooden Board 1");
		appearanceItems[RenderOption.WOODEN_BOARD2.ordinal()] = new JRadioButtonMenuItem("Wooden Board 2");
		appearanceItems[RenderOption.CLASSIC1_PIECES.ordinal()] = new JRadioButtonMenuItem("Classic Pieces");
		appearanceItems[RenderOption.CLASSIC2_PIECES.ordinal()] = new JRadioButtonMenuItem("Chess Alpha 2 Pieces");
		appearanceItems[RenderOption.SMALL_PIECES.ordinal()] = new JRadioButtonMenuItem("Small Textured Pieces");
		appearanceItems[RenderOption.MEDIUM_PIECES.ordinal()] = new JRadioButtonMenuItem("Medium Textured Pieces");
		appearanceItems[RenderOption.BIG_PIECES.ordinal()] = new JRadioButtonMenuItem("Big Textured Pieces");
		appearanceItems[RenderOption.LOW_DETAIL_IMAGES.ordinal()] = new JRadioButtonMenuItem("8bit images");
		appearanceItems[RenderOption.HIGH_DETAIL_IMAGES.ordinal()] = new JRadioButtonMenuItem("32bit images");
		appearanceItems[RenderOption.NN_FILTERING.ordinal()] = new JRadioButtonMenuItem("Nearest Neighbor Filtering");
		appearanceItems[RenderOption.BILINEAR_FILTERING.ordinal()] = new JRadioButtonMenuItem("Bilinear Filtering");
		appearanceItems[RenderOption.AA_OFF.ordinal()] = new JRadioButtonMenuItem("Antialiasing off");
		appearanceItems[RenderOption.AA_ON.ordinal()] = new JRadioButtonMenuItem("Antialiasing on");
		// Only listeners are attached here; grouping and menu placement follow.
		for(int idx=0; idx<RenderOption.values().length; idx++) {
			appearanceItems[idx].addActionListener(this);
		}
		// There is one group per setting, so choosing an item clears only the other items of that
		// same setting.
		boardGroup = new ButtonGroup();
		pieceGroup = new ButtonGroup();
		imageGroup = new ButtonGroup();
		filterGroup = new ButtonGroup();
		antialiasGroup = new ButtonGroup();
		boardGroup.add(appearanceItems[RenderOption.STONE_BOARD.ordinal()]);
		boardGroup.add(appearanceItems[RenderOption.WOODEN_BOARD1.ordinal()]);
		boardGroup.add(appearanceItems[RenderOption.WOODEN_BOARD2.ordinal()]);
		pieceGroup.add(appearanceItems[RenderOption.CLASSIC1_PIECES.ordinal()]);
		pieceGroup.add(appearanceItems[RenderOption.CLASSIC2_PIECES.ordinal()]);
		pieceGroup.add(appearanceItems[RenderOption.SMALL_PIECES.ordinal()]);
		pieceGroup.add(appearanceItems[RenderOption.MEDIUM_PIECES.ordinal()]);
		pieceGroup.add(appearanceItems[RenderOption.BIG_PIECES.ordinal()]);
		imageGroup.add(appearanceItems[RenderOption.LOW_DETAIL_IMAGES.ordinal()]);
		imageGroup.add(appearanceItems[RenderOption.HIGH_DETAIL_IMAGES.ordinal()]);
		filterGroup.add(appearanceItems[RenderOption.NN_FILTERING.ordinal()]);
		filterGroup.add(appearanceItems[RenderOption.BILINEAR_FILTERING.ordinal()]);
		antialiasGroup.add(appearanceItems[RenderOption.AA_OFF.ordinal()]);
		antialiasGroup.add(appearanceItems[RenderOption.AA_ON.ordinal()]);
		appearanceMenu.add(appearanceItems[RenderOption.STONE_BOARD.ordinal()]);
		appearanceMenu.add(appearanceItems[RenderOption.WOODEN_BOARD1.ordinal()]);
		appearanceMenu.add(appearanceItems[RenderOption.WOODEN_BOARD2.ordinal()]);
		appearanceMenu.addSeparator();
		appearanceMenu.add(appearanceItems[RenderOption.CLASSIC1_PIECES.ordinal()]);
		appearanceMenu.add(appearanceItems[RenderOption.CLASSIC2_PIECES.ordinal()]);
		appearanceMenu.add(appearanceItems[RenderOption.SMALL_PIECES.ordinal()]);
		appearanceMenu.add(appearanceItems[RenderOption.MEDIUM_PIECES.ordinal()]);
		appearanceMenu.add(appearanceItems[RenderOption.BIG_PIECES.ordinal()]);
		appearanceMenu.addSeparator();
		appearanceMenu.add(appearanceItems[RenderOption.LOW_DETAIL_IMAGES.ordinal()]);
		appearanceMenu.add(appearanceItems[RenderOption.HIGH_DETAIL_IMAGES.ordinal()]);
		appearanceMenu.addSeparator();
		appearanceMenu.add(appearanceItems[RenderOption.NN_FILTERING.ordinal()]);
		appearanceMenu.add(appearanceItems[RenderOption.BILINEAR_FILTERING.ordinal()]);
		appearanceMenu.addSeparator();
		appearanceMenu.add(appearanceItems[RenderOption.AA_OFF.ordinal()]);
		appearanceMenu.add(appearanceItems[RenderOption.AA_ON.ordinal()]);
		// The board's current style selects its item by offset from the first board item. The
		// other four settings start at fixed defaults until the config file below overrides them.
		appearanceItems[RenderOption.STONE_BOARD.ordinal()+board.getBoardStyle()].setSelected(true);
		appearanceItems[RenderOption.MEDIUM_PIECES.ordinal()].setSelected(true);
		appearanceItems[RenderOption.HIGH_DETAIL_IMAGES.ordinal()].setSelected(true);
		appearanceItems[RenderOption.BILINEAR_FILTERING.ordinal()].setSelected(true);
		appearanceItems[RenderOption.AA_ON.ordinal()].setSelected(true);
		pieceGroup = new ButtonGroup();
		helpMenu = new JMenu("Help");
		menuBar.add(helpMenu);
		helpItems = new JMenuItem[AboutCommand.values().length];
		helpItems[AboutCommand.ABOUT.ordinal()] = new JMenuItem("About");
		for(int idx=0; idx<helpItems.length; idx++) {
			helpItems[idx].addActionListener(this);
			helpMenu.add(helpItems[idx]);
		}
		
		// The three mode bars are built without Appearance and Help; those menus are added when a
		// bar is shown.
		watchMenuBar = new JMenuBar();
		menu = new JMenu("Watch Game");
		watchMenuBar.add(menu);
		watchItems = new JMenuItem[GameMenuCommand.values().length];
		watchItems[GameMenuCommand.GAME_INFO.ordinal()] = new JMenuItem("Game Info");
		watchItems[GameMenuCommand.REVERSE_BOARD.ordinal()] = new JMenuItem("Rotate Board");
		watchItems[GameMenuCommand.HINT.ordinal()] = new JMenuItem("Hint");
		watchItems[GameMenuCommand.SAVE_TO_THIS_POINT.ordinal()] = new JMenuItem("Save Game to This Point");
		watchItems[GameMenuCommand.EXIT.ordinal()] = new JMenuItem("Exit from Watch Game");
		for(int idx=0; idx<watchItems.length; idx++) {
			watchItems[idx].addActionListener(this);
			menu.add(watchItems[idx]);
		}
		analyseMenuBar = new JMenuBar();
		menu = new JMenu("Analyse Game");
		analyseMenuBar.add(menu);
		analyseItems = new JMenuItem[GameMenuOption.values().length];
		analyseItems[GameMenuOption.GAME_INFO.ordinal()] = new JMenuItem("Game Info");
		analyseItems[GameMenuOption.REVERSE_BOARD.ordinal()] = new JMenuItem("Rotate Board");
		analyseItems[GameMenuOption.SAVE_TO_THIS_POINT.ordinal()] = new JMenuItem("Save Game to This Point");
		analyseItems[GameMenuOption.EXIT.ordinal()] = new JMenuItem("Exit from Analyse");
		for(int idx=0; idx<analyseItems.length; idx++) {
			analyseItems[idx].addActionListener(this);
			menu.add(analyseItems[idx]);
		}
		editMenuBar = new JMenuBar();
		menu = new JMenu("Edit");
		editMenuBar.add(menu);
		editItems = new JMenuItem[EditModeAction.values().length];
		editItems[EditModeAction.WHITE_PLAYER_TO_MOVE.ordinal()] = 
			new JRadioButtonMenuItem("White on Move");
		editItems[EditModeAction.BLACK_PLAYER_TO_MOVE.ordinal()] = 
			new JRadioButtonMenuItem("Black on Move");
		editItems[EditModeAction.CASTLING_FLAGS.ordinal()] = new JMenu("Castling Flags");
		editItems[EditModeAction.EN_PASSANT.ordinal()] = new JMenu("En Passant Capture Possibility");
		editItems[EditModeAction.CLEAR_BOARD.ordinal()] = new JMenuItem("Clear Board");
		editItems[EditModeAction.START_POSITION.ordinal()] = new JMenuItem("Start Position");
		editItems[EditModeAction.MOVES_AVALIBLE.ordinal()] = new JMenuItem("Avalible moves list");
		editItems[EditModeAction.GAME_INFO.ordinal()] = new JMenuItem("Game Info");
		editItems[EditModeAction.REVERSE_BOARD.ordinal()] = new JMenuItem("Rotate Board");
		editItems[EditModeAction.SAVE_GAME.ordinal()] = new JMenuItem("Save Game");
		editItems[EditModeAction.EXIT_EDITING.ordinal()] = new JMenuItem("Exit Editing");
		editGroup = new ButtonGroup();
		editGroup.add(editItems[EditModeAction.WHITE_PLAYER_TO_MOVE.ordinal()]);
		editGroup.add(editItems[EditModeAction.BLACK_PLAYER_TO_MOVE.ordinal()]);
		for(int idx=0; idx<editItems.length; idx++) {
			editItems[idx].addActionListener(this);
			menu.add(editItems[idx]);
			// Separators follow indices 3, 5 and 8, so the order of the EditModeAction ordinals
			// decides the grouping.
			if(idx==3 || idx==5 || idx==8) menu.addSeparator();
		}
		// The box order matches the flag bits 1, 2, 4 and 8 used in actionPerformed.
		castlingBoxes = new JCheckBox[4];
		castlingBoxes[0] = new JCheckBox("Short white castling");
		castlingBoxes[1] = new JCheckBox("Long white castling");
		castlingBoxes[2] = new JCheckBox("Short black castling");
		castlingBoxes[3] = new JCheckBox("Long black castling");
		for(int idx=0; idx<4; idx++) {
			castlingBoxes[idx].addActionListener(this);
			editItems[EditModeAction.CASTLING_FLAGS.ordinal()].add(castlingBoxes[idx]);
		}
		enPassantItems = new JRadioButtonMenuItem[9];
		enPassantItems[0] = new JRadioButtonMenuItem("None");
		editItems[EditModeAction.EN_PASSANT.ordinal()].add(enPassantItems[0]);
		enPassantItems[0].addActionListener(this);
		for(int idx=0; idx<8; idx++) {
			// Each label is one letter, 'A' plus idx, giving A to H.
			enPassantItems[idx+1] = new JRadioButtonMenuItem(""+(char)('A'+idx));
			editItems[EditModeAction.EN_PASSANT.ordinal()].add(enPassantItems[idx+1]);
			enPassantItems[idx+1].addActionListener(this);
		}
		enPassantGroup = new ButtonGroup();
		for(int idx=0; idx<9; idx++) {
			enPassantGroup.add(enPassantItems[idx]);
		}
		// try to load board config
		try (BufferedReader br = new BufferedReader(new FileReader("ArabianKnight.gui.config"))) {
			// Reads five bytes in the order saveConfig writes them: board style, piece style,
			// image set, smoothing flag, antialiasing flag. Each value is also an offset into
			// appearanceItems from the first item of its group, so each group's ordinals must stay
			// contiguous. Any failure, including a missing file, keeps the defaults already
			// selected, but values applied before the failure stay applied. The file is closed
			// either way.
			int val;
			val = br.read();
			board.setBoardStyle(val);
			appearanceItems[RenderOption.STONE_BOARD.ordinal()+val].setSelected(true);
			val = br.read();
			board.setPieceStyle(val);
			appearanceItems[RenderOption.CLASSIC1_PIECES.ordinal()+val].setSelected(true);
			val = br.read();
			board.setPieceSet(val);
			appearanceItems[RenderOption.LOW_DETAIL_IMAGES.ordinal()+val].setSelected(true);
			val = br.read();
			// The same value is both a flag, where nonzero means on, and an offset from the off
			// item. So it has to be 0 or 1 to land in its own two-item group.
			board.setSmoothScaling(val!=0);
			appearanceItems[RenderOption.NN_FILTERING.ordinal()+val].setSelected(true);
			val = br.read();
			board.setAntialiasing(val!=0);
			appearanceItems[RenderOption.AA_OFF.ordinal()+val].setSelected(true);
		} catch(Exception e) { }
		// pack runs before setVisible, so the frame opens sized to the board and the menu bar.
		frame.pack();
		frame.setVisible(true);
	}
	/**
	 * The saved menu indices reach the controller before System.exit ends the process; nothing
	 * after this call runs.
	 */
	private void exitApplication() {
		game.exitAndSave(savedSettings);
		System.exit(0);
	}
	/**
	 * Quits without asking when the game has no moves. Otherwise it asks, and any answer other
	 * than Yes returns and leaves the window open.
	 */
	private void confirmExit() {
		if(game.hasNoMoves()) exitApplication();
		int ret = JOptionPane.showConfirmDialog(null, 
				"Are you sure you want to quit?", Main.title, 
				JOptionPane.YES_NO_OPTION);
		if(ret == JOptionPane.YES_OPTION) exitApplication();
	}
	@Override
	public final void windowClosing(WindowEvent evt) {
		confirmExit();
	}
	/**
	 * Enables and shows the frame again after the Custom Level action disabled it, then repaints
	 * the board.
	 */
	public final void restoreWindow() {
		frame.setEnabled(true);
		frame.setVisible(true);
		board.repaint();
	}
	public final BoardView getBoardView() {
		return board;
	}
	/**
	 * Writes five values in the order the constructor reads them: board style, piece style, image
	 * set, and then 1 or 0 for smooth scaling and for antialiasing. BufferedWriter.write(int)
	 * writes a single char, so each value takes one char. Any exception is caught and ignored.
	 */
	private void saveConfig() {
		try {
			BufferedWriter bw;
			bw = new BufferedWriter(new FileWriter("ArabianKnight.gui.config"));
			bw.write(board.getBoardStyle());
			bw.write(board.getPieceStyle());
			bw.write(board.getPieceSet());
			if(board.isSmoothScaling()) bw.write(1);
			else bw.write(0);
			if(board.isAntialiasing()) bw.write(1);
			else bw.write(0);
			bw.close();
		} catch(Exception e) { }
	}
	/**
	 * Puts clock 0 into the same state as its Stoper item, setClock(0, 0, 1), and selects that
	 * item, which is the last in the row. Picking a depth level calls this.
	 */
	public final void setStopwatchClock() {
		game.setClock(0, 0, 1);
		clockItems[0][clockItems[0].length-1].setSelected(true);
	}
	/**
	 * Adopts the given array as savedSettings, so later menu changes write into it, then selects
	 * the stored item in each group. Each entry is used directly as an array index: clock columns
	 * 0 to 8, a levelItems index and a playerItems index. Only the menu selections and
	 * currentPlayer change; no game or engine call is made.
	 */
	public final void restoreSettings(int[] savedSettings) {
		this.savedSettings = savedSettings;
		clockItems[0][savedSettings[ItemGroup.CLOCK1_ITEMS.ordinal()]].setSelected(true);
		clockItems[1][savedSettings[ItemGroup.CLOCK2_ITEMS.ordinal()]].setSelected(true);
		levelItems[savedSettings[ItemGroup.LEVEL_ITEMS.ordinal()]].setSelected(true);
		playerItems[savedSettings[ItemGroup.PLAYER_ITEMS.ordinal()]].setSelected(true);
		currentPlayer = savedSettings[ItemGroup.PLAYER_ITEMS.ordinal()];
	}
	/**
	 * Does nothing if the computer already plays white. Otherwise it records the choice, leaves
	 * two humans mode and gives side 0 to the computer. It starts the search at once when it is
	 * white's turn, so play does not wait for a human move.
	 */
	private void setComputerWhite() {
		if(currentPlayer != PlayerMenuItem.COMPUTER_PLAYS_WHITE.ordinal()) {
			savedSettings[ItemGroup.PLAYER_ITEMS.ordinal()] = PlayerMenuItem.COMPUTER_PLAYS_WHITE.ordinal();
			game.setTwoHumans(false);
			game.setComputerSide(0);
			if(game.getTurn() == 0) {
				game.startThinking();
			}
			currentPlayer = PlayerMenuItem.COMPUTER_PLAYS_WHITE.ordinal();
		}
	}
	/**
	 * Mirrors setComputerWhite for side 1: the search starts at once only when it is black's turn.
	 */
	private void setComputerBlack() {
		if(currentPlayer != PlayerMenuItem.COMPUTER_PLAYS_BLACK.ordinal()) {
			savedSettings[ItemGroup.PLAYER_ITEMS.ordinal()] = PlayerMenuItem.COMPUTER_PLAYS_BLACK.ordinal();
			game.setTwoHumans(false);
			game.setComputerSide(1);
			if(game.getTurn() == 1) {
				game.startThinking();
			}
			currentPlayer = PlayerMenuItem.COMPUTER_PLAYS_BLACK.ordinal();
		}
	}
	/**
	 * Checks the event source by identity through a fixed chain of branches. Clock items and the
	 * depth and timed level items are not named in the chain; the final branch finds them by
	 * scanning their arrays.
	 */
	public final void actionPerformed(ActionEvent evt) {
		JDialog dialog;
		JFileChooser chooser;
		String filename;
		if(evt.getSource()==gameItems[MainMenuAction.EXIT_GAME.ordinal()]) {
			confirmExit();
		}
		else if(evt.getSource()==gameItems[MainMenuAction.NEW_GAME.ordinal()]) {
			loadFile = null;
			saveFile = null;
			// The board is unflipped first, so a new game always starts with the default
			// orientation.
			if(board.isFlipped()) board.toggleFlipped();
			game.newGame();
			// When the computer plays white it must make the first move, so the search starts
			// right away.
			if(currentPlayer == PlayerMenuItem.COMPUTER_PLAYS_WHITE.ordinal()) game.startThinking();
			// Drops any piece being dragged from the old position before repainting.
			board.cancelDrag();
			board.repaint();
		}
		else if(gameItems[MainMenuAction.LOAD_GAME.ordinal()]==evt.getSource() || 
				evt.getSource()==gameItems[MainMenuAction.LOAD_REPLAY.ordinal()] || 
				evt.getSource()==gameItems[MainMenuAction.ANALYSE_GAME.ordinal()]) {
			dialog = new JDialog();
			// Without an earlier load the chooser opens in the working directory; otherwise it
			// opens in the last file's folder with that file selected.
			if(loadFile == null) chooser = new JFileChooser(new File("."));
			else {
				chooser = new JFileChooser(loadFile.getParent());
				chooser.setSelectedFile(loadFile);
			}
			chooser.setFileFilter(new PgnFileFilter());
			if(chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
				filename = chooser.getSelectedFile().getPath();
				game.loadGame(filename, this);
				// Watch and analyse switch both the controller and the board into their mode,
				// start the analysis, unflip the board and swap in that mode's menu bar.
				if(evt.getSource() == gameItems[MainMenuAction.LOAD_REPLAY.ordinal()]) {
					game.setGameMode(ViewMode.REPLAY.ordinal());
					board.setMode(GameMode.REPLAY.ordinal());
					game.startAnalysis();
					if(board.isFlipped()) board.toggleFlipped();
					watchMenuBar.add(appearanceMenu);
					watchMenuBar.add(helpMenu);
					// pack fits the new menu bar, and then the old size is put back, so switching
					// bars does not resize the window.
					Dimension dim = frame.getSize();
					frame.setJMenuBar(watchMenuBar);
					frame.pack();
					frame.setSize(dim);
				}
				else if(evt.getSource() == gameItems[MainMenuAction.ANALYSE_GAME.ordinal()]) {
					game.setGameMode(ViewMode.ANALYSE.ordinal());
					board.setMode(GameMode.ANALYSE.ordinal());
					game.startAnalysis();
					if(board.isFlipped()) board.toggleFlipped();
					analyseMenuBar.add(appearanceMenu);
					analyseMenuBar.add(helpMenu);
					Dimension dim = frame.getSize();
					frame.setJMenuBar(analyseMenuBar);
					frame.pack();
					frame.setSize(dim);
				}
				else if(!game.isTwoHumans() && game.getFirstSide().getBoard(0).getSideToMove() == game.getComputerSide()) {
					game.startThinking();
				}
				// Remembered only after a successful approve, so a cancelled dialog keeps the
				// earlier folder.
				loadFile = chooser.getSelectedFile();
				board.repaint();
			}
		}
		else if(evt.getSource() == watchItems[GameMenuCommand.EXIT.ordinal()] || 
				evt.getSource() == analyseItems[GameMenuOption.EXIT.ordinal()]) {
			// Analysis stops before the modes change back to GAME.
			game.stopAnalysis();
			game.setGameMode(ViewMode.GAME.ordinal());
			board.setMode(GameMode.GAME.ordinal());
			// Play goes on from the position shown; the engine moves at once on its side's turn.
			game.setTurn(game.getFirstSide().getBoard(0).getSideToMove());
			if(!game.isTwoHumans() && game.getTurn() == game.getComputerSide()) game.startThinking();
			menuBar.add(appearanceMenu);
			menuBar.add(helpMenu);
			Dimension dim = frame.getSize();
			frame.setJMenuBar(menuBar);
			frame.pack();
			frame.setSize(dim);
		}
		else if(gameItems[MainMenuAction.SAVE_GAME.ordinal()]==evt.getSource() || 
				watchItems[GameMenuCommand.SAVE_TO_THIS_POINT.ordinal()]==evt.getSource() || 
				analyseItems[GameMenuOption.SAVE_TO_THIS_POINT.ordinal()]==evt.getSource() || 
				editItems[EditModeAction.SAVE_GAME.ordinal()] == evt.getSource()) {
			dialog = new JDialog();
			if(saveFile == null) chooser = new JFileChooser(new File("."));
			else {
				chooser = new JFileChooser(saveFile.getParent());
				chooser.setSelectedFile(saveFile);
			}
			chooser.setFileFilter(new PgnFileFilter());
			String file;
			if(chooser.showSaveDialog(dialog) == JFileChooser.APPROVE_OPTION) {
				file = chooser.getSelectedFile().getPath();
				// Adds .pgn whenever the extension is not pgn, so "game" is saved as "game.pgn".
				if(!"pgn".equals(PgnFileFilter.getFileExtension(file))) file += ".pgn";
				// Asks before replacing an existing file. Any answer other than Yes returns
				// without saving and keeps the earlier saveFile.
				if((new File(file)).exists()) {
					if(JOptionPane.showConfirmDialog(null, 
							"File already exists. Do you want to replace it?", Main.title, 
							JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
				}
				game.saveGame(file, false, savedSettings);
				saveFile = chooser.getSelectedFile();
			}
		}
		else if(evt.getSource() == gameItems[MainMenuAction.EDIT_BOARD.ordinal()]) {
			// Asks only when the board has moves: a move count of 0 short-circuits the check and
			// enters edit mode with no dialog.
			if(game.getFirstSide().getBoard(0).getMoveCount() == 0 || 
					JOptionPane.showConfirmDialog(null, 
							"Are you sure you want enter to edit mode and loose current game history?", Main.title, 
							JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				if(board.isFlipped()) board.toggleFlipped();
				board.setMode(GameMode.EDIT_BOARD.ordinal());
				game.setGameMode(ViewMode.EDIT_BOARD.ordinal());
				// Sets the side to move radio from the controller's turn, where 0 selects white
				// and anything else selects black.
				if(game.getTurn() == 0) {
					editItems[EditModeAction.WHITE_PLAYER_TO_MOVE.ordinal()].setSelected(true);
				}
				else {
					editItems[EditModeAction.BLACK_PLAYER_TO_MOVE.ordinal()].setSelected(true);
				}
				// Each castling box is set from its bit of the board's flags. For example, flags 5
				// tick white short (1) and black short (4).
				int castlingRights = game.getFirstSide().getBoard(0).getCastlingFlags();
				castlingBoxes[CastlingRight.WHITE_SHORT_CASTLE.ordinal()].setSelected( (castlingRights&1)>0 );
				castlingBoxes[CastlingRight.WHITE_LONG_CASTLE.ordinal()].setSelected( (castlingRights&2)>0 );
				castlingBoxes[CastlingRight.BLACK_SHORT_CASTLE.ordinal()].setSelected( (castlingRights&4)>0 );
				castlingBoxes[CastlingRight.BLACK_LONG_CASTLE.ordinal()].setSelected( (castlingRights&8)>0 );
				// A file of 0 to 7 selects item file + 1; a negative file selects None.
				int enPassantColumn = game.getFirstSide().getBoard(0).getEnPassantFile();
				if(enPassantColumn >= 0) {
					enPassantItems[enPassantColumn+1].setSelected(true);
				}
				else {
					enPassantItems[0].setSelected(true);
				}
				editMenuBar.add(appearanceMenu);
				editMenuBar.add(helpMenu);
				Dimension dim = frame.getSize();
				frame.setJMenuBar(editMenuBar);
				frame.pack();
				frame.setSize(dim);
			}
		}
		else if(evt.getSource() == castlingBoxes[CastlingRight.WHITE_SHORT_CASTLE.ordinal()] || 
				evt.getSource() == castlingBoxes[CastlingRight.WHITE_LONG_CASTLE.ordinal()] || 
				evt.getSource() == castlingBoxes[CastlingRight.BLACK_SHORT_CASTLE.ordinal()] || 
				evt.getSource() == castlingBoxes[CastlingRight.BLACK_LONG_CASTLE.ordinal()]) {
			// Any box change rewrites all four bits from the boxes, reading the flags again each
			// step so earlier bits stay. For example, with flags 15 and white long unticked, step
			// 1 gives 15 & ~2 = 13, and the other steps OR in bits that are already set, so the
			// result stays 13.
			for(int idx=0; idx<4; idx++) {
				int bit = 0;
				if(idx==0) bit = 1;
				else if(idx==1) bit = 2;
				else if(idx==2) bit = 4;
				else if(idx==3) bit = 8;
				if(castlingBoxes[CastlingRight.WHITE_SHORT_CASTLE.ordinal()+idx].isSelected()) {
					game.getFirstSide().setCastling(game.getFirstSide().getBoard(0).getCastlingFlags() | bit);
				}
				else {
					game.getFirstSide().setCastling(game.getFirstSide().getBoard(0).getCastlingFlags() & ~bit);
				}
			}
		}
		else if(evt.getSource() == enPassantItems[0] || evt.getSource() == enPassantItems[1] || 
				evt.getSource() == enPassantItems[2] || evt.getSource() == enPassantItems[3] || 
				evt.getSource() == enPassantItems[4] || evt.getSource() == enPassantItems[5] || 
				evt.getSource() == enPassantItems[6] || evt.getSource() == enPassantItems[7] || 
				evt.getSource() == enPassantItems[8]) {
			// None sets file -1; otherwise the selected item k sets file k - 1, and the group
			// allows only one selection.
			if(enPassantItems[0].isSelected()) {
				game.getFirstSide().setEnPassantFile(-1);
			}
			else {
				for(int idx=1; idx<=8; idx++) {
					if(enPassantItems[idx].isSelected()) {
						game.getFirstSide().setEnPassantFile(idx-1);
					}
				}
			}
		}
		else if(evt.getSource() == editItems[EditModeAction.WHITE_PLAYER_TO_MOVE.ordinal()]) {
			// In edit mode the radio items set the turn directly.
			game.setTurn(0);
		}
		else if(evt.getSource() == editItems[EditModeAction.BLACK_PLAYER_TO_MOVE.ordinal()]) {
			game.setTurn(1);
		}
		else if(evt.getSource() == editItems[EditModeAction.CLEAR_BOARD.ordinal()]) {
			if(JOptionPane.showConfirmDialog(null, 
					"Do you really want to clear all board?", Main.title, 
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// After the board is cleared, the menu controls are reset to match: white to move,
				// no castling rights and no en passant file.
				game.clearBoard();
				editItems[EditModeAction.WHITE_PLAYER_TO_MOVE.ordinal()].setSelected(true);
				for(int idx=0; idx<4; idx++) {
					castlingBoxes[idx].setSelected(false);
				}
				enPassantItems[0].setSelected(true);
			}
		}
		else if(evt.getSource() == editItems[EditModeAction.START_POSITION.ordinal()]) {
			if(JOptionPane.showConfirmDialog(null, 
					"Do you really want to set start board position?", Main.title,  
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// For the start position, the menu controls show white to move, all four castling
				// rights and no en passant file.
				game.setupStartPosition();
				editItems[EditModeAction.WHITE_PLAYER_TO_MOVE.ordinal()].setSelected(true);
				for(int idx=0; idx<4; idx++) {
					castlingBoxes[idx].setSelected(true);
				}
				enPassantItems[0].setSelected(true);
			}
		}
		else if(evt.getSource() == editItems[EditModeAction.EXIT_EDITING.ordinal()]) {
			game.setTurn(game.getFirstSide().getBoard(0).getSideToMove());
			// Checked before the player mode changes below, since setComputerBlack and
			// setComputerWhite call setTwoHumans.
			if(game.isTwoHumans() && game.getTurn()==1) board.toggleFlipped();
			// The human takes the side to move, so the computer gets the other side and the search
			// waits for the human.
			if(game.getFirstSide().getBoard(0).getSideToMove() == 0) {
				setComputerBlack();
				playerItems[PlayerMenuItem.COMPUTER_PLAYS_BLACK.ordinal()].setSelected(true);
			}
			else {
				setComputerWhite();
				playerItems[PlayerMenuItem.COMPUTER_PLAYS_WHITE.ordinal()].setSelected(true);
			}
			board.setMode(GameMode.GAME.ordinal());
			// The half move clock is reset, so the edited position starts with a zero count.
			game.resetHalfMoveClock();
			game.setGameMode(ViewMode.GAME.ordinal());
			menuBar.add(appearanceMenu);
			menuBar.add(helpMenu);
			Dimension dim = frame.getSize();
			frame.setJMenuBar(menuBar);
			frame.pack();
			frame.setSize(dim);
		}
		else if(evt.getSource() == playerItems[PlayerMenuItem.COMPUTER_PLAYS_WHITE.ordinal()]) {
			setComputerWhite();
		}
		else if(evt.getSource() == playerItems[PlayerMenuItem.COMPUTER_PLAYS_BLACK.ordinal()]) {
			setComputerBlack();
		}
		else if(evt.getSource() == playerItems[PlayerMenuItem.TWO_HUMANS.ordinal()]) {
			// Only turns on two humans mode; the computer side setting is left unchanged.
			if(currentPlayer != PlayerMenuItem.TWO_HUMANS.ordinal()) {
				savedSettings[ItemGroup.PLAYER_ITEMS.ordinal()] = PlayerMenuItem.TWO_HUMANS.ordinal();
				game.setTwoHumans(true);
				currentPlayer = PlayerMenuItem.TWO_HUMANS.ordinal();
			}
		}
		else if(evt.getSource()==playerItems[PlayerMenuItem.REVERSE_BOARD.ordinal()] || 
				evt.getSource()==watchItems[GameMenuCommand.REVERSE_BOARD.ordinal()] || 
				evt.getSource()==analyseItems[GameMenuOption.REVERSE_BOARD.ordinal()] || 
				evt.getSource()==editItems[EditModeAction.REVERSE_BOARD.ordinal()]) {
			// All four Rotate Board items in the four bars share this one toggle.
			board.toggleFlipped();
		}
		else if(evt.getSource() == levelItems[SkillLevel.CUSTOM_LEVEL.ordinal()]) {
			// The custom level index is saved before the dialog opens; the frame stays disabled
			// until restoreWindow runs.
			savedSettings[ItemGroup.LEVEL_ITEMS.ordinal()] = SkillLevel.CUSTOM_LEVEL.ordinal();
			frame.setEnabled(false);
			levelDialog.loadSettings();
		}
		else if(evt.getSource() == actionItems[PlayAction.TAKE_BACK.ordinal()]) {
			// Repaints after taking back, so the board shows the earlier position.
			game.takeBack();
			board.repaint();
		}
		else if(evt.getSource() == actionItems[PlayAction.HINT.ordinal()] || 
				evt.getSource() == watchItems[GameMenuCommand.HINT.ordinal()]) {
			// The play menu's hint and the watch menu's hint share this call.
			game.showHint();
		}
		else if(actionItems[PlayAction.MOVES_AVALIBLE.ordinal()] == evt.getSource() || 
				editItems[EditModeAction.MOVES_AVALIBLE.ordinal()] == evt.getSource()) {
			game.showLegalMoves();
		}
		else if(evt.getSource() == actionItems[PlayAction.GAME_INFO.ordinal()] || 
				evt.getSource() == watchItems[GameMenuCommand.GAME_INFO.ordinal()] || 
				evt.getSource() == analyseItems[GameMenuOption.GAME_INFO.ordinal()] || 
				evt.getSource() == editItems[EditModeAction.GAME_INFO.ordinal()]) {
			game.showPositionInfo();
		}
		else if(evt.getSource()==appearanceItems[RenderOption.STONE_BOARD.ordinal()]) {
			board.setBoardStyle(BoardStyle.BOARD_STONE.ordinal());
			saveConfig();
		}
		else if(evt.getSource()==appearanceItems[RenderOption.WOODEN_BOARD1.ordinal()]) {
			board.setBoardStyle(BoardStyle.BOARD_WOODEN1.ordinal());
			saveConfig();
		}
		else if(evt.getSource()==appearanceItems[RenderOption.WOODEN_BOARD2.ordinal()]) {
			board.setBoardStyle(BoardStyle.BOARD_WOODEN2.ordinal());
			saveConfig();
		}
		else if(evt.getSource()==appearanceItems[RenderOption.CLASSIC1_PIECES.ordinal()]) {
			board.setPieceStyle(PieceImageSet.PIECES_CLASSIC1.ordinal());
			saveConfig();
		}
		else if(evt.getSource()==appearanceItems[RenderOption.CLASSIC2_PIECES.ordinal()]) {
			board.setPieceStyle(PieceImageSet.PIECES_CLASSIC2.ordinal());
			saveConfig();
		}
		else if(evt.getSource()==appearanceItems[RenderOption.SMALL_PIECES.ordinal()]) {
			board.setPieceStyle(PieceImageSet.PIECES_3D_SMALL.ordinal());
			saveConfig();
		}
		else if(evt.getSource()==appearanceItems[RenderOption.MEDIUM_PIECES.ordinal()]) {
			board.setPieceStyle(PieceImageSet.PIECES_3D_MEDIUM.ordinal());
			saveConfig();
		}
		else if(evt.getSource()==appearanceItems[RenderOption.BIG_PIECES.ordinal()]) {
			board.setPieceStyle(PieceImageSet.PIECES_3D_BIG.ordinal());
			saveConfig();
		}
		else if(evt.getSource()==appearanceItems[RenderOption.LOW_DETAIL_IMAGES.ordinal()]) {
			board.setPieceSet(0);
			saveConfig();
		}
		else if(evt.getSource()==appearanceItems[RenderOption.HIGH_DETAIL_IMAGES.ordinal()]) {
			board.setPieceSet(1);
			saveConfig();
		}
		else if(evt.getSource()==appearanceItems[RenderOption.NN_FILTERING.ordinal()]) {
			board.setSmoothScaling(false);
			saveConfig();
		}
		else if(evt.getSource()==appearanceItems[RenderOption.BILINEAR_FILTERING.ordinal()]) {
			board.setSmoothScaling(true);
			saveConfig();
		}
		else if(evt.getSource()==appearanceItems[RenderOption.AA_OFF.ordinal()]) {
			board.setAntialiasing(false);
			saveConfig();
		}
		else if(evt.getSource()==appearanceItems[RenderOption.AA_ON.ordinal()]) {
			board.setAntialiasing(true);
			saveConfig();
		}
		else if(evt.getSource() == helpItems[AboutCommand.ABOUT.ordinal()]) {
			// Shows a fixed credits text in a message box and changes no state.
			JOptionPane.showMessageDialog(null, 
					"Programmed by:\n" +
					"Alex Sample\n" +
					"author@mail.example\n" +
					"alex.sample@mail.example\n" +
					"\n" +
					"Textured Pieces and Stone Board:\n" +
					"Chris Placeholder\n" + 
					"\n" +
					"Other resources taken from free sources:\n" +
					"\n" +
					"Classic Pieces:\n" +
					"PieceArtist\n" +
					"commons.wikimedia.org\n" +
					"\n" +
					"Chess Alpha 2 Pieces:\n" +
					"Sam Fontmaker and Lee Typesetter\n" +
					"avalible also as chess fonts\n" +
					"\n" +
					"Wooden Board:\n" +
					"BoardArtist\n" +
					"http://boardartist.example\n" +
					"\n" +
					"Special thanks for finding bugs:\n" +
					"Dana Tester\n" +
					"\n" +
					"more info in ArabianKnight.txt file");
		}
		else {
			// Times are in milliseconds. Choice 1 is 5 * 60 * 1000 = 300000, and choice 7 is 60 *
			// 60 * 1000 = 3600000. Choice 0 passes (0, 0), and choice 8 passes (0, 1), the same
			// call setStopwatchClock makes.
			for(int clock=0; clock<2; clock++) {
				for(int choice=0; choice<clockItems[clock].length; choice++) {
					if(evt.getSource() == clockItems[clock][choice]) {
						if(choice == 0) {
							game.setClock(clock, 0, 0);
						}
						else if(choice == 1) {
							game.setClock(clock, 300000, -1);
						}
						else if(choice == 2) {
							game.setClock(clock, 600000, -1);
						}
						else if(choice == 3) {
							game.setClock(clock, 900000, -1);
						}
						else if(choice == 4) {
							game.setClock(clock, 1200000, -1);
						}
						else if(choice == 5) {
							game.setClock(clock, 1800000, -1);
						}
						else if(choice == 6) {
							game.setClock(clock, 2700000, -1);
						}
						else if(choice == 7) {
							game.setClock(clock, 3600000, -1);
						}
						else if(choice == 8) {
							game.setClock(clock, 0, 1);
						}
						// The column, not the time, is saved, so restoreSettings can select the
						// same item again.
						if(clock==0) savedSettings[ItemGroup.CLOCK1_ITEMS.ordinal()] = choice;
						else savedSettings[ItemGroup.CLOCK2_ITEMS.ordinal()] = choice;
						board.repaint();
						// Returning here skips the level scans below once a clock item has
						// matched.
						return;
					}
				}
			}
			int thread, threadCount;
			// Depth levels: levelItems from LEVEL_1 onward must be the seven depth items in the
			// same order as the level tables.
			for(int idx=0; idx<7; idx++) {
				if(evt.getSource() == levelItems[SkillLevel.LEVEL_1.ordinal()+idx]) {
					// The thread count is read first and set back last, after the other engine
					// settings have changed.
					threadCount = game.getFirstSide().getThreadCount();
					SearchEngine engine = game.getFirstSide().getCoordinator();
					// Mode 2 with a fixed depth from levelDepths; quiescence, mistakes and
					// evaluator randomness come from the tables at the same index.
					engine.setLevelMode(2);
					engine.setLevelDepth(levelDepths[idx]);
					engine.setQuiescenceSearch(levelQuiescence[idx]);
					engine.setRandomMistakesPercent(levelMistakes[idx]);
					// Every evaluator thread gets the same settings. Lazy evaluation is off at
					// depth levels and on at timed levels.
					for(thread=0; thread<threadCount; thread++) {
						Evaluator eval = game.getFirstSide().getEvaluator(thread);
						eval.setMaxRandomValue(levelEvalRandom[idx]);
						eval.setLazyEval(false);
						eval.setPawnsAnalyse(true);
						if(eval instanceof BitBoardEvaluator) {
							((BitBoardEvaluator)eval).setUseAdvanceStrategy(true);
						}
					}
					// Null move is off for entries 0 to 3 and on for entries 4 to 6.
					if(idx<=3) engine.setNullMove(false);
					else engine.setNullMove(true);
					// Iterative deepening, the transposition table, killer moves and the history
					// heuristic are all off at depth levels, while the timed levels turn them all
					// on.
					engine.setIterativeDeepening(false);
					engine.setTranspositionTable(false);
					engine.setKillerMoves(false);
					engine.setHistoryHeuristic(false);
					engine.setThreadCount(threadCount);
					// A depth level also puts clock 0 into the Stoper state and selects that item.
					setStopwatchClock();
					savedSettings[ItemGroup.LEVEL_ITEMS.ordinal()] = idx;
				}
			}
			// Timed levels: mode 1, with the per move limit from levelSeconds in milliseconds, and
			// all search aids on. For example, idx 3 gives 60 * 1000 = 60000.
			for(int idx=0; idx<7; idx++) {
				if(evt.getSource() == levelItems[SkillLevel.LEVEL_TIME_1.ordinal()+idx]) {
					threadCount = game.getFirstSide().getThreadCount();
					SearchEngine engine = game.getFirstSide().getCoordinator();
					engine.setLevelMode(1);
					engine.setTimeControl(0, levelSeconds[idx]*1000, 0);
					// Timed levels always use quiescence search and never make random mistakes.
					engine.setQuiescenceSearch(true);
					engine.setRandomMistakesPercent(0);
					for(thread=0; thread<threadCount; thread++) {
						Evaluator eval = game.getFirstSide().getEvaluator(thread);
						// Evaluators add no randomness at timed levels.
						eval.setMaxRandomValue(0);
						eval.setLazyEval(true);
						eval.setPawnsAnalyse(true);
						if(eval instanceof BitBoardEvaluator) {
							((BitBoardEvaluator)eval).setUseAdvanceStrategy(true);
						}
					}
					engine.setIterativeDeepening(true);
					engine.setTranspositionTable(true);
					engine.setHistoryHeuristic(true);
					engine.setKillerMoves(true);
					engine.setNullMove(true);
					engine.setThreadCount(threadCount);
					// Uses the same offset of 7 that the constructor uses, so restoreSettings
					// selects the matching timed item.
					savedSettings[ItemGroup.LEVEL_ITEMS.ordinal()] = idx+7;
				}
			}
		}
	}
}
