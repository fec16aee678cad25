/*
 * Draws either a grid of 16-pixel tiles cut from one image or a SpriteAnimation built from that
 * image, placed at the public x, y. The constructor picks the mode once from tiled. In tile mode,
 * buildTiles slices the image into separate tile images and a map of 1-based tile numbers, and
 * paintTiles later draws only the tiles that overlap the screen. Callers move the picture by
 * changing x and y between paint calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 瓦片地图/精灵动画渲染类
public final class TileMap {

    // 屏幕尺寸
    int screenWidth;
    int screenHeight;
    // 原点坐标（基准位置）
    int originX;
    int originY;
    // 偏移量
    int offsetX;
    int offsetY;
    // 屏幕坐标
    public int x;
    /**
     * paint adds offsetX and offsetY to these coordinates, except when it draws a plain image.
     */
    public int y;
    // 渲染模式：true=瓦片地图，false=精灵动画
    boolean tiled;
    // 瓦片地图数据
    int[][] tileMap;
    // 瓦片尺寸参数
    int tilesPerRow;  // 每行瓦片数
    int tileRows;     // 总行数
    // 瓦片图像数组
    Image[] tileImages;
    int tileSize;     // 瓦片大小
    public int pixelWidth;   // 地图像素宽
    public int pixelHeight;  // 地图像素高
    // 渲染计算用临时变量
    int drawX;
    int drawY;
    int firstRow;     // 可见区域起始行
    int lastRow;      // 可见区域结束行
    int firstCol;     // 可见区域起始列
    int lastCol;      // 可见区域结束列
    // 精灵动画对象
    SpriteAnimation sprite;
    // 渲染器
    GameCanvas screen;

    TileMap(Image image, short[] regionData, short[][] pieceTable, int originX,
            int originY, int offsetX, int offsetY, GameCanvas screen, boolean tiled) {
        this.screen = screen;
        this.tiled = tiled;
        // The screen size is copied once here, so the clip and the visible-range maths use the
        // size from construction time.
        this.screenWidth = screen.screenWidth;
        this.screenHeight = screen.screenHeight;
        this.originX = originX;
        this.originY = originY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        if (this.tiled) {
            buildTiles(image);
        } else {
            // paint later checks sprite.regionData to choose between drawing the whole image and
            // drawing the animation.
            this.sprite = new SpriteAnimation(image, regionData, pieceTable, null, screen);
        }
    }

    // 绘制主方法
    public final void paint(Graphics g) {
        // The clip is set to the whole screen on every call, replacing whatever clip the caller
        // left.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.tiled) {
            paintTiles(g);
        } else if (this.sprite.regionData == null) {
            // 绘制完整图像
            g.drawImage(this.sprite.image, this.x, this.y, 0);
        } else {
            // 绘制精灵动画
            this.sprite.paint(g, this.x + this.offsetX, this.y + this.offsetY);
        }
    }

    // 构建瓦片数据
    final void buildTiles(Image tilesetImage) {
        // 设置瓦片大小（16x16 像素）
        this.tileSize = 16;
        // 计算每行瓦片数（向上取整）
        this.tilesPerRow = (tilesetImage.getWidth() + this.tileSize - 1) / this.tileSize;
        // 计算总行数（向上取整）
        this.tileRows = (tilesetImage.getHeight() + this.tileSize - 1) / this.tileSize;
        // Rounding up means a 40×20 image gives 3×2 tiles, so pixelWidth is 48 and pixelHeight is
        // 32.
        this.pixelWidth = this.tilesPerRow * this.tileSize;
        this.pixelHeight = this.tileRows * this.tileSize;
        // 初始化瓦片地图数组
        this.tileMap = new int[this.tileRows][this.tilesPerRow];
        // 初始化瓦片图像数组
        this.tileImages = new Image[this.tilesPerRow * this.tileRows];
        // 遍历每个瓦片位置
        for (int i = 0; i < this.tileRows * this.tilesPerRow; i++) {
            // 设置地图中的瓦片索引（从 1 开始）
            this.tileMap[i / this.tilesPerRow][i % this.tilesPerRow] = i + 1;
            // 创建单个瓦片图像
            this.tileImages[i] = Image.createImage(this.tileSize, this.tileSize);
            // 获取瓦片图像的 Graphics
            Graphics g = this.tileImages[i].getGraphics();
            // 清空瓦片背景为黑色
            g.setColor(0);
            // The tileset is drawn shifted by minus the tile's column and row times 16, so only
            // tile i lands inside its 16×16 image; with 3 tiles per row, i = 4 is drawn at (-16,
            // -16). Edge tiles that reach past the image keep the black fill.
            g.fillRect(0, 0, this.tileSize, this.tileSize);
            // 绘制当前瓦片（裁剪对应区域）
            g.drawImage(tilesetImage,
                        -(i % this.tilesPerRow) * this.tileSize,
                        -(i / this.tilesPerRow) * this.tileSize,
                        0);
        }
        // 建议垃圾回收释放内存
        System.gc();
    }

    // 绘制瓦片地图
    final void paintTiles(Graphics g) {
        // Any exception is caught and printed, which skips the rest of this frame's tiles instead
        // of ending paint.
        try {
            // 计算实际绘制位置（叠加坐标和偏移量）
            this.drawX = this.x + this.offsetX;
            this.drawY = this.y + this.offsetY;
            // 计算可见行范围（第一行）
            this.firstRow = (-this.drawY / this.tileSize < 0) ? 0 : -this.drawY / this.tileSize;
            // 计算可见行范围（最后一行）
            this.lastRow = (this.firstRow + (this.screenHeight - this.drawY) / this.tileSize + 2 >= this.tileMap.length)
                           ? this.tileMap.length
                           : this.firstRow + (this.screenHeight - this.drawY) / this.tileSize + 2;
            // 计算可见列范围（第一列）
            this.firstCol = (-this.drawX / this.tileSize < 0) ? 0 : -this.drawX / this.tileSize;
            // 计算可见列范围（最后一列）
            this.lastCol = (this.firstCol + (this.screenWidth - this.drawX) / this.tileSize + 2 >= this.tileMap[0].length)
                           ? this.tileMap[0].length
                           : this.firstCol + (this.screenWidth - this.drawX) / this.tileSize + 2;
            // 遍历可见区域内的所有行
            for (int i = this.firstRow; i < this.lastRow; i++) {
                // 遍历可见区域内的所有列
                for (int j = this.firstCol; j < this.lastCol; j++) {
                    // 0 marks an empty cell; buildTiles stores i + 1, so entry n draws
                    // tileImages[n - 1].
                    if (this.tileMap[i][j] != 0) {
                        // 绘制当前瓦片
                        g.drawImage(this.tileImages[this.tileMap[i][j] - 1],
                                    this.drawX + j * this.tileSize,
                                    this.drawY + i * this.tileSize,
                                    0);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("paintPinMapErro:" + e.toString());
        }
    }
}
