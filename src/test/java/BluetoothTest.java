import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;
import com.mobileap.libchunk.Chunk;
import com.mobileap.libchunk.ChunkQueue;
import com.mobileap.utils.Card;
import com.mobileap.utils.Utils;

/** A Bluetooth game: GameMIDlet hosts; the test's phones join over BlueCove's emulated radio in this JVM. */
public class BluetoothTest {
    static Object hostDevice;

    /** A joining phone on a device of its own: what reaches it lands in got (packets; chat as "name: text"). */
    static class Phone extends Thread {
        final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        String url;
        StreamConnection link;
        InputStream in;
        OutputStream out;

        Phone(String name, String url) throws Exception {
            this.url = url;
            start();
            assertEquals("open", got.poll(20, TimeUnit.SECONDS));
            if (name == null) {
                return; // a phone that says nothing
            }
            byte[] p = new byte[2 + name.length()];
            p[0] = 11;
            p[1] = (byte) name.length();
            System.arraycopy(name.getBytes(), 0, p, 2, name.length());
            send(new Chunk(802, p));
        }

        public void run() {
            try {
                EmulatorTestsHelper.useThreadLocalEmulator();
                if (url == null) {
                    url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
                            new UUID(GameSession.SERVICE, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                }
                link = (StreamConnection) MicroeditionConnector.open(url);
                in = link.openInputStream();
                out = link.openOutputStream();
                got.add("open");
                while (true) {
                    Chunk[] frame = ChunkQueue.readFrame(in);
                    if (frame[0].id == 802) {
                        got.add(frame[0].data);
                    } else {
                        got.add(frame[1].stringValue() + ": " + frame[2].stringValue());
                    }
                }
            } catch (Exception e) {
                got.add("closed");
            }
        }

        void send(Chunk... chunks) throws Exception {
            ChunkQueue frame = new ChunkQueue();
            for (Chunk c : chunks) {
                frame.add(c);
            }
            frame.writeTo(out);
        }

        void move(int seat, int code) throws Exception {
            send(new Chunk(802, new byte[] {7, (byte) seat, (byte) code}));
        }

        /** The next packet of that kind (others are skipped). */
        byte[] packet(int kind) throws Exception {
            while (true) {
                Object o = got.poll(20, TimeUnit.SECONDS);
                assertNotNull("no packet " + kind, o);
                if (o instanceof byte[] && ((byte[]) o)[0] == kind) {
                    return (byte[]) o;
                }
            }
        }

        String chat() throws Exception {
            while (true) {
                Object o = got.poll(20, TimeUnit.SECONDS);
                assertNotNull("no chat", o);
                if (o instanceof String) {
                    return (String) o;
                }
            }
        }

        void leave() throws Exception {
            out.close();
            in.close();
            link.close();
        }
    }

    static int code(Card c) {
        return (c.r & 15) | (c.s & 3) << 4;
    }

    static ChatEntry lastChat() {
        return ContactStore.chatLog.isEmpty() ? new ChatEntry(true, "", -1) : (ChatEntry) ContactStore.chatLog.lastElement();
    }

    /** A command of the host's chat, as the player chooses it: okCommand is the chat's Back. */
    static void chatCommand(String name, Displayable d) throws Exception {
        Field command = MainForm.class.getDeclaredField(name);
        command.setAccessible(true);
        GameLogic.currentDialog.commandAction((Command) command.get(GameLogic.currentDialog), d);
    }

    /** Ann's move arrives while the host writes in the chat: the message is sent, and the chat's Back shows the table again. */
    static void moveWhileChatOpen(GameLogic game, Phone ann, Card answer) throws Exception {
        Emu.key(-6); // the table's menu: Continue, Save game, Chat, To menu
        Emu.key(game.screens.getKeyCode(Canvas.DOWN));
        Emu.key(game.screens.getKeyCode(Canvas.DOWN));
        Emu.key(-6);
        assertEquals(47, ScreenManager.currentScreen);
        chatCommand("writeCommand", GameLogic.currentDialog);
        // the move comes once the write box is shown: a card that arrives over the table waits there for its frames
        Emu.waitFor(() -> GameLogic.getDisplay().getCurrent() == MainForm.messageBox, 10000);
        ann.move(1, code(answer));
        Emu.waitFor(() -> DurakGame.getDefendedCards().contains(answer) && DurakGame.currentPlayer == 0, 10000);
        MainForm.messageBox.setString("hi");
        chatCommand("sendCommand", MainForm.messageBox);
        assertEquals("Host: hi", ann.chat());
        chatCommand("okCommand", GameLogic.currentDialog);
        Emu.waitFor(() -> GameLogic.getDisplay().getCurrent() == game.screens, 10000);
    }

