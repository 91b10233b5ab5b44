package dialog;

/**
 * The one-line notice that GameScene shows for 20 frames; null when none is showing.
 */
public final class DialogPanel {

    public static String message = null;
}
