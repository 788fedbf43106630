import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** An SMS sending thread. */
public final class SmsSender extends Thread {
    /** The URL of the message. */
    private final String url;
    /** The text of the message. */
    private final String text;
    
    /** Whether the sending is done. */
    boolean done = false;
    /** Whether the sending is successful. */
    boolean success = false;
    
    /**
     * Construct a sender.
     * @param to the recipient number
     * @param text the message text
     */
    public SmsSender(String to, String text) {
        this.url = "sms://" + to;
        this.text = text;
    }
    /** Start this thread. */
    public void send() {
        start();
    }
    /** Do the actual sending asynchronously. */
    public void run() {
        boolean ok = true;
        MessageConnection conn = null;
        try {
            conn = (MessageConnection)Connector.open(url);
            TextMessage tm = (TextMessage)conn.newMessage("text");
            tm.setAddress(url);
            tm.setPayloadText(text);
            conn.send(tm);
        } catch (Throwable t) {
            ok = false;
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException t) {
                ; // ignored
            }
        }
        success = ok;
        done = true;
    }
}
