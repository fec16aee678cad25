/*
 * Runs the whole game on one canvas. A thread loop calls update while holding the canvas lock,
 * then repaints, and the key handlers take the same lock, so screen logic and input never
 * interleave. The int state chooses which update, paint and key branch runs; requestScreen
 * switches it and prepares data for some screens. While messagePages is non-null, a popup message
 * takes every key before any screen. Map, dialog, battle, menu, shop and puzzle code share the
 * party in actors, the bag in ownedItems, money and eventData, and ScreenRenderer draws from these
 * fields. Static tables are read once in the constructor, and newGame or loadGame must run before
 * any map or battle code touches actors or eventData.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画面
 * 负责：主循环，状态切换，按键，资源加载，以及地图、对话、战斗、菜单等游戏规则
 * 状态：0 标志/封面/标题菜单 1 存档栏 2 设置 3 关于 4 帮助 5 片头 6 地图 7 地名条
 *       8 游戏菜单 9 对话 10 战败 11 战斗 12 战斗物品 13 商店 17 机关 18 短信购买
 */
public final class GameCanvas extends Canvas implements Runnable {
    /** 机关失败时 >=0 强制打开，否则保持关闭 */
    public static int gameFlags;
    /** 避怪开关 */
    public static boolean avoidMonsters = false;
    /** 显示避怪提示 */
    public static boolean showAvoidHint = true;
    /** 半透明底纹(Nokia) */
    public static int[] pixelsShadow;

    /** 世界数据表 */
    static final String WORLD = "/data/world.dat";

    /**
     * Owner of this canvas; titleKey calls its quit when the player confirms exit.
     */
    XConnection midlet;
    /**
     * Built last in the constructor, after every image and table is loaded, because it is created
     * from this canvas; every screen is painted through it, and so are the backBuffer snapshots.
     */
    ScreenRenderer renderer;
    /**
     * Cleared only by the exit confirmation in titleKey, which ends the run loop after its current
     * frame.
     */
    boolean running = true;
    /**
     * Fixed logical screen size; clipFullScreen and clipGameArea hard-code the same 240 by 320
     * instead of reading these fields.
     */
    public int screenWidth = 240;
    public int screenHeight = 320;
    Font font;
    int fontHeight;
    /**
     * One generator drives random encounters, enemy target picks, dodge rolls and damage rolls.
     */
    Random random = new Random();
    /** 每帧毫秒数 */
    int frameDelay = 100;
    int frameCount;
    /**
     * Read by update, paint and keyPressed to dispatch; only requestScreen assigns it.
     */
    int state;
    /** 子画面返回的状态 */
    int returnState;
    /**
     * Start time of the current logo phase, compared against 1200 ms in updateTitle.
     */
    long lastTime;
    /** drawClippedImage 的剪切区域 x y w h */
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;

    // 界面图片与精灵
    SpriteAnimation hud;
    SpriteAnimation battleHud;
    SpriteAnimation skillNames;
    Image coverBackImage;
    Image coverImage;
    Image barImage;
    Image numberImage;
    Image numberImageOne;
    Image digitImage;
    Image itemImage;
    Image backBuffer;
    int[] pixelsShadowB;
    /**
     * Height in rows of the shade strip, which sets the size of pixelsShadowB.
     */
    int shadeRows = 4;

    // 标志与标题菜单
    Image firstLogoImage;
    Image splashImage;
    Image introImage;
    /**
     * While true, updateTitle moves through the logo phases, one every 1200 ms.
     */
    boolean logoSequence;
    boolean firstLogo = true;
    boolean companyPhase;
    boolean introPhase;
    /** 封面"按任意键" */
    boolean coverShown;
    /** 标题菜单 */
    boolean titleMenu;
    boolean exitPrompt;
    /** 菜单条收起中，显示旧选项 closingItem */
    boolean menuClosing;
    /**
     * Index of the title option shown while the bar shrinks; titleItem already holds the new
     * option.
     */
    int closingItem;
    int titleItem;
    int coverScrollX;
    /**
     * Grows 15 px per update up to 150 and shrinks 30 px per update while menuClosing.
     */
    int menuBarWidth;
    /** 标题菜单各项的图块：新游戏 继续 设置 帮助 关于 退出 */
    int[] titleItemFrames = {64, 65, 66, 67, 68, 69};
    TextLayout[] tabPages;
    int[] tabFrames;

    // 消息框
    TextLayout[] messagePages;
    int messagePage;
    int messageMode;
    int messageAnchor;
    int messageWidth;
    int messageHeight;
    int messageTextHeight;
    int lineHeight;
    int messageLineHeight;
    int lineCount;
    int messageTextY;
    int messageY;
    /**
     * Set to 3 when the banner reaches the top, then lowered on every odd messageTicks value.
     */
    int messageBounce;
    int messageTicks;
    /**
     * 1 when showMessage was asked for the yellow box, otherwise 0.
     */
    int messageYellow;

    // 片头
    Image backImage;
    Image[] backFrames;
    /**
     * Counts updates of the opening; it ends at 90, which is about nine seconds at the default 100
     * ms frame.
     */
    int openingTimer;
    int bgX;
    /**
     * Drops 1 px per update and wraps by the width of backFrames[0], so it stays within one frame
     * width of zero.
     */
    int bgOffset;
    int openingSlideY;

    // 地图
    TileMap floorLayer;
    TileMap coverLayer;
    /**
     * Read from table 0 of the current map file each time loadMap runs.
     */
    byte[][] collision;
    /**
     * The two party members; they outlive map changes and fill slot 0 of every mapActors array,
     * with index 0 always the hero.
     */
    Actor[] actors;
    /**
     * The hero plus one Actor per non-empty row of the map file, rebuilt by every loadMap.
     */
    Actor[] mapActors;
    /**
     * Indices into mapActors kept sorted by posY, so actors lower on screen come later.
     */
    int[] actorOrder;
    int actorCount;
    int mapId;
    /**
     * Door rows as checkDoors reads them: 0 map, 1 and 2 cell of the corner, 3 length in cells, 4
     * target map, 5 and 6 target cell, 7 new facing, 9 facing needed.
     */
    short[][] doorData;
    /**
     * Event rows: 5 run count (saved with the game), 6 effect type, 7 and 8 effect arguments, 9
     * puzzle type, 10 story id or a negative value for none.
     */
    short[][] eventData;
    /**
     * One row per level; column 7 + 8 × member kind holds the experience needed to reach the next
     * level.
     */
    short[][] levelTable;
    short[][] actorTypes;
    Image[] actorImages;
    short[][] actorRegions;
    short[][][] actorFrames;
    short[][][] actorSequences;
    short[] auxRow = {};
    short[][] auxGrid;
    short[][] auxGrid2;
    boolean autoPlay;
    boolean showDetectBoxes;
    boolean facingStatue;
    /** 当前机关需解谜 */
    boolean puzzlePending;
    /**
     * Shared countdown: startBattle sets 10 and the battle opens when it falls to 2; checkDoors
     * sets 2 and the banner opens when it falls to 0.
     */
    int transitionTimer;
    int fadeTimer;
    /**
     * The banner runs until fadeTimer passes fadeLevel × 3, which is 25 updates for the default 8.
     */
    int fadeLevel = 8;
    String message2 = "";
    int[][] textLayout;
    boolean textDone;
    boolean textRebuild;
    boolean choiceOpen;
    /** 等级上限 */
    int maxLevel;

    // 对话与旁白
    String[] stories;
    /** 当前故事的各段：提问与三个回答 */
    TextLayout[][] storySegments;
    /** 对话结束后要执行效果的事件 */
    int pendingEvent = -1;
    String statueStory;
    /**
     * Read once and reset by endStory: 3 turns the talker into a battle, and 5 lets the first
     * choice start the talker's event.
     */
    int talkerKind;
    /**
     * Row 0 and row 1 hold the first and second character of each dialog page; a change in row 0
     * makes the next page slide in.
     */
    char[][] speakerCodes;
    TextLayout[] dialogPages;
    int dialogIndex;
    /**
     * Horizontal offset of the dialog box; it drops 40 px per update, so a full 240 px slide takes
     * 6 updates.
     */
    int dialogSlide;
    /**
     * 5 shows the three choices on the current page; 0 is plain text.
     */
    int dialogMode;
    int dialogLineHeight;
    int dialogBoxHeight;
    int dialogTextY = 8;
    String headKey = "";
    Image headImage;
    String[] choiceLabels = GameStrings.choiceLabels;
    int choiceIndex;
    boolean choiceMade;
    TextLayout narrationText;
    boolean pagedNarration;
    boolean scrollingNarration;
    int lineGap;
    int narrationHeight;
    int narrationY;
    /**
     * Top of the paged narration box; pageY never goes below this value.
     */
    int pageTop = 30;
    int pageY;

    // 战斗
    FightCharacter[] units;
    int[] drawOrder;
    /**
     * 0 action bars filling, 1 command menu, 2 skill list, 3 choosing an enemy, 4 choosing an
     * ally, 5 action playing, 6 waiting for the win message to close.
     */
    int battlePhase;
    int activeUnit;
    int allyCount;
    int enemyCount;
    int allyIndex;
    int targetIndex;
    /**
     * Commands in the battle menu: 0 attack, 1 skill, 2 item.
     */
    int commandCount = 3;
    int commandCursor;
    boolean commandHidden;
    int battleSkillCursor;
    int damageShown;
    /**
     * Zero until resolveAction runs for the current action, after which it holds the target's x;
     * updateBattle uses the zero test to resolve exactly once.
     */
    int damageX;
    int damageY;
    /**
     * Shake amplitude; updateBattle flips its sign and lowers its size each update until it
     * reaches zero.
     */
    int shakeX;
    int shakeY;
    int unitShakeX;
    int unitShakeY;
    Image battleBackground;
    SpriteAnimation coverTiles;
    short[][] fighterTypes;
    short[][] fighterRegions;
    short[][][] fighterFrames;
    short[][][] fighterSequences;
    Image[] fighterImages;
    Image[] portraits;
    /** 技能表：法力消耗 威力 对象 */
    short[][] skillData;
    /** 遇敌组合 */
    short[][] encounters;
    /** 引起战斗的地图敌人 */
    Actor battleSource;

    // 机关谜题
    LockDial lockDial;
    PuzzleBoard puzzleBoard;
    PuzzleBoard2 puzzleBoard2;
    /** 谜题用的数字 */
    SpriteSheet digits;
    /** 方向键按住的帧数 */
    int heldFrames;

    /** 短信购买画面 */
    SmsSender smsSender;

