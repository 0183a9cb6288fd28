package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scene shown inside a page (world name=...) on a line of its own: the page's width, half the
 * page's height. The named scene (GameManager.getScene) is drawn into it; until that scene exists
 * the tag's text is shown instead.
 */
public final class WorldFrame extends Element
{
    private final String name;
    private final String text;
    private Image buffer;

    public WorldFrame(String name, String text, Dialog host)
    {
        super(host);
        this.name = name;
        this.text = text;
        width = Dialog.getViewWidth();
    }

    public final void layout(int x, int y, int maxWidth)
    {
        bounds.setLocation(x, y);
        bounds.setSize(maxWidth > 0 ? Math.min(width, maxWidth) : width, host.getHeight() / 2);
    }

    public final void paint(Graphics g)
    {
        WorldView scene = name == null ? null : GameManager.getScene(name);
        if (scene == null || bounds.width <= 0 || bounds.height <= 0)
        {
            if (text != null)
            {
                TextLayout font = Dialog.getFont(1);
                font.setColor(0);
                font.drawString(text, bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, 1, g);
            }
            return;
        }
        if (buffer == null || buffer.getWidth() != bounds.width || buffer.getHeight() != bounds.height)
            buffer = Image.createImage(bounds.width, bounds.height);
        try
        {
            scene.paint(buffer.getGraphics());
        }
        catch (RuntimeException e)
        {
            // a scene that is still loading draws nothing yet
        }
        g.drawImage(buffer, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
    }
}
