/*
 * Checks the SMS purchase screen opened from menu page 5. send presses the left soft key and waits
 * until status leaves 4. restart builds a new SmsSender, so the sendCounts seen there were stored
 * in the record store. The paid test switches hn.SmsMessages.answerSent on, and in finally turns
 * it off and deletes the "other" store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 系统页打开短信购买画面；计费替身回答未付费；测试自己让它回答已发送时计数存进 RMS
 */
public class SmsTest extends GameDriver {
    @BeforeClass
    public static void startNewGame() {
        start();
        newGame();
    }

    static Object openSms() {
        waitField("state", 6);
        press(SOFT_LEFT);
        // LEFT from page 0 wraps to page 5; three DOWNs and FIRE open state 18.
        press(LEFT);
        assertEquals(5, i("menuState"));
        for (int n = 0; n < 3; n++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(18, i("state"));
        paint();
        return get("smsSender");
    }

    static void send(final Object sms) {
        press(SOFT_LEFT);
        waitFor("the send to end", new Check() {
            public boolean ok() {
                return (Integer) get(sms, "status") != 4;
            }
        });
        paint();
    }

    static Object restart() throws Exception {
        return gameClass("SmsSender").getConstructor(int.class, int.class, int.class).newInstance(240, 320, 2);
    }

    @Test
    public void unpaidSendShowsConfirmAndRecordsNothing() throws Exception {
        Object sms = openSms();
        // In the unpaid case the send ends with status 1 and no count. SOFT_LEFT sets mode 0,
        // SOFT_RIGHT returns to menu state 8, and a new sender still reads 0.
        assertEquals(10, get(sms, "mode"));
        press(DOWN);
        send(sms);
        assertEquals(1, get(sms, "status"));
        assertEquals(0, ((int[]) get(sms, "sendCounts"))[0]);
        press(SOFT_LEFT);
        assertEquals(0, get(sms, "mode"));
        press(SOFT_RIGHT);
        assertEquals(8, i("state"));
        assertEquals(0, ((int[]) get(restart(), "sendCounts"))[0]);
        press(SOFT_RIGHT);
    }

    @Test
    public void paidSendsAreCountedInRmsUntilTheThreshold() throws Exception {
        set(gameClass("hn.SmsMessages"), "answerSent", true);
        try {
            Object sms = openSms();
            send(sms);
            // The first paid send gives status 0, keeps mode 10, stores one count and leaves
            // hasQuota(1) true. The second send switches mode to 100 and stores 2, after which
            // hasQuota(1) is false.
            assertEquals(0, get(sms, "status"));
            assertEquals(10, get(sms, "mode"));
            assertEquals(1, ((int[]) get(restart(), "sendCounts"))[0]);
            assertTrue((Boolean) call(sms, "hasQuota", 1));
            send(sms);
            assertEquals(100, get(sms, "mode"));
            Object again = restart();
            assertEquals(2, ((int[]) get(again, "sendCounts"))[0]);
            assertFalse((Boolean) call(again, "hasQuota", 1));
            press(SOFT_LEFT);
            assertEquals(8, i("state"));
            press(SOFT_RIGHT);
        } finally {
            set(gameClass("hn.SmsMessages"), "answerSent", false);
            javax.microedition.rms.RecordStore.deleteRecordStore("other");
        }
    }
}
