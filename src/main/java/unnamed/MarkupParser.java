/*
 * Builds a MarkupElement tree from a markup string. parseElement reads the first tag's name and
 * attributes, then passes the body up to the last '<' to parseChildren. parseChildren splits that
 * body into child tag spans by counting nested tags and calls parseElement on each span. Text
 * between tags goes into text, except under div, td, body, 2ddir, 2dcontrol and 2ditem, where each
 * run becomes a "p" child.
 */
package unnamed;

import java.util.Vector;

public final class MarkupParser
{
  public static final MarkupElement parseElement(String source)
  {
    int i = 0;

    while ((i < source.length()) &&  (source.charAt(i) != '<') )
    { i++; }

    // Input without any '<' throws IllegalArgumentException.
    if (i == source.length())
    {
      throw new IllegalArgumentException();
    }

    int nameStart = i + 1;
    // The first '>', space or "/>" after the '<' ends the name.
    int nameEnd = source.indexOf('>', nameStart);

    // search for end of tag name
    int spacePos = source.indexOf(' ', nameStart);
    if ((spacePos >= 0) && (spacePos < nameEnd))
    {
      nameEnd = spacePos;
    }
    int closePos = source.indexOf("/>", nameStart);
    if ((closePos >= 0) && (closePos < nameEnd))
    {
      nameEnd = closePos;
    }

    // For "<td w=1;>x</td>" the space ends the name, giving "td".
    MarkupElement ret = new MarkupElement(source.substring(nameStart, nameEnd));

    String params = source.substring(nameEnd);
    // tag closing slash handling
    int tagEnd = params.indexOf('>');
    int slashPos = params.indexOf("/>");
    if ((slashPos >= 0) && (slashPos < tagEnd))
    {
      tagEnd = slashPos;
    }
    // tagEnd 0 means '>' follows the name directly, as in "<br>", so there are no attributes to
    // parse.
    if (tagEnd > 0)
    {
      String attribs = params.substring(0, tagEnd);
      parseAttributes(ret, attribs);
    }
    // Self-closing tags, and tags whose '>' is the last character, get no children.
    if ((tagEnd == slashPos) || (tagEnd == (params.length() - 1)))
    {
      return ret;
    }

    tagEnd++;

    // parse child nodes
    String cont;
    // The body runs up to the last '<', the closing tag: "<p>hi</p>" leaves params ">hi</p>" and a
    // body of "hi".
    if (params.lastIndexOf('<') < tagEnd)
    {
      cont = params.substring(tagEnd);
    }
    else
    {
      cont = params.substring(tagEnd, params.lastIndexOf('<'));
    }
    parseChildren(ret, cont);

    return ret;
  } // parseElement

  /**
  * Be nice and use both standard <code>key="value"</code> and proprietary
  * <code>key=value;</code> parsing.
  */
  private static void parseAttributes(MarkupElement comp, String source)
  {
    int a = 0;
    int pos = 0;
    // Semicolon syntax is used for div, table, td and tr, or for any source ending in ';'.
    if (comp.name.equals("div") || comp.name.equals("table") || comp.name.equals("td") || comp.name.equals("tr") ||
      source.endsWith(";"))
    {
      if (source.indexOf(";") > 0)
      {
        while (source.indexOf(";") > 0)
        {
          // The key runs up to the first '='. The offset is taken before leading spaces are
          // stripped, so it still covers them. " w=10;h=5;" yields w=10 and leaves "h=5;".
          String key = source.substring(0, source.indexOf("="));
          int offset = key.length() + 1; // consider equal sign
          while (key.startsWith(" "))
          {
            key = key.substring(1);
          }
          String value = source.substring(source.indexOf("=") + 1, source.indexOf(";"));
          offset += value.length() + 1; // consider trailing semicolon

          comp.addAttribute(key, value);
          source = source.substring(offset);
        }
        return;
      }
    }

    // Quoted syntax: the key sits between the character after the previous closing quote and the
    // '=' before the opening quote. ' a="1" b="2"' yields a=1 and b=2, so exactly one separator
    // and no spaces around '=' are expected.
    a = source.indexOf('\"', pos);
    while (a >= 0)
    {
      String key = source.substring(pos + 1, a - 1);

      int b = a + 1;
      int c = source.indexOf('\"', b);
      String value = source.substring(b, c);
      pos = c + 1;
      a = source.indexOf('\"', pos);

      comp.addAttribute(key, value);
    }
  } // parseAttributes

