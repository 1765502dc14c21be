/*
 * Picks menu item 11, which must leave this MIDlet no longer the current one.
 */
package html;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends PhoneTest {

    @Test
    public void menuExitEndsTheMidlet() throws Exception {
        menu(11);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
