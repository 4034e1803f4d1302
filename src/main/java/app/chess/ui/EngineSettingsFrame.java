/*
 * Builds a Swing window for tuning a search pool's engine, with one grid row per EngineSetting
 * holding a label, a combo box and a Help button, plus an OK and Cancel row. loadSettings copies
 * the current values from the pool's coordinator engine and evaluator 0 into the combos and shows
 * the window. actionPerformed shows help text, keeps related combos consistent, and on OK writes
 * every selection back to the coordinator and to each evaluator in the pool. Two depth combos
 * share one grid cell and are swapped when quiescence search is toggled. Every way of closing
 * hides the frame and calls windowState.restoreWindow.
 */
package app.chess.ui;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import app.chess.model.Evaluator;
import app.chess.model.SearchEngine;
import app.chess.model.SearchPool;
import chess.board.BitBoardEvaluator;

public final class EngineSettingsFrame extends WindowAdapter implements ActionListener {
	
	private WindowState windowState;
	private SearchPool pool;
	private JFrame settingsFrame;
	
	/**
	 * Seconds for each TIME_LIMIT item, in label order, so item i means timeLimits[i] seconds;
	 * e.g. item 4 is 300 s, sent to the engine as 300000 ms.
	 */
	private static int[] timeLimits = {1, 5, 15, 60, 5*60, 15*60, 30*60, 60*60};
	/**
	 * Values for each MAX_EVAL_RANDOM_VALUE item in label order; kept descending and ending in 0
	 * so the scan in loadSettings stops for any non-negative value.
	 */
	private static int[] evalRandomValues = {900, 500, 300, 100, 50, 25, 10, 5, 0};
	/**
	 * Percent for each ALGO_MISTAKES item, with the same descending, zero-terminated order as
	 * evalRandomValues.
	 */
	private static int[] mistakeValues = {50, 25, 12, 6, 3, 0};
	
	/**
	 * Indexed by EngineSetting ordinal; the DEPTH_LIMIT slot is reassigned between the two depth
	 * combos, so it must be read at use time, not cached.
	 */
	private JComboBox[] comboBoxes;
	private JButton[] helpButtons;
	
	private JButton okButton;
	private JButton cancelButton;
	
	/**
	 * Only one of these two depth combos sits in the frame at a time; both are kept at the same
	 * selected index.
	 */
	private JComboBox quiescenceDepthCombo;
	private JComboBox plainDepthCombo;
	
