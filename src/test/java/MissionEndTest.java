import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How missions end: won, lost, and the campaign's end after level 11. */
public class MissionEndTest {
    static int num(Phone phone, Object unit, String field) throws Exception {
        return ((Number) phone.get(unit, field)).intValue();
    }

    /**
     * Test code only: every goal (stepCount low bits 1..6) is dealt with at once, soldiers and (on
     * helicopter levels) guns shot down, anything else destroyed; the game's own update removes them.
     */
    static void clearGoals(Phone phone) throws Exception {
        boolean helicopter = phone.num("GameCanvas", "level") % 2 == 0;
        for (Object unit : (Object[]) phone.get("GameMap", "objects")) {
            if (unit != null && (num(phone, unit, "stepCount") & 7) != 0) {
                int kind = num(phone, unit, "kind");
                if (kind == 2 || kind == 1 && helicopter) {
                    phone.set(unit, "health", 0);
                } else {
                    phone.set(unit, "finished", Boolean.TRUE);
                }
            }
        }
    }

    static boolean at(Phone phone, int screenState, int screen) throws Exception {
        return phone.num("GameCanvas", "screenState") == screenState && phone.num("GameCanvas", "screen") == screen;
    }

    static String counter(Phone phone, int slot) throws Exception {
        return (String) phone.call("GameCanvas", "counterText", (byte) slot);
    }

    @Test
    public void allGoalsDownWinsTheResultsCountUpAndTheNextBriefingFollows() throws Exception {
        Phone phone = Phone.mission(2);
        clearGoals(phone);
        assertTrue(phone.stepUntil(5, () -> phone.num("GameCanvas", "gameState") == 2));
        assertTrue(phone.stepUntil(200, () -> at(phone, 3, 15)));
        assertEquals(3, phone.num("GameCanvas", "savedLevel"));
        assertEquals(4, phone.num("GameCanvas", "difficulty"));
        String score = String.valueOf(phone.num("GameCanvas", "score"));
        assertEquals("the first mission of this game", score, String.valueOf(phone.num("GameCanvas", "points")));
        java.util.Set<String> shown = new java.util.HashSet<>();
        assertTrue(phone.stepUntil(100, () -> {
            shown.add(counter(phone, 4));
            return counter(phone, 4).equals(score) && counter(phone, 5).equals(score);
        }));
        assertTrue("counted up: " + shown, shown.size() > 5);
        assertEquals("three guns", "3", counter(phone, 1));
        assertEquals("no soldiers: no line", 0, phone.at("GameCanvas", "digitCounts", 0));
        Object rank = phone.get(phone.get("GameCanvas", "rankSprite"), "sprite");
        assertEquals(7 + phone.num("GameCanvas", "stars"), phone.get(rank, "sequence"));

        phone.press(Phone.SELECT);
        assertTrue(phone.stepUntil(5, () -> at(phone, 3, 17)));
        assertEquals(3, phone.num("GameCanvas", "level"));
    }

