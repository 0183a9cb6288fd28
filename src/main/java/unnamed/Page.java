/*
 * Builds and drives one page of a markup-based dialog. The constructor strips line breaks and tabs
 * from the markup and parses it with MarkupParser. It then turns each tag into an Element subclass
 * through parseChildren and createElement, lays the tree out and scrolls to the first Focusable.
 * After that, pointerPress, scrollBy and moveView share the view and cursor rectangles: the cursor
 * holds a content position, and moving the view shifts the root's elements the other way, so hit
 * tests subtract the view origin. Once a 2dcontrol tag has set control, activation and movement go
 * to that carousel instead of the element tree.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Page
{
    private Element root;
    private Dialog screen;
    /**
     * Its first rectangle is cursor and its second is contentSize, both linked in the constructor;
     * doLayout sizes it to the content size clipped to the visible area.
     */
    public DualPanel view;
    /**
     * Pointer position in content coordinates, which is the screen position plus the view origin.
     * Hit tests translate it back by the view origin and restore it afterwards.
     */
    public Rect cursor;
    private Rect contentSize;
    /**
     * Element currently selected; activate and updateSelection deselect it before selecting a new
     * one.
     */
    private Focusable focused;
    /**
     * Set by parsing a 2dcontrol tag; while it is non-null, activate and moveView act on this
     * carousel rather than on the element tree.
     */
    public CarouselPanel control;
    public int bgColor;
    public int fontColor;
    public int contentWidth;
    public int contentHeight;
    /**
     * Centering offsets computed by updateOffsets from the content and screen sizes.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Set by an act tag whose val is close, hide or play.
     */
    public boolean closed;
    /**
     * Set by an act tag whose val is nocache.
     */
    public boolean noCache;
    /**
     * moveView ignores every request while this is false, and the constructor leaves it false.
     */
    public boolean interactive;
    /**
     * div blocks that carry a name attribute, keyed by that name; a repeated name replaces the
     * earlier block.
     */
    public Hashtable namedElements;
    public Block overlay;
    /**
     * Directory item last chosen in input mode 1; in input mode 2, touching it again activates the
     * carousel.
     */
    public Element lastSelected;
    
    public Page(final String markup, final Dialog screen) {
        this.control = null;
        this.bgColor = 16777215;
        this.fontColor = 16777215;
        this.closed = false;
        this.noCache = false;
        this.interactive = false;
        this.namedElements = new Hashtable(2);
        this.overlay = null;
        this.screen = screen;
        this.contentSize = new Rect();
        this.view = new DualPanel();
        this.cursor = new Rect();
        this.view.first = this.cursor;
        this.view.second = this.contentSize;
        // Newlines, carriage returns and tabs are dropped rather than replaced by spaces, so text
        // split across source lines is joined directly.
        final char[] charArray = markup.toCharArray();
        final StringBuffer sb = new StringBuffer(charArray.length);
        for (int i = 0; i < charArray.length; ++i) {
            if (charArray[i] != '\n' && charArray[i] != '\r' && charArray[i] != '\t') {
                sb.append(charArray[i]);
            }
        }
        final String string = sb.toString();
        MarkupElement element;
        // If parsing fails, plain text without any '<' is retried wrapped in a body element, and
        // any other markup is replaced by a fixed error body.
        try {
            element = MarkupParser.parseElement(string);
        }
        catch (Exception ex) {
            if (string.indexOf("<") == -1) {
                element = MarkupParser.parseElement(new StringBuffer().append("<body>").append(string).append("</body>").toString());
            }
            else {
                element = MarkupParser.parseElement("<body>On parsing error</body>");
            }
        }
        this.root = new Element(screen);
        final String bgColorValue;
        if ((bgColorValue = element.getAttribute("bgcolor")) != null) {
            this.bgColor = GameConfig.parseColor(bgColorValue);
        }
        final String fontColorValue;
        if ((fontColorValue = element.getAttribute("fontcolor")) != null) {
            this.fontColor = GameConfig.parseColor(fontColorValue);
        }
        else {
            // Without a fontcolor attribute the font colour becomes 0, replacing the default
            // assigned at the top of the constructor.
            this.fontColor = 0;
        }
        this.root.align = 0;
        // When max_w is present it is parsed and handed to screen.computeWidth; otherwise 0 is
        // passed.
        if (element.getAttribute("max_w") == null) {
            this.root.width = screen.computeWidth(0);
        }
        else {
            final int maxWidth = GameConfig.parseInt(element.getAttribute("max_w"));
            this.root.width = screen.computeWidth(maxWidth);
        }
        // These labels are set on Dialog as a whole, so each new page overwrites them. An
        // absent attribute is passed as null.
        Dialog.setButtonLabels(element.getAttribute("btn_back"), element.getAttribute("btn_close"), element.getAttribute("btn_loading"));
        // Layout must run after the tree is built and before findAndFocus, which reads element
        // positions.
        this.parseChildren(element.children, this.root);
        this.doLayout();
        this.findAndFocus(this.root, 0, 0);
    }
    
    /**
     * Depth-first search for the first Focusable descendant. When found, the view is scrolled by
     * that element's left and top and true is returned. If that element's top is below the screen
     * height minus 50, the search stops with false and nothing scrolls. Children that are not
     * Focusable are treated as Element containers. Nothing happens while MainCanvas.locked is set.
     */
    private boolean findAndFocus(final Element container, final int x, final int y) {
        if (MainCanvas.locked) {
            return false;
        }
        for (int i = 0; i < container.childCount; ++i) {
            if (container.children[i] instanceof Focusable) {
                if (container.children[i].getTop() > this.screen.getHeight() - 50) {
                    return false;
                }
                this.moveView(container.children[i].getLeft(), container.children[i].getTop(), true);
                return true;
            }
            else {
                // A false from a nested container, including one whose Focusable lies too low,
                // only ends that branch; the loop goes on with the next sibling.
                if (container.children[i].childCount <= 0 || !this.findAndFocus(container.children[i], x + container.getLeft(), y + container.getTop())) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Recomputes offsetX and offsetY from the view size. Content narrower than the canvas minus
     * both margins is centered horizontally: width 240, margin 10 and content 200 give (240 - 200
     * - 20) / 2 = 10. Content more than 30 pixels shorter than the screen is centered vertically,
     * so screen 300 and content 200 give 50. Content taller than the screen gets a top offset of
     * 15, and heights in between keep 0.
     */
    public final void updateOffsets() {
        this.contentHeight = this.view.height;
        this.contentWidth = this.view.width;
        this.offsetX = 0;
        this.offsetY = 0;
        if (this.contentWidth < MainCanvas.width - Dialog.margin * 2) {
            this.offsetX = (MainCanvas.width - this.contentWidth - Dialog.margin * 2) / 2;
        }
        if (this.contentHeight < this.screen.getHeight() - 30) {
            this.offsetY = (this.screen.getHeight() - this.contentHeight) / 2;
            return;
        }
        if (this.contentHeight > this.screen.getHeight() && this.offsetY < 15) {
            this.offsetY = 15;
        }
    }
    
    /**
     * Lays the tree out again only when forced or when the root reports itself dirty.
     */
    public final void relayout(final boolean force) {
        if (!force && !this.root.isDirty()) {
            return;
        }
        this.doLayout();
    }
    
    /**
     * Lays the root out from the origin and records its bounds as contentSize. It then sizes the
     * view to that content, clipped to the dialog view width and the screen height.
     */
    private void doLayout() {
        this.root.layout(0, 0, 0);
        this.contentSize.setSize(this.root.bounds.width, this.root.bounds.height);
        this.view.setSize(Math.min(Dialog.getViewWidth(), this.contentSize.width), Math.min(this.screen.getHeight(), this.contentSize.height));
    }
    
    /**
     * Returns an enumeration over a fresh Vector that the root fills, so elements added to the
     * tree after the call do not appear in it.
     */
    public final Enumeration getElements() {
        final Vector vector = new Vector();
        this.root.collectElements(vector);
        return vector.elements();
    }
    
    /**
     * Hit-tests the cursor and moves the selection to the Focusable found; when press is true it
     * also activates that element. It returns the element hit, which may be non-focusable or null.
     * In carousel mode it returns null, and press triggers the carousel while a plain move only
     * updates its selection.
     */
    public final Element activate(final boolean press) {
        if (this.control != null) {
            if (press) {
                this.control.activate();
            }
            else {
                this.updateSelection();
            }
            return null;
        }
        // Root elements are shifted opposite to view moves, so the content-space cursor is
        // translated by the view origin for the hit test and restored right after it.
        this.cursor.move(-this.view.x, -this.view.y);
        final Element hit = this.root.findAt(this.cursor);
        this.cursor.move(this.view.x, this.view.y);
        if (this.focused != null) {
            this.focused.deselect();
        }
        if (hit instanceof Focusable) {
            this.focused = (Focusable)hit;
            this.focused.select();
            if (press) {
                this.focused.activate();
            }
        }
        else {
            this.focused = null;
        }
        return hit;
    }
    
    /**
     * Moves the view by the requested step plus the distance from the cursor to the view edge in
     * the direction of travel. A negative step measures to the left or top edge, and any other
     * step to the right or bottom edge. For example, view.x 0, width 200, cursor.x 50 and dx 10
     * give a move of 10 + 200 - 50 = 160.
     */
    public final void scrollBy(final int dx, final int dy, final boolean activate) {
        this.moveView(dx + ((dx < 0) ? (this.view.x - this.cursor.x) : (this.view.x + this.view.width - this.cursor.x)), dy + ((dy < 0) ? (this.view.y - this.cursor.y) : (this.view.y + this.view.height - this.cursor.y)), activate);
    }
    
    /**
     * Translates the view by x and y and shifts the root's elements by the opposite amount, so the
     * content on screen scrolls. Returns true only when the move is handed to the carousel; a
     * direct scroll returns false even if the view moved.
     */
    public final boolean moveView(final int x, final int y, final boolean activate) {
        if (!this.interactive) {
            return false;
        }
        if (this.control != null) {
            this.control.move(x, y);
            return true;
        }
        final int oldX = this.view.x;
        final int oldY = this.view.y;
        this.view.move(x, y);
        // dx and dy are the view's actual movement negated: view.x going from 0 to 20 gives dx =
        // -20 and shifts the elements 20 to the left.
        final int dx = oldX - this.view.x;
        final int dy = oldY - this.view.y;
        if (activate) {
            this.activate(false);
        }
        // A zero shift skips walking the tree because nothing moved.
        if (dx != 0 || dy != 0) {
            this.root.moveBy(dx, dy);
        }
        return false;
    }
    
    public final void clearContent() {
        this.root.children = null;
    }
    
    /**
     * Carousel-mode hit test, where the row at control.selectedIndex must be a DirectoryPanel. An
     * item under the cursor becomes selected when it is not the directory's current selection or,
     * in input mode 1, when it is not lastSelected. In input mode 2, touching lastSelected
     * activates the carousel. Tabs are then tested with the cursor shifted by
     * CarouselPanel.scrollOffset, and the first tab hit becomes the carousel's selected index.
     */
    private void updateSelection() {
        this.cursor.move(-this.view.x, -this.view.y);
        final DirectoryPanel directory = (DirectoryPanel)this.control.rows.elementAt(this.control.selectedIndex);
        for (int i = 0; i < directory.items.size(); ++i) {
            final Element item;
            if ((item = (Element)directory.items.elementAt(i)).bounds.containsPoint(this.cursor.x, this.cursor.y)) {
                if (directory.selectedIndex != i || (Dialog.inputMode == 1 && item != this.lastSelected)) {
                    // The old selection is looked up through directory.selectedIndex, so that
                    // index must be valid and its item must be Focusable.
                    this.focused = (Focusable)directory.items.elementAt(directory.selectedIndex);
                    this.focused.deselect();
                    this.focused = (Focusable)item;
                    this.focused.select();
                    directory.selectedIndex = i;
                    if (Dialog.inputMode == 1) {
                        this.lastSelected = item;
                    }
                }
                if (Dialog.inputMode == 2 && item == this.lastSelected) {
                    this.control.activate();
                }
            }
        }
        for (int j = 0; j < this.control.items.size(); ++j) {
            final Element tab;
            if ((tab = (Element)this.control.items.elementAt(j)).bounds.containsPoint(this.cursor.x + CarouselPanel.scrollOffset, this.cursor.y)) {
                this.control.selectedIndex = j;
                break;
            }
        }
        this.cursor.move(this.view.x, this.view.y);
    }
    
    /**
     * Converts a screen point to content coordinates by adding the view origin, stores it as the
     * cursor and runs activate, so a call with press false only moves the selection.
     */
    public final Element pointerPress(final int x, final int y, final boolean press) {
        final int absoluteX = x + this.view.x;
        final int absoluteY = y + this.view.y;
        this.cursor.setLocation(absoluteX, absoluteY);
        return this.activate(press);
    }
    
    private int getRootHeight() {
        return this.root.getContentHeight();
    }
    
    public final void paint(final Graphics graphics) {
        this.root.paint(graphics);
    }
    
    /**
     * Appends an Element for each node to parent. A run of n consecutive br tags adds n - 1 empty
     * 1x10 spacer lines, and the next non-br node is created with a line break. Any non-br node
     * clears the pending break, even one that yields no element.
     */
    public final void parseChildren(final MarkupElement[] nodes, final Element parent) {
        if (nodes == null) {
            return;
        }
        // a second consecutive <br> inserts an empty spacer line
        boolean afterBreak = false;
        for (int i = 0; i < nodes.length; ++i) {
            if (nodes[i].name.equals("br")) {
                if (afterBreak) {
                    final Element spacer = new Element(this.screen);
                    spacer.setLineBreak();
                    spacer.bounds.setSize(1, 10);
                    parent.addChild(spacer);
                }
                afterBreak = true;
            }
            else {
                final Element child = this.createElement(nodes[i], parent, afterBreak);
                if (child != null) {
                    parent.addChild(child);
                }
                afterBreak = false;
            }
        }
    }
    
    /**
     * Maps a tag name to a new Element and, when lineBreak is set, marks it to start a new line.
     * act and data tags only cause side effects and return null; unknown tags also return null, so
     * none of them add anything to the tree.
     */
    private Element createElement(final MarkupElement node, final Element parent, final boolean lineBreak) {
        Element element = null;
        if (node.name.equals("a")) {
            element = new Link(node.text, node.getAttribute("href"), this.screen);
            if (node.getAttribute("color") != null) {
                ((Link)element).setColor(node.getAttribute("color"));
            }
            if (node.getAttribute("target") != null) {
                ((Link)element).target = node.getAttribute("target");
            }
            ((Link)element).page = this;
        }
        else if (node.name.equals("b")) {
            element = this.createText(node);
        }
        else if (node.name.equals("font")) {
            element = this.createText(node);
        }
        else if (node.name.equals("p")) {
            element = this.createText(node);
        }
        else if (node.name.equals("img")) {
            element = this.createImage(node);
        }
        else if (node.name.equals("mimg")) {
            element = this.createMediaImage(node);
        }
        else if (node.name.equals("table") || node.name.equals("td") || node.name.equals("tr")) {
            element = this.createBox(node, parent);
        }
        else if (node.name.equals("div")) {
            element = this.createBlock(node, parent);
        }
        else if (node.name.equals("input")) {
            element = new TextInput(node.getAttribute("name"), node.getAttribute("val"), this.screen);
            ((TextInput)element).colorIndex = this.fontColor;
            if (node.getAttribute("l") != null) {
                ((TextInput)element).maxLength = GameConfig.parseInt(node.getAttribute("l"));
            }
            // w may be absolute or a percentage of the parent width; without it the input takes
            // the full parent width.
            element.width = parseSize(node.getAttribute("w"), parent.width);
        }
        else if (node.name.equals("select")) {
            (element = this.createSelect(node)).width = parseSize(node.getAttribute("w"), parent.width);
        }
        else if (node.name.equals("anchor")) {
            element = this.createAnchor(node);
        }
        else if (node.name.equals("act")) {
            if (node.getAttribute("val") != null) {
                if (node.getAttribute("val").equals("close") || node.getAttribute("val").equals("hide")) {
                    // close and hide dismiss the popup and mark the page closed; play does the
                    // same and then starts game loading.
                    PopupManager.dismiss();
                    this.closed = true;
                }
                if (node.getAttribute("val").equals("play")) {
                    this.closed = true;
                    PopupManager.dismiss();
                    GameManager.startLoading();
                }
                if (node.getAttribute("val").equals("nocache")) {
                    this.noCache = true;
                }
            }
            return null;
        }
        else if (node.name.equals("data")) {
            GameManager.setUserSetting(node.getAttribute("name"), node.getAttribute("val"));
            return null;
        }
        else if (node.name.equals("world")) {
            element = this.createWorld(node);
        }
        else if (node.name.equals("2dcontrol")) {
            // Storing the carousel in control switches activate and moveView into carousel mode,
            // and a later 2dcontrol tag replaces it.
            this.control = (CarouselPanel)(element = this.createControl(node, parent));
        }
        else if (node.name.equals("2dlabel")) {
            element = this.createLabel(node, parent);
        }
        else if (node.name.equals("2ddir")) {
            element = this.createDirectory(node, parent);
        }
        else if (node.name.equals("2ditem")) {
            element = this.createDirectoryItem(node, parent);
        }
        if (lineBreak && element != null) {
            element.setLineBreak();
        }
        return element;
    }
    
    /**
     * Builds text for b, font and p tags; nested children are parsed into the text element itself.
     */
    private WrappedText createText(final MarkupElement node) {
        final WrappedText wrappedText = new WrappedText(node.text, 1, this.screen);
        // With no color attribute, getAttribute returns null and parseHexColor throws
        // NullPointerException on charAt, so the page font colour is used instead.
        try {
            wrappedText.style = parseHexColor(node.getAttribute("color"));
        }
        catch (NullPointerException ex) {
            wrappedText.style = this.fontColor;
        }
        if (node.name.equals("b")) {
            wrappedText.highlight();
        }
        final MarkupElement[] children;
        if ((children = node.children) != null && children.length > 0) {
            this.parseChildren(children, wrappedText);
        }
        return wrappedText;
    }
    
    /**
     * A src that GameConfig.parseInt reads as positive names a numbered resource: src 12 becomes
     * img_12 and is looked up with getImageEntry, while any other src is loaded by name. The item
     * receives the rewritten name. An href makes the image a clickable ImageLink. w and h are read
     * as plain integers, without percentage support.
     */
    private Element createImage(final MarkupElement node) {
        String src = node.getAttribute("src");
        ImageRef image = null;
        if (src != null) {
            if (GameConfig.parseInt(src) > 0) {
                image = ResourceManager.getImageEntry(src = new StringBuffer().append("img_").append(src).toString(), true);
            }
            else {
                image = ResourceManager.getOrCreateImage(src, true);
            }
        }
        if (node.getAttribute("href") != null) {
            final ImageLink imageLink = new ImageLink(GameConfig.parseInt(node.getAttribute("w")), GameConfig.parseInt(node.getAttribute("h")), src, this.screen);
            if (node.getAttribute("href") != null) {
                imageLink.href = node.getAttribute("href");
            }
            imageLink.image = image;
            return imageLink;
        }
        final ImageItem imageItem = new ImageItem(GameConfig.parseInt(node.getAttribute("w")), GameConfig.parseInt(node.getAttribute("h")), src, this.screen);
        imageItem.image = image;
        return imageItem;
    }
    
    /**
     * Unlike createImage, the src name is passed through unchanged and no image is fetched here.
     */
    private MultiImage createMediaImage(final MarkupElement node) {
        final String src = node.getAttribute("src");
        final MultiImage multiImage = new MultiImage(GameConfig.parseInt(node.getAttribute("w")), GameConfig.parseInt(node.getAttribute("h")), src, this.screen);
        if (node.getAttribute("href") != null) {
            multiImage.href = node.getAttribute("href");
        }
        return multiImage;
    }
    
    /**
     * Builds a div. A block without its own bordercolor inherits the parent's border colour when
     * the parent has a border. A named block is registered in namedElements before its children
     * are parsed.
     */
    private Element createBlock(final MarkupElement node, final Element parent) {
        final Block block = new Block(this.screen);
        block.width = parseSize(node.getAttribute("w"), parent.width);
        block.align = parseAlign(node.getAttribute("align"));
        block.valign = parseVAlign(node.getAttribute("valign"));
        final String borderColorValue;
        if ((borderColorValue = node.getAttribute("bordercolor")) != null) {
            block.setBorderColor(parseHexColor(borderColorValue));
        }
        else if (parent.hasBorder) {
            block.setBorderColor(parent.borderColor);
        }
        final String bgColorValue;
        if ((bgColorValue = node.getAttribute("bgcolor")) != null) {
            block.setBackgroundColor(parseHexColor(bgColorValue));
        }
        final String name;
        if ((name = node.getAttribute("name")) != null) {
            this.namedElements.put(name, block);
        }
        this.parseChildren(node.children, block);
        return block;
    }
    
    /**
     * table, tr and td all produce the same generic Element, with the same size, alignment and
     * colour rules as createBlock but no name registration.
     */
    private Element createBox(final MarkupElement node, final Element parent) {
        final Element box = new Element(this.screen);
        box.width = parseSize(node.getAttribute("w"), parent.width);
        box.align = parseAlign(node.getAttribute("align"));
        box.valign = parseVAlign(node.getAttribute("valign"));
        final String borderColorValue;
        if ((borderColorValue = node.getAttribute("bordercolor")) != null) {
            box.setBorderColor(parseHexColor(borderColorValue));
        }
        else if (parent.hasBorder) {
            box.setBorderColor(parent.borderColor);
        }
        final String bgColorValue;
        if ((bgColorValue = node.getAttribute("bgcolor")) != null) {
            box.setBackgroundColor(parseHexColor(bgColorValue));
        }
        this.parseChildren(node.children, box);
        return box;
    }
    
    /**
     * Works in two passes. The first counts option children to size the arrays, and the second
     * fills text and value at matching indexes, so option i pairs texts[i] with values[i]. Other
     * children are skipped, and a select with no children yields empty arrays.
     */
    private OptionItem createSelect(final MarkupElement node) {
        final MarkupElement[] children = node.children != null ? node.children : new MarkupElement[0];
        int n = 0;
        for (int i = 0; i < children.length; ++i) {
            if (children[i].name.equals("option")) {
                ++n;
            }
        }
        final String[] texts = new String[n];
        final String[] values = new String[n];
        int optionIndex = 0;
        for (int j = 0; j < children.length; ++j) {
            if (children[j].name.equals("option")) {
                texts[optionIndex] = children[j].getAttribute("text");
                values[optionIndex] = children[j].getAttribute("val");
                ++optionIndex;
            }
        }
        return new OptionItem(node.getAttribute("name"), texts, values, this.screen);
    }
    
    /**
     * Builds an SmsMessage from the anchor attributes; only post children are read, and each adds
     * a name and value parameter.
     */
    private SmsMessage createAnchor(final MarkupElement node) {
        final MarkupElement[] children = node.children;
        final SmsMessage smsMessage = new SmsMessage(node.getAttribute("text"), node.getAttribute("href"), this.screen);
        smsMessage.name = node.getAttribute("name");
        if (node.getAttribute("action") != null) {
            smsMessage.action = node.getAttribute("action");
        }
        if (node.getAttribute("sms_num") != null) {
            smsMessage.smsNumber = node.getAttribute("sms_num");
        }
        if (node.getAttribute("sms_text") != null) {
            smsMessage.smsText = node.getAttribute("sms_text");
        }
        if (node.getAttribute("img") != null) {
            String imageName;
            if ((imageName = node.getAttribute("img")) != null) {
                // The image is requested from ResourceManager before setImage, which receives w
                // and h as raw strings.
                ResourceManager.getOrCreateImage(imageName, true);
            }
            smsMessage.setImage(node.getAttribute("img"), node.getAttribute("w"), node.getAttribute("h"));
        }
        if (node.getAttribute("v") != null) {
            smsMessage.variant = node.getAttribute("v");
        }
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                if (children[i].name.equals("post")) {
                    smsMessage.addPostParam(children[i].getAttribute("name"), children[i].getAttribute("val"));
                }
            }
        }
        return smsMessage;
    }
    
    private WorldFrame createWorld(final MarkupElement node) {
        final String name = node.getAttribute("name");
        return new WorldFrame(name, node.text, this.screen);
    }
    
    /**
     * The carousel is sized to the dialog view width and the screen height. selcolor is written to
     * the screen's highlightColor, so it applies to the whole screen rather than only to this
     * control.
     */
    private CarouselPanel createControl(final MarkupElement node, final Element parent) {
        final CarouselPanel carouselPanel = new CarouselPanel(Dialog.getViewWidth(), this.screen.getHeight(), this.screen);
        carouselPanel.width = parseSize(node.getAttribute("w"), parent.width);
        carouselPanel.align = parseAlign(node.getAttribute("align"));
        carouselPanel.valign = parseVAlign(node.getAttribute("valign"));
        this.screen.highlightColor = GameConfig.parseColor(node.getAttribute("selcolor"));
        this.parseChildren(node.children, carouselPanel);
        return carouselPanel;
    }
    
    private PanelLabel createLabel(final MarkupElement node, final Element parent) {
        final PanelLabel label = new PanelLabel(parent, this.screen);
        label.align = parseAlign(node.getAttribute("align"));
        label.valign = parseVAlign(node.getAttribute("valign"));
        this.parseChildren(node.children, label);
        return label;
    }
    
    private DirectoryPanel createDirectory(final MarkupElement node, final Element parent) {
        final DirectoryPanel directory = new DirectoryPanel(parent, this.screen);
        directory.width = parseSize(node.getAttribute("w"), parent.width);
        directory.align = parseAlign(node.getAttribute("align"));
        directory.valign = parseVAlign(node.getAttribute("valign"));
        this.parseChildren(node.children, directory);
        return directory;
    }
    
    private DirectoryItem createDirectoryItem(final MarkupElement node, final Element parent) {
        final DirectoryItem item = new DirectoryItem(parent, this.screen);
        item.width = parseSize(node.getAttribute("w"), parent.width);
        item.align = parseAlign(node.getAttribute("align"));
        item.valign = parseVAlign(node.getAttribute("valign"));
        // The item's href becomes its label.
        item.setLabel(node.getAttribute("href"));
        this.parseChildren(node.children, item);
        return item;
    }
    
    /**
     * Accepts colours with or without a leading '#': #ff0000 and ff0000 both give 16711680.
     */
    private static final int parseHexColor(final String s) {
        if (s.charAt(0) == '#') {
            return parseHex(s.substring(1));
        }
        return parseHex(s);
    }
    
    // characters that are not hex digits count as zero
    private static final int parseHex(final String s) {
        int n = 0;
        final int length;
        for (int n2 = length = s.length(), i = 0, digit = 0; i < length; ++i) {
            final char ch;
            if ((ch = s.charAt(i)) >= '0' && ch <= '9') {
                digit = ch - '0';
            }
            else if (ch >= 'A' && ch <= 'F') {
                digit = 10 + (ch - 'A');
            }
            else if (ch >= 'a' && ch <= 'f') {
                digit = 10 + (ch - 'a');
            }
            // Each digit is weighted by 16 to the power of its distance from the end, computed as
            // a shift of four bits per position: "1F" gives 1*16 + 15 = 31.
            n += digit * (1 << (n2 - i - 1 << 2));
            digit = 0;
        }
        return n;
    }
    
    /**
     * top, or any missing or unknown value, gives 0; center gives 1 and bottom gives 2.
     */
    private static final int parseVAlign(final String s) {
        if (s != null) {
            if (s.equals("center")) {
                return 1;
            }
            if (s.equals("bottom")) {
                return 2;
            }
        }
        return 0;
    }
    
    /**
     * left, or any missing or unknown value, gives 0; center gives 1 and right gives 2.
     */
    private static final int parseAlign(final String s) {
        if (s != null) {
            if (s.equals("center")) {
                return 1;
            }
            if (s.equals("right")) {
                return 2;
            }
        }
        return 0;
    }
    
    // a value ending in '%' is relative to the given width
    private static final int parseSize(final String s, final int n) {
        // A missing value means the full reference width. The percentage uses integer division, so
        // 50% of 241 gives 120. A value that is not a number throws NumberFormatException.
        if (s == null) {
            return n;
        }
        if (s.charAt(s.length() - 1) == '%') {
            return Integer.parseInt(s.substring(0, s.length() - 1)) * n / 100;
        }
        return Integer.parseInt(s);
    }
    
    public final boolean hasMoreBelow() {
        // True while the view's bottom edge is above the root's content height, which means
        // content remains below.
        return this.view.y + this.view.height < this.getRootHeight();
    }
    
    public final boolean canScrollUp() {
        return this.view.y > 0;
    }
}
