/*
 * Draws every screen of the game and turns key presses into actions. setScreen records the screen
 * id and its display state and marks the canvas dirty, and tick repaints only when something
 * marked it, a notice expired or an animation runs. paint either draws the table (display state 5
 * with the menu closed) or rebuilds the current screen's menu with buildMenu and draws it.
 * keyPressed rebuilds the same menu, so menuIndex and the action codes match what is drawn, and
 * action dispatches the chosen code. The state is static and is changed both by the static setters
 * that the game side calls and by the key handlers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.mobileap.utils.Card;

/**
 * The game's canvas: the loading and splash screens, the menus, the table and
 * the lists of the online game. Screen ids are the ones the callers pass
 * (see setScreen); 7 is the settings menu.
 */
public final class ScreenManager extends Canvas {

   // execute ids of this class: a new single game, Bluetooth host and join
   private static final int NEW_GAME = 60, BT_HOST = 70, BT_JOIN = 71;

   /**
    * Screen 3 is the start screen, on which paint draws only the splash and the loading bar.
    */
   public static int currentScreen = 3;
   // the table (5) while the table is shown, else the screen id
   public static int displayState = 3;
   // the screen the online menu returns to
   public static int restoreMode = 8;
   /**
    * The 1-based index of the record chosen in list 24; choose sets it before asking the server
    * for that record.
    */
   public static int selectedItem;
   /**
    * True while the in-game menu covers the table; paint and keyPressed then treat the table as a
    * menu screen.
    */
   public static boolean menuOpen;
   public static FontSet font;
   public static Sprite handSprite, tableSprite;

   private static ScreenManager instance;
   private static Image splash;
   /**
    * dirty asks tick for a repaint, waitKey makes the next key only wake the game thread, dealing
    * shows the deck's first card beside the deck, and noMove replaces the status line with the
    * no-move text.
    */
   private static boolean dirty, highlight, cardsEnabled = true, dealing, noMove, waitKey;
   /**
    * Indexed both by player number and by DurakGame's stack ids; drawTable skips a pile whose
    * entry is false.
    */
   private static boolean[] pileVisible = new boolean[8];
   private static String status = "", title = "", text = "", resultTitle = "";
   /**
    * The notice is drawn over any screen until noticeTime passes (0 means no notice); tick then
    * moves a shown table to screen noticeNext.
    */
   private static String noticeText;
   private static long noticeTime;
   private static int noticeNext;
   // hand cursor, menu cursor, 0 or the slot list (1 load, 2 save, 3 load Bluetooth), players of a new game
   private static int cursor, menuIndex, slotMode, newCount;

   private GameLogic game;
   /**
    * labels and codes run in parallel, so item i of the menu runs the action in codes[i]; info
    * holds the lines that cannot be selected.
    */
   private Vector labels = new Vector(), codes = new Vector(), info = new Vector();

   public ScreenManager(GameLogic game) {
      this.game = game;
      // Kept for the static showError and showResult, which need an instance to switch screens.
      instance = this;
      setFullScreenMode(true);
   }

   public static void initScreens() {
      // Must run before the menus can draw: while font is null paint shows only the loading bar.
      font = ResourceLoader.getFont(0);
      handSprite = ResourceLoader.getSprite(2);
      tableSprite = ResourceLoader.getSprite(3);
   }

   public static void setSplashImage(Image image) {
      splash = image;
      // The new picture shows on the next tick's repaint.
      dirty = true;
   }

   public final void dispose() {
      splash = null;
      handSprite = null;
      tableSprite = null;
   }

   // ---------------------------------------------------------------- screens

   public final void setScreen(int id) {
      // the turn timer (GameLogic.startTimeoutTimer) asks for 3 when the player to move still has no card:
      // the table keeps showing it has no move (the player takes or passes with the key)
      if(id == 3 && LoadingThread.state == 7) {
         // Away from the table the request is dropped and the screen stays as it is.
         if(displayState == 5) {
            showNoMove();
         }
         return;
      }
      // a Bluetooth game that changes the screen under its open chat (47, 48, 51) keeps it for the chat's Back
      if(GameLogic.mode == 1 && currentScreen >= 47 && currentScreen <= 51) {
         // The wanted screen is only stored; currentScreen stays on the chat form until its Back
         // uses returnMode.
         MainForm.returnMode = id;
         return;
      }
      // Screen 14 is the table, so its display state is 5, the same as the table's own state.
      int state = (id == 14) ? 5 : id;
      // Only a real change of display state resets the cursor, the slot list and the in-game menu,
      // so setting screen 34 again keeps the selected item.
      if(state != displayState) {
         menuIndex = 0;
         slotMode = 0;
         menuOpen = false;
         // For example, a last game of 3 players was saved as 2, so menuIndex becomes 1, the "3
         // players" item, since items 2 to 4 players sit at indexes 0 to 2.
         if(id == 61) {
            // the player count of the last game: GameStorage keeps it less one
            menuIndex = Math.max(0, GameStorage.readLastValue() - 1);
         }
      }
      currentScreen = id;
      displayState = state;
      dirty = true;
   }

