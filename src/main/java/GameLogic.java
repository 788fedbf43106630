import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import com.mobileap.utils.Card;

/**
 * Central singleton that ties the screens, game engine and network link together. A background
 * thread calls screens.tick() about every 30 ms. onDataReceived dispatches incoming packets by
 * their first byte. Card plays and end-of-turn markers go out as three-byte packets of type 7. In
 * mode 1 they pass through the GameSession held in session; in mode 2 they are sent with
 * BaseConnection.send. In mode 0 nothing is sent.
 */
public final class GameLogic implements Runnable {

   /**
    * Set only in the constructor, so showScreen and getDisplay need a GameLogic to have been built
    * first.
    */
   private static Display display;
   // GameMIDlet reference
   protected GameMIDlet midlet;
   /**
    * Assigned at the very start of the constructor, before the NetworkConnection that is handed
    * this reference is created.
    */
   private static GameLogic instance;
   /**
    * Cleared by the constructor when the javax.bluetooth class cannot be loaded; hostGame does
    * nothing while it is false.
    */
   public static boolean bluetoothAvailable;
   // Current app version
   public static String appVersion;
   // Game thread handler
   private Thread gameThread;
   // Main screen manager
   public ScreenManager screens = null;
   // Main game engine
   public DurakGame gameState = null;
   // Loading indicator
   protected LoadingBar loadingBar = null;
   /**
    * The tick loop in run keeps going while this is true; startThread sets it before starting the
    * thread.
    */
   private boolean running;
   // Network connection
   protected NetworkLink connection;
   // Current game mode
   protected static int mode;
   // Game session submode
   protected static int subMode;
   // Received player actions
   protected static Vector pendingEvents;
   // Queued deck bytes
   protected static Vector pendingBytes;
   // Reconnecting flag
   protected static boolean reconnecting;
   // Default nickname
   protected static String nickname;
   // User name
   protected static String userName;
   // User password
   protected static String password;
   // Current dialog
   protected static MainForm currentDialog;
   // Contact list
   protected static ContactStore contactStore;
   // Game session active
   protected static boolean started;
   // Pending dialog id
   private static int pendingDialog;
   // Blink phase for unread messages
   public static boolean blinkState;
   // Saved game packet is waiting to be applied
   protected static boolean gameWaiting;
   // Players list sync flag
   protected static boolean gotRoster;
   // Saved server data packet
   private static byte[] savedPacket;
   // Refresh flag
   protected static boolean needsRefresh;
   // The id of the chosen record
   protected static int recordId;
   /**
    * Last OrderForm opened by showInfoDialog; each call replaces it.
    */
   private OrderForm messageDialog = null;
   // Pending main display restore
   protected static boolean screenPending;
   // Lock object
   protected static Object idleLock;
   // Session reference
   protected Object session;
   /**
    * Guards pendingBytes: the type 5 packet handler appends and notifies under it, and drainBytes
    * waits on it.
    */
   private static Object dataLock;
   /**
    * Serializes queueAction and flushEvents so pendingEvents is filled and drained in arrival
    * order.
    */
   protected static Object eventLock;
   // Update download url
   public static String upgradeUrl;
   public static boolean autoConnect;
   /**
    * Chooses between login dialogs 53 and 41 when the server rejects a login, and makes the type
    * 18 reply store the login. It starts true and is cleared after the first accepted login.
    */
   public static boolean registering;
   // Language index
   public static int languageIndex;
   /**
    * Repeating task that toggles blinkState; startBlinkTimer replaces it and stopBlinkTimer
    * cancels it.
    */
   private static TimerTask blinkTask;
   /**
    * One-shot task from startTimeoutTimer; a newer call cancels the previous one.
    */
   private static TimerTask timeoutTask;
   // one thread runs the blink and the turn timeout tasks
   private static Timer timer = new Timer();

   static {
      bluetoothAvailable = true;
      appVersion = "";
      // -1 means no game mode is chosen; hostGame also falls back to it when starting the server
      // fails.
      mode = -1;
      subMode = -1;
      pendingEvents = new Vector();
      pendingBytes = new Vector();
      reconnecting = false;
      nickname = "";
      userName = "";
      password = "";
      started = false;
      // -1 means no dialog is waiting for a connection; applyPendingDialog ignores it and resets
      // to it.
      pendingDialog = -1;
      blinkState = false;
      idleLock = new Object();
      dataLock = new Object();
      eventLock = new Object();
      upgradeUrl = null;
      autoConnect = false;
      registering = true;
      // Also the fallback that setLanguage uses for an out-of-range index.
      languageIndex = 1;
   }

