/*
 * Loads tables 0 and 1 of /test/tables.dat through XConnection.loadShortTable and compares every
 * value. Table 0 has rows of different lengths, one of them empty; table 1 has equal rows. start
 * runs first because callStatic finds the class through the running canvas.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * XConnection.loadShortTable 读出不等长与等长的表
 */
public class TableTest extends GameDriver {
    @Test
    public void raggedAndFixedTablesLoadEveryValue() {
        start();
        Class[] types = {String.class, int.class};
        short[][] ragged = (short[][]) callStatic("XConnection", "loadShortTable", types, new Object[] {"/test/tables.dat", 0});
        assertArrayEquals(new short[][] {{1, 2, 3}, {}, {-200, 300}, {7}}, ragged);
        short[][] fixed = (short[][]) callStatic("XConnection", "loadShortTable", types, new Object[] {"/test/tables.dat", 1});
        assertArrayEquals(new short[][] {{1, 2, 3, 4}, {5, 5, 5, 5}, {-1000, 0, 1000, 127}}, fixed);
    }
}
