/*
 * Names the king, knight and eight ray directions; COUNT's ordinal equals their number.
 */
package chess.board;

enum Direction {
    KING, KNIGHT,
    LINE_LEFT, LINE_RIGHT, LINE_UP, LINE_DOWN,
    LINE_UP_LEFT, LINE_UP_RIGHT, LINE_DOWN_LEFT, LINE_DOWN_RIGHT,
    COUNT;
}
