/*
 * Checks DuckHunt's start-up and main menu in the emulator: the splash and its sound, the menu
 * entries, About, Exit, and settings that are saved, applied to the game and read back by a later
 * start. The start-up test holds the emulator's event thread to queue key releases together,
 * capturing console output and uncaught exceptions meanwhile to count loading passes. The settings
 * test hands one start's record store manager to the next so the second start sees the first one's
 * records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

public class MenuTest {

    /**
     * The panel colour as pixel reads give it, without alpha; other tests compare against it too.
     */
    static final int PANEL = 0x3C2814;

    @Test
    public void startShowsSplashWithItsSoundThenTheMainMenu() throws Exception {
        Phone phone = Phone.start(null);
        phone.awaitSplash();
        // Taken while the splash is up, so it can be checked to have stopped once the menu
        // appears.
        Thread animation = (Thread) Phone.get(Phone.get(phone.midlet, "loadingCanvas"), "animator");
        // Two key releases queued while the phone is busy, so both reach the splash: one loading pass
        PrintStream console = System.out;
        // Console output and uncaught exceptions are captured only inside the try; the finally
        // puts both back even after a timeout.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Vector died = new Vector();
        System.setOut(new PrintStream(printed, true));
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.addElement(e));
        try {
            // The runnable blocks the event thread on the latch, so both releases queue behind it
            // and are handled only once countDown frees it.
            CountDownLatch queued = new CountDownLatch(1);
            Display.getDisplay(phone.midlet).callSerially(() -> {
                try {
                    queued.await();
                } catch (InterruptedException e) {
                }
            });
            phone.release(Canvas.KEY_NUM5);
            phone.release(Canvas.KEY_NUM5);
            queued.countDown();
            Phone.await("main menu", () -> phone.current() instanceof List);
            // Waits for every loading pass to leave DuckHunt.run before the printed output is
            // counted.
            Phone.await("loading passes ended", () -> !loading());
        } finally {
            System.setOut(console);
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        // No thread died, and "Difficulty: " was printed once, so the two releases led to a single
        // loading pass; the -1 limit keeps trailing empty pieces, making the piece count one more
        // than the matches.
        assertEquals("[]", died.toString());
        assertEquals(1, printed.toString().split("Difficulty: ", -1).length - 1);
        Phone.await("loading animation stopped", () -> !animation.isAlive());
        // The splash's sound is the path left pending on the sound player.
        assertEquals("sounds/duck2.mp3", Phone.get(Phone.get(phone.midlet, "soundPlayer"), "pendingPath"));
        List menu = (List) phone.current();
        assertEquals("Pub Fun Duck Shoot", menu.getTitle());
        // Before any game the menu has no Resume Game entry.
        String[] entries = {" New Game", " High Scores", " Settings", " Instructions", " About", " Exit"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
        phone.exit();
    }

    /** Whether a thread is still in DuckHunt.run, where the loading passes run. */
    static boolean loading() {
        // Looks through every live thread's stack, so a pass run on any thread counts.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("DuckHunt") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aboutShowsItsTextInThePanel() throws Exception {
        Phone phone = Phone.toMenu(null);
        phone.select(" About");
        DuckHuntCanvas canvas = phone.canvas();
        Phone.await("about", () -> phone.current() == canvas && phone.pixel(25, 160) == PANEL);
        // About uses the message panel, and its first wrapped line is the title.
        assertTrue(canvas.showingMessage);
        assertEquals("About Pub Fun Duck Shoot", ((Vector) Phone.get(canvas, "messageLines")).elementAt(0));
        phone.command("Menu");
        Phone.await("main menu", () -> phone.current() instanceof List);
        phone.exit();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = Phone.toMenu(null);
        DuckHuntCanvas canvas = phone.canvas();
        phone.select(" Exit");
        Phone.await("exit", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        // After Exit the canvas's t field is null.
        assertNull(Phone.get(canvas, "t"));
    }

    @Test
    public void settingsAreSavedAppliedAndReadBackByTheNextStart() throws Exception {
        Phone phone = Phone.toMenu(null);
        DuckHuntCanvas canvas = GameTest.newGame(phone);
        phone.command("Menu");
        Phone.await("main menu", () -> phone.current() instanceof List);

        phone.select(" Settings");
        Phone.await("settings", () -> phone.current() instanceof Form);
        Form form = (Form) phone.current();
        ChoiceGroup difficulty = (ChoiceGroup) form.get(0);
        ChoiceGroup sound = (ChoiceGroup) form.get(1);
        // Back leaves the changed choice unsaved: difficulty stays 0 and the game in progress can
        // still be resumed.
        difficulty.setSelectedIndex(1, true);
        phone.command("Back");
        Phone.await("main menu", () -> phone.current() instanceof List);
        assertEquals(0, Phone.get(canvas, "difficulty"));
        assertEquals(" Resume Game", ((List) phone.current()).getString(0));

        // A score set before saving shows whether Save restarts the game.
        canvas.score = 500;
        phone.select(" Settings");
        Phone.await("settings", () -> phone.current() == form);
        difficulty.setSelectedIndex(2, true);
        sound.setSelectedIndex(1, true);
        phone.command("Save");
        Phone.await("main menu", () -> phone.current() instanceof List);
        // Difficulty index 2 sets these values and refills the ammo to the new maximum; the score
        // goes to 0, sound is off and the menu drops Resume Game.
        assertEquals(2, Phone.get(canvas, "difficultyMaxAmmo"));
        assertEquals(20, Phone.get(canvas, "difficultyReloadingTime"));
        assertEquals(6, Phone.get(canvas, "difficultyWalkingSpeed"));
        assertEquals(2, Phone.get(canvas, "ammo"));
        assertEquals(0, canvas.score);
        assertEquals(Boolean.FALSE, Phone.get(canvas, "soundEnabled"));
        assertEquals(" New Game", ((List) phone.current()).getString(0));
        // Each choice is stored as an int in its own record.
        assertEquals(2, RecordStoreUtil.readInt(RecordStoreUtil.loadRecord("game_difficulty")));
        assertEquals(1, RecordStoreUtil.readInt(RecordStoreUtil.loadRecord("game_sound")));
        // This start's store manager is handed to the next start so its records outlast the exit.
        RecordStoreManager storage = Phone.storage();
        phone.exit();

        Phone next = Phone.toMenu(storage);
        DuckHuntCanvas nextCanvas = next.canvas();
        // The next start applies the stored settings before any menu choice, and its form opens
        // with them selected.
        assertEquals(2, Phone.get(nextCanvas, "difficulty"));
        assertEquals(2, Phone.get(nextCanvas, "difficultyMaxAmmo"));
        assertEquals(Boolean.FALSE, Phone.get(nextCanvas, "soundEnabled"));
        next.select(" Settings");
        Phone.await("settings", () -> next.current() instanceof Form);
        Form nextForm = (Form) next.current();
        assertEquals(2, ((ChoiceGroup) nextForm.get(0)).getSelectedIndex());
        assertEquals(1, ((ChoiceGroup) nextForm.get(1)).getSelectedIndex());
        next.exit();
    }
}