    @Test
    public void hostJoinPlayChatLeave() throws Exception {
        // one emulated device for the game (every thread without one of its own), one per test phone
        EmulatorTestsHelper.startInProcessServer();
        Thread t = new Thread(() -> {
            try {
                EmulatorTestsHelper.useThreadLocalEmulator();
                hostDevice = BlueCoveImpl.getThreadBluetoothStackID();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(hostDevice);
        GameLogic game = Emu.start();

        // the game hosts; two phones join and their names reach the host's seats
        GameLogic.nickname = "Host";
        GameLogic.subMode = 0;
        game.resetSession();
        game.hostGame();
        assertEquals(1, GameSession.role);
        Phone ann = new Phone("Ann", null);
        Emu.waitFor(() -> "Ann".equals(GameSession.seatNames[1]), 10000);
        // a phone that leaves before its name arrives takes no seat
        new Phone(null, ann.url).leave();
        // BlueCove's selectService searches only the first device it finds: Bob takes the host's address from Ann
        Phone bob = new Phone("Bob", ann.url);
        Emu.waitFor(() -> GameSession.clients.size() == 2 && "Bob".equals(GameSession.seatNames[2]), 10000);
        assertEquals("Host", GameSession.seatNames[0]);
        assertEquals("Ann", DurakGame.players[1].name);

        // chat: a phone's message reaches the host's chat log and the other phone; the host's reaches both
        ann.send(new Chunk(4, 57), new Chunk(8, "Ann"), new Chunk(9, "hi all"));
        assertEquals("Ann: hi all", bob.chat());
        Emu.waitFor(() -> "hi all".equals(lastChat().text), 10000);
        assertFalse(lastChat().own);
        assertEquals("Ann", ContactStore.getContact(lastChat().contact).name);
        ContactStore.outText = "hello";
        GameLogic.contactStore.sendMessage();
        assertEquals("Host: hello", ann.chat());
        assertEquals("Host: hello", bob.chat());
        assertTrue(lastChat().own);

        // the host passes on only moves of cards in that seat's hand (none before the round) and the end of a turn
        ann.move(1, code(Card.card(0, 6)));
        ann.move(1, 15);
        assertArrayEquals(new byte[] {7, 1, 15}, bob.packet(7));

        // Bob leaves before the round: the host drops him and tells Ann
        bob.leave();
        assertEquals("Bob", new String(ann.packet(23), 2, 3));
        Emu.waitFor(() -> GameSession.clients.size() == 1, 10000);
        assertEquals("", GameSession.seatNames[2]);

        // the host starts the round, dealt so that the host holds the lowest trump: Ann gets her view, her own cards only
        Field random = Utils.class.getDeclaredField("random");
        random.setAccessible(true);
        ((Random) random.get(null)).setSeed(1);
        game.startBluetoothGame();
        byte[] view = ann.packet(1);
        assertEquals(2, (view[1] & 3) + 1);
        int hostCards = view[2];
        for (int i = 0; i < hostCards; i++) {
            assertEquals(0x60, view[3 + i]);
        }
        int at = 3 + hostCards + 1 + ((view[3 + hostCards] & 112) >> 4) + 1 + 4;
        assertEquals(DurakGame.players[1].cards.size(), view[at]);
        for (int i = 0; i < view[at]; i++) {
            Card c = (Card) DurakGame.players[1].cards.elementAt(i);
            assertEquals(c.s | c.r << 4, view[at + 1 + i] & 255);
        }

        // the host plays a card, Ann beats it while the host's chat is open; each side sees the other's move
        assertEquals(0, DurakGame.currentPlayer);
        Card card = (Card) DurakGame.players[0].cards.elementAt(0);
        game.playCard(0);
        assertArrayEquals(new byte[] {7, 0, (byte) code(card)}, ann.packet(7));
        Emu.waitFor(() -> DurakGame.getAttackCards().contains(card) && DurakGame.currentPlayer == 1, 10000);
        GameStorage.saveGame(1, 1);
        int beat = 0;
        while (!DurakGame.canPlay(1, beat)) {
            beat++;
        }
        Card answer = (Card) DurakGame.players[1].cards.elementAt(beat);
        moveWhileChatOpen(game, ann, answer);

        // the host passes: the round ends and Ann gets the card she draws
        game.sendEndTurn();
        assertArrayEquals(new byte[] {7, 0, 15}, ann.packet(7));
        byte[] drawn = ann.packet(5);
        assertEquals(1, drawn.length - 1);
        Emu.waitFor(() -> DurakGame.players[1].cards.size() == 6, 10000);
        for (int i = 1; i < drawn.length; i++) {
            boolean inHand = false;
            for (Object h : DurakGame.players[1].cards) {
                inHand |= (((Card) h).s | ((Card) h).r << 4) == (drawn[i] & 255);
            }
            assertTrue(inHand);
        }

        // Ann leaves: no phone remains, the host goes back to the Bluetooth menu
        ann.leave();
        Emu.waitFor(() -> GameSession.clients.isEmpty() && ScreenManager.currentScreen == 18, 10000);

        // a saved game loaded into the lobby: its chat goes back to the lobby, not to the table
        Emu.key(game.screens.getKeyCode(Canvas.UP));
        Emu.key(-6); // lobby: Start, Chat, Back
        Emu.key(game.screens.getKeyCode(Canvas.UP));
        Emu.key(game.screens.getKeyCode(Canvas.UP));
        Emu.key(-6); // Host, Join, Load game, Back
        Emu.key(-6); // slot 1
        Emu.waitFor(() -> GameLogic.mode == 1 && DurakGame.cardCount(DurakGame.localPlayer) > 0, 10000);
        Emu.key(game.screens.getKeyCode(Canvas.DOWN));
        Emu.key(-6); // Chat
        assertEquals(47, ScreenManager.currentScreen);
        chatCommand("okCommand", GameLogic.currentDialog);
        Emu.waitFor(() -> ScreenManager.currentScreen != 47, 10000);
        assertEquals(18, ScreenManager.currentScreen);
    }
}
