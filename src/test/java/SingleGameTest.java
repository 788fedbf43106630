/*
 * Drives the game through the emulator as a player would: each test begins with start, presses
 * keys with key or action, and uses waitFor to keep painting frames off screen until a condition
 * on the static game state holds. The first three tests play a full two-player game by keys, save
 * a game to a slot and load it back, and change settings and read them back. The rules part builds
 * a two-player table directly through table, which sets DurakGame's static fields, some of them by
 * reflection. It then checks move legality, the end of a round, a lock order between the
 * computer's turn and an arriving move, serialization, slot summaries, takeover of an old name
 * store and the fallback for damaged settings. All helpers share the static game and frame fields,
 * and every test calls start first, directly or through newGame or table.
 */
import static org.junit.Assert.*;

import com.mobileap.utils.Card;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The single game through ScreenManager's keys, then the rules it rests on. */
public class SingleGameTest {
    /**
     * Set by start and read by every helper; it is replaced at the start of each test.
     */
    static GameLogic game;
    /**
     * A 240 by 320 image that is never shown; waitFor paints each frame into its graphics.
     */
    static javax.microedition.lcdui.Image frame;

    static void key(int code) {
        Emu.key(code);
    }

    /**
     * Presses the key code that the screen manager's getKeyCode gives for a Canvas game action,
     * rather than a fixed code.
     */
    static void action(int gameAction) {
        key(game.screens.getKeyCode(gameAction));
    }

    /** The started game at the main menu, no turn timer pending. */
    static void start() throws Exception {
        game = Emu.start();
        // A new off-screen frame for each start, so painting never depends on an earlier test.
        frame = javax.microedition.lcdui.Image.createImage(240, 320);
        GameLogic.nickname = "ME";
        GameLogic.stopTimeoutTimer();
        Localization.loadLocale(GameLogic.languageIndex); // the texts of the language in use
        // Screen 8 is the main menu here; settingsAreFoundAgainAfterARestart expects to return to
        // it after Back.
        game.screens.setScreen(8);
    }

    static boolean onTable() {
        // Every wait for a dealt or loaded game uses this check: display state 5.
        return ScreenManager.displayState == 5;
    }

    /** The main menu, then a new game of n players against the computer, dealt and waiting for the local player. */
    static void newGame(int n) throws Exception {
        start();
        ScreenManager.resetMenu();
        GameStorage.saveLast(n - 1); // 61 highlights the last player count
        action(Canvas.FIRE); // New game
        // Screen 61 is the player-count menu reached from New game; the next FIRE picks the
        // highlighted count n.
        assertEquals(61, ScreenManager.currentScreen);
        action(Canvas.FIRE); // n players
        // A deal gives 6 cards to each of the n seats from 36, so the deck must fall to 24 for n =
        // 2 and to 18 for n = 3.
        waitFor(() -> onTable() && DurakGame.deck.size() == 36 - 6 * n);
    }

    /** Plays the local player's turn by keys: the first playable card, else take or pass. */
    static void playTurn() throws Exception {
        // The hand size is read once and the loop stops at the first playable index.
        int hand = DurakGame.cardCount(DurakGame.localPlayer);
        // From the reset, the loop counts RIGHT presses from card 0, so i presses select card i.
        ScreenManager.resetCursor();
        for (int i = 0; i < hand; i++) {
            if (DurakGame.canPlay(DurakGame.localPlayer, i)) {
                for (int k = 0; k < i; k++) action(Canvas.RIGHT);
                action(Canvas.FIRE);
                return;
            }
        }
        // KEY_POUND is used when canPlay rejects every card, for example a defender that holds
        // only lower cards of the attacked suit.
        key(Canvas.KEY_POUND);
    }

