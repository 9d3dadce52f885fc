package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrialTest {

    /** The trial stand-in answers unpaid, so startApp ends the MIDlet before the game starts. */
    @Test
    public void unpaidTrialEndsTheMidlet() throws Exception {
        GameCanvas canvas = Phone.start(false);
        Phone.sleep(7000);
        assertFalse(canvas.started);
        assertNull(canvas.gameState);
    }
}
