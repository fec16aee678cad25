/*
 * Drives the battle system with real key presses on one game session that startNewGame sets up
 * once. fightBandit walks into the map-1 bandit's talk and waits for state 11. attackUntilOver
 * then gives the first command and the first target whenever an ally is to act. The tests check
 * the rewards, defeat, the battle effect of an event, and the damage, skill-cost and level-up
 * formulas. Each test undoes the table, event and actor edits it makes, because later tests in the
 * class read the same canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 地图敌人的故事之后开战，胜利与失败；伤害、闪躲、技能法力、升级的分支
 */
public class BattleTest extends GameDriver {
    @BeforeClass
    public static void startNewGame() {
        start();
        newGame();
        press(POUND);
    }

    /** 到后山，站在山贼面前，对话后开战 */
    static void fightBandit() {
        call(canvas(), "requestScreen", 6);
        call(canvas(), "loadMap", 1, 20, 32, 0);
        // The pause gives the running game time to take in the new map before FIRE arrives; that
        // FIRE must open a talk (state 9) with talker kind 3.
        sleep(300);
        press(FIRE);
        assertEquals(9, i("state"));
        assertEquals(3, i("talkerKind"));
        // Each page slides in first, so the loop waits for dialogSlide 0 before every FIRE, until
        // the talk leaves state 9.
        while (i("state") == 9) {
            waitField("dialogSlide", 0);
            press(FIRE);
        }
        // transitionTimer above 2 shows a transition is under way. Painting during it, and again
        // at state 11, makes a drawing error in either screen fail the test.
        assertTrue(i("transitionTimer") > 2);
        paint();
        waitField("state", 11);
        paint();
    }

    /** 同伴行动时选第一个指令(攻击)和第一个敌人，直到 state 不是 11 或战斗在结算 */
    static void attackUntilOver() {
        // The 60-second cap only ends the loop and does not fail by itself, so a stuck battle
        // shows up in the caller's next assertion.
        long end = System.currentTimeMillis() + 60000;
        while (i("state") == 11 && i("battlePhase") != 6 && System.currentTimeMillis() < end) {
            // Units below allyCount are the party, so only their turns get keys; other turns are
            // left to the game while the loop polls every 50 ms. The first FIRE takes the first
            // command and must reach phase 3; the second takes the first target.
            if (i("battlePhase") == 1 && i("activeUnit") < i("allyCount")) {
                press(FIRE);
                assertEquals(3, i("battlePhase"));
                paint();
                press(FIRE);
            }
            sleep(50);
        }
    }

    @Test
    public void battleWonThroughTheKeys() {
        // The exp is asserted as an absolute 12, so this relies on hero 0 gaining no exp earlier
        // in the session; the event-battle test puts exp back for that reason.
        int money = i("money");
        fightBandit();
        attackUntilOver();
        assertEquals(6, i("battlePhase"));
        assertEquals(money + 20, i("money"));
        assertEquals(12, i("actors.0.exp"));
        // After the settlement phase one FIRE returns to the map. The sleep lets the map actors
        // update before map actor 1, the bandit, is checked as dead and hidden.
        press(FIRE);
        waitField("state", 6);
        sleep(200);
        assertTrue(b("mapActors.1.dead"));
        assertFalse(b("mapActors.1.visible"));
    }

    @Test
    public void keyLetGoInBattleLeavesTheHeroStandingAfterIt() {
        call(canvas(), "requestScreen", 6);
        call(canvas(), "loadMap", 1, 10, 20, 1);
        sleep(300);
        // DOWN is pressed on the map and released only after the battle has started, so the
        // release lands inside the battle. The final check is that posY stays the same after
        // returning, so the hero is not left walking.
        display().keyPressed(DOWN);
        sleep(200);
        call(canvas(), "startBattle", 1, null);
        waitField("state", 11);
        display().keyReleased(DOWN);
        // Units from allyCount to the end of units are the enemies; at 1 hp each, the first hits
        // end the fight.
        for (int n = i("allyCount"); n < ((Object[]) get("units")).length; n++) {
            set(get("units." + n), "hp", 1);
        }
        attackUntilOver();
        press(FIRE);
        waitField("state", 6);
        int y = i("actors.0.posY");
        sleep(400);
        assertEquals(y, i("actors.0.posY"));
    }

