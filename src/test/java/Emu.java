/*
 * Boots the emulator once per JVM and returns the GameLogic singleton; key sends key codes
 * straight to its screens, and waitFor polls a condition until a deadline, failing with the
 * current screen number.
 */
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Starts GameMIDlet once per JVM in MicroEmulator's headless mode, up to the main menu. */
public class Emu {
    static GameLogic game;

    /**
     * Synchronized and cached in game, so later or concurrent callers get the same instance; if
     * the menu never shows, the AssertionError leaves game null and the next call starts over.
     */
    static synchronized GameLogic start() throws Exception {
        if (game == null) {
            // Each JVM run gets a new, empty temporary directory as its home.
            System.setProperty("user.home", Files.createTempDirectory("emu").toString());
            System.setProperty("java.awt.headless", "true");
            Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
                    "--resizableDevice", "240", "320", "--propertiesjad", "durak.jad",
                    "--impl", "SmsConnector", "--impl", "BluetoothConnector", "GameMIDlet"}));
            // A daemon thread, so the emulator does not keep the JVM alive after the tests.
            t.setDaemon(true);
            t.start();
            // Checks every 300 ms for up to 30 seconds until screen 4 or 8 shows.
            long end = System.currentTimeMillis() + 30000;
            while (ScreenManager.currentScreen != 4 && ScreenManager.currentScreen != 8) {
                if (ScreenManager.currentScreen == 0 || ScreenManager.currentScreen == 10) {
                    key(-6); // "press any key" after the splash; the sound question: yes
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no main menu, screen " + ScreenManager.currentScreen);
                }
                Thread.sleep(300);
            }
            game = GameLogic.getInstance();
        }
        return game;
    }

    /** Polls the condition every 20 ms; fails after ms milliseconds. */
    static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out, screen " + ScreenManager.currentScreen);
            }
            Thread.sleep(20);
        }
    }

    static void key(int keyCode) {
        GameLogic.getInstance().screens.keyPressed(keyCode);
    }
}
