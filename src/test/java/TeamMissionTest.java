/*
 * Plays level 3, and level 1 for the hints, through Phone, with the heroes at GameMap.objects 0 to
 * 2 chosen in turn by the 0 key. A command aims the cursor unit at a target, checks the pose the
 * cursor takes for the selected hero, then presses SELECT. Results come from game fields, GameMap
 * methods called through method handles, and screen pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A team mission (level 3 unless said): heroes, routes, weapons, heal, HUD, hints. */
public class TeamMissionTest {
    /**
     * Indexes into GameMap.objects on the level 3 map, except PATROL, which the level 1 test uses.
     */
    static final int SOLDIER = 3, MINE = 7, BUNKER = 8, GUN = 9, HOSTAGE = 11, PATROL = 6;
    /**
     * Colours as 0xRRGGBB for Phone.pixel: the selected HUD frame and health bars, an unselected
     * frame, the HUD background, and the scope's crosshair.
     */
    static final int GREEN = 0x40A010, FRAME = 0x404010, HUD = 0x201000, SCOPE = 0x7FFC67;

    static int health(Phone phone, int index) throws Exception {
        return (Integer) phone.get(phone.object(index), "health");
    }

    /**
     * Walks the hero to that many pixels south of the soldier, aims at it, checks the cursor's
     * pose for the hero's weapon and fires once: the health the shot took.
     */
    static int shootTheSoldier(Phone phone, int hero, int south, int pose) throws Exception {
        int[] soldier = phone.base(phone.object(SOLDIER));
        TeamRulesTest.walkNear(phone, hero, soldier[0], soldier[1] + south);
        // The cursor is aimed 4 px above the soldier's base point, and one frame is painted so the
        // pose reflects the new target before it is checked.
        phone.aim(soldier[0], soldier[1] - 4);
        phone.step(1);
        assertEquals("cursor pose", pose, TeamRulesTest.cursorPose(phone));
        int before = health(phone, SOLDIER);
        phone.press(Phone.SELECT);
        return before - health(phone, SOLDIER);
    }

    static boolean dialog(Phone phone) throws Exception {
        return (Boolean) phone.get("GameCanvas", "dialogOpen");
    }

    /** Key 0, then the view's travel to the next hero. */
    static void nextHero(Phone phone) throws Exception {
        // The char '0' widens to 48, the MIDP key code of the 0 key.
        phone.press('0');
        phone.stepUntil(50, () -> !(Boolean) phone.get("GameCanvas", "pathActive"));
    }

    @Test
    public void key0SelectsTheHeroesInTurnAndTheHudFramesTheSelectedOne() throws Exception {
        Phone phone = Phone.mission(3);
        int[] frameX = {0, 59, 118}; // the HUD slots' left edges
        // Three presses cycle 1, 2 and back to 0.
        for (int hero : new int[] {1, 2, 0}) {
            nextHero(phone);
            assertEquals(hero, phone.num("GameCanvas", "selectedEntity"));
            int[] at = phone.base(phone.object(hero));
            byte[] dir = ((byte[][]) phone.get("GameCanvas", "directions"))[((Number) phone.get(phone.object(hero), "facing")).intValue()];
            // Shifting by 4 gives 16 px per direction step, so a direction of (1, 0) puts the
            // cursor 16 px right of the hero.
            assertArrayEquals("the cursor is put in front of the hero", new int[] {at[0] + (dir[0] << 4), at[1] + (dir[1] << 4)},
                    phone.base(phone.get("GameCanvas", "player")));
            for (int slot = 0; slot < 3; slot++) {
                // Slot edges are 59 px apart, and the pixel at y 195 is GREEN only in the selected
                // hero's slot.
                assertEquals("slot " + slot, slot == hero ? GREEN : FRAME, phone.pixel(frameX[slot], 195));
            }
            assertEquals("only the medic sees the mine", hero != 2, phone.get(phone.get(phone.object(MINE), "sprite"), "hidden"));
        }
        assertFalse("hints only in levels 0 and 1", dialog(phone));
    }

