/*
 * Holds a screen-sized rectangle anchored at a sprite's position and registers it with the
 * sprite's scene as a path point. overlaps tests whether another sprite's position falls inside
 * it, treating that sprite as a 1×1 area.
 */
package unnamed;

public final class Hitbox
{
	public int x;
	public int y;
	public int width;
	public int height;
	public Sprite owner;

	public Hitbox(Sprite owner)
	{
		this.owner = owner;
		
		x = this.owner.getX();
		y = this.owner.getY();
		width = MainCanvas.width;
		height = MainCanvas.height;
		
		if (this.owner.scene != null)
			this.owner.scene.addPathPoint(this);
	}
	
	public final boolean overlaps(Sprite other)
	{
		if (GameConfig.rectsOverlap(x, y, x + width, y + height, other.getX(), other.getY(), other.getX() + 1, other.getY() + 1) )
			return true;
		return false;
	}
	
}
