package unnamed;

/**
 * Holds a row count alongside a two-dimensional character array.
 */
public final class CharTable {
    public int rowCount;
    public char[][] rows;

    public CharTable(int rowCount, char[][] rows) {
        this.rowCount = rowCount;
        this.rows = rows;
    }
}
