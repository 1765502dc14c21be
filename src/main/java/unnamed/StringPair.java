package unnamed;

/**
 * Holds two strings, first and second.
 */
public final class StringPair {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
