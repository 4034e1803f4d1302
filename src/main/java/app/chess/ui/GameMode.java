package app.chess.ui;

/** Game modes */
public enum GameMode
{
    /**
     * The ordinal values are compared against the stored mode integer.
     */
    GAME, EDIT_BOARD, REPLAY, ANALYSE
}
