/*
 * Solves and fails the three map-1 mechanisms through their puzzles: the lock dial, the piece
 * board and the sliding pipes. openPuzzle puts the hero below mechanism n, opens it and checks the
 * puzzle state. keys and pipeKeys turn digit strings into presses, and closeMessage checks the
 * result text and waits until the puzzle is left. Each success sets the mechanism's actionId to 1
 * and gives a reward. reset clears field 5 of the event row and the action so the same mechanism
 * can be tried again; event rows 6, 7 and 8 go with mechanisms 1, 2 and 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 后山的三处机关：数阵、符图、水路；解开、失败、重来与离开
 */
public class PuzzleTest extends GameDriver {
    @BeforeClass
    public static void startNewGame() {
        start();
        newGame();
        press(POUND);
    }

    /** 站到第 n 个机关(地图 1 的角色 n+1)下面，按确认键打开谜题 */
    static Object openPuzzle(int n) {
        waitField("state", 6);
        // Mechanism n stands at x = 4 + 6n on map 1, which is 10, 16 and 22 for n = 1..3, with the
        // hero at row 6 beneath it.
        call(canvas(), "loadMap", 1, 4 + 6 * n, 6, 0);
        sleep(300);
        press(FIRE);
        assertEquals(17, i("state"));
        assertEquals(6, i("returnState"));
        paint();
        return get("mapActors." + (n + 1));
    }

    /** 按一串游戏键：1上 2下 3左 4右 5确认 */
    static void keys(String seq) {
        // The digit is the index, so '1'..'5' send UP, DOWN, LEFT, RIGHT and FIRE, and '0' sends
        // code 0. Spaces are only for grouping and are removed; any other character falls outside
        // the array and throws.
        int[] codes = {0, UP, DOWN, LEFT, RIGHT, FIRE};
        for (char c : seq.replace(" ", "").toCharArray()) {
            press(codes[c - '0']);
        }
    }

    /** 水路：管子滑动、水流动时不接受按键，每推一下之前等它们停下 */
    static void pipeKeys(String seq) {
        // Spaces are not removed and there is no FIRE, so the string may hold only digits 0-4.
        int[] codes = {0, UP, DOWN, LEFT, RIGHT};
        for (char c : seq.toCharArray()) {
            waitFor("the pipes to settle", new Check() {
                public boolean ok() {
                    // The board has settled when both offsets are 0 and no redraw is pending; 300
                    // ms more pass before the next key.
                    Object pipes = get("puzzleBoard2");
                    return (Integer) get(pipes, "offsetX") == 0 && (Integer) get(pipes, "offsetY") == 0
                            && !(Boolean) get(pipes, "needsRedraw");
                }
            });
            sleep(300);
            press(codes[c - '0']);
        }
    }

    /** 关掉消息，离开谜题 */
    static void closeMessage(String text) {
        waitFor("the message", new Check() {
            public boolean ok() {
                // messagePages becomes non-null when the result message shows. Only the first
                // page's text is compared, and after FIRE the state must leave 17.
                return get("messagePages") != null;
            }
        });
        assertEquals(text, get("messagePages.0.text"));
        paint();
        press(FIRE);
        waitFor("leaving the puzzle", new Check() {
            public boolean ok() {
                return i("state") != 17;
            }
        });
    }

    /** 背包里物品 id 的数量 */
    static int count(int id) {
        // Row 0 of ownedItems holds item ids and row 1 the matching counts; an id not in the bag
        // gives 0.
        int[][] bag = (int[][]) get("ownedItems");
        for (int i = 0; i < bag[0].length; i++) {
            if (bag[0][i] == id) {
                return bag[1][i];
            }
        }
        return 0;
    }

    static void reset(Object mechanism, int event) {
        ((short[]) get("eventData." + event))[5] = 0;
        call(mechanism, "setAction", 0);
    }

    @Test
    public void lockDialSolvedFailedRestartedAndLeft() {
        // SOFT_RIGHT leaves to the map at once. FIRE reopens the puzzle, the first 5 goes to the
        // dial, and SOFT_LEFT must replace lockDial with a new object.
        Object mechanism = openPuzzle(1);
        // 右软键离开，左软键重来
        press(SOFT_RIGHT);
        assertEquals(6, i("state"));
        press(FIRE);
        keys("5");
        Object dial = get("lockDial");
        press(SOFT_LEFT);
        assertTrue(dial != get("lockDial"));
        // This sequence solves the dial. After the message the mechanism opens (actionId 1), a
        // talk follows (state 9), and its FIRE gives one of item 2.
        keys("5 5 5 2 5 5 4 2 5 5 2 5 5 4 5 5 5");
        assertTrue(b("lockDial.solved"));
        closeMessage("成功开启机关");
        assertEquals(1, get(mechanism, "actionId"));
        assertEquals(9, i("state"));
        waitField("dialogSlide", 0);
        press(FIRE);
        assertEquals(1, count(2));
        press(FIRE);
        // 三边之和不等：gameFlags >= 0 时被强行打开，宝物损毁
        reset(mechanism, 6);
        press(FIRE);
        // Twelve FIREs with no moves produce a failure. With gameFlags 0 the mechanism still opens
        // and eventData 6[5] becomes 1, but no second item 2 is added.
        keys("555555555555");
        assertTrue(b("lockDial.failed"));
        closeMessage("机关损坏，/被强制打开。");
        assertEquals(1, get(mechanism, "actionId"));
        assertEquals(1, i("eventData.6.5"));
        assertEquals(1, count(2));
        // gameFlags < 0：保持关闭
        reset(mechanism, 6);
        set(gameClass("GameCanvas"), "gameFlags", -1);
        press(FIRE);
        keys("555555555555");
        closeMessage("开启机关失败");
        set(gameClass("GameCanvas"), "gameFlags", 0);
        assertEquals(0, get(mechanism, "actionId"));
        assertEquals(0, i("eventData.6.5"));
    }

