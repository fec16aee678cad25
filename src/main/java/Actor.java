/*
 * Models one character on the map: its pixel position, the stats loaded from level tables, and an
 * animation played through SpriteAnimation. The constructor reads per-kind2 rows from GameCanvas
 * tables, and update() then runs once per frame, choosing its behaviour by kind. Every direction
 * change goes through setAction, which sets actionId, facing and dirX/dirY from speedTable.
 * tryMove and moveStep test the next position with checkCollision, against other map actors first
 * and then the collision grid. tryEngage stores the actor in actors[0].target, and interact()
 * later acts on that target.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Actor
{
	/**
	* X坐标
	*/
	public int posX;
	
	/**
	* Y坐标
	*/
	public int posY;
	
	/**
	* 临时X坐标
	*/
	int nextX;
	
	/**
	* 临时Y坐标
	*/
	int nextY;
	
	/**
	* 临时受阻类型
	*/
	int hitResult;//0未受阻,1地图受阻,2角色受阻
	
	/**
	* 游戏画面
	*/
	GameCanvas game;
	
	/**
	* 生命
	*/
	public int hp;
	
	/**
	* 最大生命
	*/
	public int maxHp;
	
	/**
	* 法力
	*/
	public int power;
	
	/**
	* 最大法力
	*/
	public int maxPower;

	/**
	* 经验
	*/
	public int exp;

	/**
	* 升级所需经验
	*/
	public int maxExp;

	/**
	* 动画帧
	*/
	public int animFrame;
	
	/**
	* 等级
	*/
	public int level;
	
	/**
	* 敏捷
	*/
	int agility;
	
	/**
	* 最小攻击
	*/
	public int attackMin;
	
	/**
	* 最大攻击
	*/
	public int attackMax;

	/**
	* 角色类型2。同kind一起标识角色
	*/
	int kind2;
	
	/**
	* 角色编号
	*/
	int index;
	
	/**
	* 角色属性表序号
	*/
	public int spriteId;	
	
	/**
	* 角色是否死亡
	*/
	boolean dead;
	
	/**
	* 角色是否可见
	*/
	boolean visible;
	
	/**
	* X方向速度
	*/
	int dirX;
	
	/**
	* Y方向速度
	*/
	int dirY;	
	
	/**
	* 动画动作管理器
	*/
	SpriteAnimation animator;
	
	/**
	* 标准移动步长
	*/
	int speed = 4;

	/**
	* 移动步长
	*/
	int step;

	/**
	* 关联编号
	*/
	int groupId;
	
	/**
	* 左偏移像素
	*/
	int frameX;
	
	/**
	* 上偏移像素
	*/
	int frameY;
	
	/**
	* 半宽
	*/
	int halfWidth; 

	/**
	* 半高
	*/
	int halfHeight;     
	
	/**
	* 等待计时器
	*/
	int idleTimer;
	
	/**
	* 是否被触发
	*/
	boolean triggered;
	
	/**
	* 是否不移动
	*/
	boolean stationary;
	
	/**
	* 甲
	*/
	public int armor;
	
	/**
	* 动画数据
	*/
	short spriteSheets[][];		
			
	boolean ready;
	
	/**
	* 计数值
	*/
	int counter;
	
	/**
	* 随机延时
	*/
	int nextRandomDelay;
	
	/**
	* 倾向于先移垂直
	*/
	boolean preferVertical;
	
	/**
	* 速度表
	*/
	int speedTable[];
	
	/**
	* 关联角色
	*/
	Actor target;
	
	/**
	* 下一个暂未执行的方向
	*/
	int pendingDir;
	/**
	 * Keypad codes in facing order up, down, left, right, so index 0..3 matches facing 0..3;
	 * randomWander picks one at random.
	 */
	static final int directionKeys[] = {
		Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6
	};
	
	/**
	* 可碰撞标志
	*/
	boolean collidable;
	
	/**
	* 动作序号
	*/
	int actionId;
	
	/**
	* 动作组。每4个动作构成一组
	*/
	int actionGroup;
	
	/**
	* 朝向
	*/
	int facing;
			
	/** 
	* 角色种类
	*/
	int kind;

	/**
	* 构造方法
	*/
	public Actor(GameCanvas gameScreen, int type, int type2, int number, int spriteId, 
		int facing, int groupId, int visible, int x, int y)
	{
	        // Records how far construction got; any exception is caught and only this number is
	        // printed, leaving the fields set before the failure in place.
	        int stage=0;
                try{
			this.game = gameScreen;
			this.kind = type;
			this.kind2 = type2;
			this.index = number;
			this.facing = facing;
			this.groupId = groupId;
			this.visible = visible != 0;
			// Converts tile coordinates to the centre pixel of an 8-pixel tile; tile (3,5) becomes
			// (28,44).
			this.posX = ( x << 3 ) + 4;
			this.posY = ( y << 3) + 4;
			this.spriteId = spriteId;

			this.hp = 1;
			stage=1;

			// actorTypes row layout used here: [0] 1 means collidable, [1] 0 means stationary,
			// [2],[3] frame offsets, [4],[5] half extents, [6] walking speed.
			this.collidable = this.game.actorTypes[this.kind2][0] == 1;
			this.stationary = this.game.actorTypes[this.kind2][1] == 0;
			this.pendingDir = -1;
			stage=2;

			this.animator = new SpriteAnimation(this.game.actorImages[this.kind2],
						this.game.actorRegions[this.kind2], this.game.actorFrames[this.kind2],
						this.game.actorSequences[this.kind2], this.game);

			this.frameX = this.game.actorTypes[this.kind2][2];
			this.frameY = this.game.actorTypes[this.kind2][3];
			this.halfWidth = this.game.actorTypes[this.kind2][4];
			this.halfHeight = this.game.actorTypes[this.kind2][5];
			this.speed = this.game.actorTypes[this.kind2][6];
			// Indexed by actionGroup (actionId >> 2); only group 1, the walk actions 4..7, has a
			// non-zero step, so every other group sets a direction with zero movement.
			this.speedTable = new int[] { 0, this.speed, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			stage=3;

			this.resetStats();
			stage=4;

			// Kind 4 looks up spriteId in auxRow; on a match spriteSheets gets the two rows at
			// that index, otherwise it stays null.
			if (this.kind == 4)
			{
				int pos = -1;

				for (int j = 0; j < this.game.auxRow.length; ++j)
				{
					if (this.game.auxRow[j] == this.spriteId)
					{
						this.spriteSheets = new short[2][];
						pos = j;
						break;
					}
				}

				if (pos != -1)
				{
					this.spriteSheets[0] = this.game.auxGrid2[pos];
					this.spriteSheets[1] = this.game.auxGrid[pos];
				}
			} else
				if ((this.kind == 7) && (this.game.eventData[this.groupId][5] != 0))
			{
				setAction(1);
			}
			stage=5;

			// Facing 0..3 is used directly as the action, so the actor starts in a standing action
			// whose step is speedTable[0], which is zero.
			this.setAction(this.facing);
		}catch( Exception  e ) {
		  System.out.println( new StringBuffer()
			      .append("initCharactorErro=")
			      .append(stage)
			      .toString() );

		}
	}

	/**
	* 重置属性
	*/
	final void resetStats()
	{	
		// Only kind 0 loads stats from levelTable; every other kind is left with hp 1.
		if (this.kind != 0)	
		{
			this.hp = 1;
			return;
		}

		// Clamps the row index to 1..20; a negative id becomes 1, not 0, and 25 becomes 20.
		if (this.spriteId < 0)
			this.spriteId = 1;
		else if (this.spriteId > 20)
			this.spriteId = 20;

		if (this.kind == 3)
		{
		 if (this.spriteId>=this.game.levelTable.length)
		 {
			this.hp = 1;
			return;
		 }
		}
		// Each levelTable row holds two 8-column blocks; kind2 1 reads the second, so its
		// attackMin comes from column 8 instead of column 0.
		final int pos = ((this.kind == 0) && (this.kind2 == 1)) ? 1 : 0;
		this.animFrame = 0;
		this.attackMin = this.game.levelTable[this.spriteId][0 + pos * 8];
		this.attackMax = this.game.levelTable[this.spriteId][1 + pos * 8];
		// hp and power are refilled to their new maximums.
		this.maxHp = (this.hp = this.game.levelTable[this.spriteId][2 + pos * 8]);
		this.maxPower = (this.power = this.game.levelTable[this.spriteId][3 + pos * 8]);
		this.agility = this.game.levelTable[this.spriteId][4 + pos * 8];
		this.armor = this.game.levelTable[this.spriteId][5 + pos * 8];
		this.level = this.game.levelTable[this.spriteId][6 + pos * 8];
	}

	/**
	* 绘制
	*/
	public final void drawSprite(Graphics g, int xOffset, int yOffset)
	{
		if (!this.visible)	return;
		
		this.animator.paint(g, xOffset, yOffset);
	}

	/**
	* 每帧更新
	*/
	final void update()
	{
		// A dead actor is hidden and skips animation and behaviour from then on.
		if (this.dead)	{
			this.visible = false;
			return;
		}
		
		this.animator.nextFrame();
		switch (this.kind)
		{
		case 0: //主角色
			tryMove();
			break;
		
		case 3:
			tryEngage(true);
			moveStep();
			break;

		case 4:
			// Kind 4 moves only in actions below 8 (groups 0 and 1); autoPlay stops it from
			// picking new directions, but moveStep still applies any direction it already has.
			if (this.actionId < 8)
			{
				if (!this.game.autoPlay)	randomWander();
				moveStep();
			}
			break;

		case 5:
		case 6:
		case 7:
		case 10:
			tryEngage(true);
			break;
			
		case 8:
			// Kind 8 is shown only while the current map id equals its groupId.
			this.visible = (this.game.mapId == this.groupId);
			break;

		case 9:
			tryEngage(true);
			// Kind 9 copies its trigger state into game.facingStatue every frame.
			this.game.facingStatue = this.triggered;
			break;

		default:
			break;
		}
	}

	/**
	* 随机走法
	*/
	final void randomWander()
	{
		// idleTimer rises by 2 per call; on reaching the delay, a new delay of 128..255 is drawn
		// (a non-negative int mod 128, plus 128), which is 64..128 calls. The initial delay is 0,
		// so the first call picks a direction at once.
		if (this.idleTimer >= nextRandomDelay)	{
			this.idleTimer = 0;
			this.nextRandomDelay = Math.abs(this.game.random.nextInt() >>> 1) % 128 + 128;
			performAction(directionKeys[Math.abs(this.game.random.nextInt() >>> 1) % 4]);
			return;
		}
		this.idleTimer += 2;

		// A stopped actor, for example one whose direction moveStep cleared after a hit, picks a
		// new direction at once.
		if ((this.dirX == 0 && this.dirY == 0))
			performAction(directionKeys[Math.abs(this.game.random.nextInt() >>> 1) % 4]);
	}

	/**
	* 尝试移动。主角色
	*/
	final boolean tryMove()
	{
		// pendingDir holds the facing that was blocked while the actor sidesteps; each frame it
		// checks whether one speed step that way is free. pendingDir is cleared before
		// performAction, so setAction switches the animation back. Codes 1..4 become walk states
		// 4..7.
		if ((this.pendingDir != -1) && (this.actionGroup == 1))
		{
			if (this.pendingDir == 0)
			{
				if (checkCollision(this.posX, this.posY - this.speed) == 0)
				{
					this.pendingDir = -1;
					performAction(1);
				}
			} else if (this.pendingDir == 1)
			{
				if (checkCollision(this.posX, this.posY + this.speed) == 0)
				{
					this.pendingDir = -1;
					performAction(2);
				}
			} else if (this.pendingDir == 2)
			{
				if (checkCollision(this.posX - this.speed, this.posY) == 0)
				{
					this.pendingDir = -1;
					performAction(3);
				}
			} else if (checkCollision(this.posX + this.speed, this.posY) == 0)
			{
				this.pendingDir = -1;
				performAction(4);
			}
		}

		// Attempts the step given by dirX/dirY; the return value is true when blocked and false
		// when the actor moved.
		this.nextX = (this.posX + this.dirX);
		this.nextY = (this.posY + this.dirY);
		this.hitResult = checkCollision(this.nextX, this.nextY);
		final int face;
		
		if (this.hitResult != 0)
		{
			this.dirY = 0;
			this.dirX = 0;
			this.idleTimer = 0;

			// 被地图挡住时尝试从斜向绕行
			if ((this.pendingDir == -1) && (this.hitResult == 1) &&
				(this.actionGroup == 1))
			{
				face = this.actionId % 4;

				if (face == 0)
				{
					if (checkCollision(this.posX - 8, this.posY - 8) == 0)
					{
						this.pendingDir = face;
						performAction(3);
					} else if (checkCollision(this.posX + 8, this.posY - 8) == 0)
					{
						this.pendingDir = face;
						performAction(4);
					}
				} else if (face == 1)
				{
					if (checkCollision(this.posX - 8, this.posY + 8) == 0)
					{
						this.pendingDir = face;
						performAction(3);
					} else if (checkCollision(this.posX + 8, this.posY + 8) == 0)
					{
						this.pendingDir = face;
						performAction(4);
					}
				} else if (face == 2)
				{
					if (checkCollision(this.posX - 8, this.posY - 8) == 0)
					{
						this.pendingDir = face;
						performAction(1);
					} else if (checkCollision(this.posX - 8, this.posY + 8) == 0)
					{
						this.pendingDir = face;
						performAction(2);
					}
				} else if (face == 3)
				{
					if (checkCollision(this.posX + 8, this.posY - 8) == 0)
					{
						this.pendingDir = face;
						performAction(1);
					} else if (checkCollision(this.posX + 8, this.posY + 8) == 0)
					{
						this.pendingDir = face;
						performAction(2);
					}
				}
			}

			return true;
		}
		this.posX += this.dirX;
		this.posY += this.dirY; 
		return false;
	}

	/**
	* 移动一个步长。更新位置
	*/
	final void moveStep()
	{
		// Does nothing while still; on a hit it clears the direction and stopMovement switches to
		// the standing action of the same facing.
		if ((this.dirX == 0) && (this.dirY == 0))	return;

		nextX = this.posX + this.dirX;
		nextY = this.posY + this.dirY;
		this.hitResult = checkCollision(this.nextX, this.nextY);

		if (this.hitResult != 0)
		{
			this.dirY = 0;
			this.dirX = 0;
			this.idleTimer = 0;

			stopMovement();
			return;
		}
		this.posX += this.dirX;
		this.posY += this.dirY;
	}

	/**
	* 朝指定坐标移动
	*/
	final void moveToward(int targetX, int targetY)
	{
		int xDist = targetX - this.posX;
		int yDist = targetY - this.posY;

		// Snaps an axis to the target once it is closer than one speed step.
		if (Math.abs(xDist) < speed)		this.posX = targetX;
		if (Math.abs(yDist) < speed)		this.posY = targetY;

		// With both distances non-zero, preferVertical false walks the shorter axis first and true
		// walks the longer. For example, xDist 10, yDist -30 with preferVertical false calls
		// moveX(10) and walks right.
		if (xDist == 0)			moveY(yDist);
		else if (yDist == 0)		moveX(xDist);
		else if (Math.abs(xDist) < Math.abs(yDist))	{
			if (this.preferVertical)		moveY(yDist);
			else				moveX(xDist);
		} else {
			if (this.preferVertical)		moveX(xDist);
			else				moveY(yDist);
		}
	}

	/**
	* 朝水平方向移动
	*/
	final void moveX(int x)
	{
		// The action changes only when dirX does not already point the requested way, so repeated
		// calls do not restart the walk; a zero distance does nothing.
		if (x < 0)
		{
			if (this.dirX >= 0)
			{
				stopMovement();
				performAction(Canvas.KEY_NUM4);
			}
		} else if (x > 0)
			if (this.dirX <= 0)
		{
			stopMovement();
			performAction(Canvas.KEY_NUM6);
		}
	}

	/**
	* 朝垂直方向移动
	*/
	final void moveY(int y)
	{
		if (y < 0)
		{
			if (this.dirY >= 0)
			{
				stopMovement();
				performAction(Canvas.KEY_NUM2);
			}
		} else if (y > 0)
			if (this.dirY <= 0)
		{
			stopMovement();
			performAction(Canvas.KEY_NUM8);
		}
	}

	/**
	* 尝试触发。主角色靠近并朝向本角色时触发
	*/
	final boolean tryEngage(boolean isPlayer)
	{
		// The flag is passed on as the facing requirement of isPlayerNear. Actors with at least 8
		// animation sequences are also stopped when triggered.
		if ((isPlayerNear(25, isPlayer)) && (!this.game.autoPlay))
		{
			this.triggered = true;
			this.game.actors[0].target = this;
			if ((this.animator.sequences.length >= 8))	stopMovement();
			return true;
		}
		this.triggered = false;
		return false;
	}

	/**
	* 是否接近主角色
	*/
	final boolean isPlayerNear(int range, boolean facing)
	{
		// Compares the squared distance to range squared, avoiding a square root; range 25 means a
		// squared distance below 625.
		if ((this.posX - this.game.actors[0].posX) * (this.posX - this.game.actors[0].posX) + (this.posY - this.game.actors[0].posY) *
			(this.posY - this.game.actors[0].posY) < range * range)
		{
			if (!facing) return true; //不考虑朝向

			// The player must face this actor along the dominant axis. For example, if this actor
			// is left of the player, the player needs facing 2 (left). Equal offsets fall to the
			// vertical test.
			if (Math.abs(this.posX - this.game.actors[0].posX) >
				Math.abs(this.posY - this.game.actors[0].posY))
			{
				if (this.posX < this.game.actors[0].posX)
				{
					if (this.game.actors[0].facing == 2)
						return true;
				} else if (this.game.actors[0].facing == 3)
				return true;
			} else if (this.posY < this.game.actors[0].posY)
			{
				if (this.game.actors[0].facing == 0)
					return true;
			} else if (this.game.actors[0].facing == 1)
				return true;
		}

		return false;
	}

	/**
	* 根据输入按钮执行动作。主角色或队友
	*/
	final void performAction(int key)
	{
		// Actors with hp 0 or less ignore all input.
		if (this.hp <= 0)	return;

		switch (key)
		{
		case 5:
		case Canvas.KEY_NUM5:
			interact();
			break;
		default:
			// Movement keys change the action only from actions below 12 or from action 56.
			if (	(this.actionId < 12) ||
				(this.actionId == 56))
				mapKeyToState(key);
			break;
		}
	}

	/**
	* 将按钮动作转换为模式
	*/
	final void mapKeyToState(int key)
	{
		int state = -1;

		// Accepts both the internal codes 1..4 used by tryMove and keypad codes; they map to walk
		// states 4..7, and any other key is ignored.
		switch (key)
		{
		case 1:
		case Canvas.KEY_NUM2:	state = 4;	break;
		case 2:
		case Canvas.KEY_NUM8:	state = 5;	break;
		case 3:
		case Canvas.KEY_NUM4:	state = 6;	break;
		case 4:
		case Canvas.KEY_NUM6:	state = 7;	break;
		}

		if (state != -1)		setAction(state);
	}

	/**
	* 触发与关联角色的交互
	*/
	final void interact()
	{
		// Interaction needs a living target that is still triggered by tryEngage.
		if ((this.target == null) || (this.target.dead) || (!this.target.triggered))
			return;
		if (this.target.kind == 7)
		{
			// Kind 7 reacts only while its eventData flag at index 5 is 0. If puzzlePending is
			// set, it saves the current state and requests screen 17 instead of starting the
			// event.
			if (this.game.eventData[this.target.groupId][5] == 0)
			{
				if (this.game.puzzlePending)
				{
					this.game.returnState = this.game.state;
					this.game.requestScreen(17);
					return;
				}
				this.target.setAction(1);
				this.game.startEvent(this.target.groupId);
				return;
			}
		}
		else if (this.target.kind == 9)
		{
			// Kind 9 puts the player in action 27 and uses eventData index 5 as a count. Below 8,
			// the story text is replaced by a message built from the count and the remainder (8
			// minus the count), after saving the original text once in statueStory.
			setAction(27);
			if (this.game.eventData[this.target.groupId][5] < 8)
			{
				if (this.game.statueStory == null)
					this.game.statueStory=this.game.stories[this.game.eventData[target.groupId][10]];
				this.game.stories[this.game.eventData[target.groupId][10]] = new StringBuffer().append(
				    "ab神仙姊姊饶命！我已经磕了#").append(this.game.eventData[target.groupId][5]).append("#个头。再给你磕#").append(
				    (8 - this.game.eventData[target.groupId][5])).append("#个！").toString();
				this.game.startEvent(this.target.groupId);
				return;
			}
			// At a count of 8 or more, the original text is restored, the statue's hp is set to 0,
			// and the event started uses its spriteId rather than its groupId.
			this.game.stories[this.game.eventData[target.groupId][10]] = this.game.statueStory;
			this.target.hp = 0;
			this.game.facingStatue = false;
			this.game.startEvent(this.target.spriteId);
			this.target = null;
			return;
		}
		else if (this.target.kind == 10)
		{
			this.game.startEvent(this.target.groupId);
			return;
		}
		else if ((this.target.kind == 5) || (this.target.kind == 3))
		{
			// Kinds 5 and 3 open dialogue by groupId, recording which kind is talking.
			this.game.talkerKind = this.target.kind;
			this.game.loadStory(this.target.groupId);
			return;
		}
	}

	/**
	* 某坐标是否受阻
	*/
	final boolean isBlocked(final int x, final int y)
	{
		// Points outside the map count as free; inside, each grid cell covers 8×8 pixels, so pixel
		// (17,30) reads collision[3][2].
		if ((x < 0) || (y < 0) || (x >= this.game.floorLayer.pixelWidth) ||
			(y >= this.game.floorLayer.pixelHeight) || (this.game.collision[y >> 3]
			[x >> 3] == 0))	return false;
		return true;
	}

	/**
	* 检测人物碰撞。受阻说明
	* 返回值:0未受阻,1地图受阻,2角色受阻
	*/
	final int checkCollision(int sx, int sy)
	{
		// autoPlay, or a groupId of -1, turns off all collision for this actor.
		if (this.game.autoPlay || this.groupId == -1)
			return 0;

		for (int i = this.game.mapActors.length - 1; i >= 0; --i)
		{
			// If this actor is not collidable, every other actor is skipped, but the map test
			// below still runs.
			if (	(this.game.mapActors[i].dead) ||
				(!this.game.mapActors[i].visible) ||
				(this.game.mapActors[i] == this) ||
				(!this.game.mapActors[i].collidable) ||
				(!this.collidable)
				)	continue;			

			if (	rectOverlap(
				sx - this.halfWidth, sy - this.halfHeight, 
				sx + this.halfWidth,  sy + this.halfHeight, 
				this.game.mapActors[i].posX - this.game.mapActors[i].halfWidth,
				this.game.mapActors[i].posY - this.game.mapActors[i].halfHeight,
				this.game.mapActors[i].posX + this.game.mapActors[i].halfWidth,
				this.game.mapActors[i].posY + this.game.mapActors[i].halfHeight
				)	)	return 2;
		}
		
		// Only the four corners of the actor's box are tested against the collision grid.
		if (	isBlocked(sx - this.halfWidth, sy - this.halfHeight) || //左上
			isBlocked(sx + this.halfWidth, sy - this.halfHeight) ||	//右上
			isBlocked(sx - this.halfWidth, sy + this.halfHeight) ||  //左下
			isBlocked(sx + this.halfWidth, sy + this.halfHeight)	//右下
			)	{
				return 1;
			}

		return 0;
	}

	/**
	* 矩形是否重叠
	*/
	final boolean rectOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		// Edges are inclusive, so boxes that only touch count as overlapping; x2 = 10 and x3 = 10
		// overlap.
		if ((x1 > x4) || (x2 < x3) || (y1 > y4) || (y2 < y3)) return false;
		return true;
	}

	/**
	* 设置动作
	*/
	final void setAction(int state)
	{
		// Out-of-range or empty sequences are ignored, leaving the current action unchanged.
		if ((state < 0) || (state >= this.animator.sequences.length))		return;
		if (this.animator.sequences[state].length == 0)		return;
		
		// The low two bits of the state give the direction; state 6 gives facing 2, left.
		this.facing = state % 4;
		
		// While kind 0 is sidestepping, only facing and direction change. The animation and
		// actionId stay on the blocked walk, so the sprite keeps its old pose while sliding
		// sideways.
		if ((this.pendingDir == -1) || (this.kind != 0))	{
			this.animator.setSequence(state); //动画切换到新状态
			this.actionId = state;
			this.actionGroup = this.actionId >> 2;
		}
		this.step = this.speedTable[this.actionGroup];
		this.dirY = 0;
		this.dirX = 0;

		switch (this.facing)
		{
		case 0: //往上
			this.dirY = -this.step;
			break;
		
		case 1: //往下
			this.dirY = this.step;
			break;
		
		case 2: //往左
			this.dirX = -this.step;
			break;
		
		case 3: //往右
			this.dirX = this.step;
			break;
		}
	}

	/**
	* 停止移动
	*/
	final void stopMovement()
	{
		if (this.hp <= 0) return;
		
		// Only actions below 12 are stopped; kind 6 has its pending sidestep cleared but keeps its
		// current action.
		if (this.actionId < 12)
		{
			this.pendingDir = -1;
			if (this.kind != 6)
				setAction(this.actionId % 4);
		}
	}
}
