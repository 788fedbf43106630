/*
 * Reads every game asset from the single resource file /res/game.res in a fixed order: eleven
 * sprites, then three font sets, then two MIDI players. Each record carries its own size or count
 * fields. load must run before the getters are used; between sections it advances loadProgress and
 * sets the splash image from sprite 0. Each reader catches its own exceptions and returns null or
 * a partly filled object, so a bad record leaves that slot empty and later reads continue from
 * wherever the stream stopped. unload clears the sprites, font sets 1 and 2, and the players.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * class provided access to game resources
 * 
 */
public final class ResourceLoader {

    /**
     * Array sizes match the loop counts in readSprites, readFonts and readSounds.
     */
    private static Sprite[] sprites = new Sprite[11];
    private static FontSet[] fonts = new FontSet[3];
    private static Player[] sounds = new Player[2];
    public static int loadProgress = 0;

    public static void load() {
        InputStream in = GameLogic.getInstance().getClass()
                .getResourceAsStream(resourcePath("game.res"));
        DataInputStream dis = new DataInputStream(in);

        loadProgress = 35;
        readSprites(dis);
        loadProgress = 77;
        // Sprite 0 becomes the splash as soon as sprites are read, before fonts and sounds are
        // loaded.
        ScreenManager.setSplashImage(getSprite(0).getImage());

        readFonts(dis);
        loadProgress = 88;
        ScreenManager.repaint(true);

        readSounds(dis);
        try {
            dis.close();
        }
        catch (Exception e) {
        }
    }

    private static void readSounds(DataInputStream stream) {

        // menu Back and effects
        sounds[0] = readSound(stream);
        // game Back and effects
        sounds[1] = readSound(stream);
    }

    /**
     * Record layout is a type byte, a loop-count byte, an int length, then that many audio bytes.
     * Only type 0 (MIDI) is accepted; any other type throws inside the try and returns null. A
     * loop byte of 0xFF reads as -1, which setLoopCount takes as endless looping.
     */
    private static Player readSound(DataInputStream stream) {

        Player sound = null;
        byte type, loop;

        try {
            type = stream.readByte();
            loop = stream.readByte();

            int size = stream.readInt();

            byte[] bytes = readBytes(stream, size);

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

            switch (type) {

            case 0: // midi
                sound = Manager.createPlayer(bais, "audio/midi");
                sound.realize();
                sound.setLoopCount(loop);
                // The player's volume is taken from the sound level at index 0.
                SoundManager.setVolume(SoundManager.getSoundLevel(0), sound);
                break;

            default:
                throw new IllegalArgumentException("Unknown sound type: "
                        + type);
            }
        }
        catch (Exception e) {
            // ignored
        }

        return sound;
    }

    private static void readSprites(DataInputStream stream) {

        for (int i = 0; i < 11; i++) {
            sprites[i] = readSprite(stream);
        }
    }

    private static void readFonts(DataInputStream stream) {

        fonts[0] = readFont(stream);

        fonts[1] = readFont(stream);

        fonts[2] = readFont(stream);
    }

    /**
     * Layout is a columns byte, a rows byte, then an image record as read by readImage.
     */
    private static Sprite readSprite(DataInputStream stream) {

        Sprite sprite = null;

        try {
            byte columns = stream.readByte();
            byte rows = stream.readByte();

            Image image = readImage(stream);

            sprite = new Sprite(image, columns, rows);
        }
        catch (Exception e) {
            // ignored
        }

        return sprite;
    }

    public static String resourcePath(String name) {
        return "/res/" + name;
    }

    /**
     * Layout is a count byte, then for each glyph font four shorts (first, last, height, columns),
     * height*columns width bytes, and an image. For example, height 4 and columns 16 read 64
     * widths. A count above four is still read through, but FontSet.add keeps only four fonts.
     */
    private static FontSet readFont(DataInputStream stream) {

        FontSet set = new FontSet();

        try {
            int size = stream.readByte();

            for (; size-- > 0;) {
                short first = stream.readShort();
                short last = stream.readShort();
                short height = stream.readShort();
                short columns = stream.readShort();

                int[] widths = readInts(stream, height * columns);
                Image image = readImage(stream);

                GlyphFont font = new GlyphFont(image, widths, first, last,
                        height, columns);

                set.add(font);
            }
        }
        catch (Exception e) {
            // ignored
        }

        return set;
    }

    /**
     * Layout is an int length followed by that many bytes of encoded image data.
     */
    private static Image readImage(DataInputStream stream) {

        Image img = null;

        try {

            int imageLength = stream.readInt();

            img = Image.createImage(readBytes(stream, imageLength), 0,
                    imageLength);
        }
        catch (Exception e) {
            // ignored
        }

        return img;
    }

    /**
     * Loops because read may return fewer bytes than requested; it stops when the buffer is full
     * or read returns a negative value.
     */
    private static byte[] readBytes(DataInputStream stream, int length) {

        byte[] buffer = new byte[length];

        int r = 0;
        int read = 0;

        try {
            do {
                read = stream.read(buffer, r, buffer.length - r);
                r += read;
            }
            while (read >= 0 && r < buffer.length);
        }
        catch (Exception e) {
            // ignored
        }

        return buffer;
    }

    /**
     * Each value is one signed byte widened to int, so widths range from -128 to 127.
     */
    private static int[] readInts(DataInputStream stream, int length) {

        int[] ints = new int[length];
        int i = 0;

        try {
            for (; length-- > 0;) {
                ints[i++] = stream.readByte();
            }
        }
        catch (Exception e) {
            // ignored
        }

        return ints;
    }

    public static Sprite getSprite(int index) {
        // If this sprite failed to load, the slot is null and calling copy throws
        // NullPointerException.
        return sprites[index].copy();
    }

    public static FontSet getFont(int index) {
        return fonts[index];
    }

    public static Player getSound(int index) {
        return sounds[index];
    }

    public static void unload() {

        for (int i = 0; i < 11; i++) {
            sprites[i] = null;
        }

        // fonts[0] is kept, so font set 0 stays usable after unload.
        fonts[1] = null;
        fonts[2] = null;

        for (int i = 0; i < 2; i++) {
            // Each close is wrapped on its own, so a null or failing player does not stop the rest
            // from being cleared.
            try {
                sounds[i].close();
            }
            catch (Exception e) {
                // ignored
            }
            sounds[i] = null;
        }
    }
}
