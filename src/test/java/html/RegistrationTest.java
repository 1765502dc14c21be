/*
 * Checks the registration form shown on first launch: it shows the device code as three groups of
 * four digits, a wrong key clears the field and stores no key, and Back ends the MIDlet.
 */
package html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RegistrationTest extends PhoneTest {

    @Test
    public void startShowsTheDeviceCodeAndAWrongKeyKeepsTheFormUntilBackExits() throws Exception {
        waitUntilShown(midlet.tagForm);
        assertSame(midlet.tagForm, midlet.display.getCurrent());
        assertTrue(midlet.tagField.getString().matches("\\d{4}-\\d{4}-\\d{4}"));
        assertEquals(canvas().formatCode(canvas().deviceCode), midlet.tagField.getString());

        midlet.tagUrlField.setString("0000-0000-0000");
        command(midlet.tagOkCommand, midlet.tagForm);
        // A rejected key empties the field and leaves registrationKey empty, and the form stays
        // shown.
        assertEquals("", midlet.tagUrlField.getString());
        assertEquals("", canvas().registrationKey);
        assertSame(midlet.tagForm, midlet.display.getCurrent());

        command(midlet.tagBackCommand, midlet.tagForm);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
