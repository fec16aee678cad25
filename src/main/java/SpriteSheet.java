/*
 * Loads a sprite sheet's tables from one resource through XConnection.loadShortTable: region
 * rectangles, per-frame bounding boxes, frame piece lists, sequences and extras. drawSequence maps
 * a sequence step to a frame id. drawFrame walks that frame's four-short piece records, corrects
 * each piece's top-left for its transform and resets the clip. It then calls drawTransformed,
 * which clips to the piece and issues one Graphics.drawRegion call. readFrameBounds copies a
 * frame's four-short box for one of two sides.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 精灵表类
public final class SpriteSheet {
    private Image image = null;  // 精灵图像
    public short[] regions;      // 区域定义
    public short[] frameBounds;  // 帧边界框数据
    public short[][] frames;     // 帧图块表
    public short[][] sequences;  // 动画序列
    public short[] extras;       // 额外数据

    public SpriteSheet(String path, Image image) {
        // Tables 0, 1 and 4 are single rows, so only their first row is kept.
        this.regions = XConnection.loadShortTable(path, 0)[0];
        this.frameBounds = XConnection.loadShortTable(path, 1)[0];
        this.frames = XConnection.loadShortTable(path, 2);
        this.sequences = XConnection.loadShortTable(path, 3);
        this.extras = XConnection.loadShortTable(path, 4)[0];
        this.image = image;
    }

    // 绘制指定帧
    public final void drawFrame(int x, int y, int frame, boolean mirrored, Graphics g) {
        if (frame < 0 || frame >= this.frames.length) {
            return;
        }
        short pieceRecord[];
        int len = (pieceRecord = (this.frames[frame])).length;
        int i = 0;
        while (i < len) {
            // Each record is region number, transform, x and y; the region number is masked to
            // 0..255 and multiplied by four to index regions.
            int region = pieceRecord[i++] & 0xff;
            region = region << 2;
            short transform = pieceRecord[i++];
            int posX = pieceRecord[i++] + x;
            int posY = pieceRecord[i++] + y;
            // Source x and y are read as unsigned bytes when negative, while width and height are
            // used as stored.
            int srcX = this.regions[region++];
            if (srcX < 0) {
                srcX &= 0xff;
            }
            int srcY = this.regions[region++];
            if (srcY < 0) {
                srcY &= 0xff;
            }
            int srcW = this.regions[region++];
            int srcH = this.regions[region];
            // Moves the top-left for flipped or rotated pieces, e.g. transform 2 with posX 40 and
            // srcW 16 gives 24. Cases 5, 6 and 7 subtract the other dimension because a quarter
            // turn swaps width and height. Values 0 and 4 fall to the default and are not shifted.
            switch (transform) {
                default:
                    break;
                case 3:
                    posX -= srcW;
                    posY -= srcH;
                    break;
                case 1:
                    posY -= srcH;
                    break;
                case 2:
                    posX -= srcW;
                    break;
                case 6:
                    posY -= srcW;
                    break;
                case 5:
                    posX -= srcH;
                    break;
                case 7:
                    posX -= srcH;
                    posY -= srcW;
            }
            // The clip is reset for every piece because drawTransformed only narrows it with
            // clipRect; otherwise each piece would be cut to the previous piece's box.
            if (mirrored) {
                GameCanvas.clipGameArea(g);
            } else {
                GameCanvas.clipFullScreen(g);
            }
            drawTransformed(g, image, srcX, srcY, srcW, srcH, transform, posX, posY);
        }
    }

    // 应用变换绘制
    public static final void drawTransformed(Graphics g, Image image, int srcX, int srcY,
            int srcW, int srcH, int transform, int destX, int destY) {
        // Clips to the destination box; transforms 4 and above turn a quarter turn, so width and
        // height swap.
        if (transform < 4) {
            g.clipRect(destX, destY, srcW, srcH);
        } else {
            g.clipRect(destX, destY, srcH, srcW);
        }
        // When XConnection.isNokia is set, the whole image is drawn, shifted so the region lands
        // on the destination, and the clip cuts away the rest. With transform 0, srcX 10, srcY 20
        // and destination (100,50), the image goes to (90,30), putting pixel (10,20) at (100,50).
        // flippedX and flippedY measure from the region's right and bottom edges, and they are
        // used where that axis is mirrored.
        if (XConnection.isNokia) {
            int flippedX = image.getWidth() - srcW - srcX;
            int flippedY = image.getHeight() - srcH - srcY;
            switch (transform) {
                case 1:
                    destX -= srcX;
                    destY -= flippedY;
                    transform = 16384;
                    break;
                case 2:
                    destX -= flippedX;
                    destY -= srcY;
                    transform = 8192;
                    break;
                case 3:
                    destX -= flippedX;
                    destY -= flippedY;
                    transform = 180;
                    break;
                case 4:
                    destX -= srcY;
                    destY -= srcX;
                    transform = 16474;
                    break;
                case 5:
                    destX -= flippedY;
                    destY -= srcX;
                    transform = 270;
                    break;
                case 6:
                    destX -= srcY;
                    destY -= flippedX;
                    transform = 90;
                    break;
                case 7:
                    destX -= flippedY;
                    destY -= flippedX;
                    transform = 8282;
                    break;
                case 0:
                default:
                    destX -= srcX;
                    destY -= srcY;
                    break;
            }

            // Anchor 20 is TOP|LEFT, so destX and destY are the image's top-left corner.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, destX, destY, 20);
        } else {
            // Otherwise only the region is copied, using the standard Sprite transform value.
            g.drawRegion(image, srcX, srcY, srcW, srcH, transform, destX, destY, 20);
        }
    }

    // 绘制动画序列
    public final void drawSequence(int x, int y, int sequence, int frame, boolean mirrored, Graphics g) {
        int frameCount;
        // An empty sequence draws nothing; the modulo wraps a running counter, e.g. frame 7 in a
        // 3-step sequence is step 1.
        if ((frameCount = this.sequences[sequence].length) == 0) {
            return;
        }
        this.drawFrame(x, y, this.getFrameId(sequence, frame % frameCount), mirrored, g);
    }

    // 获取序列中的帧 ID
    public final int getFrameId(int sequence, int frame) {
        if (sequence < 0 || sequence >= this.sequences.length) {
            return -1;
        }
        if (frame < 0 || frame >= this.sequences[sequence].length) {
            return -1;
        }
        // Frame ids are read as unsigned bytes, 0..255.
        return this.sequences[sequence][frame] & 0xff;
    }

    // 读取帧边界框数据
    public final void readFrameBounds(short[] out, boolean isRight, int frame) {
        if (out == null) {
            return;
        }
        // For an invalid frame, the first four entries of out are zeroed, so out must hold at
        // least four shorts.
        if (frame < 0 || this.frameBounds == null || frame >= this.frames.length) {
            for (int i = 0; i < 4; i++) {
                out[i] = 0;
            }
            return;
        }
        // Each frame has eight shorts, and isRight selects the second four: frame 2 with isRight
        // starts at index 20.
        int index = (frame << 3) + (isRight ? 4 : 0);
        out[0] = this.frameBounds[index++];
        out[1] = this.frameBounds[index++];
        out[2] = this.frameBounds[index++];
        out[3] = this.frameBounds[index];
    }
}