   /**
    * Construction order matters. instance is set first so the objects created below can reach it.
    * The locale and the default connection name are set up only after SettingsStore.load. The tick
    * thread and the LoadingThread start last, once screens and gameState exist.
    */
   public GameLogic(GameMIDlet midlet) {
      this.midlet = midlet;
      instance = this;
      try {
         // If the property lookup throws, appVersion keeps its current value.
         appVersion = midlet.getAppProperty("MIDlet-Version");
      } catch (Exception e1) {
      	/* ignore */
      }

      try {
         // Only probes whether the class exists. A failure of any kind marks Bluetooth as
         // unavailable rather than stopping construction.
         Class.forName("javax.bluetooth.LocalDevice");
      } catch (Exception e1) {
         bluetoothAvailable = false;
      }
      display = Display.getDisplay(midlet);
      SettingsStore.load();
      SoundManager.setDisplay(display);
      // Runs after SettingsStore.load, so it reads languageIndex as it stands after that call.
      Localization.loadLocale(languageIndex);
      screens = new ScreenManager(this);
      gameState = new DurakGame(this);
      loadingBar = new LoadingBar(this);
      BaseConnection.setDefaultName(nickname);
      currentDialog = new MainForm(this, 41, "");
      // On a freshly built object connection is still null, so the first branch creates the
      // NetworkConnection. An existing link is replaced only when its type is not 2.
      if(connection == null) {
         connection = new NetworkConnection(instance);
      }else if(connection.getType() != 2) {
         connection = new NetworkConnection(instance);
      }
      // gameWaiting and gotRoster are normally still false here, so this just puts the screen
      // manager on the display.
      refreshScreen();
      instance.startThread();
      new LoadingThread(this);
   }

   /**
    * Synchronized on this, like the tick step in run, so starting the thread cannot interleave
    * with a tick.
    */
   private synchronized void startThread() {
      gameThread = new Thread(this);
      running = true;
      gameThread.start();
   }

   /**
    * Disposes the screens, then stops sound and unloads resources before asking for garbage
    * collection.
    */
   public final void release() {
      releaseMenu();
      SoundManager.stop();
      ResourceLoader.unload();
      System.gc();
   }

   /**
    * Nulls screens after disposing it; the tick loop checks for null, so a later tick skips
    * drawing instead of using a disposed manager.
    */
   private void releaseMenu() {
      if(screens != null) {
         screens.dispose();
         screens = null;
      }
   }

   protected static Display getDisplay() {
      return display;
   }

   protected static void showScreen(Displayable displayable) {
      display.setCurrent(displayable);
   }

   /**
    * A saved game packet or a freshly received roster first makes the screen manager resume before
    * it is shown.
    */
   protected final void refreshScreen() {
      if(gameWaiting || gotRoster) {
         screens.resume();
      }
      showScreen(getInstance().screens);
   }

   /**
    * Fixed-rate frame loop. Each pass times screens.tick() and waits out the rest of a 30 ms
    * frame. For example, a 12 ms tick gives a wait of 18 ms, while a 35 ms tick gives a negative
    * wait and the thread only yields.
    */
   public final void run() {
      try {
         try {
            while(running) {
               long startTime = System.currentTimeMillis();
               // Ticks under the lock on this, the same monitor used by startThread and by the
               // timed wait.
               synchronized(this) {
                  if(screens != null) {
                     screens.tick();
                  }
               }
               long wait = 30 - (System.currentTimeMillis() - startTime);
               if(wait > 0L) {
                  synchronized(this) {
                     this.wait(wait);
                  }
               } else {
                  Thread.yield();
               }
            }
         } catch (Exception e1) {
            // Any exception ends the loop; it is logged and the screens are then released.
            MessageBox.appendLog(new StringBuffer().append("GameLogic.run() loop: ").append(e1.toString())
                  .toString());
         }
         releaseMenu();
      } catch (Exception e2) {
         MessageBox.appendLog(new StringBuffer().append("GameLogic.run(): ").append(e2.toString())
               .toString());
      }
   }

   public static GameLogic getInstance() {
      return instance;
   }

   /**
    * Plays a local card on a new thread so the caller does not block. Plays that canPlay rejects
    * are dropped, and exceptions are swallowed.
    */
   public final void playCard(final int slot) {
      new Thread() {
         public final void run() {
            try {
               if(!DurakGame.canPlay(DurakGame.localPlayer, slot)) {
                  return;
               }
               // The card is read from the slot before gameState.playCard gets that slot, so the
               // packet describes the card that was in it. The low four bits of r give the value.
               byte value = (byte)(((Card)DurakGame.players[DurakGame.localPlayer].cards.elementAt(slot)).r & 15);
               // The low two bits of s are shifted into bits 4 and 5. For example, r 9 and s 2
               // give 9 or 32, which is byte 41. drainBytes decodes bytes the same way.
               byte code = (byte)((((Card)DurakGame.players[DurakGame.localPlayer].cards.elementAt(slot)).s & 3) << 4);
               gameState.playCard(DurakGame.localPlayer, slot);
               switch(mode) {
                case 1:
                   // Packet layout: type 7, player index in two bits, then the card byte. The same
                   // layout is used when the packet is sent over the network.
                   byte[] packet = new byte[3];
                   packet[0] = 7;
                   packet[1] = ((byte)(DurakGame.localPlayer & 3));
                   packet[2] = value;
                   packet[2] |= code;
                   ((GameSession)session).forward(packet, packet[1]);
                   break;
                case 2:
                   packet = new byte[3];
                   packet[0] = 7;
                   packet[1] = ((byte)(DurakGame.localPlayer & 3));
                   packet[2] = value;
                   packet[2] |= code;
                   BaseConnection.send(packet);
                   break;
                }
            } catch (Exception e) {
            }
         }
      }.start();
   }

