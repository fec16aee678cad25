/*
 * Exercises map interactions on one started game: NPC talk with choices, an event object that
 * gives its item once, a statue that counts eight kowtows, a tablet narration, a sign shown only
 * on its own map, and a mechanism with no puzzle. faceActor puts the hero 14 pixels below a map
 * actor, fire waits for the slide-in before pressing, and closePopup checks that a message is open
 * and that FIRE closes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 人物故事与选择，事件物件，磕头石像，只在本地图出现的物件，消息框，旁白
 */
public class TalkTest extends GameDriver {
    @BeforeClass
    public static void startNewGame() {
        start();
        newGame();
    }

    /** 主角站到地图角色 n 的正下方，朝上 */
    static Object faceActor(int n) {
        Object actor = get("mapActors." + n);
        Object hero = get("actors.0");
        set(hero, "posX", get(actor, "posX"));
        set(hero, "posY", (Integer) get(actor, "posY") + 14);
        call(hero, "setAction", 0);
        sleep(300);
        return actor;
    }

    /** 等对话滑入结束再按确认键 */
    static void fire() {
        waitField("dialogSlide", 0);
        press(FIRE);
    }

    static void closePopup() {
        assertNotNull(get("messagePages"));
        paint();
        press(FIRE);
        assertNull(get("messagePages"));
    }

    @Test
    public void npcStoryChoiceDecidesWhetherMuXiuluoJoins() {
        faceActor(3);
        press(FIRE);
        assertEquals(9, i("state"));
        // The first page has speaker code 'b' and dialogMode 0. One FIRE brings mode 5 with a
        // choice, and picking item 1 ends the talk without the companion joining.
        assertEquals('b', ((char[][]) get("speakerCodes"))[0][0]);
        assertEquals(0, i("dialogMode"));
        paint();
        fire();
        assertEquals(5, i("dialogMode"));
        paint();
        press(RIGHT);
        assertEquals(1, i("choiceIndex"));
        fire();
        assertTrue(b("choiceMade"));
        fire();
        assertEquals(6, i("state"));
        assertEquals(0, i("companionJoined"));
        // 第二次选第一项：木修罗入队，地图上的他消失
        press(FIRE);
        fire();
        // From item 0, LEFT wraps to 2 and RIGHT wraps back to 0, so the choices are 0..2. Picking
        // 0 adds the companion and hides map actor 3.
        press(LEFT);
        assertEquals(2, i("choiceIndex"));
        press(RIGHT);
        assertEquals(0, i("choiceIndex"));
        fire();
        fire();
        assertEquals(1, i("companionJoined"));
        closePopup();
        sleep(200);
        assertFalse(b("mapActors.3.visible"));
    }

    @Test
    public void eventObjectGivesItsItemOnce() {
        faceActor(4);
        press(FIRE);
        assertEquals(9, i("state"));
        fire();
        // The first use sets event 1's field 5 to 1 and brings herbs to 5 with a message. The
        // second use only moves the field to 2, with no item and no message.
        assertEquals(1, i("eventData.1.5"));
        assertEquals(5, i("ownedItems.1.0"));
        closePopup();
        press(FIRE);
        fire();
        assertEquals(2, i("eventData.1.5"));
        assertEquals(5, i("ownedItems.1.0"));
        assertNull(get("messagePages"));
    }

    @Test
    public void kowtowStatueCountsEightThenGoes() {
        faceActor(7);
        assertTrue(b("facingStatue"));
        // 磕头时不能走开
        hold(DOWN, 300);
        // The 300 ms hold of DOWN before this leaves facingStatue set, so the hero cannot walk
        // away while kowtowing.
        assertTrue(b("facingStatue"));
        // Each of the eight FIREs rewrites story 10 in place with the count n and raises event
        // 23's field 5 to n+1. The ninth FIRE restores the text from GameStrings, clears
        // facingStatue and puts three of item 1 in bag slot 1; the statue is then hidden and
        // walking works again.
        for (int n = 0; n < 8; n++) {
            press(FIRE);
            assertEquals(9, i("state"));
            assertTrue(((String) get("stories.10")).indexOf("磕了#" + n + "#个头") > 0);
            fire();
            assertEquals(n + 1, i("eventData.23.5"));
        }
        press(FIRE);
        assertFalse(b("facingStatue"));
        assertEquals(GameStrings_text10(), get("stories.10"));
        fire();
        assertEquals(6, i("state"));
        assertEquals(1, i("ownedItems.0.1"));
        assertEquals(3, i("ownedItems.1.1"));
        closePopup();
        sleep(200);
        assertFalse(b("mapActors.7.visible"));
        // 得了赏赐之后还能走
        int y = i("actors.0.posY");
        hold(DOWN, 300);
        assertTrue(i("actors.0.posY") > y);
    }

    static String GameStrings_text10() {
        // Reads the static stories array of GameStrings through a Class target, as the unmodified
        // text.
        return ((String[]) readField(gameClass("GameStrings"), "stories"))[10];
    }

    @Test
    public void tabletNarrationScrollsAndSignShowsOnlyOnItsMap() {
        faceActor(5);
        press(FIRE);
        assertTrue(b("pagedNarration"));
        paint();
        // DOWN lowers pageY and UP brings it back to its first value; FIRE closes the narration.
        int top = i("pageY");
        press(DOWN);
        assertTrue(i("pageY") < top);
        press(UP);
        assertEquals(top, i("pageY"));
        press(FIRE);
        assertFalse(b("pagedNarration"));
        // Map actor 8 is visible while its groupId is 0 and hidden within 300 ms once it is 1;
        // groupId is then set back to 0.
        assertTrue(b("mapActors.8.visible"));
        set(get("mapActors.8"), "groupId", 1);
        sleep(300);
        assertFalse(b("mapActors.8.visible"));
        set(get("mapActors.8"), "groupId", 0);
    }

    @Test
    public void mechanismWithoutPuzzleOpensOnce() {
        Object mech = faceActor(9);
        press(FIRE);
        // The first FIRE sets actionId to 1, and the talk after it gives 50 money. A second FIRE
        // goes straight back to state 6 with no more money.
        assertEquals(1, i("mapActors.9.actionId"));
        fire();
        assertEquals(50, i("money"));
        closePopup();
        press(FIRE);
        assertEquals(6, i("state"));
        assertEquals(50, i("money"));
        assertEquals(1, ((Integer) get(mech, "actionId")).intValue());
    }
}
