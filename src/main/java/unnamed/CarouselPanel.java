/*
 * Runs a horizontal tab strip: the PanelLabel children become header items placed left to right,
 * and the DirectoryPanel children become rows, where the nth row pairs with the nth item by
 * position. selectedIndex picks the item that is highlighted and the row that is painted,
 * activated and sent vertical moves. layout fills both lists and must run before paint, move or
 * activate. paint eases scrollX toward the selected item on each frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CarouselPanel extends Element
{
  /** list of carousel's items */
  public Vector items;

  /** list of rows bound to items, bound by position */
  public Vector rows;

  public int selectedIndex;

  public int scrollX;

  private boolean laidOut;

  public static int scrollOffset;

  private int headerHeight;

  public CarouselPanel(int width, int height, Dialog host)
  {
    super(host);
    this.items = new Vector(3);
    this.rows = new Vector(3);
    this.selectedIndex = -1;
    this.scrollX = 0;
    this.headerHeight = 0;
    this.laidOut = false;
    this.bounds.setSize( width, height );
  }

  public final void layout(int x, int y, int maxWidth)
  {
    DirectoryPanel row;
    int partX;

    // A second call returns at once, so items and rows are never appended twice.
    if (this.laidOut)
    {
      return;
    }
    this.bounds.setLocation( x, y );

    // part 1: layout items horizontally
    this.headerHeight = 30;
    // Items start at x 25, clear of the left marker that paint draws over x 3 to 21.
    partX = 25;
    for (int i = 0; i < this.childCount; i++)
    {
      // Items are the PanelLabel children (final, so no subclass matches).
      if (this.children[i] instanceof PanelLabel)
      {
        PanelLabel item = (PanelLabel)this.children[i];
        addItem(item, partX, 0);
        partX += item.bounds.width;
        // The header is at least 30 pixels high and grows to fit the tallest item.
        this.headerHeight = Math.max(this.headerHeight, item.bounds.height);
      }
    }

    // part 2: layout row vertically
    for (int i = 0; i < this.childCount; i++)
    {
      if (this.children[i] instanceof DirectoryPanel)
      {
        row = (DirectoryPanel)this.children[i];
        this.rows.addElement(row);

        // Row height is the space below the header less a 3-pixel gap: a host 200 high with a
        // 30-pixel header gives 167.
        row.rowY = (host.getHeight() - this.headerHeight) - 3;

        row.layout(x, this.headerHeight + 3, maxWidth);
      }
    }

    // The final size is the full view width by the host height, whatever sizes the constructor
    // received.
    this.bounds.setSize( Dialog.getViewWidth(), host.getHeight() );
    this.laidOut = true;
  }

  public static Class itemClass;
  public static Class rowClass;

  public final void paint(Graphics g)
  {
    PanelLabel selectedItem;
    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();

    // paint side markers
    int shift = 0;
    int spacer = 0;
    // Width of the header strip between the 25-pixel margins that hold the markers.
    int rightSide = Dialog.getViewWidth() - 50;
    g.setColor( host.highlightColor );
    for (int i = 0; i < 19; i++)
    {
      g.drawLine( 3 + i, (this.headerHeight / 2) - i, 3 + i, (this.headerHeight / 2) + i );
      g.drawLine( Dialog.getViewWidth() - 3 - i, (this.headerHeight / 2) - i, this.bounds.width - 3 - i, (this.headerHeight / 2) + i );
    }

    // paint header
    g.setClip( 25, 0, Dialog.getViewWidth() - 50, this.headerHeight );
    // selectedIndex starts at -1 and only becomes 0 when layout adds an item, so paint needs at
    // least one item.
    selectedItem = (PanelLabel)this.items.elementAt(this.selectedIndex);
    if (selectedItem.bounds.x != this.scrollX)
    {
      // Moves a third of the way toward the selected item's x less 25. With integer division, a
      // target of 100 from 0 gives 33, then 55, and it stops within 2 pixels.
      this.scrollX += ((selectedItem.bounds.x - 25) - this.scrollX) / 3;
      spacer = selectedItem.bounds.width;
    }

    if (this.scrollX < -20)
    {
      this.scrollX = -20;
    }
    // Only once scrollX passes half the strip less half the item width do items shift. With a view
    // 240 wide the half strip is 95, and a 40-pixel item gives 75, so scrollX 100 shifts by 25.
    if (this.scrollX > rightSide / 2 - spacer / 2)
    {
      shift = this.scrollX - ((Dialog.getViewWidth() - 50) / 2 - spacer / 2);
    }
    // Static, so the value is shared by every instance.
    scrollOffset = shift;
    for (int i = 0; i < this.items.size(); i++)
    {
      PanelLabel curr = (PanelLabel)this.items.elementAt(i);
      // Items move left by shift only while drawing and move back afterwards, so their stored
      // bounds stay in layout coordinates.
      curr.moveBy( -shift, 0 );

      if (i == this.selectedIndex)
      {
        g.setColor( host.highlightColor );
        g.fillRect( curr.bounds.x, curr.bounds.y, curr.bounds.width, curr.bounds.height );
      }

      curr.paint( g );
      curr.moveBy( shift, 0 );

    }

    // paint row
    g.setClip( 0, this.headerHeight + 3, Dialog.getViewWidth(), host.getHeight() - this.headerHeight - 3 );
    // Only the selected row is drawn, clipped to the area below the header and its 3-pixel gap.
    if (this.selectedIndex >= 0)
    {
      ( (DirectoryPanel)this.rows.elementAt(this.selectedIndex)).paint(g);
    }

    g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
  }

  public final void activate()
  {
    ((DirectoryPanel)this.rows.elementAt(this.selectedIndex)).activate();
  }

  private void addItem(PanelLabel item, int nextX, int nextY)
  {
    this.items.addElement(item);
    // The first item added becomes the selection.
    if (this.selectedIndex == -1)
    {
      this.selectedIndex = 0;
    }

    item.layout(nextX, nextY, 0);
  }

  public final void move(int stepX, int stepY)
  {
    DirectoryPanel row;

    // left-right move
    if (stepX != 0)
    {
      // Only the sign of stepX counts, and the selection stops at both ends without wrapping.
      if (stepX < 0) {
        if (this.selectedIndex > 0)
        {
          this.selectedIndex--;
        }
      }
      else if (this.selectedIndex < this.items.size() - 1)
      {
        this.selectedIndex++;
      }
    }

    // top-bottom move
    if (stepY != 0)
    {
      // Vertical steps go to the cursor of the row paired with the selected item.
      row = (DirectoryPanel)this.rows.elementAt(this.selectedIndex);
      row.moveCursor(stepY);
    }
  }

  private static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
