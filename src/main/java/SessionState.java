/**
 * State shared between the online game and the screens.
 */
public final class SessionState {

    /** Set when the table of an online game has changed; the screen showing it clears it. */
    public static boolean changed = false;

    private SessionState() {
    }
}
