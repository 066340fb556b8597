/*
 * Mutable record of a view's rect and transform: scale, rotation, alpha and scene. dirtyBits marks
 * which properties changed. Each setter, and setAll, only writes and marks a bit when the new
 * value differs: scaleX sets 1, scaleY 2, rotation 4, rotX 8, rotY 16, alpha 32 and scene 128.
 */
package unnamed;

import android.os.Build;

/**
 * Result of measurement/transform/layout information.
 */
public final class LayoutResult {

    /**
     * Read once at class load; the scale assertions below only run on API level 28 and later.
     */
    private static final boolean sdk28OrLater = Build.VERSION.SDK_INT >= 28;

    public int left, top, right, bottom;
    public float scaleX, scaleY, rotation, rotX, rotY;
    public float alpha;

    public int scene;
    public int dirtyBits;

    /**
     * Starts with an empty rect, an identity transform and every property marked dirty.
     */
    public LayoutResult() {
        reset();
    }

    /**
     * A null source gives the same state as the no-argument constructor.
     */
    public LayoutResult(final LayoutResult from) {
        if (from != null) {
            copyFrom(from);
        } else {
            reset();
        }
    }

    @Override
    public final String toString() {
        return "LayoutRes@"+ Integer.toHexString(hashCode()) +" mDirtyBits=0x" + Integer.toHexString(dirtyBits) + " rect=(" + left + ", " + top + ", " + right + ", " + bottom + ")" +
                                (" w=" + (right - left)) + " h=" + (bottom - top) +
                                (" mAlpha=" + alpha) + " scaleX=" + scaleX + " scaleY=" + scaleY + " rot=" + rotation
                                + " rotX=" + rotX + " rotY=" + rotY +
                                (" scene=0x" + Integer.toHexString(scene));
    }

    public final void reset() {
        left = top = right = bottom = 0;

        scaleX = scaleY = 1;
        rotation = rotX = rotY = 0;

        scene = 0;
        alpha = 1;

        // 0xfffff sets the low twenty bits, which covers every bit the setters use.
        dirtyBits = 0xfffff;
    }

    /**
     * Marks the rect with Integer.MIN_VALUE and everything dirty; the transform values are left as
     * they are. isInvalid checks only left and right for this mark.
     */
    public final void invalidate() {
        left = right = top = bottom = Integer.MIN_VALUE;
        dirtyBits = 0xfffff;
    }

    public final boolean isInvalid() {
        return left == Integer.MIN_VALUE && right == Integer.MIN_VALUE;
    }

    public final void copyFrom(final LayoutResult from) {
        left = from.left;
        top = from.top;
        right = from.right;
        bottom = from.bottom;

        scaleX = from.scaleX;
        scaleY = from.scaleY;
        rotation = from.rotation;
        rotX = from.rotX;
        rotY = from.rotY;

        alpha = from.alpha;

        scene = from.scene;

        dirtyBits = from.dirtyBits;
    }

    public final void setRect(final int l, final int t, final int r, final int b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
    }

    /**
     * Keeps the width and height. A rect of 10, 10, 30, 40 moved to 0, 5 becomes 0, 5, 20, 35.
     */
    public final void setLocation(final int l, final int t) {
        int w = right - left;
        int h = bottom - top;

        left = l;
        top = t;
        right = l + w;
        bottom = t + h;
    }

    public final void offset(final int offsetX, final int offsetY) {
        left += offsetX;
        top += offsetY;
        right += offsetX;
        bottom += offsetY;
    }

    public final int getWidth() {
        return right - left;
    }

    public final int getHeight() {
        return bottom - top;
    }


    public final void setScaleX(final float scaleX) {
        if (this.scaleX != scaleX) {
            // A NaN or negative scale fails here, but only on API level 28 and later.
            if (sdk28OrLater && (Float.isNaN(scaleX) || scaleX < 0f)) {
                throw new AssertionError(scaleX);
            }
            this.scaleX = scaleX;
            dirtyBits |= 1 ;
        }
    }

    public final void setScaleY(final float scaleY) {
        if (this.scaleY != scaleY) {
            this.scaleY = scaleY;
            dirtyBits |= 2;
        }
    }

    public final void setAlpha(final float alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            dirtyBits |= 32;
        }
    }

    public final void setScene(final int scene) {
        if (this.scene != scene) {
            this.scene = scene;
            dirtyBits |= 0b1000_0000;
        }
    }

    /**
     * Set all properties at once for optimal ops.
     */
    public final void setAll(final int scene, final float alpha, final float scaleY) {
        int dirtyBits = this.dirtyBits;

        if (this.scene != scene) {
            this.scene = scene;
            dirtyBits |= 0b1000_0000;
        }

        if (this.alpha != alpha) {
            this.alpha = alpha;
            dirtyBits |= 32;
        }

        if (this.scaleY != scaleY) {
            this.scaleY = scaleY;
            dirtyBits |= 2;
        }
        if (this.scaleX != scaleY) {
            if (sdk28OrLater && Float.isNaN(scaleY)) {
                throw new AssertionError(scaleY);
            }
            this.scaleX = scaleY;
            dirtyBits |= 1;
        }

        if (this.rotation != 0) {
            this.rotation = 0;
            dirtyBits |= 4;
        }
        if (this.rotX != 0) {
            this.rotX = 0;
            dirtyBits |= 8;
        }
        if (this.rotY != 0) {
            this.rotY = 0;
            dirtyBits |= 16;
        }

        this.dirtyBits = dirtyBits;
    }
}
