package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
* Wrapper for <code>javax.microedition.lcdui.Font</code>
*/
public final class FontText extends TextLayout
{
  private int color;

  private boolean shadow;
  private int shadowColor;

  private boolean bold;

  public Font font;

  /**
  * Creates a font instance using the default font
  */
  public FontText()
  {
    this.font = Font.getDefaultFont();
  }

  public final void setShadowColor( int c )
  {
    // Setting a shadow color switches the shadow on for all later draws.
    shadow = true;
    shadowColor = c;
  }

  public FontText( int face, int style, int size )
  {
    font = Font.getFont( face, style, size );
  }

  private void applyFont( Graphics g )
  {
    g.setColor( color );
    if (this.bold)
    {
      // Bold builds a bold font with the same face and size on every draw.
      g.setFont( Font.getFont( font.getFace(), Font.STYLE_BOLD, font.getSize() ) );
    }
    else
    {
      g.setFont( font );
    }
  }

  public final int getHeight()
  {
    return font.getHeight();
  }

  public final int getCharWidth(char c)
  {
    return font.charWidth( c );
  }

  /**
  * Returns the width of the string.
  * @param s the string
  * @return the width in pixels
  */
  public final int getStringWidth( String s )
  {
    return font.stringWidth( s );
  }

  public final void setColor( int c )
  {
    color = c;
  }

  public final void setBold( boolean b )
  {
    this.bold = b;
  }

  public final void drawString( String s, int x, int y, int anchor, Graphics g )
  {
    // Anchor shifts x by the string width, measured in the font that draws it. A width of 40
    // with anchor 1 moves x left by 20.
    final int w = (bold ? Font.getFont( font.getFace(), Font.STYLE_BOLD, font.getSize() ) : font).stringWidth( s );
    // 1 = centered, 2 = right-aligned, anything else = left-aligned
    switch( anchor )
    {
      case 1:
      {
        x -= w >> 1;
        break;
      }
      case 2:
      {
        x -= w;
        break;
      }
    }
    applyFont( g );

    if (shadow) {
      g.setColor( shadowColor );
      // The shadow is drawn at the eight neighbouring pixels before the text, so the text sits on
      // top of it.
      for (int dx = -1; dx <= 1; ++dx)
      {
        for (int dy = -1; dy <= 1; ++dy)
        {
          if (dx != 0 || dy != 0)
          {
            // x is already adjusted, so 0 is passed, which Graphics treats as TOP|LEFT.
            g.drawString( s, x + dx, y + dy, 0 );
          }
        }
      }
    } // shadow

    g.setColor( color );
    g.drawString( s, x, y, 0 );

  } // drawString
}
