/*
 * Exercises the in-game menu, its save and load slots, the equipment, item and settings pages, and
 * the title-screen help and about screens, all through key presses on one game started once.
 * openMenu is the shared entry point. Tests that set companionJoined, weapon slots or choiceIndex
 * put them back so the others start from the same party.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 游戏菜单，存档与读档，设置，帮助与关于
 */
public class MenuTest extends GameDriver {
    @BeforeClass
    public static void startNewGame() {
        start();
        newGame();
    }

    /** 从地图打开游戏菜单，换到第 tab 页 */
    static void openMenu(int tab) {
        // From state 6, SOFT_LEFT must open state 8 at page 0. Each RIGHT moves one page, so
        // menuState equals tab afterwards.
        waitField("state", 6);
        press(SOFT_LEFT);
        assertEquals(8, i("state"));
        for (int n = 0; n < tab; n++) {
            press(RIGHT);
        }
        assertEquals(tab, i("menuState"));
        paint();
    }

    @Test
    public void saveChangeAndLoadBringsTheSavedGameBack() {
        // On page 5, FIRE opens the slot screen in save mode (slotMode 0) and the next FIRE writes
        // slot 0. The following FIRE and the two SOFT_RIGHTs back out to the menu and then to the
        // map.
        openMenu(5);
        press(FIRE);
        assertEquals(1, i("state"));
        assertEquals(0, i("slotMode"));
        press(FIRE);
        assertEquals(1, i("slotFilled.0"));
        paint();
        press(FIRE);
        press(SOFT_RIGHT);
        assertEquals(8, i("state"));
        press(SOFT_RIGHT);
        // Snapshot taken after saving. Everything changed below (position by walking, money, the
        // useUp call, eventData.1[5]) must return to these values, and 0 for the event field,
        // after slot 0 is loaded.
        int x = i("actors.0.posX");
        int y = i("actors.0.posY");
        int money = i("money");
        int herbs = i("ownedItems.1.0");
        hold(DOWN, 600);
        assertTrue(i("actors.0.posY") > y);
        set(canvas(), "money", money + 500);
        call(canvas(), "useUp", 0);
        ((short[]) get("eventData.1"))[5] = 4;
        openMenu(5);
        // DOWN selects loading (slotMode 1); FIRE on slot 0 loads it and returns to state 6.
        press(DOWN);
        press(FIRE);
        assertEquals(1, i("slotMode"));
        press(FIRE);
        waitField("state", 6);
        assertEquals(x, i("actors.0.posX"));
        assertEquals(y, i("actors.0.posY"));
        assertEquals(money, i("money"));
        assertEquals(herbs, i("ownedItems.1.0"));
        assertEquals(0, i("eventData.1.5"));
    }

    @Test
    public void equippingTheSwordRaisesTheAttack() {
        waitField("state", 6);
        // Adds one of item 2. allyCount is forced to 1 before the base attack is read.
        call(canvas(), "gainItem", 2, 1);
        press(FIRE);
        set(canvas(), "allyCount", 1);
        // Equipping stores item id 2 in weaponSlot[0][0] and 15 in weaponSlot[1][0]. statOf(0,1)
        // then becomes attack*15/10 with integer division, so 13 becomes 19. A second FIRE takes
        // the item off again (-1).
        int attack = (Integer) call(canvas(), "statOf", 0, 1);
        openMenu(1);
        press(FIRE);
        assertEquals(2, i("weaponSlot.0.0"));
        assertEquals(15, i("weaponSlot.1.0"));
        paint();
        assertEquals(attack * 15 / 10, call(canvas(), "statOf", 0, 1));
        press(FIRE);
        assertEquals(-1, i("weaponSlot.0.0"));
        press(SOFT_RIGHT);
    }

