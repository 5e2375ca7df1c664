/*
 * Follows a fresh start through the first logo (screenState 0), the second (screenState 1) and,
 * once loading ends, the activation screen (screenState 20). imageWidths shows each logo image was
 * loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletShowsBothLogosWhileLoadingThenTheActivationScreen() throws Exception {
        Phone phone = Phone.start();
        assertNotNull(phone.get("CMIDlet", "canvas"));
        phone.step(1);
        assertEquals(0, phone.num("GameCanvas", "screenState"));
        assertTrue("/logo0.png shown", phone.at("GameCanvas", "imageWidths", 0) > 0);
        assertTrue(phone.stepUntil(100, () -> phone.num("GameCanvas", "stateStep") >= 5));

        assertTrue(phone.stepUntil(1000, () -> phone.num("GameCanvas", "screenState") == 1));
        assertTrue("/logo.png shown", phone.at("GameCanvas", "imageWidths", 1) > 0);

        // The second logo stays until every loading step has run, then the activation screen
        phone.toActivation();
        // The activation screen comes only after the load steps reach at least 12.
        assertTrue(phone.num("GameCanvas", "stateStep") >= 12);
    }
}
