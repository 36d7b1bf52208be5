/*
 * Mutable pair of an integer index and a long time value.
 */
package app.webbridge;

public final class TimedValue {
    public int index;
    public long time;
}
