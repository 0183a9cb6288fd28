/*
 * Holds a growable array of AnimatedView for one WorldView screen. add appends a view and marks
 * both the list and screen dirty. update moves child views under their parent's view with
 * addSorted, then sorts the rest by depthSortY. paint draws views in array order, releases views
 * whose owner is dead or that are hidden, and compacts the array. screen must be set before add.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ViewList {
    public int size;
    public boolean dirty = false;
    /**
     * Static and mutable, this sets both the starting length and the growth step.
     */
    public static int DEFAULT_CAPACITY = 10;
    public AnimatedView[] views; // Пул видов спрайтов. используется при отрисовке.
    public long lastUpdate = 0;
     public WorldView screen;

    public ViewList(int initialCapacity ) {
        this.views = new AnimatedView[ViewList.DEFAULT_CAPACITY];
    }

    public final void add( AnimatedView newView ) {
        // Appends while the array has room.
        if (this.size < this.views.length) {
            this.views[this.size++] = newView;

            this.dirty = true;
            screen.layersDirty = true;

            return;
        }

        // A full array grows by DEFAULT_CAPACITY, for example from 10 to 20.
        AnimatedView[] list = new AnimatedView[this.views.length + ViewList.DEFAULT_CAPACITY];

        try {
            for( int i = 0, len = this.views.length; i < len; i++ ) {
                list[i] = this.views[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        this.views = list;
        this.views[this.size++] = newView;
        this.dirty = true;
        screen.layersDirty = true;
    }

    /**
     * Counts views whose owner is alive and whose checkAssets(false) returns false. Null and
     * ownerless views are not counted.
     */
    public final int countPending() {
        int pending = 0;

        for( int i = 0; i < this.size; i++ ) {
            if ((this.views[i] == null) || (this.views[i].owner == null)) {
                continue;
            }
            if (this.views[i].owner.dead || this.views[i].checkAssets(false)) {
                continue;
            }
            pending++;
        }
        return pending;
    }

    public final void update() {
        AnimatedView v;
        AnimatedView nv;
        BodyPart bp;
        Sprite parent;

        for( int i = 0; i < this.size; i++ ) {
            if ((this.views[i] == null) || !this.views[i].loaded) {
                continue;
            }
            v = this.views[i];

            // дочерний и шаренный или биндинг ?
            if (((v.owner == null) || !v.owner.initialized) || (v.owner.relationMode != 1) || ((parent = v.owner.parent) == null) || !parent.initialized) {
                continue;
            }
            if (parent.script != null) {
                nv = parent.getDefaultView();
                if (v.owner.script == null) {
                    continue;
                }
                if (v.owner.script.mirrored) {

                    // link child views with parent through matched body part
                    if ((bp = parent.script.findChild( v.owner.script.partType, false )) == null) {
                        continue;
                    }
                    if ((nv = bp.owner.getViewByState( v.frameIndex )) == null) {
                        continue;
                    }
                    v.parentView = nv;

                    nv.addSorted( v );

                    // Swap-removal: the last view fills this slot and i steps back so the moved
                    // view is also examined. The order changes, but the sort below restores it.
                    this.views[i] = this.views[this.size - 1];
                    this.size--;
                    i--;
                } else {

                    // link child views with parent default frame

                    nv.addSorted( v );

                    this.views[i] = this.views[this.size - 1];
                    this.size--;
                    i--;
                }
            } else {

                // link child views with parent frame
                if ((nv = parent.getViewByState( v.frameIndex )) == null) {
                    continue;
                }
                // Takes the mode of the parent's view for the same frame.
                this.views[i].mode = nv.mode;

                nv.addSorted( this.views[i] );

                this.views[i] = this.views[this.size - 1];
                this.size--;
                i--;
            }
        }

        // sort by depth
        AnimatedView tmp;

        // Insertion sort by ascending depthSortY, so views lower on that value are painted first.
        // A null slot stops the shifting.
        for( int i = 1; i < this.size; i++ ) {
            tmp = this.views[i];
            if (tmp == null) {
                continue;
            }
            int j = i - 1;
            boolean placed = false;
            while ((j >= 0) && (this.views[j] != null) && !placed) {
                if (tmp.depthSortY < this.views[j].depthSortY) {
                    this.views[j + 1] = this.views[j];
                    j--;
                    continue;
                }
                placed = true;
            }
            this.views[j + 1] = tmp;
            tmp.ready = false;
        }

        this.dirty = false;
    }

    // ////////////////////////////////////////////////////////////////////////
    // render
    // ////////////////////////////////////////////////////////////////////////
    public final int paint( Graphics offscreen, int ofx, int ofy, int cameraDeltaX, int cameraDeltaY ) {
        AnimatedView view;
        int deleted = 0;
        int i = 0;
        int h = 0;
        for( i = 0; i < size; i++ ) {
            if (this.views[i] == null) {
                System.out.println("find null view");
                deleted++;
                continue;
            }
            view = this.views[i];
            // a view without an owner has nothing to place it by, and is left for later
            if (view.owner == null) {
                // Ownerless views stay in the list without being drawn.
                continue;
            }
            if ((view.owner.dead) || view.hidden) {
                // The view is released and its slot cleared, to be closed up below.
                view.release();
                this.views[i] = null;
                deleted++;
                continue;
            }

            int paraX = 0;
            int paraY = 0;
            if ((cameraDeltaX != 0) || (cameraDeltaY != 0)) {
                if (screen == GameManager.getScene("game")) {
                    // Parallax offset only on the "game" scene. On a screen 240 wide, with ofx 0,
                    // view x 200 and cameraDeltaX 100, the result is -((120 - 200) * 100) / 1000 =
                    // 8.
                    paraX = -(((MainCanvas.width / 2) + ofx - view.getX()) * cameraDeltaX) / 1000;
                    paraY = -(((MainCanvas.height / 2) + ofy - view.getY()) * cameraDeltaY) / 1000;
                }                
            }

            if (view.owner.repeatMode != 0) {
                view.paint( offscreen, ofx, ofy, paraX, paraY );
            } else {
                view.paint( offscreen, ofx, ofy, paraX, paraY );
            }
        }

        // compact the array after removing views
        if (deleted > 0) {
            h = 0;
            // Each non-null view after a gap moves to just after the previous non-null slot: [A,
            // null, B] becomes [A, B, null].
            for( i = 0; i < size; i++ ) {
                if (this.views[i] == null) {
                    h++;
                    continue;
                }
                if ((h > 0)) {
                    int j = i - 1;
                    while ((j >= 0) && (this.views[j] == null)) {
                        j--;
                    }
                    this.views[j + 1] = this.views[i];
                    this.views[i] = null;
                }
            }

            GameManager.viewCount -= deleted;
            // deleted counts both slots found null and views released in this pass.
            this.size -= deleted;
        }
        return deleted;
    }
}
