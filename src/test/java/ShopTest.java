/*
 * Opens the stall's shop by standing below map actor 6 and talking, then checks a refused
 * purchase, two purchases and two sales on a freshly started game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * 货摊的事件打开商店；买，钱不够买不成，卖
 */
public class ShopTest extends GameDriver {
    @Test
    public void buyRefusedBuyAndSell() {
        start();
        newGame();
        Object stall = get("mapActors.6");
        Object hero = get("actors.0");
        set(hero, "posX", get(stall, "posX"));
        set(hero, "posY", (Integer) get(stall, "posY") + 14);
        call(hero, "setAction", 0);
        sleep(300);
        press(FIRE);
        waitField("dialogSlide", 0);
        press(FIRE);
        // The new game has 0 money and 3 herbs in bag slot 0, so the first buy shows the shortage
        // message and changes nothing.
        assertEquals(13, i("state"));
        assertEquals(11, i("shopType"));
        paint();
        // 没钱：买不成
        press(FIRE);
        assertEquals("金钱不足", get("messagePages.0.text"));
        press(FIRE);
        assertEquals(0, i("money"));
        assertEquals(3, i("ownedItems.1.0"));
        // 买一个止血草，一个回气丹
        set(canvas(), "money", 100);
        // Each buy takes two FIREs. A herb costs 20 (100 to 80), and the second item costs 30 (80
        // to 50) and enters bag slot 1 with id 1.
        press(FIRE);
        press(FIRE);
        assertEquals(80, i("money"));
        assertEquals(4, i("ownedItems.1.0"));
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals(50, i("money"));
        assertEquals(1, i("ownedItems.0.1"));
        // 卖：回气丹卖完就不在背包里了
        press(SOFT_LEFT);
        // SOFT_LEFT switches to selling (choiceIndex 1). Selling the only second item gives 15 (50
        // to 65) and removes its slot, leaving one entry in ownedItems.0 and shopItems.0. A herb
        // then sells for 10 (65 to 75) and leaves no message open.
        assertEquals(1, i("choiceIndex"));
        paint();
        press(RIGHT);
        press(FIRE);
        assertEquals(65, i("money"));
        assertEquals(1, ((int[]) get("ownedItems.0")).length);
        assertEquals(1, ((int[]) get("shopItems.0")).length);
        press(FIRE);
        assertEquals(75, i("money"));
        assertEquals(3, i("ownedItems.1.0"));
        assertNull(get("messagePages"));
        press(SOFT_RIGHT);
        assertEquals(6, i("state"));
    }
}
