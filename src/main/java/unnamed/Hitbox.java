package unnamed;

public final class Hitbox
{
	public int x;
	public int y;
	public int width;
	public int height;
	public Sprite owner;

	/**
	 * A new hitbox starts at the owner's position with the full screen size. It registers with the
	 * owner's scene only if there is one.
	 */
	public Hitbox(Sprite owner)
	{
		this.owner = owner;
		
		x = this.owner.getPosX();
		y = this.owner.getPosY();
		width = Screen.width;
		height = Screen.height;
		
		if (this.owner.scene != null)
			this.owner.scene.addPathPoint(this);
	}
	
	public final boolean overlaps(Sprite other)
	{
		// The other sprite is tested as a 1x1 point at its position.
		if (GameConfig.rectsOverlap(x, y, x + width, y + height, other.getPosX(), other.getPosY(), other.getPosX() + 1, other.getPosY() + 1) )
			return true;
		return false;
	}
	
}