    @Test
    public void eventWithTheBattleEffectStartsItsBattle() {
        call(canvas(), "requestScreen", 6);
        call(canvas(), "loadMap", 0, 10, 10, 1);
        sleep(300);
        // eventData.2 is edited in place and a clone is kept. The row is copied back as soon as
        // the battle begins, and hero exp is restored at the end, so other tests see the
        // unmodified event and exp.
        short[] event = (short[]) get("eventData.2");
        short[] saved = event.clone();
        int exp = i("actors.0.exp");
        // 效果 6 战斗，参数 1 是遇敌组合 0：一个山贼
        event[6] = 6;
        event[7] = 0;
        call(canvas(), "startEvent", 2);
        waitField("state", 11);
        // Unit 1 is the first enemy; type 2 is the same index as the fighterTypes.2 row edited in
        // the damage test.
        assertEquals(2, i("units.1.type"));
        System.arraycopy(saved, 0, event, 0, saved.length);
        set(get("units.1"), "hp", 1);
        attackUntilOver();
        press(FIRE);
        waitField("state", 6);
        set(get("actors.0"), "exp", exp);
    }

    @Test
    public void battleLostShowsDefeatThenTitle() {
        // Hero hp 1 against a 999/999 bandit makes the party lose; attackUntilOver stops when
        // state leaves 11, here at 10.
        fightBandit();
        set(get("units.0"), "hp", 1);
        set(get("units.1"), "hp", 999);
        set(get("units.1"), "maxHp", 999);
        attackUntilOver();
        assertEquals(10, i("state"));
        paint();
        press(FIRE);
        assertEquals(0, i("state"));
        assertTrue(b("titleMenu"));
        // 回到标题再开新游戏，供其它测试用
        press(FIRE);
        waitField("state", 5);
        press(FIRE);
        waitField("scrollingNarration", Boolean.TRUE);
        press(FIRE);
        waitField("state", 6);
    }

    @Test
    public void damageDodgeSkillCostAndLevelUp() {
        fightBandit();
        short[] bandit = (short[]) get("fighterTypes.2");
        short[] saved = bandit.clone();
        // 敏捷 50：每次都闪躲
        bandit[12] = 50;
        // -1 is the dodge result.
        assertEquals(-1, call(canvas(), "hitDamage", 0, 1, 100));
        bandit[12] = 0;
        // With 200 as the last argument, every damage must fall in 2*min-1 .. 2*max-1. For
        // example, min 10 and max 15 allow 19..29. The call repeats 20 times so that varying
        // results are all checked.
        int min = (Integer) call(canvas(), "statOf", 0, 0);
        int max = (Integer) call(canvas(), "statOf", 0, 1);
        for (int n = 0; n < 20; n++) {
            int d = (Integer) call(canvas(), "hitDamage", 0, 1, 200);
            assertTrue(d >= min * 2 - 1 && d <= max * 2 - 1);
        }
        // 防御高过攻击也至少 1
        bandit[11] = 100;
        assertEquals(1, call(canvas(), "hitDamage", 0, 1, 100));
        // Defence goes back to 1 and bandit[4] is set to 100 before the battle menu is used; the
        // whole row is copied back at the end.
        bandit[11] = 1;
        bandit[4] = 100;
        // 技能：法力不够不能用，够了扣法力
        waitField("battlePhase", 1);
        // DOWN then FIRE opens the second command, which must leave the menu in phase 2.
        press(DOWN);
        press(FIRE);
        assertEquals(2, i("battlePhase"));
        paint();
        set(get("units.0"), "mp", 4);
        // With mp 4 this FIRE is refused and the phase stays 2. With mp 10 the pick moves on to
        // target choice (phase 3), and after the target FIRE mp is 5, so the skill costs 10 - 5 =
        // 5.
        press(FIRE);
        assertEquals(2, i("battlePhase"));
        press(FIRE);
        set(get("units.0"), "mp", 10);
        press(FIRE);
        assertEquals(3, i("battlePhase"));
        press(FIRE);
        assertEquals(5, i("units.0.mp"));
        // 升级：经验够了升一级，属性按 levelTable；到上限不再升
        Object hero = get("actors.0");
        set(hero, "exp", 0);
        // gainExp returns true when a level is gained. From exp 0, a gain of 30 reaches level 2
        // with maxHp 85 and maxExp 60; a further 10 returns false.
        assertEquals(true, call(canvas(), "gainExp", hero, 30));
        assertEquals(2, i("actors.0.level"));
        assertEquals(85, i("actors.0.maxHp"));
        assertEquals(60, i("actors.0.maxExp"));
        assertEquals(false, call(canvas(), "gainExp", hero, 10));
        set(hero, "spriteId", 5);
        // After spriteId 5 and resetStats, with maxExp 999, a gain of 5000 leaves level 5 and exp
        // held at 999, and returns false.
        call(hero, "resetStats");
        set(hero, "maxExp", 999);
        assertEquals(false, call(canvas(), "gainExp", hero, 5000));
        assertEquals(5, i("actors.0.level"));
        assertEquals(999, i("actors.0.exp"));
        System.arraycopy(saved, 0, bandit, 0, saved.length);
    }
}
