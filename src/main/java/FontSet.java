/*
 * Groups up to four glyph fonts into one font, routing each character to the first member whose
 * range contains it and falling back to the first member otherwise. Width and height queries go
 * through findGlyph. Drawing instead keeps a current member and calls selectGlyph only when the
 * character is not in it. drawString treats '~' and '^' as markers that switch a static underline
 * flag, which persists across calls and is shared by every instance. Cell metrics come from the
 * first member, so at least one font must be added before any query.
 */
import javax.microedition.lcdui.Graphics;

public final class FontSet {

    /**
     * Fixed capacity of four; add silently ignores any font past the fourth.
     */
    private GlyphFont[] glyphs = new GlyphFont[4];
    private int glyphCount = 0;
    private GlyphFont current = null;

    public final void add(GlyphFont font) {

        if (glyphCount < 4) {
            glyphs[glyphCount++] = font;
            // Every add resets current to the first member, so drawing starts its search from
            // there.
            current = glyphs[0];
        }
    }

    public final int charWidth(char ch) {
        // A character no member covers is measured with the first font, because findGlyph returns
        // 0 for it.
        return glyphs[findGlyph(ch)].getWidth(ch);
    }

    private int charHeight(char ch) {
        return glyphs[findGlyph(ch)].getHeight();
    }

    public final int getCellWidth() {
        return glyphs[0].getCellWidth();
    }

    public final int getCellHeight() {
        return glyphs[0].getLineHeight();
    }

    public final int stringWidth(String str) {

        int width = 0;
        for (int charIndex = 0, len = str.length(); len-- > 0;) {
            char c = str.charAt(charIndex++);
            // the underline markers are not drawn
            if (c != '~' && c != '^') {
                width += charWidth(c);
            }
        }

        return width;
    }

    public final int stringHeight(String str) {
        // Height comes from the font of the first character only; an empty string is measured as a
        // space.
        return charHeight(str.length() > 0 ? str.charAt(0) : ' ');
    }

    /**
     * Returns the first matching index, so if ranges overlap the font added earlier wins.
     */
    private int findGlyph(char ch) {
        for (int idx = 0; idx < glyphCount; ++idx) {
            if (glyphs[idx].contains(ch)) {
                return idx;
            }
        }

        return 0;
    }

    private void selectGlyph(char ch) {
        for (int idx = 0; idx < glyphCount; ++idx) {
            if (glyphs[idx].contains(ch)) {
                current = glyphs[idx];
                return;
            }
        }

        current = glyphs[0];
    }

    public static boolean underline = false;

    /**
     * Holds the caller's clip for one drawChar call so it can be put back after the glyph is
     * drawn.
     */
    private int clipX, clipY, clipWidth, clipHeight;

    private void drawChar(Graphics gc, int x, int y, char ch) {

        clipX = gc.getClipX();
        clipY = gc.getClipY();
        clipWidth = gc.getClipWidth();
        clipHeight = gc.getClipHeight();

        // Searches only when the current font lacks ch, so a run of characters from one font skips
        // the loop.
        if (!current.contains(ch)) {
            selectGlyph(ch);
        }

        // Skips characters wholly outside the clip; with clipX 0 and a glyph 8 wide, x = -8 is
        // still drawn while x = -9 is skipped.
        if (x > clipX + clipWidth || y > clipY + clipHeight
                || x < clipX - current.getWidth(ch)
                || y < clipY - current.getHeight()) {
            return;
        }

        current.drawChar(gc, x, y, ch);
        gc.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawString(Graphics gc, int x, int y, String str) {

        for (int charIndex = 0, len = str.length(); charIndex < len; charIndex++) {
            char c = str.charAt(charIndex);
            // Markers are neither drawn nor advance x, matching how stringWidth skips them.
            if (c == '~') {
                underline = true;
                continue;
            }
            if (c == '^') {
                underline = false;
                continue;
            }

            // The highlight is filled before the glyph so the glyph lands on top; it is one pixel
            // taller than the character.
            if (underline) {
                gc.setColor(0xFEC500);
                gc.fillRect(x, y, charWidth(c), charHeight(c) + 1);
            }
            drawChar(gc, x, y, c);
            x += charWidth(c);
        }

    }

    /**
     * This variant has no marker handling, so '~' and '^' are drawn as glyphs and no highlight is
     * filled.
     */
    public final void drawString(Graphics gc, int x, int y, StringBuffer str) {

        for (int charIndex = 0, len = str.length(); charIndex < len; charIndex++) {
            drawChar(gc, x, y, str.charAt(charIndex));
            x += charWidth(str.charAt(charIndex));
        }
    }
}
