/*
 * Focusable text field. layout sizes its height from font 2's line height and lineCount. paint
 * draws a box between PopupManager.begin and end, with one clipped line or cached wrapped lines.
 * activate passes the field and its text to host.openDialog, and setText clears the wrap cache.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextInput extends Element
  implements Focusable
{
  public int lineCount = 1;

  private String title;
  private String text;

  private String[] wrappedLines;

  private boolean selected;

  public int colorIndex;

  /** Longest text the input takes (0: no limit of its own). */
  public int maxLength;

  public TextInput(String title, String text, Dialog host)
  {
    super(host);
    this.title = title;
    this.text = text;
  }

  public final void layout(int x, int y, int maxWidth)
  {
    // Width comes from the inherited width field, not from maxWidth.
    int width = this.width;
    this.bounds.setLocation( x, y );
    // With a line height of 12, one line gives 20 pixels and three lines give 50.
    int height = (Dialog.getFont( 2 ).getHeight() + 3) * this.lineCount + 5;
    this.bounds.setSize( width, height );
  }

  public final void paint(Graphics g)
  {
    PopupManager.begin( g );
    PopupManager.drawBox( g, this.bounds.x + 3, this.bounds.y + 2, this.bounds.width - 6, this.bounds.height - 2, this.selected );

    TextLayout sublayout = Dialog.getFont( 2 );
    sublayout.setColor( this.colorIndex );

    // Leaves 9 pixels on the left and 6 on the right of the text.
    int lineWidth = this.bounds.width - 15;
    int lineY = this.bounds.y + 4;
    int lineX = this.bounds.x + 9;
    if (lineCount == 1)
    {
      sublayout.drawClipped( getText(), lineX, lineY, lineWidth, 0, g );
    }
    else
    {
      // The wrap is computed once and reused until setText clears it.
      if (wrappedLines == null)
      {
        wrappedLines = sublayout.wrap( this.text, lineWidth, this.lineCount );
      }
      for (int i = 0; i < this.lineCount; i++)
      {
        // wrap can return fewer lines than lineCount.
        if ((wrappedLines.length > i) && (wrappedLines[i] != null)) {
          sublayout.drawString( wrappedLines[i], lineX, lineY, 0, g );
          lineY += 3 + sublayout.getHeight();
        }
      }
    }
    PopupManager.end( g );
  }

  public final void select()
  {
    this.selected = true;
  }

  public final void deselect()
  {
    this.selected = false;
  }

  /**
  * Returns the title of this item.
  */
  public final String getTitle()
  {
    return this.title;
  }

  public final String getText()
  {
    return (this.text == null)? "" : this.text;
  }

  public final void activate()
  {
    host.openDialog(this, this.text);
  }

  public final void setText(String newText)
  {
    this.text = newText;
    wrappedLines = null;
    // Sets the shared static flag on Dialog.
    Dialog.layoutDirty = true;
  }
}
