package unnamed;

/**
 * The focus contract of page elements: Page selects the element under the cursor, deselects it
 * when the cursor leaves, and activates it on a click.
 */
public interface Focusable
{
    void select();

    void deselect();

    void activate();
}
