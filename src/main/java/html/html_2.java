/*
 * A MIDlet that creates the editor canvas and its thread at startup, then builds secondary LCDUI
 * screens on demand: settings, text edit, search options, name or URL entry, screensaver options
 * and registration. Each show method builds a fresh screen with OK and Back commands and registers
 * this object as its listener; every one except the screensaver form also makes the screen
 * current. commandAction starts a new thread with a CommandTask for each command. handleCommand
 * takes the same command and screen, finds the screen by reference, copies the entered values into
 * fields of the canvas, asks the canvas to save them and returns to it through returnToBrowser.
 */
package html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.CommandTask;
import unnamed.EditorCanvas;

public class html_2 extends MIDlet implements CommandListener {

    public Display display;
    /**
     * The canvas that every screen reads its initial values from and writes accepted values back
     * to; it is created once in startApp.
     */
    public EditorCanvas browser;
    public Thread browserThread;
    public ChoiceGroup startModeChoice;
    public TextField autoStartField;
    public TextField pressSecondsField;
    public ChoiceGroup shutdownChoice;
    public TextField shutdownSecondsField;
    public ChoiceGroup screensaverTypeChoice;
    public Form screensaverForm;
    public Command screensaverBackCommand;
    public Command screensaverOkCommand;
    public Form nameForm;
    public TextField nameField;
    public ChoiceGroup extensionChoice;
    public Command nameOkCommand;
    public Command nameBackCommand;
    /**
     * Selects what the name form's OK does: 0 saves the document under the entered name, 1 loads
     * an application resource at that path, 2 downloads that URL.
     */
    public int nameMode;
    public Form tagForm;
    public TextField tagField;
    public TextField tagUrlField;
    public Command tagOkCommand;
    public Command tagBackCommand;
    public List searchList;
    public Command searchOkCommand;
    public Command searchBackCommand;
    public TextBox editBox;
    public Command editOkCommand;
    public Command editBackCommand;
    public Form settingsForm;
    public TextField urlField;
    public TextField charWidthField;
    public ChoiceGroup optionsChoice;
    public ChoiceGroup encodingChoice;
    public TextField customEncodingField;
    public Command settingsOkCommand;
    public Command settingsBackCommand;
    public CommandTask commandTask;
    public Thread commandThread;
    /**
     * The order must match the canvas's encodingIndex, which is used directly as the selected
     * index. Index 1 is the entry that goes with the custom encoding text field.
     */
    public String[] encodingNames = {"default", "custom", "utf-8", "utf-16"};

    /**
     * Screen fields are recreated on each call, so handleCommand always reads the instances
     * currently on screen.
     */
    public final void showSettings() {
        settingsForm = new Form("Settings");
        this.urlField = new TextField("Tag informations URL:", this.browser.tagInfoUrl, 256, TextField.ANY);
        // The field allows at most 3 digits, so the width entered here ranges from 0 to 999.
        this.charWidthField = new TextField("Character width:", String.valueOf(this.browser.charWidth), 3, TextField.NUMERIC);

        this.optionsChoice = new ChoiceGroup("", Choice.MULTIPLE);
        this.optionsChoice.append("show items to insert", null);
        this.optionsChoice.append("replace diacritical characters/entities when opening/saving", null);
        // Indexes 0 and 1 must stay in step with the isSelected(0) and isSelected(1) reads in
        // handleCommand.
        this.optionsChoice.setSelectedIndex(0, this.browser.showInsertItems);
        this.optionsChoice.setSelectedIndex(1, this.browser.replaceDiacritics);

        // exclusive list by default, popup when the canvas allows it
        int choiceType = Choice.EXCLUSIVE;
        if (this.browser.popupChoices) {
            choiceType = Choice.POPUP;
        }
        this.encodingChoice = new ChoiceGroup("Encoding", choiceType, this.encodingNames, null);
        // encodingIndex has to lie between 0 and 3, or setSelectedIndex throws
        // IndexOutOfBoundsException.
        this.encodingChoice.setSelectedIndex(this.browser.encodingIndex, true);
        this.customEncodingField = new TextField("Custom encoding:", this.browser.customEncoding, 10, TextField.ANY);

        this.settingsForm.append(this.urlField);
        this.settingsForm.append("#%tag = selected tag");
        this.settingsForm.append(this.charWidthField);
        this.settingsForm.append("(change this value if the space between characters in the souce code is too long or too short)");
        this.settingsForm.append(this.optionsChoice);
        this.settingsForm.append(this.encodingChoice);
        this.settingsForm.append(this.customEncodingField);
        // The lower priority value puts OK first.
        this.settingsOkCommand = new Command("OK", Command.OK, 1);
        this.settingsBackCommand = new Command("Back", Command.BACK, 2);
        this.settingsForm.addCommand(this.settingsOkCommand);
        this.settingsForm.addCommand(this.settingsBackCommand);
        this.settingsForm.setCommandListener(this);
        this.display.setCurrent(this.settingsForm);
    }

