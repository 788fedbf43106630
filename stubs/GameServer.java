// Stands in for the Durak game server that the online client (NetworkConnection) talks to.
// A plain stand-in, not a rebuild: accounts in memory, contacts' status, chat, the lists of the room
// (cases 15 and 20) and two-player games (public and private), all computed from what clients send.
// Start: java -cp <classes> GameServer [port (6077)] [version (or -Dversion=)]; it listens on 127.0.0.1 only.
// A client whose version (chunk 35) is older than [version] gets the status 419 and an upgrade URL.

import com.mobileap.libchunk.Chunk;
import com.mobileap.libchunk.ChunkQueue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    static final Object lock = new Object();
    static final Map<String, String> users = new HashMap<>();        // name -> password, in registration order below
    static final List<String> userOrder = new ArrayList<>();
    static final Map<String, Client> online = new HashMap<>();
    static final Map<String, Table> tables = new HashMap<>();        // name -> its running table
    static final Map<String, String> privateTables = new HashMap<>(); // host name -> game password
    static final List<Table> finished = new ArrayList<>();
    static String waiting;                                           // the name waiting for an opponent
    static String version;
    static int lastId;                                               // the id of the last table

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 6077, args.length > 1 ? args[1] : System.getProperty("version"));
    }

    /** Listens in a background thread; returns the bound port (0 = any free port). */
    public static int start(int port, String serverVersion) throws IOException {
        version = serverVersion;
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    new Client(server.accept()).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        t.start();
        System.out.println("GameServer on 127.0.0.1:" + server.getLocalPort());
        return server.getLocalPort();
    }

    static byte[] status(int code) {
        return new byte[] { 17, (byte) code, (byte) (code >> 8), (byte) (code >> 16), (byte) (code >> 24) };
    }

    static void sendTo(String name, byte[] p) {
        Client c = online.get(name);
        if (c != null) {
            c.send(new Chunk(802, p));
        }
    }

    static void add(ByteArrayOutputStream out, String name) {
        for (int i = 0; i < name.length(); i++) {
            out.write(name.charAt(i));
        }
    }

    static void addInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    /** Whether version a is older than b (dotted numbers). */
    static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p < q;
            }
        }
        return false;
    }

    static int wins(String name) {
        int n = 0;
        for (Table t : finished) {
            for (int s = 0; s < 2; s++) {
                n += t.names[s].equals(name) && t.durak >= 0 && t.durak != s ? 1 : 0;
            }
        }
        return n;
    }

    /** Answer 15 (DurakGame.loadRecordScores): the players that finished online games. */
    static byte[] recordScores() {
        List<String> names = new ArrayList<>();
        for (String u : userOrder) {
            for (Table t : finished) {
                if ((t.names[0].equals(u) || t.names[1].equals(u)) && !names.contains(u)) {
                    names.add(u);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(15);
        out.write(names.size());
        for (String u : names) {
            addInt(out, userOrder.indexOf(u));
            // name length, rankCount 1, entryCount 2 (players of a game), enabled = online now
            out.write((u.length() - 1) | 1 << 5 | (online.containsKey(u) ? 128 : 0));
            add(out, u);
        }
        for (String u : names) {
            addInt(out, wins(u));
        }
        return out.toByteArray();
    }

    /** Answer 20 (DurakGame.loadRecordEntries): the finished games of the player whose id is the recordId field. */
    static byte[] recordEntries(byte[] p) {
        int id = p[5] & 255 | (p[6] & 255) << 8 | (p[7] & 255) << 16 | (p[8] & 255) << 24;
        String u = id >= 0 && id < userOrder.size() ? userOrder.get(id) : "";
        List<Table> games = new ArrayList<>();
        for (Table t : finished) {
            if (t.names[0].equals(u) || t.names[1].equals(u)) {
                games.add(t);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(20);
        addInt(out, games.size());
        out.write(games.isEmpty() ? 0 : 1);
        for (Table t : games) {
            for (int i = 7; i >= 0; i--) {
                out.write((int) ((long) t.id >> (i * 8)));
            }
            out.write(1);
            for (int s = 0; s < 2; s++) {
                out.write((t.names[s].length() - 1) | (t.durak == s ? 8 : 0));
                add(out, t.names[s]);
            }
        }
        return out.toByteArray();
    }

    /** Answer 22: the status of each asked name: 0 offline, 1 online, 2 in a game. */
    static byte[] contacts(byte[] p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(22);
        out.write(p[1]);
        int index = 2;
        for (int k = 0; k < (p[1] & 255); k++) {
            String name = new String(p, index + 1, p[index]);
            index += 1 + p[index];
            out.write(name.length());
            add(out, name);
            out.write(!online.containsKey(name) ? 0 : tables.containsKey(name) ? 2 : 1);
        }
        return out.toByteArray();
    }

    /** Seats two players at a new table and sends each the roster and its view of the dealt game. */
    static void seat(String first, String second) {
        Table t = new Table(first, second, ++lastId);
        tables.put(first, t);
        tables.put(second, t);
        t.sendStart(0);
        t.sendStart(1);
    }

    /** A player leaves the queue, its private table and its table; the opponent is told. */
    static void leave(String name) {
        if (name.equals(waiting)) {
            waiting = null;
        }
        privateTables.remove(name);
        Table t = tables.get(name);
        if (t != null) {
            tables.remove(t.names[0]);
            tables.remove(t.names[1]);
            String other = t.names[t.names[0].equals(name) ? 1 : 0];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(23);
            out.write(name.length());
            add(out, name);
            sendTo(other, out.toByteArray());
        }
    }

    /** One connected phone. */
    static class Client extends Thread {
        final Socket socket;
        final OutputStream out;
        String name;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        synchronized void send(Chunk... chunks) {
            ChunkQueue q = new ChunkQueue();
            for (Chunk c : chunks) {
                q.add(c);
            }
            try {
                q.writeTo(out);
            } catch (IOException e) {
                // the reader sees the closed link
            }
        }

        public void run() {
            try {
                while (true) {
                    Chunk[] frame = ChunkQueue.readFrame(socket.getInputStream());
                    // a frame may hold several commands: each starts at a chunk 4
                    Map<Integer, Chunk> cmd = new HashMap<>();
                    for (int i = 0; i < frame.length; i++) {
                        if (frame[i].id == 4 && cmd.containsKey(4)) {
                            synchronized (lock) {
                                command(cmd);
                            }
                            cmd = new HashMap<>();
                        }
                        cmd.put(frame[i].id, frame[i]);
                    }
                    synchronized (lock) {
                        command(cmd);
                    }
                }
            } catch (IOException e) {
                synchronized (lock) {
                    if (name != null && online.get(name) == this) {
                        online.remove(name);
                        if (name.equals(waiting)) {
                            waiting = null;
                        }
                    }
                }
            }
        }

        String text(Map<Integer, Chunk> cmd, int id) {
            return cmd.containsKey(id) ? cmd.get(id).stringValue() : "";
        }

        void command(Map<Integer, Chunk> cmd) {
            int code = cmd.containsKey(4) ? cmd.get(4).intValue() : 0;
            String user = text(cmd, 8);
            byte[] p = cmd.containsKey(802) ? cmd.get(802).data : new byte[] { 0 };
            switch (code) {
            case 7: // register
                if (users.containsKey(user)) {
                    send(new Chunk(802, status(427)));
                    return;
                }
                users.put(user, text(cmd, 9));
                userOrder.add(user);
                login(user, cmd);
                return;
            case 6: // login
                if (!text(cmd, 9).equals(users.get(user))) {
                    send(new Chunk(802, status(413)));
                    return;
                }
                login(user, cmd);
                return;
            case 45: // is the name free?
                send(new Chunk(802, status(users.containsKey(user) ? 427 : 428)));
                return;
            }
            if (name == null) {
                return;
            }
            switch (code) {
            case 20: // requests
                if (p[0] == 15) {
                    send(new Chunk(802, recordScores()));
                } else if (p[0] == 20) {
                    send(new Chunk(802, recordEntries(p)));
                } else if (p[0] == 22) {
                    send(new Chunk(802, contacts(p)));
                } else if (p[0] == 57) {
                    Client to = online.get(new String(p, 2, p[1]));
                    if (to != null) {
                        to.send(new Chunk(4, 57), new Chunk(8, name),
                                new Chunk(9, new String(p, 2 + p[1], p.length - 2 - p[1], java.nio.charset.StandardCharsets.UTF_8)));
                    }
                }
                return;
            case 816: // game data
                Table t = tables.get(name);
                if (p[0] == 9) {
                    if (t != null) {
                        t.sendStart(t.names[0].equals(name) ? 0 : 1);
                    } else if (waiting == null || waiting.equals(name)) {
                        waiting = name;
                    } else {
                        String first = waiting;
                        waiting = null;
                        seat(first, name);
                    }
                } else if (p[0] == 7 && t != null) {
                    t.move(p[1] & 3, p[2]);
                }
                return;
            case 817: // private game: 45 open a table, 46 join one
                String host = text(cmd, 9), password = text(cmd, 803);
                if (cmd.get(817).intValue() == 45) {
                    privateTables.put(name, password);
                } else if (!password.equals("") && password.equals(privateTables.get(host)) && online.containsKey(host)
                        && !host.equals(name)) {
                    privateTables.remove(host);
                    leave(name);
                    seat(host, name);
                } else {
                    send(new Chunk(802, status(414)));
                }
                return;
            case 815: // quit
                leave(name);
                return;
            }
        }

        void login(String user, Map<Integer, Chunk> cmd) {
            name = user;
            online.put(user, this);
            if (version != null && older(text(cmd, 35), version)) {
                send(new Chunk(802, new byte[] { 18 }), new Chunk(35, "http://127.0.0.1/durak.jad"), new Chunk(802, status(419)));
            } else {
                send(new Chunk(802, new byte[] { 18 }));
            }
        }
    }

    /**
     * A two-player game, following DurakGame's rules for two players. Cards are s | r << 4.
     * The deck's card 0 is the trump; cards are drawn from its end.
     */
    static class Table {
        final int id;
        final String[] names;
        final List<List<Integer>> hands = new ArrayList<>();
        final List<Integer> attack = new ArrayList<>(), defended = new ArrayList<>(), deck = new ArrayList<>();
        final int[] roles = new int[2];   // 0 attack, 1 defend, 3 out
        int trump, current, defender, takeNext, attackCount, attackLimit, lastPlayer, moves;
        int durak = -2;                   // when over: the seat of the durak, -1 a draw
        boolean taking, firstRound = true;

        Table(String first, String second, int id) {
            this.id = id;
            names = new String[] { first, second };
            for (int s = 0; s < 4; s++) {
                for (int r = 6; r <= 14; r++) {
                    deck.add(s | r << 4);
                }
            }
            Collections.shuffle(deck);
            hands.add(new ArrayList<>());
            hands.add(new ArrayList<>());
            for (int i = 0; i < 6; i++) {
                for (int p = 0; p < 2; p++) {
                    hands.get(p).add(deck.remove(deck.size() - 1));
                }
            }
            trump = deck.get(0) & 15;
            int low = 15, leader = 0;
            for (int p = 0; p < 2; p++) {
                for (int c : hands.get(p)) {
                    if ((c & 15) == trump && c >> 4 < low) {
                        low = c >> 4;
                        leader = p;
                    }
                }
            }
            newRound(leader);
        }

        void newRound(int leader) {
            current = leader;
            lastPlayer = leader;
            takeNext = leader;
            defender = 1 - leader;
            roles[leader] = 0;
            roles[defender] = 1;
            taking = false;
            attackCount = 0;
            attackLimit = firstRound ? 5 : Math.min(hands.get(defender).size(), 6);
        }

        boolean onTable(int rank) {
            for (int c : attack) {
                rank = c >> 4 == rank ? -1 : rank;
            }
            for (int c : defended) {
                rank = c >> 4 == rank ? -1 : rank;
            }
            return rank == -1;
        }

        boolean canPlay(int seat, int card) {
            if (current != seat || !hands.get(seat).contains(card)) {
                return false;
            }
            if (roles[seat] == 0) {
                if (attack.isEmpty()) {
                    return true;
                }
                if (attack.size() - defended.size() >= hands.get(defender).size()
                        || attackCount >= attackLimit && (!taking || attackCount >= 6)) {
                    return false;
                }
                return onTable(card >> 4);
            }
            if (attack.isEmpty()) {
                return false;
            }
            int last = attack.get(attack.size() - 1);
            return (card & 15) == (last & 15) ? card >> 4 > last >> 4 : (card & 15) == trump;
        }

        /** A move [7, seat, r | s << 4 or 15]: applied, passed to the other player, then the cards drawn. */
        void move(int seat, byte b) {
            if (current != seat || durak != -2) {
                return;
            }
            List<List<Integer>> drawn = null;
            if ((b & 15) == 15) {
                if (roles[seat] == 0) {
                    drawn = finishRound();
                } else {
                    taking = true;
                    current = takeNext;
                }
            } else {
                int card = (b >> 4 & 3) | (b & 15) << 4;
                if (!canPlay(seat, card)) {
                    return;
                }
                hands.get(seat).remove((Integer) card);
                if (roles[seat] == 0) {
                    attack.add(card);
                    attackCount++;
                    if (!taking) {
                        current = defender;
                        takeNext = seat;
                    }
                } else {
                    defended.add(card);
                    current = takeNext;
                }
            }
            moves++;
            sendTo(names[1 - seat], new byte[] { 7, (byte) seat, b });
            for (int p = 0; drawn != null && p < 2; p++) {
                if (!drawn.get(p).isEmpty()) {
                    byte[] packet = new byte[1 + drawn.get(p).size()];
                    packet[0] = 5;
                    for (int i = 0; i < drawn.get(p).size(); i++) {
                        packet[1 + i] = (byte) (int) drawn.get(p).get(i);
                    }
                    sendTo(names[p], packet);
                }
            }
            if (durak != -2) {
                tables.remove(names[0]);
                tables.remove(names[1]);
                finished.add(this);
            }
        }

        /** DurakGame.finishRound for two players; returns the cards each seat drew, in the order drawn. */
        List<List<Integer>> finishRound() {
            if (taking) {
                for (int i = defended.size() - 1; i >= 0; i--) {
                    hands.get(defender).add(defended.get(i));
                }
                for (int i = attack.size() - 1; i >= 0; i--) {
                    hands.get(defender).add(attack.get(i));
                }
            }
            attack.clear();
            defended.clear();
            int onHand = 6;
            if (hands.get(1).size() + deck.size() + hands.get(0).size() < 12) {
                onHand = Math.min(Math.min(hands.get(1).size() + deck.size(), hands.get(0).size()), 6);
            }
            List<List<Integer>> drawn = new ArrayList<>();
            drawn.add(new ArrayList<>());
            drawn.add(new ArrayList<>());
            for (int p : new int[] { 1 - defender, defender }) {
                while (hands.get(p).size() < onHand && !deck.isEmpty()) {
                    int c = deck.remove(deck.size() - 1);
                    hands.get(p).add(c);
                    drawn.get(p).add(c);
                }
            }
            boolean out0 = hands.get(0).isEmpty(), out1 = hands.get(1).isEmpty();
            if (out0 || out1) {
                durak = out0 && out1 ? -1 : out0 ? 1 : 0;
                return drawn;
            }
            if (!taking) {
                firstRound = false;
            }
            newRound(taking ? 1 - defender : defender);
            return drawn;
        }

        /** Sends a seat the roster (DurakGame.loadNames) and its view of the game (DurakGame.serialize(true, seat)). */
        void sendStart(int seat) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(9);
            out.write(1 | 1 << 2);
            for (String n : names) {
                out.write((n.length() - 1) | 8);
                add(out, n);
            }
            for (String n : names) {
                addInt(out, wins(n));
            }
            sendTo(names[seat], out.toByteArray());
            sendTo(names[seat], view(seat));
        }

        byte[] view(int seat) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(seat);
            out.write(1 | seat << 2 | defender << 4 | takeNext << 6);
            for (int p = 0; p < 2; p++) {
                out.write(hands.get(p).size());
                for (int c : hands.get(p)) {
                    out.write(p == seat ? c : 0x60);
                }
                out.write(roles[p] | (p == seat ? 0 : 2) << 2 | (names[p].length() - 1) << 4);
                add(out, names[p]);
                addInt(out, 0);
            }
            out.write(current | attack.size() << 2 | defended.size() << 5);
            out.write(deck.size() << 2);
            attack.forEach(out::write);
            defended.forEach(out::write);
            for (int i = 0; i < deck.size(); i++) {
                out.write(i == 0 ? deck.get(0) : 0x60);
            }
            out.write(attackCount | attackLimit << 3 | (taking ? 64 : 0) | (firstRound ? 128 : 0));
            out.write(trump | lastPlayer << 4 | 2 << 6);
            addInt(out, 0);
            for (int i = 7; i >= 0; i--) {
                out.write((int) ((long) id >> (i * 8)));
            }
            return out.toByteArray();
        }
    }
}
