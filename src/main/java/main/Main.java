/*
 * Program entry point: it empties the log file, chooses a run mode from the first argument and
 * loads a required and an optional config. It then builds a SearchPool for each config and starts
 * either the graphical game or the console loop. The logging helpers read the static mode to
 * decide whether a message goes to a dialog, to standard output or nowhere; only logMessage also
 * appends to the log file.
 */
package main;

import app.chess.model.SearchPool;
import app.chess.ui.GameStarter;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class Main
{
    /**
     * Used as the title of every error dialog.
     */
    public static String title = "Arabian Knight v1.54  by Tomasz Wierzbicki";
    // ordinal of the current RunMode
    public static int mode;

    public static String getTitle()
    {
        return Main.title;
    }

    public static void main(String[] args)
    {
        try {
        	// Opening without append truncates the log so each run starts empty; a failure here is
        	// ignored.
        	BufferedWriter output = new BufferedWriter(new FileWriter("ArabianKnight.log"));
        	output.close();
        } catch (Exception e) {
        }        
    	
        // Any first argument other than "textmode" or "xboard", or no argument, selects the
        // graphical mode.
        if (args.length > 0 && args[0].equals("textmode")) 
            mode = RunMode.TEXT.ordinal();
        else if (args.length > 0 && args[0].equals("xboard"))
            mode = RunMode.XBOARD.ordinal();
        else
            mode = RunMode.GRAPHIC.ordinal();

        Game config = null;
        Game config2 = null;
        
        try {
            log("Loading config file:", false);
            log("", false);
            config = new Game("ArabianKnight.config");
        } catch(Exception e) {
            logMessage("Can't read config file", true, true);
            System.exit(-1);
        }

        try {
            log("Loading config2 file:", false);
            // The second config is optional; on failure config2 stays null and no second pool is
            // built.
            config2 = new Game("ArabianKnight.config2");
        } catch(Exception e) {
            log("Config2 not loaded", false);
        }

        SearchPool searchPool = new SearchPool(config);
        SearchPool searchPool2 = null;

        if (config2!=null) {
            searchPool2 = new SearchPool(config2);
        }
        
        if (mode == RunMode.GRAPHIC.ordinal()) {
            GameStarter gameStarter = null;
            
            try {
                gameStarter = new GameStarter();
            } catch (Exception e) {
                Game.runConsole(searchPool);
                System.exit(0);
            }
            
            gameStarter.startGame(searchPool, searchPool2);
        } else {
            Game.runConsole(searchPool);
        }
        
        System.exit(0);
    }
    
    public static void logMessage(String msg, boolean out, boolean gui)
    {
        try {
            if (out) {
                if (mode == RunMode.GRAPHIC.ordinal()) {
                    if (gui) {
                        javax.swing.JOptionPane.showMessageDialog(null, msg, title, javax.swing.JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    System.out.println(msg);
                }
            }
            
            // The file is appended to whether or not the message was shown, and any write error is
            // swallowed.
            BufferedWriter output = new BufferedWriter(new FileWriter("ArabianKnight.log", true));
            output.write(msg);
            output.newLine();
            output.close();
        } catch (Exception e) {
        }
    }
    
    public static void print(String text)
    {
        if (mode == RunMode.TEXT.ordinal()) {
            System.out.print(text);
        }
    }
    
    /**
     * Unlike logMessage, writes nothing to the log file, and shows nothing in xboard mode.
     */
    public static void log(String msg, boolean gui)
    {
        if (mode == RunMode.GRAPHIC.ordinal()) {
            if(gui) {
                javax.swing.JOptionPane.showMessageDialog(null, msg, title, javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        } else if (mode == RunMode.TEXT.ordinal()) {
            System.out.println(msg);
        } else if (mode == RunMode.XBOARD.ordinal())
            ;
    }    
    
    public static void logException(Exception e)
    {
        logMessage(e.toString(), true, true);
        StackTraceElement[] trace = e.getStackTrace();
        // Each stack frame is logged as its own message, so graphical mode raises one dialog per
        // frame.
        for (int i = 0; i < trace.length; i++) {
            logMessage(trace[i].toString(), true, true);
        }
    }
}