    /** Waits for the condition, drawing extra frames off screen meanwhile: a moving card goes one step a frame. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // Each wait has its own 60 second deadline; the failure message names the screen that was
        // showing when time ran out.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out, screen " + ScreenManager.currentScreen, System.currentTimeMillis() < end);
            // A condition that waits for a card to land can only become true while frames are
            // painted, because a card moves one step per frame.
            game.screens.paint(frame.getGraphics());
            // The short sleep gives the game threads time to run between frames.
            Thread.sleep(2);
        }
    }

    /** The local player's move, no game thread in a move (they hold the game's lock). */
    static boolean localToMove() {
        // Under the game's lock no game thread is partway through a move, so currentPlayer and
        // isAnimating are read as one consistent state.
        synchronized (game.gameState.lock) {
            return onTable() && DurakGame.currentPlayer == DurakGame.localPlayer && !DurakGame.isAnimating();
        }
    }

    @Test(timeout = 600000)
    public void singleGameIsPlayedToItsEndAndTheNextStarts() throws Exception {
        newGame(2);
        // Screen 6 is the end-of-game screen, which finishRoundEndsTheGameWithTheDurak also
        // asserts; the loop plays until it appears.
        while (ScreenManager.currentScreen != 6) {
            waitFor(() -> localToMove() || ScreenManager.currentScreen == 6);
            if (localToMove()) {
                playTurn();
                // After each move, about 300 ms of frames are drawn so the card animation and the
                // computer's reply can begin before localToMove is checked again.
                long next = System.currentTimeMillis() + 300;
                waitFor(() -> System.currentTimeMillis() > next);
            }
        }
        int sum = DurakGame.getPlayer(0).points + DurakGame.getPlayer(1).points;
        assertEquals(1, DurakGame.gamesPlayed);
        assertTrue("durak: one point to the other player, draw: none", sum == 1 || sum == 0);
        key(Canvas.KEY_NUM5); // any key: the next game, scores kept
        // The next two-player deal leaves 24 cards in the deck, the same count newGame(2) waits
        // for.
        waitFor(() -> onTable() && DurakGame.deck.size() == 24);
        // The count stays 1 because the new game has only been dealt, not finished.
        assertEquals(1, DurakGame.gamesPlayed);
        waitFor(SingleGameTest::localToMove);
    }

    @Test(timeout = 120000)
    public void savedGameIsLoadedBackFromTheRecordStore() throws Exception {
        newGame(3);
        waitFor(SingleGameTest::localToMove);
        GameLogic.stopTimeoutTimer();
        // A snapshot taken before saving; both the stored record and the reloaded table must match
        // it byte for byte.
        byte[] table = DurakGame.serialize(false, DurakGame.localPlayer);
        key(-6); // in-game menu: Continue, Save, Exit to menu
        action(Canvas.DOWN);
        action(Canvas.FIRE); // Save: the 3 slots
        // The Save entry lists exactly three slots.
        assertEquals(3, GameStorage.slotNames.length);
        action(Canvas.FIRE); // slot 1
        // Choosing a slot closes the in-game menu.
        assertFalse(ScreenManager.menuOpen);
        // The record read with loadRecord(0, 1, 0) must be exactly the snapshot.
        assertArrayEquals(table, GameStorage.loadRecord(0, 1, 0));

        game.screens.setScreen(61); // what a restart offers: 61, Load game, slot 1
        // The table is cleared first, so the final comparison passes only if the load really
        // restored the state.
        DurakGame.resetTable();
        // Two DOWN presses reach Load game, the first FIRE opens the slot list and the second
        // picks slot 1.
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        action(Canvas.FIRE);
        assertTrue(onTable());
        assertArrayEquals(table, DurakGame.serialize(false, DurakGame.localPlayer));
        // The player count of 3 must also be restored, not only the cards.
        assertEquals(3, DurakGame.playerCount);
    }

