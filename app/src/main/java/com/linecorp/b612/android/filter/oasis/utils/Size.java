/*
 * A mutable pixel width and height compared by value; set changes the hash, so a Size must not
 * change while used as a key.
 */
package com.linecorp.b612.android.filter.oasis.utils;

/**
 * A width and height in pixels.
 */
public class Size implements java.io.Serializable {
    public int width;
    public int height;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Copies both fields; a null argument throws NullPointerException.
     */
    public Size(Size size) {
        this(size.width, size.height);
    }

    public void set(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Size)) return false;
        Size s = (Size) o;
        return width == s.width && height == s.height;
    }

    @Override
    public int hashCode() {
        // Mixes both fields as equals needs, e.g. 3x4 gives 3*31+4 = 97.
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
