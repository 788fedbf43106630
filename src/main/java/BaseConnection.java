import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import com.mobileap.libchunk.Chunk;
import com.mobileap.libchunk.ChunkQueue;

/**
 * The base of both links: the game server (NetworkConnection, type 2) and a
 * Bluetooth phone (StreamTransport, type 1). Both speak frames of chunks.
 */
public abstract class BaseConnection implements NetworkLink, Runnable {

    protected GameLogic game;
    protected StreamConnection streamConnection;
    // 0 off, 1 connected, 3 kept by disconnect
    protected int state;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    // StreamTransport's receiver thread
    protected Thread worker;
    protected boolean stopRequested;
    protected int linkType;
    // the name of the player at the other end (packet 11)
    public String peerName = "";

    // chunks waiting for the sender thread
    protected static ChunkQueue outQueue = new ChunkQueue();
    protected static Thread senderThread;
    protected static String authUser = "";
    protected static String authPassword = "";
    protected static String loginName = "";
    protected static String loginPassword = "";
    protected static boolean connectPending;
    protected static long seed;
    protected static long sessionStart;

    public BaseConnection(GameLogic game) {
        this.game = game;
        // Only created here; GameSession starts it once the link is set up. getType runs before
        // the subclass constructor body, so it must not read subclass fields.
        worker = new Thread(this);
        linkType = getType();
    }

    protected final void openStreams() throws IOException {
        inputStream = streamConnection.openInputStream();
        outputStream = streamConnection.openOutputStream();
    }

    protected void onConnected() {
        state = 1;
        // Static: the start of the latest session on any link.
        sessionStart = System.currentTimeMillis();
    }

    // a joining phone tells the host its name
    protected void startSession() {
        // Only a phone joining over Bluetooth announces itself; the host reads this packet 11 as
        // the phone's first frame.
        if (linkType == 1) {
            sendFrame(new Chunk[] { new Chunk(802, namePacket(11, GameLogic.nickname)) });
        }
    }

    // a packet [event, length, name bytes]: 11 a player joined, 23 a player left
    private static byte[] namePacket(int event, String name) {
        // Each char keeps only its low 8 bits, and the length byte holds name.length() as a byte.
        // Example: "Ann" with event 11 gives [11, 3, 'A', 'n', 'n'].
        byte[] p = new byte[2 + name.length()];
        p[0] = (byte) event;
        p[1] = (byte) name.length();
        for (int i = 0; i < name.length(); i++) {
            p[2 + i] = (byte) name.charAt(i);
        }
        return p;
    }

    protected void onConnectionLost() {
        if (linkType == 1) {
            // A Bluetooth peer leaving is reported to the game as packet 23 with the name it sent
            // in packet 11. The link is closed first.
            disconnect();
            game.onDataReceived(namePacket(23, peerName));
            return;
        }
        if (Thread.currentThread() == senderThread) {
            // disconnect joins the sender thread: not itself
            senderThread = null;
        }
        disconnect();
        LoadingBar.cancel();
        // The error screen is not shown during a Bluetooth game (mode 1).
        if (GameLogic.mode != 1) {
            game.screens.setScreen(19);
        }
    }

    // the pending dialog 85: ask the server for the game again
    protected void resumeSession() {
        NetworkConnection.dataMode = true;
        send(new byte[] { 9 });
    }

    protected String getClientId() {
        return String.valueOf(System.getProperty("microedition.platform"));
    }

    public int sendRequest(String key, long value, String extra) {
        return 0;
    }

    // the receiver: each frame from the other end goes to the game
    public void run() {
        try {
            // The loop also ends on any read error, and disconnect ends it by moving state away
            // from 1.
            while (state == 1 && !stopRequested) {
                Chunk[] frame = ChunkQueue.readFrame(inputStream);
                boolean chat = false;
                String sender = "";
                String text = "";
                for (int i = 0; i < frame.length; i++) {
                    switch (frame[i].id) {
                    case 802:
                        byte[] p = frame[i].data;
                        // The name is decoded with the platform's default charset, from byte 2 for
                        // p[1] bytes.
                        if (p[0] == 11) {
                            peerName = new String(p, 2, p[1]);
                        }
                        game.onDataReceived(p);
                        break;
                    case 4:
                        // Chunk 4 holding 57 marks the frame as chat. The order of chunks 8 and 9
                        // does not matter, because the chat goes to the game only after the whole
                        // frame is read.
                        chat = frame[i].intValue() == 57;
                        break;
                    case 8:
                        sender = frame[i].stringValue();
                        break;
                    case 9:
                        text = frame[i].stringValue();
                        break;
                    case 35:
                        GameLogic.upgradeUrl = frame[i].stringValue();
                        break;
                    }
                }
                if (chat) {
                    game.onRoomEvent(sender, sender, text);
                }
            }
        } catch (Exception e) {
            // Only a link that is still connected reports the loss. A link that disconnect already
            // closed ends quietly.
            if (state == 1) {
                onConnectionLost();
            }
        }
    }

    // writes one frame on this link
    public synchronized void sendFrame(Chunk[] chunks) {
        // A new queue per call. The method is synchronized, so frames from different threads never
        // interleave on the stream.
        ChunkQueue frame = new ChunkQueue();
        for (int i = 0; i < chunks.length; i++) {
            frame.add(chunks[i]);
        }
        try {
            frame.writeTo(outputStream);
        } catch (IOException e) {
            // the receiver notices a lost link
        }
    }

    // an online game packet to the server
    public static void send(byte[] p) {
        ((NetworkConnection) GameLogic.getInstance().connection).sendData(p);
    }

    // writes the queued chunks now when connected, else the sender thread does
    public static void sendQueued() {
        BaseConnection c = (BaseConnection) GameLogic.getInstance().connection;
        // When not connected, the chunks stay in outQueue for the sender thread.
        if (c.state == 1) {
            try {
                outQueue.writeTo(c.outputStream);
            } catch (IOException e) {
                // the receiver notices a lost link
            }
        }
    }

    // a command the server ignores, to keep the link alive
    public static void sendPing() {
        // Only queued. It goes out with the next sendQueued or by the sender thread.
        outQueue.add(new Chunk(4, 0));
    }

    // a Bluetooth host sends the client chosen by GameSession.setSeat the cards it drew
    public static void notifyTaken(byte[] p) {
        GameSession.sendToSeat(p);
    }

    public static void setDefaultName(String name) {
        loginName = name;
    }

    public static void setNickname(String name) {
        GameLogic.setNickname(name);
    }

    // after a registration the login is kept (SettingsStore saves it)
    public static void storeLogin() {
        GameLogic.userName = loginName;
        GameLogic.password = loginPassword;
    }
}
