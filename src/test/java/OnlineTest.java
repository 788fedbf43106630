/*
 * Plays the online game end to end against an in-process GameServer, with the emulated game as the
 * first player and Raw as the second. The tests run in name order and build on each other: t1
 * registers and logs in ANNA, t2 finishes a game whose table t4 reads back, and t6 relies on the
 * kept login. up starts the server, boots the emulator and points the network settings at the
 * server; the tests then call GameLogic and the forms directly and poll with waitFor, which also
 * paints frames.
 */
import static org.junit.Assert.*;

import com.mobileap.libchunk.Chunk;
import com.mobileap.libchunk.ChunkQueue;
import com.mobileap.utils.Card;
import java.io.*;
import java.net.Socket;
import java.util.*;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** The online game against the GameServer stand-in; the test plays the second player through a raw socket. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static GameLogic game;
    static Image frame;
    /**
     * A new random password each run, used for ANNA's account in t1.
     */
    static String pass = com.mobileap.utils.LoginUtils.generatePassword();

    /** The second player: a socket speaking chunk frames. */
    static class Raw {
        Socket s;
        /**
         * Filled by the reader thread and emptied by packet, so both threads touch it.
         */
        List<byte[]> got = Collections.synchronizedList(new ArrayList<>());

        Raw(String name) throws Exception {
            s = new Socket("127.0.0.1", Integer.parseInt(NetworkConnection.port));
            // Reads frames until the socket fails and keeps the data of every chunk with id 802;
            // the IOException ends the thread quietly.
            new Thread(() -> {
                try {
                    while (true) {
                        for (Chunk c : ChunkQueue.readFrame(s.getInputStream())) if (c.id == 802) got.add(c.data);
                    }
                } catch (IOException e) {
                }
            }).start();
            // The constructor returns only once a packet of type 18 has arrived.
            send(new Chunk(4, 7), new Chunk(8, name), new Chunk(9, "PW"), new Chunk(35, "1.0.0"));
            packet(18);
        }

        void send(Chunk... chunks) throws IOException {
            // A new queue per call, so each call sends exactly one frame (an int count, then the
            // chunks) in a single socket write.
            ChunkQueue q = new ChunkQueue();
            for (Chunk c : chunks) q.add(c);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            q.writeTo(b);
            s.getOutputStream().write(b.toByteArray());
        }

        void data(int... p) throws IOException {
            byte[] b = new byte[p.length];
            // Each int is cast to a byte, so values above 127 wrap, e.g. 200 becomes -56.
            for (int i = 0; i < p.length; i++) b[i] = (byte) p[i];
            send(new Chunk(4, 816), new Chunk(802, b));
        }

        byte[] packet(int type) throws Exception {
            // A one-element array, since the lambda cannot assign a local.
            byte[][] found = new byte[1][];
            waitFor(() -> {
                synchronized (got) {
                    // If several packets match, the last one is taken and only it is removed, by
                    // identity; earlier matches stay in got.
                    for (byte[] p : got) if (p[0] == type) found[0] = p;
                    got.removeIf(p -> p == found[0]);
                }
                return found[0] != null;
            });
            return found[0];
        }
    }

    @BeforeClass
    public static void up() throws Exception {
        // The server runs first, and the port it returns is typed into the settings form below.
        int port = GameServer.start(0, null);
        game = Emu.start();
        // An off-screen image the size of the emulated screen, used only as a target for painting
        // in waitFor.
        frame = Image.createImage(240, 320);
        game.showNetSettings(); // form 44: the server's address
        MainForm.serverField.setString("127.0.0.1");
        MainForm.portField.setString("" + port);
        ok();
        // Raw opens its socket on NetworkConnection.port, so the tests must not start before the
        // new settings take effect.
        waitFor(() -> NetworkConnection.port.equals("" + port));
    }

    /**
     * Unlike Emu.waitFor, allows 60 seconds and polls every 5 ms.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out on screen " + ScreenManager.currentScreen, System.currentTimeMillis() < end);
            game.screens.paint(frame.getGraphics()); // a moving card goes one step a frame
            Thread.sleep(5);
        }
    }

    /** The OK command of the form on screen. */
    static void ok() throws Exception {
        // okCommand is private, so reflection fetches it from the current dialog, and
        // commandAction is called as if the user chose it.
        java.lang.reflect.Field f = MainForm.class.getDeclaredField("okCommand");
        f.setAccessible(true);
        GameLogic.currentDialog.commandAction((Command) f.get(GameLogic.currentDialog), GameLogic.currentDialog);
    }

    static void loginForm(int id, String name, String password) throws Exception {
        game.showLoginDialog(id);
        MainForm.loginName.setString(name);
        MainForm.passwordField.setString(password);
        ok();
    }

    static BaseConnection link() {
        return (BaseConnection) game.connection;
    }

    @Test
    public void t1Account() throws Exception {
        loginForm(53, "anna", pass); // register
        waitFor(() -> !GameLogic.registering && GameServer.users.containsKey("ANNA"));
        // The name was typed as anna but is expected to be stored and shown as ANNA.
        assertEquals(pass, GameServer.users.get("ANNA"));
        assertEquals("ANNA", GameLogic.userName);

        loginForm(41, "ANNA", "WRONG1"); // a wrong password: the login form again
        MainForm old = GameLogic.currentDialog;
        // The rejection shows as a new dialog that is both current and displayed; link state is
        // expected to be 0 here and 1 after the right password.
        waitFor(() -> GameLogic.currentDialog != old && GameLogic.getDisplay().getCurrent() == GameLogic.currentDialog);
        assertEquals(41, ScreenManager.currentScreen);
        assertEquals(0, link().state);

        loginForm(41, "ANNA", pass);
        waitFor(() -> GameServer.online.containsKey("ANNA"));
        assertEquals(1, link().state);
    }

    @Test
    public void t2GamePlayedToItsEnd() throws Exception {
        Raw boris = new Raw("BORIS");
        GameLogic.setMode(2);
        game.connect(105, false); // the room
        waitFor(() -> ScreenManager.currentScreen == 34);
        game.startNextGame(); // play
        waitFor(() -> "ANNA".equals(GameServer.waiting));
        boris.data(9);
        waitFor(() -> GameServer.tables.containsKey("ANNA"));
        GameServer.Table t = GameServer.tables.get("ANNA");
        waitFor(() -> ScreenManager.currentScreen == 64);
        // Screen 64 needs a key before the table shows.
        Emu.key(-6);
        waitFor(() -> ScreenManager.displayState == 5 && DurakGame.deck.size() == 24);
        assertEquals(0, DurakGame.localPlayer);
        assertEquals("BORIS", DurakGame.getPlayerName(1));
        // One move per pass: the seat to move is read from the server, both sides must agree
        // before anyone moves, and the pass ends once the server counts a move or sets durak; -2
        // means the game is still on.
        while (t.durak == -2) {
            int moves = t.moves, seat = t.current;
            waitFor(() -> synced(t, seat)); // the opponent moves once the game shows the table
            if (seat == 1) {
                int b = 15;
                synchronized (GameServer.lock) {
                    // The last playable card in BORIS's hand wins, sent with its nibbles swapped,
                    // e.g. server card 0x23 goes out as 0x32; b stays 15 if none is playable.
                    for (int c : t.hands.get(1)) if (t.canPlay(1, c)) b = c >> 4 | (c & 15) << 4;
                }
                boris.data(7, 1, b);
            } else {
                // The game plays its first playable card by index, or ends the turn when none can
                // be played.
                int i = 0;
                while (i < DurakGame.cardCount(0) && !DurakGame.canPlay(0, i)) i++;
                if (i < DurakGame.cardCount(0)) game.playCard(i);
                else game.sendEndTurn();
            }
            waitFor(() -> t.moves != moves || t.durak != -2);
        }
        waitFor(() -> ScreenManager.currentScreen == 6);
        // Each player but the durak gets one point: with durak 1, player 0 has 1 and player 1 has
        // 0; a negative durak gives both 0.
        for (int p = 0; p < 2; p++) assertEquals(t.durak >= 0 && t.durak != p ? 1 : 0, DurakGame.players[p].points);
        assertTrue(GameServer.finished.contains(t));
        Emu.key(-6);
        // BORIS sends the same leave frame that VERA sends in t3.
        boris.send(new Chunk(4, 815));
    }

    /** The game shows the server's table with seat to move. */
    static boolean synced(GameServer.Table t, int seat) {
        // Game lock first, then server lock, so neither side changes during the compare; server
        // cards are s | r << 4, e.g. suit 2, rank 11 gives 178.
        synchronized (game.gameState.lock) {
            synchronized (GameServer.lock) {
                Set<Integer> hand = new HashSet<>(); // the game's own cards: dealt and drawn (packet 5) as on the server
                for (Object o : DurakGame.players[0].cards) hand.add(((Card) o).s | ((Card) o).r << 4);
                return DurakGame.currentPlayer == seat && hand.equals(new HashSet<>(t.hands.get(0)))
                        && DurakGame.getAttackCards().size() == t.attack.size()
                        && DurakGame.getDefendedCards().size() == t.defended.size() && DurakGame.deck.size() == t.deck.size()
                        && DurakGame.cardCount(0) == t.hands.get(0).size() && DurakGame.cardCount(1) == t.hands.get(1).size();
            }
        }
    }

    @Test
    public void t3PrivateGame() throws Exception {
        game.showPrivateOpenDialog(); // form 45: open a private game
        MainForm.gamePassField.setString("GAMEPW");
        ok();
        waitFor(() -> GameServer.privateTables.containsKey("ANNA"));
        Raw vera = new Raw("VERA");
        vera.send(new Chunk(4, 817), new Chunk(817, 46), new Chunk(9, "ANNA"), new Chunk(803, "OTHER"));
        byte[] status = vera.packet(17); // no such table
        // The code is two bytes, low first: bytes 158 and 1 give 158 | 256 = 414.
        assertEquals(414, status[1] & 255 | status[2] << 8);
        vera.send(new Chunk(4, 817), new Chunk(817, 46), new Chunk(9, "ANNA"), new Chunk(803, "GAMEPW"));
        assertEquals(6, vera.packet(1)[2]); // VERA's view (her seat 1 first): 6 cards at seat 0
        // Either screen 64 shows and needs a key, or the table is already on screen.
        waitFor(() -> ScreenManager.currentScreen == 64 || ScreenManager.displayState == 5);
        if (ScreenManager.currentScreen == 64) Emu.key(-6);
        waitFor(() -> ScreenManager.displayState == 5 && DurakGame.deck.size() == 24);
        assertEquals(0, DurakGame.localPlayer);
        assertEquals("VERA", DurakGame.getPlayerName(1));
        vera.send(new Chunk(4, 815)); // VERA leaves: the game shows it
        waitFor(() -> ScreenManager.currentScreen == 19);
        assertNull(GameServer.tables.get("ANNA"));
    }

    @Test
    public void t4Lists() throws Exception {
        game.connect(38, false); // list 15: the players
        waitFor(() -> ScreenManager.currentScreen == 24);
        Map<String, DurakGame.SavedRecord> records = new HashMap<>();
        for (DurakGame.SavedRecord r : DurakGame.savedRecords) records.put(r.name, r);
        assertEquals(records.keySet(), new HashSet<>(Arrays.asList("ANNA", "BORIS")));
        assertEquals(GameServer.wins("ANNA"), records.get("ANNA").score);
        // recordId must be set before connect(52), which lists that player's games.
        GameLogic.recordId = records.get("BORIS").id;
        game.connect(52, false); // list 20: the games of BORIS
        waitFor(() -> ScreenManager.currentScreen == 55);
        GameServer.Table t = GameServer.finished.get(0);
        assertEquals(1, DurakGame.savedRecords.length);
        // The record's seed holds the table id; values are the reverse of t2's points, 1 for the
        // durak and 0 for the other player.
        assertEquals(t.id, DurakGame.savedRecords[0].seed);
        for (int p = 0; p < 2; p++) {
            assertEquals(t.names[p], DurakGame.savedRecords[0].names[p]);
            assertEquals(t.durak == p ? 1 : 0, DurakGame.savedRecords[0].values[p]);
        }
    }

    @Test
    public void t5ChunksReadBackAsWritten() throws Exception {
        // Two frames go into one stream: three chunks, then an empty frame, since clear drops the
        // chunk added after writeTo emptied the queue.
        ChunkQueue q = new ChunkQueue();
        q.add(new Chunk(4, -816));
        q.add(new Chunk(8, "Дурак"));
        q.add(new Chunk(802, new byte[] { 7, 1, -1 }));
        assertEquals(3, q.size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        q.writeTo(out);
        assertEquals(0, q.size());
        q.add(new Chunk(9, "x"));
        q.clear();
        q.writeTo(out); // an empty frame
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        // Each readFrame reads exactly one frame, so the second call returns the empty one.
        Chunk[] f = ChunkQueue.readFrame(in);
        assertEquals(-816, f[0].intValue());
        assertEquals("Дурак", f[1].stringValue());
        assertArrayEquals(new byte[] { 7, 1, -1 }, f[2].data);
        assertEquals(802, f[2].id);
        assertEquals(0, ChunkQueue.readFrame(in).length);
    }

    static void status(int code) {
        // Packet 17 with the code low byte first, e.g. 427 gives bytes 171 and 1, followed by two
        // zero bytes.
        game.onDataReceived(new byte[] { 17, (byte) code, (byte) (code >> 8), 0, 0 });
    }

    @Test
    public void t6StatusCodes() throws Exception {
        // The flag is set directly instead of going through the register form.
        GameLogic.registering = true; // registering: 427 (taken) and 428 (free) show the register form
        for (int code : new int[] { 427, 428 }) {
            status(code);
            assertEquals(53, ScreenManager.currentScreen);
            assertEquals(0, link().state);
        }
        GameLogic.registering = false;
        status(413); // a wrong password: the login form
        assertEquals(41, ScreenManager.currentScreen);
        // Screen 11 is set first, so the switch to 34 shows that the code was handled.
        game.screens.setScreen(11);
        status(414); // no opponent
        assertEquals(34, ScreenManager.currentScreen);

        game.screens.setScreen(11);
        status(412); // logged in elsewhere: logs in again, then the room
        waitFor(() -> link().state == 1 && ScreenManager.currentScreen == 34);

        // The entry from before the reconnect; a different object afterwards marks the new login.
        Object before = GameServer.online.get("ANNA");
        link().disconnect(); // NetworkConnection.reconnect: ReconnectThread logs in again with the kept login
        ((NetworkConnection) game.connection).reconnect();
        waitFor(() -> link().state == 1 && GameServer.online.get("ANNA") != null && GameServer.online.get("ANNA") != before);

        GameServer.version = "9.0"; // the client's 1.0.0 is older: 419 with an upgrade URL
        game.screens.setScreen(11);
        game.connect(105, false);
        waitFor(() -> GameLogic.upgradeUrl != null && ScreenManager.currentScreen == 34);
        GameServer.version = null;
    }
}
