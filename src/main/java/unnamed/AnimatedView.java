/*
 * Draws one element attached to a Sprite owner, and an integer kind picks the drawing path:
 * polyline (5), image or still frames (6), tiled grid (7), timed frame sequence (8), text (11),
 * solid fill (12), positioned label (13) or chat panel (14). Setup data comes as a tagged integer
 * stream read by parseData, either through loadView or lazily from paint and render while loaded
 * is false. paint draws children[0] in reverse order, then this view through render, then
 * children[1] in order. render computes screenX and screenY from the owner and offsets and sends
 * image drawing through drawPart, which skips images lying off screen. Strips for solid fills and
 * the last text wrap result are held in static caches that every instance shares.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Views form a tree through children, and nearly every draw path reads owner, so setOwner has to
 * run before paint or render.
 */
public final class AnimatedView {
    public int viewId;
    public int offsetX;
    public int offsetY;
    public int pivotX;
    public int pivotY;
    /**
     * Chooses the branch taken in render and in parseData's frame setup: 5, 6, 7, 8, 11, 12, 13 or
     * 14.
     */
    public int kind;
    public int color;
    public boolean hidden = false;
    public int frameIndex = -1;
    private int anchor;
    public int fontId = -1;
    public String text;
    // wrapped lines of text, built once the owner's wrap width is known
    private String[] lines;
    private Font font;
    // when set, text drawn with a custom font gets an outline
    private boolean outlined = true;
    private int outlineColor = 16777215;
    /**
     * Compared with the parent's mode in addSorted, and a higher value puts the child in
     * children[1], which is drawn after the parent.
     */
    public int mode;
    /**
     * Index of the frame shown by a sequence. -1 means not started yet, and drawFrame draws
     * nothing for -1 or for any value outside the frames array.
     */
    public int seqInd = -1;
    /**
     * Added to seqInd each time the current frame's time has passed.
     */
    public int frameStep = 1;
    /**
     * Per-frame transform codes passed to drawRegion, where 0 means draw as is. setTransforms
     * always leaves at least one entry, so index 0 exists once parseData has run.
     */
    private int transformData[];

    public boolean loaded = false;
    /**
     * children[0] is painted before this view, last element first. children[1] is painted after
     * it, first element first.
     */
    public Vector children[] = new Vector[2];

    private TextItem label;

    private ImageRef image;
    public ImageRef[] frames;
    public int[] frameX, frameY;
    private int[] frameTimes;

    /**
     * Together with textOffY, eight neighbour offsets one pixel around the text. Drawing the
     * outline colour at each one before the text gives a one-pixel outline.
     */
    public static int[] textOffX = {-1, 0, 1, 1, 1, 0, -1, -1};
    public static int[] textOffY = {1, 1, 1, 0, -1, -1, -1, 0};

    /**
     * Gaps between tiles in pixels. rowShift moves row j right by j*rowShift, and stepY moves
     * column k down by k*stepY.
     */
    private int spacingX, spacingY, rowShift, stepY;
    /**
     * For kind 7 these are the column and row counts of the grid. For kind 12 fillWidth is a width
     * in pixels before scaling and fillHeight is the strip height in pixels.
     */
    private int fillWidth, fillHeight;
    /**
     * Parallel arrays shared by all views. Entry i holds a strip image of colour fillColors[i] and
     * height fillHeights[i], and only the first fillCount entries are in use.
     */
    public static int fillColors[] = new int[10];
    public static int fillHeights[] = new int[10];
    public static Image fillImages[] = new Image[10];
    public static int fillCount = 0;

    /**
     * When set, render places the view from screen percentages plus margins instead of from the
     * owner position.
     */
    public boolean customPos = false;
    public int percentX, percentY, marginX, marginY;

    /**
     * When the owner has a script, a shadowed view is drawn by paintShadowed from the owner's posX
     * and posY.
     */
    public boolean shadowed = false;
    /**
     * Added to depthSortY in updateDepth. Single-image setup lowers it by twice the image's y
     * offset.
     */
    public int heightOffset;
    public Polygon path;
    public Sprite owner;
    public AnimatedView parentView;

    /**
     * Extra vertical shift used only in paintShadowed.
     */
    public int extraY;
    private boolean animating;
    /**
     * 2 makes a sequence wrap to the first frame. 1 stops on the last frame and calls
     * owner.onAnimationEnd.
     */
    private int loopMode;
    /**
     * Time in milliseconds of the last frame change, compared with frameTimes in advanceFrame.
     */
    private long lastFrameTime;

    /**
     * Percentage applied to fillWidth for kind 12. For example, fillWidth 200 and scale 50 fill
     * 100 pixels.
     */
    public int scale;
    public boolean ready = true;
    /** Set on text views by Sprite.refreshLabels when their text may have changed. */
    public boolean dirty;

