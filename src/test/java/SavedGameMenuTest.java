/*
 * Checks the main menu (screen 2) as Phone.mainMenu leaves it over a saved game. It covers
 * continue, new game with its overwrite question (screen 19), and mission select (screen 3), each
 * ending at a briefing (screen 17).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menus over a saved game, record stores in memory. */
public class SavedGameMenuTest {
    int screen(Phone phone) throws Exception {
        return phone.num("GameCanvas", "screen");
    }

    @Test
    public void continueIsShownFirstAndOpensTheSavedMissionsBriefing() throws Exception {
        Phone phone = Phone.mainMenu(2, 3);
        // With savedLevel 2, item 1 reads 1 and the cursor starts there, so continue is offered
        // and selected first.
        assertEquals(1, phone.at("GameCanvas", "menuFlags", 2, 1));
        assertEquals(1, phone.at("GameCanvas", "menuIndex", 2));
        phone.press(Phone.SELECT);
        assertEquals(17, screen(phone));
        assertEquals(2, phone.num("GameCanvas", "level"));
        // Continuing sets inGame, and SOFT_LEFT from its briefing goes back to the main menu.
        assertTrue((Boolean) phone.get("GameCanvas", "inGame"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(2, screen(phone));
    }

    @Test
    public void newGameOverASavedGameAsksBeforeOverwritingIt() throws Exception {
        Phone phone = Phone.mainMenu(2, 3);
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        assertEquals(19, screen(phone));
        // On the question SOFT_LEFT answers no and SOFT_RIGHT yes. Yes goes on to screen 16 and a
        // new game at level 0 that resets savedLevel.
        phone.press(Phone.SOFT_LEFT);
        assertEquals("no keeps the saved game", 2, screen(phone));
        assertEquals(2, phone.num("GameCanvas", "savedLevel"));

        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        assertEquals(19, screen(phone));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(16, screen(phone));
        phone.press(Phone.SELECT);
        assertEquals(17, screen(phone));
        assertEquals(0, phone.num("GameCanvas", "level"));
        assertEquals(0, phone.num("GameCanvas", "savedLevel"));
    }

    @Test
    public void missionSelectOffersOnlyTheUnlockedMissions() throws Exception {
        // Difficulty 3 unlocks missions 0 to 2: of the twelve items only those read 1, the rest
        // 16.
        Phone phone = Phone.mainMenu(-1, 3);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals(3, screen(phone));
        for (int i = 0; i < 12; i++) {
            assertEquals("mission " + i, i < 3 ? 1 : 16, phone.at("GameCanvas", "menuFlags", 3, i));
        }
        // Four presses from 0 stop at 2, the last unlocked item, rather than reaching a locked
        // one.
        phone.press(Phone.DOWN, 4);
        assertEquals("stops at the last unlocked", 2, phone.at("GameCanvas", "menuIndex", 3));
        phone.press(Phone.SELECT);
        assertEquals(17, screen(phone));
        assertEquals(2, phone.num("GameCanvas", "level"));
        // A mission picked here leaves inGame false, and back from its briefing returns to mission
        // select, not the main menu.
        assertFalse((Boolean) phone.get("GameCanvas", "inGame"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(3, screen(phone));
    }
}
