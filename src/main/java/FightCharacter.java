/*
 * Keeps one fighter's battle state: HP, MP, an energy gauge, an animation state and a screen
 * position. The constructor fills the shared per-type image and frame-table caches on the game
 * object the first time a type is used. The game calls update() each tick to advance the sprite,
 * fill energy, step towards a target set by setTarget() and apply pending HP/MP gains. paint()
 * draws the fighter, its status label and floating gain numbers, but only while the game state is
 * 11.
 */
import javax.microedition.lcdui.Graphics;

public final class FightCharacter {
	SpriteAnimation sprite;
	/**
	 * Energy added per update while the battle phase is 0; derived from the game's frame delay and
	 * the speed argument.
	 */
	int frameStep;
	/**
	 * Filled up to a cap of 500 by update().
	 */
	public int energy;
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;
	int level;
	int variant;
	/**
	 * Also selects the sprite sequence; see setState().
	 */
	int state;
	GameCanvas game;
	public int type;
	/**
	 * Movement steps are computed from this home point, not from the current position.
	 */
	int homeX;
	int homeY;
	public int posX;
	public int posY;
	int stepX;
	int stepY;
	int targetX;
	int targetY;
	boolean moving;
	public int labelOffset;
	public int bodyWidth;
	int zInit;
	int zCurrent;
	int facing;
	/**
	 * Gain waiting to be shown rising above the fighter and then added to hp by update().
	 */
	int pendingHp;
	int pendingMp;
	/**
	 * Pixels the pending numbers have risen; grows by 6 each update.
	 */
	int popTimer;

	FightCharacter(GameCanvas game, int type, int homeX, int homeY, int hp, int maxHp, int mp, int maxMp, int level, int variant, int speed, int zInit) {
		// Records how far setup got, so the catch message shows which load failed.
		int step = 0;

		try {
			this.game = game;
			this.type = type;
			this.hp = hp;
			this.maxHp = maxHp;
			this.mp = mp;
			this.maxMp = maxMp;
			this.level = level;
			this.variant = variant;
			// Integer arithmetic, e.g. frameDelay 100 and speed 1 give 50000 / 1000 * 8 = 400.
			this.frameStep = 500 * game.frameDelay / (speed * 1000) * 8;
			this.zInit = zInit;
			this.zCurrent = zInit;
			step = 1;
			// The tables and images are cached per type on the game object, so later fighters of
			// the same type reuse them.
			if ( this.game.fighterRegions[this.type] == null ) {
				this.game.fighterRegions[this.type] = XConnection.loadShortTable( "/fight_character/data_" + this.game.fighterTypes[this.type][1], 0 )[0];
				this.game.fighterFrames[this.type] = XConnection.loadShortTable( "/fight_character/data_" + this.game.fighterTypes[this.type][1], 2 );
				this.game.fighterSequences[this.type] = XConnection.loadShortTable( "/fight_character/data_" + this.game.fighterTypes[this.type][1], 3 );
			}

			step = 2;
			if ( this.game.fighterImages[this.type] == null ) {
				this.game.fighterImages[this.type] = XConnection.loadImage( "fight_character/img_" + this.game.fighterTypes[this.type][0] );
			}

			step = 3;
			if ( this.game.portraits[this.type] == null ) {
				// Adding 97 maps column 5 of the type row to a letter, so 0 selects "aa".
				this.game.portraits[this.type] = XConnection.loadImage( "head/" + (char)(this.game.fighterTypes[this.type][5] + 97) + "a" );
			}

			step = 4;
			this.sprite = new SpriteAnimation( this.game.fighterImages[this.type], this.game.fighterRegions[this.type], this.game.fighterFrames[this.type], this.game.fighterSequences[this.type], this.game );
			this.homeX = homeX;
			this.posX = homeX;
			this.homeY = homeY;
			this.posY = homeY;
			step = 5;
			this.bodyWidth = this.game.fighterTypes[this.type][2];
			this.labelOffset = this.game.fighterTypes[this.type][3];
		} catch ( Exception ex ) {
			System.out.println( "initFightCharactorErro=" + step + ",shape=" + type + ",Erro:" + ex.toString() );
		}

	}

	/**
	 * The step is a quarter of the distance from home, at least 1 per axis. For example, home x 40
	 * and target x 100 give stepX 15, reaching the target in 4 updates.
	 */
	final void setTarget(int x, int y) {
		this.targetX = x;
		this.targetY = y;
		this.stepX = (x - this.homeX) / 4;
		this.stepY = (y - this.homeY) / 4;
		if ( this.stepX < 0 ) {
			this.stepX = -this.stepX;
		}

		if ( this.stepY < 0 ) {
			this.stepY = -this.stepY;
		}

		if ( this.stepX == 0 ) {
			this.stepX = 1;
		}

		if ( this.stepY == 0 ) {
			this.stepY = 1;
		}

		this.moving = true;
		this.sprite.setSequence( 1 );
	}

