import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A helicopter mission (level 2): loading, the flight's view, the door gunner, goal markers, HUD. */
public class HelicopterMissionTest {
    static final int YELLOW = 0xF0F000, HUD = 0x201000, BAR = 0x00FF00;

    @Test
    public void itLoadsThenTheViewFollowsTheFlightAndTheStatusBarShowsItsHealth() throws Exception {
        Phone phone = Phone.briefing(2);
        phone.press(Phone.SELECT);
        int last = -1;
        boolean halfDrawn = false;
        while (phone.num("GameCanvas", "screenState") == 4) {
            int step = phone.num("GameCanvas", "stateStep");
            assertTrue("the load steps run in turn: " + last + " then " + step, step > last);
            if (step == 11) { // the bar is half full
                int barY = 204 - phone.num("GameCanvas", "lineHeight") - 13 + 2;
                halfDrawn = phone.pixel(60, barY) == BAR && phone.pixel(150, barY) != BAR;
            }
            last = step;
            phone.step(1);
        }
        assertTrue("the bar filled up to the last step, " + last, last >= 20);
        assertTrue(halfDrawn);
        assertEquals(2, phone.num("GameCanvas", "screenState"));

        Object heli = phone.object(0);
        assertEquals(3, phone.get(heli, "role"));
        int maxX = phone.num("GameMap", "maxScrollX"), maxY = phone.num("GameMap", "maxScrollY");
        java.util.Set<String> views = new java.util.HashSet<>();
        for (int i = 0; i < 120; i++) { // along the top, down the right side and back
            phone.step(1);
            int[] at = phone.base(heli);
            int facing = ((Number) phone.get(heli, "facing")).intValue();
            byte[] dir = ((byte[][]) phone.get("GameCanvas", "directions"))[facing];
            // the view looks 32 px ahead of the helicopter, within the map
            assertEquals(Math.max(0, Math.min(maxX, at[0] + (dir[0] << 5) - 88)), phone.num("GameCanvas", "cameraX"));
            assertEquals(Math.max(0, Math.min(maxY, at[1] + (dir[1] << 5) - 93)), phone.num("GameCanvas", "cameraY"));
            views.add(phone.num("GameCanvas", "cameraX") + "," + phone.num("GameCanvas", "cameraY"));
        }
        assertTrue("the view moved: " + views, views.size() > 10);
        assertFalse("no hints after level 1", (Boolean) phone.get("GameCanvas", "dialogOpen"));

        // The status bar: health * 103 / maxHealth px from x 66, yellow at half health or less
        phone.set(heli, "health", 400);
        assertTrue(phone.stepUntil(100, () -> phone.pixel(66, 194) == YELLOW));
        int end = 66;
        while (phone.pixel(end, 194) == YELLOW) {
            end++;
        }
        int now = (Integer) phone.get(heli, "health");
        assertTrue("bar end " + end + " for health " + now + "..400", end >= 66 + now * 103 / 1024 && end <= 66 + 400 * 103 / 1024);
        assertEquals(HUD, phone.pixel(end + 2, 194));
    }

    /** Moves the gunsight with the arrow keys onto the middle of a gun's 16 x 16 cell. */
    static void gunsightOn(Phone phone, Object gun) throws Exception {
        for (int i = 0; i < 60; i++) {
            int[] at = phone.base(gun);
            int[] cursor = phone.base(phone.get("GameCanvas", "player"));
            int dx = at[0] - cursor[0], dy = at[1] - 4 - cursor[1];
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
                return;
            }
            phone.hold(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP), 1);
        }
        throw new AssertionError("the gunsight did not reach the gun");
    }

    @Test
    public void theMinigunDestroysTheGunUnderTheCursorAndItsGoalMarkerGoes() throws Exception {
        Phone phone = Phone.mission(2);
        Object player = phone.get("GameCanvas", "player");
        // Wait until the view stops at the map's top right, so the guns stand still on screen
        phone.stepUntil(100, () -> phone.num("GameCanvas", "cameraX") == phone.num("GameMap", "maxScrollX"));
        int goalY = (Integer) phone.get(player, "goalY"); // the gunsight's place on the screen
        phone.hold(Phone.DOWN, 1);
        assertEquals("7 px a frame", goalY + 7, phone.get(player, "goalY"));
        phone.hold(Phone.UP, 12); // flying right, the door gunner covers only the side below
        int below = phone.base(phone.object(0))[1] - phone.num("GameCanvas", "cameraY") + 31;
        int sightY = (Integer) phone.get(player, "goalY");
        assertTrue("the gunsight stops at " + sightY + ", " + below + " the least", sightY >= below && sightY < below + 7);

        Object[] objects = (Object[]) phone.get("GameMap", "objects");
        Object[] markers = (Object[]) phone.get("GameMap", "markers");
        int goals = 0;
        for (int i = 1; i < objects.length; i++) {
            if ((((Number) phone.get(objects[i], "stepCount")).intValue() & 7) >= 2) {
                Object marker = markers[(Integer) phone.get(objects[i], "pendingTarget")];
                assertEquals(i, phone.get(marker, "targetSlot"));
                assertEquals(phone.base(objects[i])[0], phone.base(marker)[0]);
                assertTrue("the marker sits above its goal", phone.base(marker)[1] < phone.base(objects[i])[1] - 12);
                goals++;
            }
        }
        assertEquals(goals, phone.num("GameMap", "markerCount"));

        int target = 1; // the gun nearest the helicopter's first stretch
        Object gun = phone.object(target);
        assertEquals(1, phone.get(gun, "kind"));
        int marker = (Integer) phone.get(gun, "pendingTarget");
        phone.set(gun, "health", 60); // a gun already shot up: four frames of fire finish it
        int others = (Integer) phone.get(phone.object(2), "health") + (Integer) phone.get(phone.object(3), "health");
        gunsightOn(phone, gun);
        assertTrue(phone.stepUntil(20, () -> phone.object(target) == null));
        assertNull(markers[marker]);
        assertEquals(goals - 1, markers.length - java.util.Collections.frequency(java.util.Arrays.asList(markers), null));
        assertEquals("only the gun under the cursor was hit", others,
                (Integer) phone.get(phone.object(2), "health") + (Integer) phone.get(phone.object(3), "health"));
        assertEquals(1, phone.at("GameCanvas", "scoreCounters", 1));
        assertEquals(1, phone.num("GameCanvas", "doneCount"));
        assertNotNull(phone.object(0));
    }
}