   /**
    * Only the player whose turn it is can end it. The byte 15 is the end-of-turn marker that
    * queueAction and flushEvents check in the low nibble. The next turn is scheduled in every
    * mode, including offline play where nothing is sent.
    */
   protected final void sendEndTurn() {
      if(DurakGame.currentPlayer == DurakGame.localPlayer) {
         byte[] packet;
         switch(mode) {
         case 1:
            packet = new byte[3];
            packet[0] = 7;
            packet[1] = ((byte)(DurakGame.localPlayer & 3));
            packet[2] = 15;
            ((GameSession)session).forward(packet, packet[1]);
            break;
         case 2:
            packet = new byte[3];
            packet[0] = 7;
            packet[1] = ((byte)(DurakGame.localPlayer & 3));
            packet[2] = 15;
            BaseConnection.send(packet);
            break;
         }
         gameState.scheduleNextTurn();
      }
   }

   /**
    * For a network game, tells the server it is quitting, leaves data mode, resets the game and
    * disconnects. In every mode session is then replaced with a new GameSession.
    */
   protected final void resetSession() throws Exception {
      switch(mode) {
      case 2:
         NetworkConnection.sendQuit();
         NetworkConnection.dataMode = false;
         started = false;
         DurakGame.reset();
         connection.disconnect();
         break;
      }
      session = new GameSession(this);
   }

   /**
    * Does nothing when Bluetooth is unavailable. With subMode 0 the table and deck are rebuilt
    * before the host takes seat 0. If anything throws, the connection is dropped and mode goes
    * back to -1.
    */
   protected final void hostGame() {
      if(bluetoothAvailable) {
         try {
            setMode(1);
            if(subMode == 0) {
               DurakGame.resetTable();
               DurakGame.createDeck();
            }
            gameState.setLocalPlayer(0);
            ScreenManager.resetCursor();
            ((GameSession)session).startServer();
         } catch (Exception e) {
            connection = null;
            setMode(-1);
            return;
         }
      }
   }

   /**
    * The joining side also starts at seat 0 with a fresh table and deck. It has no Bluetooth check
    * or catch, so any exception from the session propagates to the caller.
    */
   protected final void joinGame() {
      setMode(1);
      gameState.setLocalPlayer(0);
      DurakGame.resetTable();
      DurakGame.createDeck();
      ((GameSession)session).startClient();
   }

   /**
    * Runs on its own thread. Mode 0 simply begins a new game. In mode 1, role 0 only rebuilds the
    * table and deck, while role 1 begins the game. Mode 2 enters data mode and shows a wait status
    * after sending the one-byte request 9.
    */
   protected final void startNextGame() {
      new Thread() {
         public final void run() {
            switch(mode) {
            case 0:
               gameState.beginGame();
               break;
            case 1:
               switch(GameSession.role) {
               case 0:
                  DurakGame.resetTable();
                  DurakGame.createDeck();
                  break;
               case 1:
                  gameState.beginGame();
                  break;
               }
               break;
            case 2:
               NetworkConnection.dataMode = true;
               screens.setScreen(34);
               screens.showStatus(Localization.lookup("wait"), true);
               BaseConnection.send(new byte[] { 9 });
               break;
            }
         }
      }.start();
   }

   protected final void startBluetoothGame() {
      onPlayerStatus(nickname, (byte)2);
      // The host counts itself in addition to the connected clients; for example, two clients give
      // a player count of 3.
      DurakGame.playerCount = ((GameSession)session).clients.size() + 1;
      screens.setScreen(14);
      screens.beginRound();
   }

   /**
    * Flags that the view needs a refresh. In a mode 1 session with role 1 it also pushes state to
    * the clients and marks the other players offline in the contact list.
    */
   protected final void markRefresh() {
      needsRefresh = true;
      switch(mode) {
      case 1:
         switch(GameSession.role) {
         case 0:
            break;
         case 1:
            ((GameSession)session).syncClients();
            refreshOthers();
            break;
         }
         break;
      }
   }

   protected final void refreshPlayers() {
      new Thread() {
         public final void run() {
            screens.setScreen(5);
            ScreenManager.repaint(true);
         }
      }.start();
   }

   /**
    * The parameter shadows the static field, hence the class-qualified assignment.
    */
   protected static void setMode(int mode) {
      GameLogic.mode = mode;
   }

