import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;

import com.mobileap.libchunk.Chunk;
import com.mobileap.libchunk.ChunkQueue;

/**
 * A Bluetooth game between phones: the host deals and passes each move on,
 * the joining phones talk to the host only. Packets go as frames of chunks (chunk 802).
 */
public final class GameSession implements Runnable {

   // The game's Bluetooth service
   protected static final String SERVICE = "445552414B0000000000000000000001";
   // 1 on the host, which deals; 0 on a joining phone
   protected static int role;
   // Player names by seat, seat 0 is the host
   protected static String[] seatNames;
   // StreamTransport links: on the host the joined phones (index = seat - 1), on a joining phone the host
   protected static Vector clients;
   // Client index that sendToSeat writes to
   private static int seat;
   private static StreamConnectionNotifier notifier;
   private GameLogic game;

   public GameSession(GameLogic game) {
      this.game = game;
      // a new session ends the links and the service of the last one
      for(int i = 0; clients != null && i < clients.size(); i++) {
         ((StreamTransport)clients.elementAt(i)).disconnect();
      }
      // A notifier left over from the last session is closed, so it stops accepting phones.
      closeNotifier();
      clients = new Vector();
      seatNames = new String[] { GameLogic.nickname, "", "", "" };
   }

   protected final void startServer() throws Exception {
      role = 1;
      // Opening this URL registers an RFCOMM (serial port) service under the game's UUID, which
      // joining phones search for.
      notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + SERVICE + ";name=Durak");
      new Thread(this).start();
   }

   protected final void startClient() {
      role = 0;
      new Thread(this).start();
   }

   public final void run() {
      int kind = role;
      try {
         switch(kind) {
         case 0:
            // NOAUTHENTICATE_NOENCRYPT asks for no pairing or encryption. The "false" argument
            // means a connection this phone does not have to be master of.
            String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(SERVICE, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            StreamTransport host = new StreamTransport(game);
            clients.addElement(host);
            // The host link becomes the game's connection before connecting.
            game.connection = host;
            host.connect(url);
            break;
         case 1:
            // Four seats at most: the host and three phones.
            while(clients.size() < 3) {
               StreamTransport link = new StreamTransport(game);
               link.streamConnection = notifier.acceptAndOpen();
               byte[] packet;
               try {
                  link.openStreams();
                  // State 1 must be set before the worker starts, or its receive loop ends at
                  // once.
                  link.state = 1;
                  // the phone's first frame is its packet 11: [11, length, name]
                  packet = ChunkQueue.readFrame(link.inputStream)[0].data;
               } catch (Exception e) {
                  // the phone left before its name arrived: the next one may join
                  link.disconnect();
                  continue;
               }
               link.peerName = new String(packet, 2, packet[1]);
               clients.addElement(link);
               // Seat numbers follow join order: the first phone gets seat 1, which is client
               // index 0.
               seatNames[clients.size()] = link.peerName;
               updateSeats();
               // The worker starts only after packet 11 was read here, so that packet is handed to
               // the game directly on the next line.
               link.worker.start();
               game.onDataReceived(packet);
            }
            break;
         }
      } catch (Exception e) {
         // the host stops accepting when its notifier is closed
         if(kind == 0) {
            game.screens.setScreen(19);
         }
      }
   }

   private void updateSeats() {
      DurakGame.playerCount = clients.size() + 1;
      game.gameState.setLocalPlayer(0);
      ScreenManager.repaint(true);
   }

   private static void send(int index, Chunk[] frame) {
      ((BaseConnection)clients.elementAt(index)).sendFrame(frame);
   }

   protected final void forward(byte[] packet, int fromSeat) {
      for(int i = 0; i < clients.size(); i++) {
         // On a joining phone the only client is the host, so every packet goes there. The host
         // skips the seat the packet came from.
         if((role == 0) || (i + 1 != fromSeat)) {
            send(i, new Chunk[] { new Chunk(802, packet) });
         }
      }
   }

   private static void closeNotifier() {
      if(notifier != null) {
         try {
            notifier.close();
         } catch (Exception e) {
         }
         notifier = null;
      }
   }

   protected final void syncClients() {
      // the round is dealt: no more phones join
      closeNotifier();
      for(int i = 0; i < clients.size(); i++) {
         byte[] view = DurakGame.serialize(true, i + 1);
         // Byte 0 of the view is overwritten with the receiving phone's seat.
         view[0] = (byte)(i + 1);
         send(i, new Chunk[] { new Chunk(802, view) });
      }
   }

   protected final void removePlayer(byte[] packet, int seat) {
      switch(role) {
      case 1:
         forward(packet, seat);
         // Later clients move down one index, and seatNames shifts by one to match.
         clients.removeElementAt(seat - 1);
         for(int i = seat; i < 3; i++) {
            seatNames[i] = seatNames[i + 1];
         }
         seatNames[3] = "";
         // Falls through to the Bluetooth menu when no phone is left, and always on a joining
         // phone.
         if(clients.size() > 0) {
            updateSeats();
            break;
         }
      default:
         game.screens.setScreen(18);
         break;
      }
   }

   protected final void relayMessage(String contact, String player, String text) {
      for(int i = 0; i < clients.size(); i++) {
         // Client i sits at seat i + 1. The player who wrote the message does not get it back.
         if(!seatNames[i + 1].equals(player)) {
            send(i, new Chunk[] { new Chunk(4, 57), new Chunk(8, player), new Chunk(9, text) });
         }
      }
   }

   protected final void setSeat(int clientIndex) {
      seat = clientIndex;
   }

   protected static void sendToSeat(byte[] packet) {
      // Writes to the client index last set by setSeat.
      send(seat, new Chunk[] { new Chunk(802, packet) });
   }

   protected static void sendChat(String text) {
      for(int i = 0; i < clients.size(); i++) {
         send(i, new Chunk[] { new Chunk(4, 57), new Chunk(8, GameLogic.nickname), new Chunk(9, text) });
      }
   }
}
