/*
 * Serves as the MIDlet entry point: it builds the GameCanvas and shows it, and adds static helpers
 * used across the game. The helpers save and load RMS record 1, convert int arrays to and from
 * big-endian bytes, split text on '@' and '$' into TextLayout grids, load images, draw clipped
 * images and outlined text, and read packed resource files. Resource reading shares static state:
 * one open stream, the parsed block offsets, and the last block read. Reading increasing blocks of
 * one file therefore skips forward instead of reopening it. decodeShortStream unpacks a block,
 * loadShortTable reshapes it into rows, and loadByteTable narrows them to bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * 游戏程序入口
 * 负责：游戏画面初始化/暂停/退出，RMS存档读写，字节/整数转换，
 *       文字布局，图片加载与绘制，资源数据(.dat)读取与解码等基础功能
 */
public class XConnection extends MIDlet {
    public static boolean debugMode = false;
    public static boolean paused = false;
    public static boolean ready = false;

    GameCanvas gameScreen;
    Display display;

    /** Nokia机型标记 */
    public static boolean isNokia = false;
    /**
     * The open stream is positioned just after block lastBlockIndex of resourcePath; blockOffsets
     * holds that file's header offsets.
     */
    static DataInputStream resourceStream = null;
    static String resourcePath = "";
    /** 上次读取的block序号，再次读取同一block时直接返回缓存 */
    static int lastBlockIndex = -1;
    static byte[] cachedBuffer = null;
    static int[] blockOffsets = null;
    /**
     * Running total of bytes skipped or read across all resource reads.
     */
    public static int bytesRead = 0;
    public static boolean soundOn = true;
    public static boolean inTransition = false;

    public XConnection() {
        try {
            // If the platform property is null, startsWith throws and the catch sets false.
            isNokia = System.getProperty("microedition.platform").startsWith("Nokia");
        } catch (Exception e) {
            isNokia = false;
        }
        gameScreen = new GameCanvas(this);
        display = Display.getDisplay(this);
        display.setCurrent(gameScreen);
    }

    /**
     * 应用启动时调用
     */
    protected final void startApp() throws MIDletStateChangeException {
    }

    /**
     * 应用暂停时调用：通知GameCanvas隐藏
     */
    protected final void pauseApp() {
        gameScreen.hideNotify();
    }

    /**
     * 应用退出时调用
     */
    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * 程序退出
     */
    public final void quit() {
        notifyDestroyed();
    }

    /**
     * 读取指定RMS存档
     * recordName - 存档记录名称
     */
    public static final byte[] loadRecord(String recordName) {
        byte[] data = null;
        try {
            final RecordStore store = RecordStore.openRecordStore(recordName, true);
            // Only record id 1 is used; opening with create set makes an empty store for an
            // unsaved name, which returns null. Any failure also yields null.
            data = (store.getNumRecords() == 0 ? null : store.getRecord(1));
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
        return data;
    }

    /**
     * 保存RMS存档
     * data - 存档数据
     * recordName - 存档记录名称
     * 返回值 : 是否写入成功
     */
    public static final boolean saveRecord(byte[] data, String recordName) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordName, true);

            // The first save adds the record and later saves overwrite it. On failure the store is
            // closed if it was opened, and false is returned.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * 由字节流变为int数值
     * <p/>
     * data - 待转换的字节流， count - 要读出的int数值量
     * 返回值 : 从字节流中得到的int数值流
     */
    public static final int[] bytesToInts(byte[] data, int count) {
        // Always returns count ints. A null input gives all zeros, and input that is too short
        // stops at the EOF exception, leaving the rest 0; 6 bytes with count 2 fill only the first
        // int.
        final int[] dataInt = new int[count];

        if (data != null) {
            final DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));