    /**
     * loaded stays false, so paint first requests "view_" + viewId data for any kind other than
     * 11, 13 and 14.
     */
    public AnimatedView(int kind, int mode) {
        this.kind = kind;
        this.mode = mode;
    }

    /**
     * A Polygon makes a kind 5 view, drawn as a polyline through its points.
     */
    public AnimatedView(Polygon shape) {
        kind = 5;
        path = shape;
    }

    /**
     * The key text after its first five characters is the numeric id, so "view_42" gives 42.
     * Without data, loaded stays false and paint or render request it later.
     */
    public final void loadView(Resource res) {
        viewId = GameConfig.parseInt(res.getKey().substring(5));
        if (res.getData() != null) {
            parseData(res.getData());
        }
    }

    public AnimatedView(int id) {
        viewId = id;
    }

    /**
     * Kind 13 views only move their label in render and draw nothing themselves.
     */
    public AnimatedView(String text) {
        kind = 13;
        label = new TextItem(text);
    }

    /**
     * anchor is the Graphics anchor passed to drawString. The call turns the view into a kind 11
     * text view.
     */
    public final void setTextLayout(String text, int offX, int offY, int anchor) {
        kind = 11;
        this.text = text;
        offsetX = offX;
        offsetY = offY;
        this.anchor = anchor;
    }

    /**
     * The outline is drawn only on the custom-font path in drawText, so it has no effect when no
     * Font was set with setFont.
     */
    public final void setOutlineColor(int color) {
        outlined = true;
        outlineColor = color;
    }

    /**
     * A Font set here takes precedence over fontId in drawText, both for wrapping and for drawing.
     */
    public final void setFont(int id, int style, int size) {
        font = Font.getFont(id, style, size);
    }

    /**
     * Reads an int tag, then that tag's payload: counts followed by values for arrays, and single
     * values or pairs otherwise. A tag the switch does not know has no payload read, so the next
     * int is taken as the next tag. If anything throws, the view is queued again under "view_" +
     * viewId and loaded stays false, so the next paint retries.
     */
    private void parseData(byte[] data) {
        try {
            DataReader r = new DataReader();
            r.setData(data);
            int num,
                imageIds[] = null,
                offsets[] = null,
                transforms[] = null,
                times[] = null;
            while (r.position < data.length) {
                switch (r.readInt()) {
                    case 6:
                        kind = r.readInt();
                        break;
                    case 7:
                        mode = r.readInt();
                        break;
                    case 8:
                        // Each array tag gives its length first, then that many values.
                        imageIds = new int[num = r.readInt()];
                        for (int i = 0; i < num; i++) {
                            imageIds[i] = r.readInt();
                        }
                        break;
                    case 9:
                        offsets = new int[num = r.readInt()];
                        for (int i = 0; i < num; i++) {
                            // Offsets are shorts stored as x, y pairs, one pair per frame.
                            offsets[i] = r.readShort();
                        }
                        break;
                    case 11:
                        transforms = new int[num = r.readInt()];
                        for (int i = 0; i < num; i++) {
                            transforms[i] = r.readInt();
                        }
                        break;
                    case 10:
                        times = new int[num = r.readInt()];
                        for (int i = 0; i < num; i++) {
                            times[i] = r.readInt();
                        }
                        break;
                    case 16:
                        fillWidth = r.readInt();
                        fillHeight = r.readInt();
                        break;
                    case 17:
                        spacingX = r.readShort();
                        spacingY = r.readShort();
                        break;
                    case 22:
                        heightOffset = r.readShort();
                        break;
                    case 30:
                        color = GameConfig.toColor(r.readBytes());
                        break;
                    case 37:
                        rowShift = r.readShort();
                        stepY = r.readShort();
                        break;
                    default:
                        break;
                }
            }
            // Runs before the frame setup so that transformData is not null by the time anything
            // is drawn.
            setTransforms(transforms);
            // Kinds 6 and 7 only load images. Kind 8 also resets frameStep to 1 and starts looping
            // playback.
            if (kind == 6 || kind == 7) {
                setupFrames(imageIds, offsets, times);
            } else if (kind == 8) {
                setupFrames(imageIds, offsets, times);
                frameStep = 1;
                if (kind == 8) {
                    // setLoopMode sets seqInd to -1, so the first advanceFrame shows frame 0 and
                    // starts its timer.
                    setLoopMode(2);
                }
            }
            r.close();
            loaded = true;
        } catch (Exception e) {
            ResourceManager.enqueue("view_" +
                    viewId);
            loaded = false;
        }
    }

    /**
     * Has no effect on kinds other than 8. Resetting seqInd to -1 restarts the sequence from the
     * first frame on the next advance.
     */
    public final void setLoopMode(int l) {
        if (kind == 8) {
            animating = true;
            loopMode = l;
            seqInd = -1;
        }
    }

