import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletShowsItsLogoAndRunsTheLoadingSteps() throws Exception {
        Phone phone = Phone.start();
        assertNotNull(phone.get("CMIDlet", "canvas"));
        phone.step(1);
        assertEquals(0, phone.num("GameCanvas", "screenState"));
        assertTrue(phone.stepUntil(100, () -> phone.num("GameCanvas", "stateStep") >= 5));
    }
}
