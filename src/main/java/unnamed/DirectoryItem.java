package unnamed;

/**
 * An item of a carousel page (2ditem): its label is the href it asks for when activated.
 */
public final class DirectoryItem extends HighlightLabel
{
    public DirectoryItem(Element parent, Dialog host)
    {
        super(parent, host);
    }
}
