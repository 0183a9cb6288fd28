/*
 * Integer rectangle with a position and size, offering union, overlap and containment tests, a
 * move that places it inside another rectangle, and drawing helpers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Rect
{
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect()
	{
		this(0, 0, 0, 0);
	}

	public Rect(int x, int y, int w, int h)
	{
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	public final void setPosition(Rect rect)
	{
		setLocation(rect.x, rect.y);
	}

	public final void setLocation(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void setSize(int w, int h)
	{
		width = w;
		height = h;
	}
	
	public void move(int dx, int dy)
	{
		x += dx;
		y += dy;
	}

	/**
	 * Grows to the bounding box of both; for example, (0,0,10,10) with (5,5,10,10) becomes
	 * (0,0,15,15).
	 */
	public final void union(Rect other)
	{
		int newX = Math.min(x, other.x);
		int newY = Math.min(y, other.y);
		
		int newWidth = Math.max(x + width, other.x + other.width);
		newWidth -= newX;
		
		int newHeight = Math.max(y + height, other.y + other.height);
		newHeight -= newY;

		setSize(newWidth, newHeight);
		setLocation(newX, newY);
	}
	
	public final boolean intersects(int x, int y, int w, int h)
	{
		int dx = x - this.x;
		int dy = y - this.y;

		// Edges that only touch do not count as overlap.
		if (dx + w > 0 && dx < width && dy + h > 0 && dy < height)
		{
			return true;
		}

		return false;
	}
	
	public final boolean containsPoint(int x, int y)
	{
		return contains(x, y, 0, 0);
	}

	public final boolean containsRect(Rect rect)
	{
		return contains(rect.x, rect.y, rect.width, rect.height);
	}

	public final boolean contains(int x, int y, int w, int h)
	{
		x -= this.x;
		y -= this.y;

		// The far corner must fall strictly inside: a 10-wide rect at x 0 contains x 9 but not x
		// 10, and a point uses w and h of 0.
		if (x >= 0 && y >= 0 && x + w < width && y + h < height)
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Without invert, a rect that starts left of other is shifted to align its left edge with
	 * other's. Otherwise it is pulled left until x plus width equals other's right end minus 1; x
	 * 20 with width 10 against other at x 5 with width 20 moves to x 14. Invert flips the sign of
	 * each difference, and the vertical axis works the same way.
	 */
	public final void pushOut(Rect other, boolean invert)
	{
		int xDiff = (invert ? (x - other.x) : (other.x - x));
		if (xDiff <= 0)
		{
			xDiff = (invert ? ((x + width - 1) - (other.x + other.width)) : ((other.x + other.width - 1) - (x + width)));
			if (xDiff < 0)
				x += (invert ? (-xDiff) : xDiff);
		}
		else
		{
			x += (invert ? (-xDiff) : xDiff);
		}

		int yDiff = (invert ? (y - other.y) : (other.y - y));
		if (yDiff <= 0)
		{
			yDiff = (invert ? ((y + height - 1) - (other.y + other.height)) : ((other.y + other.height - 1) - (y + height)));
			if (yDiff < 0)
				y += (invert ? (-yDiff) : yDiff);
		}
		else
		{
			y += (invert ? (-yDiff) : yDiff);
		}
	}

	public void drawOutline(Graphics g)
	{
		g.drawRect(x, y, width, height);
	}

	public final void fill(Graphics g)
	{
		g.fillRect(x, y, width, height);
	}

	public String toString()
	{
		return "" + x + "," + y + "," + width + "," + height;
	}
}
