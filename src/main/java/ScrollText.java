/*
 * Splits text into lines and shows a scrollable window of them in the small system font,
 * horizontally centred on a 240-pixel-wide area.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
	public int visibleLines;
	public int scrollTop;
	int marginX;
	Font font;
	public Vector lines;

	public ScrollText( int width, int height, String text ) {
		this.font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		this.marginX = ( 240 - width ) / 2;
		this.lines = wrapText( text, width, '^', this.font );
		this.visibleLines = height / 22;
		if ( this.visibleLines >= this.lines.size() )
			this.visibleLines = this.lines.size();
	}

	public final void draw( Graphics g, int y ) {
		g.setFont( this.font );
		g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		for ( int line = this.scrollTop;
				line < this.scrollTop + this.visibleLines && line < this.lines.size(); ++line )
			g.drawString( (String) this.lines.elementAt( line ), this.marginX,
					y + ( line - this.scrollTop ) * 20, 0 );
	}

	/**
	 * Clamps scrollTop to the range from 0 to the line count minus visibleLines.
	 */
	public final void scroll( int delta ) {
		this.scrollTop += delta;
		if ( this.scrollTop > this.lines.size() - this.visibleLines )
			this.scrollTop = this.lines.size() - this.visibleLines;
		if ( this.scrollTop < 0 )
			this.scrollTop = 0;
	}

	/**
	 * Splits at '^' only when marker is '^'; a maxWidth of -1 turns off width wrapping.
	 */
	public static final Vector wrapText( String text, int maxWidth, char marker, Font font ) {
		Vector result = new Vector( 0, 1 );
		int start = 0;
		for ( int i = 0; i < text.length(); ++i ) {
			boolean newline = false;
			if ( marker == '^' && text.charAt( i ) == marker ) {
				result.addElement( text.substring( start, i ) );
				start = i + 1;
				newline = true;
			}
			if ( maxWidth != -1 && !newline
					&& font.stringWidth( text.substring( start, i ) ) >= maxWidth ) {
				result.addElement( text.substring( start, i - 1 ) );
				start = Math.min( i - 1, text.length() - 1 );
			}
		}
		if ( start < text.length() )
			result.addElement( text.substring( start ) );
		return result;
	}
}