    @Test
    public void settingsAreFoundAgainAfterARestart() throws Exception {
        start();
        ScreenManager.resetMenu();
        // Three DOWN presses from the top of the main menu reach Settings, screen 7.
        for (int i = 0; i < 3; i++) action(Canvas.DOWN);
        action(Canvas.FIRE); // Settings
        assertEquals(7, ScreenManager.currentScreen);
        // Expected values after one press on each entry: the sound level wraps modulo 4, so 3
        // becomes 0; the own-move sound is expected at 4 minus its old level, so 0 becomes 4 and 4
        // becomes 0.
        int sound = (SoundManager.getSoundLevel(0) + 1) % 4, turn = 4 - SoundManager.getSoundLevel(1);
        // Only languages 0 and 1 are toggled here, so 1 minus the index is the other one.
        int language = 1 - GameLogic.languageIndex;
        // The back text before the change; a different text afterwards shows that the texts of the
        // new language were loaded.
        String back = Localization.lookup("back");
        action(Canvas.FIRE); // sound level
        action(Canvas.DOWN);
        action(Canvas.FIRE); // sound of the own move on/off
        // Six DOWN presses go from the own-move sound entry to the language entry.
        for (int i = 0; i < 6; i++) action(Canvas.DOWN);
        action(Canvas.FIRE); // language
        assertNotEquals(back, Localization.lookup("back"));
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.FIRE); // Back: saved
        assertEquals(8, ScreenManager.currentScreen);

