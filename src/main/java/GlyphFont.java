/*
 * Draws text with glyphs cut from one sheet image laid out as a grid. Character firstChar sits in
 * the top-left cell, and later characters fill rows of `columns` cells. Cell size is the image
 * width divided by the column count and the image height divided by the glyphHeight argument.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphFont {

    private int firstChar;
    private int lastChar;
    private int columns;
    private int[] widths;
    private Image image;
    private int charWidth;
    private int charHeight;

    public GlyphFont (Image image, int[] widths, int firstChar, int lastChar, int glyphHeight, int columns) {
        this.image = image;
        this.firstChar = firstChar;
        this.lastChar = lastChar;
        this.columns = columns;
        this.widths = widths;
        this.charWidth = image.getWidth() / columns;
        this.charHeight = image.getHeight() / glyphHeight;
    }

    public final boolean contains(char ch) {
        return ch >= firstChar && ch <= lastChar;
    }

    /**
     * Characters outside the range report half the cell width, for example 8 for a 16-pixel cell.
     * In-range characters read widths, so it needs an entry for every character from firstChar to
     * lastChar.
     */
    public final int getWidth(char ch) {
        if (ch < firstChar || ch > lastChar) {
            return charWidth >>> 1;
        }
        return widths[ch - firstChar];
    }

    public final int getHeight() {
        return charHeight;
    }

    public final int getCellWidth() {
        return charWidth;
    }

    public final int getLineHeight() {
        return charHeight;
    }

    int charIndex, row, column;

    /**
     * Index 17 with 8 columns gives row 2, column 1. The whole sheet is then drawn one cell left
     * and two cells up inside a clip the size of the glyph, so only that glyph shows at (x, y).
     */
    public final void drawChar(Graphics gc, int x, int y, char ch) {
        if (ch < firstChar || ch > lastChar) {
            return;
        }
        charIndex = ch - firstChar;
        row = charIndex / columns;
        column = charIndex % columns;

        gc.clipRect(x, y, getWidth(ch), getHeight());
        gc.drawImage(image,
                x - (column * charWidth),
                y - (row * charHeight),
                Graphics.TOP | Graphics.LEFT);
    }
}
