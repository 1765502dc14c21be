package html;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.EditorCanvas;

/**
 * Starts the MIDlet in a headless MicroEmulator, once for each test class, and works its keys and
 * commands as the phone does.
 */
public abstract class PhoneTest {

    static final File ROOT = new File(System.getProperty("user.home"), ".microemulator/filesystem");
    static html_2 midlet;

    @BeforeClass
    public static void startPhone() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "html.html_2"});
        midlet = (html_2) MIDletBridge.getCurrentMIDlet();
        midlet.browserThread.join();
    }

    /** Starts the MIDlet as a new launch does, so a new canvas reads what the stores hold. */
    static EditorCanvas restart() throws InterruptedException {
        midlet.browser = null;
        midlet.startApp();
        midlet.browserThread.join();
        return canvas();
    }

    static EditorCanvas canvas() {
        return midlet.browser;
    }

    static String text() {
        return canvas().editBuffer.toString();
    }

    static void waitUntilShown(Displayable screen) throws InterruptedException {
        for (int i = 0; i < 100 && midlet.display.getCurrent() != screen; i++) {
            Thread.sleep(20);
        }
    }

    static void command(Command command, Displayable screen) throws InterruptedException {
        midlet.commandAction(command, screen);
        midlet.commandThread.join();
    }

    static void keyCode(int keyCode) {
        canvas().keyPressed(keyCode);
        canvas().keyReleased(keyCode);
    }

    static void key(int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            keyCode(canvas().getKeyCode(gameAction));
        }
    }

    /** From the document view: FIRE opens the menu, then the item is chosen. */
    static void menu(int item) {
        key(Canvas.FIRE, 1);
        key(Canvas.DOWN, item);
        key(Canvas.FIRE, 1);
    }

    static void open(String text) throws Exception {
        canvas().loadDocument(text.getBytes());
    }

    /** Marks from..to with key 1, the cursor starting at 0. */
    static void mark(int from, int to) {
        key(Canvas.RIGHT, from);
        keyCode(Canvas.KEY_NUM1);
        key(Canvas.RIGHT, to - from);
        keyCode(Canvas.KEY_NUM1);
    }

    /** Whether the action makes the emulator print the text, which it does on a thread of its own. */
    static boolean printed(String text, Runnable action) throws InterruptedException {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
            for (int i = 0; i < 100 && !bytes.toString().contains(text); i++) {
                Thread.sleep(20);
            }
        } finally {
            System.setOut(out);
        }
        return bytes.toString().contains(text);
    }

    /** The screen as the phone paints it, pixel by pixel. */
    static int[] screen() {
        int width = canvas().getWidth();
        int height = canvas().getHeight();
        Image image = Image.createImage(width, height);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(image.getGraphics());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }
}