    // 菜单、存档、设置、商店
    int menuState;
    /**
     * Game menu page: 0 status, 1 equipment, 2 skills, 3 items, 4 scrolling text, 5 system.
     */
    int charIndex;
    /** 1: 木修罗已入队 */
    int companionJoined;
    int optionIndex;
    int skillCursor;
    int listTop;
    int itemCursor;
    int visibleRows = 9;
    boolean targetPickOpen;
    int targetCursor;
    int systemCursor;
    /** 系统选项图块：保存 读取 设置 购买 返回标题 */
    int[] systemOptions = {70, 71, 72, 73, 74};
    int gridCursor;
    int infoScrollY;
    TextLayout infoText;
    TextLayout helpText;
    int money;
    /**
     * Row 0 holds each member's weapon id or -1; row 1 holds the attack multiplier in tenths, so
     * 10 means unchanged attack.
     */
    int[][] weaponSlot = {{-1, -1}, {10, 10}};
    int[] armorSlot = {-1, -1};
    short[][] itemStats;
    int[] skillCounts;
    int[][] skillIds;
    /**
     * Two parallel rows: item ids and counts, with one column per kind of item held.
     */
    int[][] ownedItems;
    /**
     * Same two-row shape as ownedItems; in sell mode both rows are the bag's own arrays.
     */
    int[][] shopItems;
    /** 商店出售的物品 */
    short[] shopList;
    int shopType;
    int tabIndex;
    int listScrollY;
    int scrollSpeed;
    int volume = 50;
    /** 存档栏光标 */
    int slotCursor;
    /** 0 保存，1 读取 */
    int slotMode;
    /**
     * Per slot: [0] place name and level or the slot name, [1] date or the empty label.
     */
    String[][] slotTexts = new String[3][2];
    int[] slotFilled = new int[3];
    int[] digitGaps = {4, 4, 4, 4};

    /**
     * Loads every shared image and table once, then starts the game thread.
     */
    public GameCanvas(XConnection midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.fontHeight = this.font.getHeight();
        this.lineHeight = this.fontHeight;
        this.messageLineHeight = this.fontHeight + 2;
        this.clipWidth = this.screenWidth;
        this.clipHeight = this.screenHeight;
        // One half-alpha black pixel per cell of a strip 6 px narrower than the screen: 234 × 4 =
        // 936 ints.
        this.pixelsShadowB = new int[(this.screenWidth - 6) * this.shadeRows];
        for (int i = 0; i < this.pixelsShadowB.length; i++) {
            this.pixelsShadowB[i] = 0x80000000;
        }
        // Published in a static field so classes with no reference to this canvas can blend the
        // shade strip.
        pixelsShadow = this.pixelsShadowB;
        this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.firstLogoImage = XConnection.loadImage("ui/logo_0");
        this.splashImage = XConnection.loadImage("ui/logo_1");
        this.introImage = XConnection.loadImage("ui/logo_2");
        this.coverBackImage = XConnection.loadImage("ui/cover_bg");
        this.coverImage = XConnection.loadImage("ui/cover");
        this.barImage = XConnection.loadImage("ui/bar");
        this.numberImage = XConnection.loadImage("ui/number");
        this.numberImageOne = XConnection.loadImage("ui/number_one");
        this.digitImage = XConnection.loadImage("ui/digit");
        this.itemImage = XConnection.loadImage("ui/item");
        // The settings record holds a single int, the volume; with no record the default of 50
        // stays.
        byte[] setting = XConnection.loadRecord("setting");
        if (setting != null) {
            this.volume = XConnection.bytesToInts(setting, 1)[0];
        }
        this.helpText = new TextLayout(GameStrings.helpPages[0], this.font, this.screenWidth - 40, 0);
        this.hud = loadSprite("ui/hud");
        this.battleHud = loadSprite("ui/battle_hud");
        this.skillNames = loadSprite("ui/skill");
        this.backImage = XConnection.loadImage("opening/top");
        this.backFrames = new Image[8];
        for (int i = 0; i < this.backFrames.length; i++) {
            this.backFrames[i] = XConnection.loadImage("opening/frame_" + i);
        }
        // Tables read here by index; table 4, the events, is read again by each newGame so run
        // counts start fresh.
        this.levelTable = XConnection.loadShortTable(WORLD, 0);
        this.actorTypes = XConnection.loadShortTable(WORLD, 1);
        this.fighterTypes = XConnection.loadShortTable(WORLD, 2);
        this.doorData = XConnection.loadShortTable(WORLD, 3);
        // The cap is the last row index, so a table with rows 0 to 20 allows level 20.
        this.maxLevel = this.levelTable.length - 1;
        this.itemStats = XConnection.loadShortTable(WORLD, 5);
        this.skillData = XConnection.loadShortTable(WORLD, 6);
        // One row of skill ids per party member, copied into int arrays; skillCounts keeps each
        // row's length for cursor wrapping.
        short[][] lists = XConnection.loadShortTable(WORLD, 7);
        this.encounters = XConnection.loadShortTable(WORLD, 8);
        // Only row 0 of table 9 is read, as the single list of goods every shop sells.
        this.shopList = XConnection.loadShortTable(WORLD, 9)[0];
        this.skillCounts = new int[lists.length];
        this.skillIds = new int[lists.length][];
        for (int i = 0; i < lists.length; i++) {
            this.skillCounts[i] = lists[i].length;
            this.skillIds[i] = new int[lists[i].length];
            for (int j = 0; j < lists[i].length; j++) {
                this.skillIds[i][j] = lists[i][j];
            }
        }
        // Fighter image and frame arrays are sized with one slot per fighter type but are not
        // filled here.
        int fighters = this.fighterTypes.length;
        this.fighterRegions = new short[fighters][];
        this.fighterFrames = new short[fighters][][];
        this.fighterSequences = new short[fighters][][];
        this.fighterImages = new Image[fighters];
        this.portraits = new Image[fighters];
        this.battleBackground = XConnection.loadImage("ui/battle_bg");
        this.digits = loadSheet("digits");
        int types = this.actorTypes.length;
        this.actorImages = new Image[types];
        this.actorRegions = new short[types][];
        this.actorFrames = new short[types][][];
        this.actorSequences = new short[types][][];
        // Each actor type has image actor/img_i and data file data_i.dat, from which tables 0 (row
        // 0 only), 2 and 3 are read.
        for (int i = 0; i < types; i++) {
            String data = "/actor/data_" + i + ".dat";
            this.actorImages[i] = XConnection.loadImage("actor/img_" + i);
            this.actorRegions[i] = XConnection.loadShortTable(data, 0)[0];
            this.actorFrames[i] = XConnection.loadShortTable(data, 2);
            this.actorSequences[i] = XConnection.loadShortTable(data, 3);
        }
        // The renderer is made before the thread starts, so the first update and paint already
        // find it.
        this.renderer = new ScreenRenderer(this);
        new Thread(this).start();
    }

    /**
     * 加载精灵：图片 path.png，数据 path.dat 的区域、帧、序列
     */
    final SpriteAnimation loadSprite(String path) {
        // The image path has no leading slash while the data path gets one; both are passed to
        // XConnection as shown.
        String data = "/" + path + ".dat";
        return new SpriteAnimation(XConnection.loadImage(path), XConnection.loadShortTable(data, 0)[0],
                XConnection.loadShortTable(data, 2), XConnection.loadShortTable(data, 3), this);
    }

