import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** Exit from the main menu saves every setting in record store "BHD"; the next start loads them. */
public class ExitTest {
    @Test
    public void exitSavesTheSettingsAndProgressAndTheNextStartLoadsThem() throws Exception {
        // Record stores in files, under a home of this test's own, so that they outlive the MIDlet.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Phone phone = Phone.start("--rms", "file");
        phone.toMainMenu();
        // Test code only: the progress a campaign leaves, saved by the exit alone
        phone.set("GameCanvas", "savedLevel", (byte) 3);
        phone.set("GameCanvas", "difficulty", (byte) 4);
        phone.set("GameCanvas", "stars", (byte) 2);
        phone.set("GameCanvas", "points", (short) 1234);
        phone.set("GameCanvas", "playerName", "ACE");
        ((Object[]) phone.get("GameCanvas", "recordNames"))[0] = "ACE";
        ((Object[]) phone.get("GameCanvas", "recordScores"))[0] = "1234";
        ((byte[]) phone.get("GameCanvas", "recordStars"))[0] = 2;

        // Sound off in the options, saved by the exit too
        phone.press(Phone.DOWN, 2);
        assertEquals(3, phone.at("GameCanvas", "menuIndex", 2));
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        assertFalse((Boolean) phone.get("GameCanvas", "soundOn"));
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.DOWN, 7);
        assertEquals(8, phone.at("GameCanvas", "menuIndex", 2));
        phone.press(Phone.SELECT);
        assertTrue((Boolean) phone.get("GameCanvas", "exitRequested"));
        for (int i = 0; i < 100 && phone.get("CMIDlet", "canvas") != null; i++) {
            Thread.sleep(20);
        }
        assertNull(phone.get("CMIDlet", "canvas"));

        Phone next = Phone.start("--rms", "file");
        next.toSoundQuestion();
        assertFalse((Boolean) next.get("GameCanvas", "soundOn"));
        assertEquals(1, next.at("GameCanvas", "menuIndex", 1));
        assertEquals(3, next.num("GameCanvas", "savedLevel"));
        assertEquals(4, next.num("GameCanvas", "difficulty"));
        assertEquals(2, next.num("GameCanvas", "stars"));
        assertEquals(1234, next.num("GameCanvas", "points"));
        assertEquals("ACE", next.get("GameCanvas", "playerName"));
        assertEquals(10, next.num("GameCanvas", "recordCount"));
        assertArrayEquals(new String[] {"ACE", "Ned", "Max", "Lou", "Kim", "Kim", "Kim", "Kim", "Kim", "Kim"},
                (Object[]) next.get("GameCanvas", "recordNames"));
        assertArrayEquals(new String[] {"1234", "950", "801", "710", "660", "600", "400", "350", "200", "100"},
                (Object[]) next.get("GameCanvas", "recordScores"));
        assertEquals(2, next.at("GameCanvas", "recordStars", 0));
        next.press(Phone.SELECT);
        assertEquals("continue shown", 1, next.at("GameCanvas", "menuIndex", 2));
    }
}
