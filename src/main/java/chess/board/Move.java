/*
 * Packs a move's squares, captured piece, promotion piece and ordering score into the inherited
 * fields, and reads files, ranks and a coordinate string back from them.
 */
package chess.board;

public final class Move extends app.chess.model.Move {

    /**
     * Each value is narrowed: squares and pieces keep their low 8 bits, the score its low 16.
     */
    public Move(int from, int to, int capturedPiece, int promotion, int heuristic) {
        this.fromSquare = (byte) from;
        this.toSquare = (byte) to;
        this.capturedPiece = (byte) capturedPiece;
        this.promotionPiece = (byte) promotion;
        this.score = (short) heuristic;
    }

    @Override
    public final int getFromFile() {
        // Squares are numbered rank * 8 + file, so the low three bits are the file and the rest
        // the rank.
        return fromSquare & 7;
    }

    @Override
    public final int getFromRank() {
        return fromSquare >> 3;
    }

    @Override
    public final int getToFile() {
        return toSquare & 7;
    }

    @Override
    public final int getToRank() {
        return toSquare >> 3;
    }

    @Override
    public final String toString() {
        String string = new String();

        int fromFile = fromSquare & 7;
        int fromRank = fromSquare >> 3;
        int toFile = toSquare & 7;
        int toRank = toSquare >> 3;

        // Example: from 12 to 28 gives file 4 and ranks 1 and 3, printed as e2e4.
        string += (char) (fromFile + 'a');
        string += (char) (fromRank + '1');
        string += (char) (toFile + 'a');
        string += (char) (toRank + '1');

        // Only the piece type counts, so either colour gets the same letter; other values add
        // nothing.
        switch (promotionPiece & 7) {
        case 2:
            string += 'n';
            break;
        case 3:
            string += 'b';
            break;
        case 4:
            string += 'r';
            break;
        case 5:
            string += 'q';
            break;
        default:
            break;
        }
        return string;
    }
}
