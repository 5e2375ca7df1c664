/*
 * Drives the pause menu of a running mission through Phone and reads the game's fields by
 * reflection. The left soft key opens screen 8 under screenState 3, DOWN moves menuIndex and
 * SELECT acts on the item. The tests cover a held flight, options, resume, restart and quit, the
 * finish item once goals are done, and a pause caused by another screen taking the display.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The pause menu (screen 8): 0 resume, 1 finish mission, 2 restart, 3 options, 4 help, 5 controls, 6 quit. */
public class PauseTest {
    /**
     * Forwards to MissionEndTest.at so these checks of screenState and screen match the
     * mission-end tests.
     */
    static boolean at(Phone phone, int screenState, int screen) throws Exception {
        return MissionEndTest.at(phone, screenState, screen);
    }

    @Test
    public void theSoftKeyPausesThenResumeOptionsRestartAndQuit() throws Exception {
        Phone phone = Phone.mission(2);
        Object heli = phone.object(0);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(at(phone, 3, 8));
        assertEquals("no finish while goals are left", 16, phone.at("GameCanvas", "menuFlags", 8, 1));
        // Phone.step paints frames itself, so an unchanged base point after ten of them shows the
        // open menu holds the flight.
        int[] still = phone.base(heli);
        phone.step(10);
        assertArrayEquals("the flight is held", still, phone.base(heli));

        // The cursor passes over the hidden item 1, so the two presses go 0, 2, 3 and land on
        // options.
        phone.press(Phone.DOWN, 2); // past the hidden finish
        assertEquals(3, phone.at("GameCanvas", "menuIndex", 8));
        phone.press(Phone.SELECT);
        assertEquals(5, phone.num("GameCanvas", "screen"));
        assertEquals("no hints offered after level 1", 16, phone.at("GameCanvas", "menuFlags", 5, 1));
        phone.press(Phone.SOFT_LEFT);
        assertTrue(at(phone, 3, 8));
        phone.press(Phone.SELECT); // resume
        assertEquals(2, phone.num("GameCanvas", "screenState"));
        phone.step(5);
        assertFalse("flying again", java.util.Arrays.equals(still, phone.base(heli)));

        // A gun's health set to 0 empties its slot in GameMap.objects within two frames, so the
        // restart below has to rebuild it with health 512.
        Object gun = phone.object(1);
        phone.set(gun, "health", 0);
        phone.step(2);
        assertEquals(null, phone.object(1));
        phone.press(Phone.SOFT_LEFT);
        // One press from resume passes over the hidden finish and lands on restart, item 2.
        phone.press(Phone.DOWN); // restart
        phone.press(Phone.SELECT);
        assertTrue(phone.stepUntil(300, () -> phone.num("GameCanvas", "screenState") == 2));
        assertEquals("the gun is back", 512, (int) (Integer) phone.get(phone.object(1), "health"));
        assertEquals(0, phone.num("GameCanvas", "doneCount"));
        assertEquals(0, phone.num("GameCanvas", "score"));

        phone.press(Phone.SOFT_LEFT);
        // From 0 the five presses go 2, 3, 4, 5, 6, again passing over the hidden finish.
        phone.press(Phone.DOWN, 5); // quit
        assertEquals(6, phone.at("GameCanvas", "menuIndex", 8));
        phone.press(Phone.SELECT);
        assertTrue(at(phone, 3, 2));
        assertEquals(2, phone.num("GameCanvas", "savedLevel"));
    }

    @Test
    public void finishMissionIsOfferedOnceTheGoalsAreDoneAndSomethingIsPending() throws Exception {
        Phone phone = Phone.mission(3);
        MissionEndTest.clearGoals(phone); // the hostage (pending) is left
        assertTrue(phone.stepUntil(5, () -> (Boolean) phone.get("GameCanvas", "dialogOpen")));
        assertEquals(1, phone.num("GameCanvas", "gameState"));
        // The pause key is taken while the dialog opened by clearing the goals is showing.
        phone.press(Phone.SOFT_LEFT); // the pause menu instead of the question
        assertTrue(at(phone, 3, 8));
        // With the goals done and the hostage pending, item 1 reads 1, so a single DOWN lands on
        // it.
        assertEquals(1, phone.at("GameCanvas", "menuFlags", 8, 1));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.at("GameCanvas", "menuIndex", 8));
        phone.press(Phone.SELECT);
        assertEquals(8, phone.num("GameCanvas", "gameState"));
        assertTrue(phone.stepUntil(200, () -> at(phone, 3, 15)));
        // Finishing mission 3 leaves savedLevel at 4, one past it.
        assertEquals("won", 4, phone.num("GameCanvas", "savedLevel"));
    }

    @Test
    public void hidingTheGamePausesItAndShowingItKeepsThePauseMenu() throws Exception {
        Phone phone = Phone.mission(2);
        Object heli = phone.object(0);
        Displayable canvas = phone.display().getCurrent();
        // A Form taking the display from the canvas makes the game open its pause menu.
        phone.show(new Form("call"));
        assertTrue(at(phone, 3, 8));
        int[] still = phone.base(heli);
        // Phone.show holds the frame thread again once the canvas is back, so only the ten stepped
        // frames run and the menu must still be up.
        phone.show(canvas);
        phone.step(10);
        assertTrue(at(phone, 3, 8));
        assertArrayEquals(still, phone.base(heli));
        phone.press(Phone.SELECT);
        phone.step(5);
        assertEquals(2, phone.num("GameCanvas", "screenState"));
        assertFalse(java.util.Arrays.equals(still, phone.base(heli)));
    }
}
