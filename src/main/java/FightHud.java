/*
 * Base class for the battle and menu screen painter: subclasses supply the screen-specific paint
 * methods, while this class holds shared drawing helpers for panels, boxes, gauges, bitmap digits
 * and scroll lists. Screen size, font and line height are copied from the game at construction.
 * Many helpers read images and settings from the game object, and some write its
 * clipX/clipY/clipWidth/clipHeight fields around frame drawing through game.hud. panelY,
 * innerWidth, innerHeight and rowHeight are static, so every instance shares the values the last
 * drawScrollList() or paintMessage() call left there.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class FightHud {
	GameCanvas game;
	public static int screenWidth;
	public static int screenHeight;
	int panelX;
	public static int panelY;
	public static int innerWidth;
	public static int innerHeight;
	public static int rowHeight;
	int lineHeight;
	Font font;
	int[] palette;

	public FightHud(GameCanvas game) {
		// Nine colours that rise and fall symmetrically around the middle entry.
		this.palette = new int[]{3342336, 6684672, 10027008, 13369344, 16711680, 13369344, 10027008, 6684672, 3342336};
		this.game = game;
		this.screenWidth = this.game.screenWidth;
		this.screenHeight = this.game.screenHeight;
		this.font = this.game.font;
		this.lineHeight = this.game.fontHeight;
	}

	public abstract void paintTitle(Graphics g);

	/**
	 * Tiles the back image twice from coverScrollX, bottom-left anchored (36), so a horizontal
	 * scroll shows no gap. It then draws the bar image in two clipped halves, VCENTER|LEFT (6) and
	 * VCENTER|RIGHT (10), which meet at the screen centre. Finally it leaves game.clipX/clipWidth
	 * set to the menu bar span.
	 */
	public final void drawCover(Graphics g) {
		g.drawImage(this.game.coverBackImage, this.game.coverScrollX, this.screenHeight, 36);
		g.drawImage(this.game.coverBackImage, this.game.coverScrollX + this.game.coverBackImage.getWidth(), this.screenHeight, 36);
		g.drawImage(this.game.coverImage, this.screenWidth >> 1, this.screenHeight - 44 >> 1, 3);
		g.setClip(this.screenWidth / 2 - this.game.menuBarWidth / 2 - 23, 0, this.game.menuBarWidth / 2 + 23, this.screenHeight);
		g.drawImage(this.game.barImage, this.screenWidth / 2 - this.game.menuBarWidth / 2 - 23, this.screenHeight - 30, 6);
		g.setClip(this.screenWidth >> 1, 0, this.game.menuBarWidth / 2 + 23, this.screenHeight);
		g.drawImage(this.game.barImage, this.screenWidth / 2 + this.game.menuBarWidth / 2 + 23, this.screenHeight - 30, 10);
		this.game.clipX = this.screenWidth - this.game.menuBarWidth >> 1;
		this.game.clipWidth = this.game.menuBarWidth;
	}

	public abstract void paintSlots(Graphics g);

	public abstract void paintTabs(Graphics g, TextLayout[] layouts, int[] values);

	public abstract void paintSettings(Graphics g);

	public abstract void paintBanner(Graphics g);

	public abstract void paintMap(Graphics g);

	public abstract void paintOpening(Graphics g);

	public abstract void paintMenu(Graphics g);

	public abstract void paintDefeat(Graphics g);

	public abstract void paintBattle(Graphics g);

	public abstract void paintBattleItems(Graphics g);

	public abstract void paintDialog(Graphics g);

	public abstract void paintShop(Graphics g);

	/**
	 * Does nothing when no message pages are set.
	 */
	public final void paintMessage(Graphics g) {
		if (this.game.messagePages != null) {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			// Mode 0 draws a full-width strip at messageY. Any other mode draws a box centred on
			// the screen.
			if (this.game.messageMode == 0) {
				int bounceOffset = 0;
				// The bounce offset applies only while the strip is at y 0 and only on even ticks,
				// so the box jitters.
				if (this.game.messageY == 0 && this.game.messageBounce != 0 && this.game.messageTicks % 2 == 0) {
					bounceOffset = this.game.messageBounce;
				}

				this.drawShadowBox(g, 0, this.game.messageY + bounceOffset, this.screenWidth - 2, this.game.messageHeight, 1017513, 549752);
				g.setClip(0, this.game.messageY + bounceOffset + 6, this.screenWidth, this.game.messageHeight - 12);
				int textOffset = 0;
				// A one-line page is pushed down half a line to sit in the middle.
				if (this.game.messagePages[this.game.messagePage].lineCount == 1) {
					textOffset = this.game.lineHeight / 2;
				}

				// Anchor 0 starts the text 8 pixels from the left edge. Other anchors centre it on
				// the screen.
				if (this.game.messageAnchor == 0) {
					this.game.messagePages[this.game.messagePage].drawClippedAligned(g, 8, this.game.messageY + bounceOffset + this.game.messageTextY + textOffset, this.game.lineHeight, this.game.messageY + bounceOffset + 6, this.game.lineHeight * this.game.lineCount, this.game.messageAnchor);
				} else {
					this.game.messagePages[this.game.messagePage].drawClippedAligned(g, this.screenWidth >> 1, this.game.messageY + bounceOffset + this.game.messageTextY + textOffset, this.game.lineHeight, this.game.messageY + bounceOffset + 6, this.game.lineHeight * this.game.lineCount, this.game.messageAnchor);
				}
			} else {
				this.panelX = (this.screenWidth - this.game.messageWidth) / 2;
				this.panelY = (this.screenHeight - this.game.messageHeight) / 2;
				// A non-zero messageYellow switches the box to a second colour pair.
				if (this.game.messageYellow == 0) {
					this.drawShadowBox(g, this.panelX, this.panelY, this.game.messageWidth, this.game.messageHeight, 1017513, 549752);
				} else {
					this.drawShadowBox(g, this.panelX, this.panelY, this.game.messageWidth, this.game.messageHeight, 10066176, 3355392);
				}

				g.setClip(this.panelX + 4, this.panelY + 4, this.game.messageWidth - 8, this.game.messageHeight - 8);
				this.game.messagePages[this.game.messagePage].drawAligned(g, this.screenWidth >> 1, (this.screenHeight - this.game.messageTextHeight) / 2 + 8, this.game.messageLineHeight, 17);
			}

		}
	}

	/**
	 * Draws a clipped, scrollable text list with a scroll bar at its right edge. It uses fixed
	 * insets of 10 and 35, so innerWidth is w - 20 and innerHeight is h - 71. panelY is reused as
	 * the thumb position, so after the call it holds the thumb top instead of 35.
	 */
	final void drawScrollList(Graphics g, TextLayout textLayout, int x, int y, int w, int h) {
		this.panelY = 35;
		this.panelX = 10;
		this.rowHeight = this.lineHeight + 4;
		this.innerWidth = w - (this.panelX << 1);
		this.innerHeight = h - this.panelY - 36;
		g.setColor(1017513);
		g.fillRect(this.panelX + this.innerWidth - 9 + x, this.panelY + y, 9, this.innerHeight - 1);
		g.setColor(0);
		g.drawRect(this.panelX + this.innerWidth - 9 + x, this.panelY + y, 9, this.innerHeight - 1);
		this.game.hud.drawFrame(g, this.panelX + this.innerWidth - 5 + x, this.panelY + 1 + y, 50);
		this.game.hud.drawFrame(g, this.panelX + this.innerWidth - 5 + x, this.panelY + this.innerHeight + y, 51);
		int listOffset = 0;
		// scrollSpeed is applied before clamping, so scrolling stops at either end.
		this.game.listScrollY += this.game.scrollSpeed;
		// keep the scroll position inside the list bounds
		if (textLayout.lineCount * this.rowHeight <= this.innerHeight - 10) {
			this.game.listScrollY = this.panelY + 5;
		} else if (this.game.listScrollY < this.panelY + 5 + this.innerHeight - 10 - textLayout.lineCount * this.rowHeight) {
			this.game.listScrollY = this.panelY + 5 + this.innerHeight - 10 - textLayout.lineCount * this.rowHeight;
		} else if (this.game.listScrollY > this.panelY + 5) {
			this.game.listScrollY = this.panelY + 5;
		}

		g.setClip(this.panelX + 5 + x, this.panelY + 5 + y, this.innerWidth, this.innerHeight - 10);
		textLayout.drawClipped(g, this.panelX + 5 + x, this.game.listScrollY + y, this.rowHeight, this.panelY + 5 + y, this.innerHeight - 10);
		// The track length minus the hidden overflow, clamped at 0. In the example above it is 90
		// - 40 = 50.
		int thumbLength = this.innerHeight - 20;
		// size and place the scroll thumb
		if (textLayout.lineCount * this.rowHeight <= this.innerHeight - 10) {
			this.panelY += 7;
		} else {
			if (thumbLength >= textLayout.lineCount * this.rowHeight - (this.innerHeight - 10)) {
				thumbLength -= textLayout.lineCount * this.rowHeight - (this.innerHeight - 10);
			} else {
				thumbLength = 0;
			}

			// Moves the thumb top in proportion to how far the list has scrolled. With the example
			// numbers it gives 42 at the top (listScrollY 40) and 82 at the bottom (listScrollY
			// 0).
			this.panelY += (this.innerHeight - 20 - thumbLength) * (this.panelY + 5 - this.game.listScrollY) / (textLayout.lineCount * this.rowHeight - (this.innerHeight - 10)) + 7;
		}

		this.game.hud.drawFrame(g, this.panelX + this.innerWidth - 4 + x, this.panelY + y, 52);
		this.game.hud.drawFrame(g, this.panelX + this.innerWidth - 4 + x, this.panelY + 4 + thumbLength + y, 53);
		if (thumbLength > 0) {
			this.drawBarPillar(g, this.panelX + this.innerWidth - 7 + x, this.panelY + 3 + y, thumbLength);
		}

	}

	/**
	 * Draws a 2-pixel drop shadow below and to the right, then the rounded box. The arc argument
	 * is passed as both its border and fill colour.
	 */
	public final void drawShadowBox(Graphics g, int x, int y, int w, int h, int arc, int shadowColor) {
		g.setColor(shadowColor);
		g.fillRect(x + w - 2, y + h - 2, 3, 3);
		g.drawLine(x + 3, y + h, x + w - 3, y + h);
		g.drawLine(x + 4, y + h + 1, x + w - 1, y + h + 1);
		g.drawLine(x + w, y + 3, x + w, y + h - 3);
		g.drawLine(x + w + 1, y + 4, x + w + 1, y + h - 1);
		this.drawRoundedBox(g, x, y, w, h, arc, arc);
	}

	/**
	 * A 5-pixel column, h + 1 tall, with a 2-pixel inner stripe and a line along its right edge.
	 */
	final void drawBarPillar(Graphics g, int x, int y, int h) {
		g.setColor(16090369);
		g.fillRect(x, y, 5, h + 1);
		g.setColor(16567812);
		g.fillRect(x + 1, y, 2, h + 1);
		g.setColor(12665856);
		g.drawLine(x + 5, y, x + 5, y + h);
	}

	/**
	 * Each character must be a digit or '-'. A '-' draws nothing but adds the next digitGaps entry
	 * to the x shift, consuming the entries in order.
	 */
	final void drawDigitRow(Graphics g, String digits, int x, int y) {
		this.game.hud.drawFrame(g, x, y + 15, 83);
		int shift = 0;
		int idx = 0;

		for (int i = 0; i < digits.length(); ++i) {
			if (digits.charAt(i) == '-') {
				shift += this.game.digitGaps[idx++];
			} else {
				g.setClip(x + i * 7 + shift - 15, y + 5, 7, 10);
				// numberImage is a strip of 7-pixel cells. Offsetting it left by digit * 7 inside
				// a 7x10 clip shows one digit.
				g.drawImage(this.game.numberImage, x + i * 7 - (digits.charAt(i) - 48) * 7 + shift - 15, y + 5, 0);
			}
		}

		g.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Mode 0 uses 5x7 cells of digitImage. Mode 6 uses 7x7 cells of numberImage, with '/' in cell
	 * 10. Every other mode picks row (mode - 1) of 10-pixel rows in numberImageOne. For example,
	 * '5' in mode 2 shifts the image 35 left and 10 up.
	 */
	public final void drawBitmapText(Graphics g, String text, int x, int y, int mode) {
		if (mode == 0) {
			for (int i = 0; i < text.length(); ++i) {
				g.setClip(x + i * 5, y, 5, 7);
				g.drawImage(this.game.digitImage, x + i * 5 - (text.charAt(i) - 48) * 5, y, 0);
			}
		} else if (mode == 6) {
			for (int i = 0; i < text.length(); ++i) {
				g.setClip(x + i * 7, y, 7, 7);
				if (text.charAt(i) == '/') {
					g.drawImage(this.game.numberImage, x + i * 7 - 10 * 7, y, 0);
				} else {
					g.drawImage(this.game.numberImage, x + i * 7 - (text.charAt(i) - 48) * 7, y, 0);
				}
			}
		} else {
			for (int i = 0; i < text.length(); ++i) {
				g.setClip(x + i * 7, y, 7, 10);
				if (text.charAt(i) == '-') {
					// Symbol cells after the digits are '%' 10, '-' 11, '+' 12 and '/' 13.
					g.drawImage(this.game.numberImageOne, x + i * 7 - 11 * 7, y - (mode - 1) * 10, 0);
				} else if (text.charAt(i) == '+') {
					g.drawImage(this.game.numberImageOne, x + i * 7 - 12 * 7, y - (mode - 1) * 10, 0);
				} else if (text.charAt(i) == '%') {
					g.drawImage(this.game.numberImageOne, x + i * 7 - 10 * 7, y - (mode - 1) * 10, 0);
				} else if (text.charAt(i) == '/') {
					g.drawImage(this.game.numberImageOne, x + i * 7 - 13 * 7, y - (mode - 1) * 10, 0);
				} else {
					g.drawImage(this.game.numberImageOne, x + i * 7 - (text.charAt(i) - 48) * 7, y - (mode - 1) * 10, 0);
				}
			}
		}

		g.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Draws 20 columns, one per 5 of the 0-100 level, each w / 20 - 1 wide with a 1-pixel gap.
	 * Each column has a striped background. Columns below the level get a random height from 0 to
	 * h, from a 4-bit random value scaled by h / 15. Level 50 fills 10 columns.
	 */
	final void drawNoiseBars(Graphics g, int x, int y, int w, int h, int level) {
		int barWidth = w / 20 - 1;
		int barCount = 0;
		g.setColor(10066329);

		for (int step = 0; step < 100; step += 5) {
			for (int row = 1; row <= h; row += 2) {
				g.drawLine(x, y + h - row, x + barWidth - 1, y + h - row);
			}

			if (step < level) {
				g.setColor(16776960);
				int barHeight = h * (this.game.random.nextInt() & 15) / 15;
				g.fillRect(x, y + h - barHeight, barWidth, barHeight);
				g.setColor(10066329);
			}

			x += barWidth + 1;
		}

	}

	/**
	 * A black frame one pixel wider on each side over a grey track. When cur is above 0, three
	 * coloured lines run w - 1 scaled by cur / max; for example, w 41, cur 1 and max 2 fill 20
	 * pixels.
	 */
	public final void drawGauge(Graphics g, int x, int y, int w, int topColor, int midColor, int bottomColor, int cur, int max) {
		g.setColor(0);
		g.fillRect(x - 1, y, w + 2, 5);
		g.setColor(8421504);
		g.fillRect(x, y + 1, w, 3);
		if (cur > 0) {
			--w;
			g.setColor(topColor);
			g.drawLine(x, y + 1, x + w * cur / max, y + 1);
			g.setColor(midColor);
			g.drawLine(x, y + 2, x + w * cur / max, y + 2);
			g.setColor(bottomColor);
			g.drawLine(x, y + 3, x + w * cur / max, y + 3);
		}

	}

	/**
	 * The icon sheet holds 10 icons of 14x14 per row. Index 23 shows column 3, row 2, by
	 * offsetting the sheet 42 left and 28 up.
	 */
	final void drawItemIcon(Graphics g, int x, int y, int iconIndex) {
		g.setClip(x, y, 14, 14);
		g.drawImage(this.game.itemImage, x - iconIndex % 10 * 14, y - iconIndex / 10 * 14, 0);
	}

	/**
	 * Resets the clip first so it can be drawn after any clipped helper.
	 */
	final void drawHpBar(Graphics g, int x, int y, int w, int topColor, int midColor, int bottomColor, int cur, int max, int labelMode) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(0);
		g.fillRect(x, y, w, 5);
		int fillLength;
		// The fill spans (w - 3) * cur / max pixels, leaving a border inside the black bar.
		if ((fillLength = (w - 3) * cur / max) > 0) {
			g.setColor(topColor);
			g.drawLine(x + 1, y + 1, x + 1 + fillLength, y + 1);
			g.setColor(midColor);
			g.drawLine(x + 1, y + 2, x + 1 + fillLength, y + 2);
			g.setColor(bottomColor);
			g.drawLine(x + 1, y + 3, x + 1 + fillLength, y + 3);
		}

		// A labelMode of -1 hides the centred "cur/max" text 8 pixels above the bar. Any other
		// value draws it in bitmap mode 6.
		if (labelMode != -1) {
			String label;
			this.drawBitmapText(g, label = cur + "/" + max, x + w / 2 - label.length() * 7 / 2, y - 8, 6);
		}

	}

	/**
	 * Darkens the box with alpha-blended drawRGB bands, shadeRows rows at a time, clipped to the
	 * box. The pixel source differs on Nokia devices. A border and a 2-pixel shadow follow.
	 */
	final void drawShadedBox(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		int row;
		if (XConnection.isNokia) {
			for (row = y; row < y + h; row += this.game.shadeRows) {
				g.drawRGB(GameCanvas.pixelsShadow, 0, this.screenWidth - 6, 3, row, this.screenWidth - 6, this.game.shadeRows, true);
			}
		} else {
			for (row = y; row < y + h; row += this.game.shadeRows) {
				g.drawRGB(this.game.pixelsShadowB, 0, this.screenWidth - 6, 3, row, this.screenWidth - 6, this.game.shadeRows, true);
			}
		}

		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(5355728);
		g.drawRect(x, y, w, h);
		g.setColor(2984350);
		g.drawLine(x + 1, y + h + 1, x + 1 + w, y + h + 1);
		g.drawLine(x + 2, y + h + 2, x + 2 + w, y + h + 2);
		g.drawLine(x + 1 + w, y + 1, x + 1 + w, y + h);
		g.drawLine(x + 2 + w, y + 2, x + 2 + w, y + h + 1);
	}

	/**
	 * The fill is inset 5 pixels horizontally and 7 from the top, leaving room for the corner and
	 * edge frames.
	 */
	public final void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(505838);
		g.fillRect(x + 5, y + 7, w - 10, h - 12);
		this.drawPanelCorners(g, x, y, w, h);
	}

	/**
	 * Draws frames 26-29 at the corners, then tiles edge frames every 16 pixels. (n + 15) / 16
	 * rounds up, so w 100 gives 5 tiles at x + 16 to x + 80. The game clip fields are narrowed to
	 * the span between the corners during each loop, then restored to the full screen.
	 */
	final void drawPanelCorners(Graphics g, int x, int y, int w, int h) {
		this.game.hud.drawFrame(g, x, y, 26);
		this.game.hud.drawFrame(g, x + w, y, 27);
		this.game.hud.drawFrame(g, x, y + h, 28);
		this.game.hud.drawFrame(g, x + w, y + h, 29);
		this.game.clipX = x + 16;
		this.game.clipWidth = w - 32;

		for (int col = (w - 32 + 15) / 16; col > 0; --col) {
			this.game.hud.drawFrame(g, x + col * 16, y, 22);
			this.game.hud.drawFrame(g, x + col * 16, y + h, 23);
		}

		this.game.clipX = 0;
		this.game.clipWidth = this.screenWidth;
		this.game.clipY = y + 16;
		this.game.clipHeight = h - 32;

		for (int row = (h - 32 + 15) / 16; row > 0; --row) {
			this.game.hud.drawFrame(g, x, y + row * 16, 24);
			this.game.hud.drawFrame(g, x + w, y + row * 16, 25);
		}

		this.game.clipY = 0;
		this.game.clipHeight = this.screenHeight;
	}

	/**
	 * The border lines stop 3 pixels short of each corner, and 2-pixel diagonals cut the corners.
	 * w and h are decremented first, so the right and bottom edges land inside the box.
	 */
	public final void drawRoundedBox(Graphics g, int x, int y, int w, int h, int borderColor, int fillColor) {
		g.setColor(fillColor);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		--w;
		--h;
		g.setColor(borderColor);
		g.drawLine(x + 3, y, x + w - 3, y);
		g.drawLine(x + 3, y + h, x + w - 3, y + h);
		g.drawLine(x, y + 3, x, y + h - 3);
		g.drawLine(x + w, y + 3, x + w, y + h - 3);
		g.drawLine(x + 2, y, x, y + 2);
		g.drawLine(x + w - 2, y, x + w, y + 2);
		g.drawLine(x, y + h - 2, x + 2, y + h);
		g.drawLine(x + w - 2, y + h, x + w, y + h - 2);
	}
}