   /**
    * Handles one packet, with the type in data[0]. First restores the game screen if a restore was
    * pending.
    */
   public final void onDataReceived(byte[] data) {
      setDisplayActive(false);
      switch(data[0]) {
      case 0:
      case 1:
      case 2:
      case 3:
         // Game state packets of types 0 to 3. On a type 2 link in data mode the packet is kept in
         // savedPacket, and screen 64 waits for restoreState to apply it. Otherwise the inner
         // break falls through and the state is loaded at once.
         switch(connection.getType()) {
         case 2:
            if(!NetworkConnection.dataMode) {
               break;
            }
            gameWaiting = true;
            savedPacket = data;
            // Both branches select screen 64; the second also brings the screen manager to the
            // front when another displayable is showing.
            if(display.getCurrent() == screens) {
               screens.setScreen(64);
            } else {
               screens.setScreen(64);
               showScreen(screens);
            }
            return;
         }
         loadGameState(data);
         LoadingBar.cancel();
         screens.resetView();
         NetworkConnection.dataMode = false;
         screens.setScreen(14);
         reconnecting = false;
         break;
      case 4:
      case 6:
      case 10:
      case 12:
      case 13:
      case 14:
      case 16:
      case 19:
      case 21:
      case 24:
      // These listed types, and any unknown type, are only logged.
      default:
         MessageBox.appendLog(new StringBuffer().append("GameLogic.dataEvent()=")
               .append(data[0]).toString());
         break;
      // Deck bytes for drainBytes. Everything after the type byte is queued, then any thread
      // waiting in drainBytes is woken.
      case 5:
         synchronized(dataLock) {
            int i = 1;
            while(i < data.length) {
               queueByte(data[i]);
               i++;
            }
            dataLock.notifyAll();
         }
         break;
      case 7:
         // The two low bits of the second byte give the seat.
         int playerIndex = data[1] & 3;
         switch(mode) {
         default:
            queueAction(playerIndex, data[2]);
            break;
         case 1:
            switch(GameSession.role) { 
            default:
               queueAction(playerIndex, data[2]);
               break;
            case 1:
               // In role 1 a play is relayed to the other players and queued only if the card is
               // found in that player's hand, or the byte is the end-of-turn marker. Anything else
               // is dropped.
               if((DurakGame.findCardIndex(playerIndex, data[2]) >= 0) || (data[2] & 15) == 15) {
                  ((GameSession)session).forward(data, playerIndex);
                  queueAction(playerIndex, data[2]);
               }
               break;
            }
            break;
         }
         break;
      case 8:
         break;
      case 9:
         // Player names have arrived. A waiting saved game is discarded, and the menu is reset and
         // resumed if the game screen is in front.
         gotRoster = true;
         DurakGame.loadNames(data);
         LoadingBar.cancel();
         gameWaiting = false;
         reconnecting = true;
         if(display.getCurrent() == screens) {
            ScreenManager.resetMenu();
            ScreenManager.menuOpen = false;
            screens.resume();
         }
         break;
      case 11:
         // The name length is taken from data[1], and each following byte becomes one char. For
         // example, 11, 3, 'B', 'o', 'b' gives "Bob". In mode 1 that player is then shown as in
         // game.
         int length = data[1];
         String text = "";
         for(int i = 0; i < length; ++i) {
            char ch = (char)data[i + 2];
            text = new StringBuffer().append(text).append(ch).toString();
         }
         switch(mode) {
         case 1:
            onPlayerStatus(text, (byte)2);
            break;
         default:
            break;
         }
         SoundManager.playEffect(2);
         SoundManager.vibrate(2);
         break;
      case 15:
         LoadingBar.cancel();
         gameState.loadRecordScores(data);
         screens.setScreen(24);
         break;
      case 17:
         LoadingBar.cancel();
         // Little-endian server status code
         int code = data[1] & 255 | (data[2] & 255) << 8 | (data[3] & 255) << 16 | (data[4] & 255) << 24;
         // Codes 413, 427, 428, 429 and 430 drop the link and reopen a login dialog. Code 412
         // drops the link and reconnects with pending dialog 105, which ends on screen 34. Codes
         // without a case only get the loading bar cancelled.
         switch(code) {
         case 428:
         case 429:
         case 430:
         case 413:
         case 427:
            connection.disconnect();
            if(registering) {
               showLoginDialog(53);
            } else {
               showLoginDialog(41);
            }
            break;
         case 414:
         case 422:
            screens.setScreen(34);
            break;
         case 412:
            connection.disconnect();
            connect(105, false);
            break;
         case 419:
         case 421:
            screens.setScreen(34);
            break;
         }
         break;
      // Login accepted. On a registration the login is stored, and after that registering is
      // cleared and settings are saved. The action recorded by connect then runs.
      case 18:
         userName = MainForm.loginName.getString();
         if(registering) {
            BaseConnection.storeLogin();
         }
         registering = false;
         SettingsStore.save(false);
         LoadingBar.cancel();
         applyPendingDialog();
         break;
      case 20:
         gameState.loadRecordEntries(data);
         LoadingBar.cancel();
         screens.setScreen(55);
         break;
      case 22:
         LoadingBar.cancel();
         ContactStore.load(data);
         // The contact list is reloaded in every case, but screen 26 is redrawn only if screen 26
         // or 21 is current.
         if(ScreenManager.currentScreen != 26 && ScreenManager.currentScreen != 21) {
            break;
         }
         screens.setScreen(26);
         ScreenManager.repaint(true);
         break;
      case 23:
         // Decodes the name the same way as type 11. In mode 1 that player is marked offline and
         // removed from the session; modes 0 and 2 show a connection error.
         int size = data[1];
         String name = "";
         for(int i = 0; i < size; ++i) {
            char ch = (char)data[i + 2];
            name = new StringBuffer().append(name).append(ch).toString();
         }
         switch(mode) {
         case 2:
         case 0:
            ScreenManager.showError(Localization.lookup("con_error"));
            break;
         case 1:
            onPlayerStatus(name, (byte)0);
            ((GameSession)session).removePlayer(data, DurakGame.indexOfPlayer(name));
            break;
         }
         break;
      }
   }