   public final void showStatus(String message, boolean progress) {
      text = message;
      // Screen 21 draws the message with the loading bar under it; the bar itself only runs when
      // progress is asked for.
      setScreen(21);
      if(progress) {
         game.loadingBar.startLoading(30000);
      }
      GameLogic.showScreen(this);
   }

   public final void resume() {
      // Back on the canvas: a waiting game shows screen 64, whose next key restores the state; a
      // status screen falls back to the online lobby 34 in mode 2, else to the Bluetooth menu 18;
      // any other screen is set again so it repaints.
      if(GameLogic.gameWaiting) {
         setScreen(64);
      } else if(currentScreen == 21) {
         setScreen(GameLogic.mode == 2 ? 34 : 18);
      } else {
         setScreen(currentScreen);
      }
   }

   public final void resetView() {
      // Prepares the table for a dealt game: cursor on the first card, menu and no-move text off,
      // all eight piles shown and the deck's first card drawn.
      cursor = 0;
      menuOpen = false;
      noMove = false;
      dealing = true;
      for(int i = 0; i < 8; i++) {
         pileVisible[i] = true;
      }
      dirty = true;
   }

   public final void redraw() {
      dirty = true;
   }

   public final void showHand() {
      // Keeps the cursor on a card after the hand shrank: with 5 cards left and cursor 6 it moves
      // to 4, and with no card it goes to 0.
      int size = DurakGame.cardCount(DurakGame.localPlayer);
      if(cursor >= size) {
         cursor = size > 0 ? size - 1 : 0;
      }
      dirty = true;
   }

   public final void showNoMove() {
      noMove = true;
      dirty = true;
   }

   // a new series of games (scores from 0); the host of a loaded Bluetooth game sends it instead
   public final void beginRound() {
      // slot sets subMode 1 for a loaded Bluetooth game: the loaded table is kept and only
      // redrawn, and subMode returns to 0 so the next call deals.
      if(GameLogic.subMode == 1) {
         GameLogic.subMode = 0;
         game.gameState.setLocalPlayer(DurakGame.localPlayer);
         resetView();
         game.markRefresh();
         return;
      }
      // Otherwise scores are reset, all eight piles start hidden, the local player is seat 0 and
      // the next game is dealt.
      dealing = false;
      pileVisible = new boolean[8];
      game.gameState.resetRound();
      game.gameState.setLocalPlayer(0);
      game.startNextGame();
   }

   public final void execute(int id) {
      // Runs the actions that dialogs and forms ask for by id, such as the nickname prompt started
      // with NEW_GAME, BT_HOST or BT_JOIN.
      switch(id) {
      case NEW_GAME:
         // newCount was set by menu items 12 to 14 before the nickname prompt; it is stored less
         // one, as screen 61 reads it back.
         GameLogic.setMode(0);
         DurakGame.playerCount = newCount;
         GameStorage.saveLast(newCount - 1);
         setScreen(14);
         beginRound();
         break;
      case BT_HOST:
         // The last Bluetooth or online session is ended before hosting, so its links do not stay
         // open beside the new one.
         resetSession();
         GameLogic.subMode = 0;
         game.hostGame();
         setScreen(18);
         break;
      case BT_JOIN:
         // The joining phone waits on screen 21 until the session shows another screen.
         resetSession();
         game.joinGame();
         showStatus(Localization.lookup("wait"), true);
         break;
      case 43:
         // the private table's game arrives like a game asked for with Play
         NetworkConnection.dataMode = true;
         ((NetworkConnection)game.connection).sendCommand(45, GameLogic.userName, MainForm.gamePassField.getString());
         break;
      case 46:
         // Each non-empty player field becomes a saved contact in upper case and the open contact
         // with the invite text, and a connect with id 57 runs for each name in turn.
         for(int i = 0; i < MainForm.playerFields.length; i++) {
            String name = MainForm.playerFields[i].getString().toUpperCase();
            if(name.length() > 0) {
               ContactStore.addContact(name, (byte)1);
               ContactStore.currentIndex = ContactStore.findContactIndex(name);
               ContactStore.outText = MainForm.inviteText;
               game.connect(57, GameLogic.registering);
            }
         }
         showStatus(Localization.lookup("wait"), true);
         break;
      case 47:
         // dataMode is set before the command so that the game the server answers with is taken
         // like one asked for with Play.
         NetworkConnection.dataMode = true;
         showStatus(Localization.lookup("wait"), true);
         ((NetworkConnection)game.connection).sendCommand(46, MainForm.opponentField.getString(), MainForm.gamePassField.getString());
         break;
      case 81:
         // Settings are saved before going back to the screen the form was opened from.
         SettingsStore.save(false);
         setScreen(MainForm.returnMode);
         break;
      case 105:
         game.connect(105, GameLogic.registering);
         break;
      }
   }

   private void resetSession() {
      // A failure to end the last session only goes to the log, so the calling menu action still
      // goes on.
      try {
         game.resetSession();
      } catch (Exception e) {
         MessageBox.appendLog("resetSession: " + e.toString());
      }
   }

   // ---------------------------------------------------------------- statics the game calls

