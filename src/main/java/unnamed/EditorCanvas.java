/*
 * Shows an HTML text buffer on a canvas and drives the whole editor from the keypad: a document
 * view, a file browser, a pop-up menu over either, and a screensaver. keyPressed turns a key into
 * an action string with keyAction, then acts according to the current state, and setState keeps
 * previousState so that the menu or screensaver can return to the view beneath. refresh lays the
 * text out into lineStarts, which cursorLine, moveLine, updateView and paintDocument all index, so
 * it must run after every change to the text or the width. run() must be called once before use:
 * it replaces the field defaults with what the record stores hold and arms the idle timer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import html.html_2;

/**
 * The editor's canvas. States: 22 document view, 10 file list, 19 menu, 30 screensaver. Settings,
 * screensaver settings and registration are kept in three record stores and loaded by run().
 */
public final class EditorCanvas extends Canvas implements Runnable {

    /**
     * State number of the screensaver; the other states, 22, 10 and 19, are written as literals.
     */
    private static final int SCREENSAVER = 30;

    private html_2 midlet;
    private Display display;
    public int state = 22;
    /**
     * Only replaced when the menu or screensaver is entered from a different state, so closing
     * either returns to the view it covered.
     */
    public int previousState = 22;
    public EditBuffer editBuffer = new EditBuffer();
    /**
     * Start offsets of the search matches in ascending order, since findMarks scans left to right;
     * paintDocument shades search.length characters from each one.
     */
    public int[] marks = new int[0];
    public boolean autoRefresh = true;
    /**
     * Fixed pixel advance used both for wrapping in refresh and for placing characters in
     * paintDocument, so the two agree even though the font's real widths are never measured.
     */
    public int charWidth = 6;
    /**
     * tagInfo replaces the "#%tag" placeholder with the tag name under the cursor.
     */
    public String tagInfoUrl = "http://www.w3schools.com/tags/tag_#%tag.asp";
    public boolean showInsertItems;
    public boolean replaceDiacritics;
    /**
     * 0 means the platform default, 1 means customEncoding, and any other value indexes the
     * midlet's encodingNames.
     */
    public int encodingIndex;
    public String customEncoding = "ISO-8859-2";
    public String[] searchOptionNames = {"case sensitive", "whole words"};
    /**
     * Parallel to searchOptionNames: index 0 is case sensitive, index 1 is whole words.
     */
    public boolean[] searchOptionFlags = new boolean[2];
    /**
     * Index 0 starts on idle time through armIdle, index 1 on holding # through a long-mode
     * ScreensaverTimer, index 2 on # right after *.
     */
    public boolean[] screensaverStartModes = {true, false, false};
    public int screensaverDelay = 60;
    public int startPressSeconds = 3;
    /**
     * Read by stopKey: index 0 holding #, index 1 * then #, index 2 the key code -11, index 3 any
     * key.
     */
    public boolean[] screensaverStopModes = {false, false, false, true};
    public int stopPressSeconds = 3;
    public int screensaverType;
    /**
     * Made by loadRegistration when none is stored; the made value lies between 0 and 10^12 - 1.
     */
    public long deviceCode;
    public String registrationKey = "";
    public boolean popupChoices;
    public String currentDirectory = "";
    public boolean fading;
    public boolean animationRequested;

    public String message;
    private int messageType;
    /**
     * Offset where each display line begins; it starts with 0 and is never empty, so index 0 is
     * always valid.
     */
    private int[] lineStarts = {0};
    private int topLine;
    private ParseState search;
    /**
     * Null until a file is opened or saved; Save writes here directly, and loadDocument clears it.
     */
    private String filePath;
    private String[] files = new String[0];
    private int fileIndex;
    private int menuIndex;
    private FadeEffect fade;
    private AnimationTicker ticker;
    private IntervalRunner idleRunner;
    private Thread idleThread;
    private ScreensaverTimer pressTimer;
    private KeyRepeater repeater;
    /**
     * Previous key code, kept even in the screensaver so that * followed by # can be recognised.
     */
    private int lastKey;
    private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Order matches the case numbers in chooseMenuItem; insert items, when shown, follow from
     * index 12.
     */
    private String[] menuNames = {"Edit", "Search", "Search options", "Tag info", "Open file", "Open resource", "Open URL", "Save", "Save as", "Settings", "Screensaver", "Exit"};
    /**
     * Opening and closing text wrapped around the marked range; the line break item has an empty
     * closing part.
     */
    private StringPair[] insertItems = {new StringPair("<b>", "</b>"), new StringPair("<i>", "</i>"), new StringPair("<u>", "</u>"),
        new StringPair("<p>", "</p>"), new StringPair("<br>", ""), new StringPair("<a href=\"\">", "</a>"), new StringPair("<h1>", "</h1>"),
        new StringPair("<table>", "</table>"), new StringPair("<tr>", "</tr>"), new StringPair("<td>", "</td>")};
    // pozadi background, znacka tag, kurzor cursor, vyber marked range, hledani search match,
    // tabulka menu table, ramecek frame, chyba error box
    private String[] colorNames = {"pozadi", "text", "znacka", "kurzor", "vyber", "hledani", "tabulka", "ramecek", "chyba"};
    /**
     * Parallel to colorNames as 0xRRGGBB values; getColor splits them into components.
     */
    private int[] colorValues = {0xffffff, 0x000000, 0x0000c0, 0xff0000, 0xffff00, 0x80ff80, 0xc0d8ff, 0x000000, 0xffc0c0};

