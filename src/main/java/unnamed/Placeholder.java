package unnamed;

/**
 * Takes a name and an array of strings in its constructor.
 */
public final class Placeholder {
    public Placeholder(String name, String[] values) {
    }
}
