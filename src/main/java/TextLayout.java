/*
 * Breaks a string into coloured runs laid out on lines and draws them. layout scans from offset:
 * '/' forces a line break, '#' toggles between normal and highlight text, and a character that
 * would push the line past maxWidth starts a new line. Each run is stored as {start index, length,
 * x offset in pixels, line number} in one of two vectors, and lineWidths holds each line's summed
 * pixel width for centring. The draw methods paint normal runs first and then highlight runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {  
	public String text;
	
	Font font;
	
	int maxWidth;
	int offset;
	
	/**
	 * Elements are int[4]: start index in text, character count, x offset in pixels from the
	 * line's left edge, and line index.
	 */
	Vector normalRuns;
	Vector highlightRuns;
	int[][] lineBounds;
	/**
	 * Summed substring widths of the runs on each line, used to centre that line.
	 */
	int[] lineWidths;
	
	int normalCount = 0;
	int highlightCount = 0;
	public int lineCount;
	/**
	 * plainColor and dimColor both start as white, so edge lines in clipped drawing only look
	 * different once dimColor is changed.
	 */
	int plainColor = 0xffffff;
	int dimColor = 0xffffff;
	public int highlightColor = 0xff0000;
	public int shadowColor = 0xff0000;
	/**
	 * Scratch fields reused by every draw loop.
	 */
	int[] currentRun;
	/**
	 * Only the value 1 turns on the offset copy in drawClipped.
	 */
	public int shadowEnabled;
	int alignOffset;
	
	/**
	 * Leaves text unset and both run counts at 0, so nothing is drawn until setText lays out a
	 * string.
	 */
	public TextLayout(Font font) {
		normalRuns = new Vector();
		highlightRuns = new Vector();
		this.font = font;
	}
	
	public TextLayout(String str, Font font, int maxWidth, int offset) {		
		this.text = str;
		this.font = font;
		this.maxWidth = maxWidth;
		this.offset = offset;
		normalRuns = new Vector();
		highlightRuns = new Vector();
		layout();
		this.font = font;
	}
	
	public final void setText(String str, int maxWidth, int offset) {
		text = str;
		this.maxWidth = maxWidth;
		this.offset = offset;
		layout();
	}

	/**
	 * With HCENTER|TOP, x is the centre, and each run moves left by half its line's width. Any
	 * other align value draws from x as the left edge. Lines sit lineHeight apart starting at y,
	 * and each substring uses anchor 0, the top-left default.
	 */
	public final void drawAligned(Graphics g, int x, int y, int lineHeight,
			int align) {
		g.setColor(plainColor);
		for (int i = 0; i < normalCount; i++) {
			currentRun = ((int[]) normalRuns.elementAt(i));
			alignOffset = 0;
			if (align == (Graphics.HCENTER | Graphics.TOP)) {
				alignOffset = -lineWidths[currentRun[3]] / 2;
			}
			g.drawSubstring(text, currentRun[0], currentRun[1], x
					+ alignOffset + currentRun[2], y + currentRun[3]
					* lineHeight, 0);
		}
		g.setColor(highlightColor);
		for (int i = 0; i < highlightCount; i++) {
			currentRun = ((int[]) highlightRuns.elementAt(i));
			alignOffset = 0;
			if (align == (Graphics.HCENTER | Graphics.TOP)) {
				alignOffset = -lineWidths[currentRun[3]] / 2;
			}
			g.drawSubstring(text, currentRun[0], currentRun[1], x
					+ alignOffset + currentRun[2], y + currentRun[3]
					* lineHeight, 0);
		}
	}

	/**
	 * Draws only lines whose top lies strictly between clipY - lineHeight and clipY + clipHeight.
	 * Example: clipY 100, clipHeight 60 and lineHeight 20 keep tops 81 to 159. A top of 95 is
	 * plain (105 >= 100 and 102 <= 160), while tops of 85 and 155 get dimColor. Highlight runs
	 * ignore the dimming.
	 */
	public final void drawClipped(Graphics g, int x, int y, int lineHeight,
			int clipY, int clipHeight) {

		for (int i = 0; i < normalCount; i++) {
			currentRun = ((int[]) normalRuns.elementAt(i));
			if (y + currentRun[3] * lineHeight <= clipY - lineHeight
					|| y + currentRun[3] * lineHeight >= clipY + clipHeight)
				continue;
			if (y + currentRun[3] * lineHeight + 10 >= clipY
					&& y + currentRun[3] * lineHeight + 7 <= clipY + clipHeight) {
				g.setColor(plainColor);
			} else {
				g.setColor(dimColor);
			}
			g.drawSubstring(text, currentRun[0], currentRun[1], x
					+ currentRun[2], y + currentRun[3] * lineHeight,
					0);
		}
		for (int i = 0; i < highlightCount; i++) {
			currentRun = ((int[]) highlightRuns.elementAt(i));
			if (y + currentRun[3] * lineHeight <= clipY - lineHeight
					|| y + currentRun[3] * lineHeight >= clipY + clipHeight)
				continue;
			g.setColor(highlightColor);
			g.drawSubstring(text, currentRun[0], currentRun[1], x
					+ currentRun[2], y + currentRun[3] * lineHeight,
					0);
			// The shadow copy is drawn one pixel to the right, after the highlight text and over
			// it.
			if (shadowEnabled == 1) {
				g.setColor(shadowColor);
				g.drawSubstring(text, currentRun[0], currentRun[1], x
						+ currentRun[2] + 1, y + currentRun[3] * lineHeight,
						0);
			}
		}
		// Leaves the clip as a 240 by 320 rectangle at the origin, whatever it was on entry.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Uses the same line culling and edge dimming as drawClipped, with the centring of
	 * drawAligned. Highlight runs get no shadow here.
	 */
	public final void drawClippedAligned(Graphics g, int x, int y, int lineHeight, int clipY, int clipHeight , int align) {
		for (int i = 0; i < normalCount; i++) {
			currentRun = ((int[]) normalRuns.elementAt(i));
			if (y + currentRun[3] * lineHeight <= clipY - lineHeight
					|| y + currentRun[3] * lineHeight >= clipY + clipHeight)
				continue;
			if (y + currentRun[3] * lineHeight + 10 >= clipY
					&& y + currentRun[3] * lineHeight + 7 <= clipY + clipHeight) {
				g.setColor(plainColor);
			} else {
				g.setColor(dimColor);
			}
			alignOffset = 0;
			if (align == (Graphics.HCENTER | Graphics.TOP)) {
				alignOffset = -lineWidths[currentRun[3]] / 2;
			}
			g.drawSubstring(text, currentRun[0], currentRun[1], x
					+ alignOffset + currentRun[2], y + currentRun[3]
					* lineHeight, 0);
		}
		g.setColor(highlightColor);
		for (int i = 0; i < highlightCount; i++) {
			currentRun = ((int[]) highlightRuns.elementAt(i));
			if (y + currentRun[3] * lineHeight <= clipY - lineHeight
					|| y + currentRun[3] * lineHeight >= clipY + clipHeight)
				continue;
			alignOffset = 0;
			if (align == (Graphics.HCENTER | Graphics.TOP)) {
				alignOffset = -lineWidths[currentRun[3]] / 2;
			}
			g.drawSubstring(text, currentRun[0], currentRun[1], x
					+ alignOffset + currentRun[2], y + currentRun[3]
					* lineHeight, 0);
		}
		g.setClip(0, 0, 240, 320);
	}

	//文字布局: '/' 换行, '#' 切换普通/高亮
	final void layout() {
		normalRuns.removeAllElements();
		highlightRuns.removeAllElements();
		int textLength = text.length();
		
		int pos = offset;
		int lineWidth = 0;
		int currentWidth = 0;
		int runStart = offset;
		lineCount = 0;
		normalCount = 0;
		highlightCount = 0;
		boolean isHighlight = false;
		while (pos < textLength) {
			if (isHighlight) {
				// A '/' closes the open run, starts the next line at pixel 0 and skips the slash.
				// pos is set so that the pos++ below lands on runStart.
				if (text.charAt(pos) == '/') {
					int[] run = new int[4];
					run[0] = runStart;
					run[1] = pos - runStart;
					run[2] = lineWidth;
					run[3] = lineCount;
					highlightRuns.addElement(run);
					highlightCount++;
					lineCount++;
					runStart = pos + 1;
					currentWidth = 0;
					lineWidth = 0;
					pos = runStart - 1;
				} else if (text.charAt(pos) == '#') {
					int[] run = new int[4];
					run[0] = runStart;
					run[1] = pos - runStart;
					run[2] = lineWidth;
					run[3] = lineCount;
					highlightRuns.addElement(run);
					highlightCount++;
					runStart = pos + 1;
					isHighlight = false;
					pos = runStart - 1;
					lineWidth = currentWidth;
				} else {
					int charWidth = font.charWidth(text.charAt(pos));
					// The overflowing character starts the next run: pos-- together with the later
					// pos++ makes it be measured again at width 0.
					if (currentWidth + charWidth > maxWidth) {
						int[] run = new int[4];
						run[0] = runStart;
						run[1] = pos - runStart;
						run[2] = lineWidth;
						run[3] = lineCount;
						highlightRuns.addElement(run);
						lineCount++;
						highlightCount++;
						runStart = pos;
						pos--;
						currentWidth = 0;
						lineWidth = 0;
					} else {
						currentWidth += charWidth;
					}
				}
				pos++;
			} else {
				// Mirrors the highlight branch, but stores into normalRuns and switches into
				// highlight at '#'.
				if (text.charAt(pos) == '/') {
					int[] run = new int[4];
					run[0] = runStart;
					run[1] = pos - runStart;
					run[2] = lineWidth;
					run[3] = lineCount;
					normalRuns.addElement(run);
					lineCount++;
					normalCount++;
					runStart = pos + 1;
					currentWidth = 0;
					lineWidth = 0;
					pos = runStart - 1;
				} else if (text.charAt(pos) == '#') {
					int[] run = new int[4];
					run[0] = runStart;
					run[1] = pos - runStart;
					run[2] = lineWidth;
					run[3] = lineCount;
					normalRuns.addElement(run);
					normalCount++;
					runStart = pos + 1;
					isHighlight = true;
					pos = runStart - 1;
					lineWidth = currentWidth;
				} else {
					int charWidth = font.charWidth(text.charAt(pos));
					if (currentWidth + charWidth > maxWidth) {
						int[] run = new int[4];
						run[0] = runStart;
						run[1] = pos - runStart;
						run[2] = lineWidth;
						run[3] = lineCount;
						normalRuns.addElement(run);
						lineCount++;
						normalCount++;
						runStart = pos;
						pos--;
						currentWidth = 0;
						lineWidth = 0;
					} else {
						currentWidth += charWidth;
					}
				}
				pos++;
			}
		}
		// The tail is always stored, even when empty, so text with no markers that fits one line
		// yields one normal run and a lineCount of 1.
		if (isHighlight) {
			int[] run = new int[4];
			run[0] = runStart;
			run[1] = textLength - runStart;
			run[2] = lineWidth;
			run[3] = lineCount;
			highlightRuns.addElement(run);
			lineCount++;
			highlightCount++;
		} else {
			int[] run = new int[4];
			run[0] = runStart;
			run[1] = textLength - runStart;
			run[2] = lineWidth;
			run[3] = lineCount;
			normalRuns.addElement(run);
			lineCount++;
			normalCount++;
		}

		lineBounds = new int[2][lineCount];
		for (int i = 1; i < normalCount; i++) {
			if (lineBounds[0][((int[]) normalRuns.elementAt(i))[3]] > ((int[]) normalRuns
					.elementAt(i))[0]
					|| lineBounds[0][((int[]) normalRuns.elementAt(i))[3]] == 0) {
				lineBounds[0][((int[]) normalRuns.elementAt(i))[3]] = ((int[]) normalRuns
						.elementAt(i))[0];
			}
		}
		for (int i = 1; i < highlightCount; i++) {
			if (lineBounds[0][((int[]) highlightRuns.elementAt(i))[3]] > ((int[]) highlightRuns
					.elementAt(i))[0]
					|| lineBounds[0][((int[]) highlightRuns.elementAt(i))[3]] == 0) {
				lineBounds[0][((int[]) highlightRuns.elementAt(i))[3]] = ((int[]) highlightRuns
						.elementAt(i))[0];
			}
		}
		lineBounds[0][0] = offset;

		lineWidths = new int[lineCount];
		for (int i = 0; i < normalCount; i++) {
			// Row 1 keeps the largest run end minus the line's start, so a line starting at index
			// 3 with a run ending at 10 records 7.
			if (lineBounds[1][((int[]) normalRuns.elementAt(i))[3]] < ((int[]) normalRuns
					.elementAt(i))[0]
					+ ((int[]) normalRuns.elementAt(i))[1]
					- lineBounds[0][((int[]) normalRuns.elementAt(i))[3]]) {
				lineBounds[1][((int[]) normalRuns.elementAt(i))[3]] = ((int[]) normalRuns
						.elementAt(i))[0]
						+ ((int[]) normalRuns.elementAt(i))[1]
						- lineBounds[0][((int[]) normalRuns.elementAt(i))[3]];
			}
			lineWidths[((int[]) normalRuns.elementAt(i))[3]] += font
					.substringWidth(text, ((int[]) normalRuns.elementAt(i))[0],
							((int[]) normalRuns.elementAt(i))[1]);
		}
		for (int i = 0; i < highlightCount; i++) {
			if (lineBounds[1][((int[]) highlightRuns.elementAt(i))[3]] < ((int[]) highlightRuns
					.elementAt(i))[0]
					+ ((int[]) highlightRuns.elementAt(i))[1]
					- lineBounds[0][((int[]) highlightRuns.elementAt(i))[3]]) {
				lineBounds[1][((int[]) highlightRuns.elementAt(i))[3]] = ((int[]) highlightRuns
						.elementAt(i))[0]
						+ ((int[]) highlightRuns.elementAt(i))[1]
						- lineBounds[0][((int[]) highlightRuns.elementAt(i))[3]];
			}
			lineWidths[((int[]) highlightRuns.elementAt(i))[3]] += font
					.substringWidth(text, ((int[]) highlightRuns
							.elementAt(i))[0], ((int[]) highlightRuns
							.elementAt(i))[1]);
		}
	}
}
