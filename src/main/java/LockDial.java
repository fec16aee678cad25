/*
 * Runs a placement puzzle in which six numbered pieces move from a source area to a board. The
 * source area is slots 0–5 (cursor 1–6) and the board is slots 6–11 (cursor 7–12). The host calls
 * draw once per frame and onKey once per key press. Selecting a source piece moves it to the first
 * free board slot, where arrow keys shift it using slotTable; selecting on the board jumps to the
 * next remaining source piece. Once every source slot is empty, three three-slot sums are compared
 * to set solved or failed, and a message is posted through the host.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LockDial {
	GameCanvas host;
    /**
     * Frame counter bumped by draw; it drives the blinking of the solved overlay and of the
     * cursor.
     */
    private int tick;
    public boolean failed;
    public boolean solved;
    /**
     * Piece value per slot, where 0 means empty; source slots hold their number 1–6 and board
     * slots hold that number plus 6.
     */
    private byte[] slots;
    /**
     * 1-based slot index of the cursor; 0 means input has ended.
     */
    private int cursorPos;
    /**
     * One row per board slot: four step multipliers (left, right, up, down), then four groups that
     * are each a count followed by that many alternative slot indices.
     */
    private short[][] slotTable;
    private SpriteSheet sprites;
    /**
     * Scratch buffer filled by readFrameBounds; entries 0 and 1 are used as the x and y offsets.
     */
    private short[] tileBuf = new short[ 4 ];

    public LockDial( SpriteSheet sheet, short[][] slotTable, GameCanvas host ) {
		this.host = host;
        this.slots = new byte[ 12 ];
        this.sprites = sheet;
        this.slotTable = slotTable;
        this.cursorPos = 1;
        // Sources start as 1..6 and the board starts empty, so the cursor begins on source 1.
        for ( int idx = 0; idx < 12; ++idx )
            this.slots[ idx ] = (byte) ( idx < 6 ? idx + 1 : 0 );
    }

    public final void draw( int x, int y, Graphics g ) {
        ++this.tick;
        this.sprites.drawFrame( x, y, 0, false, g );
        // The overlay is drawn on even ticks only, so it blinks.
        if ( this.solved && ( this.tick & 1 ) == 0 ) {
            this.sprites.drawFrame( x, y, 13, false, g );
        }
        for ( int i = 0; i < 12; ++i ) {
            byte value;
            if ( ( value = this.slots[ i ] ) > 0 ) {
                // Source frames are drawn at the origin, while a board piece is drawn at the
                // offset of board position i-5 (1–6).
                if ( i < 6 ) {
                    this.sprites.drawFrame( x, y, value, false, g );
                } else {
                    this.sprites.readFrameBounds( this.tileBuf, true, i - 5 );
                    this.sprites.drawFrame( x + this.tileBuf[ 0 ], y + this.tileBuf[ 1 ], value, false, g );
                }
            }
        }
        // Board cursors 7–12 map to bounds index 1–6 with the flag true; the frame swaps between
        // 14 and 15 every two ticks.
        if ( !this.solved && this.cursorPos > 0 ) {
            this.sprites.readFrameBounds( this.tileBuf, this.cursorPos >= 7,
                                          this.cursorPos >= 7 ? this.cursorPos - 6 : this.cursorPos );
            this.sprites.drawFrame( x + this.tileBuf[ 0 ], y + this.tileBuf[ 1 ],
                                   14 + ( this.tick >> 1 & 1 ), false, g );
        }
    }

    public final void onKey( int key ) {
        if ( this.solved || this.failed || this.cursorPos <= 0 )
            return;
        int dx = 0, dy = 0;
        switch ( key ) {
        case 2: case Canvas.KEY_NUM8: dy = 1; break;
        case 1: case Canvas.KEY_NUM2: dy = -1; break;
        case 3: case Canvas.KEY_NUM4: dx = -1; break;
        case 4: case Canvas.KEY_NUM6: dx = 1; break;
        case 5: case Canvas.KEY_NUM5:  // 5/numpad: select
            // On the board, select confirms the piece and moves the cursor to the first source
            // slot that still holds a piece.
            if ( this.cursorPos > 6 ) {
                int idx;
                for ( idx = 0; idx < 6; ++idx ) {
                    if ( this.slots[ idx ] > 0 ) {
                        this.cursorPos = idx + 1;
                        break;
                    }
                }
                if ( idx == 6 ) {
                    this.cursorPos = 0;
                    int sum;
                    // Each board value is its number plus 6 and each sum has three terms, so the
                    // offset of 18 cancels in every comparison.
                    if ( ( sum = this.slots[6] + this.slots[7] + this.slots[9] )
                                 == this.slots[6] + this.slots[8] + this.slots[11]
                         && sum == this.slots[10] + this.slots[11] + this.slots[9] ) {
                        this.solved = true;
                        host.showMessage( "成功开启机关", 1, 17, true );
                    } else {
                        this.failed = true;
                        // The failure message depends on the sign of GameCanvas.gameFlags.
                        if ( GameCanvas.gameFlags >= 0 )
                            host.showMessage( "机关损坏，/被强制打开。", 1, 17, true );
                        else
                            host.showMessage( "开启机关失败", 1, 17, true );
                    }
                }
            } else {
                // Example: with cursor 3 and board slots 6 and 7 taken, source slot 2 is cleared,
                // slots[8] becomes 9 and the cursor moves to 9.
                this.slots[ this.cursorPos - 1 ] = 0;
                for ( int idx = 6; idx < 12; ++idx ) {
                    if ( this.slots[ idx ] == 0 ) {
                        this.slots[ idx ] = (byte) ( this.cursorPos + 6 );
                        this.cursorPos = idx + 1;
                        break;
                    }
                }
            }
            break;
        case 6:
            host.restartPuzzle(); break;
        case 7:
            host.requestScreen( host.returnState ); break;
        }
        // Select, restart, back and unknown keys leave dx and dy at 0 and stop here.
        if ( dx == 0 && dy == 0 )
            return;
        if ( this.cursorPos > 6 ) {
            int found = 0;
            int pos = 4;
            short[] ranges = this.slotTable[ this.cursorPos - 7 ];
            // Exactly one of dx and dy is nonzero, and it is scaled by this slot's multiplier; a
            // zero multiplier blocks that direction.
            if ( dx < 0 )      dx *= ranges[0];
            else if ( dx > 0 ) dx *= ranges[1];
            else if ( dy < 0 ) dy *= ranges[2];
            else if ( dy > 0 ) dy *= ranges[3];
            // an empty direct neighbour is taken as is; otherwise search the alternative slots
            if ( ( dx | dy ) != 0 && this.slots[ found = this.cursorPos - 1 + dx + dy ] != 0 ) {
                found = 0;
                // The mask has bit 1 for left, 2 for right, 4 for up and 8 for down, taken from
                // the signs after scaling. Its single set bit selects one group, and pos is
                // advanced past every group so the group walk stays aligned.
                int dirIndex = ( dx == 0 ) ? 0 : ( dx < 0 ) ? 1 : 2;
                int mask = dirIndex + ( ( dy == 0 ) ? 0 : ( dy < 0 ) ? 4 : 8 );
                for ( int dir = 0; dir < 4; ++dir ) {
                    short count = ranges[ pos++ ];
                    if ( ( 1 << dir & mask ) > 0 && count > 0 ) {
                        for ( int j = 0; j < count; ++j ) {
                            if ( this.slots[ ranges[ pos + j ] ] == 0 ) {
                                found = ranges[ pos + j ];
                                break;
                            }
                        }
                    }
                    pos += count;
                }
            }
            // Board slots are indices 6–11, so 0 serves as "no move".
            if ( found > 0 ) {
                this.slots[ found ] = this.slots[ this.cursorPos - 1 ];
                this.slots[ this.cursorPos - 1 ] = 0;
                this.cursorPos = found + 1;
            }
        } else {
            // The vertical step becomes two slots, so the sources form rows of two. Empty slots
            // are skipped, and the cursor is restored if it would leave 1–6; for example, from 2
            // moving down past empty slot indices 3 and 5 reaches 8, so the cursor returns to 2.
            dy <<= 1;
            int saved = this.cursorPos;
            do {
                if ( this.cursorPos + dx <= 0 || this.cursorPos + dx > 6 ) {
                    this.cursorPos = saved;
                    return;
                }
                this.cursorPos += dx;
                if ( this.cursorPos + dy <= 0 || this.cursorPos + dy > 6 ) {
                    this.cursorPos = saved;
                    return;
                }
                this.cursorPos += dy;
            } while ( this.slots[ this.cursorPos - 1 ] == 0 );
        }
    }
}
