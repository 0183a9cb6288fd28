package unnamed;

import java.util.Hashtable;

/**
 * One parsed markup tag (MarkupParser): its name, its attributes, the text inside it and its child
 * tags.
 */
public final class MarkupElement
{
  public String name;
  public String text;
  public MarkupElement[] children;
  private Hashtable attributes;

  public MarkupElement(String name)
  {
    this.name = name;
  }

  public final void addAttribute(String key, String value)
  {
    if (attributes == null)
    {
      attributes = new Hashtable(4);
    }
    attributes.put(key, value);
  }

  /** null when the tag does not carry the attribute */
  public final String getAttribute(String key)
  {
    return attributes == null ? null : (String)attributes.get(key);
  }
}
