package app.chess.ui;

/** Group of menu items. */
enum ItemGroup
{
    /**
     * Identifies which set of menu items an action belongs to.
     */
    CLOCK1_ITEMS, CLOCK2_ITEMS, LEVEL_ITEMS, PLAYER_ITEMS
}
