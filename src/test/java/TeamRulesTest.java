import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The team mission rules that GameCanvas and Unit hand to each other (level 3, no hints). */
public class TeamRulesTest {
    static final int MINE = 7, HOSTAGE = 11, SOLDIER = 3;

    /** Walks hero to (x, y) as a player does: the cursor there, select, and wait until it stands. */
    static void walkNear(Phone phone, int hero, int x, int y) throws Exception {
        for (int leg = 0; leg < 6; leg++) {
            int[] at = phone.base(phone.object(hero));
            if (Math.abs(at[0] - x) < 6 && Math.abs(at[1] - y) < 6) {
                return;
            }
            // one leg of at most 60 px, so the cursor stays within the screen round the hero
            phone.aim(at[0] + Math.max(-60, Math.min(60, x - at[0])), at[1] + Math.max(-60, Math.min(60, y - at[1])));
            phone.press(Phone.SELECT);
            phone.stepUntil(200, () -> ((Number) phone.get(phone.object(hero), "action")).intValue() == 0);
        }
    }

    @Test
    public void effectsPlayOnlyOnceSpawnedAndAreFreedWhenDone() throws Exception {
        Phone phone = Phone.mission(3);
        Object[] effects = (Object[]) phone.get("GameCanvas", "units");
        phone.step(10);
        for (Object effect : effects) {
            assertEquals(-1, ((Number) phone.get(effect, "reloadTime")).intValue());
            assertEquals(0, phone.get(phone.get(effect, "sprite"), "frameIndex"));
        }
        phone.set(phone.object(SOLDIER), "health", 0); // the soldier falls and leaves a wreck (13..17)
        phone.step(1);
        assertNull(phone.object(SOLDIER));
        assertEquals(SOLDIER, ((Number) phone.get(effects[13], "reloadTime")).intValue());
        assertTrue(phone.stepUntil(200, () -> ((Number) phone.get(effects[13], "reloadTime")).intValue() == -1));
    }

    @Test
    public void theMedicDefusesAMineWhileItsBarFills() throws Exception {
        Phone phone = Phone.mission(3);
        for (int i = 0; i < 2; i++) { // the view travels to each hero in turn before keys count again
            phone.press('0');
            phone.stepUntil(50, () -> !(Boolean) phone.get("GameCanvas", "pathActive"));
        }
        assertEquals(2, phone.num("GameCanvas", "selectedEntity"));
        Object mine = phone.object(MINE);
        walkNear(phone, 2, phone.base(mine)[0] - 30, phone.base(mine)[1] + 10);
        phone.aim(phone.base(mine)[0], phone.base(mine)[1] - 2);
        phone.step(2);
        assertEquals(6, phone.get(phone.get(phone.get("GameCanvas", "player"), "sprite"), "sequence"));
        phone.press(Phone.SELECT);
        assertTrue((Boolean) phone.get("Unit", "holding"));
        // The medic walks up to it; then the 16-tick countdown runs, its bar drawn, and the mine goes
        assertTrue(phone.stepUntil(300, () -> ((Number) phone.get("Unit", "activeSlot")).intValue() > 0));
        assertTrue(phone.stepUntil(8, () -> ((Number) phone.get("Unit", "activeSlot")).intValue() < 15));
        assertEquals(MINE, ((Number) phone.get("Unit", "selectedUnit")).intValue());
        assertTrue(phone.stepUntil(30, () -> phone.object(MINE) == null));
    }

    static int cursorPose(Phone phone) throws Exception {
        return (Integer) phone.get(phone.get(phone.get("GameCanvas", "player"), "sprite"), "sequence");
    }

    @Test
    public void aHeroTakesTheAssistTargetAlong() throws Exception {
        Phone phone = Phone.mission(3);
        Object hostage = phone.object(HOSTAGE);
        int[] at = phone.base(hostage);
        walkNear(phone, 0, at[0] + 24, at[1] + 24);
        phone.aim(at[0], at[1] - 2);
        phone.step(1);
        assertEquals(8, cursorPose(phone));
        phone.press(Phone.SELECT);
        assertTrue(phone.stepUntil(100, () -> ((Number) phone.get("Unit", "selectedUnit")).intValue() == HOSTAGE));
        assertTrue(phone.stepUntil(300, () -> phone.object(HOSTAGE) == null));
    }

    @Test
    public void aMeleeHitTakesSixty() throws Exception {
        Phone phone = Phone.mission(3);
        Object soldier = phone.object(SOLDIER);
        int[] at = phone.base(soldier);
        walkNear(phone, 0, at[0], at[1] + 20);
        phone.aim(at[0], at[1] - 2);
        phone.step(1);
        assertEquals(2, cursorPose(phone));
        int before = (Integer) phone.get(soldier, "health");
        phone.press(Phone.SELECT);
        assertTrue(phone.stepUntil(100, () -> (Integer) phone.get(soldier, "health") <= before - 60));
        assertTrue(((Number) phone.get("Unit", "respawnTimer")).intValue() > 0); // the cool-down runs
    }

    @Test
    public void aFallenHeroHandsOverToTheNext() throws Exception {
        Phone phone = Phone.mission(3);
        Object[] effects = (Object[]) phone.get("GameCanvas", "units");
        phone.step(40);
        phone.set(phone.object(0), "health", 0);
        phone.step(1);
        assertEquals(0, ((Number) phone.get(effects[18], "reloadTime")).intValue()); // the down effect plays
        phone.step(10);
        assertEquals(0, phone.num("GameCanvas", "selectedEntity")); // not before the effect has played
        assertTrue(phone.stepUntil(200, () -> phone.num("GameCanvas", "selectedEntity") == 1));
        assertNull(phone.object(0));
    }
}
