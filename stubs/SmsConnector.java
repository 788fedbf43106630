// Stands in for the phone's SMS sending (the "sms" scheme of javax.microedition.io.Connector, JSR 120).
// Start MicroEmulator with --impl SmsConnector. Each sent message is appended as one line
// "number<TAB>text" to the file named by the system property sms.log (default: sms.log).
// A message to an empty number fails with an IOException, as on a phone. It grants nothing.
import java.io.*;
import java.util.Date;
import java.util.Map;
import javax.microedition.io.Connection;
import javax.wireless.messaging.*;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

public class SmsConnector implements ImplementationInitialization, ConnectorDelegate {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name) {
        return new Sms();
    }

    public Connection open(String name, int mode) {
        return open(name);
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return open(name);
    }

    public DataInputStream openDataInputStream(String name) throws IOException {
        throw new IOException("sms has no streams");
    }

    public DataOutputStream openDataOutputStream(String name) throws IOException {
        throw new IOException("sms has no streams");
    }

    public InputStream openInputStream(String name) throws IOException {
        throw new IOException("sms has no streams");
    }

    public OutputStream openOutputStream(String name) throws IOException {
        throw new IOException("sms has no streams");
    }

    static class Sms implements MessageConnection, TextMessage {
        String address, text;

        public Message newMessage(String type) {
            // Returns the connection itself, so every message made from one connection shares its
            // address and text. A JSR 120 connection creates a separate message object for each
            // call.
            return this;
        }

        public Message newMessage(String type, String address) {
            this.address = address;
            return this;
        }

        public void send(Message message) throws IOException {
            String number = address == null ? "" : address.substring(address.indexOf("//") + 2).trim();
            if (number.length() == 0) {
                throw new IOException("no number");
            }
            Writer log = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.log", "sms.log"), true), "UTF-8");
            log.write(number + "\t" + text.replace("\n", "\\n") + "\n");
            log.close();
        }

        /**
         * Always 1 here, where a JSR 120 connection counts the segments that the payload needs.
         */
        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() throws IOException {
            throw new IOException("receiving is not supported");
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
