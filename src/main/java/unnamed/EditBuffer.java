package unnamed;

/**
 * The document text with its cursor and marked range. While marking, moving the cursor stretches
 * the range from the place where marking began.
 */
public final class EditBuffer {

    public StringBuffer text = new StringBuffer();
    public int cursor;
    public int selStart;
    public int selEnd;
    public int anchor;
    public boolean marking;

    public void setText(String text) {
        this.text = new StringBuffer(text);
        this.cursor = 0;
        this.selStart = 0;
        this.selEnd = 0;
        this.marking = false;
    }

    public void moveTo(int position) {
        this.cursor = Math.max(0, Math.min(position, this.text.length()));
        if (this.marking) {
            this.selStart = Math.min(this.anchor, this.cursor);
            this.selEnd = Math.max(this.anchor, this.cursor);
        }
    }

    /**
     * Key 1: the first press starts marking at the cursor, the second ends it.
     */
    public void mark() {
        if (!this.marking) {
            this.anchor = this.cursor;
            this.selStart = this.cursor;
            this.selEnd = this.cursor;
        }
        this.marking = !this.marking;
    }

    /**
     * Marks the range and puts the cursor after it.
     */
    public void select(int start, int end) {
        this.marking = false;
        this.selStart = start;
        this.selEnd = end;
        this.cursor = end;
    }

    /**
     * Ends marking; the marked range stays.
     */
    public void reset() {
        this.marking = false;
    }

    public void deleteSelection() {
        this.text.delete(this.selStart, this.selEnd);
        this.cursor = this.selStart;
        this.selEnd = this.selStart;
    }

    public void insert(String s) {
        this.text.insert(this.cursor, s);
        this.cursor += s.length();
    }

    public String selection() {
        return this.text.toString().substring(this.selStart, this.selEnd);
    }

    public String toString() {
        return this.text.toString();
    }
}