	public EngineSettingsFrame(WindowState windowState, SearchPool pool){
		this.windowState = windowState;
		this.pool = pool;
		
		settingsFrame = new JFrame("Computer Level Settings");
		settingsFrame.addWindowListener(this);
		
		// Arrays are sized from the enum, so a new EngineSetting constant needs its own combo and
		// grid row here.
		comboBoxes = new JComboBox[EngineSetting.values().length];
		helpButtons = new JButton[EngineSetting.values().length];
		
		for(int i=0; i<EngineSetting.values().length; i++){
			helpButtons[i] = new JButton("Help");
			helpButtons[i].addActionListener(this);
		}
		
		// Item i maps to level mode i+1: 1 time only, 2 depth only, 3 both.
		comboBoxes[EngineSetting.LEVEL_LIMIT.ordinal()] = new JComboBox(new String[]{"Time Limit", "Depth Limit", "Time and Depth Limit"});
		comboBoxes[EngineSetting.LEVEL_LIMIT.ordinal()].addActionListener(this);
		
		comboBoxes[EngineSetting.TIME_LIMIT.ordinal()] = new JComboBox(new String[]{"1 second (weakest)", "5 seconds", "15 seconds", "1 minute", 
				"5 minutes", "15 minutes", "30 minutes", "60 minutes (strongest)"});
		
		// In both depth combos item i means a depth of i+1 ply.
		plainDepthCombo = new JComboBox(new String[]{"1 (weakest)", "2", "3", "4", "5", "6", "7", "8 (strongest, but slow)"});
		quiescenceDepthCombo = new JComboBox(new String[]{"1+quiescence (weakest)", "2+quiescence", "3+quiescence", "4+quiescence", "5+quiescence", "6+quiescence", "7+quiescence", "8+quiescence (strongest, but slow)"});
		
		// Starts with the quiescence combo in the slot; loadSettings replaces it to match the
		// engine.
		comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()] = quiescenceDepthCombo;
		comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()].addActionListener(this);
		// Both depth combos get the listener, but actionPerformed acts only on the one currently
		// in the DEPTH_LIMIT slot.
		plainDepthCombo.addActionListener(this);
		
		// For this and the other YES/NO combos, item 1 means on and item 0 off.
		comboBoxes[EngineSetting.QUIESCENCE_SEARCH.ordinal()] = new JComboBox(new String[]{"NO (very weak)", "YES (strong)"});
		comboBoxes[EngineSetting.QUIESCENCE_SEARCH.ordinal()].addActionListener(this);
		
		comboBoxes[EngineSetting.PAWNS_ANALYSE.ordinal()] = new JComboBox(new String[]{"NO (weaker)", "YES (better)"});
		
		comboBoxes[EngineSetting.ADVANCE_ANALYSE.ordinal()] = new JComboBox(new String[]{"NO (weaker)", "YES (better)"});
		
		comboBoxes[EngineSetting.ALGO_MISTAKES.ordinal()] = new JComboBox(new String[]{"50 percent (worse)", "25 percent", "12 percent", "6 percent", "3 percent", "0 (best)"});
		comboBoxes[EngineSetting.MAX_EVAL_RANDOM_VALUE.ordinal()] = new JComboBox(new String[]{"900 (worse)", "500", "300", "100", "50", "25", "10", "5", "0 (best)"});
		
		comboBoxes[EngineSetting.OPENING_BOOK.ordinal()] = new JComboBox(new String[]{"NO (weaker)", "YES (better)"});
		
		int maxProcessorsCount;
		// Caps the choice at 32; e.g. with 8 processors the items are "1" to "8", and item i means
		// i+1 threads.
		if((maxProcessorsCount = Runtime.getRuntime().availableProcessors()) > 32) maxProcessorsCount = 32;
		String[] processorsCount = new String[maxProcessorsCount];
		for(int i=0; i<maxProcessorsCount; i++) processorsCount[i] = Integer.toString(i+1);
		comboBoxes[EngineSetting.PROCESSORS_COUNT.ordinal()] = new JComboBox(processorsCount);
		
		okButton = new JButton("OK");
		okButton.addActionListener(this);
		
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		
		// Rows are added in enum order, three cells each, so the DEPTH_LIMIT combo is component
		// 2*3+1 = 7; the extra last row holds OK and Cancel with its third cell empty.
		settingsFrame.setLayout(new GridLayout(EngineSetting.values().length+1, 3));
		settingsFrame.add(new JLabel("Level Limit"));
		settingsFrame.add(comboBoxes[EngineSetting.LEVEL_LIMIT.ordinal()]);
		settingsFrame.add(helpButtons[EngineSetting.LEVEL_LIMIT.ordinal()]);
		settingsFrame.add(new JLabel("Time Limit"));
		settingsFrame.add(comboBoxes[EngineSetting.TIME_LIMIT.ordinal()]);
		settingsFrame.add(helpButtons[EngineSetting.TIME_LIMIT.ordinal()]);
		settingsFrame.add(new JLabel("Depth Limit"));
		settingsFrame.add(comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()]);
		settingsFrame.add(helpButtons[EngineSetting.DEPTH_LIMIT.ordinal()]);
		settingsFrame.add(new JLabel("Quiescence Search (IMPORTANT)"));
		settingsFrame.add(comboBoxes[EngineSetting.QUIESCENCE_SEARCH.ordinal()]);
		settingsFrame.add(helpButtons[EngineSetting.QUIESCENCE_SEARCH.ordinal()]);
		settingsFrame.add(new JLabel("Pawns Strategy Analyse"));
		settingsFrame.add(comboBoxes[EngineSetting.PAWNS_ANALYSE.ordinal()]);
		settingsFrame.add(helpButtons[EngineSetting.PAWNS_ANALYSE.ordinal()]);
		settingsFrame.add(new JLabel("Advance Strategy Analyse"));
		settingsFrame.add(comboBoxes[EngineSetting.ADVANCE_ANALYSE.ordinal()]);
		settingsFrame.add(helpButtons[EngineSetting.ADVANCE_ANALYSE.ordinal()]);
		settingsFrame.add(new JLabel("Algorithm Mistakes"));
		settingsFrame.add(comboBoxes[EngineSetting.ALGO_MISTAKES.ordinal()]);
		settingsFrame.add(helpButtons[EngineSetting.ALGO_MISTAKES.ordinal()]);
		settingsFrame.add(new JLabel("Evaluate Randomization"));
		settingsFrame.add(comboBoxes[EngineSetting.MAX_EVAL_RANDOM_VALUE.ordinal()]);
		settingsFrame.add(helpButtons[EngineSetting.MAX_EVAL_RANDOM_VALUE.ordinal()]);
		settingsFrame.add(new JLabel("Opening Book"));
		settingsFrame.add(comboBoxes[EngineSetting.OPENING_BOOK.ordinal()]);
		settingsFrame.add(helpButtons[EngineSetting.OPENING_BOOK.ordinal()]);
		settingsFrame.add(new JLabel("Processors Count"));
		settingsFrame.add(comboBoxes[EngineSetting.PROCESSORS_COUNT.ordinal()]);
		settingsFrame.add(helpButtons[EngineSetting.PROCESSORS_COUNT.ordinal()]);
		settingsFrame.add(okButton);
		settingsFrame.add(cancelButton);
		
		settingsFrame.pack();
		settingsFrame.setResizable(false);
	}
	
	/**
	 * Engine values come from the coordinator and evaluator values from evaluator 0 alone, while
	 * OK writes them to every evaluator.
	 */
	public final void loadSettings(){
		SearchEngine engine = pool.getCoordinator();
		Evaluator evaluator = pool.getEvaluator(0);
		
		// This runs before the depth combo is swapped. Selecting the quiescence item below
		// applies the level limit again to the depth combo then shown.
		updateLevelSelection(engine.getLevelMode());
		
		// Depth d selects item d-1, so the engine depth must lie between 1 and 8 for
		// setSelectedIndex to accept it.
		plainDepthCombo.setSelectedIndex(engine.getLevelDepth()-1);
		quiescenceDepthCombo.setSelectedIndex(engine.getLevelDepth()-1);
		// the depth combo shown depends on whether quiescence search is on
		settingsFrame.remove(comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()]);
		if(engine.isQuiescenceSearch()) comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()] = quiescenceDepthCombo;
		else comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()] = plainDepthCombo;
		// Reinserting at the same component index keeps the combo in the Depth Limit row rather
		// than appending it at the end of the grid.
		settingsFrame.add(comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()], EngineSetting.DEPTH_LIMIT.ordinal()*3 + 1);
		settingsFrame.pack();
		
		// Picks the largest limit not above the engine time, with item 0 as the floor; e.g. 120000
		// ms gives 120 s, which stops at 60 (item 3), and 500 ms gives 0 s, which falls to item 0.
		int seconds = engine.getLevelTime()/1000;
		
		int timeIndex = timeLimits.length-1;
		while(timeLimits[timeIndex] > seconds && timeIndex > 0) timeIndex--;
	
		comboBoxes[EngineSetting.TIME_LIMIT.ordinal()].setSelectedIndex(timeIndex);
		if(engine.isQuiescenceSearch()) comboBoxes[EngineSetting.QUIESCENCE_SEARCH.ordinal()].setSelectedIndex(1);
		else comboBoxes[EngineSetting.QUIESCENCE_SEARCH.ordinal()].setSelectedIndex(0);
		if(engine.isOpenBook()) comboBoxes[EngineSetting.OPENING_BOOK.ordinal()].setSelectedIndex(1);
		else comboBoxes[EngineSetting.OPENING_BOOK.ordinal()].setSelectedIndex(0);
		if(evaluator.isPawnsAnalyse()) comboBoxes[EngineSetting.PAWNS_ANALYSE.ordinal()].setSelectedIndex(1);
		else comboBoxes[EngineSetting.PAWNS_ANALYSE.ordinal()].setSelectedIndex(0);
		if(evaluator instanceof BitBoardEvaluator){
			if(((BitBoardEvaluator)evaluator).getUseAdvanceStrategy())
				comboBoxes[EngineSetting.ADVANCE_ANALYSE.ordinal()].setSelectedIndex(1);
			else 
				comboBoxes[EngineSetting.ADVANCE_ANALYSE.ordinal()].setSelectedIndex(0);
		}
		else{
			// Advance analysis only exists on BitBoardEvaluator, so for other evaluators the
			// choice is disabled and keeps its previous selection.
			comboBoxes[EngineSetting.ADVANCE_ANALYSE.ordinal()].setEnabled(false);
		}
		// Selects the first entry not above the engine value; e.g. 20 percent skips 50 and 25 and
		// stops at 12 (item 2).
		int randomMistakesPercent = engine.getRandomMistakesPercent();
		int percentIndex = 0;
		while(mistakeValues[percentIndex] > randomMistakesPercent) percentIndex++;
		comboBoxes[EngineSetting.ALGO_MISTAKES.ordinal()].setSelectedIndex(percentIndex);
		// Same scan for the evaluator's random value; e.g. 200 stops at 100 (item 3).
		int maxRandom = evaluator.getMaxRandomValue();
		percentIndex = 0;
		while(evalRandomValues[percentIndex] > maxRandom) percentIndex++;
		comboBoxes[EngineSetting.MAX_EVAL_RANDOM_VALUE.ordinal()].setSelectedIndex(percentIndex);
		// Thread count t selects item t-1, so t must lie between 1 and the number of items built
		// in the constructor.
		comboBoxes[EngineSetting.PROCESSORS_COUNT.ordinal()].setSelectedIndex(engine.getThreadCount()-1);
		// Shown only after every combo is set, so the window opens with the engine's current
		// values.
		settingsFrame.setVisible(true);
	}
	
	/**
	 * Hides rather than disposes, so loadSettings can show the same frame again; shared by OK,
	 * Cancel and the window close button.
	 */
	private void closeWindow(){
		settingsFrame.setVisible(false);
		windowState.restoreWindow();
	}
	
	@Override
	public final void windowClosing(WindowEvent e){
		closeWindow();
	}

	/**
	 * Enables the time and depth combos for mode 1 (time only), 2 (depth only) or 3 (both) and
	 * selects the matching level item; any other value changes nothing. It acts on whichever depth
	 * combo is in the slot at call time.
	 */
	private void updateLevelSelection(int levelMode){
		if(levelMode == 1){
			comboBoxes[EngineSetting.TIME_LIMIT.ordinal()].setEnabled(true);
			comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()].setEnabled(false);
			comboBoxes[EngineSetting.LEVEL_LIMIT.ordinal()].setSelectedIndex(0);
		}
		else if(levelMode == 2){
			comboBoxes[EngineSetting.TIME_LIMIT.ordinal()].setEnabled(false);
			comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()].setEnabled(true);
			comboBoxes[EngineSetting.LEVEL_LIMIT.ordinal()].setSelectedIndex(1);
		}
		else if(levelMode == 3){
			comboBoxes[EngineSetting.TIME_LIMIT.ordinal()].setEnabled(true);
			comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()].setEnabled(true);
			comboBoxes[EngineSetting.LEVEL_LIMIT.ordinal()].setSelectedIndex(2);
		}
	}
	
	public final void actionPerformed(ActionEvent ev){
		// Level item index plus one gives the mode number updateLevelSelection expects.
		if(ev.getSource() == comboBoxes[EngineSetting.LEVEL_LIMIT.ordinal()]) updateLevelSelection(((JComboBox)ev.getSource()).getSelectedIndex()+1);
		else if(ev.getSource() == helpButtons[EngineSetting.LEVEL_LIMIT.ordinal()]) JOptionPane.showMessageDialog(
			null, "To set computer opponent level the most common way is to set time limit or depth limit.\n"+
			"You may set it both.");
		else if(ev.getSource() == helpButtons[EngineSetting.TIME_LIMIT.ordinal()]) JOptionPane.showMessageDialog(
			null, "Time limit means how long computer can think during whole game.\n"+
			"The bigger value you set the stronger the opponent will be.");
		else if(ev.getSource() == helpButtons[EngineSetting.DEPTH_LIMIT.ordinal()]) JOptionPane.showMessageDialog(
			null, "Depth limit sets number of half moves (ply) computer can think ahead.\n"+
			"1 ply more needs about 4 times more calculations.\n"+
			"Quiescence search turned on increases depth of some moves and has significant impact on level of opponent.");
		else if(ev.getSource() == helpButtons[EngineSetting.QUIESCENCE_SEARCH.ordinal()]) JOptionPane.showMessageDialog(
			null, "With Quiescence Search turned on the game tree is not cut\n"+
			"when there are some important moves like takes or nominations.\n" +
			"Those moves are analysed deeper.Quiescence Search eliminates Horizon Effect.It is GREAT IMPROVMENT of play when Quiescence Search is turn on.\n");
		else if(ev.getSource() == helpButtons[EngineSetting.PAWNS_ANALYSE.ordinal()]) JOptionPane.showMessageDialog(
			null, "Pawns Strategy Analyse means that computer opponent will think more abstract in pawns strategy\n"+
			"but sometimes it can think one ply less during the same time period.\n"+
			"Usually this improves playing.\n"+
			"You may test this option on or off to improve your experience,\n"+
			"because computer strategy can change a little.");
		else if(ev.getSource() == helpButtons[EngineSetting.ADVANCE_ANALYSE.ordinal()]) JOptionPane.showMessageDialog(
			null, "Advance Strategy Analyse means that computer will think more abstract\n"+
			"but sometimes it can think one ply less during the same time period.\n"+
			"Usually this improves playing.\n"+
			"You may test this option on or off to improve your experience,\n"+
			"because computer strategy could change a little.");
		else if(ev.getSource() == helpButtons[EngineSetting.ALGO_MISTAKES.ordinal()]) JOptionPane.showMessageDialog(
			null, "This is percent of moves in game tree that are randomly skipped.\n"+
			"If it is bigger than 0 it generates some mistakes.");
		else if(ev.getSource() == helpButtons[EngineSetting.MAX_EVAL_RANDOM_VALUE.ordinal()]) JOptionPane.showMessageDialog(
			null, "This is random value added to result of analyse of every situation.\n"+
			"If it is bigger than 0 it generates small mistakes.");
		else if(ev.getSource() == helpButtons[EngineSetting.OPENING_BOOK.ordinal()]) JOptionPane.showMessageDialog(
			null, "Opening Book is a book of most common openings.\n"+
			"In first few moves of game computer could do moves from a book.\n"+
			"It is only used in first few moves.");
		else if(ev.getSource() == helpButtons[EngineSetting.PROCESSORS_COUNT.ordinal()]) JOptionPane.showMessageDialog(
			null, "Number of logic processors to use.\nLogic processor can be a core.\n"+
			"More logic processors means faster calculation or deeper thinking during the same time period.\n"+
			"This is not linear speed improvement:\n"+
			"4 logic processor DOESN'T give 4 times speed increase (maybe 2 times).");
		else if(ev.getSource() == comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()]){
			// Copies the index to both depth combos, so swapping them on a quiescence toggle keeps
			// the chosen depth.
			plainDepthCombo.setSelectedIndex(comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()].getSelectedIndex());
			quiescenceDepthCombo.setSelectedIndex(comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()].getSelectedIndex());
		}
		else if(ev.getSource() == comboBoxes[EngineSetting.QUIESCENCE_SEARCH.ordinal()]){
			// Swaps which depth combo sits in the grid cell when quiescence is toggled. The newly
			// shown combo is then enabled or disabled as the level limit asks.
			settingsFrame.remove(comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()]);
			if(comboBoxes[EngineSetting.QUIESCENCE_SEARCH.ordinal()].getSelectedIndex() == 1) comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()] = quiescenceDepthCombo;
			else comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()] = plainDepthCombo;
			updateLevelSelection(comboBoxes[EngineSetting.LEVEL_LIMIT.ordinal()].getSelectedIndex()+1);
			// Same grid index as in loadSettings, keeping the combo in the Depth Limit row.
			settingsFrame.add(comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()], EngineSetting.DEPTH_LIMIT.ordinal()*3 + 1);
			settingsFrame.pack();
		}
		else if(ev.getSource() == okButton){
			// Evaluator settings go to each of the pool's current threads, read here before
			// setThreadCount below changes the engine's count.
			SearchEngine engine = pool.getCoordinator();
			int threadCount = pool.getThreadCount();
			int selIndex = comboBoxes[EngineSetting.LEVEL_LIMIT.ordinal()].getSelectedIndex();
			
			// Time mode and mode 3 switch on null move, LMR, SEE pruning, razoring and lazy
			// evaluation; depth-only mode switches them all off and sets a stopwatch clock on the
			// window state.
			if(selIndex == 0){
				engine.setLevelMode(1);
				engine.setNullMove(true);
				engine.setLmr(true);
				engine.setSeePruning(true);
				engine.setRazoring(true);
				for(int i=0; i<threadCount; i++)pool.getEvaluator(i).setLazyEval(true);
			}
			else if(selIndex == 1){
				engine.setLevelMode(2);
				engine.setNullMove(false);
				engine.setLmr(false);
				engine.setSeePruning(false);
				engine.setRazoring(false);
				for(int i=0; i<threadCount; i++) pool.getEvaluator(i).setLazyEval(false);
				windowState.setStopwatchClock();
			}
			else if(selIndex == 2){
				engine.setLevelMode(3);
				engine.setNullMove(true);
				engine.setLmr(true);
				engine.setSeePruning(true);
				engine.setRazoring(true);
				for(int i=0; i<threadCount; i++) pool.getEvaluator(i).setLazyEval(true);
			}
			
			// Whichever depth combo is in the slot, both hold the same index, so item i gives
			// depth i+1.
			engine.setLevelDepth(comboBoxes[EngineSetting.DEPTH_LIMIT.ordinal()].getSelectedIndex()+1);
			// Converts the chosen seconds to milliseconds for the middle argument; the other two
			// arguments are passed as 0.
			engine.setTimeControl(0, timeLimits[comboBoxes[EngineSetting.TIME_LIMIT.ordinal()].getSelectedIndex()]*1000, 0);
			engine.setQuiescenceSearch(comboBoxes[EngineSetting.QUIESCENCE_SEARCH.ordinal()].getSelectedIndex() == 1);
			engine.setOpenBook(comboBoxes[EngineSetting.OPENING_BOOK.ordinal()].getSelectedIndex() == 1);
			for(int i=0; i<threadCount; i++) pool.getEvaluator(i).setPawnsAnalyse(comboBoxes[EngineSetting.PAWNS_ANALYSE.ordinal()].getSelectedIndex() == 1);
			
			Evaluator evaluator;
			for(int i=0; i<threadCount; i++)
				if((evaluator = pool.getEvaluator(i)) instanceof BitBoardEvaluator)
					((BitBoardEvaluator)evaluator).setUseAdvanceStrategy(comboBoxes[EngineSetting.ADVANCE_ANALYSE.ordinal()].getSelectedIndex() == 1);
			
			// Combo indices map through the value tables, e.g. mistakes item 3 sets 6 percent and
			// random item 5 sets 25.
			int percentIndex = comboBoxes[EngineSetting.ALGO_MISTAKES.ordinal()].getSelectedIndex();
			engine.setRandomMistakesPercent(mistakeValues[percentIndex]);
			for(int i=0; i<threadCount; i++){
				percentIndex = comboBoxes[EngineSetting.MAX_EVAL_RANDOM_VALUE.ordinal()].getSelectedIndex();
				pool.getEvaluator(i).setMaxRandomValue(evalRandomValues[percentIndex]);
			}
			// Item i means i+1 threads, matching the labels built in the constructor.
			engine.setThreadCount(comboBoxes[EngineSetting.PROCESSORS_COUNT.ordinal()].getSelectedIndex()+1);
			closeWindow();
		}
		else if(ev.getSource() == cancelButton){
			closeWindow();
		}
	}
}
