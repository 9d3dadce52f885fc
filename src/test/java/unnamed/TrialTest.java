/*
 * Tests launch under the billing stub, whose static paid flag stays false unless some test calls
 * setPaid.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrialTest {

    /** The trial stand-in answers unpaid, so startApp ends the MIDlet before the game starts. */
    @Test
    public void unpaidTrialEndsTheMidlet() throws Exception {
        Phone.boot(false);
        Phone.sleep(7000);
        assertNull(MenuScreen.instance);
    }
}
