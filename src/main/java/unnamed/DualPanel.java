/*
 * A Rect that moves its first Rect and then resolves placement through pushOut calls, either with
 * second or with itself when second is absent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DualPanel extends Rect
{
    public Rect first, second;

	public final void move(int dx, int dy)
    {
		if(first==null)
        {
			return;
		}
		first.move(dx, dy);
		if(second!=null)
        {
			first.pushOut(second, false);
			pushOut(first, true);
		}
        else
        {
			first.pushOut(this, false);
		}
	}

	/**
	 * first must be non-null here, unlike move, which returns early when it is null.
	 */
	public final void drawOutline(Graphics g)
    {
		super.drawOutline(g);
		first.drawOutline(g);
	}
}