        // All three settings are overwritten in memory, so the asserts below pass only if load
        // reads them back from the store.
        SoundManager.setSoundLevel(0, 0);
        SoundManager.setSoundLevel(1, 0);
        GameLogic.setLanguage(1 - language);
        SettingsStore.load(); // as a restart does
        Localization.loadLocale(GameLogic.languageIndex);
        assertEquals(sound, SoundManager.getSoundLevel(0));
        assertEquals(turn, SoundManager.getSoundLevel(1));
        assertEquals(language, GameLogic.languageIndex);
        assertNotEquals(back, Localization.lookup("back"));
    }

    // ---------------------------------------------------------------- rules

    static Vector cards(int... sr) {
        // Each int is suit * 100 + rank: 107 is suit 1 rank 7, 306 is suit 3 rank 6, and 7 is suit
        // 0 rank 7.
        Vector v = new Vector();
        for (int c : sr) v.addElement(Card.card(c / 100, c % 100));
        return v;
    }

    static void set(String field, Object value) throws Exception {
        // Sets a static field of DurakGame by name; setAccessible reaches fields that are not
        // visible here, and the null target works only because the fields are static.
        java.lang.reflect.Field f = DurakGame.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A two-player table off screen: seat 0 (local) attacks seat 1 (computer); trump suit 3; cards as suit * 100 + rank. */
    static void table(Vector h0, Vector h1, Vector attack, Vector defended, int deck, int current) throws Exception {
        start();
        GameLogic.setMode(0);
        DurakGame.playerCount = 2;
        // The table is reset before the hands and piles are filled in, so nothing from an earlier
        // game remains.
        DurakGame.resetTable();
        game.gameState.setLocalPlayer(0);
        DurakGame.setPassLimit();
        DurakGame.players[0].cards = h0;
        DurakGame.players[1].cards = h1;
        DurakGame.players[0].role = 0;
        DurakGame.players[1].role = 1;
        DurakGame.players[0].points = 0;
        DurakGame.players[1].points = 0;
        // The given cards are added to the table's own attack and defended vectors.
        DurakGame.getAttackCards().addAll(attack);
        DurakGame.getDefendedCards().addAll(defended);
        // Filler cards come from suits 0 to 2 with ranks 6 to 14, never trump suit 3; for i = 4
        // the card is suit 1 rank 10. Only their count matters to the tests.
        for (int i = 0; i < deck; i++) DurakGame.deck.addElement(Card.card(i % 3, 6 + i % 9));
        DurakGame.trumpSuit = 3;
        DurakGame.defender = 1;
        DurakGame.currentPlayer = current;
        // attackCount matches the cards already led; the reflective sets that follow reset the
        // other round fields, which would otherwise keep values from an earlier test.
        DurakGame.attackCount = attack.size();
        set("attackLimit", 5);
        set("passCount", 0);
        set("takeNext", 0);
        set("defenderTaking", false);
        set("firstRound", false);
        set("lastPlayer", 0);
    }

    @Test
    public void canPlayFollowsTheRules() throws Exception {
        // Seat 1 defends against the 7 of suit 0; its indexes 0 to 3 hold the 8 of suit 0, the 6
        // of trump, the 6 of suit 0 and the 10 of suit 1.
        table(cards(7, 107, 209), cards(8, 306, 6, 110), cards(7), cards(), 10, 1);
        assertTrue("higher card of the suit", DurakGame.canPlay(1, 0));
        assertTrue("trump", DurakGame.canPlay(1, 1));
        assertFalse("lower card", DurakGame.canPlay(1, 2));
        assertFalse("other suit", DurakGame.canPlay(1, 3));
        // Seat 0 cannot play while seat 1 is the current player.
        assertFalse("not his move", DurakGame.canPlay(0, 1));
        DurakGame.currentPlayer = 0;
        // Seat 0's card 1 is 107, rank 7, which matches the 7 already on the table.
        assertTrue("rank on the table", DurakGame.canPlay(0, 1));
        // Card 209 has rank 9, which is not on the table.
        assertFalse("rank not on the table", DurakGame.canPlay(0, 2));
        // With attackLimit set to 5 by table, five cards led means no more may be added.
        DurakGame.attackCount = 5;
        assertFalse("attack limit", DurakGame.canPlay(0, 1));
        // With the attack pile empty, any card may lead.
        DurakGame.getAttackCards().removeAllElements();
        assertTrue("any card opens", DurakGame.canPlay(0, 2));
    }

    @Test(timeout = 60000)
    public void finishRoundRefillsTheHands() throws Exception {
        // Both seats hold 5 cards and the deck 10; the beaten-off round refills each hand to 6, so
        // 2 cards are drawn and 8 remain.
        table(cards(10, 11, 12, 13, 14), cards(106, 107, 108, 109, 110), cards(7), cards(8), 10, 0);
        game.gameState.endTurn(0); // "beaten off": the round ends, both hands refilled from the deck
        GameLogic.stopTimeoutTimer();
        assertEquals(8, DurakGame.deck.size());
        assertEquals(6, DurakGame.cardCount(0));
        // Seat 1's hand is counted together with the attack pile, so a card it has already led in
        // the new round still counts toward its 6.
        assertEquals(6, DurakGame.cardCount(1) + DurakGame.getAttackCards().size());
    }

    @Test(timeout = 60000)
    public void finishRoundEndsTheGameWithTheDurak() throws Exception {
        // Seat 0 has no cards and the deck is empty, so ending the round leaves only seat 1
        // holding cards.
        table(cards(), cards(106, 107), cards(7), cards(8), 0, 0);
        DurakGame.gamesPlayed = 0;
        game.gameState.endTurn(0);
        GameLogic.stopTimeoutTimer();
        assertEquals(6, ScreenManager.currentScreen);
        // The point goes to seat 0, the player who went out.
        assertEquals(1, DurakGame.getPlayer(0).points);
        assertEquals(0, DurakGame.getPlayer(1).points);
        assertEquals(1, DurakGame.gamesPlayed);
    }

    @Test(timeout = 60000)
    public void computerEndingTheRoundLetsAnArrivingMoveWait() throws Exception {
        // the computer (seat 1) attacks and has nothing to add: its pass ends the round
        table(cards(10, 11), cards(109, 110), cards(7), cards(8), 10, 1);
        // The roles are swapped: seat 1, the current player, attacks and seat 0 defends.
        DurakGame.players[0].role = 1;
        DurakGame.players[1].role = 0;
        DurakGame.defender = 0;
        Thread computer = new Thread(game.gameState::playTurn);
        // A thread that only takes and releases the game's lock, standing in the test for a move
        // that arrives from elsewhere.
        Thread move = new Thread(() -> {
            synchronized (game.gameState.lock) {
            }
        });
        synchronized (GameLogic.eventLock) { // a move that arrived holds it and wants the game's lock next
            computer.start();
            // The move thread is started only after the computer thread is BLOCKED on a monitor;
            // if it held the game's lock at that point, the move thread could never take it.
            Emu.waitFor(() -> computer.getState() == Thread.State.BLOCKED, 10000);
            move.start();
            // The join waits at most 3 seconds; a move thread still alive after that is reported
            // as a deadlock.
            move.join(3000);
            assertFalse("deadlock", move.isAlive());
        }
        // After the test releases eventLock, the computer thread can finish its turn.
        computer.join();
        GameLogic.stopTimeoutTimer();
        // Each seat draws from 2 cards to 6 out of the 10 in the deck, which takes 8 and leaves 2.
        assertEquals(2, DurakGame.deck.size());
    }

    @Test
    public void serializeAndLoadStateKeepAGameInTheMiddle() throws Exception {
        // This is the middle of a round: seat 0 holds the 10 of suit 0 and the 11 of trump, with
        // two attack cards, one defended card and 12 cards in the deck.
        table(cards(10, 311), cards(106, 107, 108), cards(7, 107), cards(8), 12, 1);
        byte[] bytes = DurakGame.serialize(false, 0);
        DurakGame.resetTable();
        game.gameState.loadState(bytes);
        // Loading over a reset table and serializing again must give the same bytes.
        assertArrayEquals(bytes, DurakGame.serialize(false, 0));
        // Card 311 must come back at index 1 with its s field equal to 3, the 311 / 100 that cards
        // passed as its first argument.
        assertEquals(3, ((Card) DurakGame.players[0].cards.elementAt(1)).s);
        assertEquals(2, DurakGame.getAttackCards().size());
        assertEquals(12, DurakGame.deck.size());
    }

    @Test
    public void slotSummariesShowNamesScoresAndGames() throws Exception {
        table(cards(10), cards(106), cards(), cards(), 0, 1);
        DurakGame.players[0].points = 7;
        DurakGame.gamesPlayed = 9;
        // The table is saved with saveGame(2, 0); the asserts then find it in entry 1 of the slot
        // arrays and expect entry 2 to stay empty.
        GameStorage.saveGame(2, 0);
        GameStorage.loadSlotInfo(0);
        assertEquals(3, GameStorage.slotNames.length);
        assertNotEquals(Localization.lookup("empty"), GameStorage.slotNames[1]);
        // The pattern is the nickname, one or more spaces, then seat 0's 7 points.
        assertTrue(GameStorage.slotInfo[1][0], GameStorage.slotInfo[1][0].matches("ME +7"));
        assertTrue(GameStorage.slotInfo[1][4], GameStorage.slotInfo[1][4].matches(Localization.lookup("games") + " +9"));
        assertEquals(Localization.lookup("empty"), GameStorage.slotNames[2]);
    }

    @Test
    public void playerNamesOfTheOldStoreAreTakenOver() throws Exception {
        start();
        RecordStore old = RecordStore.openRecordStore("d_plname.db", true);
        for (String s : new String[] {"Jos\u00e9", "JOSE", "p\u00e4ss"}) { // length, then each char high and low byte
            byte[] b = new byte[1 + 2 * s.length()];
            b[0] = (byte) s.length();
            for (int i = 0; i < s.length(); i++) {
                b[1 + 2 * i] = (byte) (s.charAt(i) >> 8);
                b[2 + 2 * i] = (byte) s.charAt(i);
            }
            // Three records are added in order; the asserts read them as nickname, user name and
            // password.
            old.addRecord(b, 0, b.length);
        }
        old.closeRecordStore();
        GameStorage.loadPlayerName(); // what a start after an update reads, with the old settings
        assertEquals("Jos\u00e9", GameLogic.nickname);
        assertEquals("JOSE", GameLogic.userName);
        assertEquals("p\u00e4ss", GameLogic.password);
    }

    @Test
    public void damagedSettingsFallBackToTheDefaults() throws Exception {
        start();
        NetworkConnection.host = "saved.example";
        SoundManager.setSoundLevel(0, 1);
        // The save must report success before its record is damaged.
        assertTrue(SettingsStore.save(true));
        RecordStore store = RecordStore.openRecordStore("d_NewSettings", false);
        store.setRecord(3, new byte[] {1, 2}, 0, 2); // wrong CRC
        store.closeRecordStore();
        // Loading must reject the damaged record and restore the defaults, which undoes both saved
        // values.
        SettingsStore.load();
        // "server.example" is the default host and 3 the default sound level.
        assertEquals("server.example", NetworkConnection.host);
        assertEquals(3, SoundManager.getSoundLevel(0));
    }
}