    public EditorCanvas(html_2 midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
    }

    /**
     * Settings load before the layout so that refresh uses the stored charWidth, and before
     * armIdle so that the stored start modes decide whether an idle timer runs.
     */
    public void run() {
        loadSettings();
        loadScreensaverSettings();
        loadRegistration();
        String profiles = System.getProperty("microedition.profiles");
        // Pop-up choice groups are turned on only when the profile string names MIDP-2.
        this.popupChoices = profiles != null && profiles.indexOf("MIDP-2") >= 0;
        String[] roots = FileUtil.listRoots();
        if (roots != null && roots.length > 0) {
            // The browser starts in the first file-system root with its trailing slash removed,
            // matching the form openEntry builds paths from.
            this.currentDirectory = trimSlash(roots[0]);
        }
        refresh();
        armIdle();
        // The tag form is shown whenever the stored key differs from the one derived from the
        // device code, including the empty key of a first start.
        if (!this.registrationKey.equals(expectedKey())) {
            this.midlet.showTagForm();
        }
    }

    /**
     * Opening the menu or the screensaver keeps the state it covers in previousState.
     */
    public void setState(int state) {
        if ((state == 19 || state == SCREENSAVER) && state != this.state) {
            this.previousState = this.state;
        }
        // Leaving the screensaver arms the idle timer again so that the automatic start can happen
        // once more.
        if (this.state == SCREENSAVER && state != SCREENSAVER) {
            armIdle();
        }
        this.state = state;
        // Each menu opening starts a fresh FadeEffect thread, which getColor reads for the menu
        // table while fading is set.
        if (state == 19) {
            this.menuIndex = 0;
            this.fade = new FadeEffect(this);
            new Thread(this.fade).start();
        }
        // The file list is reread from currentDirectory on every entry into the browser, and the
        // selection goes back to the top.
        if (state == 10) {
            listFiles();
        }
        repaint();
    }

    public void resume() {
        armIdle();
        refresh();
    }

    public void showMessage(String message, int type) {
        this.message = message;
        this.messageType = type;
        repaint();
    }

