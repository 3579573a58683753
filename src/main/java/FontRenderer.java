import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Draws text from a bitmap font: one row of glyphs of one width, the printable ASCII characters
// in order, in the PNG at the font's path

public final class FontRenderer {

    private static final char FIRST_CHAR = ' ';
    private static final int  GLYPH_COUNT = 95;

    private Image    image = null;
    private int      glyphWidth = 0;
    public int       fontHeight = 0;

    public FontRenderer(String path) {
        try {
            this.image = Image.createImage(path + ".png");
            // The image width is split evenly over the 95 glyphs, and any remaining pixels are
            // ignored. A 570-pixel-wide image gives 6-pixel glyphs, as the wrap test expects.
            this.glyphWidth = this.image.getWidth() / GLYPH_COUNT;
            this.fontHeight = this.image.getHeight();
        } catch (Exception e) {
            // A missing font draws no text, as a missing image draws nothing in the canvas.
            System.out.println("Unable to load image: " + path + ".png");
        }
    }

    public final int stringWidth(String str) {
        // Every character counts as one glyph width, even one outside the font. If the image
        // failed to load, the width is 0, so every string measures 0.
        return str.length() * this.glyphWidth;
    }

    public final void drawString(Graphics g, String str, int x, int y) {
        if (this.image == null) {
            return;
        }
        for (int i = 0; i < str.length(); i++) {
            // This is the character's offset from the space, so ' ' is glyph 0 and '~' is glyph
            // 94.
            int glyph = str.charAt(i) - FIRST_CHAR;
            // Characters outside the font leave a blank of one glyph's width.
            if (glyph >= 0 && glyph < GLYPH_COUNT) {
                g.drawRegion(this.image, glyph * this.glyphWidth, 0, this.glyphWidth, this.fontHeight,
                    Sprite.TRANS_NONE, x + i * this.glyphWidth, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Breaks the message into lines no wider than width, at spaces and at each '\n'. A word wider
     * than width stands alone on its line.
     */
    public final Vector wrapText(String msg, int width) {
        Vector lines = new Vector();
        int start = 0;
        // The test is "<=" so that a message ending in '\n' still gets its trailing empty line. An
        // empty message gives one empty line.
        while (start <= msg.length()) {
            int end = msg.indexOf('\n', start);
            if (end < 0) {
                end = msg.length();
            }
            StringBuffer line = new StringBuffer();
            int wordStart = start;
            while (wordStart < end) {
                int wordEnd = msg.indexOf(' ', wordStart);
                // A space found past this line's '\n' belongs to a later line, so the word stops
                // at the line's end.
                if (wordEnd < 0 || wordEnd > end) {
                    wordEnd = end;
                }
                String word = msg.substring(wordStart, wordEnd);
                wordStart = wordEnd + 1;
                // Runs of spaces give empty words, which are skipped. A line with no words is
                // still added as "".
                if (word.length() == 0) {
                    continue;
                }
                // The line breaks only when it already holds a word, so an over-wide word goes on
                // a line of its own.
                if (line.length() > 0 && stringWidth(line.toString() + " " + word) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.addElement(line.toString());
            start = end + 1;
        }
        return lines;
    }

}