    /**
     * A single id on a kind other than 8 loads one image into image and takes offsets[0] and
     * offsets[1] as the view offsets. Otherwise each id becomes one frame. A frame without its own
     * offset pair uses the first pair, and a frame without its own time uses times[0]. For
     * example, three ids with offsets {4, 5} put all three frames at (4, 5).
     */
    private void setupFrames(int[] ids, int[] offsets, int[] times) {
        if (ids != null) {
            if (ids.length <= 1 && kind != 8) {
                image = ResourceManager.getImageEntry("img_" +
                        ids[0], true).getImage();

                // For example, a y offset of 10 lowers heightOffset by 20, which changes
                // depthSortY.
                heightOffset -= 2 * offsets[1];
                offsetX = offsets[0];
                offsetY = offsets[1];
            } else {
                int len = ids.length;
                if (frames == null) {
                    frameX = new int[len];
                    frameY = new int[len];
                    frameTimes = new int[len];
                    frames = new ImageRef[len];
                }
                for (int i = 0; i < len; i++) {
                    frameX[i] = offsets.length > i * 2 + 1 ? offsets[i * 2 + 0] :
                            offsets[0];
                    frameY[i] = offsets.length > i * 2 + 1 ? offsets[i * 2 + 1] :
                            offsets[1];
                    if (times != null) {
                        frameTimes[i] = times.length > i ? times[i] : times[0];
                    }
                    frames[i] = ResourceManager.getImageEntry(
                            "img_" +
                            ids[i], true).getImage();
                }
            }
        }
    }

