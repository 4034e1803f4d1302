package app.chess.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filter that accepts directories and pgn game files.
 *
 * @see FileFilter
 */
public final class PgnFileFilter extends FileFilter {

    //Accept all directories and all pgn files.
    @Override
    public final boolean accept(File f)
    {
        // Directories are always accepted so the chooser can still navigate into them.
        if (f.isDirectory())
        {
            return true;
        }

        String ext = getFileExtension(f.getName());
        // A name with no dot has a null extension and is rejected. The match is case-sensitive, so
        // "GAME.PGN" is rejected.
        if (ext != null)
        {
            return ext.equals("pgn");
        }
        return false;
    }

    //The description of this filter
    @Override
    public final String getDescription()
    {
        return "Game files (pgn)";
    }

    //get file extension
    public static String getFileExtension(String name)
    {
        String ext = null;
        int i = 0;
        int lastDot = -1;

        // Walks every dot so that lastDot ends at the last one. For "a.b.pgn", lastDot is 3 and the
        // extension is "pgn".
        while ((i = name.indexOf('.', i)) >= 0)
        {
            lastDot = i++;
        }

        // A trailing dot yields an empty extension, not null.
        if (lastDot >= 0)
        {
            ext = name.substring(lastDot + 1);
        }
        return ext;
    }
}