   /**
    * Delivers a chat message. In mode 1 with role 1 it is relayed on before being stored. On the
    * open chat screen (47) it is appended directly. Otherwise it is stored as unread and the blink
    * timer starts. Each path plays the sound and vibrates once.
    */
   protected final void onRoomEvent(String contactName, String playerName, String message) {
      setDisplayActive(false);
      switch(mode) {
      case 1:
         switch(GameSession.role) { 
         case 1:
            ((GameSession)session).relayMessage(contactName, playerName, message);
            break;
         }
         ContactStore.addMessage(contactName, playerName, false, message);
         switch(ScreenManager.currentScreen) { 
         case 47:
            ContactStore.appendToChat(contactName, playerName, message);
            SoundManager.playEffect(3);
            SoundManager.vibrate(3);
            return;
         default:
            startBlinkTimer();
            SoundManager.playEffect(3);
            SoundManager.vibrate(3);
            return;
         }
      default:
         switch(ScreenManager.currentScreen) { 
         case 26:
            ContactStore.storeMessage(contactName, playerName, true, false, message);
            startBlinkTimer();
            screens.setScreen(26);
            SoundManager.playEffect(3);
            SoundManager.vibrate(3);
            return;
         case 47:
            // When screen 47 shows a different contact, control falls into the default case, so
            // the message is stored as unread.
            if(ContactStore.currentIndex == ContactStore.findContactIndex(contactName)) {
               ContactStore.storeMessage(contactName, playerName, false, false, message);
               ContactStore.appendToChat(contactName, playerName, message);
               SoundManager.playEffect(3);
               SoundManager.vibrate(3);
               return;
            }
         default:
            ContactStore.storeMessage(contactName, playerName, true, false, message);
            startBlinkTimer();
            break;
         }
         SoundManager.playEffect(3);
         SoundManager.vibrate(3);
         break;
      }
   }

   /**
    * Loading must follow the round and table resets, and the local seat and pass limit are set
    * from the loaded data. Exceptions are swallowed, so a failure part way leaves whatever was
    * already applied.
    */
   protected final void loadGameState(byte[] data) {
      try {
         instance.gameState.resetRound();
         DurakGame.resetTable();
         instance.gameState.loadState(data);
         refreshOthers();
         instance.gameState.setLocalPlayer(DurakGame.localPlayer);
         DurakGame.setPassLimit();
         screens.resetView();
         needsRefresh = true;
         screens.setScreen(5);
         ScreenManager.repaint(true);
      } catch (Exception e) {
      }
   }

   /**
    * Locks are taken in the order eventLock, then gameState.lock. Card plays are revealed before
    * queueing in mode 2, and in mode 1 with role 0, so that flushEvents can find the card in the
    * player's hand.
    */
   private void queueAction(int playerIndex, int action) {
      synchronized(eventLock) {
         synchronized(gameState.lock) {
            // Low nibble 15 marks the end of a turn
            switch(action & 15) {
            case 15:
               break;
            default:
               switch(mode) {
               case 1:
                  switch(GameSession.role) {
                  case 0:
                     gameState.revealCard(playerIndex, action);
                     break;
                  }
                  break;
               case 2:
                  gameState.revealCard(playerIndex, action);
                  break;
               }
            }
            pendingEvents.addElement(Card.card(playerIndex, action));
        	// The flushing thread needs eventLock, so it starts processing only after this method
        	// releases it. Events therefore keep their queue order.
        	new Thread() {
               public final void run() {
                  synchronized(eventLock) {
                     flushEvents();
                  }
               }
            }.start();
         }
      }
   }

   /**
    * Boxes the byte because Vector holds only objects; callers hold dataLock.
    */
   private static void queueByte(byte value) {
      pendingBytes.addElement(new Byte(value));
   }