   public static void clearScreen() {
      // Called from the game side: only fields change here and the next tick repaints.
      status = "";
      noMove = false;
      dirty = true;
   }

   public static void repaint(boolean value) {
      // Unlike Canvas.repaint this only sets the flag tick reads; false drops a repaint already
      // asked for.
      dirty = value;
   }

   public static void setHighlight(boolean value) {
      highlight = value;
   }

   public static void setCardsEnabled(boolean value) {
      cardsEnabled = value;
   }

   public static void setDealing(boolean value) {
      dealing = value;
   }

   public static void setPileVisible(int pile, boolean value) {
      // endRound passes the old defender: -1 before the first round
      if(pile >= 0) {
         pileVisible[pile] = value;
      }
   }

   public static void showStatus(String message) {
      // Clears the no-move text so the status line shows the message.
      status = message;
      noMove = false;
      dirty = true;
   }

   public static void showError(String message) {
      text = message;
      // Screen 19 shows text; its next key goes to lobby 34 once an online game has started, else
      // to the main menu.
      instance.setScreen(19);
   }

   public static void showNotice(String name, String message, int next) {
      noticeText = name + " " + message;
      noticeNext = next;
      // The notice stays 2000 ms past now; with the table up, tick then switches to screen next.
      noticeTime = System.currentTimeMillis() + 2000;
      dirty = true;
   }

   public static void showResult(String resultTitle, String message, int next) {
      ScreenManager.resultTitle = resultTitle;
      text = message;
      // The hand is disabled so the cursor card is not raised and FIRE plays nothing; screen 6
      // lists each player's points under the message.
      cardsEnabled = false;
      instance.setScreen(next);
   }

   // DurakGame waits on GameLogic.idleLock: the next key wakes it
   public static void waitForKey(int code) {
      // The next key press is taken by keyPressed only to wake the waiting thread.
      waitKey = true;
   }

   public static void resetCursor() {
      cursor = 0;
   }

   public static void resetMenu() {
      menuIndex = 0;
      slotMode = 0;
   }

   // ---------------------------------------------------------------- the game loop

   public final void tick() {
      // A running animation repaints on each tick; once it ends its done flag is reset.
      if(DurakGame.isAnimating()) {
         dirty = true;
      } else if(DurakGame.isAnimationDone()) {
         DurakGame.setAnimationDone(false);
      }
      // the second splash picture is shown: LoadingThread goes on to the main menu
      if(currentScreen == 0 && LoadingThread.state == 3) {
         LoadingThread.state = 4;
      }
      // A change of the session state made elsewhere shows on the next frame.
      if(SessionState.changed) {
         SessionState.changed = false;
         dirty = true;
      }
      // The expired notice moves only a shown table on; any other screen is just repainted without
      // it.
      if(noticeTime != 0 && System.currentTimeMillis() > noticeTime) {
         noticeTime = 0;
         if(displayState == 5) {
            setScreen(noticeNext);
         }
         dirty = true;
      }
      if(dirty) {
         // Cleared before painting so that a change made during the paint asks for another one.
         dirty = false;
         try {
            repaint();
         } catch (RuntimeException e) {
            // MicroEmulator's EventDispatcher.put can meet its own thread clearing the pending paint
            dirty = true;
         }
      }
   }

   // ---------------------------------------------------------------- drawing

   /** The place of a card on a 240 x 320 screen (x in s, y in r); index -1 is the next free place. */
   public static Card cardPosition(int pile, int index) {
      switch(pile) {
      case DurakGame.StackIDDefendedCards:
         // The defending card lies over the attack card of the same index, 6 right and 12 down;
         // with index -1 the defended pile's size picks the next free place, e.g. 2 gives attack
         // place 2, (84, 140), and so (90, 152).
         Card c = cardPosition(DurakGame.StackIDAttackCards, index < 0 ? DurakGame.getDefendedCards().size() : index);
         c.s += 6;
         c.r += 12;
         return c;
      case DurakGame.StackIDAttackCards:
         // Attack cards go left to right 38 apart on row 140: index 2 is at x 8 + 2 * 38 = 84.
         return Card.card(8 + (index < 0 ? DurakGame.getAttackCards().size() : index) * 38, 140);
      case DurakGame.StackIDDeck:
         return Card.card(8, 80);
      case DurakGame.StackIDUsedCards:
         return Card.card(206, 80);
      default:
         int count = DurakGame.cardCount(pile);
         // total counts the place asked for, so index -1 leaves room for one more card.
         int i = index < 0 ? count : index;
         int total = Math.max(count, i + 1);
         // The seat counts from the local player: with 4 players and local player 2, pile 1 gives
         // (1 - 2 + 4) % 4 = 3; seat 0 is the local hand at the bottom.
         int seat = (pile - DurakGame.localPlayer + DurakGame.playerCount) % DurakGame.playerCount;
         if(seat == 0) {
            // The local hand is centred with up to 30 between cards: 6 cards give step min(30, 214
            // / 5 = 42) = 30 and a first x of (240 - 26 - 150) / 2 = 32.
            int step = total > 1 ? Math.min(30, 214 / (total - 1)) : 0;
            return Card.card((240 - 26 - step * (total - 1)) / 2 + i * step, 262);
         }
         // Other hands share the top row in equal widths: with 3 players each gets 120, and 10
         // cards overlap with step min(10, 90 / 9) = 10.
         int width = 240 / (DurakGame.playerCount - 1);
         int step = total > 1 ? Math.min(10, (width - 30) / (total - 1)) : 0;
         return Card.card((seat - 1) * width + 2 + i * step, 20);
      }
   }

