package unnamed;

/**
 * Base of the page's form fields that take focus.
 */
public abstract class MenuItem extends Element
{
    public MenuItem(Dialog host)
    {
        super(host);
    }
}
