/*
 * Paint subclass with no members, usable wherever a Paint is expected.
 */
package app.webbridge;

import android.graphics.Paint;

public final class WidgetPaint extends Paint {
}
