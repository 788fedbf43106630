import static org.junit.Assert.*;

import com.mobileap.libchunk.Chunk;
import com.mobileap.libchunk.ChunkQueue;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import org.junit.Test;

/** Online contacts and chat (the Bluetooth chat is in BluetoothTest), the request 22 and the unread marks. */
public class ContactsTest {

    static void send(Socket s, Chunk... chunks) throws IOException {
        ChunkQueue q = new ChunkQueue();
        for (Chunk c : chunks) q.add(c);
        q.writeTo(s.getOutputStream());
    }

    static Chunk find(Chunk[] frame, int id) {
        for (Chunk c : frame) if (c.id == id) return c;
        return null;
    }

    /** Presses a command of the form (by its MainForm field name), as the phone's soft key does. */
    static void press(MainForm form, String name) throws Exception {
        form.commandAction((Command) get(MainForm.class, form, name), form);
    }

    static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Reads BOB's frames up to the next chat message; returns its text (checks the sender). */
    static String chatTo(Socket bob) throws IOException {
        while (true) {
            Chunk[] frame = ChunkQueue.readFrame(bob.getInputStream());
            if (find(frame, 4) != null && find(frame, 4).intValue() == 57) {
                assertEquals("ALICE", find(frame, 8).stringValue());
                return find(frame, 9).stringValue();
            }
        }
    }

    @Test
    public void onlineContactsAndChat() throws Exception {
        GameLogic game = Emu.start();
        int port = GameServer.start(0, null);
        GameServer.users.put("ALICE", "PASSA");
        Socket bob = new Socket("127.0.0.1", port);
        bob.setSoTimeout(10000);
        send(bob, new Chunk(4, 7), new Chunk(8, "BOB"), new Chunk(9, "PASSB"));
        assertEquals(18, ChunkQueue.readFrame(bob.getInputStream())[0].data[0]);

        // log in from the online menu, open the contacts (pending dialog 49)
        GameLogic.setMode(2);
        NetworkConnection.host = "127.0.0.1";
        NetworkConnection.port = "" + port;
        GameLogic.userName = "ALICE";
        GameLogic.password = "PASSA";
        game.showLoginDialog(41);
        MainForm form = GameLogic.currentDialog;
        game.connect(49, false);
        Emu.waitFor(() -> GameServer.online.containsKey("ALICE"), 10000);

        // add a contact: it is saved and the server says it is online
        form.showNewContact();
        MainForm.messageBox.setString("bob");
        press(form, "okCommand");
        Emu.waitFor(() -> ContactStore.findContactIndex("BOB") >= 0
                && ContactStore.getContact(ContactStore.findContactIndex("BOB")).status == 1, 10000);
        int bobIndex = ContactStore.findContactIndex("BOB");
        assertEquals(1, ContactStore.getContact(bobIndex).type);

        // open the chat, write a message and send it
        form.openChatLog(bobIndex);
        assertEquals(47, ScreenManager.currentScreen);
        press(form, "writeCommand");
        assertEquals(48, ScreenManager.currentScreen);
        MainForm.messageBox.setString("hello bob");
        press(form, "sendCommand");
        assertEquals("hello bob", chatTo(bob));
        Emu.waitFor(() -> ScreenManager.currentScreen == 47, 10000);
        ChatEntry sent = (ChatEntry) ContactStore.getChatEntries(bobIndex).lastElement();
        assertTrue(sent.own);
        assertEquals("hello bob", sent.text);

        // pick a template
        press(form, "shablonsCommand");
        assertEquals(51, ScreenManager.currentScreen);
        press(form, "sendCommand");
        assertEquals(Localization.lookup("shablon0"), chatTo(bob));
        Emu.waitFor(() -> ScreenManager.currentScreen == 47, 10000);

        // a message arrives while the list is on screen: unread, blinking until the chat is opened
        ScreenManager.currentScreen = 26;
        byte[] p = ("..ALICE" + "\u043f\u0440\u0438\u0432\u0435\u0442").getBytes(StandardCharsets.UTF_8);
        p[0] = 57;
        p[1] = 5;
        send(bob, new Chunk(4, 20), new Chunk(802, p));
        Emu.waitFor(() -> ContactStore.unreadIds.contains(new Integer(bobIndex)), 10000);
        Emu.waitFor(() -> GameLogic.blinkState, 3000);
        ChatEntry got = (ChatEntry) ContactStore.getChatEntries(bobIndex).lastElement();
        assertFalse(got.own);
        assertEquals("\u043f\u0440\u0438\u0432\u0435\u0442", got.text);
        form.openChatLog(bobIndex);
        assertTrue(ContactStore.unreadIds.isEmpty());
        assertNull(get(GameLogic.class, null, "blinkTask"));

        // save a contact met in a game; it is there after a restart, BOB too
        ContactStore.addContact("CARL", (byte) 0);
        int carl = ContactStore.findContactIndex("CARL");
        form.openChatLog(carl);
        press(form, "saveCommand");
        assertEquals(1, ContactStore.getContact(carl).type);
        Vector before = ContactStore.contacts;
        ContactStore.contacts = new Vector();
        new ContactStore(game);
        assertTrue(ContactStore.findContactIndex("CARL") >= 0);
        assertTrue(ContactStore.findContactIndex("BOB") >= 0);
        ContactStore.contacts = before;

        // clear a chat
        form.openChatLog(bobIndex);
        press(form, "cleanCommand");
        assertTrue(ContactStore.getChatEntries(bobIndex).isEmpty());
        bob.close();
    }

