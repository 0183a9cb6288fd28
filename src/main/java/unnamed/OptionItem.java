package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OptionItem extends MenuItem implements Focusable
{
	private String label;
	public final String[] options;
	private final String[] values;
	public int selectedIndex;
	private boolean focused;

	public OptionItem(String label, String[] labels, String[] values, Dialog screen)
	{
		super(screen);

		this.label = label;
		options = labels;
		this.values = values;
	}

	public final void layout(int x, int y, int order)
	{
		int width = this.width;
		
		bounds.setLocation(x, y);
		
		// The height is the height of font 2 plus 8 px of padding. The width is kept as it was.
		int height = Dialog.getFont(2).getHeight();
		height += 8;

		bounds.setSize(width, height);
	}
	
	public final int getItemHeight()
	{
		return bounds.height;
	}
	
	public final void paint(Graphics g)
	{
		PopupManager.drawBackground(g);
		
		if (GameConfig.debugDraw)
		{
			g.setColor(0xff0000);
			g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
		}

		// The panel is inset 3 px at each side and 2 px at the top.
		PopupManager.drawPanel(g, bounds.x + 3, bounds.y + 2, bounds.width - 6, bounds.height - 2);
		
		TextLayout font = Dialog.getFont(2);
		
		font.setColor(0x000000);
		// selectedIndex lies within options; a select without options shows an empty panel.
		if (selectedIndex < options.length)
			font.drawString(options[selectedIndex], bounds.x + 9, bounds.y + 6, 0, g);
	}
	
	public final void select()
	{
		focused = true;
	}

	public final void deselect()
	{
		focused = false;
	}
	
	public final String getLabel()
	{
		return label;
	}
	
	/**
	 * values is indexed by the same selectedIndex as options, so the two arrays must run in
	 * parallel. A null value, or none (a select without options), is returned as "".
	 */
	public final String getValue()
	{
		if (selectedIndex >= values.length || values[selectedIndex] == null)
			return "";
		return values[selectedIndex];
	}

	public final void activate()
	{
		host.openDialog(this, null);
	}
	
}