    @Test
    public void aHeroWalksARouteAroundTheRiver() throws Exception {
        Phone phone = Phone.mission(3);
        Object hero = phone.object(0);
        int[] from = phone.base(hero);
        phone.aim(from[0], from[1] - 110); // across the river, straight north
        phone.step(1);
        assertEquals("open ground: move", 0, TeamRulesTest.cursorPose(phone));
        int[] goal = phone.base(phone.get("GameCanvas", "player"));
        // traceLine returns where the straight line stops, so a point short of the goal means the
        // river blocks it.
        int[] hit = (int[]) phone.call("GameMap", "traceLine", from[0], from[1], goal[0], goal[1], (byte) 0);
        assertFalse("the straight way is blocked", hit[0] == goal[0] && hit[1] == goal[1]);
        phone.press(Phone.SELECT);
        assertTrue("a route by path nodes", ((Number) phone.get(hero, "pathLength")).intValue() >= 2);
        // action stays 1 while the hero walks, and each painted frame must leave its base point
        // where isSolidAt gives 0, for at most 400 frames.
        for (int i = 0; i < 400 && ((Number) phone.get(hero, "action")).intValue() == 1; i++) {
            int[] at = phone.base(hero);
            assertEquals("on open ground at " + at[0] + "," + at[1], 0, phone.call("GameMap", "isSolidAt", at[0], at[1]));
            phone.step(1);
        }
        int[] at = phone.base(hero);
        assertTrue("arrived at " + at[0] + "," + at[1], Math.abs(at[0] - goal[0]) < 6 && Math.abs(at[1] - goal[1]) < 6);
        // A straight way south along the left side of a 16 x 20 box meets it there
        int[] side = (int[]) phone.call("GameMap", "findNearestHit", 100, 60, 116, 80, 100, 40, 100, 120);
        assertEquals(100, side[0]);
    }

    @Test
    public void theRifleFiresOneRoundAShotAtTheTargetUnderTheCursor() throws Exception {
        Phone phone = Phone.mission(3);
        // Pose 3 is the rifle's, and at 90 px south the soldier is in range.
        int hurt = shootTheSoldier(phone, 0, 90, 3); // from the south bank, in range
        assertEquals(99, phone.num("Unit", "rifleAmmo"));
        assertEquals("firing", 2, ((Number) phone.get(phone.object(0), "action")).intValue());
        assertTrue("25 or, near, 50: " + hurt, hurt == 25 || hurt == 50);
    }

    @Test
    public void theSniperHitsFromAfarAndItsScopeHoldsTheView() throws Exception {
        Phone phone = Phone.mission(3);
        nextHero(phone);
        int hurt = shootTheSoldier(phone, 1, 124, 4);
        assertEquals(24, phone.num("Unit", "sniperAmmo"));
        // 124 px south lies inside the 109 to 133 px band the assert names, where a sniper shot
        // takes 100.
        assertEquals("100 at 109..133 px", 100, hurt);

        // Pushed past a screen from the sniper, the view stays on the sight: the scope
        for (int i = 0; i < 40 && !(Boolean) phone.get("GameCanvas", "cameraLocked"); i++) {
            phone.hold(Phone.RIGHT, 3);
        }
        assertTrue((Boolean) phone.get("GameCanvas", "cameraLocked"));
        phone.step(1);
        assertEquals("crosshair", SCOPE, phone.pixel(10, 30));
        int[] sight = phone.base(phone.get("GameCanvas", "player"));
        assertTrue("the sight is on screen", sight[0] - phone.num("GameCanvas", "cameraX") < 176);
        // While the view is locked, 0 keeps hero 1 and unlocks the view within three frames, and
        // only the next press moves on to hero 2.
        phone.press('0'); // in the scope, 0 brings the sight back instead of switching
        assertEquals(1, phone.num("GameCanvas", "selectedEntity"));
        phone.step(3);
        assertFalse((Boolean) phone.get("GameCanvas", "cameraLocked"));
        nextHero(phone);
        assertEquals(2, phone.num("GameCanvas", "selectedEntity"));
    }

