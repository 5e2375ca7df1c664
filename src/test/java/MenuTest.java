import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu and the screens it opens, in a new game (no saved level), record stores in memory. */
public class MenuTest {
    /** Main menu items: 0 new game, 1 continue (hidden), 2 select mission, 3 options, 4 help, 5 controls, 6 about, 7 records, 8 exit. */
    static Phone mainMenu() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        return phone;
    }

    /** From the main menu's first item: down the list that many times, then select. */
    static void open(Phone phone, int downs) throws Exception {
        phone.press(Phone.DOWN, downs);
        phone.press(Phone.SELECT);
    }

    int screen(Phone phone) throws Exception {
        return phone.num("GameCanvas", "screen");
    }

    @Test
    public void everyMainMenuEntryOpensItsScreenAndBackReturns() throws Exception {
        Phone phone = mainMenu();
        assertEquals("continue hidden", 16, phone.at("GameCanvas", "menuFlags", 2, 1));
        int[] items = {0, 2, 3, 4, 5, 6, 7};
        int[] screens = {16, 3, 5, 11, 6, 7, 10};
        for (int i = 0; i < items.length; i++) {
            assertEquals(0, phone.at("GameCanvas", "menuIndex", 2));
            phone.press(Phone.DOWN, i);
            assertEquals(items[i], phone.at("GameCanvas", "menuIndex", 2));
            phone.press(Phone.SELECT);
            assertEquals(screens[i], screen(phone));
            phone.press(Phone.SOFT_LEFT);
            assertEquals(2, screen(phone));
        }
    }

    @Test
    public void backWhereThereIsNoneChangesNothingAndListsSkipHiddenEntries() throws Exception {
        Phone phone = Phone.start();
        phone.toSoundQuestion();
        phone.press(Phone.SOFT_LEFT);
        assertEquals(1, screen(phone));
        assertEquals(3, phone.num("GameCanvas", "screenState"));
        phone.press(Phone.SELECT);

        phone.press(Phone.SOFT_LEFT);
        assertEquals(2, screen(phone));
        assertEquals(0, phone.at("GameCanvas", "menuIndex", 2));
        phone.press(Phone.UP);
        assertEquals("no wrap at the top", 0, phone.at("GameCanvas", "menuIndex", 2));
        phone.press(Phone.DOWN);
        assertEquals("continue skipped", 2, phone.at("GameCanvas", "menuIndex", 2));
        phone.press(Phone.UP);
        assertEquals(0, phone.at("GameCanvas", "menuIndex", 2));
        phone.press(Phone.DOWN, 8);
        assertEquals("stops at exit", 8, phone.at("GameCanvas", "menuIndex", 2));
        assertFalse((Boolean) phone.get("GameCanvas", "exitRequested"));
    }

    @Test
    public void optionsTurnSoundAndHintsOffAndOn() throws Exception {
        Phone phone = mainMenu();
        open(phone, 2);
        assertEquals(5, screen(phone));
        assertEquals("hints shown from the main menu", 4, phone.at("GameCanvas", "menuFlags", 5, 1));
        assertTrue((Boolean) phone.get("GameCanvas", "soundOn"));
        phone.press(Phone.SELECT);
        assertFalse((Boolean) phone.get("GameCanvas", "soundOn"));
        phone.press(Phone.SELECT);
        assertTrue((Boolean) phone.get("GameCanvas", "soundOn"));
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertFalse((Boolean) phone.get("GameCanvas", "effectsOn"));
        phone.press(Phone.SELECT);
        assertTrue((Boolean) phone.get("GameCanvas", "effectsOn"));
        assertEquals(5, screen(phone));
    }

    @Test
    public void helpAndAboutScrollToTheirLastLineAndBack() throws Exception {
        Phone phone = mainMenu();
        for (int downs : new int[] {3, 5}) {
            open(phone, downs);
            int lines = phone.num("GameCanvas", "lineCount");
            assertTrue("longer than a screen: " + lines, lines > 6);
            phone.press(Phone.UP);
            assertEquals(0, phone.num("GameCanvas", "scrollOffset"));
            phone.press(Phone.DOWN, lines);
            assertEquals(lines - 6, phone.num("GameCanvas", "scrollOffset"));
            phone.press(Phone.UP);
            assertEquals(lines - 7, phone.num("GameCanvas", "scrollOffset"));
            phone.press(Phone.SOFT_LEFT);
            assertEquals(2, screen(phone));
        }
    }

    @Test
    public void recordsListTheTenDefaultsAndScroll() throws Exception {
        Phone phone = mainMenu();
        open(phone, 6);
        assertEquals(10, screen(phone));
        assertEquals(10, phone.num("GameCanvas", "recordCount"));
        assertArrayEquals(new String[] {"Sam", "Ned", "Max", "Lou", "Kim", "Kim", "Kim", "Kim", "Kim", "Kim"},
                (Object[]) phone.get("GameCanvas", "recordNames"));
        assertArrayEquals(new String[] {"1000", "950", "801", "710", "660", "600", "400", "350", "200", "100"},
                (Object[]) phone.get("GameCanvas", "recordScores"));
        phone.press(Phone.DOWN, 10);
        assertEquals("three rows a screen", 7, phone.num("GameCanvas", "nameScroll"));
        phone.press(Phone.UP);
        assertEquals(6, phone.num("GameCanvas", "nameScroll"));
    }

    @Test
    public void newGameTakesANameThenOpensTheFirstBriefing() throws Exception {
        Phone phone = mainMenu();
        phone.press(Phone.SELECT);
        assertEquals("no saved level, no question", 16, screen(phone));
        assertEquals("AAAA", phone.get("GameCanvas", "inputBuffer").toString());
        phone.press(Phone.UP);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT, 2);
        assertEquals("left of the first letter is the last", 3, phone.num("GameCanvas", "cursorPos"));
        phone.press(Phone.UP);
        assertEquals("B AB", phone.get("GameCanvas", "inputBuffer").toString());

        phone.press(Phone.SELECT);
        assertEquals(17, screen(phone));
        assertEquals("B AB", phone.get("GameCanvas", "playerName"));
        assertEquals(0, phone.num("GameCanvas", "level"));
        assertEquals(0, phone.num("GameCanvas", "savedLevel"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals("the first briefing has no back", 17, screen(phone));
    }
}