    @Test
    public void puzzleBoardPlacementBranches() throws Exception {
        Object mechanism = openPuzzle(2);
        // 不在左上角的棋盘：同样的按键放下同样的元件
        short[][] table = (short[][]) callStatic("XConnection", "loadShortTable", new Class[] {String.class, int.class},
                new Object[] {"/puzzle/board.dat", 5});
        // Row 0 of table 5 in board.dat and the "board" sheet build a second board at 20,30 that
        // replaces the canvas's puzzleBoard. The same keys as on the normal board must still place
        // piece 0, taking its count to 0. Index 0 of the declared constructors is used, which
        // picks the intended one only while PuzzleBoard declares a single constructor.
        java.lang.reflect.Constructor make = gameClass("PuzzleBoard").getDeclaredConstructors()[0];
        make.setAccessible(true);
        Object board = make.newInstance(call(canvas(), "loadSheet", "board"), table[0], 20, 30, canvas());
        set(canvas(), "puzzleBoard", board);
        keys("5 4 4 4 4 2 2 5");
        assertEquals(0, ((short[]) get(board, "pieceCounts"))[0]);
        // SOFT_LEFT restarts with a fresh board, so puzzleBoard is read again before the next
        // check.
        press(SOFT_LEFT);
        board = get("puzzleBoard");
        // 光标在空白处按确认：什么也不放
        keys("2 2 2 2 5");
        // FIRE over an empty spot leaves piece 0 at its starting count of 1.
        assertEquals(1, ((short[]) get(board, "pieceCounts"))[0]);
        press(SOFT_LEFT);
        board = get("puzzleBoard");
        // 选元件 0 放到亮点上，再把元件 1 放到枢纽的特殊点：开启
        keys("5 4 4 4 4 2 2 5");
        assertEquals(0, ((short[]) get(board, "pieceCounts"))[0]);
        assertFalse(b("puzzleBoard.switchedOn"));
        // "1 1 5" picks piece 1 and "2 2 4 4 5" puts it on the hub; switchedOn turns true after
        // this second placement, and the reward is one of item 3.
        keys("1 1 5 2 2 4 4 5");
        assertTrue(b("puzzleBoard.switchedOn"));
        closeMessage("成功开启机关");
        assertEquals(1, get(mechanism, "actionId"));
        waitField("dialogSlide", 0);
        press(FIRE);
        assertEquals(1, count(3));
        press(FIRE);
        // 元件用完还没开启：失败
        reset(mechanism, 7);
        press(FIRE);
        // Places every piece without switching on, so allPlaced is true and the failure message
        // follows; eventData 7[5] ends at 1.
        keys("5 4444 222222 5 111111 5 22222222 5");
        assertTrue(b("puzzleBoard.allPlaced"));
        closeMessage("机关损坏，/被强制打开。");
        assertEquals(1, i("eventData.7.5"));
    }

    @Test
    public void pipesSolvedAndFailedWhenMovesRunOut() {
        Object mechanism = openPuzzle(3);
        int money = i("money");
        // Three presses solve the pipes with moveCount ending at 2; the talk after success adds
        // 100 money.
        pipeKeys("231");
        waitField("puzzleBoard2.solved", Boolean.TRUE);
        assertEquals(2, get(get("puzzleBoard2"), "moveCount"));
        closeMessage("成功开启机关");
        assertEquals(1, get(mechanism, "actionId"));
        waitField("dialogSlide", 0);
        press(FIRE);
        assertEquals(money + 100, i("money"));
        press(FIRE);
        reset(mechanism, 8);
        press(FIRE);
        // This sequence runs out of moves without solving. puzzleBoard2 is still set while the
        // failure message shows, failed is true, and money stays at the amount after the first
        // success.
        pipeKeys("21212");
        assertNotNull(get("puzzleBoard2"));
        closeMessage("机关损坏，/被强制打开。");
        assertTrue(b("puzzleBoard2.failed"));
        assertEquals(money + 100, i("money"));
    }
}
