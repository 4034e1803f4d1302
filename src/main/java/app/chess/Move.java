/*
 * Stores one move with its squares as board indexes whose low nibble is the column and high nibble
 * the row, and converts them to zero-based file and rank or to coordinate text.
 */
package app.chess;

public final class Move extends app.chess.model.Move {
    /**
     * Values are narrowed to short and byte with no range check, so squares, pieces and scores
     * must fit those types.
     */
    public Move(int fromIndex, int toIndex, int capturedPiece, int promotionPiece, int moveScore) {
        super();
        fromSquare = (short) fromIndex;
        toSquare = (short) toIndex;
        this.capturedPiece = (byte) capturedPiece;
        this.promotionPiece = (byte) promotionPiece;
        score = (short) moveScore;
    }

    @Override
    public final int getFromFile() {
        // These getters decode the file and rank of each square; e.g.
        // square 0x34 gives file 0 and rank 1.
        return (fromSquare & 0xF) - 4;
    }

    @Override
    public final int getFromRank() {
        return (fromSquare >> 4) - 2;
    }

    @Override
    public final int getToFile() {
        return (toSquare & 0xF) - 4;
    }

    @Override
    public final int getToRank() {
        return (toSquare >> 4) - 2;
    }

    @Override
    public final String toString() {
        String s = new String();
        int fromFile = fromSquare & 0xF;
        int fromRank = fromSquare >> 4;
        int toFile = toSquare & 0xF;
        int toRank = toSquare >> 4;
        fromFile -= 4;
        fromRank -= 2;
        toFile -= 4;
        toRank -= 2;
        s += (char) (fromFile + 'a');
        s += (char) (fromRank + '1');
        s += (char) (toFile + 'a');
        s += (char) (toRank + '1');
        switch (promotionPiece & 0xF) {
            case 2:
                s += 'n';
                break;

            case 3:
                s += 'b';
                break;

            case 4:
                s += 'r';
                break;

            case 5:
                s += 'q';
                break;
        }
        return s;
    }
}
