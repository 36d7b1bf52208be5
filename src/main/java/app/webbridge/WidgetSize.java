/*
 * Holds a widget's minimum and maximum width and height, read from an options bundle. Each value
 * is passed through CompatBase.convertDimension and truncated to int. Two sizes are equal only
 * when all four fields match.
 */
package app.webbridge;

import android.os.Bundle;

import app.support.CompatBase;

public final class WidgetSize {
    public final int minWidth;
    public final int maxWidth;
    public final int minHeight;
    public final int maxHeight;

    public WidgetSize(Bundle bundle) {
        // getInt yields 0 for an absent key, so a bundle without these entries converts 0 for each
        // field.
        this.minWidth = (int) CompatBase.convertDimension(bundle.getInt("appWidgetMinWidth"));
        this.maxWidth = (int) CompatBase.convertDimension(bundle.getInt("appWidgetMaxWidth"));
        this.minHeight = (int) CompatBase.convertDimension(bundle.getInt("appWidgetMinHeight"));
        this.maxHeight = (int) CompatBase.convertDimension(bundle.getInt("appWidgetMaxHeight"));
    }

    @Override
    public final boolean equals(Object obj) {
        boolean isWidgetSize = obj instanceof WidgetSize;
        boolean equal = false;
        if (isWidgetSize) {
            WidgetSize widgetSize = (WidgetSize) obj;
            // A single differing bound, such as maxHeight alone, makes the sizes unequal.
            if (this.minWidth == widgetSize.minWidth && this.maxWidth == widgetSize.maxWidth &&
                    this.minHeight == widgetSize.minHeight &&
                    this.maxHeight == widgetSize.maxHeight) {
                equal = true;
            }
        }
        return equal;
    }
}
