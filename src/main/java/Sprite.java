/*
 * Animates a sprite sheet whose columns are frames and whose rows are states, with each cell being
 * the image size divided by those counts. setFrame and setState pick the cell. draw shows only
 * that cell by clipping and offsetting the full image, then puts back the caller's clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    public int frameWidth, frameHeight;
    public int columns, rows, frame, state;
    private Image image = null;

    public Sprite(Image image, int _columns, int _rows) {
        this.image = image;
        init(_columns, _rows);
    }

    private void init(int _columns, int _rows) {
        this.columns = _columns;
        this.rows = _rows;

        this.frameWidth = (this.image.getWidth() / _columns);
        this.frameHeight = (this.image.getHeight() / _rows);

        resetFrame();
        setState(0);
    }

    /**
     * The copy shares the same image but starts at frame 0 and state 0 rather than taking this
     * sprite's current frame and state.
     */
    public final Sprite copy() {
        return new Sprite(getImage(), columns, rows);
    }

    public final Image getImage() {
        return image;
    }

    private void resetFrame() {
        frame = 0;
    }

    /**
     * Valid frames run from 0 to columns - 1. Anything else throws before the field is written, so
     * the current frame stays unchanged.
     */
    public final void setFrame(int frame) throws NumberFormatException {
        if (frame < 0 || frame > columns - 1) {
            throw new NumberFormatException("Image number out of range: " + frame);
        }
        this.frame = frame;
    }

    public final void setState(int state) throws NumberFormatException {
        if (state < 0 || state > rows - 1) {
            throw new NumberFormatException("State number out of range: " + state);
        }
        this.state = state;
    }

    public final void draw(Graphics gc, int x, int y) {

        int clipX = gc.getClipX();
        int clipY = gc.getClipY();
        int clipWidth = gc.getClipWidth();
        int clipHeight = gc.getClipHeight();

        gc.clipRect(x, y, frameWidth, frameHeight);

        // Shifting left by frame widths and up by state heights puts the chosen cell at (x, y).
        // For example, frame 2 of 16-pixel frames draws the sheet at x - 32.
        gc.drawImage(this.image,
                x - (frame * frameWidth),
                y - (state * frameHeight),
                Graphics.TOP | Graphics.LEFT);

        // Restoring the saved clip keeps later drawing free of this sprite's cell bounds.
        gc.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
