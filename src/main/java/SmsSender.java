/*
 * Tracks how many SMS messages have been sent for each of seven items and drives a small
 * confirm-and-send screen around those counts. The counts are read from the record store "other"
 * at construction. After settings.check returns 0 on a worker thread, run increments the count and
 * writes it back, and for some items onAction writes it back as zero when the finished screen is
 * acknowledged. select, onAction and run move the screen between modes 0, 10 and 100 and set
 * status, with 4 meaning a check is running. paint and canClose only read mode and status to
 * decide what to draw and whether the screen may close.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class SmsSender implements Runnable {
    /**
     * Result of the last settings.check(); it is 4 while a worker thread is running that check,
     * and -1 after the user backs out of a non-zero result.
     */
    int status;
    /**
     * Per-item counts indexed by the zero-based selected value, loaded from the record store in
     * the constructor and incremented in place by run.
     */
    public int[] sendCounts;
    /**
     * Only the length of this array (7) is read in this class: it sizes every count array and
     * bounds select.
     */
    public String[] lengths = {"4", "2", "2", "2", "6", "2", "2"};
    /**
     * Screen state read by paint, onAction and canClose: 0 shows the popup with order/back labels,
     * 10 shows the popup or a wait/confirm text depending on status, and 100 shows the done text.
     */
    int mode;
    int selected;
    /**
     * Scrolling text built from settings.prefix, a sent/remaining sentence and settings.suffix; it
     * stays null until select or run builds one.
     */
    ScrollText popup;
    int screenWidth;
    int screenHeight;
    private int level;
    /**
     * Copied once after settings.setLevel in the constructor, so later changes to
     * settings.threshold are not seen here.
     */
    private int threshold = 0;
    hn.SmsMessages settings = new hn.SmsMessages();

    public final void setLevel(int level) {
        this.level = level;
    }

    public final int getLevel() {
        return this.level;
    }

    public SmsSender(int width, int height, int level) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.settings.setLevel(level);
        // The threshold is read only after settings.setLevel(level), so it is whatever settings
        // holds once that call returns.
        this.threshold = this.settings.threshold;

        // An anonymous record-store helper loads the saved counts; only the array it returns is
        // kept, and the helper object is discarded.
        this.sendCounts = new Object() {

            private final SmsSender owner = SmsSender.this;
            RecordStore store = null;

            // Opens the store, creating it if absent, and reports whether it holds no records; it
            // closes the store on both paths so that every open is matched by a close. If the open
            // throws, the result is false and load goes on to try the store again.
            public final boolean isEmpty() {
                try {
                    this.store = RecordStore.openRecordStore("other",
                        true);
                    if (this.store.getNumRecords() == 0) {
                        this.store.closeRecordStore();
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.store.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            // Does a read-modify-write of one entry: the whole array is reloaded from the store so
            // that the other entries keep their saved values, then one record holding all counts
            // replaces the newest one.
            public final void save(int index, int value) {
                int[] counts = this.load();
                counts[index] = value;
                try {
                    this.store = RecordStore.openRecordStore("other", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Record IDs start at 1 and grow by one per add, and only an ID of 2 or more
                    // is deleted. The first save adds ID 1; the second sees nextID 2, deletes
                    // nothing and adds ID 2; the third deletes 2 and adds 3. Record 1 is therefore
                    // kept, and load always reads the newest record.
                    if (this.store.getNextRecordID() > 2) {
                        this.store.deleteRecord(this.store.getNextRecordID() - 1);
                    }
                } catch (Exception e) {}
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    // Each count is written as a 4-byte big-endian int, so seven counts make a
                    // 28-byte record in the order load reads them back.
                    for (int i = 0; i < counts.length; i++) {
                        dos.writeInt(counts[i]);
                    }
                } catch (IOException e) {}
                byte[] data = baos.toByteArray();
                try {
                    baos.close();
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // A failed add is only printed, so the stored counts stay as before while the
                    // caller's array already holds the new value.
                    this.store.addRecord(data, 0, data.length);
                    this.store.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Returns a fresh array of zeros, one per entry of lengths, when the store has no
            // records; otherwise it decodes the newest record into that array.
            public final int[] load() {
                int[] counts = new int[this.owner.lengths.length];
                if (this.isEmpty()) {
                    return counts;
                }
                try {
                    this.store = RecordStore.openRecordStore("other",
                        true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // A nextID of 2 or more means at least one record has been added, and the
                    // newest one has ID nextID - 1.
                    if (this.store.getNextRecordID() >= 2) {
                        byte[] data = this.store.getRecord(this.store.getNextRecordID()
                            - 1);
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream dis = new DataInputStream(bais);
                        try {
                            // A record shorter than 28 bytes ends in an EOFException, which leaves
                            // the entries already read in place and the rest at 0.
                            for (int i = 0; i < counts.length; i++) {
                                counts[i] = dis.readInt();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            dis.close();
                            bais.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {}
                try {
                    this.store.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return counts;
            }
        }.load();
        System.out.println("id == " + level);
    }

    /**
     * Takes a one-based item number and returns true while its in-memory count is below threshold;
     * with threshold 3, counts 0, 1 and 2 give true and 3 gives false.
     */
    public final boolean hasQuota(int index) {
        System.out.println(this.sendCounts[index - 1]);
        if (this.sendCounts[index - 1] < this.threshold) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the thread that onAction starts after setting status to 4. The check's result
     * replaces that 4, so paint drops the wait text and onAction and canClose accept input again.
     */
    public final void run() {
        this.status = this.settings.check();
        // Only a zero result counts as a send; any other value leaves mode at 10, so paint shows
        // settings.confirmText with OK and Cancel labels.
        if (this.status == 0) {
            // counts is the same array as sendCounts, so the increment changes the value that
            // select and hasQuota read before it is saved.
            final int[] counts = this.sendCounts;
            counts[this.selected]++;
            // A fresh copy of the record-store helper persists the new count; its save reloads the
            // stored array and changes only the selected entry.
            new Object() {

                private final SmsSender owner = SmsSender.this;
                RecordStore store = null;

                public final boolean isEmpty() {
                    try {
                        this.store = RecordStore.openRecordStore("other",
                            true);
                        if (this.store.getNumRecords() == 0) {
                            this.store.closeRecordStore();
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        this.store.closeRecordStore();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                public final void save(int index, int value) {
                    int[] counts = this.load();
                    counts[index] = value;
                    try {
                        this.store = RecordStore.openRecordStore("other", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (this.store.getNextRecordID() > 2) {
                            this.store.deleteRecord(this.store.getNextRecordID() - 1);
                        }
                    } catch (Exception e) {}
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        for (int i = 0; i < counts.length; i++) {
                            dos.writeInt(counts[i]);
                        }
                    } catch (IOException e) {}
                    byte[] data = baos.toByteArray();
                    try {
                        baos.close();
                        dos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        this.store.addRecord(data, 0, data.length);
                        this.store.closeRecordStore();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public final int[] load() {
                    int[] counts = new int[this.owner.lengths.length];
                    if (this.isEmpty()) {
                        return counts;
                    }
                    try {
                        this.store = RecordStore.openRecordStore("other",
                            true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (this.store.getNextRecordID() >= 2) {
                            byte[] data = this.store.getRecord(this.store.getNextRecordID()
                                - 1);
                            ByteArrayInputStream bais = new ByteArrayInputStream(data);
                            DataInputStream dis = new DataInputStream(bais);
                            try {
                                for (int i = 0; i < counts.length; i++) {
                                    counts[i] = dis.readInt();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                dis.close();
                                bais.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {}
                    try {
                        this.store.closeRecordStore();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return counts;
                }
            }.save(this.selected, counts[this.selected]);
            // With threshold 3 and a new count of 2, one send remains and the progress popup is
            // rebuilt; a new count of 3 leaves 0 and switches to the done screen.
            if (this.threshold - counts[this.selected] > 0) {
                this.mode = 10;
                // The sentence reads "N messages sent, M still to send", with ^ between it and the
                // prefix and suffix; the ^ characters are passed to ScrollText unchanged.
                String msg = this.settings.prefix + "^" + 
                    "已经发送" + counts[this.selected] + "条短信，"
                               + "还需发送" + (this.threshold - counts[this.selected])
                               + "条短信。^" + this.settings.suffix;
                // The popup is 30 pixels smaller than the screen in each direction.
                this.popup = new ScrollText(this.screenWidth - 30,
                                            this.screenHeight - 30, msg);
            } else {
                this.mode = 100;
            }
        }
    }

    /**
     * Takes a one-based item number no larger than lengths.length, ignoring larger values. It
     * shows the progress popup while the count is below threshold and the done screen otherwise.
     */
    public final void select(int index) {
        if (index > this.lengths.length) {
            return;
        }
        this.selected = index - 1;
        // This branch builds the same popup as the next one, but it is taken even when threshold
        // is 0 or less, so an item with no sends always shows the progress text, with remaining =
        // threshold - 0.
        if (this.sendCounts[this.selected] == 0) {
            this.mode = 10;
            this.popup = new ScrollText(this.screenWidth - 30,
                                        this.screenHeight - 30, this.settings.prefix
                                        + "^" + "已经发送"
                                        + this.sendCounts[this.selected]
                                        + "条短信，还需发送"
                                        + (this.threshold
                                           - this.sendCounts[this.selected])
                                        + "条短信。^" + this.settings.suffix);
        } else if (this.sendCounts[this.selected] < this.threshold) {
            this.mode = 10;
            this.popup = new ScrollText(this.screenWidth - 30,
                                        this.screenHeight - 30, this.settings.prefix
                                        + "^" + "已经发送"
                                        + this.sendCounts[this.selected]
                                        + "条短信，还需发送"
                                        + (this.threshold
                                           - this.sendCounts[this.selected])
                                        + "条短信。^" + this.settings.suffix);
        } else if (this.sendCounts[this.selected] >= this.threshold) {
            // Reached only when the count has reached threshold; with threshold 3 and count 3, the
            // screen goes straight to mode 100.
            this.mode = 100;
        }
    }

    public final void paint(Graphics g) {
        // 16777215 is 0xFFFFFF, white; the fill starts 10 pixels above the top and ends 10 pixels
        // past the bottom, covering the whole screen.
        g.setColor(16777215);
        g.fillRect(0, -10, this.screenWidth, this.screenHeight + 20);
        g.setColor(0);
        String text = null;
        int textHeight = 0;
        if (this.mode == 0) {
            this.popup.draw(g, 15);
            // Anchor 33 is Graphics.BOTTOM | HCENTER, so each soft-key label is centred 15 pixels
            // in from its side edge and rests on the bottom edge.
            g.drawString("点播", 15, this.screenHeight, 33);
            g.drawString("返回", this.screenWidth - 15, this.screenHeight, 33);
        } else if (this.mode == 10) {
            if (this.status == 0) {
                this.popup.draw(g, 15);
                g.drawString("点播", 15, this.screenHeight, 33);
                g.drawString("返回", this.screenWidth - 15, this.screenHeight, 33);
            } else if (this.status == 4) {
                // Status 4 means run has not returned yet, so only a "sending, please wait" text
                // is shown, with no key labels.
                text = "正在发送信息，请稍等片刻...";
            } else {
                // Any other status is a non-zero check result; in this state onAction returns to
                // mode 0 with status -1.
                text = this.settings.confirmText;
                g.drawString("确定", 15, this.screenHeight, 33);
                g.drawString("取消", this.screenWidth - 15, this.screenHeight, 33);
            }
        } else if (this.mode == 100) {
            g.setColor(0);
            // Mode 100 shows settings.doneText with only an OK label, and onAction returns true in
            // this mode.
            text = this.settings.doneText;
            g.drawString("确定", 15, this.screenHeight, 33);
        }
        if (text != null) {
            // The width of one full-width character is used to centre a 9-character line at x =
            // width/2 - 9 * charWidth/2.
            int fontSize = g.getFont().charWidth('大');
            int cols = 9;
            int rows = 0;
            // Lines are 9 characters long, and rows is length/9 + 1: a 14-character text gives
            // characters 0-8 and 9-13, while an 18-character one adds an empty third line.
            rows = text.length() / cols + 1;
            for (int i = 0; i < rows; i++) {
                int end = (i + 1) * cols;
                if (end > text.length()) {
                    end = text.length();
                }
                // Anchor 0 counts as TOP | LEFT; textHeight stays 0, so the lines start 20 pixels
                // from the top and are 20 pixels apart.
                g.drawString(text.substring(i * cols, end),
                             this.screenWidth / 2 - (fontSize * cols) / 2, textHeight + 20 * (i + 1),
                             0);
            }
        }
    }

    public final void updatePopup(int delta) {
        if (this.popup != null) {
            // Forwards the scroll amount, and does nothing before any popup exists.
            this.popup.scroll(delta);
        }
    }

    /**
     * Returns false while a check runs. Mode 0, or mode 10 after a zero result, starts a new check
     * on a new thread; mode 10 after a non-zero result goes back to mode 0. Only mode 100 returns
     * true.
     */
    public final boolean onAction() {
        if (this.status == 4) {
            return false;
        }
        if (this.mode == 0) {
            this.mode = 10;
            // Setting status to 4 before start() makes any further press return false until run
            // stores the check's result.
            this.status = 4;
            new Thread(this).start();
        } else if (this.mode == 10) {
            if (this.status == 0) {
                this.status = 4;
                new Thread(this).start();
            } else {
                this.mode = 0;
                this.status = -1;
            }
        } else if (this.mode == 100) {
            // selected is zero-based, so items 2, 4, 5 and 7 have their stored count reset to 0
            // here. sendCounts keeps its value until a new instance reloads the store.
            if (this.selected == 1 || this.selected == 4
                || this.selected == 3 || this.selected == 6) {
                System.out.println("===================此处执行");
                // Another copy of the record-store helper; save(selected, 0) rewrites only that
                // entry in the newest record.
                new Object() {

                    private final SmsSender owner = SmsSender.this;
                    RecordStore store = null;

                    public final boolean isEmpty() {
                        try {
                            this.store = RecordStore.openRecordStore("other",
                                true);
                            if (this.store.getNumRecords() == 0) {
                                this.store.closeRecordStore();
                                return true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            this.store.closeRecordStore();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }

                    public final void save(int index, int value) {
                        int[] counts = this.load();
                        counts[index] = value;
                        try {
                            this.store = RecordStore.openRecordStore("other", true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (this.store.getNextRecordID() > 2) {
                                this.store.deleteRecord(this.store.getNextRecordID() - 1);
                            }
                        } catch (Exception e) {}
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        try {
                            for (int i = 0; i < counts.length; i++) {
                                dos.writeInt(counts[i]);
                            }
                        } catch (IOException e) {}
                        byte[] data = baos.toByteArray();
                        try {
                            baos.close();
                            dos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            this.store.addRecord(data, 0, data.length);
                            this.store.closeRecordStore();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public final int[] load() {
                        int[] counts = new int[this.owner.lengths.length];
                        if (this.isEmpty()) {
                            return counts;
                        }
                        try {
                            this.store = RecordStore.openRecordStore("other",
                                true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (this.store.getNextRecordID() >= 2) {
                                byte[] data = this.store.getRecord(this.store.getNextRecordID()
                                    - 1);
                                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                                DataInputStream dis = new DataInputStream(bais);
                                try {
                                    for (int i = 0; i < counts.length; i++) {
                                        counts[i] = dis.readInt();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    dis.close();
                                    bais.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {}
                        try {
                            this.store.closeRecordStore();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return counts;

                    }
                }.save(this.selected, 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Closing is refused while a check runs and in every mode other than 0 and 10; mode 10 allows
     * it unless status is -1.
     */
    public final boolean canClose() {
        if (this.status == 4) {
            return false;
        }
        if (this.mode == 0) {
            return true;
        } else if (this.mode == 10) {
            if (this.status == -1) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }
}