    /**
     * Child views with the same owner, or with none, are released recursively. A child owned by
     * another sprite is handed to that sprite with addView instead. The frames array itself is
     * kept, with every slot cleared.
     */
    public final void release() {
        if (children[0] != null) {
            AnimatedView aView;
            for (int i = 0; i < children[0].size(); i++) {
                aView = (AnimatedView) children[0].elementAt(i);
                if (aView.owner == owner || aView.owner == null) {
                    aView.release();
                } else {
                    aView.owner.addView(aView);
                }
            }
            children[0].removeAllElements();
        }
        if (children[1] != null) {
            AnimatedView aView;
            for (int i = 0; i < children[1].size(); i++) {
                aView = (AnimatedView) children[1].elementAt(i);
                if (aView.owner == owner || aView.owner == null) {
                    aView.release();
                } else {
                    aView.owner.addView(aView);
                }
            }
            children[1].removeAllElements();
        }
        if (image != null) {
            image.release();
            image = null;
        }
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null) {
                    frames[i].release();
                }
                frames[i] = null;
            }
        }
    }

    /**
     * Without data the view gets a single 0 entry, meaning untransformed, which every frame falls
     * back to.
     */
    private void setTransforms(int data[]) {
        if (data != null) {
            transformData = data;
        } else {
            transformData = new int[1];
            transformData[0] = 0;
        }
    }

    /**
     * For a kind 12 fill, the scale percentage and the colour come from the owner's fill values 1
     * and 2.
     */
    public final void setOwner(Sprite owner) {
        this.owner = owner;
        if (kind == 12) {
            scale = owner.getFillValue(1);
            color = owner.getFillValue(2);
        }
    }

    public final void move(int x, int y) {
        offsetX += x;
        offsetY += y;
    }

    /**
     * Lines are wrapped once, and only when the owner's appearance has a positive wrapWidth. The
     * result stays in lines and is not wrapped again. Wrapped lines are spaced by the font height
     * plus 2, so a 12-pixel font draws rows at y, y+14 and y+28.
     */
    private void drawText(Graphics g) {
        if (text == null && lines == null) {
            return;
        }
        // Below GameConfig.screenObjectMaxId the scene view offset is added to the position; at or above
        // it, the owner position is used as is.
        if (owner.typeId < GameConfig.screenObjectMaxId) {
            screenX = owner.getX() + offsetX;
            if (owner.scene != null) {
                screenX += owner.scene.viewX;
            }
            screenY = owner.getY() + offsetY;
            if (owner.scene != null) {
                screenY += owner.scene.viewY;
            }
        } else {
            screenX = owner.getX() + offsetX;
            screenY = owner.getY() + offsetY;
        }
        if (owner.appearance != null && owner.appearance.wrapWidth > 0 &&
                lines == null && text != null) {
            if (font != null) {
                lines = wrapText(text, font,
                        owner.appearance.wrapWidth);
            } else {
                // Falls back to font 0 when fontId is not registered. If neither exists the text
                // is not wrapped.
                TextLayout mgr = Dialog.getFont(fontId);
                if (mgr == null) {
                    mgr = Dialog.getFont(0);
                }
                if (mgr != null) {
                    // Wrapping needs a Font for measuring, which is taken from the FontText behind
                    // the TextLayout.
                    lines = wrapText(text, ((FontText) mgr).font,
                            owner.appearance.wrapWidth);
                }
            }
        }
        if (font != null) {
            Font old = g.getFont();
            g.setFont(font);
            // The outline colour is drawn at all eight neighbour offsets first, so the real text
            // drawn next sits on top of it.
            if (outlined) {
                g.setColor(outlineColor);
                for (int j = 0; j < textOffX.length;
                        j++) {
                    if (lines != null) {
                        for (int k = 0;
                                k < lines.length; k++) {
                            g.drawString(lines[k], screenX +
                                    textOffX[j],
                                    screenY + textOffY[j] + k * (font.getHeight() + 2),
                                    anchor);
                        }
                    } else {
                        g.drawString(text, screenX + textOffX[j],
                                screenY + textOffY[j], anchor);
                    }
                }
            }
            g.setColor(color);
            if (lines != null) {
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], screenX,
                            screenY + i * (font.getHeight() + 2), anchor);
                }
            } else {
                g.drawString(text, screenX, screenY, anchor);
            }
            // Restores the previous font so later drawing on g is not affected.
            g.setFont(old);
        } else {
            // With no font id the text goes through the current Graphics font on a single line,
            // and wrapped lines are not used.
            if (fontId < 0) {
                g.setColor(color);
                g.drawString(text, screenX, screenY, anchor);
            } else {
                TextLayout mgr = Dialog.getFont(fontId);
                if (mgr == null) {
                    mgr = Dialog.getFont(0);
                }
                if (mgr != null) {
                    mgr.setColor(color);
                    if (lines != null) {
                        for (int i = 0;
                                i < lines.length; i++) {
                            mgr.drawString(lines[i], screenX,
                                    screenY + i * (mgr.getHeight() + 2), anchor, g);
                        }
                    } else {
                        mgr.drawString(text, screenX, screenY, anchor, g);
                    }
                }
            }
        }
    }

    /**
     * Only repositions the label at the owner position plus offsets, minus the passed offsets. It
     * draws nothing.
     */
    private void moveLabel(int dx, int dy) {
        if (label != null) {
            label.setPosition(owner.getX() + offsetX - dx,
                    owner.getY() + offsetY - dy);
        }
    }

    /**
     * Tiles a cached strip across fillWidth*scale/100 pixels at the owner position. The strip is 3
     * pixels wide, so the last tile can run up to 2 pixels past the width: a width of 10 gives
     * tiles at 0, 3, 6 and 9, and the last one covers 9 to 11.
     */
    private void drawRepeatedFill(Graphics g) {
        if (owner.typeId < GameConfig.screenObjectMaxId) {
            screenX = owner.getX() + offsetX;
            if (owner.scene != null) {
                screenX += owner.scene.viewX;
            }
            screenY = owner.getY() + offsetY;
            if (owner.scene != null) {
                screenY += owner.scene.viewY;
            }
        } else {
            screenX = owner.getX() + offsetX;
            screenY = owner.getY() + offsetY;
        }
        int widthToFill = fillWidth * scale / 100;
        Image img;
        for (int i = 0; i < fillCount; i++) {
            if (color == fillColors[i] && fillHeight == fillHeights[i]) {
                img = fillImages[i];
                int j = img.getWidth();
                for (int k = 0; k < widthToFill; k += j) {
                    g.drawImage(img, screenX + k, screenY, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
        }
        // fillImages.length - 1 is 9, so at most nine strips are cached. After that every new
        // colour and height pair is drawn with fillRect on each call.
        if (fillCount >= fillImages.length - 1) {
            g.setColor(color);
            g.fillRect(screenX, screenY, widthToFill, fillHeight);
            return;
        } else {
            // cache a 3-pixel wide strip of the fill colour and tile it
            int[] rgb = new int[3 * fillHeight];
            for (int i = 0; i < rgb.length; i++) {
                // The alpha byte is forced to full so the strip is opaque.
                rgb[i] = 0xff000000 | color;
            }

            img = Image.createRGBImage(rgb, 3, fillHeight, true);
            fillImages[fillCount] = img;
            fillColors[fillCount] = color;
            fillHeights[fillCount++] = fillHeight;
            // The second call finds the entry just stored and draws from it.
            drawRepeatedFill(g);
            return;
        }
    }

    /**
     * Last computed screen position. drawText, drawRepeatedFill and render write it, and the draw
     * helpers read it.
     */
    public int screenX, screenY;

    /**
     * Appends without sorting. The view is drawn after this one in list order.
     */
    public final void addChild(AnimatedView view) {
        if (children[1] == null) {
            children[1] = new Vector(10);
        }
        children[1].addElement(view);
    }

    /**
     * One cache shared by all views, holding only the most recent wrap result.
     */
    private static String[] cachedLines;
    // the text, font and width that the cached lines were made from
    private static String cachedText;
    private static Font cachedFont;
    private static int cachedWidth;

    // splits text into lines no wider than the given width; the last result is cached
    private static String[] wrapText(String s, Font font, int i) {
        if (cachedLines == null) {
            String line = "";
            String word = "";
            Vector vector = new Vector(10);
            int j = 0;
            int k = s.length();
            // line holds the text up to and including the last break character, and word holds the
            // characters since then. When the next character would push the width j past i, line
            // is added as a finished line and word carries on into the next one.
            for (int l = 0; l < k; l++) {
                char c = s.charAt(l);
                int charWidth = font.charWidth(c);
                word = word + c;
                // When adding this character would pass width i, the finished part is stored as a
                // line and the current word starts the next line, with j restarting from that
                // word's width.
                if (j + charWidth > i) {
                    vector.addElement(line);
                    j = font.stringWidth(word);
                    line = "";
                } else
                if (c == ' ' || c == '\r' || c == '\n' || c == '\t' || c == '.' || c == ',' || c == ':' || c == ';') {
                    line = line + word;
                    word = "";
                }
                // The last character flushes whatever line and word remain as the final line.
                if (l == k - 1) {
                    vector.addElement(line + word);
                } else {
                    j += charWidth;
                }
            }

            cachedLines = new String[vector.size()];
            for (int idx = 0; idx < vector.size(); idx++) {
                cachedLines[idx] = (String) vector.elementAt(idx);
                // Strips only leading spaces, so a line that follows a break at a space does not
                // start indented. Trailing spaces are kept.
                while (cachedLines[idx].startsWith(" ")) {
                    cachedLines[idx] = cachedLines[idx].substring(1);
                }
            }
            cachedText = s;
            cachedFont = font;
            cachedWidth = i;

        } else if (s.equals(cachedText) && font == cachedFont && i == cachedWidth) {
            return cachedLines;
        } else {
            cachedLines = null;
            return wrapText(s, font, i);
        }
        return cachedLines;
    }

    /**
     * Returns before drawing anything while the owner, or the owner's parent, is not initialized,
     * or while view data is still loading.
     */
    public final void paint(Graphics g, int dx, int dy, int x, int y) {
        if (!owner.initialized) {
            return;
        }
        // An unloaded view requests its data and skips this frame. Text (11), label (13) and
        // cursor (14) views need no data.
        if (!loaded && kind != 11 && kind != 13 && kind != 14) {
            Resource res;
            if ((res = ResourceManager.getView("view_" + viewId, true)) !=
                    null && res.getData() != null) {
                parseData(res.getData());
            }
            return;
        }
        if (owner.parent != null && !owner.parent.initialized) {
            return;
        }
        // In the "game" scene while ChatManager.blocked is set, only views whose owner is one of
        // the five ChatManager sprites are drawn. For every other view, its children are skipped
        // as well.
        if (owner.scene != null && owner.scene.label.equals("game") && unnamed.ChatManager.blocked && owner != unnamed.ChatManager.focusedSprite && owner != unnamed.ChatManager.pressedSprite && owner != unnamed.ChatManager.hoverSprite && owner != unnamed.ChatManager.dragSprite && owner != unnamed.ChatManager.activeSprite) {
            return;
        }
        if (children[0] != null) {
            // Walks backwards, so the first element of children[0] is drawn last, just beneath
            // this view.
            for (int i = children[0].size() - 1; i >= 0; i--) {
                AnimatedView aView = (AnimatedView) children[0].elementAt(i);
                aView.paint(g, dx, dy, x, y);
            }
        }
        render(g, dx, dy, x, y);
        if (children[1] != null) {
            for (int i = 0; i < children[1].size(); i++) {
                AnimatedView aView = (AnimatedView) children[1].elementAt(i);
                aView.paint(g, dx, dy, x, y);
            }

            scanVector(children[1]);
        }
    }

    /**
     * Places the view from the owner's posX and posY plus offsets and extraY, and the passed y is
     * overwritten. Returns true only when a kind 6, 7 or 8 view was drawn.
     */
    private boolean paintShadowed(Graphics g, int x, int y) {
        if (shadowed) {
            int posX = (int) (owner.posX + offsetX);
            y = (int) (owner.posY + offsetY);
            y += extraY;
            if (kind == 6) {
                drawImage(g, posX, y);
                return true;
            }
            if (kind == 7) {
                drawTiles(g, posX, y);
                return true;
            }
            if (kind == 8) {
                drawSequence(g, posX, y);
                return true;
            }
        }
        return false;
    }

    public final void render(Graphics g, int x, int y, int paraX, int paraY) {
        // Here only views with a positive id wait for data. They request it and draw nothing this
        // frame.
        if (!loaded && viewId > 0) {
            Resource res;
            if ((res = ResourceManager.getView("view_" + viewId, true)) !=
                    null && res.getData() != null) {
                parseData(res.getData());
            }
            return;
        }

        // Example: percentX 50, MainCanvas.width 240, marginX -10 and viewX 0 give screenX 110. x and
        // y are zeroed so the passed offsets do not move the view.
        if (customPos) {
            if (!owner.canAccept(this)) {
                return;
            }
            // The result is relative to the scene view, so the view stays at a fixed place on
            // screen as the scene scrolls.
            screenX = owner.scene.viewX + percentX * MainCanvas.width / 100 + marginX;
            screenY = owner.scene.viewY + percentY * MainCanvas.height / 100 +
                    marginY;
            x = y = 0;
        }

        // With a scripted owner, drawing goes on only when the shadowed draw did not happen, the
        // owner has a parent, and that parent has no script. For example, a scripted owner with no
        // parent stops here even when nothing was drawn.
        if (owner.script != null) {
            boolean paintShadowed = paintShadowed(g, x, y);
            if (owner.parent != null && owner.parent.script == null &&
                    !paintShadowed) {} else {
                return;
            }
        }

        if (kind == 5) {
            drawPolyline(g);
            return;
        }
        if (kind == 12) {
            drawRepeatedFill(g);
            return;
        }
        if (kind == 11) {
            if (owner.selectable && owner.initialized) {
                drawText(g);
            }
            return;
        }
        if (kind == 13) {
            moveLabel(x, y);
            return;
        }
        if (kind == 14) {
            if (owner.selectable) {
                g.translate(x, y);
                WorldView.getChatPanel().paint(g);
                g.translate(-x, -y);
            }
            return;
        }
        if (owner != null) {
            if (!owner.canAccept(this)) {
                return;
            }
            // Keeps the screen-relative position computed above for customPos views.
            if (!customPos) {
                screenX = owner.getX() + offsetX;
                screenY = owner.getY() + offsetY;
            }
            // Owners at or above GameConfig.screenObjectMaxId use the second pair of offsets.
            if (owner.typeId >= GameConfig.screenObjectMaxId) {
                x = paraX;
                y = paraY;
            }
            if (kind == 6) {
                drawImage(g, x, y);
            } else
            if (kind == 7) {
                drawTiles(g, x, y);
            } else
            if (kind == 8) {
                tickAndDraw(g, x, y);
            }
        }
    }

    /**
     * A view with a parentView follows the parent's frame index instead of its own timer. It draws
     * nothing while the parent has not started.
     */
    private void drawSequence(Graphics g, int x, int y) {
        if (parentView != null) {
            if (parentView.seqInd != -1) {
                seqInd = parentView.seqInd;
                drawFrame(g, x, y);
            } else {
                System.out.println("m_ParentAnimationView.seqInd = -1 (id = " +
                        viewId + ")");
            }
            return;
        }
        advanceFrame();
        drawFrame(g, x, y);
    }

    /**
     * The frame still advances when g is null, so timing can progress without drawing.
     */
    private void tickAndDraw(Graphics g, int x, int y) {
        advanceFrame();
        if (g != null) {
            drawFrame(g, x, y);
        }
    }

    /**
     * The first call after a start records the time and shows frame 0. Later calls move one step
     * once more than frameTimes[seqInd] milliseconds have passed. With times {100, 200} started at
     * 0, frame 1 shows after 100 ms, and frame 0 returns more than 200 ms after that in loop mode
     * 2. Only one step is taken per call, however much time has passed.
     */
    private int advanceFrame() {
        if (animating && seqInd == -1) {
            seqInd = 0;
            lastFrameTime = System.currentTimeMillis();
        } else {
            if (animating && frameTimes != null && System.currentTimeMillis() -
                    lastFrameTime > frameTimes[seqInd]) {
                seqInd += frameStep;
                // Loop mode 2 wraps to frame 0. Any other mode stops the animation: mode 1 stays
                // on the last frame and notifies the owner once, and with other modes seqInd is
                // past the end and drawFrame draws nothing.
                if (seqInd > frames.length - 1) {
                    if (loopMode == 2) {
                        seqInd = 0;
                    } else { // stop on the last frame and notify the owner
                        animating = false;
                        if (loopMode == 1) {
                            seqInd = frames.length - 1;
                            owner.onAnimationEnd();
                        }
                    }
                }
                lastFrameTime = System.currentTimeMillis();
            }
        }
        return seqInd;
    }

    /**
     * The transform is transformData[seqInd] when it exists, and 0 otherwise. The frame is drawn
     * at screenX plus its frame offset plus the passed offset.
     */
    private void drawFrame(Graphics g, int offX, int offY) {
        if (frames == null) {
            return;
        }
        if (seqInd == -1) {
            return;
        }
        if (seqInd < 0 || seqInd >= frames.length) {
            return;
        }
        if (frames[seqInd] == null || frames[seqInd].image == null) {
            return;
        }
        int t = 0;
        if (seqInd < transformData.length) {
            t = transformData[seqInd];
        }

        if (g != null) {
            drawPart(g, frames[seqInd],
                    screenX + frameX[seqInd] + offX,
                    screenY + frameY[seqInd] + offY, t, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns false at the first image that is not loaded yet, and queues that key alone when
     * lazyLoad is set. Returns true when every image is present or the kind has none.
     */
    public final boolean checkAssets(boolean lazyLoad) {
        if (kind == 6) {
            if (image != null) {
                if (image.image == null) {
                    if (lazyLoad) {
                        ResourceManager.enqueue(image.getKey());
                    }
                    return false;
                }
            } else if (frames != null) {
                for (int i = 0; i < frames.length; i++) {
                    if (frames[i] != null && frames[i].image == null) {
                        if (lazyLoad) {
                            ResourceManager.enqueue(frames[i].getKey());
                        }
                        return false;
                    }
                }
            }
        }
        if (kind == 7) {
            if (image != null && image.image == null) {
                if (lazyLoad) {
                    ResourceManager.enqueue(image.getKey());
                }
                return false;
            }
        }
        if (kind == 8) {
            if (frames != null) {
                for (int i = 0; i < frames.length; i++) {
                    if (frames[i] != null && frames[i].image == null) {
                        if (lazyLoad) {
                            ResourceManager.enqueue(frames[i].getKey());
                        }
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Draws a grid of fillHeight rows and fillWidth columns of the one image, with a pitch of
     * width plus spacingX and height plus spacingY. frameX[0] and frameY[0] add an extra offset to
     * every tile.
     */
    private void drawTiles(Graphics g, int offsetX, int offsetY) {
        if (image != null) {
            if (image.image == null) {
                return;
            }
            int width = image.width,
                    height = image.height;
            int x = 0,
                    y = 0;
            if (frameX != null) {
                x = frameX[0];
            }
            if (frameY != null) {
                y = frameY[0];
            }
            int startRow = 0,
                    endRow = fillHeight,
                    startCol = 0,
                    endCol = fillWidth,
                    horGap = spacingX,
                    verGap = spacingY;
            // in world space only the tiles that fall inside the visible area are drawn
            if (owner.typeId >= GameConfig.screenObjectMaxId && stepY == 0 && rowShift == 0 && spacingY > 0 && spacingX > 0) {
                WorldView layer = owner.scene;
                startCol = (layer.viewX - layer.offsetX - screenX) / (width + horGap);
                if (startCol < 0) {
                    startCol = 0;
                }
                endCol = (layer.viewX - layer.offsetX + MainCanvas.width - screenX) / (width + horGap) + 1;
                if (endCol > fillWidth) {
                    endCol = fillWidth;
                }
                startRow = (layer.viewY - layer.offsetY - screenY) / (height + verGap);
                if (startRow < 0) {
                    startRow = 0;
                }
                endRow = (layer.viewY - layer.offsetY + MainCanvas.height - screenY) / (height + verGap) + 1;
                if (endRow > fillHeight) {
                    endRow = fillHeight;
                }
            }
            for (int j = startRow; j < endRow; j++) {
                int fillY = screenY + j * (height + spacingY) + y;
                for (int k = startCol; k < endCol; k++) {
                    int fillX = screenX + k * (width + spacingX) + j * rowShift + x;
                    // Every tile uses the first transform.
                    drawPart(g, image, fillX + offsetX, fillY + offsetY + k * stepY,
                            transformData[0], Graphics.TOP | Graphics.LEFT);
                }
            }

        }
    }

    /**
     * Returns true only when the view's point lies strictly inside the rectangle, and points on an
     * edge count as outside. With x 0 and width 10, getX 5 passes but getX 0 or 10 does not.
     */
    public final boolean hitTest(int x, int y, int width, int height) {
        if (getX() <= x || getX() >= x + width || getY() <= y || getY() >= y + height) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Joins each pair of consecutive points in a fixed colour, using the path coordinates as given
     * without owner or screen offsets. Fewer than two points draw nothing.
     */
    private void drawPolyline(Graphics g) {
        g.setColor(0xff22ff);
        for (int i = 0; i < path.count - 1; i++) {
            g.drawLine(path.getX(i), path.getY(i), path.getX(i + 1),
                    path.getY(i + 1));
        }
    }

    private void drawImage(Graphics g, int offX, int offY) {
        if (owner.appearance != null &&
                owner.appearance.tag != null && owner.appearance.tag.startsWith("img ") && owner.appearance.suffix != null) {
            String s = owner.appearance.tag.substring(4) +
                    owner.appearance.suffix;

            if (!s.startsWith("http://")) {
                s = "http://" + s;
            }

            ImageRef ie = ResourceManager.getImageEntry(s, false);
            if (ie != null && ie != image) {

                image = ie;
            }
        }
        // A view with a single image never falls through to frames, even when that image is still
        // loading and nothing is drawn.
        if (image != null) {
            if (image.image != null) {
                drawPart(g, image, screenX + offX + pivotX,
                        screenY + offY + pivotY,
                        transformData[0], Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        // Every loaded still frame is drawn in the same call. Each uses its own transform when one
        // exists, and the first one otherwise.
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null && frames[i].image != null) {
                    if (transformData.length > i) {
                        drawPart(g, frames[i],
                                screenX + frameX[i] + pivotX + offX,
                                screenY + frameY[i] + pivotY + offY,
                                transformData[i], Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawPart(g, frames[i],
                                screenX + frameX[i] + pivotX + offX,
                                screenY + frameY[i] + pivotY + offY,
                                transformData[0], Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    // draws the image unless it lies entirely off screen
    private boolean drawPart(Graphics g, ImageRef image, int x, int y, int type, int anchor) {
        if (image.image != null) {
            int ty = y + g.getTranslateY();
            if (ty - image.radius > MainCanvas.height || ty + image.radius < 0) {
                return false;
            }
            int tx = x + g.getTranslateX();
            if (tx - image.radius > MainCanvas.width || tx + image.radius < 0) {
                return false;
            }
            GameThread.callsThisSecond += image.width * image.height;
            GameThread.updateCount++;
            owner.drawCount++;
            // Transform 0 draws altImage when it exists. Any other transform draws the whole main
            // image through drawRegion, and altImage is not used.
            if (type == 0) {
                if (image.altImage != null) {
                    g.drawImage(image.altImage, x, y, anchor);
                } else {
                    g.drawImage(image.image, x, y, anchor);
                }
            } else {
                g.drawRegion(image.image, 0, 0, image.width, image.height, type, x, y, anchor);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sort key for addSorted, computed in updateDepth.
     */
    public int depthSortY;

    public final int getX() {
        return owner.getX() + offsetX;
    }

    public final int getY() {
        return owner.getY() + offsetY;
    }

    public final void updateDepth() {
        // An owner with a fixed z sorts by its own y plus depthOffset; otherwise the view's offsets
        // set the depth.
        if (owner.fixedZ != -1) {
            depthSortY = owner.getY() + owner.depthOffset;
        } else {
            depthSortY = owner.getY() + offsetY + heightOffset;
        }
        ready = true;
    }

    /**
     * A view goes into children[1] when its owner's repeatMode is positive or its mode is higher
     * than this view's, and into children[0] otherwise. Within the list it is inserted before the
     * first entry with a larger absolute repeatMode, or with an equal one and a larger depthSortY.
     * Equal keys go after the existing entries. For example, depths 10 and 30 with equal
     * repeatMode take a new 20 at position 1. A view already in the list is rejected with a
     * message.
     */
    public final void addSorted(AnimatedView view) {
        if (children[0] == null) {
            children[0] = new Vector(2);
        }
        if (children[1] == null) {
            children[1] = new Vector(2);
        }
        Vector vec = children[0];
        if (view.owner.repeatMode > 0 || view.mode > mode) {
            vec = children[1];
        }
        int pos = 0;
        if (vec.contains(view)) {
            System.out.println("ERROR, already exist in mas " + view.viewId);
            return;
        }
        while (pos < vec.size()) {
            AnimatedView v = (AnimatedView) vec.elementAt(pos);
            if (Math.abs(v.owner.repeatMode) > Math.abs(view.owner.repeatMode)) {
                break;
            } else if (Math.abs(v.owner.repeatMode) == Math.abs(view.owner.repeatMode)) {
                if (v.depthSortY > view.depthSortY) {
                    break;
                }
            }

            pos++;
        }
        vec.insertElementAt(view, pos);
        scanVector(vec);
    }

    private static void scanVector(Vector vec) {
        if (vec != null) {
            int i = 0;
            while (i < vec.size()) {
                vec.elementAt(i);
                i++;
            }
        }
    }

    /**
     * Switches render to screen-relative placement, with percentages of MainCanvas width and height
     * plus pixel margins.
     */
    public final void setPercentMargin(int pX, int pY, int mX, int mY) {
        // Margins are added after the percentage is applied. render still skips the view when
        // owner.canAccept rejects it.
        customPos = true;
        percentX = pX;
        percentY = pY;
        marginX = mX;
        marginY = mY;
    }
}
