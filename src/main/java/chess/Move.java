package chess;

/**
 * Ход.
 */

public final class Move extends app.chess.model.Move {

    /**
     * Конструктор хода.
     *
     * @param from   клетка-отправление
     * @param to     клетка-прибытие
     * @param kind   уничтожаемая фигура
     * @param flavor специальный вид хода (превращение)
     * @param score  оценка хода
     */
    public Move(int from, int to, int kind, int flavor, int score) {
        // All fields are narrowed to byte or short, so a score beyond the short range wraps
        // around.
        fromSquare = (byte) from;
        toSquare = (byte) to;
        this.capturedPiece = (byte) kind;
        promotionPiece = (byte) flavor;
        this.score = (short) score;
    }

    /**
     * Получить вертикаль клетки-отправления.
     *
     * @return вертикаль клетки-отправления
     */
    @Override
    public final int getFromFile() {
        return (fromSquare) & 0x07;
    }

    /**
     * Получить горизонталь клетки-отправления.
     *
     * @return горизонталь клетки-отправления
     */
    @Override
    public final int getFromRank() {
        return (fromSquare) >> 3;
    }

    /**
     * Получить вертикаль клетки-прибытия.
     *
     * @return вертикаль клетки-прибытия
     */
    @Override
    public final int getToFile() {
        return (toSquare) & 0x07;
    }

    /**
     * Получить горизонталь клетки-прибытия.
     *
     * @return горизонталь клетки-прибытия
     */
    @Override
    public final int getToRank() {
        return (toSquare) >> 3;
    }

    /**
     * Отдать описание хода.
     *
     * @return текстовое описание хода
     */
    @Override
    public final String toString() {
        final String n = new String();
        final int fromFile = (fromSquare) & 0x07;
        final int fromRank = (fromSquare) >> 3;
        final int toFile = (toSquare) & 0x07;
        final int toRank = (toSquare) >> 3;
        // Produces coordinate notation such as e2e4, from file letter and rank digit for both
        // squares.
        String result = n + ((char) (fromFile + 'a')) + ((char) (fromRank + '1')) + ((char) (toFile + 'a')) + ((char) (toRank + '1'));
        // The promotion suffix comes from the low four bits of promotionPiece, so 21 (white queen) and 37
        // (black queen) both give 'q'.
        switch (promotionPiece & 0x0F) {
            case 2: // конь
                result += 'n';
                break;
            case 4: // ладья
                result += 'r';
                break;
            case 3: // слон
                result += 'b';
                break;
            case 5: // ферзь
                result += 'q';
                break;
        }
        return result;
    }
}
