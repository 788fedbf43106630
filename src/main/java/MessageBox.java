import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Represents a simple message box. Shows the specified title and content with
 * ok button.
 */
public final class MessageBox {

    /** Текущий текст журнала (log). */
    private static String logText = "";

    /**
     * Screen shown before the message box; restored when it is closed.
     */
    public Displayable previousScreen = null;

    /**
     * View shows message in provided Display.
     * 
     * @param display
     *            current Display, message will be shown on this display
     */
    public MessageBox(Display display, String text, boolean isConfig) {
        // With isConfig the text is kept in the log. Otherwise it is shown once after the log and
        // not stored.
        if (isConfig) {
            appendLog(text);
            showMessage(display, Localization.lookup("debug"), logText);
        }
        else {
            showMessage(display, Localization.lookup("debug"), logText + text);
        }
    }

    public MessageBox(Display display, String title, String message) {
        showMessage(display, title, message);
    }

    /**
     * Blocks the calling thread until OK is pressed. Called from the thread that delivers
     * commands, OK could never be handled.
     */
    private void showMessage(Display display, String title, String message) {
        Form screen;
        final Command okCommand;

        // Captured before the form replaces it, so it can be restored on close.
        this.previousScreen = display.getCurrent();
        screen = new Form(title);
        screen.append(message);

        okCommand = new Command(Localization.lookup("ok"), Command.OK, 1);
        screen.addCommand(okCommand);

        screen.setCommandListener(new CommandListener() {

            public void commandAction(Command c, Displayable d) {
                if (c == okCommand) {
                    // Notifies the MessageBox instance, the same monitor that wait() uses below.
                    synchronized (MessageBox.this) {
                        MessageBox.this.notifyAll();
                    }
                }
            }
        });

        display.setCurrent(screen);

        // Any exception while waiting also closes the box, because it falls through to restoring
        // the previous screen.
        try {
            synchronized (this) {
                wait();
            }
        }
        catch (Exception e) {
            // ignored
        }

        display.setCurrent(previousScreen);
        ScreenManager.repaint(true);
    }

    /**
     * The log is never trimmed. Each entry begins with a newline.
     */
    public static void appendLog(String needAppend) {
        logText = logText + "\n" + needAppend;
    }
}