    @Test
    public void theWholeTeamDownFailsTheMissionThenRetryOrMenu() throws Exception {
        Phone phone = Phone.mission(3);
        for (int round = 0; round < 2; round++) {
            for (int hero = 0; hero < 3; hero++) {
                phone.set(phone.object(hero), "health", 0);
            }
            assertTrue(phone.stepUntil(100, () -> phone.num("GameCanvas", "gameState") == 4));
            assertTrue(phone.stepUntil(200, () -> at(phone, 3, 14)));
            assertEquals("no progress", 3, phone.num("GameCanvas", "savedLevel"));
            if (round == 0) {
                phone.press(Phone.SELECT); // retry
                assertTrue(phone.stepUntil(300, () -> phone.num("GameCanvas", "screenState") == 2));
                assertEquals(0, phone.num("GameCanvas", "gameState"));
                assertEquals(512, (int) (Integer) phone.get(phone.object(0), "health"));
                assertEquals(3, phone.num("GameCanvas", "level"));
            }
        }
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.SELECT); // main menu
        assertTrue(at(phone, 3, 2));
        assertEquals(null, phone.get("GameCanvas", "levelMap"));
        assertEquals("continue offered", 1, phone.at("GameCanvas", "menuFlags", 2, 1));
    }

    @Test
    public void losingAMustSurviveObjectFailsTheMission() throws Exception {
        Phone phone = Phone.mission(11);
        Object[] objects = (Object[]) phone.get("GameMap", "objects");
        int must = -1;
        for (int i = 0; i < objects.length; i++) {
            if ((num(phone, objects[i], "stepCount") & 0x20) != 0) {
                must = i;
            }
        }
        phone.set(objects[must], "finished", Boolean.TRUE); // destroyed
        phone.step(1);
        assertEquals(4, phone.num("GameCanvas", "gameState"));
        assertTrue(phone.stepUntil(200, () -> at(phone, 3, 14)));
    }

    @Test
    public void anAirStrikeThatCatchesTheHostageFailsTheMission() throws Exception {
        Phone phone = Phone.mission(3);
        TeamMissionTest.nextHero(phone);
        TeamMissionTest.nextHero(phone);
        int[] soldier = phone.base(phone.object(TeamMissionTest.SOLDIER));
        int[] hostage = phone.base(phone.object(TeamMissionTest.HOSTAGE));
        assertTrue("the hostage is inside the blast", Math.abs(hostage[0] - soldier[0]) < 60 && Math.abs(hostage[1] - soldier[1]) < 20);
        TeamRulesTest.walkNear(phone, 2, soldier[0], soldier[1] + 90);
        phone.aim(soldier[0], soldier[1] - 4);
        phone.step(1);
        assertEquals(5, TeamRulesTest.cursorPose(phone));
        phone.press(Phone.SELECT);
        assertTrue(phone.stepUntil(80, () -> phone.num("GameCanvas", "gameState") == 4));
        assertTrue(phone.object(TeamMissionTest.HOSTAGE) != null);
        assertTrue(phone.stepUntil(200, () -> at(phone, 3, 14)));
    }

    @Test
    public void afterLevel11TheRecordJoinsTheRecordsInScoreOrderAndTheCampaignIsComplete() throws Exception {
        Phone phone = Phone.mission(11);
        phone.set("GameCanvas", "playerName", "Zed");
        clearGoals(phone);
        // The hostage (pending) is left: the game asks, and 0 finishes the mission
        assertTrue(phone.stepUntil(5, () -> (Boolean) phone.get("GameCanvas", "dialogOpen")));
        assertEquals(1, phone.num("GameCanvas", "gameState"));
        assertTrue((Boolean) phone.get("GameCanvas", "dialogConfirm"));
        phone.press('0');
        assertEquals(8, phone.num("GameCanvas", "gameState"));
        assertTrue(phone.stepUntil(200, () -> at(phone, 3, 15)));
        assertEquals("the campaign is over", -1, phone.num("GameCanvas", "savedLevel"));
        int points = phone.num("GameCanvas", "points");

        assertEquals(10, phone.num("GameCanvas", "recordCount"));
        Object[] names = (Object[]) phone.get("GameCanvas", "recordNames");
        Object[] scores = (Object[]) phone.get("GameCanvas", "recordScores");
        int mine = java.util.Arrays.asList(names).indexOf("Zed");
        assertTrue("in the records", mine >= 0);
        assertEquals(String.valueOf(points), scores[mine]);
        for (int i = 1; i < 10; i++) {
            assertTrue("score order at " + i, Integer.parseInt((String) scores[i - 1]) >= Integer.parseInt((String) scores[i]));
        }
        assertTrue(mine == 0 || Integer.parseInt((String) scores[mine - 1]) >= points);

        phone.press(Phone.SELECT);
        assertTrue(phone.stepUntil(5, () -> at(phone, 3, 18)));
        phone.press(Phone.SELECT);
        assertTrue(at(phone, 3, 2));
    }
}