    @Test
    public void oneSwordIsWornByOneMemberOnly() {
        waitField("state", 6);
        call(canvas(), "gainItem", 2, 1);
        press(FIRE);
        // Finds the bag slot holding item 2 and sets its count to 1, whatever earlier tests added.
        // The loop needs item 2 to be present, which the gainItem above ensures.
        int[][] bag = (int[][]) get("ownedItems");
        int k = 0;
        while (bag[0][k] != 2) {
            k++;
        }
        bag[1][k] = 1;
        set(canvas(), "companionJoined", 1);
        openMenu(1);
        press(FIRE);
        assertEquals(2, i("weaponSlot.0.0"));
        // LEFT, DOWN, RIGHT reach the second member's slot. With the single sword already worn by
        // member 0, FIRE leaves weaponSlot[0][1] at -1.
        press(LEFT);
        press(DOWN);
        press(RIGHT);
        press(FIRE);
        assertEquals(-1, i("weaponSlot.0.1"));
        // 穿着的剑也卖不掉
        set(canvas(), "choiceIndex", 1);
        set(canvas(), "gridCursor", k);
        // The shop opens in sell mode (choiceIndex 1) with the cursor on the sword's bag slot.
        // shopKey(5) must change neither money nor the count.
        call(canvas(), "showShop");
        int money = i("money");
        call(canvas(), "shopKey", 5);
        assertEquals(money, i("money"));
        assertEquals(1, i("ownedItems.1." + k));
        // After this FIRE, sell mode, the worn sword and the companion are reset before the menu
        // is closed.
        press(FIRE);
        set(canvas(), "choiceIndex", 0);
        ((int[]) get("weaponSlot.0"))[0] = -1;
        set(canvas(), "companionJoined", 0);
        press(SOFT_RIGHT);
    }

    @Test
    public void itemUsedOnTheSecondMember() {
        waitField("state", 6);
        set(canvas(), "companionJoined", 1);
        set(get("actors.1"), "hp", 1);
        // The companion has joined with 1 hp. On page 3, FIRE on the first item opens the target
        // picker and DOWN picks the second member. The herb takes hp from 1 to 41 and uses up one
        // herb.
        openMenu(3);
        int herbs = i("ownedItems.1.0");
        press(FIRE);
        assertTrue(b("targetPickOpen"));
        paint();
        press(DOWN);
        press(FIRE);
        assertFalse(b("targetPickOpen"));
        assertEquals(41, i("actors.1.hp"));
        assertEquals(herbs - 1, i("ownedItems.1.0"));
        press(SOFT_RIGHT);
        set(canvas(), "companionJoined", 0);
    }

    @Test
    public void volumeKeptAcrossARestartAndHelpTabsSwitch() throws Exception {
        waitField("state", 6);
        // Page 5, two DOWNs and FIRE open settings (state 2); each RIGHT raises volume by 5.
        openMenu(5);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(2, i("state"));
        int volume = i("volume");
        press(RIGHT);
        assertEquals(volume + 5, i("volume"));
        paint();
        press(SOFT_RIGHT);
        assertEquals(8, i("state"));
        // 重新启动游戏画面：音量从 RMS 读回
        Object again = gameClass("GameCanvas").getConstructor(gameClass("XConnection")).newInstance(get("midlet"));
        set(again, "running", false);
        // A second GameCanvas built on the same midlet reads the volume when constructed. running
        // is cleared on it at once, and it must already see the raised value.
        assertEquals(volume + 5, get(again, "volume"));
        // 回到标题，看帮助
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(0, i("state"));
        // From the menu, two DOWNs and FIRE reach the title (state 0); three RIGHTs reach item 3,
        // which opens help (state 4).
        for (int n = 0; n < 3; n++) {
            press(RIGHT);
        }
        assertEquals(3, i("titleItem"));
        press(FIRE);
        assertEquals(4, i("state"));
        paint();
        // Help tabs wrap: from tab 1, two LEFTs go through 0 to 2.
        press(RIGHT);
        assertEquals(1, i("tabIndex"));
        press(LEFT);
        press(LEFT);
        assertEquals(2, i("tabIndex"));
        press(SOFT_RIGHT);
        assertEquals(0, i("state"));
        // The next title item opens state 3. Three LEFTs then go from item 4 back to item 1, which
        // opens the slot screen (state 1), and FIRE there returns to state 6.
        press(RIGHT);
        press(FIRE);
        assertEquals(3, i("state"));
        paint();
        press(SOFT_RIGHT);
        // 回到游戏
        press(LEFT);
        press(LEFT);
        press(LEFT);
        press(FIRE);
        assertEquals(1, i("state"));
        press(FIRE);
        waitField("state", 6);
    }
}
