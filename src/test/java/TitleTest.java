import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 标志 -> 封面 -> 标题菜单 -> 退出提示 -> 否 -> 退出提示 -> 是 -> 退出
 */
public class TitleTest extends GameDriver {
    @Test
    public void logosCoverMenuExitPromptAndQuit() {
        final Object game = start();
        assertEquals(0, i("state"));
        assertTrue(b("firstLogo"));
        waitField("companyPhase", Boolean.TRUE);
        waitField("introPhase", Boolean.TRUE);
        waitField("coverShown", Boolean.TRUE);
        press(FIRE);
        assertTrue(b("titleMenu"));
        assertFalse(b("coverShown"));
        assertEquals(0, i("titleItem"));
        // LEFT from the first item wraps round to item 5, the entry that opens the exit prompt.
        press(LEFT);
        assertEquals(5, i("titleItem"));
        press(FIRE);
        assertTrue(b("exitPrompt"));
        // SOFT_RIGHT answers no and returns to the menu; SOFT_LEFT below answers yes.
        press(SOFT_RIGHT);
        assertFalse(b("exitPrompt"));
        assertTrue(b("titleMenu"));
        press(FIRE);
        assertTrue(b("exitPrompt"));
        press(SOFT_LEFT);
        // Quitting counts only once the game is off the display and its running flag is false.
        waitFor("the MIDlet to quit", new Check() {
            public boolean ok() {
                return display().getCurrent() != game && !b(game, "running");
            }
        });
    }

    static boolean b(Object o, String name) {
        return ((Boolean) get(o, name)).booleanValue();
    }
}