  /**
  * Parses the contents of an XML tag
  * @param comp the element to add the children nodes to
  * @param cont the contents of the tag
  */
  private static void parseChildren(MarkupElement comp, String cont)
  {

    int tagOpen;
    Vector children = new Vector();

    // search following tag
    int prevClose = 0;

    tagOpen = cont.indexOf('<', 0);

    while (tagOpen >= 0)
    {
      if (tagOpen > prevClose) // special case: node(s) are preceded by text
      {
        if (
            !(comp.name.equals("div")) &&
            !(comp.name.equals("td")) &&
            !(comp.name.equals("body")) &&
            !(comp.name.equals("2ddir") |
            comp.name.equals("2dcontrol") |
            comp.name.equals("2ditem")))
        {
          // Each text run overwrites the previous one, so the last run before a tag is kept.
          comp.text = cont.substring(prevClose, tagOpen);
        }
        else
        {
          MarkupElement p = new MarkupElement("p");
          p.text = cont.substring(prevClose, tagOpen);
          children.addElement(p);
        }
      }

      // search tag start
      int tagStart = tagOpen;
      tagOpen++;
      int balance = 0;
      int nextOpen, tagClose, cPos;
      // Counts nested openings that come before the nearest close. Each close lowers balance, and
      // the span ends when balance drops below zero. For "<a><b/></a>" the "<b" raises balance to
      // 1, "/>" lowers it to 0, and "</a>" ends the span at index 11.
      while (balance >= 0)
      {
        nextOpen = cont.indexOf('<', tagOpen);
        tagClose = cont.indexOf("/>", tagOpen);
        cPos = cont.indexOf("</", tagOpen);
        // nearest end: self-closing "/>" or closing tag "</"
        if ((tagClose < 0) || ((cPos >= 0) && (cPos < tagClose)))
        {
          tagClose = cPos;
        }
        if ((nextOpen >= 0) && (nextOpen < tagClose))
        { // nested tag opens first
          balance++;
          tagOpen = nextOpen + 1;
          continue;
        }
        // end tag confirmed
        balance--;
        // With no close of either kind, the marker text is appended to cont and tagOpen moves to
        // its end. This repeats until balance falls below zero.
        if ((tagClose == cPos) && (tagClose == -1))
        {
          cont += "Error: close tag";
          tagOpen = cont.length();
          continue;
        }
        // After "</" the scan skips past its '>', and after "/>" it skips those two characters.
        tagOpen = (tagClose == cPos) ? cont.indexOf('>', tagClose) + 1 : tagClose + 2;

      } // while

      MarkupElement tempChild = parseElement(cont.substring(tagStart, tagOpen));
      children.addElement(tempChild);

      // Marks where the span ended, so the next gap can be checked for text.
      prevClose = tagOpen;
      tagOpen = cont.indexOf('<', prevClose);
    } // while ( tagOpen >= 0 )

    // trailing text
    if (prevClose < cont.length())
    {
      if (
          !(comp.name.equals("div")) &&
          !(comp.name.equals("td")) &&
          !(comp.name.equals("body")) &&
          !(comp.name.equals("2ddir") | comp.name.equals("2dcontrol") | comp.name.equals("2ditem"))
        )
      {
        comp.text = cont.substring(prevClose);
      }
      else
      {
        MarkupElement p = new MarkupElement("p");
        p.text = cont.substring(prevClose);
        children.addElement(p);
      }
    }

    // instantiate child elements
    if (!children.isEmpty())
    {
      // children is set only when something was found, so childless elements keep their current
      // value.
      MarkupElement[] childArray = new MarkupElement[children.size()];
      children.copyInto(childArray);
      comp.children = childArray;
    }
  } // parseChildren
} // class MarkupParser