    /**
     * The box always opens empty, with room for up to 256 characters; on OK its text is inserted
     * into the canvas's edit buffer.
     */
    public final void showEditBox() {
        this.editBox = new TextBox("Edit", "", 256, TextField.ANY);
        this.editOkCommand = new Command("OK", Command.OK, 1);
        this.editBackCommand = new Command("Back", Command.BACK, 2);
        this.editBox.addCommand(this.editOkCommand);
        this.editBox.addCommand(this.editBackCommand);
        this.editBox.setCommandListener(this);
        this.display.setCurrent(this.editBox);
    }

    public final void showSearchOptions() {
        // The canvas's searchOptionFlags array both seeds the selection and receives it back on
        // OK. Its length must therefore cover every entry in searchOptionNames, or the List
        // rejects it with IllegalArgumentException.
        this.searchList = new List("Search options", Choice.MULTIPLE, this.browser.searchOptionNames, null);
        this.searchList.setSelectedFlags(this.browser.searchOptionFlags);
        this.searchOkCommand = new Command("OK", Command.OK, 1);
        this.searchBackCommand = new Command("Back", Command.BACK, 2);
        this.searchList.addCommand(this.searchOkCommand);
        this.searchList.addCommand(this.searchBackCommand);
        this.searchList.setCommandListener(this);
        this.display.setCurrent(this.searchList);
    }

    public final void showNameForm(int mode, String title) {
        // The mode is stored before the form is shown, because handleCommand reads it only when OK
        // arrives.
        this.nameMode = mode;
        this.nameForm = new Form(title);
        this.nameField = new TextField("Name:", "", 256, TextField.ANY);
        this.nameForm.append(this.nameField);
        // Only save mode offers an extension, and the extension list's index 0 ("none") adds no
        // suffix.
        if (mode == 0) {
            this.extensionChoice = new ChoiceGroup("Extension:", Choice.EXCLUSIVE, new String[]{"none", "htm", "txt"}, null);
            this.nameForm.append(this.extensionChoice);
        }
        this.nameOkCommand = new Command("OK", Command.OK, 1);
        this.nameBackCommand = new Command("Back", Command.BACK, 2);
        this.nameForm.addCommand(this.nameOkCommand);
        this.nameForm.addCommand(this.nameBackCommand);
        this.nameForm.setCommandListener(this);
        this.display.setCurrent(this.nameForm);
    }