    /**
     * 主循环：每 frameDelay 毫秒更新并重绘一次，暂停时停止更新
     */
    public void run() {
        // Runs on its own thread until running is cleared; while paused it only sleeps.
        while (this.running) {
            long start = System.currentTimeMillis();
            if (!XConnection.paused) {
                // The same lock is held by keyPressed and keyReleased, so a key event never sees
                // half an update.
                synchronized (this) {
                    update();
                }
                repaint();
                serviceRepaints();
            }
            // Sleeps for what is left of the frame budget: 30 ms of work gives 70 ms of sleep, and
            // 95 ms of work gives 5, raised to the 10 ms floor.
            long wait = this.frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    protected void hideNotify() {
        XConnection.paused = true;
    }

    protected void showNotify() {
        XConnection.paused = false;
    }

    /**
     * 切换画面
     */
    public final void requestScreen(int screen) {
        // Only some screens need setup; the rest just change state.
        this.state = screen;
        if (screen == 1) {
            // The cursor is reset and slot texts are reread from storage each time the slot screen
            // opens, so a save made a moment earlier shows up.
            this.slotCursor = 0;
            readSlots();
        } else if (screen == 17) {
            // The puzzle is rebuilt on every entry, so leaving and coming back starts it over.
            restartPuzzle();
        } else if (screen == 3 || screen == 4) {
            // Help and about pages are laid out again on each visit, 40 px narrower than the
            // screen.
            String[] texts = screen == 3 ? GameStrings.aboutPages : GameStrings.helpPages;
            this.tabPages = new TextLayout[texts.length];
            for (int i = 0; i < texts.length; i++) {
                this.tabPages[i] = new TextLayout(texts[i], this.font, this.screenWidth - 40, 0);
            }
            // About has one tab image and help has three; keyPressed only lets help switch tabs.
            this.tabFrames = screen == 3 ? new int[] {89} : new int[] {86, 87, 88};
            this.tabIndex = 0;
            this.listScrollY = 0;
        }
    }

    /**
     * 每帧更新
     */
    final void update() {
        this.frameCount++;
        // The popup animates on top of whatever screen is active; that screen keeps updating below
        // it.
        if (this.messagePages != null) {
            updatePopup();
        }
        switch (this.state) {
            case 0:
                updateTitle();
                break;
            case 5:
                // After 90 updates the game starts; any key in state 5 starts it early.
                if (++this.openingTimer >= 90) {
                    startGame();
                } else if (--this.bgOffset <= -this.backFrames[0].getWidth()) {
                    this.bgOffset += this.backFrames[0].getWidth();
                }
                break;
            case 6:
                updateMap();
                break;
            case 7:
                // With fadeLevel 8 the banner switches to the map on the 25th update.
                if (++this.fadeTimer > this.fadeLevel * 3) {
                    requestScreen(6);
                }
                break;
            case 9:
                // Only the slide-in animates here; paging happens in dialogKey.
                this.dialogSlide = Math.max(0, this.dialogSlide - 40);
                break;
            case 11:
                updateBattle();
                break;
            case 17:
                updatePuzzle();
                break;
        }
    }

    /**
     * 新游戏：重置队伍与事件，播放片头
     */
    final void newGame() {
        // Events are reloaded from the world file so run counts from an earlier game are dropped.
        this.eventData = XConnection.loadShortTable(WORLD, 4);
        this.stories = new String[GameStrings.stories.length];
        // The story array is copied so per-game changes do not alter the shared GameStrings array.
        System.arraycopy(GameStrings.stories, 0, this.stories, 0, this.stories.length);
        this.statueStory = null;
        // The bag starts with one kind of item, id 0, three of them.
        this.ownedItems = new int[][] {{0}, {3}};
        this.money = 0;
        this.companionJoined = 0;
        this.weaponSlot = new int[][] {{-1, -1}, {10, 10}};
        this.armorSlot = new int[] {-1, -1};
        this.actors = new Actor[2];
        for (int i = 0; i < 2; i++) {
            // Each member begins at level 1 and takes its experience threshold from row 1 of
            // levelTable, column 7 for the hero and 15 for the companion.
            this.actors[i] = new Actor(this, 0, i, i, 1, 1, 0, 1, 0, 0);
            this.actors[i].maxExp = this.levelTable[1][7 + i * 8];
        }
        this.openingTimer = 0;
        this.bgX = this.screenWidth;
        this.bgOffset = 0;
        this.openingSlideY = 0;
        requestScreen(5);
    }

    /**
     * 片头之后：进入第一张地图
     */
    final void startGame() {
        // First map 0, hero on cell (10, 10) facing 1; event 0 then runs, and if it has a story it
        // switches to the dialog screen after the map screen is set.
        loadMap(0, 10, 10, 1);
        requestScreen(6);
        startEvent(0);
    }

    /**
     * 加载地图：图层、碰撞格、地图角色，主角站在格子(x, y)朝向 facing
     */
    final void loadMap(int id, int x, int y, int facing) {
        // Replaces the collision grid, both layers and every map actor, but leaves the party in
        // actors intact.
        String path = "/map/map_" + id + ".dat";
        this.mapId = id;
        this.collision = XConnection.loadByteTable(path, 0);
        this.floorLayer = new TileMap(XConnection.loadImage("map/floor_" + id), null, null, 0, 0, 0, 0, this, true);
        this.coverLayer = new TileMap(XConnection.loadImage("map/cover_" + id), null, null, 0, 0, 0, 0, this, false);
        short[][] rows = XConnection.loadShortTable(path, 1);
        Actor hero = this.actors[0];
        // Cells are 8 px and the hero stands at the cell centre: cell 10 becomes pixel 84.
        hero.posX = (x << 3) + 4;
        hero.posY = (y << 3) + 4;
        // A pending turn or a target from the old map is dropped so nothing carries over.
        hero.pendingDir = -1;
        hero.target = null;
        hero.setAction(facing);
        java.util.Vector list = new java.util.Vector();
        list.addElement(hero);
        for (int i = 0; i < rows.length; i++) {
            short[] r = rows[i];
            // 木修罗入队后不再出现在地图上
            if (r.length > 0 && !(r[0] == 5 && r[1] == 1 && this.companionJoined == 1)) {
                list.addElement(new Actor(this, r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8]));
            }
        }
        this.mapActors = new Actor[list.size()];
        list.copyInto(this.mapActors);
        // The order starts as identity; updateMap sorts it by depth each frame.
        this.actorCount = this.mapActors.length;
        this.actorOrder = new int[this.actorCount];
        for (int i = 0; i < this.actorCount; i++) {
            this.actorOrder[i] = i;
        }
        // The camera is placed at once so the first paint of the new map is framed around the
        // hero.
        updateCamera();
    }

    /**
     * 地名条：新地图画入 backBuffer，横条展开后继续游戏
     */
    final void enterBanner() {
        // The new map is drawn into backBuffer before state 7 so the banner can show a still
        // picture of it.
        this.renderer.paintMap(this.backBuffer.getGraphics());
        this.fadeTimer = 0;
        requestScreen(7);
    }

    /**
     * 地图上每帧：角色更新，按深度排序，镜头跟随，检测门
     */
    final void updateMap() {
        // Battle countdown from startBattle: starting at 10, the battle opens 8 updates later when
        // the value reaches 2.
        if (this.transitionTimer > 2) {
            if (--this.transitionTimer == 2) {
                this.transitionTimer = 0;
                requestScreen(11);
            }
            return;
        }
        // Door countdown from checkDoors: 2 updates, then the banner.
        if (this.transitionTimer > 0) {
            if (--this.transitionTimer == 0) {
                enterBanner();
            }
            return;
        }
        // The text climbs 2 px per update until its bottom edge is no more than two line gaps from
        // the top.
        if (this.scrollingNarration) {
            this.narrationY -= 2;
            this.scrollingNarration = this.narrationY + this.narrationText.lineCount * this.lineGap > this.lineGap * 2;
        }
        // The world is frozen while either kind of narration is shown.
        if (this.scrollingNarration || this.pagedNarration) {
            return;
        }
        for (int i = 0; i < this.mapActors.length; i++) {
            // Index 0 is the hero; only other actors are marked dead when their hp runs out.
            if (i > 0 && this.mapActors[i].hp <= 0) {
                this.mapActors[i].dead = true;
            }
            this.mapActors[i].update();
        }
        // Insertion sort on posY; the order barely changes between frames, so each pass moves few
        // entries.
        for (int i = 1; i < this.actorCount; i++) {
            int k = this.actorOrder[i];
            int j = i;
            for (; j > 0 && this.mapActors[this.actorOrder[j - 1]].posY > this.mapActors[k].posY; j--) {
                this.actorOrder[j] = this.actorOrder[j - 1];
            }
            this.actorOrder[j] = k;
        }
        updateCamera();
        // A door hit replaces mapActors and sets transitionTimer, which blocks the encounter check
        // below.
        checkDoors();
        Actor hero = this.actors[0];
        // On map 1, with monster avoidance off, there is a 1 in 48 chance per qualifying update,
        // about one encounter per 4.8 seconds at 100 ms frames.
        if (this.mapId == 1 && !avoidMonsters && this.transitionTimer == 0 && hero.actionGroup == 1 && hero.hitResult == 0
                && this.random.nextInt(48) == 0) {
            startBattle(1, null);
        }
    }

    /**
     * 开战：布置双方，地图闪烁后进入战斗画面
     */
    final void startBattle(int group, Actor source) {
        // Encounters from random rolls or events pass null; a map enemy passes itself so endBattle
        // can remove it.
        this.battleSource = source;
        // One ally, or two once the companion has joined.
        this.allyCount = 1 + this.companionJoined;
        this.enemyCount = this.encounters[group].length;
        this.units = new FightCharacter[this.allyCount + this.enemyCount];
        for (int i = 0; i < this.allyCount; i++) {
            Actor a = this.actors[i];
            // Allies stand at x 180, y 150 and 210, bringing their current hp, mp and level from
            // the map.
            this.units[i] = new FightCharacter(this, i, 180, 150 + i * 60, a.hp, a.maxHp, a.power, a.maxPower, a.level, i,
                    this.fighterTypes[i][4], 0);
        }
        for (int i = 0; i < this.enemyCount; i++) {
            short[] e = this.fighterTypes[this.encounters[group][i]];
            // Enemies stand at x 60, y 140 plus 60 per slot, with full hp from column 7, full mp
            // from column 8, and level 1.
            this.units[this.allyCount + i] = new FightCharacter(this, this.encounters[group][i], 60, 140 + i * 60,
                    e[7], e[7], e[8], e[8], 1, i, e[4], 0);
        }
        this.drawOrder = new int[this.units.length];
        for (int i = 0; i < this.units.length; i++) {
            this.drawOrder[i] = i;
        }
        this.battlePhase = 0;
        this.damageShown = 0;
        this.damageX = 0;
        // The map under the encounter is frozen into backBuffer for the transition.
        this.renderer.paintMap(this.backBuffer.getGraphics());
        this.transitionTimer = 10;
        // The state stays on the map; updateMap counts transitionTimer down and opens state 11.
        requestScreen(6);
    }

    /**
     * 战斗中每帧：行动条增长，满了的同伴打开指令菜单，满了的敌人攻击；行动的演出与结算
     */
    final void updateBattle() {
        if (this.shakeY != 0) {
            // The amplitude shrinks by one as its sign flips: 4, -3, 2, -1, 0; shakeX mirrors it.
            this.shakeY = this.shakeY > 0 ? 1 - this.shakeY : -1 - this.shakeY;
            this.shakeX = -this.shakeY;
        }
        this.unitShakeX = this.shakeX;
        this.unitShakeY = this.shakeY;
        for (int i = 0; i < this.units.length; i++) {
            this.units[i].update();
        }
        // Units lower on screen are drawn later, as on the map.
        for (int i = 1; i < this.drawOrder.length; i++) {
            int k = this.drawOrder[i];
            int j = i;
            for (; j > 0 && this.units[this.drawOrder[j - 1]].posY > this.units[k].posY; j--) {
                this.drawOrder[j] = this.drawOrder[j - 1];
            }
            this.drawOrder[j] = k;
        }
        // Units are scanned by index, so when several are ready, allies act before enemies.
        if (this.battlePhase == 0) {
            for (int i = 0; i < this.units.length; i++) {
                if (this.units[i].hp > 0 && this.units[i].energy >= 500) {
                    this.activeUnit = i;
                    this.commandCursor = 0;
                    this.battlePhase = 1;
                    // Enemies skip the menu: they attack a random living ally at once; endAction
                    // leaves the battle when no ally lives, so this loop always finds one.
                    if (i >= this.allyCount) {
                        int target;
                        do {
                            target = this.random.nextInt(this.allyCount);
                        } while (this.units[target].hp <= 0);
                        startAction(target);
                    }
                    break;
                }
            }
        } else if (this.battlePhase == 5) {
            FightCharacter target = this.units[this.targetIndex];
            // Resolution waits until the attacker has finished walking to its target.
            if (this.units[this.activeUnit].moving) {
                return;
            }
            // The first pass resolves the action; later passes raise the number 2 px per update
            // until it is 24 px above the target's label, then the action ends.
            if (this.damageX == 0) {
                resolveAction();
            } else if ((this.damageY -= 2) < target.posY - target.labelOffset - 24) {
                endAction();
            }
        } else if (this.battlePhase == 6 && this.messagePages == null) {
            endBattle();
        }
    }

    /**
     * 开始行动：commandCursor 0 攻击，1 技能(battleSkillCursor)，2 物品；攻击对方时走到对象面前
     */
    final void startAction(int target) {
        // Shared by player commands and enemy attacks; enemies leave commandCursor at 0, so theirs
        // are always attacks.
        FightCharacter a = this.units[this.activeUnit];
        this.targetIndex = target;
        if (this.commandCursor == 1) {
            // Mana is paid as the skill starts; battleKey has already refused skills the unit
            // cannot afford.
            a.mp -= this.skillData[this.skillIds[this.activeUnit][this.battleSkillCursor]][0];
        }
        // Only a unit acting on the other side walks over: allies stop 30 px to the right of the
        // target, enemies 30 px to its left; heals and items stay in place.
        if (target >= this.allyCount != this.activeUnit >= this.allyCount) {
            FightCharacter t = this.units[target];
            a.setTarget(t.posX + (this.activeUnit < this.allyCount ? 30 : -30), t.posY);
        }
        // Phase 5 is entered even without movement, so resolution follows on the next update.
        this.battlePhase = 5;
    }

    /**
     * 结算行动：伤害、闪躲、回复，显示伤害数字并震动画面
     */
    final void resolveAction() {
        // Runs once per action, when damageX is still zero.
        FightCharacter t = this.units[this.targetIndex];
        int skill = this.commandCursor == 1 ? this.skillIds[this.activeUnit][this.battleSkillCursor] : -1;
        this.damageX = t.posX;
        this.damageY = t.posY - t.labelOffset;
        // Item effects were already stored as pendingHp or pendingMp by battleItemKey; only the
        // label position is needed here.
        if (this.commandCursor == 2) {
            return;
        }
        // Skills with target type 1 heal by their power value through pendingHp and deal no
        // damage.
        if (skill >= 0 && this.skillData[skill][2] == 1) {
            t.pendingHp = this.skillData[skill][1];
            return;
        }
        // A plain attack uses 100 percent; skills use their power column as the percentage.
        int damage = hitDamage(this.activeUnit, this.targetIndex, skill >= 0 ? this.skillData[skill][1] : 100);
        // A dodge plays state 2 with no damage, and damageShown stays 0.
        if (damage < 0) {
            t.setState(2);
            return;
        }
        // hp cannot go below zero.
        t.hp = Math.max(0, t.hp - damage);
        this.damageShown = damage;
        this.shakeY = 4;
    }

    /**
     * 一次攻击的伤害：对象按敏捷闪躲时返回 -1；否则攻击范围内取值乘 percent%，减去防御，至少 1
     */
    final int hitDamage(int attacker, int target, int percent) {
        // Dodge chance is twice the target's agility in percent: agility 10 gives 20 percent.
        if (this.random.nextInt(100) < statOf(target, 4) * 2) {
            return -1;
        }
        int min = statOf(attacker, 0);
        // Example: attack range 10 to 20, roll 16, percent 150, defence 5: 16 × 150 / 100 = 24,
        // minus 5 gives 19; the division truncates before defence is subtracted.
        int damage = (min + this.random.nextInt(statOf(attacker, 1) - min + 1)) * percent / 100 - statOf(target, 5);
        // A hit that is not dodged always does at least 1 damage.
        return damage < 1 ? 1 : damage;
    }

    /**
     * 战斗单位的属性：0 攻击下限 1 攻击上限 4 敏捷 5 防御；同伴算上装备
     */
    final int statOf(int unit, int stat) {
        if (unit >= this.allyCount) {
            // Enemies read their fighter type: column 9 minimum attack, 10 maximum, 11 defence, 12
            // agility.
            return this.fighterTypes[this.units[unit].type][stat == 4 ? 12 : stat == 5 ? 11 : 9 + stat];
        }
        Actor a = this.actors[unit];
        if (stat == 4) {
            return a.agility;
        } else if (stat == 5) {
            // Armour adds its itemStats column 1 to base defence.
            return a.armor + (this.armorSlot[unit] != -1 ? this.itemStats[this.armorSlot[unit]][1] : 0);
        }
        int attack = stat == 0 ? a.attackMin : a.attackMax;
        // The weapon scales attack by tenths: attack 25 with multiplier 12 gives 25 × 12 / 10 =
        // 30.
        return this.weaponSlot[0][unit] != -1 ? attack * this.weaponSlot[1][unit] / 10 : attack;
    }

    /**
     * 行动结束：回到原位，行动条清零，判断胜负
     */
    final void endAction() {
        FightCharacter a = this.units[this.activeUnit];
        // The actor returns to its home spot.
        a.setScreenPosition(a.homeX, a.homeY);
        // Energy resets so the unit waits for a full bar again.
        a.energy = 0;
        this.damageShown = 0;
        this.damageX = 0;
        int alive = 0;
        int foes = 0;
        for (int i = 0; i < this.units.length; i++) {
            // Units in state 6 keep that state; all others pick a new one from their situation.
            if (this.units[i].state != 6) {
                this.units[i].chooseState();
            }
            if (this.units[i].hp > 0) {
                if (i < this.allyCount) {
                    alive++;
                } else {
                    foes++;
                }
            }
        }
        this.battlePhase = 0;
        // A fully fallen party is checked first and goes to the defeat screen.
        if (alive == 0) {
            requestScreen(10);
        } else if (foes == 0) {
            winBattle();
        }
    }

    /**
     * 胜利：经验与金钱，升级
     */
    final void winBattle() {
        // Rewards are the sums of columns 13 and 14 over every enemy in the fight.
        int exp = 0;
        int gold = 0;
        for (int i = this.allyCount; i < this.units.length; i++) {
            exp += this.fighterTypes[this.units[i].type][13];
            gold += this.fighterTypes[this.units[i].type][14];
        }
        this.money += gold;
        StringBuffer text = new StringBuffer("战斗胜利！/获得经验").append(exp).append("，金钱").append(gold);
        // Every ally gets the full experience, including one at 0 hp.
        for (int i = 0; i < this.allyCount; i++) {
            if (gainExp(this.actors[i], exp)) {
                text.append("/").append(GameStrings.characterNames[i]).append("升到").append(this.actors[i].level).append("级");
            }
        }
        // Phase 6 is set before the message opens, so updateBattle waits for it to close and then
        // calls endBattle.
        this.battlePhase = 6;
        showMessage(text.toString(), 1, 17, false);
    }

    /**
     * 获得经验，够了就按 levelTable 升级，到 maxLevel 为止；升级返回 true
     */
    final boolean gainExp(Actor a, int exp) {
        boolean up = false;
        a.exp += exp;
        // Several levels can be gained at once, and leftover experience carries over: 40 of 50
        // plus 70 gives 110, one level up, 60 left against the new threshold.
        while (a.exp >= a.maxExp && a.level < this.maxLevel) {
            a.exp -= a.maxExp;
            // The next level is written to spriteId and resetStats is called before a.level is
            // read for the next threshold; loadGame restores levels the same way.
            a.spriteId = a.level + 1;
            a.resetStats();
            // kind2 picks the member's column in levelTable.
            a.maxExp = this.levelTable[a.level][7 + a.kind2 * 8];
            up = true;
        }
        // At the level cap, experience is held at the last threshold.
        if (a.exp > a.maxExp) {
            a.exp = a.maxExp;
        }
        return up;
    }

    /**
     * 战斗结束回到地图：生命与法力带回队伍，倒下的同伴留一点生命，打败的地图敌人消失
     */
    final void endBattle() {
        for (int i = 0; i < this.allyCount; i++) {
            // Fallen allies come back with 1 hp; others keep their battle hp, capped at maxHp.
            this.actors[i].hp = Math.max(1, Math.min(this.units[i].hp, this.actors[i].maxHp));
            this.actors[i].power = this.units[i].mp;
        }
        if (this.battleSource != null) {
            // The map enemy that started the fight is removed; random and event battles have no
            // source.
            this.battleSource.dead = true;
        }
        requestScreen(6);
    }

    /**
     * 镜头跟随主角，不超出地图
     */
    final void updateCamera() {
        // The hero is centred, with the offset kept between 0 and screen minus map size: for a 480
        // px wide map, hero x 400 gives 120 - 400 = -280, limited to -240. A map narrower than the
        // screen gets a positive offset.
        this.floorLayer.x = Math.max(this.screenWidth - this.floorLayer.pixelWidth,
                Math.min(0, this.screenWidth / 2 - this.actors[0].posX));
        this.floorLayer.y = Math.max(this.screenHeight - this.floorLayer.pixelHeight,
                Math.min(0, this.screenHeight / 2 - this.actors[0].posY));
        this.coverLayer.x = this.floorLayer.x;
        this.coverLayer.y = this.floorLayer.y;
    }

    /**
     * 主角朝门的方向站在门上：显示加载提示，载入目标地图
     */
    final void checkDoors() {
        Actor hero = this.actors[0];
        for (int i = 0; i < this.doorData.length; i++) {
            short[] d = this.doorData[i];
            // For door directions 0 and 1 the zone spans d[3] cells across and 16 px deep; for
            // others it is 16 px wide and d[3] cells tall. d[3] = 3 gives 24 by 16 px.
            int w = d[9] < 2 ? d[3] * 8 : 16;
            int h = d[9] < 2 ? 16 : d[3] * 8;
            // The hero must be on the current map, inside the zone, and facing the door's
            // direction.
            if (d[0] == this.mapId && hero.facing == d[9] && hero.posX >= d[1] * 8 && hero.posX < d[1] * 8 + w
                    && hero.posY >= d[2] * 8 && hero.posY < d[2] * 8 + h) {
                // The old map is painted before loading, so the screen holds it during the
                // 2-update countdown.
                this.renderer.paintMap(this.backBuffer.getGraphics());
                loadMap(d[4], d[5], d[6], d[7]);
                this.transitionTimer = 2;
                // Only the first matching door is used, since mapActors has just been replaced.
                return;
            }
        }
    }

    /**
     * 标志、封面与标题菜单
     */
    final void updateTitle() {
        long now = System.currentTimeMillis();
        // Each logo phase lasts 1200 ms; the last one switches to the cover without restarting the
        // timer.
        if (this.logoSequence && now - this.lastTime > 1200) {
            if (this.firstLogo) {
                this.firstLogo = false;
                this.companyPhase = true;
                this.lastTime = now;
            } else if (this.companyPhase) {
                this.companyPhase = false;
                this.introPhase = true;
                this.lastTime = now;
            } else if (this.introPhase) {
                this.introPhase = false;
                this.coverShown = true;
            }
        }
        if (this.coverShown || this.titleMenu) {
            // The cover background scrolls 2 px per update and wraps by its own width.
            this.coverScrollX -= 2;
            if (this.coverScrollX <= -this.coverBackImage.getWidth()) {
                this.coverScrollX += this.coverBackImage.getWidth();
            }
            // Changing the option shrinks the bar 30 px per update, then regrows it 15 px per
            // update: from 150, 5 updates to close and 10 to reopen.
            if (this.menuClosing) {
                this.menuBarWidth -= 30;
                if (this.menuBarWidth <= 0) {
                    this.menuBarWidth = 0;
                    this.menuClosing = false;
                }
            } else if (this.menuBarWidth < 150) {
                this.menuBarWidth += 15;
            }
        }
    }

    protected void paint(Graphics g) {
        // The clip is reset every frame because drawClippedImage and the clip helpers change it.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        switch (this.state) {
            case 0:
                this.renderer.paintTitle(g);
                break;
            case 5:
                this.renderer.paintOpening(g);
                break;
            case 6:
                this.renderer.paintMap(g);
                break;
            case 7:
                this.renderer.paintBanner(g);
                break;
            // The dialog box is drawn over the live map.
            case 9:
                this.renderer.paintMap(g);
                this.renderer.paintDialog(g);
                break;
            case 10:
                this.renderer.paintDefeat(g);
                break;
            case 11:
                this.renderer.paintBattle(g);
                break;
            case 12:
                this.renderer.paintBattleItems(g);
                break;
            case 1:
                this.renderer.paintSlots(g);
                break;
            case 2:
                this.renderer.paintSettings(g);
                break;
            case 3:
            case 4:
                this.renderer.paintTabs(g, this.tabPages, this.tabFrames);
                break;
            case 8:
                this.renderer.paintMenu(g);
                break;
            case 13:
                this.renderer.paintShop(g);
                break;
            case 18:
                this.smsSender.paint(g);
                break;
            case 17:
                // Puzzle screen: restartPuzzle leaves only one of the three puzzle objects
                // non-null, and this chain draws that one.
                g.setColor(0x203040);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                if (this.lockDial != null) {
                    this.lockDial.draw(0, 0, g);
                } else if (this.puzzleBoard != null) {
                    this.puzzleBoard.draw(g);
                    this.puzzleBoard.drawPieces(this.digits, 10, g);
                } else {
                    this.puzzleBoard2.draw(g);
                    this.puzzleBoard2.drawMoves(this.digits, 10, 8, 8, g);
                }
                clipFullScreen(g);
                break;
        }
        // The popup is drawn last, over every screen.
        this.renderer.paintMessage(g);
    }