	public final void paint(Graphics g) {
		if ( this.game.state == 11 ) {
			// Facings 1 and 3 draw the cover tiles before the sprite so they appear behind it,
			// while facings 2 and 4 draw them after so they appear in front.
			if ( (this.facing == 1 || this.facing == 3) && this.game.coverTiles != null ) {
				this.game.coverTiles.paint( g, this.posX + this.game.unitShakeX, this.posY + this.game.unitShakeY );
			}

			this.sprite.paint( g, this.posX + this.game.unitShakeX, this.posY + this.game.unitShakeY );
			if ( (this.facing == 2 || this.facing == 4) && this.game.coverTiles != null ) {
				this.game.coverTiles.paint( g, this.posX + this.game.unitShakeX, this.posY + this.game.unitShakeY );
			}

			// In state 2 a label is drawn above the home point, with one text for types 0 and 1
			// and another for the rest.
			if ( this.state == 2 ) {
				g.setColor( 16711680 );
				if ( this.type < 2 ) {
					XConnection.drawOutlinedString( g, "\u95ea\u8eb2", 65280, 0, this.homeX, this.homeY - this.labelOffset - 15, 17, 1 );
				} else {
					XConnection.drawOutlinedString( g, "\u672a\u51fb\u4e2d", 65280, 0, this.homeX, this.homeY - this.labelOffset - 15, 17, 1 );
				}
			}

			// When both gains show, the MP number sits 12 pixels below the HP one; the
			// text.length() * 7 / 2 term centres the 7-pixel glyphs on posX.
			int offsetY = 0;
			if ( this.pendingHp != 0 ) {
				String text = "+" + this.pendingHp;
				this.game.renderer.drawBitmapText( g, text, this.posX - text.length() * 7 / 2, this.posY - this.popTimer, 2 );
				offsetY = 12;
			}

			if ( this.pendingMp != 0 ) {
				String text = "+" + this.pendingMp;
				this.game.renderer.drawBitmapText( g, text, this.posX - text.length() * 7 / 2, this.posY - this.popTimer + offsetY, 3 );
			}

		}
	}

	final void update() {
		this.sprite.nextFrame();
		// The looped flag after nextFrame() moves state 5 on to 6 and state 7 on to 8.
		if ( this.sprite.looped ) {
			if ( this.state == 5 ) {
				this.setState( 6 );
			} else if ( this.state == 7 ) {
				this.setState( 8 );
			}
		}

		if ( this.game.state == 11 && this.game.battlePhase == 0 && this.hp > 0 ) {
			this.energy = this.energy + this.frameStep > 500 ? 500 : this.energy + this.frameStep;
		}

		if ( this.moving ) {
			if ( this.targetX > this.posX ) {
				this.posX = this.posX + this.stepX >= this.targetX ? this.targetX : this.posX + this.stepX;
			} else if ( this.targetX < this.posX ) {
				this.posX = this.posX - this.stepX <= this.targetX ? this.targetX : this.posX - this.stepX;
			}

			// Snaps to the target once it is less than one step away on this axis.
			if ( (this.targetX - this.posX) * (this.targetX - this.posX) < this.stepX * this.stepX ) {
				this.posX = this.targetX;
			}

			if ( this.targetY > this.posY ) {
				this.posY = this.posY + this.stepY >= this.targetY ? this.targetY : this.posY + this.stepY;
			} else if ( this.targetY < this.posY ) {
				this.posY = this.posY - this.stepY <= this.targetY ? this.targetY : this.posY - this.stepY;
			}

			if ( (this.targetY - this.posY) * (this.targetY - this.posY) < this.stepY * this.stepY ) {
				this.posY = this.targetY;
			}

			if ( this.targetX == this.posX && this.targetY == this.posY ) {
				this.moving = false;
			}
		}

		// apply the floating values once their pop-up animation has finished
		if ( this.pendingHp != 0 || this.pendingMp != 0 ) {
			this.popTimer += 6;
			// For example, labelOffset 30 gives a limit of 45, passed on the 8th update (48).
			// Gains are then clamped to the maximums.
			if ( this.popTimer > this.labelOffset + 15 ) {
				this.hp += this.pendingHp;
				if ( this.hp > this.maxHp ) {
					this.hp = this.maxHp;
				}

				this.mp += this.pendingMp;
				if ( this.mp > this.maxMp ) {
					this.mp = this.maxMp;
				}

				this.pendingMp = 0;
				this.pendingHp = 0;
				this.popTimer = 0;
			}
		}

	}

	final void setState(int state) {
		this.state = state;
		this.sprite.setSequence( state );
	}

	final void setScreenPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	/**
	 * Picks the idle sequence from HP. With maxHp 90, hp 0 gives state 5, hp 29 gives 4 and hp 30
	 * gives 0.
	 */
	final void chooseState() {
		if ( this.hp <= 0 ) {
			this.setState( 5 );
		} else if ( this.hp < this.maxHp / 3 ) {
			this.setState( 4 );
		} else {
			this.setState( 0 );
		}

	}
}
