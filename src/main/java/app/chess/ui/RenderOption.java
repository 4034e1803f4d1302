/*
 * Lists rendering choices: board textures, piece sets and sizes, image detail, image filtering and
 * antialiasing on or off.
 */
package app.chess.ui;

/** Render options for chess program. */
enum RenderOption
{
    STONE_BOARD,
    WOODEN_BOARD1,
    WOODEN_BOARD2,
    CLASSIC1_PIECES,
    CLASSIC2_PIECES,
    SMALL_PIECES,
    MEDIUM_PIECES,
    BIG_PIECES,
    LOW_DETAIL_IMAGES,
    HIGH_DETAIL_IMAGES,
    NN_FILTERING,
    BILINEAR_FILTERING,
    AA_OFF,
    AA_ON
}
