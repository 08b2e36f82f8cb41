package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stored parent PIN: the right PIN matches, a wrong one is refused, broken data is not a "wrong PIN". */
@RunWith(RobolectricTestRunner.class)
public class PinHasherTest {
    @Test
    public void aWrongPinIsRefused() {
        String stored = PinHasher.createHash("246810");
        assertTrue(PinHasher.verifyPin("246810", stored));
        assertFalse(PinHasher.verifyPin("246811", stored));
        assertFalse(PinHasher.verifyPin("24681", stored));
        try {
            PinHasher.verifyPin("246810", stored.substring(1));
            fail("unreadable stored data was taken for a wrong PIN");
        } catch (IllegalStateException expected) {
        }
    }
}
