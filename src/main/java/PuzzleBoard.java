/*
 * Runs a grid puzzle on a 10 by 10 board where a cursor picks one of three piece kinds from a side
 * panel and drops it on a marked cell. Picking or placing calls updateBoard, which wipes every
 * mark and repaints the marks by stamping patterns from the pivot cell and from each placed piece,
 * with shapeIndex choosing the pattern for the selected kind. Placing on a sticky mark changes the
 * pivot and sets switchedOn, and placing the last piece without that sets allPlaced. Either flag
 * freezes input. handleKey only stores a step, moveCursor applies it and resetMotion clears it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PuzzleBoard {

	/**
	 * Pixel step that each moveCursor call adds to the cursor. handleKey sets it and only
	 * resetMotion clears it, so both axes can be set at once and the cursor then moves diagonally.
	 */
	int stepX;
	int stepY;
	/**
	 * Half of cellSize, so each step moves the cursor half a cell.
	 */
	int stepSize;
	
	/**
	 * Marks that setCell stamps on free cells: FULL or EMPTY on a plain cell, and the sticky pair
	 * on a -2 cell. A piece dropped on an even mark (10 or 12) gets the value selected+1, and on
	 * an odd one selected+4.
	 */
	private static final byte FULL = 10;
	private static final byte EMPTY = 11;
	private static final byte FULL_STICKY = 12;
	private static final byte EMPTY_STICKY = 13;
	
	/**
	 * Sprite frame for the cursor, and also the value of selected when no piece is chosen.
	 */
	private static final byte CURSOR = 14;

	/**
	 * Static, so every instance reads the corner passed to the most recently constructed board.
	 */
	private static int originX, originY;

	/**
	 * Stamp templates centred on a cell: 0 leaves the cell alone, -1 and -2 are written as they
	 * are, and a positive entry is turned into a mark by setCell. Templates 0 to 4 serve placed
	 * pieces, and templates 5 to 9, reached by adding half the table length, serve the pivot cell.
	 */
	private static byte[][][] patterns = {// 0
			{
				{ -1, -1, -1 }, 
				{ -1, 0, -1 }, 
				{ -1, -1, -1 } 
			},			
			// 1
			{ 
				{ -1, 10, -1 }, 
				{ 10, 0, 10 }, 
				{ -1, 10, -1 } 
			}, 		
			// 2
			{ 
				{ 10, -1, 10 }, 
				{ -1, 0, -1 }, 
				{ 10, -1, 10 } 
			}, 			
			// 3
			{ 
				{ 0, 0, 10, 0, 0 }, 
				{ 0, -1, -1, -1, 0 },
				{ 10, -1, 0, -1, 10 },
				{ 0, -1, -1, -1, 0 }, 
				{ 0, 0, 10, 0, 0 } 
			},
			// 4
			{ 
				{ 0, -1, 0 }, 
				{ -1, 0, -1 }, 
				{ 0, -1, 0 }
			}, 			
			// 5
			{   
				{ -1, -1, -1 }, 
				{ -1, 0, -1 }, 
				{ -1, -1, -1 }	
			}, 		
			// 6
			{    
			   { -1, -2, -1 },
			   { -2, 0, -2 }, 
			   { -1, -2, -1 } 
			}, 		
			// 7
			{
				{ -2, -1, -2 }, 
				{ -1, 0, -1 }, 
				{ -2, -1, -2 } 
			}, 			
			// 8
			{
				{ 0, 0, -2, 0, 0 }, 
				{ 0, -1, -1, -1, 0 }, 
				{ -2, -1, 0, -1, -2 }, 
				{ 0, -1, -1, -1, 0 }, 
				{ 0, 0, -2, 0, 0 } 
			}, 			
			// 9
			{ 
				{ 0, -1, 0 }, 
				{ -1, 0, -1 }, 
				{ 0, -1, 0 } 
			} 
		};
	
	/**
	 * Three rows of three pattern numbers. The row comes from the stamping cell's value and the
	 * column is the selected piece index. Example: a pivot value of 8 with piece 2 selected reads
	 * entry (8 - 7) * 3 + 2 = 5, which holds 0, and so uses template 0 + 5 = 5.
	 */
	private static short[] shapeIndex = { 4, 1, 2, 
						1, 2, 0,   
						2, 0, 3 };

	/**
	 * Board values: 0 is free, 1 to 6 are placed pieces, 7 to 9 are the pivot before switching,
	 * negatives are blockers and 10 to 13 are marks. updateBoard wipes everything outside 0 to 9
	 * before stamping again.
	 */
	private short[][] cells;
	/**
	 * Scratch rectangles (left, top, right, bottom) filled by readFrameBounds. overlaps and
	 * drawPieces overwrite them on each call.
	 */
	private short[] bounds = new short[4];
	private short[] targetBounds = new short[4];
	/**
	 * Position of the cell loaded with a value of 7 or more. If several are given, the last one
	 * wins.
	 */
	private short pivotCol; //特殊块
	private short pivotRow;
	/**
	 * Per-cell animation counters, advanced on every draw of a non-empty cell.
	 */
	private int[][] frameCounts;
	private SpriteSheet sprites;
	
	/**
	 * Row and column pairs for every placed piece, in order of placement. The 200 slots hold one
	 * pair for each of the 100 cells, and unused slots stay -1.
	 */
	private short[] dirtyCells;
	private int dirtyCount;

	/**
	 * Panel frame for each piece kind: 9 to 11 means available, 3 to 5 means selected (available
	 * minus 6) and 6 to 8 means used up.
	 */
	private short[] pieceFrames = { 9, 10, 11 };
	public short[] pieceCounts = new short[3];
	
	/**
	 * Index 0 to 2 of the chosen piece, or CURSOR when no piece is chosen.
	 */
	private byte selected;
	private int cursorX, cursorY;
	public boolean allPlaced;
	public boolean switchedOn;
	private int animFrame;
	private int cellSize;
	private int boardX, boardY;
	
	GameCanvas game;

	public PuzzleBoard(SpriteSheet shapeSheet, short[] pieceCount, int x,
			int y, GameCanvas game) {
		
		this.game = game;
		
		sprites = shapeSheet;
		sprites.readFrameBounds(bounds, true, 12);

		// cellSize is taken from the bounds of frame 12 read with the true flag and is used as the
		// pitch between cells.
		cellSize = bounds[2] - bounds[0];
		stepSize = cellSize >> 1;
		boardX = x + bounds[0];
		boardY = y + bounds[1];

		originX = x;
		originY = y;

		cursorX = 0;
		cursorY = 0;
		selected = CURSOR;
		
		frameCounts = new int[10][10];
		cells = new short[10][10];
		dirtyCells = new short[200];
		
		int cnt = dirtyCells.length;
		while (--cnt >= 0) {
			dirtyCells[cnt] = -1;
		}
		
		//前3项为元件数量, 之后每3项为 行, 列, 帧
		for (short i = 0; i < pieceCount.length;) {			
			if (i < 3) {
				if (pieceCount[i] == 0) {
					pieceFrames[i] = (short) (i + 6);
				}
				pieceCounts[i] = pieceCount[i++];
			} else {
				short row = pieceCount[i++];
				short col = pieceCount[i++];
				short frame = pieceCount[i++];
				
				// Values under 7 are pieces that already stamp patterns, and any other value marks
				// the pivot.
				if (frame < 7) {
					dirtyCells[dirtyCount++] = row;
					dirtyCells[dirtyCount++] = col;					
				} else {
					pivotRow = row;
					pivotCol = col;
				}
				cells[row][col] = frame;
			}	
		}
	}
	
	/**
	 * Tests whether bit number frame is set in mask. 3584 covers frames 9 to 11, and 126 covers
	 * values 1 to 6.
	 */
	private boolean hasBit(short frame, int mask) {
		if (((1 << frame) & mask) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Tests whether the bounds of frameA placed at (x - ax, y - ay) touch or cross the bounds of
	 * frameB placed at the origin. Edges that only meet count as an overlap.
	 */
	private boolean overlaps(int x, int y, short frameA, int ax, int ay, short frameB) {
		sprites.readFrameBounds(bounds, false, frameA);
		sprites.readFrameBounds(targetBounds, false, frameB);
		x -= ax;
		y -= ay;
		if (x >= targetBounds[0] - bounds[2] && x <= targetBounds[2] - bounds[0] && y >= targetBounds[1] - bounds[3] && y <= targetBounds[3] - bounds[1]) {
			return true;
		}
		return false;
	}
	
	//绘制元件
	public final void drawPieces(SpriteSheet digits, int backFrame, Graphics g) {
		// For each piece, places a count badge at the top-left bounds of its current panel frame.
		// It draws backFrame there and then the digit frame whose index equals the remaining
		// count.
		int cnt = pieceFrames.length;
		while (--cnt >= 0) {
			sprites.readFrameBounds(bounds, true, pieceFrames[cnt]);
			int px = originX + bounds[0];
			int py = originY + bounds[1];
			digits.drawFrame(px, py, backFrame, false, g);
			digits.drawFrame(px, py, pieceCounts[cnt], false, g);
		}
	}

	//绘制棋盘、格子、元件和光标
	public final void draw(Graphics g) {		
		// The board frame is drawn at the origin, and cells are laid out from boardX and boardY at
		// cellSize pitch. Cells of 0 or below are not drawn, so blockers never appear.
		sprites.drawFrame(originX, originY, 12, false, g);		
		int y = boardY;
		for (int row = 0; row < 10; row++) {
			int x = boardX;
			for (int col = 0; col < 10; col++) {
				if (cells[row][col] > 0) {
					sprites.drawSequence(x, y, cells[row][col], frameCounts[row][col]++, false, g);
				}	
				x += cellSize;
			}
			y += cellSize;
		}		
		// Panel frames are drawn at the origin, so each frame's own bounds set its position.
		int cnt = pieceFrames.length;
		while (--cnt >= 0) {
			sprites.drawFrame(originX, originY, pieceFrames[cnt], false, g);
		}		
		// Cursor coordinates are relative to the board's top-left cell.
		sprites.drawSequence(cursorX + boardX, cursorY + boardY, CURSOR, animFrame++, false, g);
	}
	
	public final void moveCursor() {
		
		if (switchedOn || allPlaced) {
			return;
		}
		
		cursorX += stepX;
		cursorY += stepY;
		
		// Undoes the step if the cursor would no longer overlap the board frame. The offset
		// converts the board-relative cursor into coordinates relative to the origin, where frame
		// 12 is drawn.
		if (!overlaps(cursorX, cursorY, CURSOR, originX - boardX, originY - boardY, (short) 12)) {
			cursorX -= stepX;
			cursorY -= stepY;
		}
		
	}

	public final boolean handleKey(int keys) {
		
		if (switchedOn || allPlaced) {
			return false;
		}
		
		// Numeric key codes and small action codes share cases, so either input source drives the
		// same action. Direction keys only set a step for moveCursor.
		switch (keys) {
			case 5:
			case Canvas.KEY_NUM5:
				//先检查是否选中元件
				int cnt = pieceFrames.length;
				// A hit on any panel frame ends the search, so the cursor over a piece never
				// places anything. Only an available frame (9 to 11) is taken: the old choice goes
				// back to 9 + index, and the new one drops by 6 to its selected frame.
				while (--cnt >= 0) {
					if (!overlaps(cursorX, cursorY, CURSOR, originX - boardX, originY - boardY, pieceFrames[cnt])) {
						continue;
					}				
					else if (hasBit(pieceFrames[cnt], 3584)) {
						if (selected < 3) {
							pieceFrames[selected] = (byte) (selected + 9);
						}
						selected = (byte) (pieceFrames[cnt] - 9);
						pieceFrames[cnt] -= 6;						
						updateBoard();
					}	
					break;
				}				
				// Nothing in the panel was hit, so this finds the first marked cell (10 or more)
				// under the cursor. x and y track that cell's offset from the board's top-left.
				if (cnt < 0) { //把选中的元件放到格子上
					int y = 0;
					for (byte row = 0; row < 10; row++) {
						int x = 0;
						for (byte col = 0; col < 10; col++) {					
							if (cells[row][col] < 10 || !overlaps(cursorX, cursorY, CURSOR, x, y, (short) 13)) {
								x += cellSize;
								continue;
							}							
							// Example: with piece 1 selected, a cell of 11 becomes 1 + 4 = 5, and
							// a cell of 10 becomes 1 + 1 = 2.
							int frame = ((cells[row][col] & 1) == 0) ? 1 : 4;						
							// A sticky mark moves the pivot out of 7 to 9: it subtracts 6 on a 12
							// and 3 on a 13, so 8 becomes 2 or 5. switchedOn then blocks any
							// further stamping.
							if (cells[row][col] >= 12) {	
								cells[pivotRow][pivotCol] -= ((cells[row][col] & 1) == 0) ? 6 : 3;						
								switchedOn = true;
								game.showMessage("\u6210\u529f\u5f00\u542f\u673a\u5173", 1, Graphics.HCENTER | Graphics.TOP, true);
							}	
							cells[row][col] = (short) (selected + frame);
							dirtyCells[dirtyCount++] = row;
							dirtyCells[dirtyCount++] = col;
									
							// The last piece of a kind greys out its frame and clears the
							// selection, so updateBoard wipes the marks without stamping new ones.
							if (--pieceCounts[selected] == 0) {
								pieceFrames[selected] = (short) (selected + 6);
								selected = CURSOR;
							}
							updateBoard();
							// Setting row to 10 together with the break leaves both loops after a
							// single placement.
							row = 10;
							break;
						}	
						y += cellSize;
					}
				
					System.out.println("puzzleOk  \t" + switchedOn);
					//所有元件都已放置
					if (!switchedOn && (pieceCounts[0] + pieceCounts[1] + pieceCounts[2]) == 0) {
						allPlaced = true;
						return true;
					}
				}
				
			break;
			
			case 6:
				game.restartPuzzle();
			break;

			// Code 7 asks the game for the screen held in its returnState.
			case 7:
				game.requestScreen(game.returnState);
			break;
			
			case 4:
			case Canvas.KEY_NUM6:
				stepX = stepSize;
			break;

			case 3:
			case Canvas.KEY_NUM4:
				stepX = -stepSize;
			break;

			case 2:
			case Canvas.KEY_NUM8:
				stepY = stepSize;
			break;

			case 1:
			case Canvas.KEY_NUM2:
				stepY = -stepSize;
			break;

			default:
			break;
		}

		return false;
	}

	public final void resetMotion() {
		stepX = stepY = 0;
	}
	
	//清除标记后重新叠加各元件的图案
	private void updateBoard() {
		
		// Clears blockers and marks (values below 0, or 10 and above) while keeping free cells,
		// pieces and the pivot.
		int cnt = 10;
		while (--cnt >= 0) {
			int col = 10;
			while (--col >= 0) {
				if (cells[cnt][col] < 10 && cells[cnt][col] >= 0) {
					continue;
				}
				cells[cnt][col] = 0;
			}
		}
		
		// Once the switch has fired, nothing is stamped again and the selection is dropped.
		if (switchedOn) {
			selected = CURSOR;
			return;
		}
		
		if (selected == CURSOR) {
			return;
		}

		//先按特殊块叠加, 再按已放置的块叠加
		applyPattern(  pivotRow, pivotCol,
					   shapeIndex[(cells[pivotRow][pivotCol] - 7) * 3 + selected] + patterns.length / 2);
		
		
		// Pieces stamp after the pivot, in placement order, so later stamps see earlier marks and
		// can flip them. Values 1 to 6 fold to rows 0 to 2: 5 becomes 4 and then 1, while 2
		// becomes 1.
		for (int i = 0; i < dirtyCount;) {
			short scrRow = dirtyCells[i++];
			short scrCol = dirtyCells[i++];
			short frame = cells[scrRow][scrCol];		

			if (hasBit(frame, 126)) {
				if ((frame -= 1) > 2) {
					frame -= 3;
				}
				applyPattern(scrRow, scrCol, shapeIndex[frame * 3 + selected]);
			}		
		}
	}
	
	//以(row, col)为中心叠加图案
	private void applyPattern(short row, short col, int ptn) {
		// Stamps from a cell holding 4 or more (a piece on an odd mark, or the unswitched pivot)
		// are highlighted. The local array below names the template, while setCell writes to the
		// board field.
		boolean highlight = cells[row][col] > 3;
		byte[][] cells = patterns[ptn];
		int len = cells.length;
		
		// Shifts to the template's top-left so that its centre sits on (row, col). The template is
		// read from its last row and column while the board indexes rise, which turns it half a
		// turn, and every template shown is symmetric under that turn.
		row = (short) (row - len / 2);
		col = (short) (col - len / 2);

		while (--len >= 0) {
			int col1 =  col;
			int l = cells[len].length;
			while (--l >= 0) {
				setCell(row, col1, cells[len][l], highlight);
				col1++;
			}
			row++;
		}
	}

	private void setCell(int row, int col, byte mark, boolean highlight) {
		
		// Zero entries are never written, and neither is the outer ring of rows and columns 0 and
		// 9.
		if (mark == 0 || row < 1 || col < 1 || row > 8 || col > 8) {
			return;
		}
		
		short cell;		
		// Blockers of -1, placed pieces and the pivot are never overwritten.
		if (	   (cell = cells[row][col]) == -1
				|| (cell > 0 && cell < FULL) //0-9
		) {
			return;
		}
		
		// A positive entry turns a free cell into FULL or EMPTY, and a -2 cell into its sticky
		// form. On an existing mark it becomes -1 when highlight differs from the cell being FULL,
		// and otherwise the mark stays. For example, a highlight stamp on EMPTY gives -1, while on
		// FULL it changes nothing.
		if (mark >= 0) {
			if (cell == 0) {
				mark = highlight ? FULL : EMPTY;
			} else if (cell == -2) {
				mark = highlight ? FULL_STICKY : EMPTY_STICKY;                  
			} else if (highlight ^ (cell == FULL)) {
				mark = -1;
			} else {
				return;
			}
		}

		cells[row][col] = mark;		
	}
}
