/*
 * Static check that, as written, always answers false.
 */
package unnamed;

public class BoardChecker {

    public static boolean isKnownBox() {
        return false;
    }
}
