package unnamed;

/**
 * Describes a span of text by start and length; matchIndex starts at -1, and matchCount and depth
 * start at 0.
 */
public final class ParseState {
    public String text;
    public int start;
    public int length;
    public int matchIndex;
    public int matchCount;
    public int depth;

    public ParseState() {
        this.matchIndex = -1;
        this.matchCount = 0;
        this.depth = 0;
    }
}
