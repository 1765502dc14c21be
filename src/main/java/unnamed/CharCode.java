/*
 * Holds a single character together with an integer code.
 */
package unnamed;

public final class CharCode {
    public char character;
    public int code;

    public CharCode(char c, int code) {
        this.character = c;
        this.code = code;
    }
}
