import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * DuckHunt as MicroEmulator runs it: Headless on the Large (240x320) device in this JVM, with
 * keys and soft-key commands sent through the emulator's display.
 */
final class Phone {

    interface Condition {
        boolean holds() throws Exception;
    }

    final DuckHunt midlet;

    private Phone(DuckHunt midlet) {
        this.midlet = midlet;
    }

    /** Starts DuckHunt; a store manager from an earlier start stands for the phone's storage. */
    static Phone start(RecordStoreManager storage) throws Exception {
        Object previous = MIDletBridge.getCurrentMIDlet();
        // The system class loader loads DuckHunt, so its classes match the test's and the casts
        // below hold.
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
            "--appclassloader", "system", "DuckHunt"});
        // An earlier start's midlet may still be current, so a new one is awaited.
        await("DuckHunt started", () -> MIDletBridge.getCurrentMIDlet() instanceof DuckHunt
            && MIDletBridge.getCurrentMIDlet() != previous);
        if (storage != null) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(storage);
        }
        return new Phone((DuckHunt) MIDletBridge.getCurrentMIDlet());
    }

    /** Starts DuckHunt and leaves the splash with a key, as a player does, up to the main menu. */
    static Phone toMenu(RecordStoreManager storage) throws Exception {
        Phone phone = start(storage);
        phone.leaveSplash();
        return phone;
    }

    void leaveSplash() throws Exception {
        awaitSplash();
        release(Canvas.KEY_NUM5);
        await("main menu", () -> current() instanceof List);
    }

    void awaitSplash() throws Exception {
        // The null check keeps a null current screen from matching a null splash field.
        await("splash", () -> current() != null && current() == get(this.midlet, "splashCanvas"));
    }

    static RecordStoreManager storage() {
        return MIDletBridge.getRecordStoreManager();
    }

    Displayable current() {
        return Display.getDisplay(this.midlet).getCurrent();
    }

    DuckHuntCanvas canvas() throws Exception {
        return (DuckHuntCanvas) get(this.midlet, "gameCanvas");
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
    }

    void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    /** Waits until the keys sent so far, and the repaints they asked for, have been handled. */
    void settle() throws Exception {
        // An empty task returns only after everything queued before it.
        onEventThread(() -> { });
    }

    /** Runs the code on the emulator's event thread, after the events queued before it, and waits for it. */
    private void onEventThread(Runnable code) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // callSerially runs the task after the events already queued.
        Display.getDisplay(this.midlet).callSerially(() -> {
            code.run();
            done.set(true);
        });
        await("events handled", done::get);
    }

    /** The soft key that carries the command with this label on the current screen. */
    void command(String label) throws Exception {
        Displayable screen = current();
        // getCommands is not public, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector list = (Vector) commands.invoke(screen);
        for (int i = 0; i < list.size(); i++) {
            Command c = (Command) list.elementAt(i);
            // The first command with the label is used.
            if (c.getLabel().equals(label)) {
                display().commandAction(c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Chooses the main menu entry with this label. */
    void select(String entry) throws Exception {
        List menu = (List) current();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(entry)) {
                // The entry is selected first, then the list's select command fires, as a key
                // press would do.
                menu.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, menu);
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    /** The Large device shows a canvas from this line of its screen down. */
    static final int CANVAS_TOP = 28;

    /**
     * The colour of a pixel of the phone's screen, as the emulator last painted it. The emulator
     * paints a frame piece by piece on its event thread, so the pixel is read there, between frames.
     */
    int pixel(int x, int y) throws Exception {
        EmulatorContext context = (EmulatorContext) get(MIDletBridge.getMicroEmulator(), "emulatorContext");
        AtomicInteger colour = new AtomicInteger();
        onEventThread(() -> {
            MutableImage screen = context.getDisplayComponent().getDisplayImage();
            // The result is -1 while nothing is painted. The alpha is masked off to match 0xRRGGBB
            // values.
            colour.set(screen == null ? -1 : ((BufferedImage) ((J2SEMutableImage) screen).getImage()).getRGB(x, y) & 0xFFFFFF);
        });
        return colour.get();
    }

    void exit() throws Exception {
        this.midlet.destroyApp(true);
    }

    static void await(String what, Condition condition) throws Exception {
        // Polls every 20 milliseconds for up to 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        // getDeclaredField sees only the runtime class's own fields, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
