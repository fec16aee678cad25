import javax.microedition.lcdui.Graphics;

public final class FightCharacter {
	SpriteAnimation sprite;
	int frameStep;
	public int energy;
	public int hp;
	public int maxHp;
	public int armor;
	public int maxArmor;
	int scale;
	int variant;
	int state;
	GameCanvas game;
	public int shape;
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
	int pendingDamage;
	int pendingHeal;
	int popTimer;

	FightCharacter(GameCanvas game, int shape, int homeX, int homeY, int hp, int maxHp, int armor, int maxArmor, int scale, int variant, int speed, int zInit) {
		int step = 0;

		try {
			this.game = game;
			this.shape = shape;
			this.hp = hp;
			this.maxHp = maxHp;
			this.armor = armor;
			this.maxArmor = maxArmor;
			this.scale = scale;
			this.variant = variant;
			this.frameStep = 500 * game.frameDelay / (speed * 1000) * 8;
			this.zInit = zInit;
			this.zCurrent = zInit;
			step = 1;
			if ( this.game.tileA[this.shape] == null ) {
				this.game.tileA[this.shape] = XConnection.loadShortTable( "/fight_character/data_" + this.game.enemyTiles[this.shape][1], 0 )[0];
				this.game.tileB[this.shape] = XConnection.loadShortTable( "/fight_character/data_" + this.game.enemyTiles[this.shape][1], 2 );
				this.game.tileC[this.shape] = XConnection.loadShortTable( "/fight_character/data_" + this.game.enemyTiles[this.shape][1], 3 );
			}

			step = 2;
			if ( this.game.tileImages[this.shape] == null ) {
				this.game.tileImages[this.shape] = XConnection.loadImage( "fight_character/img_" + this.game.enemyTiles[this.shape][0] );
			}

			step = 3;
			if ( this.game.effectImages[this.shape] == null ) {
				this.game.effectImages[this.shape] = XConnection.loadImage( "head/" + (char)(this.game.enemyTiles[this.shape][5] + 97) + "a" );
			}

			step = 4;
			this.sprite = new SpriteAnimation( this.game.tileImages[this.shape], this.game.tileA[this.shape], this.game.tileB[this.shape], this.game.tileC[this.shape], this.game );
			this.homeX = homeX;
			this.posX = homeX;
			this.homeY = homeY;
			this.posY = homeY;
			step = 5;
			this.bodyWidth = this.game.enemyTiles[this.shape][2];
			this.labelOffset = this.game.enemyTiles[this.shape][3];
		} catch ( Exception ex ) {
			System.out.println( "initFightCharactorErro=" + step + ",shape=" + shape + ",Erro:" + ex.toString() );
		}

	}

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
			if ( (this.facing == 1 || this.facing == 3) && this.game.coverTiles != null ) {
				this.game.coverTiles.paint( g, this.posX + this.game.atk, this.posY + this.game.def );
			}

			this.sprite.paint( g, this.posX + this.game.atk, this.posY + this.game.def );
			if ( (this.facing == 2 || this.facing == 4) && this.game.coverTiles != null ) {
				this.game.coverTiles.paint( g, this.posX + this.game.atk, this.posY + this.game.def );
			}

			if ( this.state == 2 ) {
				g.setColor( 16711680 );
				if ( this.shape < 2 ) {
					XConnection.drawOutlinedString( g, "\u95ea\u8eb2", 65280, 0, this.homeX, this.homeY - this.labelOffset - 15, 17, 1 );
				} else {
					XConnection.drawOutlinedString( g, "\u672a\u51fb\u4e2d", 65280, 0, this.homeX, this.homeY - this.labelOffset - 15, 17, 1 );
				}
			}

			int offsetY = 0;
			if ( this.pendingDamage != 0 ) {
				String text = "+" + this.pendingDamage;
				this.game.helpView.drawBitmapText( g, text, this.posX - text.length() * 7 / 2, this.posY - this.popTimer, 2 );
				offsetY = 12;
			}

			if ( this.pendingHeal != 0 ) {
				String text = "+" + this.pendingHeal;
				this.game.helpView.drawBitmapText( g, text, this.posX - text.length() * 7 / 2, this.posY - this.popTimer + offsetY, 3 );
			}

		}
	}

	final void update() {
		this.sprite.nextFrame();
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
		if ( this.pendingDamage != 0 || this.pendingHeal != 0 ) {
			this.popTimer += 6;
			if ( this.popTimer > this.labelOffset + 15 ) {
				this.hp += this.pendingDamage;
				if ( this.hp > this.maxHp ) {
					this.hp = this.maxHp;
				}

				this.armor += this.pendingHeal;
				if ( this.armor > this.maxArmor ) {
					this.armor = this.maxArmor;
				}

				this.pendingHeal = 0;
				this.pendingDamage = 0;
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