   /**
    * Drains pendingEvents in FIFO order. Each head is applied first and removed afterwards, then
    * the display is updated. The end-of-turn marker ends the turn; any other action plays the card
    * found by findCardIndex. Callers hold eventLock.
    */
   final void flushEvents() {
      while(pendingEvents.size() > 0) {
         int action = ((Card)pendingEvents.elementAt(0)).r;
         int playerIndex = ((Card)pendingEvents.elementAt(0)).s;
         switch(action & 15) {
         case 15:
            gameState.endTurn(playerIndex);
            break;
         default:
            gameState.playCard(playerIndex, DurakGame.findCardIndex(playerIndex, action));
            break;
         }
         pendingEvents.removeElementAt(0);
         gameState.updateDisplay();
      } 
   }

   /**
    * Waits for at least one queued deck byte if none is queued. It then appends the queued bytes
    * in reverse order and removes the same number of cards from the front of the deck. Finally the
    * original first card is put back at index 0.
    */
   protected final void drainBytes() {
      synchronized(dataLock) {
         if(pendingBytes.size() == 0) {
            try {
               dataLock.wait();
            } catch (Exception e1) {
            	/* ignore */
            }
         }
      }
      synchronized(gameState.lock) {
         synchronized(dataLock) {
            // The deck must be non-empty here, since Vector.firstElement throws on an empty
            // vector.
            Card top = (Card)DurakGame.deck.firstElement();
            int i = pendingBytes.size() - 1;
            do {
               if(i < 0) {
                  break;
               }
               byte b = ((Byte)pendingBytes.elementAt(i)).byteValue();
               // Each byte is decoded as the low nibble for the value and the high nibble for the
               // suit. For example, 41 gives value 9 and suit 2.
               DurakGame.deck.addElement(Card.card(b & 15, (b & 240) >> 4));
               --i;
            } while(true);
            do {
               if(pendingBytes.size() <= 0) {
                  break;
               }
               DurakGame.deck.removeElementAt(0);
               pendingBytes.removeElementAt(0);
            } while(true);
            // For example, deck T, a, b with bytes x, y becomes T, a, b, y, x, then b, y, x after
            // two removals, and T, y, x here.
            DurakGame.deck.setElementAt(top, 0);
         }
         gameState.updateDisplay();
      }
   }

   /**
    * Each dialog helper replaces currentDialog with a new MainForm for the given id and shows it.
    */
   public final void showLoginDialog(int id) {
      currentDialog = new MainForm(this, id, Localization.lookup("login"));
      showScreen(currentDialog);
   }

   public final void showAgreeDialog() {
      currentDialog = new MainForm(this, 52, Localization.lookup("agree"));
      showScreen(currentDialog);
   }

   public final void showPrivateOpenDialog() {
      currentDialog = new MainForm(this, 45, Localization.lookup("private"));
      showScreen(currentDialog);
   }

   public final void showPrivateJoinDialog() {
      currentDialog = new MainForm(this, 46, Localization.lookup("private"));
      showScreen(currentDialog);
   }

   /**
    * Remembers dialogId so that applyPendingDialog can finish the action after login. In mode 1,
    * or on a type 1 link whose session already started, the action runs at once without logging
    * in. Empty credentials open screen 95 instead of connecting.
    */
   public final void connect(final int dialogId, final boolean register) {
      pendingDialog = dialogId;
      if(mode == 1) {
         applyPendingDialog();
         return;
      }
      // A link is reused only when its type is 2; otherwise a new NetworkConnection is created.
      if(instance.connection == null) {
         instance.connection = new NetworkConnection(instance);
      }else if(instance.connection.getType() != 2) {
         instance.connection = new NetworkConnection(instance);
      }
      if((((BaseConnection)connection).linkType == 1) && (BaseConnection.sessionStart != 0L)) {
         applyPendingDialog();
         return;
      }
      BaseConnection.authUser = userName;
      BaseConnection.authPassword = password;
      if((BaseConnection.authUser.length() == 0) || (BaseConnection.authPassword.length() == 0)) {
         screens.setScreen(95);
         return;
      }
      new Thread() {
         public final void run() {
            try {
               String url = new StringBuffer().append("socket://").append(NetworkConnection.host).append(":").append(NetworkConnection.port).toString();
               // Saves the current screen before logging in. The login goes to the configured host
               // and port using request 7 to register or 6 to sign in, and the reply arrives as
               // packet 17 or 18.
               MainForm.returnMode = ScreenManager.currentScreen;
               if(register) {
                  ((NetworkConnection)connection).sendLogin(7, url, BaseConnection.authUser, BaseConnection.authPassword);
               } else {
                  ((NetworkConnection)connection).sendLogin(6, url, BaseConnection.authUser, BaseConnection.authPassword);
               }
            } catch (Exception e) {
               MessageBox.appendLog(new StringBuffer().append("Connect failed!\n").append(e.toString()).toString());
               LoadingBar.cancel();
               // On failure, the contact dialogs 49 and 57 go back to the contact screen 26; any
               // other dialog goes to screen 19.
               switch(dialogId) {
               case 49:
               case 57:
                  LoadingBar.cancel();
                  screens.setScreen(26);
                  break;
               default:
                  screens.setScreen(19);
                  break;
               }
            }
         }
      }.start();
   }