    /**
     * 设备键码转为游戏键：1上 2下 3左 4右 5确认 6左软键 7右软键，其它键原样返回
     */
    final int toGameKey(int keyCode) {
        // Negative codes and the number keys 2, 8, 4, 6, 5 map onto the same game keys; anything
        // else, such as star and pound, passes through for mapKey.
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                return 1;
            case -2:
            case KEY_NUM8:
                return 2;
            case -3:
            case KEY_NUM4:
                return 3;
            case -4:
            case KEY_NUM6:
                return 4;
            case -5:
            case KEY_NUM5:
                return 5;
            case -6:
                return 6;
            case -7:
                return 7;
        }
        return keyCode;
    }

    protected void keyPressed(int keyCode) {
        int key = toGameKey(keyCode);
        synchronized (this) {
            // An open popup takes every key, and the screen below sees none until it closes.
            if (this.messagePages != null) {
                popupKey(key);
                return;
            }
            switch (this.state) {
                case 0:
                    titleKey(key);
                    break;
                case 5:
                    // Any key skips the opening.
                    startGame();
                    break;
                case 6:
                    mapKey(key);
                    break;
                case 9:
                    dialogKey(key);
                    break;
                case 10:
                    if (key == 5) {
                        this.titleMenu = true;
                        requestScreen(0);
                    }
                    break;
                case 11:
                    battleKey(key);
                    break;
                case 12:
                    battleItemKey(key);
                    break;
                case 1:
                    slotKey(key);
                    break;
                case 2:
                    if (key == 3 || key == 4) {
                        // Volume moves in steps of 5 within 0 to 100 and is saved as soon as it
                        // changes.
                        this.volume = Math.max(0, Math.min(100, this.volume + (key == 3 ? -5 : 5)));
                        XConnection.saveRecord(XConnection.intsToBytes(new int[] {this.volume}), "setting");
                    } else if (key == 7) {
                        requestScreen(this.returnState);
                    }
                    break;
                case 3:
                case 4:
                    if (key == 1 || key == 2) {
                        // Scrolling runs while the key is held; keyReleased sets the speed back to
                        // 0.
                        this.scrollSpeed = key == 1 ? 4 : -4;
                    } else if ((key == 3 || key == 4) && this.state == 4) {
                        // Left on tab 0 of three pages gives (0 + 2) % 3 = 2, so tabs wrap both
                        // ways.
                        this.tabIndex = (this.tabIndex + (key == 3 ? this.tabPages.length - 1 : 1)) % this.tabPages.length;
                        this.listScrollY = 0;
                    } else if (key == 7) {
                        requestScreen(this.returnState);
                    }
                    break;
                case 8:
                    menuKey(key);
                    break;
                case 13:
                    shopKey(key);
                    break;
                case 17:
                    puzzleKey(key);
                    break;
                case 18:
                    if (key == 1 || key == 2) {
                        this.smsSender.updatePopup(key == 1 ? -1 : 1);
                    } else if (key == 6 && this.smsSender.onAction() || key == 7 && this.smsSender.canClose()) {
                        requestScreen(8);
                    }
                    break;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int key = toGameKey(keyCode);
        synchronized (this) {
            // Releasing a direction stops the hero only if its current action belongs to that
            // direction (action id = key + 3).
            if (this.actors != null && key >= 1 && key <= 4 && this.actors[0].actionId == key + 3) {
                this.actors[0].stopMovement();
            }
            // Any key release stops list scrolling.
            this.scrollSpeed = 0;
            if (this.state == 17 && this.puzzleBoard != null) {
                this.puzzleBoard.resetMotion();
            }
        }
    }

    /**
     * 战斗按键：1 指令菜单 2 技能 3 选敌人 4 选同伴；右软键退回上一步
     */
    final void battleKey(int key) {
        int phase = this.battlePhase;
        if (phase == 1) {
            if (key == 1 || key == 2) {
                // The cursor wraps: up from 0 gives (0 + 2) % 3 = 2.
                this.commandCursor = (this.commandCursor + (key == 1 ? this.commandCount - 1 : 1)) % this.commandCount;
            } else if (key == 5 && this.commandCursor == 0) {
                this.battlePhase = 3;
                // Starting the search from the last ally lands on the first living enemy.
                this.targetIndex = nextUnit(this.allyCount - 1, 1, this.allyCount, this.units.length);
            } else if (key == 5 && this.commandCursor == 1) {
                this.battleSkillCursor = 0;
                this.battlePhase = 2;
            } else if (key == 5) {
                this.gridCursor = 0;
                showItemInfo(this.gridCursor);
                requestScreen(12);
            }
        } else if (phase == 2) {
            int count = this.skillCounts[this.activeUnit];
            int skill = this.skillIds[this.activeUnit][this.battleSkillCursor];
            if (key == 1 || key == 2) {
                this.battleSkillCursor = (this.battleSkillCursor + (key == 1 ? count - 1 : 1)) % count;
            } else if (key == 7) {
                this.battlePhase = 1;
            } else if (key == 5 && this.units[this.activeUnit].mp < this.skillData[skill][0]) {
                showMessage("法力不足", 1, 17, false);
            } else if (key == 5 && this.skillData[skill][2] == 1) {
                this.allyIndex = this.activeUnit;
                this.battlePhase = 4;
            } else if (key == 5) {
                this.targetIndex = nextUnit(this.allyCount - 1, 1, this.allyCount, this.units.length);
                this.battlePhase = 3;
            }
        } else if (phase == 3 || phase == 4) {
            int first = phase == 3 ? this.allyCount : 0;
            int end = phase == 3 ? this.units.length : this.allyCount;
            if (key >= 1 && key <= 4) {
                int step = key == 1 || key == 3 ? -1 : 1;
                if (phase == 3) {
                    this.targetIndex = nextUnit(this.targetIndex, step, first, end);
                } else {
                    this.allyIndex = nextUnit(this.allyIndex, step, first, end);
                }
            } else if (key == 7) {
                // Going back returns to the skill list if a skill was chosen, otherwise to the
                // command menu.
                this.battlePhase = this.commandCursor == 1 ? 2 : 1;
            } else if (key == 5) {
                startAction(phase == 3 ? this.targetIndex : this.allyIndex);
            }
        }
    }

    /**
     * 从 from 起按 step 方向找下一个活着的单位(在 first 到 end 之间循环)
     */
    final int nextUnit(int from, int step, int first, int end) {
        // Moves by step and wraps within first to end - 1, skipping units with no hp; it stops at
        // from if it comes back there. Example: first 2, end 5, from 4, step 1 goes to 2.
        int i = from;
        do {
            i += step;
            if (i >= end) {
                i = first;
            } else if (i < first) {
                i = end - 1;
            }
        } while (this.units[i].hp <= 0 && i != from);
        return i;
    }

    /**
     * 战斗中用物品：方向键移动格子，确认给行动中的同伴使用，右软键回到战斗
     */
    final void battleItemKey(int key) {
        int count = this.ownedItems[0].length;
        if (key >= 1 && key <= 4 && count > 0) {
            // The bag is shown as a grid ten columns wide, so up and down move by 10.
            int step = key == 1 ? -10 : key == 2 ? 10 : key == 3 ? -1 : 1;
            // The cursor is clamped, not wrapped.
            this.gridCursor = Math.max(0, Math.min(count - 1, this.gridCursor + step));
            showItemInfo(this.gridCursor);
        } else if (key == 7) {
            requestScreen(11);
        } else if (key == 5 && this.gridCursor < count && this.itemStats[this.ownedItems[0][this.gridCursor]][0] < 2) {
            FightCharacter u = this.units[this.activeUnit];
            short[] item = this.itemStats[this.ownedItems[0][this.gridCursor]];
            if (item[0] == 0) {
                u.pendingHp = item[1];
            } else {
                u.pendingMp = item[1];
            }
            // The item is used up before the action starts; acting on itself means no walk.
            useUp(this.gridCursor);
            requestScreen(11);
            startAction(this.activeUnit);
        }
    }

    /**
     * 背包第 index 格的物品少一个，用完就从背包里拿掉
     */
    final void useUp(int index) {
        // When the count reaches zero, both rows are rebuilt without the column. Ids {0, 5, 7}
        // with counts {1, 2, 1} at index 0 become {5, 7} and {2, 1}; callers must clamp their
        // cursors afterwards.
        if (--this.ownedItems[1][index] > 0) {
            return;
        }
        for (int row = 0; row < 2; row++) {
            int[] left = new int[this.ownedItems[row].length - 1];
            System.arraycopy(this.ownedItems[row], 0, left, 0, index);
            System.arraycopy(this.ownedItems[row], index + 1, left, index, left.length - index);
            this.ownedItems[row] = left;
        }
    }

    /**
     * 两人身上穿戴着的 id 物品件数
     */
    final int wornCount(int id) {
        // Used so that selling or equipping never takes more copies than the bag holds.
        int n = 0;
        for (int i = 0; i < 2; i++) {
            n += (this.weaponSlot[0][i] == id ? 1 : 0) + (this.armorSlot[i] == id ? 1 : 0);
        }
        return n;
    }

    /**
     * infoText 显示背包第 index 格物品的说明
     */
    final void showItemInfo(int index) {
        // An out-of-range index shows empty text rather than failing.
        String text = index < this.ownedItems[0].length ? GameStrings.itemTexts[this.ownedItems[0][index]] : "";
        this.infoText = new TextLayout(text, this.font, this.screenWidth - 40, 0);
    }

    /**
     * 游戏菜单：左右换页，右软键回地图；各页上下选择，确认使用
     */
    final void menuKey(int key) {
        Actor actor = this.actors[this.charIndex];
        if (this.targetPickOpen) {
            if (key == 1 || key == 2) {
                // With two members, up and down both toggle between them.
                this.targetCursor = 1 - this.targetCursor;
            } else if (key == 5) {
                this.targetPickOpen = false;
                useItem(this.actors[this.targetCursor]);
            } else if (key == 7) {
                this.targetPickOpen = false;
            }
        } else if (key == 3 || key == 4) {
            // Six pages wrap; left adds 5, which is the same as going back one.
            this.menuState = (this.menuState + (key == 3 ? 5 : 1)) % 6;
            openMenuTab();
        } else if (key == 7) {
            requestScreen(6);
        } else if (this.menuState == 0 && (key == 1 || key == 2)) {
            // The status page only switches member once the companion has joined.
            this.charIndex = this.companionJoined == 1 ? 1 - this.charIndex : 0;
        } else if (this.menuState == 1 && (key == 1 || key == 2)) {
            this.optionIndex = 1 - this.optionIndex;
            showEquipInfo();
        } else if (this.menuState == 1 && key == 5) {
            // Confirm works as a toggle: a filled slot skips the loop and is set back to -1, while
            // an empty slot takes the last item of the right type (2 weapon, 3 armour) that has a
            // copy not already worn.
            int[] slot = this.optionIndex == 0 ? this.weaponSlot[0] : this.armorSlot;
            int item = -1;
            for (int i = 0; slot[this.charIndex] == -1 && i < this.ownedItems[0].length; i++) {
                if (this.itemStats[this.ownedItems[0][i]][0] == 2 + this.optionIndex
                        && this.ownedItems[1][i] > wornCount(this.ownedItems[0][i])) {
                    item = this.ownedItems[0][i];
                }
            }
            slot[this.charIndex] = item;
            if (this.optionIndex == 0 && item != -1) {
                // The weapon multiplier is copied in; when a weapon is removed the old value
                // stays, and statOf ignores it because the slot holds -1.
                this.weaponSlot[1][this.charIndex] = this.itemStats[item][1];
            }
            showEquipInfo();
        } else if (this.menuState == 2 && (key == 1 || key == 2)) {
            int count = this.skillCounts[this.charIndex];
            this.skillCursor = (this.skillCursor + (key == 1 ? count - 1 : 1)) % count;
            // listTop keeps the cursor inside a 3-row window: cursor 5 with top 0 gives top 3.
            this.listTop = Math.max(0, Math.min(this.skillCursor, Math.max(this.listTop, this.skillCursor - 2)));
            showSkillInfo();
        } else if (this.menuState == 3 && (key == 1 || key == 2) && this.ownedItems[0].length > 0) {
            int count = this.ownedItems[0].length;
            this.itemCursor = (this.itemCursor + (key == 1 ? count - 1 : 1)) % count;
            // The same window rule, 9 rows tall.
            this.listTop = Math.max(0, Math.min(this.itemCursor, Math.max(this.listTop, this.itemCursor - this.visibleRows + 1)));
            showItemInfo(this.itemCursor);
        } else if (this.menuState == 3 && key == 5 && this.itemCursor < this.ownedItems[0].length
                && this.itemStats[this.ownedItems[0][this.itemCursor]][0] < 2) {
            // With two members, the player picks who gets the item first.
            if (this.companionJoined == 1) {
                this.targetPickOpen = true;
                this.targetCursor = 0;
            } else {
                useItem(actor);
            }
        } else if (this.menuState == 4 && (key == 1 || key == 2)) {
            this.scrollSpeed = key == 1 ? 4 : -4;
        } else if (this.menuState == 5 && (key == 1 || key == 2)) {
            int count = this.systemOptions.length;
            this.systemCursor = (this.systemCursor + (key == 1 ? count - 1 : 1)) % count;
        } else if (this.menuState == 5 && key == 5) {
            // Sub-screens opened from here return to the game menu.
            this.returnState = 8;
            switch (this.systemCursor) {
                case 0:
                case 1:
                    this.slotMode = this.systemCursor;
                    requestScreen(1);
                    break;
                case 2:
                    requestScreen(2);
                    break;
                case 3:
                    // A new purchase screen is created on every visit.
                    this.smsSender = new SmsSender(this.screenWidth, this.screenHeight, 2);
                    this.smsSender.select(1);
                    requestScreen(18);
                    break;
                case 4:
                    this.titleMenu = true;
                    requestScreen(0);
                    break;
            }
        }
    }

    /**
     * 换到菜单的一页：光标归零，准备说明文字
     */
    final void openMenuTab() {
        this.optionIndex = 0;
        this.skillCursor = 0;
        this.itemCursor = 0;
        this.listTop = 0;
        this.systemCursor = 0;
        this.listScrollY = 0;
        if (this.menuState == 1) {
            showEquipInfo();
        } else if (this.menuState == 2) {
            showSkillInfo();
        } else {
            // Pages other than equipment and skills show the first bag item.
            showItemInfo(0);
        }
    }

    final void showEquipInfo() {
        int item = this.optionIndex == 0 ? this.weaponSlot[0][this.charIndex] : this.armorSlot[this.charIndex];
        // Equipment and skill text is laid out 30 px narrower than item text.
        this.infoText = new TextLayout(item == -1 ? "未装备" : GameStrings.itemTexts[item], this.font, this.screenWidth - 70, 0);
    }

    final void showSkillInfo() {
        this.infoText = new TextLayout(GameStrings.skillTexts[this.skillIds[this.charIndex][this.skillCursor]], this.font,
                this.screenWidth - 70, 0);
    }

    /**
     * 在菜单里给 actor 用背包光标处的补药
     */
    final void useItem(Actor actor) {
        short[] item = this.itemStats[this.ownedItems[0][this.itemCursor]];
        // Type 0 restores hp and any other usable type restores power, both capped at their
        // maximum.
        if (item[0] == 0) {
            actor.hp = Math.min(actor.maxHp, actor.hp + item[1]);
        } else {
            actor.power = Math.min(actor.maxPower, actor.power + item[1]);
        }
        useUp(this.itemCursor);
        // The cursor is clamped after a column may have been removed; an empty bag gives 0.
        this.itemCursor = Math.max(0, Math.min(this.itemCursor, this.ownedItems[0].length - 1));
        showItemInfo(this.itemCursor);
    }

    /**
     * 存档栏：上下选栏，确认保存或读取，右软键返回
     */
    final void slotKey(int key) {
        if (key == 1 || key == 2) {
            // Three slots wrap; up adds 2.
            this.slotCursor = (this.slotCursor + (key == 1 ? 2 : 1)) % 3;
        } else if (key == 7) {
            requestScreen(this.returnState);
        } else if (key == 5 && this.slotMode == 0) {
            boolean saved = saveGame(this.slotCursor);
            // Slot texts are reread so the new save shows straight away.
            readSlots();
            showMessage(saved ? "保存成功" : "保存失败", 1, 17, false);
        } else if (key == 5 && this.slotFilled[this.slotCursor] == 1) {
            loadGame(this.slotCursor);
        }
    }

    /**
     * 存档：地图、位置、金钱、队伍、装备、背包、事件次数，以及日期
     */
    final boolean saveGame(int slot) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        int items = this.ownedItems[0].length;
        // Layout: 9 header ints, 6 per member (12), 1 item count, 2 per item, then one run count
        // per event: 9 + 12 + 1 = 22 fixed ints.
        int[] data = new int[22 + items * 2 + this.eventData.length];
        Actor hero = this.actors[0];
        // Calendar months count from 0, so 1 is added for the shown date.
        int[] head = {this.mapId, hero.posX, hero.posY, hero.facing, this.money, this.companionJoined,
                now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH)};
        System.arraycopy(head, 0, data, 0, head.length);
        int n = head.length;
        for (int i = 0; i < 2; i++) {
            Actor a = this.actors[i];
            data[n++] = a.level;
            data[n++] = a.exp;
            data[n++] = a.hp;
            data[n++] = a.power;
            data[n++] = this.weaponSlot[0][i];
            data[n++] = this.armorSlot[i];
        }
        data[n++] = items;
        for (int i = 0; i < items; i++) {
            data[n++] = this.ownedItems[0][i];
            data[n++] = this.ownedItems[1][i];
        }
        for (int i = 0; i < this.eventData.length; i++) {
            // Only column 5, the run counts, is saved; the rest of each event row comes from the
            // world file.
            data[n++] = this.eventData[i][5];
        }
        return XConnection.saveRecord(XConnection.intsToBytes(data), "save" + slot);
    }

    /**
     * 读档：新开一局后把存档里的一切放回去，回到存档时的地图与位置
     */
    final void loadGame(int slot) {
        byte[] bytes = XConnection.loadRecord("save" + slot);
        // Each int takes 4 bytes.
        int[] data = XConnection.bytesToInts(bytes, bytes.length / 4);
        // newGame rebuilds every table and the party first; the opening state it sets is replaced
        // by enterBanner at the end.
        newGame();
        this.money = data[4];
        this.companionJoined = data[5];
        // The first 9 ints are the header; the map and position are used only after the map loads.
        int n = 9;
        for (int i = 0; i < 2; i++) {
            Actor a = this.actors[i];
            // The level is restored through spriteId and resetStats, as in gainExp, and the
            // threshold is read for that level.
            a.spriteId = data[n++];
            a.resetStats();
            a.maxExp = this.levelTable[a.level][7 + i * 8];
            a.exp = data[n++];
            a.hp = data[n++];
            a.power = data[n++];
            this.weaponSlot[0][i] = data[n++];
            if (this.weaponSlot[0][i] != -1) {
                this.weaponSlot[1][i] = this.itemStats[this.weaponSlot[0][i]][1];
            }
            this.armorSlot[i] = data[n++];
        }
        int items = data[n++];
        this.ownedItems = new int[2][items];
        for (int i = 0; i < items; i++) {
            this.ownedItems[0][i] = data[n++];
            this.ownedItems[1][i] = data[n++];
        }
        for (int i = 0; i < this.eventData.length; i++) {
            this.eventData[i][5] = (short) data[n++];
        }
        // The map loads with the hero on cell (0, 0), then the saved pixel position is put back,
        // since the save holds pixels, not cells.
        loadMap(data[0], 0, 0, data[3]);
        this.actors[0].posX = data[1];
        this.actors[0].posY = data[2];
        updateCamera();
        enterBanner();
    }

    /**
     * 三个存档栏的说明：有存档的显示地名、等级与日期
     */
    final void readSlots() {
        for (int i = 0; i < 3; i++) {
            byte[] bytes = XConnection.loadRecord("save" + i);
            this.slotFilled[i] = bytes == null ? 0 : 1;
            if (bytes == null) {
                this.slotTexts[i][0] = "记录" + (i + 1);
                this.slotTexts[i][1] = "空";
            } else {
                // Only the 9 header ints and the hero's level at index 9 are needed for the slot
                // text.
                int[] data = XConnection.bytesToInts(bytes, 10);
                this.slotTexts[i][0] = GameStrings.locationNames[data[0]] + "  " + GameStrings.characterNames[0]
                        + " " + data[9] + "级";
                // Month and day are zero-padded: 7 becomes "07".
                this.slotTexts[i][1] = data[6] + "-" + (data[7] < 10 ? "0" : "") + data[7] + "-" + (data[8] < 10 ? "0" : "") + data[8];
            }
        }
    }

    /**
     * 地图上的按键：方向键行走，确认键交互，*键检测框，#键避怪
     */
    final void mapKey(int key) {
        // Keys are ignored during a door or battle transition.
        if (this.transitionTimer != 0) {
            return;
        }
        if (this.scrollingNarration) {
            // Confirm stops the scrolling narration early.
            this.scrollingNarration = key != 5;
        } else if (this.pagedNarration) {
            // The page box runs from pageTop to 28 px above the bottom: 320 - 30 - 28 = 262 px.
            int boxH = this.screenHeight - this.pageTop - 28;
            if (key == 1 || key == 2) {
                // pageY stays between pageTop and the point where the last line meets the box
                // bottom: with 20 px gaps and 20 lines, the lowest value is 30 + 262 - 400 = -108.
                this.pageY = Math.min(this.pageTop, Math.max(this.pageTop + boxH
                        - this.narrationText.lineCount * this.lineGap, this.pageY + (key == 1 ? 1 : -1) * this.lineGap));
            }
            this.pagedNarration = key != 5;
        } else if (key >= 1 && key <= 4) {
            if (!this.facingStatue) {
                // The hero cannot move while facingStatue is set.
                this.actors[0].performAction(key);
            }
        } else if (key == 5) {
            Actor target = this.actors[0].target;
            // Set before performAction(5) runs: the hero's target is a kind 7 actor whose event
            // row names a puzzle type.
            this.puzzlePending = target != null && target.kind == 7 && this.eventData[target.groupId][9] > 0;
            this.actors[0].performAction(5);
        } else if (key == 6) {
            // The menu opens on the status page for the hero.
            this.menuState = 0;
            this.charIndex = 0;
            openMenuTab();
            requestScreen(8);
        } else if (key == KEY_STAR) {
            this.showDetectBoxes = !this.showDetectBoxes;
        } else if (key == KEY_POUND) {
            avoidMonsters = !avoidMonsters;
        }
    }

    final void titleKey(int key) {
        // Any key leaves the cover and opens the menu bar from zero width.
        if (this.coverShown) {
            this.coverShown = false;
            this.titleMenu = true;
            this.menuBarWidth = 0;
        } else if (this.exitPrompt) {
            if (key == 6) {
                // Only the left soft key confirms exit; it stops the loop and then quits.
                this.running = false;
                this.midlet.quit();
            } else if (key == 7) {
                this.exitPrompt = false;
            }
        } else if (this.titleMenu) {
            if (key == 3 || key == 4) {
                this.closingItem = this.titleItem;
                // Six options wrap; left adds 5.
                this.titleItem = (this.titleItem + (key == 3 ? 5 : 1)) % 6;
                // The old option stays visible while the bar shrinks.
                this.menuClosing = true;
            } else if (key == 5) {
                this.menuClosing = false;
                // Sub-screens opened from the title return to it.
                this.returnState = 0;
                switch (this.titleItem) {
                    case 0:
                        newGame();
                        break;
                    case 1:
                        this.slotMode = 1;
                        requestScreen(1);
                        break;
                    case 2:
                        requestScreen(2);
                        break;
                    case 3:
                        requestScreen(4);
                        break;
                    case 4:
                        requestScreen(3);
                        break;
                    case 5:
                        this.exitPrompt = true;
                        break;
                }
            }
        }
    }

    /**
     * 打开消息框：mode 0 顶部滑入的横条，否则居中的框；anchor 文字对齐；flag 换用黄色框
     */
    public final void showMessage(String text, int mode, int anchor, boolean flag) {
        this.messageMode = mode;
        this.messageAnchor = anchor;
        this.messageYellow = flag ? 1 : 0;
        this.messagePage = 0;
        if (mode == 0) {
            // Banner mode always reserves two lines and starts fully above the screen, then slides
            // down.
            this.messagePages = XConnection.layoutLine(text, this.font, this.screenWidth - 16, 0);
            this.lineCount = 2;
            this.messageHeight = this.lineCount * this.lineHeight + 12;
            this.messageTextY = 6;
            this.messageY = -this.messageHeight;
        } else {
            this.messageWidth = this.screenWidth - 40;
            this.messagePages = XConnection.layoutLine(text, this.font, this.messageWidth - 16, 0);
            // Box mode sizes itself to the tallest page, so its height does not change while
            // paging.
            int lines = 1;
            for (int i = 0; i < this.messagePages.length; i++) {
                if (this.messagePages[i].lineCount > lines) {
                    lines = this.messagePages[i].lineCount;
                }
            }
            this.messageTextHeight = lines * this.messageLineHeight + 16;
            this.messageHeight = this.messageTextHeight;
        }
    }

    /**
     * 消息框：横条滑入后轻轻弹动；确认键翻页，最后一页关闭
     */
    final void updatePopup() {
        this.messageTicks++;
        if (this.messageY < 0) {
            // The banner slides 6 px per update and snaps to 0, then starts a small bounce.
            this.messageY += 6;
            if (this.messageY >= 0) {
                this.messageY = 0;
                this.messageBounce = 3;
            }
        } else if (this.messageBounce > 0 && this.messageTicks % 2 == 1) {
            this.messageBounce--;
        }
    }

    final void popupKey(int key) {
        // Confirm moves to the next page; after the last page the popup closes and keys go back to
        // the screen.
        if (key == 5 && ++this.messagePage >= this.messagePages.length) {
            this.messagePages = null;
        }
    }

    /**
     * 用 bands 条由深到浅的蓝色填充矩形
     */
    public final void fillBandedRect(Graphics g, int x, int y, int w, int h, int bands) {
        for (int i = 0; i < bands; i++) {
            // Band heights come from the differences between rounded edges, so they always add up
            // to h: with h 100 and 4 bands, the edges are at 0, 25, 50, 75 and 100 and the blue
            // goes 64, 96, 128, 160.
            int top = y + h * i / bands;
            g.setColor(0, 0, 64 + 128 * i / bands);
            g.fillRect(x, top, w, y + h * (i + 1) / bands - top);
        }
    }

    /**
     * 运行事件表 eventData 的一行：计次，显示它的文字，文字结束后执行它的效果
     */
    public final void startEvent(int eventId) {
        short[] event = this.eventData[eventId];
        // The count goes up before any effect runs, so effects guarded by a count of 1 fire only
        // on the first run.
        event[5]++;
        this.pendingEvent = eventId;
        // With a story, the effect waits until endStory calls runEvent.
        if (event[10] >= 0) {
            loadStory(event[10]);
        } else {
            runEvent();
        }
    }

    /**
     * 执行事件的效果：1 物品 2 金钱(只在第一次) 3 木修罗入队 4 商店 5 旁白 6 战斗
     */
    final void runEvent() {
        if (this.pendingEvent < 0) {
            return;
        }
        short[] event = this.eventData[this.pendingEvent];
        // pendingEvent is cleared before the effect, so an effect that starts another event cannot
        // repeat this one.
        this.pendingEvent = -1;
        switch (event[6]) {
            case 1:
                if (event[5] == 1) {
                    gainItem(event[7], event[8]);
                }
                break;
            case 2:
                if (event[5] == 1) {
                    this.money += event[7];
                    showMessage("获得金钱" + event[7], 0, 0, false);
                }
                break;
            case 3:
                this.companionJoined = 1;
                if (this.actors[0].target != null) {
                    // The joining character's map actor is removed at once; loadMap leaves it out
                    // from then on.
                    this.actors[0].target.dead = true;
                }
                showMessage(GameStrings.characterNames[1] + "加入队伍", 1, 17, false);
                break;
            case 4:
                this.shopType = event[7];
                // Shops open in buy mode.
                this.choiceIndex = 0;
                showShop();
                requestScreen(13);
                break;
            case 5:
                narrate(event[7], event[8]);
                break;
            case 6:
                startBattle(event[7], null);
                break;
        }
    }

    /**
     * 商店的格子：买时是出售的物品与价格，卖时是背包里的物品与数量；光标处物品的说明与价格
     */
    final void showShop() {
        if (this.choiceIndex == 0) {
            this.shopItems = new int[2][this.shopList.length];
            for (int i = 0; i < this.shopList.length; i++) {
                this.shopItems[0][i] = this.shopList[i];
                this.shopItems[1][i] = this.itemStats[this.shopList[i]][2];
            }
        } else {
            // Sell mode points at the bag's own arrays; useUp replaces them, so showShop must run
            // after every sale, which shopKey does.
            this.shopItems = new int[][] {this.ownedItems[0], this.ownedItems[1]};
        }
        int count = this.shopItems[0].length;
        // The cursor is clamped to the list; an empty list gives 0.
        this.gridCursor = Math.max(0, Math.min(this.gridCursor, count - 1));
        String text = "";
        if (count > 0) {
            int id = this.shopItems[0][this.gridCursor];
            text = GameStrings.itemTexts[id] + "/" + (this.choiceIndex == 0 ? "价格" : "卖价") + price(id);
        }
        this.infoText = new TextLayout(text, this.font, this.screenWidth - 40, 0);
    }

    /**
     * 物品的价格：买按 itemStats，卖得一半
     */
    final int price(int id) {
        // Selling returns half the price, rounded down: 75 gives 37.
        return this.itemStats[id][2] / (this.choiceIndex == 0 ? 1 : 2);
    }

    /**
     * 商店按键：方向键移动格子，左软键切换买卖，确认买或卖一个，右软键离开
     */
    final void shopKey(int key) {
        int count = this.shopItems[0].length;
        if (key >= 1 && key <= 4) {
            int step = key == 1 ? -10 : key == 2 ? 10 : key == 3 ? -1 : 1;
            this.gridCursor = Math.max(0, Math.min(count - 1, this.gridCursor + step));
        } else if (key == 6) {
            this.choiceIndex = 1 - this.choiceIndex;
            this.gridCursor = 0;
        } else if (key == 7) {
            requestScreen(6);
        } else if (key == 5 && count > 0) {
            int id = this.shopItems[0][this.gridCursor];
            // An item cannot be sold while every copy is worn.
            if (this.choiceIndex == 1 && this.shopItems[1][this.gridCursor] <= wornCount(id)) {
                showMessage("装备中不能卖", 1, 17, false);
            } else if (this.choiceIndex == 1) {
                this.money += price(id);
                useUp(this.gridCursor);
            } else if (this.money < price(id)) {
                showMessage("金钱不足", 1, 17, false);
            } else {
                this.money -= price(id);
                gainItem(id, 1);
            }
        }
        // The grid and text are rebuilt after every key, so they always match money and the bag.
        showShop();
    }

    /**
     * 物品放入背包
     */
    final void gainItem(int id, int count) {
        int i = 0;
        // Searches the bag for the id; a new id adds one column to both rows with a count of 0
        // before the count is added.
        while (i < this.ownedItems[0].length && this.ownedItems[0][i] != id) {
            i++;
        }
        if (i == this.ownedItems[0].length) {
            for (int row = 0; row < 2; row++) {
                int[] grown = new int[i + 1];
                System.arraycopy(this.ownedItems[row], 0, grown, 0, i);
                this.ownedItems[row] = grown;
            }
            this.ownedItems[0][i] = id;
        }
        this.ownedItems[1][i] += count;
        showMessage("获得" + GameStrings.itemNames[id] + "×" + count, 0, 0, false);
    }

    /**
     * 旁白：mode 0 可上下翻看的文字页，否则黑底上自动向上滚动的文字
     */
    final void narrate(int textId, int mode) {
        this.lineGap = this.fontHeight + 4;
        if (mode == 0) {
            // Paged text is 30 px narrower than the screen; scrolling text is 20 px narrower.
            this.narrationText = new TextLayout(this.stories[textId], this.font, this.screenWidth - 30, 0);
            this.pageY = this.pageTop;
            this.pagedNarration = true;
        } else {
            this.narrationText = new TextLayout(this.stories[textId], this.font, this.screenWidth - 20, 0);
            this.narrationHeight = this.screenHeight - this.lineGap * 4;
            // Scrolling starts at screenHeight - 2 × lineGap, just below the text area.
            this.narrationY = this.lineGap * 2 + this.narrationHeight;
            this.scrollingNarration = true;
        }
    }

    /**
     * 开始一段故事：对话画面逐页显示，带选择的故事在提问页给出三个选项
     */
    public final void loadStory(int storyId) {
        // Four segments mean a question followed by three answers; any other count is read
        // straight through.
        this.storySegments = XConnection.layoutLines(this.stories[storyId], this.font, this.screenWidth - 30, 2);
        this.choiceMade = false;
        this.choiceIndex = 0;
        this.dialogLineHeight = this.fontHeight + 2;
        this.lineCount = 3;
        // The dialog box holds three lines plus 12 px padding.
        this.dialogBoxHeight = this.lineCount * this.dialogLineHeight + 12;
        showPages(this.storySegments[0]);
        requestScreen(9);
    }

    final void showPages(TextLayout[] pages) {
        this.dialogPages = pages;
        // Every page must have at least two characters, because the first two are read as its
        // speaker codes.
        this.speakerCodes = new char[2][pages.length];
        for (int i = 0; i < pages.length; i++) {
            this.speakerCodes[0][i] = pages[i].text.charAt(0);
            this.speakerCodes[1][i] = pages[i].text.charAt(1);
        }
        this.dialogIndex = 0;
        // The first page slides in from the right edge.
        this.dialogSlide = this.screenWidth;
        setDialogMode();
    }

    /**
     * 带选择的故事，提问段的最后一页出现选项
     */
    final void setDialogMode() {
        // Choices appear only on the last page of the question segment, and only before a choice
        // is made.
        this.dialogMode = this.storySegments.length == 4 && !this.choiceMade
                && this.dialogIndex == this.dialogPages.length - 1 ? 5 : 0;
    }

    final void dialogKey(int key) {
        if (this.dialogMode == 5 && !this.choiceMade) {
            if (key == 3 || key == 4) {
                // The three choices wrap; left adds 2.
                this.choiceIndex = (this.choiceIndex + (key == 3 ? 2 : 1)) % 3;
            } else if (key == 5) {
                this.choiceMade = true;
                // The chosen answer replaces the pages, and choiceIndex is kept for endStory.
                showPages(this.storySegments[1 + this.choiceIndex]);
            }
        } else if (key == 5) {
            // The first confirm during a slide only finishes the slide.
            if (this.dialogSlide > 0) {
                this.dialogSlide = 0;
            } else if (++this.dialogIndex >= this.dialogPages.length) {
                endStory();
            } else {
                // A new slide starts only when the first speaker code changes.
                if (this.speakerCodes[0][this.dialogIndex] != this.speakerCodes[0][this.dialogIndex - 1]) {
                    this.dialogSlide = this.screenWidth;
                }
                setDialogMode();
            }
        }
    }

    /**
     * 故事结束：回到地图；敌人的故事之后开战，选了第一项的人物故事执行它关联的事件，否则执行等待的事件效果
     */
    final void endStory() {
        // The map state is set first, so a battle or event started below can change it again.
        requestScreen(6);
        Actor talker = this.actors[0].target;
        int kind = this.talkerKind;
        this.talkerKind = 0;
        if (kind == 3 && talker != null) {
            // For an enemy talker, its spriteId serves as the encounter group, and winning removes
            // it from the map.
            startBattle(talker.spriteId, talker);
        } else if (kind == 5 && this.choiceMade && this.choiceIndex == 0 && talker != null && talker.spriteId > 0) {
            startEvent(talker.spriteId);
        } else {
            runEvent();
        }
    }

    /**
     * 重新开始当前机关：按它事件行第 9 列建谜题，1 数阵 2 符图 3 水路
     */
    public final void restartPuzzle() {
        // All three puzzle objects are cleared so paint, update and key handling see only the one
        // built here.
        this.lockDial = null;
        this.puzzleBoard = null;
        this.puzzleBoard2 = null;
        // Column 9 of the hero target's event row picks the puzzle type.
        switch (this.eventData[this.actors[0].target.groupId][9]) {
            case 1:
                this.lockDial = new LockDial(loadSheet("lock"), XConnection.loadShortTable("/puzzle/lock.dat", 5), this);
                break;
            case 2:
                this.puzzleBoard = new PuzzleBoard(loadSheet("board"), XConnection.loadShortTable("/puzzle/board.dat", 5)[0],
                        0, 0, this);
                break;
            case 3:
                short[] p = XConnection.loadShortTable("/puzzle/pipe.dat", 6)[0];
                this.puzzleBoard2 = new PuzzleBoard2(loadSheet("pipe"), XConnection.loadShortTable("/puzzle/pipe.dat", 5)[0],
                        p[0], p[1], p[2], p[3], p[4], p[5], this);
                break;
        }
    }

    final SpriteSheet loadSheet(String name) {
        return new SpriteSheet("/puzzle/" + name + ".dat", XConnection.loadImage("puzzle/" + name));
    }

    /**
     * 机关每帧：符图的光标按住方向键时移动，水路流动；消息关掉后，解开的机关打开并执行事件，
     * 失败的在 gameFlags >= 0 时被强行打开(宝物损毁)，否则保持关闭
     */
    final void updatePuzzle() {
        boolean solved;
        boolean failed;
        if (this.lockDial != null) {
            solved = this.lockDial.solved;
            failed = this.lockDial.failed;
        } else if (this.puzzleBoard != null) {
            // A held direction repeats each update once more than 2 updates have passed since
            // puzzleKey last moved the cursor.
            if (++this.heldFrames > 2) {
                this.puzzleBoard.moveCursor();
            }
            solved = this.puzzleBoard.switchedOn;
            // For this board, placing every piece counts as failure.
            failed = this.puzzleBoard.allPlaced;
        } else {
            this.puzzleBoard2.update();
            solved = this.puzzleBoard2.solved;
            failed = this.puzzleBoard2.failed;
        }
        // The result waits until any popup, such as the failure message, is closed.
        if (this.messagePages == null && (solved || failed)) {
            Actor mechanism = this.actors[0].target;
            requestScreen(this.returnState);
            if (solved) {
                // The mechanism opens and its event runs as a normal success.
                mechanism.setAction(1);
                startEvent(mechanism.groupId);
            } else if (gameFlags >= 0) {
                mechanism.setAction(1);
                // A forced opening marks the event as already run, so its effect never fires.
                this.eventData[mechanism.groupId][5] = 1;
            }
        }
    }

    final void puzzleKey(int key) {
        if (this.lockDial != null) {
            this.lockDial.onKey(key);
        } else if (this.puzzleBoard2 != null) {
            this.puzzleBoard2.onKey(key);
        } else if (this.puzzleBoard.handleKey(key)) {
            showMessage(gameFlags >= 0 ? "机关损坏，/被强制打开。" : "开启机关失败", 1, 17, true);
        } else {
            // A move made by key press restarts the repeat delay.
            this.puzzleBoard.moveCursor();
            this.heldFrames = 0;
        }
    }

    /**
     * 按剪切区域 clipX clipY clipWidth clipHeight 绘制图片的一块，带变换
     */
    public final void drawClippedImage(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h,
                                       int transform) {
        // The anchor point is moved back by the drawn width or height for each transform code
        // before drawing; codes 5 to 7 move x by h and y by w.
        switch (transform) {
            case 1:
                y -= h;
                break;
            case 2:
                x -= w;
                break;
            case 3:
                x -= w;
                y -= h;
                break;
            case 5:
                x -= h;
                break;
            case 6:
                y -= w;
                break;
            case 7:
                x -= h;
                y -= w;
                break;
        }
        // Drawing is limited to the clip fields, which callers may change between calls.
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        SpriteSheet.drawTransformed(g, img, sx, sy, w, h, transform, x, y);
    }

    public static final void clipGameArea(Graphics g) {
        // Clips to rows 50 through 269 of a 240 px wide screen.
        g.setClip(0, 50, 240, 220);
    }

    public static final void clipFullScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }
}
