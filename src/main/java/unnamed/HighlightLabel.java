/*
 * Focusable label that fills its bounds with the host's highlight colour while selected, before
 * the inherited painting, and that passes its label to host.showMessage with 2 when activated.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class HighlightLabel extends Element implements Focusable
{
  public String label;
  private boolean highlighted;

  public HighlightLabel(Element parent, Dialog host)
  {
    super(host);
  }

  public final void paint( Graphics g )
  {
    if (this.highlighted)
    {
      g.setColor( host.highlightColor );
      g.fillRect( this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height );
    }
    super.paint( g );
  }

  public final void setLabel( String value )
  {
    // A null value is ignored, so the previous label stays.
    if (value != null)
    {
      this.label = value;
    }
  }

  public final void select()
  {
    this.highlighted = true;
  }

  public final void deselect()
  {
    this.highlighted = false;
  }

  public final void activate()
  {
    host.showMessage( label, 2 );
  }
}
