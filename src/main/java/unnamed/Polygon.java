package unnamed;

/**
 * A collision outline of a sprite (object tag 5): points relative to the owner's position, kept
 * with their bounding box. The shapes of one sprite are chained through next.
 */
public final class Polygon
{
	public int[] xs;
	public int[] ys;
	public int count;
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	public Polygon next;
	public Sprite owner;

	/**
	 * Takes the two coordinate arrays (same length) and computes the bounds. An empty outline keeps
	 * inverted bounds, so no box test ever reaches its points.
	 */
	public final void setPoints(int[] xs, int[] ys)
	{
		this.xs = xs;
		this.ys = ys;
		count = xs.length;
		minX = minY = Integer.MAX_VALUE;
		maxX = maxY = Integer.MIN_VALUE;
		for (int i = 0; i < count; i++)
		{
			if (xs[i] < minX) minX = xs[i];
			if (xs[i] > maxX) maxX = xs[i];
			if (ys[i] < minY) minY = ys[i];
			if (ys[i] > maxY) maxY = ys[i];
		}
	}

	/** World x of point i: the owner's position plus the point's offset. */
	public final int getX(int i)
	{
		return owner.getX() + xs[i];
	}

	public final int getY(int i)
	{
		return owner.getY() + ys[i];
	}
}