            try {
                if (data != null) {
                    for (int i = 0; i < dataInt.length; ++i) {
                        dataInt[i] = dataIn.readInt();
                    }
                }
                dataIn.close();
            } catch (IOException ignored) {
            }
        }

        return (dataInt);
    }

    /**
     * 由数值变为字节流
     * <p/>
     * dataInt - 待转换的int数值流
     * 返回值  : 从int数值流中得到的字节流
     */
    public static final byte[] intsToBytes(int[] dataInt) {
        // Writes 4 big-endian bytes per int, so 3 ints become 12 bytes.
        final ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(dataOut);

        try {
            for (int i = 0; i < dataInt.length; ++i) {
                data.writeInt(dataInt[i]);
            }
        } catch (IOException e) {
        }

        final byte[] bytes = dataOut.toByteArray();

        try {
            data.close();
            dataOut.close();
        } catch (IOException e) {
        }

        return (bytes);
    }

    /**
     * 统计字符出现次数
     * str - 字符串 f - 特征字符
     */
    static final int countChar(String str, char f) {
        // Counts by cutting the string after each match until indexOf finds none; an empty string
        // gives 0.
        int count = 0;
        int index;

        do {
            index = str.indexOf(f);

            if (index != -1) {
                ++count;
                str = str.substring(index + 1);
            }
        } while (index != -1);

        return (count);
    }

    /**
     * 生成文字布局
     * str - 字符串
     * font - 字体
     * maxWidth - 最宽
     * color - 颜色
     */
    static final TextLayout[][] layoutLines(String str, Font font, int maxWidth, int color) {
        // '@' separates lines and '$' separates pieces within a line, so "a$b@c" gives
        // [[a,b],[c]]. Adjacent separators produce empty-string pieces.
        int atCount = 0;
        atCount = countChar(str, '@');
        final TextLayout[][] layouts = new TextLayout[atCount + 1][];
        int atIndex;
        int pos = 0;

        for (int i = 0; i < atCount + 1; ++i) {
            atIndex = str.indexOf('@', pos);

            if (atIndex == -1) {
                layouts[i] = layoutLine(str.substring(pos), font, maxWidth, color);
            } else {
                layouts[i] = layoutLine(str.substring(pos, atIndex), font, maxWidth, color);
            }

            pos = atIndex + 1;
        }

        return (layouts);
    }

    /**
     * 生成文字布局的一行
     * str - 字符串
     * font - 字体
     * maxWidth - 最宽
     * color - 颜色
     */
    static final TextLayout[] layoutLine(String str, Font font, int maxWidth, int color) {
        int dollarCount = 0;
        dollarCount = countChar(str, '$');
        final TextLayout[] layout = new TextLayout[dollarCount + 1];
        int dollarIndex;
        int pos = 0;

        for (int i = 0; i < dollarCount + 1; ++i) {
            dollarIndex = str.indexOf('$', pos);

            if (dollarIndex == -1) {
                layout[i] = new TextLayout(str.substring(pos), font, maxWidth, color);
            } else {
                layout[i] = new TextLayout(str.substring(pos, dollarIndex), font, maxWidth, color);
            }

            pos = dollarIndex + 1;
        }

        return (layout);
    }

    /**
     * 加载图片
     * src - 图片名
     */
    public static final Image loadImage(String src) {
        Image image = null;

        try {
            // Prefixes '/' and appends ".png"; an IOException is logged and null is returned.
            image = Image.createImage(new StringBuffer().append("/").append(src).append(".png").toString());
        } catch (java.io.IOException e) {
            System.out.println(new StringBuffer().append("初始化图片<").append(src).append(">失败").toString());
            System.out.println(e.toString());
        }

        return (image);
    }

    /**
     * 剪切并绘制图片
     * g - 画笔 img - 源图片 dx dy - 目的地坐标 sx sy - 源坐标 width height - 尺寸
     */
    public final void drawClippedImage(Graphics g, Image img, int dx, int dy, int sx, int sy,
                                       int width, int height) {
        // Starts from the game's clip area and narrows it to the destination box. It then shifts
        // the image so source (sx,sy) lands on (dx,dy); anchor 20 is TOP|LEFT. Afterwards the clip
        // is reset to the full screen.
        g.setClip(this.gameScreen.clipX, this.gameScreen.clipY, this.gameScreen.clipWidth, this.gameScreen.clipHeight);
        g.clipRect(dx, dy, width, height);
        g.drawImage(img, dx - sx, dy - sy, 20);
        g.setClip(0, 0, this.gameScreen.screenWidth, this.gameScreen.screenHeight);
    }

    /**
     * 带描边的文字绘制
     * g - 画笔 str - 字符串
     * color - 颜色 outline - 描边
     * x y - 坐标
     * anchor - 锚点 mode - 描边模式
     */
    public static final void drawOutlinedString(Graphics g, String str, int color,
                                                int outline, int x, int y, int anchor, int mode) {
        g.setColor(outline);

        // Mode 0 draws a shadow one pixel down-right, mode 1 draws four one-pixel offsets as an
        // outline, and mode 2 draws one pixel right. Any other mode draws no outline, and the main
        // text is drawn last on top.
        if (mode == 0) {
            g.drawString(str, x + 1, y + 1, anchor);
        } else if (mode == 1) {
            g.drawString(str, x + 1, y, anchor);
            g.drawString(str, x - 1, y, anchor);
            g.drawString(str, x, y - 1, anchor);
            g.drawString(str, x, y + 1, anchor);
        } else if (mode == 2) {
            g.drawString(str, x + 1, y, anchor);
        }

        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * 解读整数
     * data - 待解读的字节流 pos - 字节流位置
     * length - 整数长度
     * 解读可变长度的整数，最高字节带符号
     */
    public static final int readPackedInt(byte[] data, int pos, int length) {
        // Reads little-endian, from the last byte back to the first; only the top byte keeps its
        // sign. Bytes {0x10, 0x00, 0xFF} with length 3 give -65520.
        int value = 0;
        int i = length;

        while (--i >= 0) {
            value = (value << 8) | (data[i + pos] & (i == length - 1 ? -1 : 255));
        }

        return (value);
    }

    /**
     * 读blockIndex指定的单个block
     * path - 资源文件名
     * blockIndex - 欲读取的位置。负数表示关闭数据流
     */
    private static final byte[] readResourceBlock(String path, int blockIndex) {
        // The file starts with a 3-byte block count, then that many 3-byte offsets measured from
        // the end of this header. Reading block i needs offset i+1, so the last offset marks the
        // end of the data.
        try {
            int skipCount = 0;
            int blockSize = 0;
            final boolean samePath = path.equals(resourcePath);

            if (resourceStream != null) {
                // A different file, or a block at or before the last one read, closes the stream
                // and reopens it. Asking again for the last block returns the same cached array.
                if (!samePath || blockIndex <= lastBlockIndex) {
                    if (samePath && blockIndex == lastBlockIndex && cachedBuffer != null) {
                        return (cachedBuffer);
                    }

                    resourceStream.close();
                    resourceStream = null;
                    cachedBuffer = null;
                } else {
                    // Moving forward in the same file, the stream sits at the end of block
                    // lastBlockIndex; reading 5 after 2 skips offsets[5] - offsets[3].
                    skipCount = blockOffsets[blockIndex] - blockOffsets[lastBlockIndex + 1];
                }
            }

            // A negative index only closes any open stream and returns null.
            if (blockIndex < 0) {
                return (null);
            }

            if (resourceStream == null) {
                resourceStream = new DataInputStream(path.getClass().getResourceAsStream(path));

                // Reopening the same file skips the header, (count + 1) × 3 bytes, and reuses the
                // offsets already parsed.
                if (samePath) {
                    skipCount = resourceStream.skipBytes((blockOffsets.length + 1) * 3);
                    bytesRead += skipCount;
                } else {
                    final byte[] countBuf = new byte[3];
                    resourceStream.readFully(countBuf);
                    bytesRead += countBuf.length;

                    final int blockCount = readPackedInt(countBuf, 0, 3);
                    final byte[] offsetBuf = new byte[blockCount * 3];
                    blockOffsets = new int[blockCount];
                    resourceStream.readFully(offsetBuf);
                    bytesRead += offsetBuf.length;

                    for (int i = 0; i < blockCount; ++i) {
                        blockOffsets[i] = readPackedInt(offsetBuf, i * 3, 3);
                    }

                    resourcePath = path;
                }

                skipCount = blockOffsets[blockIndex];
            }

            blockSize = blockOffsets[blockIndex + 1] - blockOffsets[blockIndex];
            lastBlockIndex = blockIndex;
            cachedBuffer = new byte[blockSize];

            skipCount = resourceStream.skipBytes(skipCount);
            bytesRead += skipCount;

            resourceStream.readFully(cachedBuffer);
            bytesRead += blockSize;
            return (cachedBuffer);
        } catch (java.io.IOException e) {
            // A read failure drops the cache so a later call for the same block does not return
            // stale bytes.
            cachedBuffer = null;
            return (null);
        }
    }

    /**
     * 读取短整数流
     * path - 资源索引文件名 info - 其它摘要信息
     */
    public static final short[] decodeShortStream(String path, int[] info) {
        short[] data = null;
        final byte[] buffer;

        if ((buffer = readResourceBlock(path, info[0])) != null) {
            int pos = 0;

            // The 4-byte big-endian header holds the row count l in the top 16 bits, a flag in bit
            // 15 and length in the low 15 bits. For example, 0x0003000A is 3 rows of 10, which is
            // 30 values.
            int header = 0;
            int i = 0;

            while (i < 4) {
                header = (header << 8) | (buffer[pos++] & 255);
                ++i;
            }

            info[1] = header >>> 16;

            final int length = header & 0x7FFF;

            info[2] = length;

            boolean negative;
            negative = (header & 0x8000) > 0;

            final int l = info[1];
            // 标志位置位时，前l个数为各行长度，其后length个数为数据
            final int size = negative ? l + length : l * length;
            data = new short[size];
            i = 0;

            while (i < size) {
                byte ch = buffer[pos++];

                // Any byte other than -128 is a literal value. -128 starts a 16-bit control word:
                // the low 12 bits are count and the high bits are the type. Type 2 repeats one
                // signed byte, type 1 copies count raw 16-bit values, and other types repeat one
                // 16-bit value. For example, -128, 0x20, 0x05, 0x07 gives 7 five times.
                if (ch != Byte.MIN_VALUE) {
                    data[i++] = (short) ch;
                    continue;
                }

                int value = buffer[pos++] << 8;

                value |= (buffer[pos++] & 255);

                final int count = value & 4095;
                final int type = value >> 12;
                short num;

                switch (type) {
                    default:
                        num = (short) (buffer[pos++] << 8);
                        num |= (buffer[pos++] & 255);
                        break;

                    case 2:
                        num = (short) buffer[pos++];
                        break;

                    case 1:
                        // 连续count个双字节数值
                        int k = 0;

                        while (k++ < count) {
                            data[i] = (short) (buffer[pos++] << 8);
                            data[i++] |= (buffer[pos++] & 255);
                        }

                        continue;
                }

                int k = 0;

                // 重复count次同一数值
                while (k++ < count) {
                    data[i++] = num;
                }
            }

            // Outputs the row count, length, total values decoded and flag for loadShortTable.
            info[1] = l;
            info[2] = length;
            info[3] = size;
            info[4] = negative ? 1 : 0;
        }

        return (data);
    }

    /**
     * 加载短整型二维数组
     * path - 资源文件名 dataId - 数据池索引号
     */
    public static final short[][] loadShortTable(String path, int dataId) {
        short[][] data = null;
        short[] sdata = null;
        int count = 0;
        final int[] info = {
                dataId, 0, 0, 0, 0
        };

        try {
            sdata = decodeShortStream(path, info);

            if (sdata != null) {
                int m = info[1];
                final int n = info[2];
                int i = info[3];
                final boolean combine = info[4] == 1;
                final int stop = combine ? m : 0;
                data = new short[m][];

                // Rows are filled from the end backwards. With the flag set, the first m values
                // are row lengths and filling stops when i reaches them. Lengths {2,1} with data
                // a,b,c give [[a,b],[c]]; a zero length yields an empty row.
                while (i > stop) {
                    if (count == 0) {
                        --m;
                        count = combine ? sdata[m] : n;
                        data[m] = new short[count];
                    }

                    if (count > 0) {
                        data[m][--count] = sdata[--i];
                    }
                }

                // Any rows the loop never reached become empty arrays, for example all rows when n
                // is 0.
                while (m > 0) {
                    data[--m] = new short[0];
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("加载数据<").append(path).append(";").append(dataId).append(">失败").toString());
        }

        return (data);
    }

    /**
     * 加载字节型二维数组
     * path - 资源文件名 dataId - 数据池索引号
     */
    public static final byte[][] loadByteTable(String path, int dataId) {
        byte[][] data = null;
        final short[][] shorts = loadShortTable(path, dataId);

        if (shorts != null) {
            int i = shorts.length;
            int count = 0;
            data = new byte[i][];

            // Each short is cast to byte, keeping its low 8 bits, so 300 becomes 44; a failed load
            // returns null.
            while (--i >= 0) {
                data[i] = new byte[count = shorts[i].length];

                while (--count >= 0) {
                    data[i][count] = (byte) shorts[i][count];
                }
            }
        }

        return (data);
    }
}
