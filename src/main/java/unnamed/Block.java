package unnamed;

/**
 * A div: a box that starts a new line. Page keeps named ones, and a link with that name as its
 * target loads its page into the block.
 */
public final class Block extends Element
{
    public Block(Dialog host)
    {
        super(host);
        setLineBreak();
    }
}
