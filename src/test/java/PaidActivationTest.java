import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class PaidActivationTest {
    @Test
    public void aPaidOrderIsSavedAndTheNextStartSkipsTheActivation() throws Exception {
        // Record stores in files, under a home of this test's own, so that they outlive the MIDlet.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
        int port = ActivationTest.freePort();
        HttpServer gateway = PaidGateway.start(port);
        try {
            String jad = ActivationTest.jad(port);
            Phone phone = Phone.start("--rms", "file", "--propertiesjad", jad);
            assertTrue(ActivationTest.order(phone).startsWith("您已购买成功"));
            assertFalse((Boolean) phone.get("GameCanvas", "trialOnly"));
            phone.press(Phone.SELECT);
            assertEquals(3, phone.num("GameCanvas", "screenState"));
            assertEquals(1, phone.num("GameCanvas", "screen"));

            Phone next = Phone.start("--rms", "file", "--propertiesjad", jad);
            assertFalse((Boolean) next.get("GameCanvas", "trialOnly"));
            assertTrue(next.stepUntil(1000, () -> next.num("GameCanvas", "screenState") == 3));
            assertEquals(1, next.num("GameCanvas", "screen"));
        } finally {
            gateway.stop(0);
        }
    }
}