    public final void showScreensaverForm() {
        this.screensaverForm = new Form("Screensaver:");
        this.startModeChoice = new ChoiceGroup("start:", Choice.MULTIPLE);
        this.startModeChoice.append("automatic", null);
        this.startModeChoice.append("long pressing #", null);
        this.startModeChoice.append("after pressing * and #", null);
        // This loop assumes at most three start modes and the shutdown loop at most four, matching
        // the entries appended; a longer array makes setSelectedIndex throw.
        for (int i = 0; i < this.browser.screensaverStartModes.length; i++) {
            this.startModeChoice.setSelectedIndex(i, this.browser.screensaverStartModes[i]);
        }
        this.autoStartField = new TextField("Automatic start (seconds):", String.valueOf(this.browser.screensaverDelay), 4, TextField.NUMERIC);
        this.pressSecondsField = new TextField("Pressing # (seconds):", String.valueOf(this.browser.startPressSeconds), 4, TextField.NUMERIC);
        this.shutdownChoice = new ChoiceGroup("shutdown:", Choice.MULTIPLE);
        this.shutdownChoice.append("long pressing #", null);
        this.shutdownChoice.append("after pressing * and #", null);
        this.shutdownChoice.append("red key", null);
        this.shutdownChoice.append("any key", null);
        for (int i2 = 0; i2 < this.browser.screensaverStopModes.length; i2++) {
            this.shutdownChoice.setSelectedIndex(i2, this.browser.screensaverStopModes[i2]);
        }
        this.shutdownSecondsField = new TextField("Pressing # (seconds):", String.valueOf(this.browser.stopPressSeconds), 4, TextField.NUMERIC);
        this.screensaverTypeChoice = new ChoiceGroup("Screensaver type", Choice.EXCLUSIVE);
        this.screensaverTypeChoice.append("black", null);
        this.screensaverTypeChoice.append("white", null);
        this.screensaverTypeChoice.append("time", null);
        this.screensaverTypeChoice.setSelectedIndex(this.browser.screensaverType, true);
        this.screensaverForm.append(this.startModeChoice);
        this.screensaverForm.append(this.autoStartField);
        this.screensaverForm.append(this.pressSecondsField);
        this.screensaverForm.append(this.shutdownChoice);
        this.screensaverForm.append(this.shutdownSecondsField);
        this.screensaverForm.append(this.screensaverTypeChoice);
        // The form is only built and wired here; it is never passed to setCurrent in this method.
        this.screensaverForm.setCommandListener(this);
        this.screensaverOkCommand = new Command("OK", Command.OK, 1);
        this.screensaverBackCommand = new Command("Back", Command.BACK, 2);
        this.screensaverForm.addCommand(this.screensaverOkCommand);
        this.screensaverForm.addCommand(this.screensaverBackCommand);
    }

    /**
     * Registration: shows the device code; handleCommand checks the key.
     */
    public final void showTagForm() {
        this.tagForm = new Form("Registration");
        // Constraint 0 is TextField.ANY. The field shows the canvas's formatted device code.
        this.tagField = new TextField("Code:", this.browser.formatCode(this.browser.deviceCode), 20, 0);
        this.tagUrlField = new TextField("Key:", "", 20, 0);
        this.tagForm.append(this.tagField);
        this.tagForm.append(this.tagUrlField);
        // Command types 4 and 2 are Command.OK and Command.BACK.
        this.tagOkCommand = new Command("OK", 4, 1);
        this.tagBackCommand = new Command("Back", 2, 2);
        this.tagForm.addCommand(this.tagOkCommand);
        this.tagForm.addCommand(this.tagBackCommand);
        this.tagForm.setCommandListener(this);
        this.display.setCurrent(this.tagForm);
    }