   /**
    * Finishes the action recorded by connect, either right away or after the type 18 reply. It
    * always resets pendingDialog to -1, so the action runs once.
    */
   private void applyPendingDialog() {
      switch(pendingDialog) {
      case 85:
         ((BaseConnection)connection).resumeSession();
         break;
      case 52:
         // selectedItem is shifted down by one before serializing, making it zero-based.
         NetworkConnection.payload = DurakGame.serializeHeader(ScreenManager.selectedItem - 1, recordId);
         ((NetworkConnection)connection).requestStatus();
         screens.showStatus(Localization.lookup("wait"), true);
         break;
      case 38:
         NetworkConnection.payload = new byte[1];
         NetworkConnection.payload[0] = 15;
         ((NetworkConnection)connection).requestStatus();
         screens.showStatus(Localization.lookup("wait"), true);
         break;
      case 49:
         switch(mode) {
         case 1:
            screens.setScreen(5);
            refreshScreen();
            break;
         default:
            NetworkConnection.payload = ContactStore.serializeContacts();
            ((NetworkConnection)instance.connection).requestStatus();
            screens.showStatus(Localization.lookup("wait"), true);
            break;
         }
         break;
      case 57:
         contactStore.sendMessage();
         switch(mode) {
         case 1:
            currentDialog.showChatList();
            break;
         default:
            currentDialog.openChatLog(ContactStore.currentIndex);
            break;
         }
         break;
      case 105:
         screens.setScreen(34);
         break;
      case 44:
         screens.setScreen(25);
         break;
      }
      pendingDialog = -1;
   }

   /**
    * Replaces any running blink task. blinkState is set to true, and the first run at delay 0
    * flips it, after which it alternates every second. Scheduling errors are ignored.
    */
   public static void startBlinkTimer() {
      if(blinkTask != null) {
         blinkTask.cancel();
      }
      blinkTask = new TimerTask() {
         public final void run() {
            blinkState = !blinkState;
            ScreenManager.repaint(true);
         }
      };
      blinkState = true;
      try {
         timer.scheduleAtFixedRate(blinkTask, 0L, 1000L);
      } catch (Exception e1) {
      	/* ignore */
      }
   }

   /**
    * After 2.5 seconds, switches to screen 3 if the game reports no playable card.
    */
   public final void startTimeoutTimer() {
      if(timeoutTask != null) {
         timeoutTask.cancel();
      }
      timeoutTask = new TimerTask() {
         public final void run() {
            if(!gameState.hasPlayableCard()) {
               screens.setScreen(3);
            }
         }
      };
      try {
         timer.schedule(timeoutTask, 2500L);
      } catch (Exception e1) {
      	/* ignore */
      }
   }

   /**
    * Blinking stops only when no unread message ids remain.
    */
   protected static void stopBlinkTimer() {
      if(ContactStore.unreadIds.isEmpty()) {
         if(blinkTask != null) {
            blinkTask.cancel();
         }
         blinkTask = null;
         blinkState = false;
      }
   }

   protected static void stopTimeoutTimer() {
      if(timeoutTask != null) {
         timeoutTask.cancel();
      }
      timeoutTask = null;
   }

   /**
    * The state is recorded even when no notice is shown. State 3 is stored as 1 and reported as
    * having left the game. In mode 1, a change to seat 0 is copied to every other seat.
    */
   protected final void onPlayerStatus(String name, byte state) {
      int index = DurakGame.indexOfPlayer(name);
      DurakGame.setPlayerState(index, state);
      if(ScreenManager.currentScreen == 5) {
         String status = "";
         switch(state) {
         case 0:
            status = Localization.lookup("offline");
            break;
         case 1:
            status = Localization.lookup("online");
            break;
         case 2:
            status = Localization.lookup("in_game");
            break;
         case 3:
            state = 1;
            status = Localization.lookup("left_game");
            DurakGame.setPlayerState(index, (byte)1);
            break;
         }
         switch(mode) {
         case 1:
            switch(index) {
            case 0:
               for(int i = 1; i < DurakGame.players.length; i++ ) {
                  DurakGame.setPlayerState(i, state);
               }
               break;
            }
            break;
         }
         ScreenManager.showNotice(name, status, 14);
      }
   }

   /**
    * Outside offline mode, marks every player except the local one offline in the contact list.
    */
   protected final void refreshOthers() {
      switch(mode) {
      case 0:
         break;
      default:
         for(int i = 0; i < DurakGame.playerCount; i++ ) {
            if(i != DurakGame.localPlayer) {
               ContactStore.setStatus(DurakGame.getPlayerName(i), (byte)0);
            }
         }
         break;
      }
   }

   /**
    * Mode 1 always opens screen 18; the other modes act only on screen 21, each going to its own
    * screen.
    */
   public final void onBackKey() {
      switch(mode) {
      case 1:
         screens.setScreen(18);
         break;
      case 0:
         if(ScreenManager.currentScreen == 21) {
            screens.setScreen(61);
         }
         break;
      case 2:
         if(ScreenManager.currentScreen == 21) {
            screens.setScreen(34);
         }
         break;
      default:
         if(ScreenManager.currentScreen == 21) {
            screens.setScreen(8);
         }
         break;
      }
   }

