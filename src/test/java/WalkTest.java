import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 新游戏，跳过片头，在地图上行走，撞墙，穿过门
 */
public class WalkTest extends GameDriver {
    static Object hero;

    /**
     * All tests share this one game, started once. JUnit does not fix the test order, so each test
     * first waits for state 6.
     */
    @BeforeClass
    public static void startNewGame() {
        start();
        newGame();
        hero = get("actors.0");
    }

    static void place(int x, int y) {
        set(hero, "posX", x);
        set(hero, "posY", y);
    }

    @Test
    public void heroStopsAtWallAndWalksThroughTheDoor() {
        assertEquals(0, i("mapId"));
        assertEquals(84, i("actors.0.posY"));
        hold(UP, 2500);
        assertEquals(16, i("actors.0.posY"));
        assertEquals(84, i("actors.0.posX"));
        place(292, 204);
        hold(RIGHT, 800);
        waitField("mapId", 1);
        assertEquals(36, i("actors.0.posX"));
        assertEquals(172, i("actors.0.posY"));
        waitField("state", 6);
    }

    @Test
    public void collisionAndDoorBranches() {
        waitField("state", 6);
        set(canvas(), "mapId", 0);
        call(canvas(), "loadMap", 0, 10, 10, 1);
        Object npc = get("mapActors.1");
        set(npc, "posX", 200);
        set(npc, "posY", 160);
        set(npc, "dirX", 0);
        set(npc, "dirY", 0);
        // 0 means free, 1 a blocked tile past the wall at y 16, and 2 the NPC placed at 200,160.
        assertEquals(0, call(hero, "checkCollision", 84, 84));
        assertEquals(1, call(hero, "checkCollision", 84, 8));
        assertEquals(2, call(hero, "checkCollision", 195, 160));
        // 地图外不算阻挡，看不见的角色不挡路
        assertEquals(false, call(hero, "isBlocked", -4, 84));
        set(npc, "visible", false);
        assertEquals(0, call(hero, "checkCollision", 195, 160));
        set(npc, "visible", true);
        // 斜向绕行：向上撞到石块的右下角时先向右让开，再继续向上
        place(147, 200);
        hold(UP, 1500);
        assertTrue(i("actors.0.posY") < 190);
        assertTrue(i("actors.0.posX") > 147);
        // 站在门上但不朝门走不会过门
        place(308, 200);
        // Action 0 does not face the door, so the map stays 0; action 3 does, and that triggers
        // the switch.
        call(hero, "setAction", 0);
        sleep(400);
        assertEquals(0, i("mapId"));
        call(hero, "setAction", 3);
        waitField("mapId", 1);
        waitField("state", 6);
        call(canvas(), "loadMap", 0, 10, 10, 1);
    }

    @Test
    public void wanderingNpcTurnsOnlyWhenItsTimeIsUp() {
        waitField("state", 6);
        Object npc = get("mapActors.1");
        synchronized (canvas()) {
            // 三百帧不撞东西：每走满 64 帧以上才换一次方向，不是每帧都换
            set(npc, "idleTimer", get(npc, "nextRandomDelay"));
            Object way = get(npc, "actionId");
            int turns = 0;
            for (int n = 0; n < 300; n++) {
                call(npc, "randomWander");
                if (!way.equals(get(npc, "actionId"))) {
                    way = get(npc, "actionId");
                    turns++;
                }
            }
            // The timer starts at its delay, so one turn may come at once. 300 calls allow about
            // four more at over 64 each, hence at most 5.
            assertTrue("turns " + turns, turns <= 5);
        }
    }
}