    /**
     * Every branch compares by reference against the most recently built screen and command, so
     * only the screen that sent the event acts. Back returns to the canvas without writing
     * anything, except on the registration form, where Back exits the application.
     */
    public final void handleCommand(Command command, Displayable displayable) {
        if (displayable == this.screensaverForm) {
            if (command == this.screensaverBackCommand) {
                returnToBrowser();
            }
            if (command == this.screensaverOkCommand) {
                // Checkbox states are copied back in the same index order that showScreensaverForm
                // used to set them.
                for (int i = 0; i < this.browser.screensaverStartModes.length; i++) {
                    this.browser.screensaverStartModes[i] = this.startModeChoice.isSelected(i);
                }
                // Integer.parseInt throws NumberFormatException on an empty field, and the
                // remaining assignments and the save do not run.
                this.browser.screensaverDelay = Integer.parseInt(this.autoStartField.getString());
                this.browser.startPressSeconds = Integer.parseInt(this.pressSecondsField.getString());
                for (int i2 = 0; i2 < this.browser.screensaverStopModes.length; i2++) {
                    this.browser.screensaverStopModes[i2] = this.shutdownChoice.isSelected(i2);
                }
                this.browser.stopPressSeconds = Integer.parseInt(this.shutdownSecondsField.getString());
                this.browser.screensaverType = this.screensaverTypeChoice.getSelectedIndex();
                // The save runs only after every value has been copied into the canvas.
                this.browser.saveScreensaverSettings();
                returnToBrowser();
            }
        }
        if (displayable == this.nameForm) {
            if (command == this.nameBackCommand) {
                returnToBrowser();
            }
            if (command == this.nameOkCommand) {
                if (this.nameMode == 0) {
                    boolean valid = true;
                    String string = this.nameField.getString();
                    // A name that is empty or starts with "mlhtml" is refused without a message,
                    // and the form stays open. For example, "mlhtml1" is refused, while "mlhtm" (5
                    // characters) passes.
                    if (string.length() >= 6 && string.substring(0, 6).equals("mlhtml")) {
                        valid = false;
                    }
                    if (string.equals("")) {
                        valid = false;
                    }
                    if (valid) {
                        // Index 1 turns "page" into "page.htm" and index 2 into "page.txt".
                        if (this.extensionChoice.getSelectedIndex() > 0) {
                            string = new StringBuffer(String.valueOf(string)).append(".").append(this.extensionChoice.getString(this.extensionChoice.getSelectedIndex())).toString();
                        }
                        // The path is currentDirectory + "/" + name. The form closes and the
                        // canvas moves to state 22 only when saveFile reports success; otherwise
                        // the form stays up.
                        if (this.browser.saveFile(new StringBuffer(String.valueOf(this.browser.currentDirectory)).append("/").append(string).toString(), false)) {
                            returnToBrowser();
                            this.browser.setState(22);
                        }
                    }
                }
                if (this.nameMode == 1) {
                    try {
                        // The name is a resource path inside the application, read to its end.
                        InputStream resourceAsStream = getClass().getResourceAsStream(this.nameField.getString());
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // A missing resource gives a null stream, so the first read throws
                        // NullPointerException. The catch below handles it like any other read
                        // error.
                        for (int read = resourceAsStream.read(); read != -1; read = resourceAsStream.read()) {
                            bytes.write(read);
                        }
                        resourceAsStream.close();
                        this.browser.loadDocument(bytes.toByteArray());
                        this.browser.setState(22);
                    } catch (Exception e) {
                        this.browser.showMessage("Error while opening file", 1);
                        this.browser.setState(10);
                    }
                    // The canvas is shown again whether the load succeeded (state 22) or failed
                    // (state 10).
                    returnToBrowser();
                }
                if (this.nameMode == 2) {
                    try {
                        this.browser.loadDocument(fetchUrl(this.nameField.getString()));
                        this.browser.setState(22);
                    } catch (Exception e2) {
                        this.browser.showMessage("Error while opening file", 1);
                        this.browser.setState(10);
                    }
                    returnToBrowser();
                }
            }
        }
        if (displayable == this.tagForm) {
            if (command == this.tagBackCommand) {
                exitApp();
            }
            if (command == this.tagOkCommand) {
                // The code field is reset to the formatted device code before the key is checked,
                // which undoes any edit the user made to it.
                this.tagField.setString(this.browser.formatCode(this.browser.deviceCode));
                // Only an exact string match with the canvas's expectedKey stores and saves the
                // key. On a mismatch the key field is cleared and the form stays up.
                if (this.browser.expectedKey().equals(this.tagUrlField.getString())) {
                    this.browser.registrationKey = this.tagUrlField.getString();
                    this.browser.saveRegistration();
                    returnToBrowser();
                } else {
                    this.tagUrlField.setString("");
                }
            }
        }
        if (displayable == this.searchList) {
            if (command == this.searchBackCommand) {
                returnToBrowser();
            }
            if (command == this.searchOkCommand) {
                // The flags are written straight into the canvas's own array, and
                // applySearchOptions then acts on them.
                this.searchList.getSelectedFlags(this.browser.searchOptionFlags);
                this.browser.applySearchOptions();
                returnToBrowser();
            }
        }
        if (displayable == this.editBox) {
            if (command == this.editBackCommand) {
                returnToBrowser();
            }
            if (command == this.editOkCommand) {
                // The entered text is inserted after the buffer's reset and deleteSelection calls.
                // The canvas then receives key code 101, and autoRefresh decides whether a refresh
                // runs before the canvas is shown again.
                this.browser.editBuffer.reset();
                this.browser.editBuffer.deleteSelection();
                this.browser.editBuffer.insert(this.editBox.getString());
                this.browser.keyPressed(101);
                if (this.browser.autoRefresh) {
                    this.browser.refresh();
                }
                returnToBrowser();
            }
        }
        if (displayable == this.settingsForm) {
            if (command == this.settingsBackCommand) {
                returnToBrowser();
            }
            if (command == this.settingsOkCommand) {
                this.browser.tagInfoUrl = this.urlField.getString();
                // As on the screensaver form, an empty width field makes parseInt throw after
                // tagInfoUrl has already been assigned, so the save is skipped.
                this.browser.charWidth = Integer.parseInt(this.charWidthField.getString());
                this.browser.showInsertItems = this.optionsChoice.isSelected(0);
                this.browser.replaceDiacritics = this.optionsChoice.isSelected(1);
                this.browser.encodingIndex = this.encodingChoice.getSelectedIndex();
                this.browser.customEncoding = this.customEncodingField.getString();
                this.browser.saveSettings();
                returnToBrowser();
            }
        }
    }

