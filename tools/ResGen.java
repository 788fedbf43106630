/*
 * Builds the game's binary resource files from code and two text files. main writes game.res as
 * one stream in a fixed order: eleven sprites, three glyph fonts, then two MIDI sounds. It then
 * calls texts for each language, which writes that language's .res file. Nothing in game.res names
 * an entry, so each is known only by its position in the stream. Moving or inserting a write
 * changes the index of every entry after it.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources/res/ (run from the repo root):
 * game.res (sprites, glyph fonts drawn from a system font, MIDI sounds, in ResourceLoader's format)
 * and en.res / ru.res (Localization's writeUTF pairs) from res-src/en.txt and res-src/ru.txt.
 * Run: java tools/ResGen.java
 */
public class ResGen {
    static final String OUT = "src/main/resources/res/";
    static final String FACE = "DejaVu Sans";

    public static void main(String[] args) throws Exception {
        // Set before any AWT class is used, so fonts and images can be rendered without a display.
        System.setProperty("java.awt.headless", "true");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "game.res"));
        // sprites 0, 1: splash pictures
        sprite(out, 1, 1, fill(240, 320, 0xFF0B4D1E));
        // The second splash is the same plain green picture as the first.
        sprite(out, 1, 1, fill(240, 320, 0xFF0B4D1E));
        // sprite 2: card faces, frame r - 6 (ranks 6..A), state s (suits)
        sprite(out, 9, 4, faces());
        // sprite 3: card back
        BufferedImage back = fill(26, 36, 0xFF1E3C9A);
        // Uses createGraphics directly rather than graphics(), because only rectangles are drawn
        // here. drawRect covers width + 1 pixels, so the 25 by 35 outline fills the whole 26 by 36
        // image.
        Graphics2D g = back.createGraphics();
        g.setColor(Color.WHITE); g.drawRect(1, 1, 23, 33);
        g.setColor(Color.BLACK); g.drawRect(0, 0, 25, 35);
        sprite(out, 1, 1, back);
        // Seven placeholders, sprites 4 through 10, each one fully transparent pixel.
        for (int i = 4; i <= 10; i++) sprite(out, 1, 1, fill(1, 1, 0));
        // fonts: 0 normal, 1 highlight, 2 small
        font(out, new Font(FACE, Font.PLAIN, 12), 0xFFFFFF);
        font(out, new Font(FACE, Font.BOLD, 12), 0xFFE040);
        font(out, new Font(FACE, Font.PLAIN, 10), 0xFFFFFF);
        // sounds: menu and game, type 0 (MIDI), loop 1
        for (int i = 0; i < 2; i++) {
            byte[] midi = midi(60 + 7 * i);
            // Each sound is a type byte 0, a loop byte 1, the int length, then the MIDI bytes. The
            // two notes are 60 and 67.
            out.writeByte(0); out.writeByte(1); out.writeInt(midi.length); out.write(midi);
        }
        out.close();
        // texts writes en.res and ru.res before returning. The key checks below only report to
        // stderr, so both files are written even when keys differ.
        Map<String, String> en = texts("en"), ru = texts("ru");
        for (String k : en.keySet()) if (!ru.containsKey(k)) System.err.println("ru.txt lacks " + k);
        for (String k : ru.keySet()) if (!en.containsKey(k)) System.err.println("en.txt lacks " + k);
    }

    static BufferedImage fill(int w, int h, int argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        return img;
    }

    static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static BufferedImage faces() {
        String[] ranks = {"6", "7", "8", "9", "10", "J", "Q", "K", "A"};
        String[] suits = {"\u2660", "\u2663", "\u2666", "\u2665"}, letters = {"S", "C", "D", "H"};
        // A 9 by 4 grid of 26 by 36 cells: the column is the rank index and the row is the suit,
        // giving 234 by 144 pixels.
        BufferedImage img = new BufferedImage(26 * 9, 36 * 4, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        Font rankFont = new Font(FACE, Font.BOLD, 12), suitFont = new Font(FACE, Font.PLAIN, 18);
        // canDisplayUpTo returns -1 only when every suit character has a glyph. Otherwise the
        // cards show the letters S, C, D, H in the rank font.
        boolean symbols = suitFont.canDisplayUpTo(String.join("", suits)) < 0;
        for (int s = 0; s < 4; s++) for (int r = 0; r < 9; r++) {
            int x = r * 26, y = s * 36;
            g.setColor(Color.WHITE); g.fillRect(x, y, 26, 36);
            g.setColor(Color.DARK_GRAY); g.drawRect(x, y, 25, 35);
            // Rows 2 and 3, diamonds and hearts, are drawn in red.
            g.setColor(s >= 2 ? new Color(0xD00000) : Color.BLACK);
            g.setFont(rankFont);
            g.drawString(ranks[r], x + 3, y + 13);
            g.setFont(symbols ? suitFont : rankFont);
            String suit = symbols ? suits[s] : letters[s];
            // The suit is right-aligned two pixels inside the cell, with its baseline 4 pixels
            // above the cell's bottom.
            g.drawString(suit, x + 24 - g.getFontMetrics().stringWidth(suit), y + 32);
        }
        return img;
    }

    static void sprite(DataOutputStream out, int columns, int rows, BufferedImage img) throws IOException {
        // Columns and rows are stored as single bytes, giving the frame grid of the picture.
        out.writeByte(columns); out.writeByte(rows);
        png(out, img);
    }

    static void png(DataOutputStream out, BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        // An int byte count comes before the PNG data, so a reader can skip or slice it.
        out.writeInt(bytes.size()); bytes.writeTo(out);
    }

    /** Two glyph sheets of 16 columns: Latin 32..126 and Cyrillic 0x401..0x451. */
    static void font(DataOutputStream out, Font font, int rgb) throws IOException {
        // The count of glyph sheets that follow.
        out.writeByte(2);
        sheet(out, font, rgb, 32, 126);
        sheet(out, font, rgb, 0x401, 0x451);
    }

    static void sheet(DataOutputStream out, Font font, int rgb, int first, int last) throws IOException {
        // Ceiling division: Latin 32..126 is 95 characters, so (94 + 16) / 16 = 6 rows. Cyrillic
        // 0x401..0x451 is 81 characters, so (80 + 16) / 16 = 6 rows.
        int columns = 16, rows = (last - first + columns) / columns;
        FontMetrics fm = graphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).getFontMetrics(font);
        // Every cell takes the widest glyph's width and the full ascent plus descent, so any
        // character's cell follows from its index alone.
        int cw = 0, ch = fm.getAscent() + fm.getDescent();
        for (int c = first; c <= last; c++) cw = Math.max(cw, fm.charWidth(c));
        BufferedImage img = new BufferedImage(cw * columns, ch * rows, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setFont(font); g.setColor(new Color(rgb));
        // Cells past the last character keep width 0; Latin fills 95 of its 96 cells.
        byte[] widths = new byte[rows * columns];
        for (int c = first; c <= last; c++) {
            int i = c - first;
            widths[i] = (byte) fm.charWidth(c);
            // Glyph i goes to column i % 16, row i / 16, with its baseline at the ascent. For
            // example, 'A' (65) is i = 33 in the Latin sheet: column 1, row 2.
            g.drawString(String.valueOf((char) c), (i % columns) * cw, (i / columns) * ch + fm.getAscent());
        }
        // Sheet layout: first, last, rows and columns as shorts, then rows × columns width bytes,
        // then the PNG.
        out.writeShort(first); out.writeShort(last); out.writeShort(rows); out.writeShort(columns);
        out.write(widths);
        png(out, img);
    }

    /** A one-note MIDI file (format 0). */
    static byte[] midi(int note) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
        d.writeBytes("MThd"); d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(96);
        // Events: at delta 0, note-on with velocity 64. After 96 ticks (one quarter note),
        // note-off. At delta 0, the end-of-track meta event FF 2F 00.
        byte[] track = {0, (byte) 0x90, (byte) note, 64, 96, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
        d.writeBytes("MTrk"); d.writeInt(track.length); d.write(track);
        return b.toByteArray();
    }

    /** res-src/LANG.txt (key=text lines, \n for a line break) into LANG.res. */
    static Map<String, String> texts(String lang) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get("res-src/" + lang + ".txt"), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            // Comment lines and lines without '=' are skipped. The text may itself contain '=',
            // since only the first one splits key from text.
            if (line.startsWith("#") || eq < 0) continue;
            // Only the key is trimmed. A repeated key replaces the earlier text but keeps the
            // first key's place in the map.
            map.put(line.substring(0, eq).trim(), line.substring(eq + 1).replace("\\n", "\n"));
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + lang + ".res"));
        // Each pair is two writeUTF strings, key then text, in file order.
        for (Map.Entry<String, String> e : map.entrySet()) { out.writeUTF(e.getKey()); out.writeUTF(e.getValue()); }
        out.close();
        return map;
    }
}
