/*
 * Appends an int's decimal digits to text: ("p", 12) gives "p12".
 */
package common;

public final class UninitializedMarker {

    public static String append(String text, int number) {
        return text + number;
    }
}