    /**
     * Handling runs off the LCDUI event thread, so the file and HTTP work in handleCommand does
     * not hold up the callback. Each command starts a new thread and replaces the references
     * stored here.
     */
    public final void commandAction(Command command, Displayable displayable) {
        this.commandTask = new CommandTask(this, command, displayable);
        this.commandThread = new Thread(this.commandTask);
        this.commandThread.start();
    }

    /**
     * A canvas found in state 19 is put back into its previousState before resume is called.
     */
    public final void returnToBrowser() {
        this.display.setCurrent(this.browser);
        if (this.browser.state == 19) {
            this.browser.setState(this.browser.previousState);
        }
        this.browser.resume();
    }

    /**
     * The response body is read byte by byte. Each value from 0 to 255 is kept as a char and
     * re-encoded with ISO-8859-1, which maps every such char back to the same single byte, so the
     * result equals the raw body. For example, byte 0xE9 becomes char U+00E9, which becomes byte
     * 0xE9 again.
     */
    public final byte[] fetchUrl(String url) throws IOException {
        int responseCode;
        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        StringBuffer stringBuffer = new StringBuffer();
        try {
            httpConnection = (HttpConnection) Connector.open(url);
            // Any status other than 200 becomes an IOException with the message "Rc:" plus the
            // code, for example "Rc:404".
            if ((responseCode = httpConnection.getResponseCode()) != HttpConnection.HTTP_OK) {
                throw new IOException(new StringBuffer("Rc:").append(responseCode).toString());
            }
            inputStream = httpConnection.openInputStream();
            while (true) {
                int read = inputStream.read();
                if (read == -1) {
                    break;
                }
                stringBuffer.append((char) read);
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("a");
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (httpConnection != null) {
                httpConnection.close();
            }
        }
        return stringBuffer.toString().getBytes("ISO-8859-1");
    }

    public final void startApp() {
        // A resume after pauseApp keeps the canvas, its document and the screen shown.
        if (this.browser != null) {
            return;
        }
        // The canvas takes both the MIDlet and the display. It is shown before its thread starts.
        this.display = Display.getDisplay(this);
        this.browser = new EditorCanvas(this, this.display);
        this.browserThread = new Thread(this.browser);
        this.display.setCurrent(this.browser);
        this.browserThread.start();
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void pauseApp() {
    }

    /**
     * notifyDestroyed ends the MIDlet without calling destroyApp.
     */
    public final void exitApp() {
        notifyDestroyed();
    }
}
