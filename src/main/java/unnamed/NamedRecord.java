package unnamed;

/**
 * Holds a name, a path and an integer size.
 */
public final class NamedRecord {

    public String name;
    public String path;
    public int size;

    public NamedRecord(String name, String path, String label, int size) {
        this.name = name;
        this.path = path;
        this.size = size;
    }
}