   /**
    * Applies the game packet that onDataReceived saved while in data mode, then clears the saved
    * copy and data mode and shows the game screen.
    */
   protected final void restoreState() {
      synchronized(gameState.lock) {
         if(needsRefresh && (mode == 0)) {
            screens.setScreen(32);
         }
      }
      loadGameState(savedPacket);
      gameWaiting = false;
      savedPacket = null;
      screens.resetView();
      NetworkConnection.dataMode = false;
      DurakGame.resetFlags();
      screens.setScreen(14);
      reconnecting = false;
   }

   /**
    * Types other than 1 to 3 get an empty title.
    */
   public final void showInfoDialog(int type) {
      String title = "";
      switch(type) {
      case 1:
         title = Localization.lookup("game_order_title");
         break;
      case 2:
         title = Localization.lookup("sms_sending");
         break;
      case 3:
         title = Localization.lookup("send_sms");
         break;
      }
      messageDialog = new OrderForm(this, type, title);
      showScreen(messageDialog);
   }

   public final void openUrl(String url) {
      try {
         // platformRequest returns true when the MIDlet must exit before the platform can handle
         // the request, so the game exits in that case.
         boolean ok = midlet.platformRequest(url);
         if(ok) {
            midlet.exitGame();
         }
      } catch (ConnectionNotFoundException e1) {
      	/* ignore */
      }
   }

   public final void showNetSettings() {
      currentDialog = new MainForm(this, 44, Localization.lookup("net_settings"));
      showScreen(currentDialog);
   }

   /**
    * With false, this acts only when a display restore is pending; it clears the flag and shows
    * the screen manager.
    */
   public final void setDisplayActive(boolean enabled) {
      Display display = null;
      ScreenManager manager = null;
      if(enabled) {
         display = GameLogic.display;
      } else {
         if(!GameLogic.screenPending) {
            return;
         }
         GameLogic.screenPending = false;
         display = GameLogic.display;
         manager = screens;
      }
      display.setCurrent(manager);
   }

   public final void openUpgrade() {
      try {
         // Nothing happens unless an upgrade URL has been set; any failure is ignored.
         if(upgradeUrl != null) {
            midlet.platformRequest(upgradeUrl);
            screens.setScreen(11);
         }
      } catch (Exception e1) {
      	/* ignore */
      }
   }

   // Scans a bundled resource for a line starting with the marker; a missing resource or read error counts as found
   public final boolean checkResourceMarker() {
      // The resource name is decoded from the string by ChecksumUtil.rotateChars.
      InputStream stream = midlet.getClass().getResourceAsStream(ChecksumUtil.rotateChars("^|t%p\\x}u^|p}xut$%]|u"));
      if(stream == null) {
         return true;
      }
      StringBuffer buffer = new StringBuffer();
      String marker = ChecksumUtil.rotateChars("|xs=6E\\y2C\\&#{");
      try {
         int value;
         // Reads one byte at a time. CR or LF ends a line, and bytes of 32 or below are dropped,
         // so a line "  ab cd" is compared as "abcd".
         while ((value = stream.read()) >= 0) {
            if(value == 10 || value == 13) {
               if(buffer.toString().startsWith(marker)) {
                  return true;
               }
               buffer.setLength(0);
            } else if(value > 32) {
               buffer.append((char)value);
            }
         }
         // Checks a last line that has no line break at its end.
         if((buffer.length() > 0) && buffer.toString().startsWith(marker)) {
            return true;
         }
      } catch (IOException e2) {
         return true;
      }
      return false;
   }

   /**
    * Any non-zero value turns registration on.
    */
   public static void setRegistering(int value) {
      registering = (value != 0);
   }

   /**
    * Byte form of registering, 1 or 0.
    */
   public static byte getRegisteringFlag() {
      return (byte)(registering ? 1 : 0);
   }

   /**
    * Any index outside the locale table falls back to 1; for example, -1 becomes 1.
    */
   public static void setLanguage(int index) {
      if((index < 0) || (index >= Localization.locales.length)) {
         index = 1;
      }
      languageIndex = index;
   }

   /**
    * The host, port, nickname, user name and password setters store null as an empty string.
    */
   public static void setServerHost(String value) {
      if(value == null) {
         value = "";
      }
      NetworkConnection.host = value;
   }

   public static void setServerPort(String value) {
      if(value == null) {
         value = "";
      }
      NetworkConnection.port = value;
   }

   public static void setNickname(String value) {
      if(value == null) {
         value = "";
      }
      nickname = value;
   }

   public static void setUserName(String value) {
      if(value == null) {
         value = "";
      }
      userName = value;
   }

   public static void setPassword(String value) {
      if(value == null) {
         value = "";
      }
      password = value;
   }


}
