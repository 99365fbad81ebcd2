package jp.quatenex.linecamera.android.shooting.model;

import static jp.quatenex.linecamera.android.shooting.model.SectionLayout.Section.rect;

/**
 * The collage layouts offered by the section guide, one page of nine. Sections are rectangles:
 * each shot is drawn over its section's bounds.
 */
public class SectionLayoutList {
    static final float THIRD = 1 / 3f;

    /** No layout: the whole picture is one section. */
    public static final SectionLayout SINGLE = new SectionLayout(rect(0, 0, 1, 1));

    public static final SectionLayout[] ITEMS = new SectionLayout[] {
            // two rows
            new SectionLayout(rect(0, 0, 1, 0.5f), rect(0, 0.5f, 1, 1)),
            // two columns
            new SectionLayout(rect(0, 0, 0.5f, 1), rect(0.5f, 0, 1, 1)),
            // three rows
            new SectionLayout(rect(0, 0, 1, THIRD), rect(0, THIRD, 1, 2 * THIRD), rect(0, 2 * THIRD, 1, 1)),
            // three columns
            new SectionLayout(rect(0, 0, THIRD, 1), rect(THIRD, 0, 2 * THIRD, 1), rect(2 * THIRD, 0, 1, 1)),
            // two by two
            new SectionLayout(rect(0, 0, 0.5f, 0.5f), rect(0.5f, 0, 1, 0.5f),
                    rect(0, 0.5f, 0.5f, 1), rect(0.5f, 0.5f, 1, 1)),
            // one on top, two below
            new SectionLayout(rect(0, 0, 1, 0.5f), rect(0, 0.5f, 0.5f, 1), rect(0.5f, 0.5f, 1, 1)),
            // two on top, one below
            new SectionLayout(rect(0, 0, 0.5f, 0.5f), rect(0.5f, 0, 1, 0.5f), rect(0, 0.5f, 1, 1)),
            // one left, two right
            new SectionLayout(rect(0, 0, 0.5f, 1), rect(0.5f, 0, 1, 0.5f), rect(0.5f, 0.5f, 1, 1)),
            // a large top and a strip below
            new SectionLayout(rect(0, 0, 1, 2 * THIRD), rect(0, 2 * THIRD, 1, 1)),
    };

    /**
     * The layout at the index; SINGLE for -1 (no layout).
     */
    public static SectionLayout get(int index) {
        if (index < 0) {
            return SINGLE;
        }
        return ITEMS[index % ITEMS.length];
    }
}
