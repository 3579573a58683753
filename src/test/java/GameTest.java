/*
 * Plays DuckHunt through the emulated phone and checks the game screen: shooting, reloading,
 * aiming, the clock, pausing, resuming from the menu and when sound effects are asked for. Each
 * test starts the MIDlet at its main menu with Phone, begins a game through newGame, then drives
 * it with keys and soft-key commands and reads the canvas's private fields by reflection. Field
 * writes that must land together are made while holding the canvas's lock. Checks of state that
 * other threads change mostly wait through Phone.await rather than reading once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class GameTest {

    /**
     * Unboxes whatever Number the field holds, so callers need not match its declared width.
     */
    static int num(Object owner, String name) throws Exception {
        return ((Number) Phone.get(owner, name)).intValue();
    }

    /**
     * The canvas's clock start in milliseconds; tests compare it before and after an event to see
     * how far the start moved later.
     */
    static long time(DuckHuntCanvas canvas) throws Exception {
        return ((Long) Phone.get(canvas, "gameStartTime")).longValue();
    }

    /**
     * The leading space is part of the menu label. The canvas is only handed back once it is the
     * current screen and its t field is non-null.
     */
    static DuckHuntCanvas newGame(Phone phone) throws Exception {
        phone.select(" New Game");
        DuckHuntCanvas canvas = phone.canvas();
        Phone.await("game", () -> phone.current() == canvas && Phone.get(canvas, "t") != null);
        return canvas;
    }

    /** Runs the clock out, as 100 seconds of play would. */
    static void gameOver(DuckHuntCanvas canvas, int score) throws Exception {
        // The score and a start 100000 ms in the past are set under the canvas's lock, so no code
        // synchronized on the canvas sees one without the other; the game then finds the time is
        // up by itself.
        synchronized (canvas) {
            canvas.score = score;
            Phone.set(canvas, "gameStartTime", System.currentTimeMillis() - 100000);
        }
        Phone.await("game over", () -> canvas.gameOver);
    }

    @Test
    public void aimShootHitReloadAndTheClockRunsOut() throws Exception {
        Phone phone = Phone.toMenu(null);
        DuckHuntCanvas canvas = newGame(phone);
        // A new game starts with six shots.
        assertEquals(6, num(canvas, "ammo"));

        // The flying duck under the sight when the shot goes
        long start;
        // Holding the lock keeps any code synchronized on the canvas from moving the duck between
        // placing it and the shot; waiting here for attempts to reach 1 shows the key was handled
        // inside that window.
        synchronized (canvas) {
            // The point 10 pixels right of and below the sight's position; the duck's corner is
            // set 15 and 12 pixels up and left of it, so the sight lands on the duck.
            int x = num(canvas, "sightBasePosX") + num(canvas, "sightOffsetX") + 10;
            int y = num(canvas, "sightBasePosY") + num(canvas, "sightOffsetY") + 10;
            Phone.set(canvas, "duckX", x - 15);
            Phone.set(canvas, "duckY", y - 12);
            start = time(canvas);
            phone.press(Canvas.KEY_NUM5);
            Phone.await("shot", () -> num(canvas, "attempts") == 1);
        }
        phone.release(Canvas.KEY_NUM5);
        // A hit scores 500, uses one shot and counts one kill, and the clock start moves at least
        // 20000 ms later, which lengthens the time left.
        Phone.await("hit", () -> canvas.score == 500);
        assertEquals(5, num(canvas, "ammo"));
        assertEquals(1, num(canvas, "kills"));
        assertTrue(time(canvas) - start >= 20000);

        // Key 1 reloads: the waits first see the reload timer running, then six shots again with
        // the timer back at zero.
        phone.key(Canvas.KEY_NUM1);
        Phone.await("reloading", () -> num(canvas, "reloadingTime") > 0);
        Phone.await("reloaded", () -> num(canvas, "ammo") == 6 && num(canvas, "reloadingTime") == 0);

        // While key 6 is held the sight offset passes 40 and the sky position changes; after
        // release the offset returns to 0.
        int skyX = num(canvas, "skyX");
        phone.press(Canvas.KEY_NUM6);
        Phone.await("sight at the right edge", () -> num(canvas, "sightOffsetX") > 40);
        Phone.await("sky pans", () -> num(canvas, "skyX") != skyX);
        phone.release(Canvas.KEY_NUM6);
        Phone.await("sight back in the centre", () -> num(canvas, "sightOffsetX") == 0);

        // The score is kept as it is, so one hit from one attempt gives an accuracy of 100; the
        // pixel at (25, 160) in the panel colour shows the GAME OVER panel is drawn.
        gameOver(canvas, canvas.score);
        Phone.await("GAME OVER panel", () -> phone.pixel(25, 160) == MenuTest.PANEL);
        assertEquals(100, canvas.getAccuracy());
        phone.exit();
    }

    /** Pauses with the Pause command and lets a second go by; gives the clock's start as paused. */
    static long pauseASecond(Phone phone, DuckHuntCanvas canvas) throws Exception {
        phone.command("Pause");
        Phone.await("paused", () -> Boolean.TRUE.equals(Phone.get(canvas, "paused")));
        // The clock start is read only once paused, so any later shift of it comes from the paused
        // stretch.
        long start = time(canvas);
        long pausedAt = System.currentTimeMillis();
        Phone.await("a second paused", () -> System.currentTimeMillis() - pausedAt >= 1000);
        return start;
    }

    @Test
    public void pausedTimeDoesNotCountAndHidingPauses() throws Exception {
        Phone phone = Phone.toMenu(null);
        DuckHuntCanvas canvas = newGame(phone);
        long start = pauseASecond(phone, canvas);
        phone.command("Resume");
        Phone.await("resumed", () -> Boolean.FALSE.equals(Phone.get(canvas, "paused")));
        // Resuming moves the start later by at least the paused second, so paused time is not
        // counted as play.
        assertTrue(time(canvas) - start >= 1000);

        // Paused, then hidden by the menu: the whole stretch is left off the clock
        start = pauseASecond(phone, canvas);
        phone.command("Menu");
        Phone.await("main menu", () -> phone.current() instanceof List);
        phone.select(" Resume Game");
        Phone.await("resumed", () -> phone.current() == canvas && Boolean.FALSE.equals(Phone.get(canvas, "paused")));
        assertTrue(time(canvas) - start >= 1000);

        // Another screen shown over the canvas, as an incoming call would be, must pause the game
        // with no command.
        Display.getDisplay(phone.midlet).setCurrent(new Form("Incoming call"));
        Phone.await("paused when hidden", () -> Boolean.TRUE.equals(Phone.get(canvas, "paused")));
        phone.exit();
    }

    @Test
    public void menuOffersResumeGameOnceAndItGoesOnWithTheSameGame() throws Exception {
        Phone phone = Phone.toMenu(null);
        DuckHuntCanvas canvas = newGame(phone);
        // A score set now lets the checks below tell the same game going on from a new one.
        canvas.score = 1234;
        // Two rounds show that Resume Game is still offered after a resume, always first, with New
        // Game second.
        for (int i = 0; i < 2; i++) {
            phone.command("Menu");
            Phone.await("main menu", () -> phone.current() instanceof List);
            List menu = (List) phone.current();
            assertEquals(" Resume Game", menu.getString(0));
            assertEquals(" New Game", menu.getString(1));
            phone.select(" Resume Game");
            Phone.await("game", () -> phone.current() == canvas);
            Phone.await("going on", () -> Boolean.FALSE.equals(Phone.get(canvas, "paused")));
            assertEquals(1234, canvas.score);
        }
        phone.exit();
    }

    @Test
    public void soundEffectsAreAskedOfSoundManagerOnlyWithSoundOn() throws Exception {
        Phone phone = Phone.toMenu(null);
        DuckHuntCanvas canvas = newGame(phone);
        // The canvas's SoundManager; count finds one line in its log for each effect asked for.
        SoundManager sounds = (SoundManager) Phone.get(canvas, "s");
        phone.key(Canvas.KEY_NUM5);
        Phone.await("shot sound", () -> count(sounds.log) == 1);
        phone.key(Canvas.KEY_NUM1);
        Phone.await("reload sound", () -> count(sounds.log) == 2);
        synchronized (canvas) {
            // An empty gun with no reload running, so the next shot can only click.
            Phone.set(canvas, "ammo", 0);
            Phone.set(canvas, "reloadingTime", 0);
        }
        phone.key(Canvas.KEY_NUM5);
        Phone.await("empty gun click", () -> count(sounds.log) == 3);
        // The click is not an attempt: only the first shot counted.
        assertEquals(1, num(canvas, "attempts"));

        phone.command("Menu");
        Phone.await("main menu", () -> phone.current() instanceof List);
        phone.select(" Settings");
        Phone.await("settings", () -> phone.current() instanceof Form);
        ((ChoiceGroup) ((Form) phone.current()).get(1)).setSelectedIndex(1, true);
        phone.command("Save");
        Phone.await("main menu", () -> phone.current() instanceof List);
        newGame(phone);
        phone.key(Canvas.KEY_NUM5);
        phone.key(Canvas.KEY_NUM1);
        // A shot and a reload both happened, yet the log still holds three lines, so no effect was
        // asked for with sound off.
        Phone.await("shot and reload", () -> num(canvas, "attempts") == 1 && num(canvas, "reloadingTime") > 0);
        assertEquals(3, count(sounds.log));
        phone.exit();
    }

    /** MicroEmulator lists no content type, so each effect asked for ends in this line. */
    static int count(String log) {
        String line = "Unsupported mime-type: audio/x-wav";
        int n = 0;
        // Each search starts one character after the last match, so every occurrence is counted
        // once.
        for (int i = log.indexOf(line); i >= 0; i = log.indexOf(line, i + 1)) {
            n++;
        }
        return n;
    }
}
