package unnamed;

/**
 * A tab label of a carousel (2dlabel): a box as wide as its content, laid out by CarouselPanel.
 */
public final class PanelLabel extends Element
{
    public PanelLabel(Element parent, Dialog host)
    {
        super(host);
    }
}
