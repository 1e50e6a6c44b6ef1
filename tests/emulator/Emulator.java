package emulator;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs a MIDlet as MicroEmulator's Headless host runs it, and acts on its screens as a user does:
 * keys go through the event queue, commands are the ones the current screen shows.
 */
public class Emulator {

    /**
     * Starts a MIDlet with a descriptor; extra host arguments such as "--rms", "file" come first.
     */
    public static MIDlet start(String midletClass, String jad, String... extra) {
        String[] args = Arrays.copyOf(extra, extra.length + 5);
        System.arraycopy(new String[] {"--appclassloader", "system", midletClass, "--propertiesjad", jad}, 0,
                args, extra.length, 5);
        // The host keeps the MIDlet started from this thread; forget the last one
        MIDletBridge.setThreadMIDletContext(null);
        Headless.main(args);
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    /**
     * Waits until the events queued so far have been handled.
     */
    public static void sync() throws InterruptedException {
        final boolean[] done = new boolean[1];
        display().getDisplay().callSerially(() -> done[0] = true);
        waitFor("the event queue", () -> done[0]);
    }

    /**
     * Presses keys; they are handled in turn on the event thread.
     */
    public static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            display().keyPressed(keyCode);
            display().keyReleased(keyCode);
        }
    }

    /**
     * Presses keys, then waits until they have been handled.
     */
    public static void keys(int... keyCodes) throws InterruptedException {
        press(keyCodes);
        sync();
    }

    /**
     * The labels of the commands that the current screen shows, in their order.
     */
    public static String commands() {
        StringBuffer labels = new StringBuffer();
        Vector commands = display().getCurrentUI() == null ? new Vector() : display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            labels.append(((CommandUI) commands.elementAt(i)).getCommand().getLabel()).append(' ');
        }
        return labels.toString().trim();
    }

    /**
     * Chooses the command with this label on the current screen.
     */
    public static void command(String label) {
        Displayable screen = current();
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen + ", only " + commands());
    }

    /**
     * Reads a field that the MIDlet keeps to itself.
     */
    public static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