    @Test
    public void anAirStrikeLevelsTheBunkerAndTheGunBesideIt() throws Exception {
        Phone phone = Phone.mission(3);
        nextHero(phone);
        nextHero(phone);
        int[] bunker = phone.base(phone.object(BUNKER));
        // Hero 2 goes 32 px left and 82 px below the bunker, and aiming 6 px above the bunker
        // gives pose 5.
        TeamRulesTest.walkNear(phone, 2, bunker[0] - 32, bunker[1] + 82); // the south end of the bridge
        phone.aim(bunker[0], bunker[1] - 6);
        phone.step(1);
        assertEquals("air strike", 5, TeamRulesTest.cursorPose(phone));
        phone.press(Phone.SELECT);
        assertEquals(3, phone.num("Unit", "airStrikes"));
        assertTrue(phone.num("Unit", "waveCountdown") > 50);
        phone.press(Phone.SELECT); // one strike at a time
        assertEquals(3, phone.num("Unit", "airStrikes"));
        // units[21] is the plane: its reloadTime reaches 2 within 70 frames, then the gun and the
        // bunker leave GameMap.objects in that order, and waveCountdown ends at -10.
        Object plane = ((Object[]) phone.get("GameCanvas", "units"))[21];
        assertTrue(phone.stepUntil(70, () -> ((Number) phone.get(plane, "reloadTime")).intValue() == 2));
        assertTrue(phone.stepUntil(30, () -> phone.object(GUN) == null));
        assertTrue("the bunker collapses", phone.stepUntil(60, () -> phone.object(BUNKER) == null));
        assertEquals(-10, phone.num("Unit", "waveCountdown"));
        assertTrue(phone.num("GameCanvas", "doneCount") >= 2);
    }

    @Test
    public void theMedicHealsAHurtHeroAndItsHudBarGrows() throws Exception {
        Phone phone = Phone.mission(3);
        phone.set(phone.object(0), "health", 100);
        nextHero(phone);
        nextHero(phone);
        int[] rifleman = phone.base(phone.object(0));
        phone.aim(rifleman[0], rifleman[1] - 4);
        phone.step(1);
        assertEquals("heal", 7, TeamRulesTest.cursorPose(phone));
        phone.press(Phone.SELECT);
        // With health set to 100 the heal adds 200, so the wait is for 300 while the medic walks
        // up.
        assertTrue(phone.stepUntil(100, () -> health(phone, 0) == 300)); // the medic walks up, +200
        assertEquals(3, phone.num("Unit", "medKits"));
        phone.step(1);
        // the rifleman's bar: health * 20 / 512 px from x 37
        assertEquals(GREEN, phone.pixel(37 + 300 * 20 / 512 - 1, 200));
        // 300 * 20 / 512 is 11 in integer division, so x 47 is the bar's last green pixel and x 49
        // is already HUD background.
        assertEquals(HUD, phone.pixel(37 + 300 * 20 / 512 + 1, 200));
    }

    @Test
    public void level1HintsHoldTheGameUntilSelectAndStopWhenTurnedOff() throws Exception {
        Phone phone = Phone.mission(1);
        // Once the hint opens, PATROL's unchanged base over 20 frames shows the dialog holds the
        // game until SELECT.
        assertTrue(phone.stepUntil(120, () -> dialog(phone))); // 80 frames after the last
        int[] at = phone.base(phone.object(PATROL));
        phone.step(20);
        assertArrayEquals("held", at, phone.base(phone.object(PATROL)));
        phone.press(Phone.SELECT);
        assertFalse(dialog(phone));
        phone.step(10);
        assertFalse("going on", java.util.Arrays.equals(at, phone.base(phone.object(PATROL))));

        phone.press(Phone.SOFT_LEFT); // pause, options (hints offered in levels 0 and 1), hints off
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.SELECT);
        assertEquals(5, phone.num("GameCanvas", "screen"));
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertFalse((Boolean) phone.get("GameCanvas", "effectsOn"));
        phone.press(Phone.SOFT_LEFT);
        // Back on the pause menu, two UP presses and SELECT resume play, and with effectsOn false
        // no hint opens in 150 frames.
        phone.press(Phone.UP, 2);
        phone.press(Phone.SELECT);
        assertEquals(2, phone.num("GameCanvas", "screenState"));
        assertFalse(phone.stepUntil(150, () -> dialog(phone)));
    }
}
