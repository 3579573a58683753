/*
 * Checks that the instructions text is wrapped to the panel and scrolls with keys 8 and 2, and
 * calls FontRenderer.wrapText directly on short cases. Scrolling is checked both through the
 * canvas's messageScroll and messageAtEnd fields and through pixels where the up and down scroll
 * marks are drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class InstructionsTest {

    /**
     * Screen rows of the up and down marks: canvas rows offset by the line where the Large
     * device's canvas starts.
     */
    static final int UP_MARK = 233 + Phone.CANVAS_TOP;
    static final int DOWN_MARK = 237 + Phone.CANVAS_TOP;

    @Test
    public void instructionsWrapToThePanelAndScroll() throws Exception {
        Phone phone = Phone.toMenu(null);
        phone.select(" Instructions");
        DuckHuntCanvas canvas = phone.canvas();
        Phone.await("instructions", () -> phone.current() == canvas && phone.pixel(25, 160) == MenuTest.PANEL);
        FontRenderer font = (FontRenderer) Phone.get(canvas, "f");
        Vector lines = (Vector) Phone.get(canvas, "messageLines");
        // More than 21 lines, so the text must scroll; each line must fit a width of 200 less 24.
        assertTrue(lines.size() > 21);
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(font.stringWidth((String) lines.elementAt(i)) <= 200 - 24);
        }
        // At the top the up mark shows only the panel colour while the down mark is white.
        assertEquals(MenuTest.PANEL, phone.pixel(120, UP_MARK));
        assertEquals(0xFFFFFF, phone.pixel(120, DOWN_MARK));

        int scrolled = 0;
        // Key 8 is sent until messageAtEnd is set, at most once per line, so a scroll that never
        // ends still stops the loop.
        for (int i = 0; i < lines.size() && !Boolean.TRUE.equals(Phone.get(canvas, "messageAtEnd")); i++) {
            scrolled = step(phone, canvas, Canvas.KEY_NUM8);
        }
        assertTrue(scrolled > 0);
        // At the end another 8 leaves the scroll where it is and the marks swap; key 2 then moves
        // back one line.
        assertEquals(scrolled, step(phone, canvas, Canvas.KEY_NUM8));
        assertEquals(0xFFFFFF, phone.pixel(120, UP_MARK));
        assertEquals(MenuTest.PANEL, phone.pixel(120, DOWN_MARK));
        assertEquals(scrolled - 1, step(phone, canvas, Canvas.KEY_NUM2));

        phone.command("Menu");
        Phone.await("main menu", () -> phone.current() instanceof List);
        phone.exit();
    }

    /** A key, and the screen painted after it. */
    static int step(Phone phone, Canvas canvas, int keyCode) throws Exception {
        // settle waits for the key and the repaint it asked for, so messageScroll is read after
        // both.
        phone.key(keyCode);
        phone.settle();
        return ((Integer) Phone.get(canvas, "messageScroll")).intValue();
    }

    @Test
    public void wrapBreaksAtSpacesAndNewLines() throws Exception {
        Phone phone = Phone.toMenu(null);
        FontRenderer font = (FontRenderer) Phone.get(phone.canvas(), "f");
        // Each glyph is 6 pixels wide, so width 30 holds five characters: "ab cd" fits, "ab cde"
        // breaks, and "abcdefgh" at 48 pixels stands alone.
        assertEquals(6, font.stringWidth("a"));
        assertLines(font.wrapText("ab cd", 30), new String[] {"ab cd"});
        assertLines(font.wrapText("ab cde", 30), new String[] {"ab", "cde"});
        // Width 60 holds ten characters; the space before the first newline ends an empty word
        // that is skipped, and the two newlines leave an empty line between.
        assertLines(font.wrapText("become. \n\nOnce", 60), new String[] {"become.", "", "Once"});
        assertLines(font.wrapText("abcdefgh ij", 30), new String[] {"abcdefgh", "ij"});
        phone.exit();
    }

    static void assertLines(Vector lines, String[] expected) {
        assertEquals(expected.length, lines.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], lines.elementAt(i));
        }
    }
}
