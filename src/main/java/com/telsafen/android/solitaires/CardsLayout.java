/*
 * Holds where and in which direction a group of cards is laid out: a direction, an alignment, a
 * line size and a box given by four coordinates. It is built either from the rule stream of a
 * DataSource or from explicit values.
 */
package com.telsafen.android.solitaires;

public class CardsLayout {
    public static final int TOP_DOWN = 0;
    public static final int BOTTOM_UP = 1;
    public static final int LEFT_TO_RIGHT = 2;
    public static final int RIGHT_TO_LEFT = 3;

    /**
     * ALIGN_TOP and ALIGN_LEFT share 0, and ALIGN_BOTTOM and ALIGN_RIGHT share 1, so an Align
     * value alone does not name its axis.
     */
    public static final int ALIGN_TOP = 0;
    public static final int ALIGN_BOTTOM = 1;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_CENTER = 2;

    final int Layout;
    final int Align;
    final boolean fCollumnLayout;
    final int LineSize;
    final CoordinateY Top;
    final CoordinateX Left;
    final CoordinateY Bottom;
    final CoordinateX Right;
    final boolean fOptimalLineSize;

    /**
     * Reads fields in stream order: layout, alignment, column flag, line size, then Top, Left,
     * Bottom, Right, then the optimal-size flag. Reordering these reads would misread every later
     * field.
     */
    CardsLayout(DataSource source) {
        Layout = source.mRule.getInt(2);
        Align = source.mRule.getInt(1, 2);
        fCollumnLayout = source.mRule.getFlag();
        LineSize = source.mRule.getInt(4);
        Top = new CoordinateY(source);
        Left = new CoordinateX(source);
        Bottom = new CoordinateY(source);
        Right = new CoordinateX(source);
        fOptimalLineSize = source.mRule.getFlag();
    }

    /**
     * Stores the values as given; fOptimalLineSize is always false here.
     */
    public CardsLayout(int layout, int align, int line_size, boolean collumn_layout,
                       CoordinateX left, CoordinateY top,
                       CoordinateX right, CoordinateY bottom) {
        Layout = layout;
        Align = align;
        fCollumnLayout = collumn_layout;
        LineSize = line_size;
        Top = top;
        Left = left;
        Bottom = bottom;
        Right = right;
        fOptimalLineSize = false;
    }
}
