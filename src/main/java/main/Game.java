/*
 * Loads a text file of key=value lines into a sorted map and returns the values as strings, ints,
 * booleans or int arrays. When a key is missing or its value does not parse, it logs through
 * Main.logMessage and ends the process with System.exit(-1). The typed getters all go through
 * getString, so a missing key exits there before any parsing. The static runConsole does not use
 * the map: it reads commands from standard input and passes each, split on single spaces, to a
 * CommandHandler built around the given SearchPool.
 */
package main;

import app.chess.model.SearchPool;
import xboard.CommandHandler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.TreeMap;

public class Game
{
    /**
     * Maps each key to its raw string value; a key repeated in the file keeps its last value.
     */
    private TreeMap entries;

    public Game(String configFile) throws IOException
    {
        entries = new TreeMap();
        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Empty or blank lines and lines starting with '/' are skipped as comments.
                if (line.isBlank() || line.charAt(0) == '/') continue;
                // The key is the text before the first '=' and the value the text up to the next
                // one, so "depth = 6" gives key "depth" and value "6", and "depth =" an empty value.
                String tokens[] = line.split("=", -1);
                String key = trimLeft(trimRight(tokens[0]));
                // A non-comment line with no '=' has no tokens[1], so the
                // ArrayIndexOutOfBoundsException leaves the constructor unchecked.
                String value = trimLeft(trimRight(tokens[1]));

                entries.put(key, value);
            }
        }
    }

    /**
     * Strips only leading space characters, not tabs; an all-space string becomes empty.
     */
    private static String trimLeft(String s)
    {
        int i = 0;
        while(i < s.length() && s.charAt(i) == ' ') i++;
        return s.substring(i, s.length());
    }

    private static String trimRight(String s)
    {
        int i = s.length()-1;
        while(i >= 0 && s.charAt(i) == ' ') i--;
        return s.substring(0, i+1);
    }

    public final boolean hasKey(String key)
    {
        return entries.containsKey(key);
    }

    public final String getString(String key)
    {
        String value = (String) entries.get(key);
        if (value != null)
            return value;
        else {
            Main.logMessage("Error in config file. Value " + key + " not found.", true, true);
            Main.logMessage("", true, false);
            // System.exit does not return, so the return below is never reached.
            System.exit(-1);
            return null;
        }
    }

    public final int getInt(String key)
    {
        try {
            String value = getString(key);
            // Any failure, including a NumberFormatException for a value such as "6.5", ends in
            // the exit below.
            return Integer.parseInt(value);
        } catch (Exception e) {
            Main.logMessage("Error in config file. Value " + key + " not set properly.", true, true);
            Main.logMessage("", true, false);
            System.exit(-1);
            return 0;
        }
    }

    public final boolean getBoolean(String key)
    {
        String value = getString(key);
        // Lowercasing with a fixed locale makes "YES" or "On" match whatever the default locale
        // is.
        value = value.toLowerCase(Locale.ENGLISH);
        if (value.equals("true") || value.equals("yes") || value.equals("on"))
            return true;
        else if (value.equals("false") || value.equals("no") || value.equals("off"))
            return false;
        else {
            Main.logMessage("Error in config file. Value " + key + " not set properly.", true, true);
            Main.logMessage("", true, false);
            System.exit(-1);
            return false;
        }
    }

    public final int[] getIntArray(String key)
    {
        try {
            String value = getString(key);
            // Drops the first and last characters as brackets, so "[1, 2, 3]" becomes "1, 2, 3"
            // and parses to {1, 2, 3}; "[]" leaves one empty token whose parse fails and exits.
            value = value.substring(1, value.length()-1);

            String tokens[] = value.split(",");
            int[] values = new int[tokens.length];
            for(int i = 0; i < tokens.length; ++i)
                values[i] = Integer.parseInt(trimRight(trimLeft(tokens[i])));
            return values;
        }
        catch (Exception e) {
            Main.logMessage("Error in config file. Value " + key + " not set properly.", true, true);
            Main.logMessage("", true, false);
            System.exit(-1);
            return null;
        }
    }

    public Game()
    {
    }
    
    public static void runConsole(SearchPool searchPool)
    {
    	BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    	CommandHandler commandHandler = new CommandHandler(searchPool);

    	// A "print" command runs once before any input is read.
    	String line = "print";
    	commandHandler.processCommand(line.split(" "));
    	while (true)
    	{
    		try {
	    		line = input.readLine();
	    		// end of input
	    		if (line == null) break;
	    		if (commandHandler.processCommand(line.split(" ")) == false) break;
	            Main.log("", false);
    		} catch (Exception e) {
    		    Main.logException(e);
    		}
    	}
    }    
}