    @Test
    public void requestReadBackInTheServersForm() throws Exception {
        Emu.start();
        ContactStore.addContact("DAN", (byte) 0);
        ContactStore.addContact("EVE", (byte) 0);
        byte[] request = ContactStore.serializeContacts();
        assertEquals(22, request[0]);
        assertEquals(ContactStore.contacts.size(), request[1]);
        synchronized (GameServer.lock) {
            GameServer.online.put("DAN", null);
            GameServer.online.put("EVE", null);
            GameServer.tables.put("EVE", null);
            ContactStore.load(GameServer.contacts(request));
            GameServer.online.remove("DAN");
            GameServer.online.remove("EVE");
            GameServer.tables.remove("EVE");
        }
        assertEquals(1, ContactStore.getContact(ContactStore.findContactIndex("DAN")).status);
        assertEquals(2, ContactStore.getContact(ContactStore.findContactIndex("EVE")).status);
        ContactStore.load(new byte[] { 22, 1, 3, 'F', 'O', 'X', 1 }); // an unknown name: met, online
        assertEquals(0, ContactStore.getContact(ContactStore.findContactIndex("FOX")).type);
        assertEquals(1, ContactStore.getContact(ContactStore.findContactIndex("FOX")).status);
    }

    @Test
    public void unreadBookkeeping() throws Exception {
        GameLogic game = Emu.start();
        GameLogic.currentDialog = new MainForm(game, 41, "");
        ContactStore.storeMessage("GUS", "GUS", true, false, "one");
        ContactStore.storeMessage("GUS", "GUS", true, false, "two");
        ContactStore.storeMessage("HAL", "HAL", false, false, "read");
        int gus = ContactStore.findContactIndex("GUS");
        assertEquals(1, ContactStore.unreadIds.size());
        assertEquals(new Integer(gus), ContactStore.unreadIds.elementAt(0));
        assertEquals(0, ContactStore.getContact(gus).type);
        GameLogic.startBlinkTimer();
        GameLogic.stopBlinkTimer(); // an unread chat keeps it blinking
        assertNotNull(get(GameLogic.class, null, "blinkTask"));
        GameLogic.currentDialog.openChatLog(gus);
        assertTrue(ContactStore.unreadIds.isEmpty());
        assertNull(get(GameLogic.class, null, "blinkTask"));
        assertEquals(2, ContactStore.getChatEntries(gus).size());
        assertTrue(ContactStore.isOpen(gus));

        // more messages and turns: the timers keep to one thread
        java.util.function.LongSupplier timers = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
        long before = timers.getAsLong();
        for (int i = 0; i < 2; i++) {
            GameLogic.startBlinkTimer();
            game.startTimeoutTimer();
        }
        GameLogic.stopTimeoutTimer();
        assertTrue(timers.getAsLong() <= before + 1);
    }
}
