/*
 * Runs a sliding-tile link puzzle on a grid that drifts and bounces inside the board area. The
 * constructor reads (row, col, tile id) triples, records the hole, start cell and switches, then
 * activates outward from the start. onKey picks the neighbour to slide into the hole, and update
 * moves it 2 pixels per call; on landing, it activates from the four neighbours and spends a move.
 * draw renders the grid, then calls updateTiles, which advances animations for ids 16–39 and, when
 * one ends, stores its resulting tile and activates further. A switch reached by direction 2
 * lowers pendingSwitches, and solved is set when it hits zero; failed is set once moves run out
 * while nothing animates.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PuzzleBoard2 {
	GameCanvas host;
    public boolean failed;
    public boolean solved;
    /**
     * Animation frame per cell, used only while that cell's id is in 16–39.
     */
    private byte[][] frames;
    /**
     * Counted at construction, decremented on activation and incremented again on deactivation.
     */
    private byte pendingSwitches;
    private int posY;
    private int maxY;
    private int minY;
    private int velY;
    private int boardHeight;
    private int boardWidth;
    private int cellSize;
    private int posX;
    private int minX;
    private int maxX;
    private int velX;
    /**
     * Tile id per cell, where 0 is empty; the hole always holds 0.
     */
    private short[][] cells;
    /**
     * Per cell, the low nibble and the next nibble are the two outgoing directions, and bits 8 and
     * up hold the direction the cell was entered from. A value of -1 reads as 15 in both nibbles,
     * which propagateDir ignores.
     */
    private short[][] linkMap;
    private short[] tileBuf = new short[ 4 ];
    private SpriteSheet sprites;
    /**
     * Remaining pixel offset of the sliding tile from the hole; a nonzero value means a slide is
     * running.
     */
    private int offsetY;
    private int offsetX;
    /**
     * The neighbour being slid, which becomes the new hole on landing.
     */
    private short savedCol;
    private short savedRow;
    private short cursorCol;
    private short cursorRow;
    private short movingTile;
    private short startCol;
    private short startRow;
    private int moveCount;
    /**
     * True while any cell is mid-animation; it blocks input and the out-of-moves check.
     */
    private boolean needsRedraw;

    public PuzzleBoard2( SpriteSheet sheet, short[] cellData, int velXInit, int velYInit, int cellSize,
                         int moveCount, int boardWidth, int boardHeight, GameCanvas canvas ) {
        this.host = canvas;
        this.moveCount = moveCount;
        this.sprites = sheet;
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        this.cellSize = cellSize;
        short rows = (short) ( this.boardHeight / this.cellSize );
        short cols = (short) ( this.boardWidth / this.cellSize );
        this.cells = new short[ rows ][ cols ];
        this.frames = new byte[ rows ][ cols ];
        this.linkMap = new short[ rows ][ cols ];
        // The minimums start at the column and row counts and the maximums at 0, so during the
        // loop these four fields hold the bounding box of listed cells, measured in cells.
        this.minX = cols;
        this.minY = rows;
        int idx = 0;
        while ( idx < cellData.length ) {
            short row = cellData[ idx++ ];
            short col;
            if ( ( col = cellData[ idx++ ] ) < this.minX )
                this.minX = col;
            if ( col > this.maxX )
                this.maxX = col;
            if ( row < this.minY )
                this.minY = row;
            if ( row > this.maxY )
                this.maxY = row;
            short flags = cellData[ idx++ ];
            this.linkMap[ row ][ col ] = -1;
            // The hole's cell is not stored, so it stays 0.
            if ( hasFlag( flags, 0x8000 ) ) {
                this.cursorRow = row;
                this.cursorCol = col;
            } else {
                if ( hasFlag( flags, 0x1000 ) ) {
                    this.startRow = row;
                    this.startCol = col;
                    this.linkMap[ row ][ col ] = 2;
                } else if ( hasFlag( flags, 0x800 ) ) {
                    ++this.pendingSwitches;
                }
                this.cells[ row ][ col ] = flags;
            }
        }
        // The box is converted to pixel limits for posX/posY. Example: width 240, cellSize 24 and
        // used columns 2–6 give minX -48, maxX 72 and start posX 12.
        this.minX = -this.minX * this.cellSize;
        this.minY = -this.minY * this.cellSize;
        this.maxX = this.boardWidth - this.maxX * this.cellSize - this.cellSize;
        this.maxY = this.boardHeight - this.maxY * this.cellSize - this.cellSize;
        this.posX = this.maxX + this.minX >> 1;
        this.posY = this.maxY + this.minY >> 1;
        this.velX = velXInit;
        this.velY = velYInit;
        // linkMap 2 makes propagateCell try direction 2 and direction 0 from the start cell.
        this.propagateCell( this.startRow, this.startCol );
    }

    /**
     * Tests bit number flags of mask, so each mask is a set of tile ids; Java uses only the low
     * six bits of a long shift distance.
     */
    private boolean hasFlag( short flags, long mask ) {
        return ( 1L << flags & mask ) != 0L;
    }

    /**
     * Moves the grid by its velocity and reverses an axis when it passes a limit, clamping to that
     * limit.
     */
    private void bounce() {
        this.posX += this.velX;
        this.posY += this.velY;
        if ( this.posX < this.minX ) {
            this.posX = this.minX;
            this.velX = -this.velX;
        }
        if ( this.posX > this.maxX ) {
            this.posX = this.maxX;
            this.velX = -this.velX;
        }
        if ( this.posY < this.minY ) {
            this.posY = this.minY;
            this.velY = -this.velY;
        }
        if ( this.posY > this.maxY ) {
            this.posY = this.maxY;
            this.velY = -this.velY;
        }
    }

    /**
     * Clears needsRedraw and sets it again for any cell still animating, so it reports whether any
     * animation remains after this step.
     */
    private void updateTiles() {
        if ( this.needsRedraw )
            this.needsRedraw = false;
        for ( short row = 0; row < this.cells.length; ++row ) {
            for ( short col = 0; col < this.cells[ row ].length; ++col ) {
                short flags;
                if ( ( flags = this.cells[ row ][ col ] ) > 15 && flags < 40 ) {
                    if ( ++this.frames[ row ][ col ] >= this.sprites.sequences[ flags ].length ) {
                        System.arraycopy( this.sprites.extras, flags << 2, this.tileBuf, 0, 4 );
                        // Example: tileBuf[0] = 0x0300 and tileBuf[3] = 0x0100 give link 0x13, so
                        // the outgoing directions are 3 and 1; OR keeps the entry direction stored
                        // in the high byte.
                        short link = (short) ( this.tileBuf[ 3 ] >> 4 & 240 | this.tileBuf[ 0 ] >> 8 & 15 );
                        this.linkMap[ row ][ col ] |= link;
                        // The new id is the signed high byte of tileBuf[2].
                        this.cells[ row ][ col ] = (short) (byte) ( this.tileBuf[ 2 ] >> 8 );
                        this.frames[ row ][ col ] = 0;
                        this.propagateCell( row, col );
                    } else {
                        this.needsRedraw = true;
                    }
                }
            }
        }
    }

    /**
     * Draws the label frame, then the move count as digit frames centred near x+24; for example,
     * 12 draws frame 1 at x+17 and frame 2 at x+25.
     */
    public final void drawMoves( SpriteSheet sheet, int frame, int x, int y, Graphics g ) {
        sheet.drawFrame( x, y, frame, false, g );
        x += 24;
        if ( this.moveCount > 9 ) {
            sheet.drawFrame( x - 7, y, this.moveCount / 10, false, g );
            sheet.drawFrame( x + 1, y, this.moveCount % 10, false, g );
        } else {
            sheet.drawFrame( x - 4, y, this.moveCount, false, g );
        }
    }

    public final void draw( Graphics g ) {
        int y = this.posY;
        for ( int row = 0; row < this.cells.length; ++row, y += this.cellSize ) {
            int drawX = this.posX;
            for ( int col = 0; col < this.cells[ row ].length; ++col, drawX += this.cellSize ) {
                if ( this.cells[ row ][ col ] > 0 ) {
                    this.sprites.drawSequence( drawX, y, this.cells[ row ][ col ],
                                               this.frames[ row ][ col ], false, g );
                }
            }
        }
        // The sliding tile is drawn over the hole's position plus the remaining offset.
        if ( ( this.offsetY | this.offsetX ) != 0 ) {
            this.sprites.drawSequence(
                this.cursorCol * this.cellSize + this.posX + this.offsetX,
                this.cursorRow * this.cellSize + this.posY + this.offsetY,
                this.movingTile, 0, false, g );
        }
        // Animations advance once per draw, so their speed follows the draw rate.
        this.updateTiles();
    }

    public final void update() {
        this.bounce();
        if ( ( this.offsetY | this.offsetX ) != 0 ) {
            // Only one axis is ever nonzero, and offsets reach exactly 0 only when cellSize is
            // even.
            if ( this.offsetY > 0 ) {
                this.offsetY -= 2;
            } else if ( this.offsetY < 0 ) {
                this.offsetY += 2;
            } else if ( this.offsetX > 0 ) {
                this.offsetX -= 2;
            } else if ( this.offsetX < 0 ) {
                this.offsetX += 2;
            }
            // On landing, propagating from all four neighbours lets any active neighbour whose
            // link points here activate the new tile.
            if ( ( this.offsetY | this.offsetX ) == 0 ) {
                this.cells[ this.cursorRow ][ this.cursorCol ] = this.movingTile;
                this.propagateCell( this.cursorRow - 1, this.cursorCol );
                this.propagateCell( this.cursorRow + 1, this.cursorCol );
                this.propagateCell( this.cursorRow, this.cursorCol - 1 );
                this.propagateCell( this.cursorRow, this.cursorCol + 1 );
                this.cursorRow = this.savedRow;
                this.cursorCol = this.savedCol;
                --this.moveCount;
            }

        } else {
            // Failure waits until animations finish, so a last move can still complete the puzzle.
            if ( !this.needsRedraw && this.moveCount <= 0 && !this.solved && !this.failed ) {
                this.failed = true;
                if ( GameCanvas.gameFlags >= 0 )
                    host.showMessage( "机关损坏，/被强制打开。", 1, 17, true );
                else
                    host.showMessage( "开启机关失败", 1, 17, true );
            }
        }
    }

    public final void onKey( int key ) {
        // Input is ignored during a slide or an animation so that cell state is not changed
        // mid-step.
        if ( this.solved || this.failed || ( this.offsetY | this.offsetX ) != 0 || this.needsRedraw )
            return;
        this.savedRow = this.cursorRow;
        this.savedCol = this.cursorCol;
        int dx = 0, dy = 0;
        switch ( key ) {
        // Key 2 picks the neighbour above; its offset of -cellSize starts the tile one cell up,
        // sliding down into the hole.
        case 2: case Canvas.KEY_NUM8:
            --this.savedRow; dy = -1; break;
        case 1: case Canvas.KEY_NUM2:
            ++this.savedRow; dy = 1; break;
        case 3: case Canvas.KEY_NUM4:
            ++this.savedCol; dx = 1; break;
        case 4: case Canvas.KEY_NUM6:
            --this.savedCol; dx = -1; break;
        case 6:
            host.restartPuzzle(); break;
        case 7:
            host.requestScreen( host.returnState ); break;
        }
        // The long mask lists the tile ids that cannot slide. The neighbour's cell receives the
        // hole's 0 and the tile is carried in movingTile.
        if ( ( this.savedRow != 0 || this.savedCol != 0 )
             && !this.hasFlag( this.cells[ this.savedRow ][ this.savedCol ], 1099511592960L ) ) {
            this.movingTile = this.cells[ this.savedRow ][ this.savedCol ];
            // An active tile returns to its base id, and the cells it activated are undone before
            // it moves.
            if ( this.movingTile > 39 ) {
                this.movingTile -= 39;
                this.deactivateCell( this.savedRow, this.savedCol );
            }
            this.cells[ this.savedRow ][ this.savedCol ] = this.cells[ this.cursorRow ][ this.cursorCol ];
            this.offsetX = dx * this.cellSize;
            this.offsetY = dy * this.cellSize;
        }
    }

    private void propagateCell( int row, int col ) {
        this.propagateDir( row, col, this.linkMap[ row ][ col ] & 15 );
        this.propagateDir( row, col, ( this.linkMap[ row ][ col ] & 240 ) >> 4 );
    }

    /**
     * Directions 0–3 step up, down, left and right; any other value, including 15 from a cleared
     * linkMap, does nothing.
     */
    private void propagateDir( int row, int col, int dir ) {
        switch ( dir ) {
        case 2: --col;
            // Adding 2 turns a tile matched by 2048 into one matched by 8192, which deactivateDir
            // reverts.
            if ( this.hasFlag( this.cells[ row ][ col ], 2048L ) ) {
                this.cells[ row ][ col ] += 2;
                if ( --this.pendingSwitches == 0 ) {
                    this.solved = true;
                    host.showMessage( "成功开启机关", 1, 17, true );
                }
                return;
            }
            break;
        case 3: ++col; break;
        case 0: --row; break;
        case 1: ++row; break;
        default: return;
        }
        short flags;
        short link;
        // Only a tile below 12 with a nonzero entry for this direction in extras is activated; it
        // records the entry direction in bits 8 and up and starts animating.
        if ( ( flags = this.cells[ row ][ col ] ) < 12
             && ( link = (short) (byte) ( this.sprites.extras[ ( flags << 2 ) + dir ] >> 8 ) ) > 0 ) {
            this.linkMap[ row ][ col ] = (short) ( dir << 8 );
            this.cells[ row ][ col ] = link;
            this.needsRedraw = true;
        }
    }

    private void deactivateCell( int row, int col ) {
        // Follows both outgoing links and undoes whatever was reached, then clears this cell's
        // links.
        this.deactivateDir( row, col, this.linkMap[ row ][ col ] & 15 );
        this.deactivateDir( row, col, ( this.linkMap[ row ][ col ] & 240 ) >> 4 );
        this.linkMap[ row ][ col ] = -1;
    }

    private void deactivateDir( int row, int col, int dir ) {
        switch ( dir ) {
        case 2: --col;
            if ( this.hasFlag( this.cells[ row ][ col ], 8192L ) ) {
                this.cells[ row ][ col ] -= 2;
                ++this.pendingSwitches;
                return;
            }
            break;
        case 3: ++col; break;
        case 0: --row; break;
        case 1: ++row; break;
        default: return;
        }
        short flags;
        // Only a neighbour activated from this same direction is undone, so cells entered from
        // elsewhere stay active.
        if ( ( flags = this.cells[ row ][ col ] ) > 39
             && dir == this.linkMap[ row ][ col ] >> 8 ) {
            this.cells[ row ][ col ] -= 39;
            this.deactivateCell( row, col );
        }
    }
}
