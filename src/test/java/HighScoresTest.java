/*
 * Checks the high score table on its own and inside the game: asking for a name after a score that
 * beats the table, showing the stored table, ordering, the round trip through bytes and a damaged
 * record. The in-game tests drive the phone through GameTest and Phone and read what was saved
 * back from the record store named game_scores into a fresh HighScores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class HighScoresTest {

    @Test
    public void aScoreThatBeatsTheTableAsksForANameOncePerGame() throws Exception {
        Phone phone = Phone.toMenu(null);
        DuckHuntCanvas canvas = GameTest.newGame(phone);
        // 700 beats an empty table, where every place holds 0, so a key on the game over panel
        // asks for a name.
        GameTest.gameOver(canvas, 700);
        phone.key(Canvas.KEY_NUM5);
        Phone.await("name form", () -> phone.current() instanceof Form);
        Form form = (Form) phone.current();
        assertEquals("Well Done!", form.getTitle());

        // Continue with the name still empty brings up a warning Alert; OK returns to the same
        // form object.
        phone.command("Continue");
        Phone.await("warning", () -> phone.current() instanceof Alert);
        phone.command("OK");
        Phone.await("name form again", () -> phone.current() == form);

        ((TextField) form.get(1)).setString("ANN");
        phone.command("Continue");
        Phone.await("main menu", () -> phone.current() instanceof List);
        // A fresh table loaded from the record shows the name and score were saved in first place.
        HighScores stored = new HighScores();
        stored.load(RecordStoreUtil.loadRecord("game_scores"));
        assertEquals("ANN", stored.getName(0));
        assertEquals(700, stored.getScore(0));

        // Back on that game's panel, a key leads to the menu, not to the form again
        Display.getDisplay(phone.midlet).setCurrent(canvas);
        Phone.await("panel", () -> phone.current() == canvas);
        phone.key(Canvas.KEY_NUM5);
        Phone.await("main menu", () -> phone.current() instanceof List);

        // The next game may ask again: its qualifying score brings back the same form.
        GameTest.newGame(phone);
        GameTest.gameOver(canvas, 800);
        phone.key(Canvas.KEY_NUM5);
        Phone.await("name form for the next game", () -> phone.current() == form);
        phone.exit();
    }

    @Test
    public void highScoresScreenShowsTheStoredTableAndAKeyLeaves() throws Exception {
        Phone phone = Phone.start(null);
        HighScores table = new HighScores();
        table.add("BOB", 900, 75);
        // The table is stored before the splash is left, and the screen below must show it.
        RecordStoreUtil.saveRecord(table.toBytes(), "game_scores");
        phone.leaveSplash();

        phone.select(" High Scores");
        DuckHuntCanvas canvas = phone.canvas();
        Phone.await("high scores", () -> phone.current() == canvas && phone.pixel(25, 160) == MenuTest.PANEL);
        assertTrue(canvas.showingHighScores);
        HighScores shown = (HighScores) Phone.get(canvas, "highScores");
        assertEquals("BOB", shown.getName(0));
        assertEquals(900, shown.getScore(0));
        assertEquals(75, shown.getAccuracy(0));
        phone.key(Canvas.KEY_NUM5);
        Phone.await("main menu", () -> phone.current() instanceof List);
        // With no game started the menu offers New Game first and no Resume Game.
        assertEquals(" New Game", ((List) phone.current()).getString(0));
        phone.exit();
    }

    @Test
    public void tableKeepsFiveHighestFirstAndReadsItsBytesBack() throws Exception {
        HighScores table = new HighScores();
        assertEquals(0, table.getLowestScore());
        // Traced: 300 fills place 0, 500 goes above it, 100 goes below; the second 500 goes after
        // the first; 200 goes above 100; 400 enters above 300 and pushes out P2's 100, leaving
        // 500, 500, 400, 300, 200.
        int[] scores = {300, 500, 100, 500, 200, 400};
        for (int i = 0; i < scores.length; i++) {
            table.add("P" + i, scores[i], i * 10);
        }
        String[] names = {"P1", "P3", "P5", "P0", "P4"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], table.getName(i));
        }
        assertEquals(200, table.getLowestScore());
        // Place 1 holds P3, added with accuracy 3 * 10.
        assertEquals(30, table.getAccuracy(1));

        HighScores copy = new HighScores();
        byte[] bytes = table.toBytes();
        copy.load(bytes);
        for (int i = 0; i < 5; i++) {
            assertEquals(table.getName(i), copy.getName(i));
            assertEquals(table.getScore(i), copy.getScore(i));
            assertEquals(table.getAccuracy(i), copy.getAccuracy(i));
        }

        // Dropping the last byte cuts the final readInt short, so load throws IOException, and
        // KIM's table, with 0 in its four empty places, must stay as it was.
        byte[] cut = new byte[bytes.length - 1];
        System.arraycopy(bytes, 0, cut, 0, cut.length);
        HighScores kept = new HighScores();
        kept.add("KIM", 50, 0);
        try {
            kept.load(cut);
            fail("a cut record loaded");
        } catch (IOException expected) {
        }
        assertEquals("KIM", kept.getName(0));
        assertEquals(0, kept.getLowestScore());
    }
}
