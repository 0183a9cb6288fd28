package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A media image (mimg): src lists images by asset id or by name, separated by ',', shown in turn
 * every half second. With an href it asks for that page when activated.
 */
public final class MultiImage extends ImageLink
{
    private final ImageRef[] frames;

    public MultiImage(int w, int h, String src, Dialog host)
    {
        super(w, h, src, host);
        String[] names = src == null ? new String[0] : GameConfig.split(src, ",");
        frames = new ImageRef[names.length];
        for (int i = 0; i < names.length; i++)
        {
            frames[i] = GameConfig.parseInt(names[i]) > 0 ? ResourceManager.getImageEntry("img_" + names[i].trim(), true)
                    : ResourceManager.getOrCreateImage(names[i].trim(), true);
        }
        if (frames.length > 0)
            image = frames[0];
    }

    public final void paint(Graphics g)
    {
        if (frames.length > 0)
            image = frames[(int)(System.currentTimeMillis() / 500 % frames.length)];
        super.paint(g);
    }
}
