/*
 * Builds one of three game ordering screens, chosen by the mode passed to the constructor: a
 * purchase prompt, a recommend-to-a-friend screen with a phone number field, or a free message
 * screen. Commands from that form, and from the warning and result forms it opens, all come back
 * to commandAction. That method returns to the parent's screens, asks for confirmation, or stores
 * the recipient and text in static fields and starts sending. Sending runs on its own thread,
 * which shows a progress gauge while an SmsSender works and then shows a sent or failed form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class OrderForm extends Form implements CommandListener {

    /**
     * commandAction tells commands apart by comparing their label with ==, so each command must be
     * built from these same label fields.
     */
    private final String okLabel = Localization.lookup("ok");

    private final String backLabel = Localization.lookup("back");

    private final String buyLabel = Localization.lookup("buy");

    private final String sendLabel = Localization.lookup("send");

    /**
     * Shared by all instances: the buy view shows it, sendOrder passes it to SmsSender as the
     * message text, and a send command overwrites it.
     */
    protected static String friendText = "xxx";

    /**
     * Recipient handed to SmsSender. A send command replaces it with the trimmed content of
     * friendField.
     */
    protected static String friendName = "yyy";

    protected static String ellipsis = "...";

    /**
     * Combined with isWirelessAvailable in the constructor. Setting it to false hides every buy
     * and send command.
     */
    protected static boolean hasWireless = true;

    /**
     * Picks the view in the constructor and, later, the success text and the source of the message
     * text. Values other than 1, 2 or 3 build an empty form that has no commands.
     */
    private int mode;

    /**
     * Static, so commandAction reads whichever field the most recent friend or message view
     * created.
     */
    private static TextField friendField;

    private static TextField messageField;

    private GameLogic parent;

    public OrderForm(GameLogic parent, int mode, String title) {
        super(title);
        this.parent = parent;
        this.mode = mode;
        // When false, the views still build but offer only the back command, so no order can
        // start.
        boolean enableOrder = hasWireless && isWirelessAvailable();
        // 1 = buy view, 2 = friend view, 3 = message view
        switch (this.mode) {
            case 1:
                buildBuyView(enableOrder);
                break;
            case 2:
                buildFriendView(enableOrder);
                break;
            case 3:
                buildMessageView(enableOrder);
                break;
        }
        // Only the main form is registered here. The warning, progress-free result forms register
        // themselves separately.
        setCommandListener(this);
    }

    private void buildBuyView(boolean enableOrder) {
        final StringBuffer buff = new StringBuffer();
        buff.append(Localization.lookup("game_buy_1"));
        if (enableOrder) {
            buff.append(" ");
            buff.append(Localization.lookup("game_buy_press"));
        }
        buff.append(" ");
        buff.append(Localization.lookup("game_buy_2"));
        buff.append(" ");
        buff.append(friendText);
        buff.append(" ");
        buff.append(Localization.lookup("game_buy_3"));
        buff.append(" ");
        buff.append(friendName);
        buff.append(".\n");
        this.append(buff.toString());
        this.append(OrderForm.ellipsis);
        if (enableOrder) {
            addCommand(new Command(buyLabel, Command.SCREEN, 1));
        }
        addCommand(new Command(backLabel, Command.BACK, 1));
    }

    private void buildFriendView(boolean enableOrder) {
        final StringBuffer buff = new StringBuffer();
        buff.append(Localization.lookup("friend_text"));
        // The recipient is limited to 12 characters under the phone number input constraint.
        friendField = new TextField(Localization.lookup("friend_label"),
                "", 12, TextField.PHONENUMBER);
        this.append(buff.toString());
        this.append(friendField);
        if (enableOrder) {
            addCommand(new Command(sendLabel, Command.SCREEN, 1));
        }
        addCommand(new Command(backLabel, Command.BACK, 1));
    }

    private void buildMessageView(boolean enableOrder) {
        friendField = new TextField(Localization.lookup("friend_label"),
                "", 12, TextField.PHONENUMBER);
        // Free text up to 255 characters. In mode 3 it becomes the SMS body.
        messageField = new TextField(Localization.lookup("message") + ":", "",
                255, TextField.ANY);
        this.append(friendField);
        this.append(messageField);
        if (enableOrder) {
            addCommand(new Command(sendLabel, Command.SCREEN, 1));
        }
        addCommand(new Command(backLabel, Command.BACK, 1));
    }

    /**
     * Confirmation step for a purchase. Its ok command reaches commandAction and calls sendOrder,
     * and its back command returns to the parent's screens.
     */
    private void showOrderWarning() {
        Form warnForm = new Form(Localization.lookup("order_warn_title"));
        warnForm.append(Localization.lookup("order_warn"));
        warnForm.addCommand(new Command(okLabel, Command.SCREEN, 1));
        warnForm.addCommand(new Command(backLabel, Command.BACK, 2));
        warnForm.setCommandListener(this);
        GameLogic.showScreen(warnForm);
    }

    final void showOrderSent() {
        // Stays empty for a mode other than 1, 2 or 3.
        String text = "";
        switch (mode) {
            case 1:
                text = Localization.lookup("order_sended");
                break;
            case 2:
            case 3:
                text = Localization.lookup("order_sended1");
                break;
        }

        Form msgForm = new Form(Localization.lookup("order_sended_title"));
        msgForm.append(text);
        msgForm.addCommand(new Command(backLabel, Command.BACK, 1));
        msgForm.setCommandListener(this);
        GameLogic.showScreen(msgForm);
    }

    final void showOrderFailed() {
        Form msgForm = new Form(Localization.lookup("order_failed_title"));
        msgForm.append(Localization.lookup("order_failed"));
        msgForm.addCommand(new Command(backLabel, Command.BACK, 1));
        msgForm.setCommandListener(this);
        GameLogic.showScreen(msgForm);
    }

    private void sendOrder() {
        // Runs on a separate thread so the wait loop below does not hold up command handling.
        new Thread() {
            public final void run() {
                Form msgForm = new Form(Localization.lookup("order_progress"));
                // Non-interactive gauge with a maximum of 60, one step per second of waiting.
                Gauge g = new Gauge("", false, 60, 0);
                msgForm.append(g);
                GameLogic.showScreen(msgForm);
                SmsSender sender = new SmsSender(friendName, friendText);
                sender.send();
                int i = 0;
                // i takes the values 1 to 60 inside the body, so the loop waits at most about 60
                // seconds and the gauge reaches 60 when that time runs out.
                while (i++ < 60) {
                    try {
                        // wait needs the thread's own monitor. Nothing shown here notifies it, so
                        // each call serves as a one-second pause.
                        synchronized (this) {
                            wait(1000);
                        }
                    } catch (InterruptedException ie) {
                        break;
                    }
                    g.setValue(i);
                    // Ends early only when the sender is no longer alive and its done flag is set.
                    // A timeout or an interrupt ends the loop instead, and the success flag then
                    // decides the outcome.
                    if (!sender.isAlive() && sender.done)
                        break;
                }
                if (sender.success) {
                    showOrderSent();
                } else {
                    showOrderFailed();
                }
            }
        }.start();
    }

    private static boolean isWirelessAvailable() {
        try {
            // Loading this class shows whether the wireless messaging API is present. Any
            // exception counts as absent.
            Class.forName("javax.wireless.messaging.Message");
            return true;
        } catch (Exception ce) {
            return false;
        }
    }

    public final void commandAction(Command c, Displayable s1) {
        if (c.getLabel() == backLabel) {
            GameLogic.showScreen(parent.screens);
        } else if (c.getLabel() == buyLabel) {
            showOrderWarning();
        } else if (c.getLabel() == okLabel) {
            sendOrder();
        } else if (c.getLabel() == sendLabel) {
            String smstext = "";
            switch (mode) {
                case 2:
                    // Mode 2 takes the text from the application property Friend-Text and falls
                    // back to the localized sms_text when that property is missing.
                    smstext = ((MIDlet) GameLogic.getInstance().midlet)
                            .getAppProperty("Friend-Text");
                    if (smstext == null) {
                        smstext = Localization.lookup("sms_text");
                    }
                    OrderForm.friendText = smstext;
                    break;
                case 3:
                    smstext = messageField.getString();
                    OrderForm.friendText = smstext;
                    break;
            }
            // The recipient is read in both send modes, because friendField belongs to both the
            // friend view and the message view.
            OrderForm.friendName = friendField.getString().trim();
            sendOrder();
        }
    }

}
