package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
* This abstraction describes the minimum functionality required for rendering
* text. It's "modelled" after {@link javax.microedition.lcdui.Font},
* but provides the following:
* <br/><li>clipped drawing
* <li>full-string wrapping
* <li>shadowed text
*/
public abstract class TextLayout
{
  /** Used to render the background/shadow color */
  public abstract void setShadowColor(int color);

  /**
  * Sets the foreground layer (the actual text) color 
  * @param color color value in 0x00RRGGBB format
  */
  public abstract void setColor(int color);

  /** Applies a "bold" effect to the text (not necessarily by using a larger
  * font - or a font at all).
  */
  public abstract void setBold(boolean b);

  /** Returns the height of a single line of text */
  public abstract int getHeight();

  public abstract void drawString(String text, int x, int y, int anchor, Graphics g);

  public abstract int getCharWidth(char c);

  public abstract int getStringWidth(String text);

  public static final int VOWEL   = 1;
  public static final int CONSONANT = 2;
  public static final int OTHER   = 3;
  /**
  * The vowels this method recognizes are: AEIOUY
  * and their lowercase equivalents
  * plus cyrilic vowels: АаЕеИиЁёОоУуЭэЫыЮюЯя
  *
  * The consonants are BCDFGHJKLMNPQRSTVWXZ and their lowercase equivalents
  * plus cyrilic consonants: БбВвГгДдЖжЗзЙйКкЛлМмНнПпРрСсТтФфХхЦцЧчШшЩщЪъЬь.
  * All other characters are considered OTHER.
  *
  * @param ch the character
  * @return VOWEL if it is a vowel, CONSONANT if it is a consonant, OTHER otherwise.
  */
  private static final int charClass(char ch)
  {
    if ("АаЕеЁёИиОоУуЫыЭэЮюЯяAaEeIiOoUuYy".indexOf( ch ) >= 0)
    {
      return VOWEL;
    }
    else if ("БбВвГгДдЖжЗзЙйКкЛлМмНнПпРрСсТтФфХхЦцЧчШшЩщЪъЬьBbCcDdFfGgHhJjKkLlMmNnPpQqRrSsTtVvWwXxZz".indexOf( ch ) >= 0)
    {
      return CONSONANT;
    }
    else
    {
      return OTHER;
    }
  }

  /** Draws as many leading characters of `s' as fit into `availHoriz' pixels. */
  public final void drawClipped( String s, int x, int y, int availHoriz, int anchor, Graphics g )
  {
    int i = 0;
    int w = 0;
    // A character that ends exactly at availHoriz still fits. With widths 5 and 5 and availHoriz
    // 10, both characters are drawn.
    for (; i < s.length() && w + getCharWidth( s.charAt( i ) ) <= availHoriz; i++)
    {
      w += getCharWidth( s.charAt( i ) );
    }
    drawString( s.substring( 0, i ), x, y, anchor, g );
  }

  /** Returns the positions after which a line may be broken. */
  private static final int[] breakPoints( String s )
  {
    int len = s.length();
    // Each pass records at most one break and advances i by at least one, so len entries are
    // always enough.
    int[] temp = new int[len]; // max
    int count = 0;
    int classHere;
    int classNext;
    int classAfterNext;
    for (int i = 0; i < len;)
    {
      // break right after a non-letter
      classHere = charClass( s.charAt( i ) );
      if (classHere == OTHER)
      {
        // Break values are exclusive end offsets. A non-letter at index i allows a line to end at
        // i + 1, after it.
        temp[count++] = ++i;
        continue;
      }
      if (i + 1 < len)
      {
        classNext = charClass( s.charAt( i + 1 ) );
        if (classNext == OTHER)
        {
          // case: blank always has preference
          temp[count++] = i += 2;
          continue;
        }
        if (classHere == VOWEL)
        {
          // two vowels in a row
          if (classNext == VOWEL)
          {
            temp[count++] = ++i;
            continue;
          }
          // leading vowel followed by a consonant
          if (classNext == CONSONANT && i == 0)
          {
            temp[count++] = i += 2;
            continue;
          }
        }
        if (i + 2 < len)
        {
          classAfterNext = charClass( s.charAt( i + 2 ) );
          if (classAfterNext == OTHER)
          {
            // case: blank always has preference
            temp[count++] = i += 3;
            continue;
          }
          // This splits V-C-V after the first vowel and C-C-V between the consonants. For "mama",
          // at i = 1 the break is at 2, giving "ma|ma".
          if (classAfterNext == VOWEL &&
            (classHere == VOWEL || (classHere == CONSONANT && classNext == CONSONANT)))
          {
            temp[count++] = ++i;
            continue;
          }
        }
      }

      i++;
    } // for
    // The returned offsets are strictly ascending and have exactly count entries.
    int[] result = new int[count];
    System.arraycopy( temp, 0, result, 0, count );
    return result;
  } // breakPoints

  /**
  * Wraps a String over multiple lines no wider than `wrapWidth'.
  * Wrapping strategy is to be as close to a word wrapping as possible.
  */
  public final String[] wrap( String content, int wrapWidth, int maxLines )
  {
    // Null content gives one empty line, not an empty array.
    if ( content == null )
    {
      String[] ret = new String[1];
      ret[0] = "";
      return ret;
    }

    // The minimum width is two line heights. A height of 12 gives at least 24 pixels.
    wrapWidth = Math.max( wrapWidth, getHeight() << 1 );

    Vector lines = new Vector();
    int[] breaks = breakPoints( content );
    int len = content.length();
    int start = 0;
    int i = 0;
    int w = 0;
    int idx = 0;
    int cut;

    // A negative maxLines never reaches zero, so there is no limit. The remainder appended after
    // the loop can make the result one line longer than maxLines.
    while ((i < len) && (maxLines != 0))
    {
      while (
        (w <= wrapWidth) && (i < len)
      )
      {
        w += getCharWidth( content.charAt( i++ ) );
      }
      // The inner loop stops one past the overflowing character. After this step, i is the index
      // of that character, the latest point where the line may end.
      i--;
      if (w <= wrapWidth)
      {
        // The rest fits on one line, and it is appended after the loop.
        break;
      }
      cut = -1;
      // idx only grows and breaks is ascending, so each break is examined once in total. The last
      // break not beyond i is taken.
      while (idx < breaks.length)
      {
        if (breaks[idx] <= i)
        {
          cut = breaks[idx++];
        }
        else
        {
          break;
        }
      }
      if (cut < 0)
      {
        // With no break available, the line is cut hard just before the overflowing character.
        cut = i;
      }
      // Wrapped lines are trimmed, but the final remainder line is not.
      lines.addElement( content.substring( start, cut ).trim() );
      i = start = cut;
      w = 0;
      maxLines--;
    } // while
    if (start < len)
    {
      lines.addElement( content.substring( start ) );
    }
    String[] ret = new String[lines.size()];
    lines.copyInto( ret );
    return ret;

  } // wrap

} // class TextLayout
