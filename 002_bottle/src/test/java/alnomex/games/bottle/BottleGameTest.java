/*
 * Drives the BottleGame MIDlet through the emulator and reads the BottleScreen's fields to follow
 * its animation modes, frame counts and frame delays. Tests start from the shipped descriptor and
 * wait for the Turn! and Exit commands that come after the first spin. Pausing and resuming is
 * checked by counting the threads running BottleScreen.run.
 */
package alnomex.games.bottle;

import static emulator.Emulator.command;
import static emulator.Emulator.commands;
import static emulator.Emulator.current;
import static emulator.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import emulator.Emulator;

/**
 * Runs BottleGame as MicroEmulator runs it, with the shipped descriptor.
 */
public class BottleGameTest {

    private BottleGame game;

    private BottleScreen start() {
        // The screen is read from the MIDlet right after start, before its animation has gone far.
        game = (BottleGame) Emulator.start("alnomex.games.bottle.BottleGame", "Bottle.jad");
        return game.bottleScreen;
    }

    private static void waitForMenu() throws InterruptedException {
        waitFor("the Turn! and Exit commands", () -> commands().equals("Turn! Exit"));
    }

    /**
     * Starts the game and waits for the Turn! and Exit commands that follow the first spin.
     */
    private BottleScreen startToMenu() throws InterruptedException {
        BottleScreen screen = start();
        waitForMenu();
        return screen;
    }

    @Test
    public void startShowsLogoThenIntroAndFirstSpinThenGameLogoAndMenu() throws Exception {
        BottleScreen screen = start();
        assertNotNull(screen.logoImage);
        String modes = "";
        // Polls every 2 ms and notes each new mode, so the string shows the order of the modes.
        while (!modes.endsWith("3")) {
            if (!modes.endsWith(Integer.toString(screen.mode))) {
                modes += screen.mode;
            }
            Thread.sleep(2);
        }
        assertTrue(modes, modes.endsWith("123"));
        // The intro spin stops on frame 16.
        assertEquals(16, screen.paintedFrame);
        assertNotNull(screen.gameLogo);
        waitForMenu();
        assertEquals(screen, current());
    }

    @Test
    public void turnSpinsTheBottleAgainSlowingDownToItsLastFrame() throws Exception {
        BottleScreen screen = startToMenu();
        command("Turn!");
        waitFor("the spin", () -> screen.paintedFrame > 20);
        assertEquals(2, screen.mode);
        int sleep = screen.sleeptime;
        // While the bottle turns, each frame's delay is no shorter than the one before, so it
        // slows down.
        while (screen.animated) {
            assertTrue(screen.sleeptime >= sleep);
            sleep = screen.sleeptime;
            Thread.sleep(2);
        }
        // The spin ends on frame 40 to 69, and with eight frames per turn the shown frame is
        // maxFrame % 8, e.g. 45 gives 5.
        assertTrue(screen.maxFrame >= 40 && screen.maxFrame <= 69);
        assertEquals(screen.maxFrame, screen.paintedFrame);
        assertEquals(screen.maxFrame % 8, screen.currentFrame);
        // The last frame's delay is set just after the spin ends
        waitFor("the last frame's 200 ms", () -> screen.sleeptime == 200);
    }

    /**
     * Threads that run a BottleScreen's animation, of this test's game and of the games before it.
     */
    private static long animationThreads() {
        // Counts threads with BottleScreen.run on their stack, including threads left by earlier
        // tests, so callers compare counts before and after.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(BottleScreen.class.getName())
                        && frame.getMethodName().equals("run"))).count();
    }

    @Test
    public void resumingShowsTheGameLogoAgainWithoutASecondAnimation() throws Exception {
        BottleScreen screen = startToMenu();
        long threads = animationThreads();
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        access.pauseApp();
        access.startApp();
        // Gives a second animation thread time to appear if resuming started one.
        Thread.sleep(300);
        assertEquals(threads, animationThreads());
        assertEquals(3, screen.mode);
        assertEquals(screen, current());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        startToMenu();
        command("Exit");
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
