import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Harmless mistakes the code checks for (level 3). */
public class MistakesTest {
    static int action(Phone phone, int index) throws Exception {
        return ((Number) phone.get(phone.object(index), "action")).intValue();
    }

    @Test
    public void withTheLastRoundFiredSelectOnTheEnemyNeitherFiresNorWalks() throws Exception {
        Phone phone = Phone.mission(3);
        int[] soldier = phone.base(phone.object(TeamMissionTest.SOLDIER));
        TeamRulesTest.walkNear(phone, 0, soldier[0], soldier[1] + 90);
        phone.aim(soldier[0], soldier[1] - 4);
        phone.set("Unit", "rifleAmmo", (short) 1); // the rifle's last round
        phone.step(1);
        assertEquals(3, TeamRulesTest.cursorPose(phone));
        phone.press(Phone.SELECT);
        assertEquals(0, phone.num("Unit", "rifleAmmo"));
        assertEquals("no rifle pose without rounds: move", 0, TeamRulesTest.cursorPose(phone));
        int health = TeamMissionTest.health(phone, TeamMissionTest.SOLDIER);
        int[] at = phone.base(phone.object(0));
        phone.press(Phone.SELECT); // at once, as a player fires again: swallowed, no walk into fire
        phone.step(10);
        assertEquals(0, phone.num("Unit", "rifleAmmo"));
        assertEquals(health, TeamMissionTest.health(phone, TeamMissionTest.SOLDIER));
        assertArrayEquals(at, phone.base(phone.object(0)));
        assertEquals(0, action(phone, 0));
    }

    @Test
    public void theCursorStopsAtTheMapEdgeAndSelectThereDoesNothing() throws Exception {
        Phone phone = Phone.mission(3);
        Object cursor = phone.get("GameCanvas", "player");
        for (int key : new int[] {Phone.LEFT, Phone.DOWN}) {
            phone.hold(key, 40);
        }
        int[] corner = phone.base(cursor);
        phone.hold(Phone.LEFT, 5);
        phone.hold(Phone.DOWN, 5);
        assertArrayEquals("held at the map's corner", corner, phone.base(cursor));
        assertTrue("at the edge, inside the map: " + corner[0] + "," + corner[1],
                corner[0] >= 0 && corner[0] < 8 && corner[1] < phone.num("GameMap", "pixelHeight") && corner[1] > phone.num("GameMap", "pixelHeight") - 8);
        assertEquals(0, phone.num("GameCanvas", "cameraX"));
        assertEquals(phone.num("GameMap", "maxScrollY"), phone.num("GameCanvas", "cameraY"));
        assertEquals("on the cliff: blocked", 1, TeamRulesTest.cursorPose(phone));
        int[] hero = phone.base(phone.object(0));
        phone.press(Phone.SELECT);
        phone.step(10);
        assertArrayEquals(hero, phone.base(phone.object(0)));
        assertEquals(0, action(phone, 0));
    }
}
