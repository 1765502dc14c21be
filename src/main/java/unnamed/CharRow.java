package unnamed;

/**
 * Pairs an integer code with an array of characters.
 */
public final class CharRow {
    public int code;
    public char[] chars;

    public CharRow(int code, char[] chars) {
        this.code = code;
        this.chars = chars;
    }
}
