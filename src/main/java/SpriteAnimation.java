/*
 * Plays a frame-sequence animation. The constructor masks the region table and selects sequence 0.
 * nextFrame steps frameIndex around the current sequence and sets looped when it wraps. paint
 * draws the current frame by walking its piece records and handing each image region to
 * GameCanvas.drawClippedImage. setSequence resets frameIndex to -1, so the next paint or nextFrame
 * treats it as frame 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 精灵动画类
public final class SpriteAnimation {
    /**
     * Four shorts per region (x, y, width, height), located at region number times four.
     */
    short[] regionData;        // 区域定义
    /**
     * One row per frame, holding four shorts per piece: region number, transform, x offset and y
     * offset.
     */
    short[][] pieceTable;      // 图块表
    public short[][] sequences; // 动画序列
    public int sequenceIndex;  // 当前动画序列索引
    int frameIndex;            // 帧索引
    Image image;               // 精灵图像
    /**
     * True only right after nextFrame wraps from the last step back to step 0.
     */
    boolean looped;            // 是否循环一轮播放完成
    GameCanvas renderer;       // 渲染器

    public SpriteAnimation(Image image, short[] regionData, short[][] pieceTable,
                           short[][] sequences, GameCanvas renderer) {
        // Records how far construction got, so the error message shows the failing step.
        int stage = 0;
        try {
            if (regionData != null) {
                int i = regionData.length;
                // Negative entries are rewritten in the caller's array as their low 8 bits, e.g.
                // -56 becomes 200.
                while (--i >= 0) {
                    if (regionData[i] < 0) {
                        regionData[i] = (short) (regionData[i] & 0xff);
                    }
                }
            }
            this.renderer = renderer;
            this.image = image;
            this.regionData = regionData;
            this.pieceTable = pieceTable;
            this.sequences = sequences;
            this.looped = false;
            stage = 1;
            // A null or empty list is replaced by one sequence holding frame 0, so setSequence(0)
            // and paint always have something to index.
            if (this.sequences == null || this.sequences.length == 0) {
                this.sequences = new short[][]{{0}};
            }
            stage = 2;
            setSequence(0);
        } catch (Exception e) {
            System.out.println("spriteErro:" + stage + e.toString());
        }
    }

    // 绘制当前帧
    public final void paint(Graphics g, int x, int y) {
        if (sequenceIndex >= 0 && sequenceIndex < sequences.length
            && (sequences[sequenceIndex]).length != 0) {
            // Clamps the -1 left by setSequence so the first paint shows step 0.
            if (frameIndex < 0) {
                frameIndex = 0;
            }
            // A negative frame id is drawn using its absolute value.
            drawFrame(g, x, y, sequences[sequenceIndex][frameIndex]);
        }
    }

    // 绘制指定帧
    public final void drawFrame(Graphics g, int x, int y, int frame) {
        int pieceCount = 0;
        if (frame < 0) {
            frame = -frame;
        }
        // Each piece takes four shorts, so a 12-short row gives 3 pieces.
        pieceCount = (pieceTable[frame]).length >> 2;
        for (int i = 0; i < pieceCount; i++) {
            int j = i << 2;
            short region, regionIndex;
            // The region number is masked to 0..255 like regionData, then multiplied by four to
            // index regionData.
            if ((region = pieceTable[frame][j++]) < 0) {
                region = (short) (region & 0xff);
            }
            regionIndex = (short) (region << 2);
            short transform = pieceTable[frame][j++];  // 变换方式
            short offsetX = pieceTable[frame][j++];    // X 偏移
            short offsetY = pieceTable[frame][j];      // Y 偏移
            short regionX, regionY;
            if ((regionX = regionData[regionIndex++]) < 0) {
                regionX = (short) (regionX & 0xff);
            }
            if ((regionY = regionData[regionIndex++]) < 0) {
                regionY = (short) (regionY & 0xff);
            }
            int regionWidth = regionData[regionIndex++];
            int regionHeight = regionData[regionIndex];
            renderer.drawClippedImage(g, image, offsetX + x, offsetY + y,
                                      regionX, regionY, regionWidth,
                                      regionHeight, transform);
        }
        // Restores a full-screen clip so later drawing is not confined to the last piece.
        g.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
    }

    // 切换到下一帧
    public final void nextFrame() {
        if (sequenceIndex >= 0 && sequenceIndex < sequences.length
            && (sequences[sequenceIndex]).length != 0) {
            // looped is set on the step that wraps: with 3 steps, frameIndex 2 sets looped and
            // moves to 0.
            if (frameIndex == sequences[sequenceIndex].length - 1) {
                looped = true;
            } else {
                looped = false;
            }
            frameIndex
                = (frameIndex == sequences[sequenceIndex].length - 1)
                  || frameIndex < 0 ? 0 : frameIndex + 1;
        }
    }

    // 设置当前序列
    public final void setSequence(int sequence) {
        // An out-of-range request is ignored and keeps the current sequence and frame.
        if (sequence >= sequences.length || sequence < 0) {
            return;
        }
        sequenceIndex = sequence;
        looped = false;
        frameIndex = -1;
    }
}
