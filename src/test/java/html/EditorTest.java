/*
 * Runs the editor canvas and its forms through a headless emulator, pressing keys and firing
 * commands as a user does, and checks the buffer text, cursor, marks, state numbers, messages and
 * files written under the emulator's file root. Every test starts from the document view that
 * documentView restores, because the MIDlet and its canvas are shared by all tests of the class.
 * Tests that change canvas fields other tests read, such as encodingIndex or replaceDiacritics,
 * set them back before they end. The numbers passed to menu are item positions: FIRE opens the
 * menu, DOWN is pressed that many times, then FIRE picks the item.
 */
package html;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import unnamed.EditorCanvas;

/**
 * Drives the canvas and the forms behind the registration form, as a user does.
 */
public class EditorTest extends PhoneTest {

    /**
     * Puts the shared canvas back in state 22, the state each test then expects after a finished
     * action, with no screensaver start mode ticked and no message left from an earlier test.
     */
    @Before
    public void documentView() throws Exception {
        // The first launch shows the registration form, so the canvas is brought to the front and
        // awaited before its state is forced.
        midlet.returnToBrowser();
        waitUntilShown(canvas());
        canvas().setState(22);
        canvas().screensaverStartModes = new boolean[3];
        canvas().message = null;
    }

    @Test
    public void editReplacesTheMarkedRangeAndBackKeepsIt() throws Exception {
        open("<p>hello world</p>");
        // Selects "hello", offsets 3 to 8, so menu item 0 opens the edit box on that range.
        mark(3, 8);
        menu(0);
        midlet.editBox.setString("bye");
        command(midlet.editOkCommand, midlet.editBox);
        assertEquals("<p>bye world</p>", text());
        // The cursor lands after the new text: 3 + "bye".length() = 6.
        assertEquals(6, canvas().editBuffer.cursor);
        assertEquals(22, canvas().state);

        // A second edit is opened and left with Back, which must leave the buffer as it was.
        menu(0);
        midlet.editBox.setString("lost");
        command(midlet.editBackCommand, midlet.editBox);
        assertEquals("<p>bye world</p>", text());

        EditorCanvas canvas = canvas();
        // Pausing and resuming must keep the same canvas, and so the edited text, rather than
        // build a new one.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(canvas, canvas());
        assertEquals("<p>bye world</p>", text());
    }

    @Test
    public void tickedInsertItemsWrapTheMarkedRange() throws Exception {
        // Ticking option 0 in the settings form adds menu item 12, which wraps the marked "hi" in
        // a bold tag.
        menu(9);
        midlet.optionsChoice.setSelectedIndex(0, true);
        command(midlet.settingsOkCommand, midlet.settingsForm);
        open("say hi");
        mark(4, 6);
        menu(12);
        assertEquals("say <b>hi</b>", text());
    }