    /**
     * Names the key; the names are literals because KeyRepeater compares them with ==.
     */
    public String keyAction(int keyCode) {
        // Key 1 is tested before getGameAction, so a game action mapped to that key is never seen.
        if (keyCode == KEY_NUM1) {
            return "oznacit";
        }
        int action = 0;
        // getGameAction throws IllegalArgumentException for a code it does not know; action then
        // stays 0 and the key maps to null.
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case UP:
                return "hore";
            case DOWN:
                return "dole";
            case LEFT:
                return "vlavo";
            case RIGHT:
                return "vpravo";
            case FIRE:
                return "vyber";
            default:
                return null;
        }
    }

    public void keyPressed(int keyCode) {
        // In the screensaver a key only goes to stopKey, so it neither clears a message nor moves
        // anything.
        if (this.state == SCREENSAVER) {
            stopKey(keyCode);
            this.lastKey = keyCode;
            return;
        }
        // Any key dismisses the message box and restarts the idle wait.
        this.message = null;
        armIdle();
        String action = keyAction(keyCode);
        // With start mode 2, # right after * starts at once; otherwise, with mode 1, # starts a
        // hold timer that keyReleased cancels.
        if (keyCode == KEY_POUND && this.lastKey == KEY_STAR && this.screensaverStartModes[2]) {
            startScreensaver();
        } else if (keyCode == KEY_POUND && this.screensaverStartModes[1]) {
            startPressTimer(true);
        }
        // Comparing with == works only because keyAction returns literals, which are interned; a
        // single repeater runs at a time and repeats only the four directions.
        if (this.repeater == null && (action == "hore" || action == "dole" || action == "vlavo" || action == "vpravo")) {
            this.repeater = new KeyRepeater(this, keyCode);
            new Thread(this.repeater).start();
        }
        // In the document view up and down keep the column through moveLine, left and right step
        // one character and are clamped by moveTo, key 1 toggles marking, and fire opens the menu.
        if (this.state == 22) {
            if (action == "hore" || action == "dole") {
                moveLine(action == "hore" ? -1 : 1);
            } else if (action == "vlavo" || action == "vpravo") {
                this.editBuffer.moveTo(this.editBuffer.cursor + (action == "vlavo" ? -1 : 1));
            } else if (action == "oznacit") {
                this.editBuffer.mark();
            } else if (action == "vyber") {
                setState(19);
            }
        } else if (this.state == 10) {
            // The index moves before the fire check, but fire leaves it unchanged, so openEntry
            // gets the row shown.
            this.fileIndex = moveIndex(this.fileIndex, this.files.length, action);
            if (action == "vyber") {
                openEntry();
            } else if (action == "vlavo") {
                setState(19);
            }
        } else if (this.state == 19) {
            // Left closes the menu and returns to the covered state without choosing anything.
            this.menuIndex = moveIndex(this.menuIndex, menuItems().length, action);
            if (action == "vyber") {
                chooseMenuItem(this.menuIndex);
            } else if (action == "vlavo") {
                setState(this.previousState);
            }
        }
        // Run after every key so that a cursor moved by any branch stays visible.
        updateView();
        repaint();
        this.lastKey = keyCode;
    }

    public void keyReleased(int keyCode) {
        // Only the release of the key that started the repeater stops it, so releasing another key
        // leaves repeating alone.
        if (this.repeater != null && this.repeater.keyCode == keyCode) {
            this.repeater.stopped = true;
            this.repeater = null;
        }
        if (keyCode == KEY_POUND && this.pressTimer != null) {
            this.pressTimer.stopped = true;
            this.pressTimer = null;
        }
    }

    /**
     * Lays the text out in lines: a new line after each line feed and where the canvas width is
     * full.
     */
    public void refresh() {
        // Example with columns 2 and text "abc\ndef": 'c' wraps at 2, the line feed at 3 starts a
        // line at 4, 'f' wraps at 6, giving starts 0, 2, 4, 6.
        String text = this.editBuffer.toString();
        // Both guards keep at least one column, so a charWidth of 0 or a canvas narrower than one
        // character does not divide by zero.
        int columns = Math.max(1, getWidth() / Math.max(1, this.charWidth));
        Vector starts = new Vector();
        starts.addElement(new Integer(0));
        int column = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                starts.addElement(new Integer(i + 1));
                column = 0;
            } else {
                if (column == columns) {
                    starts.addElement(new Integer(i));
                    column = 0;
                }
                column++;
            }
        }
        this.lineStarts = toInts(starts);
        updateView();
        repaint();
    }

    /**
     * Scrolls so that the cursor's line shows.
     */
    public void updateView() {
        int line = cursorLine();
        int rows = Math.max(1, getHeight() / this.font.getHeight());
        if (line < this.topLine) {
            this.topLine = line;
        }
        if (line >= this.topLine + rows) {
            this.topLine = line - rows + 1;
        }
    }

    public void loadDocument(byte[] data) throws UnsupportedEncodingException {
        String encoding = encoding();
        // UnsupportedEncodingException from an unknown name goes to the caller, and the current
        // text stays unchanged.
        String text = encoding == null ? new String(data) : new String(data, encoding);
        if (this.replaceDiacritics) {
            StringBuffer decoded = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                int end = text.startsWith("&#", i) ? text.indexOf(';', i) : -1;
                // indexOf finds the first ';' anywhere after i, so the bounds allow one to six
                // characters between "&#" and ';'; for "&#269;" end is i+5 and 269 becomes one
                // char, and i = end plus the loop's increment resumes after the ';'.
                if (end > i + 2 && end < i + 9) {
                    try {
                        decoded.append((char) Integer.parseInt(text.substring(i + 2, end)));
                        i = end;
                        continue;
                    } catch (NumberFormatException e) {
                    }
                }
                decoded.append(text.charAt(i));
            }
            text = decoded.toString();
        }
        this.editBuffer.setText(text);
        // Old match offsets would point into the replaced text, so marks and search are dropped;
        // openEntry sets filePath again after a successful load.
        this.marks = new int[0];
        this.search = null;
        this.filePath = null;
        this.topLine = 0;
        refresh();
    }

    /**
     * An existing file is only written over when overwrite is set, and is deleted first so that a
     * shorter text leaves no tail.
     */
    public boolean saveFile(String path, boolean overwrite) {
        // The reverse of loadDocument's decoding: every char above 127 is written as a decimal
        // reference, so 269 becomes "&#269;".
        String text = this.editBuffer.toString();
        if (this.replaceDiacritics) {
            StringBuffer encoded = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c > 127) {
                    encoded.append("&#").append((int) c).append(';');
                } else {
                    encoded.append(c);
                }
            }
            text = encoded.toString();
        }
        byte[] data;
        try {
            String encoding = encoding();
            data = encoding == null ? text.getBytes() : text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            showMessage("Unsupported encoding", 1);
            return false;
        }
        // Order of steps: the exists check, then the delete, then the write; each failure shows an
        // error-type message and returns false before anything later happens.
        if (FileUtil.exists(path)) {
            if (!overwrite) {
                showMessage("File already exists", 1);
                return false;
            }
            if (!FileUtil.deleteFile(path)) {
                showMessage("Error while deleting file", 1);
                return false;
            }
        }
        if (!FileUtil.writeFile(path, data)) {
            showMessage("Error while saving file", 1);
            return false;
        }
        // filePath changes only after a successful write, so a later Save goes to the file last
        // written.
        this.filePath = path;
        showMessage("File saved", 0);
        return true;
    }

    public void applySearchOptions() {
        saveSettings();
        // Matches are recounted with the new case and whole-word flags only while a search is
        // active.
        if (this.search != null) {
            findMarks();
        }
        repaint();
    }

    /**
     * Starts only while the canvas is shown; the menu is closed first, so that stopping returns
     * to the view under it.
     */
    public void startScreensaver() {
        // Does nothing while another screen is shown or the screensaver is already on.
        if (!isShown() || this.state == SCREENSAVER) {
            return;
        }
        // Assigning the field directly keeps the menu's previousState, so setState then records
        // the view under the menu as the state to return to.
        if (this.state == 19) {
            this.state = this.previousState;
        }
        setState(SCREENSAVER);
        // Type 2 draws a moving clock, so it needs frames; types 0 and 1 are a still fill.
        if (this.screensaverType == 2) {
            requestFrame();
        }
    }

    /**
     * Asks the AnimationTicker for the next frame, and runs a new one where the last has stopped
     * for want of a paint.
     */
    private void requestFrame() {
        this.animationRequested = true;
        if (this.ticker == null || this.ticker.stopped) {
            this.ticker = new AnimationTicker(this);
            new Thread(this.ticker).start();
        }
    }

    /**
     * While the menu fades in, "tabulka" is the fade's colour.
     */
    public int[] getColor(String name) {
        // The fade's components are returned while fading, in place of the stored "tabulka"
        // colour.
        if (this.fading && this.fade != null && name.equals("tabulka")) {
            return new int[]{this.fade.red, this.fade.green, this.fade.blue};
        }
        // An unknown name leaves 0, which gives black; 0xc0d8ff splits into 192, 216, 255.
        int value = 0;
        for (int i = 0; i < this.colorNames.length; i++) {
            if (this.colorNames[i].equals(name)) {
                value = this.colorValues[i];
            }
        }
        return new int[]{(value >> 16) & 255, (value >> 8) & 255, value & 255};
    }

    public String formatCode(long code) {
        // Adding 10^12 and dropping the first digit pads to twelve digits: 42 gives
        // "000000000042", formatted "0000-0000-0042".
        String digits = Long.toString(1000000000000L + code).substring(1);
        return new StringBuffer(digits.substring(0, 4)).append('-').append(digits.substring(4, 8)).append('-').append(digits.substring(8)).toString();
    }

    public String expectedKey() {
        // Seven rounds of multiply, add and modulo; for a code below 10^12 the product stays under
        // 4.9 * 10^16, well inside a long, and the result stays below the modulus, so formatCode
        // gets twelve digits.
        long key = this.deviceCode;
        for (int i = 0; i < 7; i++) {
            key = (key * 48271L + 11L) % 999999999989L;
        }
        return formatCode(key);
    }

    /**
     * DataInputStream reads by position, so this field order must match loadSettings exactly; a
     * new setting has to be appended in both places.
     */
    public void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(this.tagInfoUrl);
            out.writeInt(this.charWidth);
            out.writeBoolean(this.showInsertItems);
            out.writeBoolean(this.replaceDiacritics);
            out.writeInt(this.encodingIndex);
            out.writeUTF(this.customEncoding);
            writeFlags(out, this.searchOptionFlags);
        } catch (IOException e) {
        }
        // An IOException cannot come from writing into memory, so the store is written whatever
        // the try block caught.
        writeStore("settings", bytes.toByteArray());
    }

    public void saveScreensaverSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Each flag array writes one boolean per element, so changing an array's length
            // changes the stored layout.
            writeFlags(out, this.screensaverStartModes);
            out.writeInt(this.screensaverDelay);
            out.writeInt(this.startPressSeconds);
            writeFlags(out, this.screensaverStopModes);
            out.writeInt(this.stopPressSeconds);
            out.writeInt(this.screensaverType);
        } catch (IOException e) {
        }
        writeStore("screensaver", bytes.toByteArray());
    }

    public void saveRegistration() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeLong(this.deviceCode);
            out.writeUTF(this.registrationKey);
        } catch (IOException e) {
        }
        writeStore("registration", bytes.toByteArray());
    }

    private void loadSettings() {
        // A null stream throws NullPointerException on the first read, which the catch turns into
        // keeping the defaults; a short record keeps the fields read before the failure and
        // defaults for the rest.
        DataInputStream in = readStore("settings");
        try {
            this.tagInfoUrl = in.readUTF();
            this.charWidth = in.readInt();
            this.showInsertItems = in.readBoolean();
            this.replaceDiacritics = in.readBoolean();
            this.encodingIndex = in.readInt();
            this.customEncoding = in.readUTF();
            readFlags(in, this.searchOptionFlags);
        } catch (Exception e) {
            // nothing stored yet: the defaults stay
        }
    }

    private void loadScreensaverSettings() {
        DataInputStream in = readStore("screensaver");
        try {
            readFlags(in, this.screensaverStartModes);
            this.screensaverDelay = in.readInt();
            this.startPressSeconds = in.readInt();
            readFlags(in, this.screensaverStopModes);
            this.stopPressSeconds = in.readInt();
            this.screensaverType = in.readInt();
        } catch (Exception e) {
        }
    }

    /**
     * The device code is made at the first start and stored with the key.
     */
    private void loadRegistration() {
        DataInputStream in = readStore("registration");
        try {
            this.deviceCode = in.readLong();
            this.registrationKey = in.readUTF();
        } catch (Exception e) {
            // Shifting right by one clears the sign bit, so the remainder lies between 0 and 10^12
            // - 1; it is saved at once so that later starts see the same code, with the empty key
            // that never matches.
            this.deviceCode = (new Random().nextLong() >>> 1) % 1000000000000L;
            saveRegistration();
        }
    }

    private static void writeFlags(DataOutputStream out, boolean[] flags) throws IOException {
        for (int i = 0; i < flags.length; i++) {
            out.writeBoolean(flags[i]);
        }
    }

    private static void readFlags(DataInputStream in, boolean[] flags) throws IOException {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = in.readBoolean();
        }
    }

    /**
     * Each store holds one record: the first write adds it, which under RMS receives record id 1,
     * and later writes replace record 1.
     */
    private void writeStore(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A failing store shows an error message but does not undo the field changes in
            // memory.
            showMessage("Error while saving settings", 1);
        }
    }

    /**
     * Null when nothing is stored under the name.
     */
    private DataInputStream readStore(String name) {
        try {
            // Opening with false fails when the store has never been written, and that exception,
            // like a missing record, gives null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null for the platform's default encoding.
     */
    private String encoding() {
        if (this.encodingIndex == 0) {
            return null;
        }
        // Entries 0 and 1 of encodingNames are never read here, because those indexes mean the
        // default and the custom name.
        return this.encodingIndex == 1 ? this.customEncoding : this.midlet.encodingNames[this.encodingIndex];
    }

    /**
     * Idle timer for the automatic start; every key and resume() arm it anew.
     */
    private void armIdle() {
        // Stopping and interrupting the old runner ends its wait early, so only the newest wait
        // can start the screensaver.
        if (this.idleRunner != null) {
            this.idleRunner.stopped = true;
            this.idleThread.interrupt();
            this.idleRunner = null;
        }
        // A new wait starts only when start mode 0 is ticked.
        if (this.screensaverStartModes[0]) {
            this.idleRunner = new IntervalRunner(this);
            this.idleThread = new Thread(this.idleRunner);
            this.idleThread.start();
        }
    }

    /**
     * longMode is true when # starts the screensaver and false when # stops it; the timer is
     * replaced on each press and stopped by keyReleased.
     */
    private void startPressTimer(boolean longMode) {
        this.pressTimer = new ScreensaverTimer(this, longMode);
        new Thread(this.pressTimer).start();
    }

    /**
     * A key in the screensaver stops it where its stop mode is ticked, and does nothing else.
     */
    private void stopKey(int keyCode) {
        boolean[] modes = this.screensaverStopModes;
        // Tested in order: any-key mode stops on every key, before the more specific modes; a hold
        // of # is timed only when none of these stopped it.
        if (modes[3] || (modes[2] && keyCode == -11) || (modes[1] && keyCode == KEY_POUND && this.lastKey == KEY_STAR)) {
            setState(this.previousState);
        } else if (modes[0] && keyCode == KEY_POUND) {
            startPressTimer(false);
        }
    }

    /**
     * Clamped to 0 .. count - 1; with count 0 a step down returns max(0, -1), which is 0.
     */
    private static int moveIndex(int index, int count, String action) {
        if (action == "hore") {
            return Math.max(0, index - 1);
        }
        if (action == "dole") {
            return Math.max(0, Math.min(count - 1, index + 1));
        }
        return index;
    }

    private int cursorLine() {
        int line = 0;
        while (line + 1 < this.lineStarts.length && this.lineStarts[line + 1] <= this.editBuffer.cursor) {
            line++;
        }
        return line;
    }

    /**
     * End of the line's characters, without its line feed.
     */
    private int lineEnd(int line) {
        if (line + 1 >= this.lineStarts.length) {
            return this.editBuffer.text.length();
        }
        int next = this.lineStarts[line + 1];
        return this.editBuffer.text.charAt(next - 1) == '\n' ? next - 1 : next;
    }

    private void moveLine(int direction) {
        int line = cursorLine();
        int target = line + direction;
        if (target >= 0 && target < this.lineStarts.length) {
            int column = this.editBuffer.cursor - this.lineStarts[line];
            this.editBuffer.moveTo(Math.min(this.lineStarts[target] + column, lineEnd(target)));
        }
    }

    private String[] menuItems() {
        int count = this.showInsertItems ? this.insertItems.length : 0;
        String[] items = new String[this.menuNames.length + count];
        System.arraycopy(this.menuNames, 0, items, 0, this.menuNames.length);
        for (int i = 0; i < count; i++) {
            // Insert items are listed by their opening text.
            items[this.menuNames.length + i] = this.insertItems[i].first;
        }
        return items;
    }

    /**
     * Items that open a form leave the state at 19; returnToBrowser restores it.
     */
    private void chooseMenuItem(int item) {
        // Items that return keep state 19 so that the form's return can restore it; items that
        // break fall through to setState(previousState) at the end.
        switch (item) {
            case 0:
                this.midlet.showEditBox();
                return;
            case 1:
                search();
                break;
            case 2:
                this.midlet.showSearchOptions();
                return;
            case 3:
                tagInfo();
                break;
            case 4:
                setState(10);
                return;
            case 5:
                this.midlet.showNameForm(1, "Open resource");
                return;
            case 6:
                this.midlet.showNameForm(2, "Open URL");
                return;
            case 7:
                if (this.filePath != null) {
                    saveFile(this.filePath, true);
                    break;
                }
                // no file yet: Save as
            case 8:
                this.midlet.showNameForm(0, "Save as");
                return;
            case 9:
                this.midlet.showSettings();
                return;
            case 10:
                this.midlet.showScreensaverForm();
                this.display.setCurrent(this.midlet.screensaverForm);
                return;
            case 11:
                this.midlet.exitApp();
                return;
            default:
                StringPair tag = this.insertItems[item - this.menuNames.length];
                // Marking is ended before the range is read; the marked range is replaced by
                // opening text, range and closing text, and the cursor ends after the closing
                // text.
                this.editBuffer.reset();
                String range = this.editBuffer.selection();
                this.editBuffer.deleteSelection();
                this.editBuffer.insert(new StringBuffer(tag.first).append(range).append(tag.second).toString());
                refresh();
        }
        setState(this.previousState);
    }

    private void listFiles() {
        // An empty directory string stands for the list of roots, which gets no ".." entry.
        boolean roots = this.currentDirectory.length() == 0;
        String[] names = roots ? FileUtil.listRoots() : FileUtil.listFiles(this.currentDirectory, false);
        if (names == null) {
            names = new String[0];
        }
        int up = roots ? 0 : 1;
        this.files = new String[names.length + up];
        if (up == 1) {
            this.files[0] = "..";
        }
        System.arraycopy(names, 0, this.files, up, names.length);
        this.fileIndex = 0;
    }

    private void openEntry() {
        if (this.files.length == 0) {
            return;
        }
        String name = this.files[this.fileIndex];
        if (name.equals("..")) {
            // ".." drops the last slash-separated segment: "a/b" becomes "a", and "a" becomes "",
            // which returns to the roots.
            int slash = this.currentDirectory.lastIndexOf('/');
            this.currentDirectory = slash < 0 ? "" : this.currentDirectory.substring(0, slash);
            listFiles();
            return;
        }
        String path = this.currentDirectory.length() == 0 ? name : new StringBuffer(this.currentDirectory).append('/').append(name).toString();
        // At the root level every entry is entered as a directory without asking isDirectory.
        if (this.currentDirectory.length() == 0 || FileUtil.isDirectory(path)) {
            this.currentDirectory = trimSlash(path);
            listFiles();
            return;
        }
        try {
            loadDocument(FileUtil.readFile(path));
        } catch (Exception e) {
            showMessage("Error while opening file", 1);
            return;
        }
        this.filePath = path;
        setState(22);
    }

    private static String trimSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * Looks for the marked text after it; the next match becomes the marked range.
     */
    private void search() {
        // The match must start after the marked text's start, and the found match becomes the
        // marked range, so choosing Search again steps forward: with matches 3, 10 and 20 and the
        // range at 3 it marks 10; after the last match it reports Not found.
        this.editBuffer.reset();
        String text = this.editBuffer.selection();
        if (text.length() == 0) {
            showMessage("Mark the text to search for", 0);
            return;
        }
        this.search = new ParseState();
        this.search.text = text;
        this.search.length = text.length();
        findMarks();
        for (int i = 0; i < this.marks.length; i++) {
            if (this.marks[i] > this.editBuffer.selStart) {
                this.search.matchIndex = i;
                this.search.start = this.marks[i];
                this.editBuffer.select(this.search.start, this.search.start + this.search.length);
                return;
            }
        }
        showMessage("Not found", 0);
    }

    /**
     * Every match of the search text, by the flags "case sensitive" and "whole words".
     */
    private void findMarks() {
        String text = this.editBuffer.toString();
        String wanted = this.search.text;
        if (!this.searchOptionFlags[0]) {
            text = text.toLowerCase();
            wanted = wanted.toLowerCase();
        }
        Vector found = new Vector();
        // Restarting at i + 1 finds overlapping matches: "aa" in "aaa" gives 0 and 1.
        for (int i = text.indexOf(wanted); i >= 0; i = text.indexOf(wanted, i + 1)) {
            // For whole words the characters before and after the match must not be letters,
            // digits or '_'.
            if (!this.searchOptionFlags[1] || (!isWordChar(text, i - 1) && !isWordChar(text, i + wanted.length()))) {
                found.addElement(new Integer(i));
            }
        }
        this.marks = toInts(found);
        this.search.matchCount = this.marks.length;
    }

    private static int[] toInts(Vector numbers) {
        int[] ints = new int[numbers.size()];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = ((Integer) numbers.elementAt(i)).intValue();
        }
        return ints;
    }

    private static boolean isWordChar(String text, int index) {
        // Positions outside the text count as non-word, so a match at either end of the text can
        // still be a whole word.
        if (index < 0 || index >= text.length()) {
            return false;
        }
        char c = text.charAt(index);
        return Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c) || c == '_';
    }

    /**
     * The name of the tag around the cursor goes for "#%tag" into the tag information URL.
     */
    private void tagInfo() {
        String text = this.editBuffer.toString();
        int cursor = this.editBuffer.cursor;
        // lastIndexOf from the cursor finds the nearest '<' at or before it, and a '/' after it is
        // skipped, so closing tags give their name too.
        int open = text.lastIndexOf('<', cursor);
        int start = open + 1;
        if (start < text.length() && text.charAt(start) == '/') {
            start++;
        }
        int end = start;
        while (isWordChar(text, end)) {
            end++;
        }
        // Refused when no '<' exists, when a '>' before the cursor closes that tag, or when no
        // name characters follow: with "<table border>" and the cursor at 3 the name is "table".
        if (open < 0 || text.lastIndexOf('>', cursor - 1) > open || end == start) {
            showMessage("No tag at the cursor", 0);
            return;
        }
        String url = this.tagInfoUrl;
        int at = url.indexOf("#%tag");
        if (at >= 0) {
            // 5 is the length of "#%tag"; only its first occurrence is replaced.
            url = new StringBuffer(url.substring(0, at)).append(text.substring(start, end)).append(url.substring(at + 5)).toString();
        }
        try {
            // platformRequest hands the URL to the device; an exception from it shows an error
            // message.
            this.midlet.platformRequest(url);
        } catch (Exception e) {
            showMessage("Error while opening URL", 1);
        }
    }

    private void setColor(Graphics g, String name) {
        int[] color = getColor(name);
        g.setColor(color[0], color[1], color[2]);
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        int lineHeight = this.font.getHeight();
        g.setFont(this.font);
        if (this.state == SCREENSAVER) {
            g.setColor(this.screensaverType == 1 ? 0xffffff : 0);
            g.fillRect(0, 0, width, height);
            if (this.screensaverType == 2) {
                requestFrame();
                Calendar now = Calendar.getInstance();
                // Adding 1000000 gives a leading digit that is dropped, which pads each field to
                // two digits: 9:05:07 becomes 1090507 and is drawn as "09:05:07".
                int time = now.get(Calendar.HOUR_OF_DAY) * 10000 + now.get(Calendar.MINUTE) * 100 + now.get(Calendar.SECOND) + 1000000;
                String digits = Integer.toString(time);
                g.setColor(0xffffff);
                // the time creeps down the screen, a pixel a second
                int y = this.ticker == null ? 0 : this.ticker.ticks / 40 % Math.max(1, height - lineHeight);
                g.drawString(new StringBuffer(digits.substring(1, 3)).append(':').append(digits.substring(3, 5)).append(':').append(digits.substring(5)).toString(),
                    width / 2, y, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        setColor(g, "pozadi");
        g.fillRect(0, 0, width, height);
        // Under the menu the covered view is drawn first, and the menu table then overlays it.
        int view = this.state == 19 ? this.previousState : this.state;
        if (view == 10) {
            paintList(g, this.files, this.fileIndex, 0, 0, width, height);
        } else {
            paintDocument(g, height, lineHeight);
        }
        if (this.state == 19) {
            String[] items = menuItems();
            // Capped at height - 16 so that the table keeps its 8-pixel margin at the bottom too.
            int tableHeight = Math.min(items.length * lineHeight, height - 16);
            setColor(g, "tabulka");
            g.fillRect(8, 8, width - 16, tableHeight);
            paintList(g, items, this.menuIndex, 8, 8, width - 16, tableHeight);
            setColor(g, "ramecek");
            // drawRect covers one pixel more than its width, so width - 17 ends at the same right
            // column as the fill of width - 16.
            g.drawRect(8, 8, width - 17, tableHeight);
        }
        if (this.message != null) {
            int top = height / 2 - lineHeight;
            // Error messages get the "chyba" background and information the page background; the
            // box holds a title line and the message line.
            setColor(g, this.messageType == 1 ? "chyba" : "pozadi");
            g.fillRect(4, top, width - 8, 2 * lineHeight + 4);
            setColor(g, "ramecek");
            g.drawRect(4, top, width - 9, 2 * lineHeight + 3);
            g.drawString(this.messageType == 1 ? "Error" : "Information", width / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString(this.message, width / 2, top + 2 + lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Rows scroll so that the chosen one shows.
     */
    private void paintList(Graphics g, String[] items, int index, int x, int y, int width, int height) {
        int lineHeight = this.font.getHeight();
        int rows = Math.max(1, height / lineHeight);
        // The chosen row sits on the last visible row once it is past the first page: with 5 rows
        // and index 7, rows 3 to 7 show.
        int top = Math.max(0, index - rows + 1);
        for (int i = top; i < items.length && i < top + rows; i++) {
            int rowY = y + (i - top) * lineHeight;
            if (i == index) {
                setColor(g, "vyber");
                g.fillRect(x, rowY, width, lineHeight);
            }
            setColor(g, "text");
            g.drawString(items[i], x + 2, rowY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Each character at its own x, charWidth apart; tags, the marked range, the search matches
     * and the cursor in their colours.
     */
    private void paintDocument(Graphics g, int height, int lineHeight) {
        String text = this.editBuffer.toString();
        EditBuffer buffer = this.editBuffer;
        int matchLength = this.search == null ? 0 : this.search.length;
        // Math.min keeps topLine inside lineStarts when the text has become shorter than the last
        // scroll.
        int first = this.lineStarts[Math.min(this.topLine, this.lineStarts.length - 1)];
        // Tag colouring resumes correctly at the first visible character: it is inside a tag when
        // the last '<' before it comes after the last '>'.
        boolean inTag = text.lastIndexOf('<', first - 1) > text.lastIndexOf('>', first - 1);
        int cursorLine = cursorLine();
        for (int line = this.topLine; line < this.lineStarts.length && (line - this.topLine) * lineHeight < height; line++) {
            int y = (line - this.topLine) * lineHeight;
            int start = this.lineStarts[line];
            int end = lineEnd(line);
            for (int i = start; i < end; i++) {
                int x = (i - start) * this.charWidth;
                boolean matched = false;
                for (int m = 0; m < this.marks.length; m++) {
                    matched |= i >= this.marks[m] && i < this.marks[m] + matchLength;
                }
                boolean marked = i >= buffer.selStart && i < buffer.selEnd;
                if (marked || matched) {
                    // The marked range wins over a search match where both cover the same
                    // character.
                    setColor(g, marked ? "vyber" : "hledani");
                    g.fillRect(x, y, this.charWidth, lineHeight);
                }
                char c = text.charAt(i);
                // A '<' switches tag colour on for itself, and a '>' is drawn in tag colour before
                // switching it off.
                inTag |= c == '<';
                setColor(g, inTag ? "znacka" : "text");
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                inTag &= c != '>';
            }
            if (line == cursorLine) {
                // The cursor is a vertical line at the left edge of the cursor's character cell,
                // or just after the last character at the end of the line.
                int x = (buffer.cursor - start) * this.charWidth;
                setColor(g, "kurzor");
                g.drawLine(x, y, x, y + lineHeight - 1);
            }
        }
    }
}
