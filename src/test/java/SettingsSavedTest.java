import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The sound answer and the language choice are saved when made: record stores in files. */
public class SettingsSavedTest {
    /** The 152 texts of a language, from the table /sm.bin is made from. */
    static String[] strings(String language) throws Exception {
        String[] texts = new String[152];
        for (String line : Files.readAllLines(Paths.get("tools/res/strings_" + language + ".txt"),
                StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && line.contains("\t")) {
                texts[Integer.parseInt(line.substring(0, line.indexOf('\t')))] = line.substring(line.indexOf('\t') + 1);
            }
        }
        return texts;
    }

    /** Main menu to options, then its third item, language; the list selects the language in use. */
    static void openLanguage(Phone phone) throws Exception {
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.SELECT);
        assertEquals(0, phone.num("GameCanvas", "screen"));
    }

    @Test
    public void soundOffAndFrenchSwitchEveryTextAndAreLoadedOnTheNextStart() throws Exception {
        // Record stores in files, under a home of this test's own, so that they outlive the MIDlet.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Phone phone = Phone.start("--rms", "file");
        phone.toSoundQuestion();
        assertEquals("on first in a new game", 0, phone.at("GameCanvas", "menuIndex", 1));
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals(2, phone.num("GameCanvas", "screen"));
        assertFalse((Boolean) phone.get("GameCanvas", "soundOn"));
        assertArrayEquals(strings("en"), (Object[]) phone.get("GameCanvas", "textStrings"));
        openLanguage(phone);
        assertEquals(0, phone.at("GameCanvas", "menuIndex", 0));
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals("back to options", 5, phone.num("GameCanvas", "screen"));
        assertArrayEquals(strings("fr"), (Object[]) phone.get("GameCanvas", "textStrings"));

        // No exit: both were saved when chosen
        Phone next = Phone.start("--rms", "file");
        next.toSoundQuestion();
        assertEquals("off first", 1, next.at("GameCanvas", "menuIndex", 1));
        assertFalse((Boolean) next.get("GameCanvas", "soundOn"));
        assertEquals(1, next.num("GameCanvas", "language"));
        assertArrayEquals(strings("fr"), (Object[]) next.get("GameCanvas", "textStrings"));
        next.press(Phone.SELECT);
        openLanguage(next);
        assertEquals(1, next.at("GameCanvas", "menuIndex", 0));
        next.press(Phone.UP);
        next.press(Phone.SELECT);
        assertArrayEquals(strings("en"), (Object[]) next.get("GameCanvas", "textStrings"));
    }
}
