/*
 * Base class for drawable widgets chained in a doubly linked list, where parent points to the
 * previous widget and nextSibling to the next. The linking methods return the resulting head or
 * neighbour so callers can keep their reference up to date. Subclasses supply painting, pointer
 * and key input, ticking and state handling, and onAttach is called when a widget is put in front
 * of another.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
    public Widget parent;
    public Widget nextSibling;
    public String label;
    public boolean needsLayout;
    
    public Widget() {
        super();
        this.needsLayout = false;
    }
    
    /**
     * Puts widget in front of this one, calls its onAttach and returns it as the new head. If
     * widget is this one or already follows it in the chain, nothing changes and this is returned.
     */
    public final Widget insertAfter(final Widget widget) {
        if (widget == this) {
            return this;
        }
        for (Widget nextSibling = this.nextSibling; nextSibling != null; nextSibling = nextSibling.nextSibling) {
            if (nextSibling == widget) {
                return this;
            }
        }
        this.parent = widget;
        widget.nextSibling = this;
        widget.onAttach();
        return widget;
    }
    
    /**
     * Splices widget directly after this one, keeping the old next widget after it; nothing
     * happens when widget is already next.
     */
    public final void insertBefore(final Widget widget) {
        if (this.nextSibling != null) {
            if (this.nextSibling == widget) {
                return;
            }
            final Widget next = this.nextSibling;
            next.parent = widget;
            widget.parent = this;
            this.nextSibling = widget;
            widget.nextSibling = next;
        }
        else {
            this.nextSibling = widget;
            widget.parent = this;
        }
    }
    
    /**
     * Searches forward from this one for widget. If it is found, it is unlinked and the result of
     * unlink is returned; otherwise this is returned unchanged.
     */
    public final Widget detachFrom(final Widget widget) {
        Widget nextSibling = this;
        while (nextSibling != widget) {
            if ((nextSibling = nextSibling.nextSibling) == null) {
                return this;
            }
        }
        return widget.unlink();
    }
    
    /**
     * Removes this widget and joins its neighbours. For a head, the next widget loses its back
     * link and is returned as the new head; otherwise the previous widget is linked to the next
     * one and returned.
     */
    public final Widget unlink() {
        if (this.parent == null) {
            if (this.nextSibling != null) {
                this.nextSibling.parent = null;
            }
            final Widget nextSibling = this.nextSibling;
            this.nextSibling = null;
            this.parent = null;
            return nextSibling;
        }
        final Widget parent = this.parent;
        final Widget next = this.nextSibling;
        this.parent = null;
        this.nextSibling = null;
        Widget result = next;
        if (parent != null) {
            parent.nextSibling = next;
            result = parent;
        }
        if (next != null) {
            next.parent = parent;
        }
        return result;
    }
    
    /**
     * Returns widget if it can be reached from this one by following nextSibling, otherwise null.
     */
    public final Widget contains(final Widget widget) {
        Widget nextSibling = this;
        while (nextSibling != widget) {
            if ((nextSibling = nextSibling.nextSibling) == null) {
                return null;
            }
        }
        return nextSibling;
    }
    
    public abstract void paint(final Graphics g);
    
    public abstract void pointerPressed(final int x, final int y);
    
    public abstract void pointerDragged(final int x, final int y);
    
    public abstract void pointerReleased(final int x, final int y);
    
    public abstract void keyPressed(final int keyCode);
    
    public abstract void setAlpha(final int objectId);
    
    public abstract void tick();
    
    public abstract void onAttach();
    
    public abstract int getState();
    
    public abstract void setState(final int state);
    
    public abstract void update();
    
    public static int getScreenWidth() {
        return MainCanvas.width;
    }
    
    public static int getScreenHeight() {
        return MainCanvas.height;
    }
}