   private static void drawText(Graphics g, String s, int x, int y) {
      // FontSet takes the coordinates before the string.
      font.drawString(g, x, y, s);
   }

   private static void drawCentered(Graphics g, String s, int y) {
      font.drawString(g, (240 - font.stringWidth(s)) / 2, y, s);
   }

   private static void drawCard(Graphics g, Card card, int x, int y) {
      // Here the Card carries a card's values, while cardPosition uses the same class for
      // coordinates.
      handSprite.setState(card.s);
      handSprite.setFrame(card.r - 6);
      handSprite.draw(g, x, y);
   }

   // paint and keyPressed share the menu being built
   protected final synchronized void paint(Graphics g) {
      g.setColor(0x004020);
      g.fillRect(0, 0, getWidth(), getHeight());
      // Only the splash screens 3, 0 and 10 draw the picture, under whatever follows.
      if(splash != null && (currentScreen == 3 || currentScreen == 0 || currentScreen == 10)) {
         g.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      // Screen 3, and any screen before initScreens loaded the font, show only the loading bar.
      if(currentScreen == 3 || font == null) {
         LoadingBar.draw(g);
         return;
      }
      if(displayState == 5 && !menuOpen) {
         drawTable(g);
      } else {
         buildMenu();
         drawMenu(g);
         // The status screen 21 adds the loading bar under its message.
         if(currentScreen == 21) {
            LoadingBar.draw(g);
         }
      }
      if(noticeTime != 0) {
         // The notice box is drawn last, over the table or the menu.
         g.setColor(0x000000);
         g.fillRect(10, 190, 220, 24);
         drawCentered(g, noticeText, 196);
      }
   }

   private void drawTable(Graphics g) {
      try {
         int local = DurakGame.localPlayer;
         for(int p = 0; p < DurakGame.playerCount; p++) {
            Vector hand = DurakGame.getPlayerCards(p);
            // A hidden hand is neither drawn nor named.
            if(!pileVisible[p]) {
               continue;
            }
            for(int i = 0; i < hand.size(); i++) {
               Card xy = cardPosition(p, i);
               // Other players' cards are drawn face down; the local card under the cursor is
               // raised 8 and framed in yellow while highlight is on and the local player is to
               // move.
               if(p != local) {
                  tableSprite.draw(g, xy.s, xy.r);
               } else if(i == cursor && cardsEnabled) {
                  drawCard(g, (Card)hand.elementAt(i), xy.s, xy.r - 8);
                  if(highlight && DurakGame.currentPlayer == local) {
                     g.setColor(0xFEC500);
                     g.drawRect(xy.s - 1, xy.r - 9, 27, 37);
                  }
               } else {
                  drawCard(g, (Card)hand.elementAt(i), xy.s, xy.r);
               }
            }
            if(p != local) {
               Card xy = cardPosition(p, 0);
               // The name sits over the hand's first place, with "> " before the player to move.
               drawText(g, (p == DurakGame.currentPlayer ? "> " : "") + DurakGame.getPlayerName(p), xy.s, 58);
            }
         }
         Vector attack = DurakGame.getAttackCards();
         Vector defended = DurakGame.getDefendedCards();
         for(int i = 0; pileVisible[DurakGame.StackIDAttackCards] && i < attack.size(); i++) {
            Card xy = cardPosition(DurakGame.StackIDAttackCards, i);
            drawCard(g, (Card)attack.elementAt(i), xy.s, xy.r);
         }
         for(int i = 0; pileVisible[DurakGame.StackIDDefendedCards] && i < defended.size(); i++) {
            Card xy = cardPosition(DurakGame.StackIDDefendedCards, i);
            drawCard(g, (Card)defended.elementAt(i), xy.s, xy.r);
         }
         // The discard is what is left of CARDS_NUM after the table, the deck and every hand; the
         // pile is drawn only when this is above 0.
         int used = DurakGame.CARDS_NUM - attack.size() - defended.size() - DurakGame.deck.size();
         for(int p = 0; p < DurakGame.playerCount; p++) {
            used -= DurakGame.cardCount(p);
         }
         if(pileVisible[DurakGame.StackIDDeck] && DurakGame.deck.size() > 0) {
            if(dealing) {
               // Drawn before the deck back at 8, so the back covers its left part.
               drawCard(g, (Card)DurakGame.deck.elementAt(0), 38, 80);
            }
            tableSprite.draw(g, 8, 80);
            drawText(g, String.valueOf(DurakGame.deck.size()), 70, 92);
         }
         if(pileVisible[DurakGame.StackIDUsedCards] && used > 0) {
            tableSprite.draw(g, 206, 80);
         }
         // The no-move text replaces the status line until clearScreen or showStatus clears it.
         drawText(g, noMove ? Localization.lookup("no_move") : status, 2, 2);
         drawText(g, Localization.lookup("menu"), 2, 304);
         // The right label is right-aligned 2 from the edge and reads take for the defender, pass
         // for any other role.
         String end = DurakGame.getPlayer(local).role == DurakGame.ROLE_DEFEND ? Localization.lookup("do_take") : Localization.lookup("do_pass");
         drawText(g, end, 238 - font.stringWidth(end), 304);
      } catch (Exception e) {
         // the game thread changed the table while it was drawn: the next frame shows it
      }
      // Outside the try, so the game state's own drawing runs even when the table drawing stopped
      // part way.
      game.gameState.paint(g);
   }

   private void drawMenu(Graphics g) {
      // For example, with a cell height of 16, a title and two info lines, the items start at 78
      // with step 22, so (310 - 78) / 22 = 10 fit; menuIndex 12 then shows items 3 to 12.
      int y = 8;
      if(title.length() > 0) {
         drawCentered(g, title, y);
         y += font.getCellHeight() + 10;
      }
      for(int i = 0; i < info.size(); i++) {
         drawCentered(g, (String)info.elementAt(i), y);
         y += font.getCellHeight() + 2;
      }
      y += 8;
      int step = font.getCellHeight() + 6;
      int visible = (310 - y) / step;
      int first = menuIndex >= visible ? menuIndex - visible + 1 : 0;
      for(int i = first; i < labels.size() && i < first + visible; i++) {
         if(i == menuIndex) {
            g.setColor(0x3070B0);
            g.fillRect(10, y - 3, 220, step);
         }
         drawCentered(g, (String)labels.elementAt(i), y);
         y += step;
      }
   }

   // ---------------------------------------------------------------- menus

   private void add(String label, int code) {
      labels.addElement(label);
      codes.addElement(new Integer(code));
   }

   /** Fills title, info lines and items (with their action codes) of the current screen. */
   private void buildMenu() {
      labels.removeAllElements();
      codes.removeAllElements();
      info.removeAllElements();
      title = "";
      // An open slot list takes the place of any screen: slot i runs code 100 + i, Back 99.
      if(slotMode != 0) {
         title = slotMode == 2 ? Localization.lookup("save_game") : Localization.lookup("load_game");
         for(int i = 0; i < GameStorage.slotNames.length; i++) {
            add(GameStorage.slotNames[i], 100 + i);
         }
         add(Localization.lookup("back"), 99);
         // The info lines are those of the slot under the cursor; Back has none, and empty lines
         // are skipped.
         if(menuIndex < GameStorage.slotNames.length) {
            // an empty slot has no line 4
            for(int i = 0; i < 5 && GameStorage.slotInfo[menuIndex][i] != null; i++) {
               if(GameStorage.slotInfo[menuIndex][i].length() > 0) {
                  info.addElement(GameStorage.slotInfo[menuIndex][i]);
               }
            }
         }
         return;
      }
      // The in-game menu: saving is left out online (mode 2) and the chat is offered only in a
      // Bluetooth game (mode 1).
      if(displayState == 5) {
         title = Localization.lookup("menu");
         add(Localization.lookup("continue"), 95);
         if(GameLogic.mode != 2) {
            add(Localization.lookup("save_game"), 96);
         }
         if(GameLogic.mode == 1) {
            add(Localization.lookup("bt_chat"), 53);
         }
         add(Localization.lookup("to_menu"), 97);
         return;
      }
      switch(currentScreen) {
      case 0:
         info.addElement(Localization.lookup("pressanykey"));
         break;
      case 10:
         title = Localization.lookup("sound_q");
         add(Localization.lookup("yes"), 90);
         add(Localization.lookup("no"), 91);
         break;
      case 4:
      case 8:
         add(Localization.lookup("new_game"), 1);
         add(Localization.lookup("bluetooth"), 2);
         add(Localization.lookup("online_game"), 3);
         add(Localization.lookup("settings"), 4);
         add(Localization.lookup("buy"), 5);
         add(Localization.lookup("tell_friend"), 6);
         add(Localization.lookup("send_sms"), 7);
         add(Localization.lookup("exit"), 8);
         break;
      case 61:
         title = Localization.lookup("new_game");
         // Codes 12 to 14 stand for 2 to 4 players; action takes 10 from them.
         for(int n = 2; n <= 4; n++) {
            add(n + " " + Localization.lookup("players"), 10 + n);
         }
         add(Localization.lookup("load_game"), 15);
         add(Localization.lookup("back"), 99);
         break;
      case 7:
         title = Localization.lookup("settings");
         // Code 20 cycles the sound level; the others are 30 plus the id
         // SoundManager.toggleSetting takes.
         add(Localization.lookup("sound") + ": " + SoundManager.getLevelName(SoundManager.getSoundLevel(0)), 20);
         add(Localization.lookup("snd_turn") + ": " + SoundManager.getLevelName(SoundManager.getSoundLevel(1)), 38);
         add(Localization.lookup("snd_join") + ": " + SoundManager.getLevelName(SoundManager.getSoundLevel(2)), 39);
         add(Localization.lookup("snd_msg") + ": " + SoundManager.getLevelName(SoundManager.getSoundLevel(3)), 37);
         add(Localization.lookup("vib_turn") + ": " + SoundManager.getLevelName(SoundManager.getVibrateLevel(1)), 40);
         add(Localization.lookup("vib_join") + ": " + SoundManager.getLevelName(SoundManager.getVibrateLevel(2)), 41);
         add(Localization.lookup("vib_msg") + ": " + SoundManager.getLevelName(SoundManager.getVibrateLevel(3)), 31);
         add(Localization.lookup("language") + ": " + Localization.lookup("lang_name"), 27);
         add(Localization.lookup("net_settings"), 28);
         add(Localization.lookup("back"), 99);
         break;
      case 18:
         title = Localization.lookup("bluetooth");
         // Before a Bluetooth session the screen offers host, join and load; during one it lists
         // the seat names, and only the host (role 1) can start.
         if(GameLogic.mode != 1) {
            add(Localization.lookup("host"), 50);
            add(Localization.lookup("join"), 51);
            add(Localization.lookup("load_game"), 52);
            add(Localization.lookup("back"), 99);
            break;
         }
         for(int i = 0; i < GameSession.seatNames.length; i++) {
            if(GameSession.seatNames[i] != null && GameSession.seatNames[i].length() > 0) {
               info.addElement(GameSession.seatNames[i]);
            }
         }
         if(GameSession.role == 1) {
            add(Localization.lookup("start"), 54);
         } else {
            info.addElement(Localization.lookup("wait"));
         }
         add(Localization.lookup("bt_chat"), 53);
         add(Localization.lookup("back"), 55);
         break;
      case 11:
         title = Localization.lookup("online_game");
         add(Localization.lookup("enter"), 60);
         add(Localization.lookup("net_settings"), 28);
         add(Localization.lookup("back"), 99);
         break;
      case 95:
         title = Localization.lookup("online_game");
         add(Localization.lookup("login"), 61);
         add(Localization.lookup("reg_new_u"), 62);
         add(Localization.lookup("back"), 99);
         break;
      case 34:
         title = Localization.lookup("online_game");
         // The lobby lists the players only once the roster has arrived.
         for(int i = 0; GameLogic.gotRoster && i < DurakGame.playerNames.length; i++) {
            info.addElement(DurakGame.playerNames[i]);
         }
         add(Localization.lookup("play"), 70);
         add(Localization.lookup("priv_open"), 71);
         add(Localization.lookup("priv_join"), 72);
         add(Localization.lookup("contacts"), 73);
         add(Localization.lookup("records"), 74);
         // Upgrade appears only after the server sent an upgrade URL, as BaseConnection's receiver
         // stores it.
         if(GameLogic.upgradeUrl != null) {
            add(Localization.lookup("upgrade"), 75);
         }
         add(Localization.lookup("exit"), 76);
         break;
      case 24:
         title = Localization.lookup("records");
         for(int i = 0; i < DurakGame.savedRecords.length; i++) {
            // Code 200 + i passes the record to choose.
            add(DurakGame.savedRecords[i].name + " " + DurakGame.savedRecords[i].score, 200 + i);
         }
         add(Localization.lookup("back"), 99);
         break;
      case 55:
         title = Localization.lookup("records");
         for(int i = 0; i < DurakGame.savedRecords.length; i++) {
            StringBuffer line = new StringBuffer();
            // Each line names the players of one saved game and marks the one whose value is 1 as
            // the loser; code 0 makes the line do nothing.
            for(int j = 0; j < DurakGame.savedRecords[i].entryCount; j++) {
               line.append(j > 0 ? ", " : "").append(DurakGame.savedRecords[i].names[j]);
               if(DurakGame.savedRecords[i].values[j] == 1) {
                  line.append(" (").append(Localization.lookup("loser")).append(")");
               }
            }
            add(line.toString(), 0);
         }
         add(Localization.lookup("back"), 99);
         break;
      case 26:
         title = Localization.lookup("contacts");
         for(int i = 0; i < ContactStore.contacts.size(); i++) {
            ContactStore.Contact contact = (ContactStore.Contact)ContactStore.contacts.elementAt(i);
            String state = contact.status == 0 ? Localization.lookup("offline")
                  : contact.status == 1 ? Localization.lookup("online") : Localization.lookup("in_game");
            // The mark follows blinkState, so an unread contact's star blinks.
            boolean mark = GameLogic.blinkState && ContactStore.unreadIds.contains(new Integer(i));
            add((mark ? "* " : "") + contact.name + " - " + state, 200 + i);
         }
         add(Localization.lookup("new_contact"), 80);
         add(Localization.lookup("new_msg"), 81);
         add(Localization.lookup("back"), 99);
         break;
      case 6:
         title = resultTitle;
         info.addElement(text);
         info.addElement("");
         for(int p = 0; p < DurakGame.playerCount; p++) {
            info.addElement(DurakGame.getPlayerName(p) + ": " + DurakGame.getPlayer(p).points);
         }
         info.addElement("");
         info.addElement(Localization.lookup("pressanykey"));
         break;
      case 19:
      case 21:
         info.addElement(text);
         // The error screen 19 waits for a key, while the status screen 21 shows only its message.
         if(currentScreen == 19) {
            info.addElement(Localization.lookup("pressanykey"));
         }
         break;
      case 64:
         info.addElement(Localization.lookup("pressanykey"));
         break;
      }
   }

   private void openSlots(int mode) {
      // The list shown: mode 3 loads Bluetooth saves (1), mode 2 saves under the current game mode
      // and mode 1 loads single games (0).
      GameStorage.loadSlotInfo(mode == 3 ? 1 : (mode == 2 ? GameLogic.mode : 0));
      slotMode = mode;
      menuIndex = 0;
   }

   private void action(int code) {
      // Runs the code buildMenu stored for the chosen item; every code repaints at the end.
      switch(code) {
      case 0:
         break;
      case 1:
         setScreen(61);
         break;
      case 2:
         setScreen(18);
         break;
      case 3:
         // The agreement dialog comes first; the online mode is set as soon as it is shown.
         game.showAgreeDialog();
         GameLogic.setMode(2);
         break;
      case 4:
         setScreen(7);
         break;
      case 5:
      case 6:
      case 7:
         game.showInfoDialog(code - 4);
         break;
      case 8:
         game.midlet.exitGame();
         break;
      case 12:
      case 13:
      case 14:
         // For example code 13 gives a 3-player game once the nickname is confirmed.
         newCount = code - 10;
         GameLogic.currentDialog.askNickname(NEW_GAME, true);
         break;
      case 15:
         openSlots(1);
         break;
      case 20:
         SoundManager.cycleSoundLevel();
         break;
      case 27:
         // The next locale is chosen and then loaded, so the menu redraws in the new language.
         GameLogic.setLanguage(Localization.nextLocale(GameLogic.languageIndex));
         Localization.loadLocale(GameLogic.languageIndex);
         break;
      case 28:
         game.showNetSettings();
         break;
      case 50:
         GameLogic.currentDialog.askNickname(BT_HOST, true);
         break;
      case 51:
         GameLogic.currentDialog.askNickname(BT_JOIN, true);
         break;
      case 52:
         openSlots(3);
         break;
      case 53:
         // The chat's Back returns here, and setScreen keeps later screen changes for it while the
         // chat is open.
         MainForm.returnMode = currentScreen;
         menuOpen = false;
         GameLogic.currentDialog.showChatList();
         break;
      case 54:
         game.startBluetoothGame();
         break;
      case 55:
         resetSession();
         // Leaving a Bluetooth session keeps screen 18, which out of mode 1 lists host, join and
         // load again.
         GameLogic.setMode(-1);
         menuIndex = 0;
         break;
      case 60:
         // The Enter item connects through execute's id 105.
         execute(105);
         break;
      case 61:
         game.showLoginDialog(41);
         break;
      case 62:
         game.showLoginDialog(53);
         break;
      case 70:
         game.startNextGame();
         break;
      case 71:
         game.showPrivateOpenDialog();
         break;
      case 72:
         game.showPrivateJoinDialog();
         break;
      case 73:
         game.connect(49, GameLogic.registering);
         break;
      case 74:
         game.connect(38, GameLogic.registering);
         break;
      case 75:
         game.openUpgrade();
         break;
      case 76:
         resetSession();
         GameLogic.setMode(-1);
         setScreen(8);
         break;
      case 80:
         GameLogic.currentDialog.showNewContact();
         break;
      case 81:
         GameLogic.currentDialog.showNewMessage();
         break;
      case 90:
      case 91:
         // Yes sets sound level 3 on channel 0; both answers let LoadingThread go on and save the
         // settings.
         if(code == 90) {
            SoundManager.setSoundLevel(0, 3);
         }
         LoadingThread.state = 4;
         SettingsStore.save(false);
         break;
      case 95:
         menuOpen = false;
         break;
      case 96:
         openSlots(2);
         break;
      case 97:
         // Back to a menu: a single game opens the player count list; a Bluetooth or online game
         // ends the session first and returns to 18 or the lobby 34.
         int mode = GameLogic.mode;
         if(mode != 0) {
            resetSession();
         }
         if(mode == 1) {
            GameLogic.setMode(-1);
         }
         setScreen(mode == 0 ? 61 : (mode == 1 ? 18 : 34));
         break;
      case 99:
         back();
         break;
      default:
         // List entries use 200 and up, slots 100 and up, and the remaining codes are settings
         // toggles.
         if(code >= 200) {
            choose(code - 200);
         } else if(code >= 100) {
            slot(code - 100);
         } else {
            // settings on/off items: 30 + the id SoundManager.toggleSetting takes
            SoundManager.toggleSetting(code - 30);
         }
         break;
      }
      dirty = true;
   }

   private void back() {
      // Back closes first the slot list, then the in-game menu, and only then leaves the screen.
      if(slotMode != 0) {
         slotMode = 0;
         menuIndex = 0;
         return;
      }
      if(displayState == 5) {
         menuOpen = false;
         return;
      }
      switch(currentScreen) {
      case 7:
         SettingsStore.save(false);
         setScreen(8);
         break;
      case 11:
         // Leaving the online menu drops the online mode and returns to restoreMode, the main menu
         // 8 by default.
         GameLogic.setMode(-1);
         setScreen(restoreMode);
         break;
      case 95:
         setScreen(11);
         break;
      case 24:
      case 55:
      case 26:
         setScreen(34);
         break;
      // The sound question cannot be skipped with Back; it needs a yes or no.
      case 10:
         break;
      default:
         setScreen(8);
         break;
      }
   }

   // an entry of the lists 24 (records) and 26 (contacts)
   private void choose(int i) {
      // A contact opens its chat; a record asks the server for its details with connect id 52.
      if(currentScreen == 26) {
         GameLogic.currentDialog.openChatLog(i);
         return;
      }
      selectedItem = i + 1;
      GameLogic.recordId = DurakGame.savedRecords[i].id;
      game.connect(52, GameLogic.registering);
   }

   // a slot of the slot list: save, load a single game or load a Bluetooth game and host it
   private void slot(int i) {
      // The mode is kept before the list closes, so a later step still knows what the slot was
      // for.
      int mode = slotMode;
      slotMode = 0;
      menuIndex = 0;
      if(mode == 2) {
         // Slots are stored from 1, so list item 0 is slot 1.
         GameStorage.saveGame(i + 1, GameLogic.mode);
         menuOpen = false;
         return;
      }
      final byte[] data = GameStorage.loadRecord(0, i + 1, mode == 3 ? 1 : 0);
      // No saved data: the list closes and nothing is loaded.
      if(data == null) {
         return;
      }
      if(mode == 3) {
         resetSession();
         // subMode 1 makes beginRound keep the loaded table instead of dealing.
         GameLogic.subMode = 1;
         game.loadGameState(data);
         game.hostGame();
         setScreen(18);
         return;
      }
      game.loadGameState(data);
      GameLogic.setMode(0);
      // a computer player to move goes on by itself
      new Thread() {
         // On its own thread, so the synchronized key handler returns and the canvas can repaint
         // while the computer plays.
         public void run() {
            game.gameState.playTurn();
         }
      }.start();
   }

   // ---------------------------------------------------------------- keys

   protected final synchronized void keyPressed(int code) {
      if(waitKey) {
         // The key only releases the thread waiting on idleLock and does nothing else.
         waitKey = false;
         synchronized(GameLogic.idleLock) {
            GameLogic.idleLock.notifyAll();
         }
         return;
      }
      int key = getGameAction(code);
      dirty = true;
      switch(currentScreen) {
      // Keys are ignored on the splash screens; tick moves screen 0 on.
      case 3:
      case 0:
         return;
      case 6:
         // After a result, an online game returns to the lobby and any other deals the next game.
         if(GameLogic.mode == 2) {
            setScreen(34);
         } else {
            setScreen(14);
            dealing = false;
            game.startNextGame();
         }
         return;
      case 19:
         if(GameLogic.mode == 2 && GameLogic.started) {
            setScreen(34);
         } else {
            GameLogic.setMode(-1);
            setScreen(8);
         }
         return;
      case 21:
         // Only key code -7 leaves the status screen, stopping the loading bar first.
         if(code == -7) {
            LoadingBar.cancel();
            game.onBackKey();
         }
         return;
      case 64:
         // Restoring runs on its own thread so the key handler returns at once.
         new Thread() {
            public void run() {
               game.restoreState();
            }
         }.start();
         return;
      }
      if(displayState == 5 && !menuOpen) {
         int size = DurakGame.cardCount(DurakGame.localPlayer);
         if(key == LEFT && size > 0) {
            // The cursor wraps: at 0 with 5 cards LEFT gives (0 + 4) % 5 = 4.
            cursor = (cursor + size - 1) % size;
         } else if(key == RIGHT && size > 0) {
            cursor = (cursor + 1) % size;
         } else if(code == -7 || code == KEY_POUND || key == DOWN || key == GAME_D) {
            highlight = false;
            game.sendEndTurn();
         } else if(code == -6 || code == KEY_STAR) {
            menuOpen = true;
            menuIndex = 0;
         } else if(key == FIRE && cardsEnabled && DurakGame.canPlay(DurakGame.localPlayer, cursor)) {
            highlight = false;
            game.playCard(cursor);
         }
         return;
      }
      // Rebuilt here so that menuIndex and codes match the items paint last drew.
      buildMenu();
      int size = labels.size();
      if(key == UP) {
         // Moves wrap: UP from item 0 of 6 gives (0 + 5) % 6 = 5.
         menuIndex = (menuIndex + size - 1) % size;
      } else if(key == DOWN) {
         menuIndex = (menuIndex + 1) % size;
      } else if(key == FIRE || code == -6) {
         action(((Integer)codes.elementAt(menuIndex)).intValue());
      } else if(code == -7) {
         action(99);
      }
   }
}
