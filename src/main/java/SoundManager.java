/*
 * Keeps per-slot sound and vibrate levels in static arrays and turns play and vibrate requests
 * into calls on one shared PlayerThread or on the Display. A level of 0 means off everywhere, and
 * 4 is the on value used by toggles. Sound requests go through play, which creates the
 * PlayerThread on first use. After that, play queues a sound only when nothing is playing or the
 * new request has a higher priority. Vibration does nothing until setDisplay has been called.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A class that manages on/off states for the various sound effects in the
 * game. It also manages the directing of sound and vibrate requests to the
 * correct platform functions.
 */
public final class SoundManager {

    /**
     * Indexed by slot 0 to 3, with each entry a level from 0 to 4. Slot 0 also drives the volume
     * of both sound resources.
     */
    private static int[] soundLevels = new int[4];

    private static int[] vibrateLevels = new int[4];

    /**
     * Priority of the sound last handed to the player. It starts at -1, below the priority 2 used
     * by every play request here.
     */
    private static int currentPriority = -1;

    /**
     * Created by the first play call and reused afterwards. While it is still null, stop does
     * nothing.
     */
    private static PlayerThread player = null;

    private static Display display = null;

    private SoundManager() {
    }

    public static void setDisplay(Display display) {
        SoundManager.display = display;
    }

    public static synchronized void stop() {
        if (player != null) {
            player.shutdown();
        }
    }

    public static void setVolume(int level, Player p) {
        // 0, 1, 2, 3 -> 0 33 66 100
        int value = level * 100 / 3;
        if (p != null) {
            VolumeControl control = (VolumeControl) p
                    .getControl("VolumeControl");
            if (control != null) {
                // Set the actual player's state to reflect the user's choice.
                control.setLevel(value);
            }
        }
    }

    /**
     * Wraps after 3, so 3 gives 0.
     */
    private static int nextLevel(int currentLevel) {
        return (currentLevel + 1) % 4;
    }

    /**
     * Each call steps slot 0 through 0, 1, 2, 3 and back to 0. Through setSoundLevel it also
     * updates the volume of both sounds.
     */
    public static void cycleSoundLevel() {
        setSoundLevel(0, nextLevel(getSoundLevel(0)));
    }

    /**
     * Swaps off (0) and on (4); any other value yields -1.
     */
    private static int toggleLevel(int currentValue) {
        switch (currentValue) {
            case 0:
                return 4;
            case 4:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * While a sound is playing, a request of lower or equal priority is dropped; when the player
     * is idle, any request is queued and its priority recorded. Example: while a priority 2 sound
     * plays, another priority 2 request is ignored.
     */
    private static void play(Player sound, int priority) {
        if (player == null) {
            currentPriority = priority;
            player = new PlayerThread(sound);
        } else {
            if (!player.isPlaying() || (priority > currentPriority)) {
                currentPriority = priority;
                player.queue(sound);
            }
        }
    }

    /**
     * The index is not range-checked here, so it must be 0 to 3. Any nonzero level plays the first
     * sound resource whatever its exact value, at the same priority as playAlert.
     */
    public static void playEffect(int index) {
        switch (soundLevels[index]) {
            case 0:
                return;
            default: {
                Player sound = ResourceLoader.getSound(0);
                play(sound, 2);
                return;
            }
        }
    }

    /**
     * Follows the same rules as playEffect but plays the second sound resource.
     */
    public static void playAlert(int index) {
        switch (soundLevels[index]) {
            case 0:
                return;
            default: {
                Player sound = ResourceLoader.getSound(1);
                play(sound, 2);
                return;
            }
        }
    }

    /**
     * Any nonzero level for the slot gives a fixed 500 ms vibration.
     */
    public static void vibrate(int index) {
        if (display != null) {
            switch (vibrateLevels[index]) {
                case 0:
                    return;
                default:
                    display.vibrate(500);
                    return;
            }
        }
    }

    /**
     * An out-of-range index reads as 0, meaning off.
     */
    protected static int getSoundLevel(int index) {
        if (index >= 0 && index < soundLevels.length) {
            return soundLevels[index];
        }
        return 0;
    }

    /**
     * Bad indexes and levels outside 0 to 4 are ignored without error. Only slot 0 changes player
     * volumes.
     */
    protected static void setSoundLevel(int index, int level) {
        if (index >= 0 && index < soundLevels.length) {
            if (level < 0 || level > 4)
                return;
            soundLevels[index] = level;
            switch (index) {
                case 0: // Sound Effects
                    setVolume(level, ResourceLoader.getSound(0));
                    setVolume(level, ResourceLoader.getSound(1));
                    break;
            }
        }
    }

    /**
     * Unlike getSoundLevel, an out-of-range index reads as 4, the on value.
     */
    protected static int getVibrateLevel(int index) {
        if (index >= 0 && index < vibrateLevels.length) {
            return vibrateLevels[index];
        }
        return 4;
    }

    protected static void setVibrateLevel(int index, int level) {
        if (index >= 0 && index < vibrateLevels.length) {
            if (level < 0 || level > 4)
                return;
            vibrateLevels[index] = level;
        }
    }

    /**
     * Maps setting identifiers 8, 9 and 7 to sound slots 1, 2 and 3, and 10, 11 and 1 to vibrate
     * slots 1, 2 and 3. Any other identifier changes nothing.
     */
    protected static void toggleSetting(int index) {
        int newlevel = -1;
        switch (index) {
            case 10:
                newlevel = toggleLevel(vibrateLevels[1]);
                vibrateLevels[1] = newlevel;
                break;
            case 8:
                newlevel = toggleLevel(soundLevels[1]);
                soundLevels[1] = newlevel;
                break;
            case 11:
                newlevel = toggleLevel(vibrateLevels[2]);
                vibrateLevels[2] = newlevel;
                break;
            case 9:
                newlevel = toggleLevel(soundLevels[2]);
                soundLevels[2] = newlevel;
                break;
            case 1:
                newlevel = toggleLevel(vibrateLevels[3]);
                vibrateLevels[3] = newlevel;
                break;
            case 7:
                newlevel = toggleLevel(soundLevels[3]);
                soundLevels[3] = newlevel;
                break;
        }
    }

    /**
     * A level outside 0 to 4 returns an empty string without a lookup.
     */
    protected static String getLevelName(int level) {
        switch (level) {
            case 0:
                return Localization.lookup("off");
            case 1:
                return Localization.lookup("min");
            case 2:
                return Localization.lookup("mid");
            case 3:
                return Localization.lookup("max");
            case 4:
                return Localization.lookup("on");
        }
        return "";
    }
}
