import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/** The activation screen, with the order pointed at this machine by the Order-Host setting. */
public class ActivationTest {
    private Process standIn;

    @After
    public void stopStandIn() {
        if (standIn != null) {
            standIn.destroy();
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A JAD whose only use is the MIDlet's application properties. */
    static String jad(int port) throws Exception {
        File file = File.createTempFile("order", ".jad");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write("MIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0\nMIDlet-1: Game,,CMIDlet\n"
                    + "Order-Host: http://127.0.0.1:" + port + "\n");
        }
        return file.getPath();
    }

    static void awaitPort(int port) throws Exception {
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("nothing listens on " + port);
    }

    /** Select sends the order; the answer becomes the message screen. */
    static String order(Phone phone) throws Exception {
        phone.toActivation();
        phone.press(Phone.SELECT);
        assertTrue(phone.stepUntil(2000, () -> phone.num("GameCanvas", "screenState") == 40));
        return (String) phone.get("GameCanvas", "statusMessage");
    }

    @Test
    public void theStandInRefusesAndContinueReturnsToTheActivationScreen() throws Exception {
        int port = freePort();
        standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/BillingStandIn.java", String.valueOf(port)).inheritIO().start();
        awaitPort(port);
        Phone phone = Phone.start("--propertiesjad", jad(port));
        assertEquals("未订购该套餐！", order(phone));
        assertFalse((Boolean) phone.get("GameCanvas", "netSuccess"));
        assertTrue((Boolean) phone.get("GameCanvas", "trialOnly"));
        phone.press(Phone.SELECT);
        assertEquals(20, phone.num("GameCanvas", "screenState"));
    }

    @Test
    public void noServerShowsTheNetworkErrorAndContinueReturns() throws Exception {
        Phone phone = Phone.start("--propertiesjad", jad(freePort()));
        assertEquals("网络连接错误，请重试。", order(phone));
        assertTrue((Boolean) phone.get("GameCanvas", "trialOnly"));
        phone.press(Phone.SELECT);
        assertEquals(20, phone.num("GameCanvas", "screenState"));
    }

    @Test
    public void exitOnTheActivationScreenClosesTheMidlet() throws Exception {
        Phone phone = Phone.start("--propertiesjad", jad(freePort()));
        phone.toActivation();
        phone.press(Phone.SOFT_LEFT);
        assertTrue((Boolean) phone.get("GameCanvas", "exitRequested"));
        for (int i = 0; i < 100 && phone.get("CMIDlet", "canvas") != null; i++) {
            Thread.sleep(20);
        }
        assertNull(phone.get("CMIDlet", "canvas"));
    }
}