    @Test
    public void cursorKeysMoveByCharacterAndWrappedLineAndRepeatWhileHeld() throws Exception {
        EditorCanvas canvas = canvas();
        canvas.charWidth = 8;
        // 176 pixels at 8 a character: the x's wrap after 22
        open("ab\ncd\nxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        // Offsets: "ab" at 0, newline 2, "cd" at 3, newline 5, the x's from 6. DOWN from 0 goes to
        // 3; RIGHT gives 4, column 1.
        key(Canvas.DOWN, 1);
        assertEquals(3, canvas.editBuffer.cursor);
        key(Canvas.RIGHT, 1);
        // The first DOWN reaches column 1 of the x line, offset 7; the second reaches the wrapped
        // row starting at 6 + 22 = 28, so 29.
        key(Canvas.DOWN, 2);
        assertEquals(29, canvas.editBuffer.cursor);
        key(Canvas.UP, 1);
        assertEquals(7, canvas.editBuffer.cursor);

        // Holding RIGHT for a second must repeat the move many times, and releasing must stop the
        // repeat, so the cursor is still after another 300 ms.
        int right = canvas.getKeyCode(Canvas.RIGHT);
        canvas.keyPressed(right);
        Thread.sleep(1000);
        canvas.keyReleased(right);
        int held = canvas.editBuffer.cursor;
        assertTrue(held > 10);
        Thread.sleep(300);
        assertEquals(held, canvas.editBuffer.cursor);
    }

    @Test
    public void fileListWalksRootsAndFoldersAndOpensAFile() throws Exception {
        File page = new File(ROOT, "c/docs/page.htm");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<p>file</p>".getBytes());
        // The list opens in c and its first entry is "..", so FIRE on it climbs to the roots.
        canvas().currentDirectory = "c";
        menu(4);
        key(Canvas.FIRE, 1); // "..": the roots c/ and e/
        key(Canvas.FIRE, 1); // c/: "..", docs/
        key(Canvas.DOWN, 1);
        key(Canvas.FIRE, 1); // docs/: "..", page.htm
        key(Canvas.DOWN, 1);
        key(Canvas.FIRE, 1);
        assertEquals("<p>file</p>", text());
        assertEquals(22, canvas().state);

        // The list reopens in docs/, where one DOWN passes ".." to the deleted page, so opening
        // fails with a message and state 10.
        menu(4);
        page.delete();
        key(Canvas.DOWN, 1);
        key(Canvas.FIRE, 1);
        assertEquals("Error while opening file", canvas().message);
        assertEquals(10, canvas().state);
    }

    @Test
    public void saveAsTakesOnlyANewNameAndSaveWritesOverTheFile() throws Exception {
        File saved = new File(ROOT, "e/page.htm");
        // Deleting first lets the later save create the file, and lets the "already exists" check
        // hit only the file this test wrote.
        saved.delete();
        canvas().currentDirectory = "e";
        open("<p>long text</p>");
        menu(8);
        command(midlet.nameOkCommand, midlet.nameForm);
        // The name "mlhtml1" is refused: the canvas goes back to state 19, the state FIRE gives
        // when it opens the menu, and no file is written.
        midlet.nameField.setString("mlhtml1");
        command(midlet.nameOkCommand, midlet.nameForm);
        assertEquals(19, canvas().state);
        assertFalse(new File(ROOT, "e/mlhtml1").exists());

        midlet.nameField.setString("page");
        // Extension choice 1 adds ".htm" to the name, since the file then appears as page.htm.
        midlet.extensionChoice.setSelectedIndex(1, true);
        command(midlet.nameOkCommand, midlet.nameForm);
        assertEquals(22, canvas().state);
        assertEquals("<p>long text</p>", new String(Files.readAllBytes(saved.toPath())));

        menu(8);
        // Saving as a name that already exists is refused with a message; Back leaves the name
        // form.
        midlet.nameField.setString("page.htm");
        command(midlet.nameOkCommand, midlet.nameForm);
        assertEquals("File already exists", canvas().message);
        command(midlet.nameBackCommand, midlet.nameForm);

        canvas().editBuffer.setText("<p>x</p>");
        // Menu item 7 saves to the file already named, writing over it without asking for a name.
        menu(7);
        assertEquals("<p>x</p>", new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void openResourceLoadsTheBundledPageOrShowsTheFileList() throws Exception {
        menu(5);
        // A name starting with "/" is read as a resource bundled with the MIDlet.
        midlet.nameField.setString("/new.htm");
        command(midlet.nameOkCommand, midlet.nameForm);
        assertTrue(text().startsWith("<html>"));
        assertEquals(22, canvas().state);

        menu(5);
        midlet.nameField.setString("/missing.htm");
        command(midlet.nameOkCommand, midlet.nameForm);
        assertEquals("Error while opening file", canvas().message);
        assertEquals(10, canvas().state);
    }

    @Test
    public void openUrlLoadsAPageAndReportsA404() throws Exception {
        // Port 0 makes the server pick a free port, read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            byte[] body = "<p>w\u00e9b</p>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // With encoding index 2 the UTF-8 body reads back with é intact; the index is set back
            // to 0 for later tests.
            canvas().encodingIndex = 2;
            menu(6);
            midlet.nameField.setString(base + "/page");
            command(midlet.nameOkCommand, midlet.nameForm);
            assertEquals("<p>w\u00e9b</p>", text());
            canvas().encodingIndex = 0;

            menu(6);
            // No context serves "/none", so the server answers 404 and the canvas shows the open
            // error and state 10.
            midlet.nameField.setString(base + "/none");
            command(midlet.nameOkCommand, midlet.nameForm);
            assertEquals("Error while opening file", canvas().message);
            assertEquals(10, canvas().state);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void encodingsAndEntitiesOpenAndSaveBack() throws Exception {
        EditorCanvas canvas = canvas();
        File file = new File(ROOT, "e/coded.htm");
        // Java's "UTF-16" encoder writes a byte order mark, so the saved file must match these
        // bytes with the mark included.
        byte[] utf16 = "<p>čá</p>".getBytes("UTF-16");
        canvas.replaceDiacritics = false;
        canvas.encodingIndex = 3;
        canvas.loadDocument(utf16);
        assertEquals("<p>čá</p>", text());
        assertTrue(canvas.saveFile("e/coded.htm", true));
        assertArrayEquals(utf16, Files.readAllBytes(file.toPath()));

        canvas.replaceDiacritics = true;
        canvas.encodingIndex = 2;
        // With replaceDiacritics on, numeric entities are decoded: "&#225;" gives á and "&#269;"
        // gives č, while the lone ";" and "&#x;", which has no digits, stay as they are.
        canvas.loadDocument("<p>&#225;&#269;;&#x;</p>".getBytes());
        assertEquals("<p>áč;&#x;</p>", text());
        assertTrue(canvas.saveFile("e/coded.htm", true));
        // Saving turns á and č back into the same entities, so the file equals the bytes loaded.
        assertEquals("<p>&#225;&#269;;&#x;</p>", new String(Files.readAllBytes(file.toPath())));
        canvas.replaceDiacritics = false;
        canvas.encodingIndex = 0;
    }

    @Test
    public void searchMarksTheNextMatchAndOptionsChangeTheMatches() throws Exception {
        // Matches of "tag" in any case start at 0, 4, 8, 12 ("tagged") and 19.
        open("Tag tag TAG tagged tag");
        mark(0, 3);
        menu(1);
        assertArrayEquals(new int[]{0, 4, 8, 12, 19}, canvas().marks);
        // With "Tag" marked at 0, searching selects the next match, at 4.
        assertEquals(4, canvas().editBuffer.selStart);

        menu(2);
        // Both flags leave only the match exact in case and whole, at 0; the second flag alone
        // drops only "tagged" at 12, so it is the whole-word one and the first matches case.
        midlet.searchList.setSelectedFlags(new boolean[]{true, true});
        command(midlet.searchOkCommand, midlet.searchList);
        assertArrayEquals(new int[]{0}, canvas().marks);
        menu(2);
        midlet.searchList.setSelectedFlags(new boolean[]{false, true});
        command(midlet.searchOkCommand, midlet.searchList);
        assertArrayEquals(new int[]{0, 4, 8, 19}, canvas().marks);
        // Clearing both flags restores plain matching for later tests.
        midlet.searchList.setSelectedFlags(new boolean[2]);
        command(midlet.searchOkCommand, midlet.searchList);

        open("abc");
        // With nothing marked, search asks for a mark; with "a" marked, the only match is the
        // marked one, so it reports "Not found".
        menu(1);
        assertEquals("Mark the text to search for", canvas().message);
        mark(0, 1);
        menu(1);
        assertEquals("Not found", canvas().message);
    }

    @Test
    public void tagInfoRequestsTheUrlOfTheTagAtTheCursor() throws Exception {
        // "#%tag" in the URL is replaced by the name of the tag at the cursor.
        canvas().tagInfoUrl = "http://localhost/tags/#%tag.htm";
        open("<p></table border=1>");
        // Six steps put the cursor inside "</table", and the URL gets "table" without the slash or
        // attributes.
        key(Canvas.RIGHT, 6);
        // The URL is printed on another thread, so printed waits for it.
        assertTrue(printed("URL: http://localhost/tags/table.htm", () -> menu(3)));

        open("<p>text");
        // Four steps leave the cursor in the text after "<p>", outside any tag.
        key(Canvas.RIGHT, 4);
        menu(3);
        assertEquals("No tag at the cursor", canvas().message);
    }

    @Test
    public void settingsOkStoresEveryFieldForTheNextStartAndBackKeepsThem() throws Exception {
        menu(9);
        midlet.urlField.setString("http://localhost/#%tag");
        midlet.charWidthField.setString("7");
        midlet.optionsChoice.setSelectedFlags(new boolean[]{true, true});
        midlet.encodingChoice.setSelectedIndex(2, true);
        midlet.customEncodingField.setString("cp1250");
        command(midlet.settingsOkCommand, midlet.settingsForm);
        // Back after a change must not store it, so the restarted canvas reads 7, not 9.
        menu(9);
        midlet.charWidthField.setString("9");
        command(midlet.settingsBackCommand, midlet.settingsForm);

        EditorCanvas canvas = restart();
        assertEquals("http://localhost/#%tag", canvas.tagInfoUrl);
        assertEquals(7, canvas.charWidth);
        assertTrue(canvas.showInsertItems && canvas.replaceDiacritics);
        assertEquals(2, canvas.encodingIndex);
        assertEquals("cp1250", canvas.customEncoding);
        // A new canvas was built, so replaceDiacritics is cleared on it to keep later decoding
        // plain.
        canvas.replaceDiacritics = false;
    }

    @Test
    public void screensaverFormOkStoresEveryFieldForTheNextStartAndBackKeepsThem() throws Exception {
        menu(10);
        midlet.startModeChoice.setSelectedFlags(new boolean[]{false, true, true});
        midlet.autoStartField.setString("5");
        midlet.pressSecondsField.setString("2");
        midlet.shutdownChoice.setSelectedFlags(new boolean[]{true, false, true, false});
        midlet.shutdownSecondsField.setString("4");
        midlet.screensaverTypeChoice.setSelectedIndex(2, true);
        command(midlet.screensaverOkCommand, midlet.screensaverForm);
        menu(10);
        // As with the settings, Back must drop the 99 so the restart reads 5.
        midlet.autoStartField.setString("99");
        command(midlet.screensaverBackCommand, midlet.screensaverForm);

        EditorCanvas canvas = restart();
        assertArrayEquals(new boolean[]{false, true, true}, canvas.screensaverStartModes);
        assertEquals(5, canvas.screensaverDelay);
        assertEquals(2, canvas.startPressSeconds);
        assertArrayEquals(new boolean[]{true, false, true, false}, canvas.screensaverStopModes);
        assertEquals(4, canvas.stopPressSeconds);
        assertEquals(2, canvas.screensaverType);
    }

    /**
     * Presses, waits, then releases, making a long press of the given length that keyCode's
     * immediate release cannot.
     */
    private static void hold(int keyCode, int millis) throws InterruptedException {
        canvas().keyPressed(keyCode);
        Thread.sleep(millis);
        canvas().keyReleased(keyCode);
    }

    @Test
    public void screensaverStartsAndStopsOnlyByTheTickedModes() throws Exception {
        EditorCanvas canvas = canvas();
        // Start mode 0 starts the screensaver after screensaverDelay seconds idle; stop mode 3
        // stops it on FIRE.
        canvas.screensaverDelay = 1;
        canvas.startPressSeconds = 1;
        canvas.stopPressSeconds = 1;
        canvas.screensaverStartModes = new boolean[]{true, false, false};
        canvas.screensaverStopModes = new boolean[]{false, false, false, true};
        canvas.resume();
        Thread.sleep(1500);
        // State 30 is the screensaver, reached after the one-second delay.
        assertEquals(30, canvas.state);
        // The FIRE that stops the screensaver must not also open the menu, which would give state
        // 19.
        key(Canvas.FIRE, 1); // stops it and opens no menu
        assertEquals(22, canvas.state);

        canvas.screensaverStartModes = new boolean[]{false, true, false};
        canvas.screensaverStopModes = new boolean[]{true, false, false, false};
        // Start mode 1 needs # held for startPressSeconds: 300 ms is too short, 1500 ms starts it.
        hold(Canvas.KEY_POUND, 300);
        Thread.sleep(1000);
        assertEquals(22, canvas.state);
        hold(Canvas.KEY_POUND, 1500);
        assertEquals(30, canvas.state);
        // Stop mode 0 ignores key code -11 and stops only on the held #.
        keyCode(-11);
        assertEquals(30, canvas.state);
        hold(Canvas.KEY_POUND, 1500);
        assertEquals(22, canvas.state);

        canvas.screensaverStartModes = new boolean[]{false, false, true};
        canvas.screensaverStopModes = new boolean[]{false, true, true, false};
        // Start mode 2 starts on * then #; key -11 stops it under one of stop modes 1 and 2.
        keyCode(Canvas.KEY_STAR);
        keyCode(Canvas.KEY_POUND);
        assertEquals(30, canvas.state);
        keyCode(-11);
        assertEquals(22, canvas.state);
        keyCode(Canvas.KEY_STAR);
        keyCode(Canvas.KEY_POUND);
        // The first * # starts the screensaver and the second stops it, so the state ends at 22.
        keyCode(Canvas.KEY_STAR);
        keyCode(Canvas.KEY_POUND);
        assertEquals(22, canvas.state);
    }

    /**
     * Returns the row of the first pixel that is not opaque black; the loop stops at the last
     * pixel, so an all-black screen gives the bottom row.
     */
    private static int topLitRow(int[] pixels) {
        int i = 0;
        while (i < pixels.length - 1 && pixels[i] == 0xff000000) {
            i++;
        }
        return i / canvas().getWidth();
    }

    @Test
    public void screensaverTypesPaintBlackWhiteAndTheTime() throws Exception {
        EditorCanvas canvas = canvas();
        canvas.screensaverStartModes = new boolean[]{false, false, true};
        canvas.screensaverStopModes = new boolean[]{false, false, false, true};
        // Type 0 paints every pixel black, type 1 none, and type 2 a black screen with the time
        // lit, over 20 pixels but under a tenth of the screen.
        for (int type = 0; type < 3; type++) {
            canvas.screensaverType = type;
            keyCode(Canvas.KEY_STAR);
            keyCode(Canvas.KEY_POUND);
            int[] pixels = screen();
            int dark = 0;
            for (int i = 0; i < pixels.length; i++) {
                dark += pixels[i] == 0xff000000 ? 1 : 0;
            }
            if (type < 2) {
                assertEquals(type == 0 ? pixels.length : 0, dark);
            } else {
                assertTrue(dark > pixels.length * 9 / 10 && dark < pixels.length - 20);
                // the AnimationTicker's frames move the time down a pixel a second
                int top = topLitRow(pixels);
                Thread.sleep(1200);
                assertTrue(topLitRow(screen()) > top);
            }
            // FIRE stops the screensaver under stop mode 3 before the next type is tried.
            key(Canvas.FIRE, 1);
        }
    }

    @Test
    public void menuFadesInAndClosesAndAMessageLastsUntilTheNextKey() throws Exception {
        EditorCanvas canvas = canvas();
        key(Canvas.FIRE, 1);
        assertEquals(19, canvas.state);
        Thread.sleep(20);
        // Twenty milliseconds after opening, the "tabulka" colour still starts its fade with red
        // at 255; after 500 ms fading is over and the colour is 0xc0, 0xd8, 0xff.
        assertEquals(255, canvas.getColor("tabulka")[0]);
        Thread.sleep(500);
        assertFalse(canvas.fading);
        assertArrayEquals(new int[]{0xc0, 0xd8, 0xff}, canvas.getColor("tabulka"));
        // LEFT closes the menu back to the document view.
        key(Canvas.LEFT, 1);
        assertEquals(22, canvas.state);

        canvas.showMessage("note", 0);
        // Any key clears a shown message.
        key(Canvas.RIGHT, 1);
        assertNull(canvas.message);
    }
}
