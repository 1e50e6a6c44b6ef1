/*
 * Drives the Hangman MIDlet through the emulator's static helpers: each test starts it from a
 * descriptor, steers it with key codes, commands and direct menu choices, and checks screens by
 * reading their fields. The helpers build on each other in order: start waits for the splash,
 * startToMenu also passes the splash and the trial alert, select waits for the menu before
 * choosing, and newGame waits for a round with a word. Multiplayer tests run MultiplayerServer on
 * its fixed port, or hold that port with a silent socket, and send requests to it directly as a
 * second player would. The @After method ends the MIDlet and the server, freeing the port for the
 * next test.
 */
import static emulator.Emulator.command;
import static emulator.Emulator.commands;
import static emulator.Emulator.current;
import static emulator.Emulator.display;
import static emulator.Emulator.field;
import static emulator.Emulator.keys;
import static emulator.Emulator.press;
import static emulator.Emulator.sync;
import static emulator.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import emulator.Emulator;

/**
 * Runs Hangman as MicroEmulator runs it, with the shipped descriptor, and for the multiplayer
 * jobs against the server stand-in in stubs/.
 */
public class HangmanTest {

    private static final String JAD = "Hangman.jad";

    /**
     * Points at the server's fixed PORT, so the direct requests reach the same server as the
     * MIDlet.
     */
    private static final String URL = "http://localhost:" + MultiplayerServer.PORT + "/servlet/J2MEMultiplayerServlet";

    /**
     * Set by each start call and read by stop, so every test's MIDlet is destroyed even when an
     * assertion fails.
     */
    private Hangman hangman;

    /**
     * Only the tests that call startServer set this; the others leave it null and stop skips it.
     */
    private HttpServer server;

    /**
     * Runs after every test; server.stop(0) closes at once, so the next test can bind PORT again.
     */
    @After
    public void stop() {
        if (hangman != null) {
            hangman.destroyApp(true);
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The extra arguments go to the emulator after the descriptor, as the sound test does with
     * "--rms file".
     */
    private void start(String jad, String... extra) throws InterruptedException {
        hangman = (Hangman) Emulator.start("Hangman", jad, extra);
        waitFor("the splash", () -> current() instanceof SplashScreen);
    }

    /**
     * Starts Hangman, skips the splash with a key and closes the trial alert.
     */
    private void startToMenu(String jad, String... extra) throws InterruptedException {
        // KEY_NUM5 skips the splash; the trial alert then has to be closed before the menu is
        // usable.
        start(jad, extra);
        keys(Canvas.KEY_NUM5);
        closeAlert("Trial");
    }

    /**
     * Waits for an alert, closes it with OK and gives its text.
     */
    private String closeAlert(String title) throws InterruptedException {
        // Matching the title as well as the type keeps an earlier alert with another title from
        // being taken.
        waitFor(title + " alert", () -> current() instanceof Alert && title.equals(current().getTitle()));
        Alert alert = (Alert) current();
        command("OK");
        // Waits on the held reference, so it ends as soon as any other screen replaces this alert.
        waitFor("the alert to close", () -> current() != alert);
        return alert.getString();
    }

    private void waitForMenu() throws InterruptedException {
        waitFor("the menu", () -> current() == hangman.menu);
    }

    /**
     * Joins the labels with a trailing '|', e.g. "New Game|Help|", so a whole menu is compared in
     * one assertEquals.
     */
    private String items() {
        StringBuffer items = new StringBuffer();
        for (int i = 0; i < hangman.menu.size(); i++) {
            items.append(hangman.menu.getString(i)).append('|');
        }
        return items.toString();
    }

    /**
     * Waiting for the menu first matters because a previous screen may still be closing.
     */
    private void select(String item) throws InterruptedException {
        waitForMenu();
        List menu = hangman.menu;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(item)) {
                // Selecting the item and then sending SELECT_COMMAND to the display's listener
                // does what choosing it on the phone would.
                menu.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, menu);
                return;
            }
        }
        throw new AssertionError("no menu item " + item + " in " + items());
    }

    private GameScreen newGame() throws InterruptedException {
        select("New Game");
        // A fresh GameScreen can still be in its game-over state, so the test waits until gameOver
        // is false.
        waitFor("a word", () -> current() instanceof GameScreen && !(Boolean) field(current(), "gameOver"));
        return (GameScreen) current();
    }

    private static String word(GameScreen screen) {
        return (String) field(screen, "word");
    }

    private static char letter(GameScreen screen) {
        return (Character) field(screen, "currentLetter");
    }

    /**
     * Moves to a letter with 6 and guesses it with 5, without waiting for the guess.
     */
    private static void pressGuess(GameScreen screen, char letter) {
        // Counts forward steps with wraparound, then one guess key. E.g. current 'Y', target 'B':
        // (66 - 89 + 26) % 26 = 3, so three KEY_NUM6 and a KEY_NUM5; when the target is already
        // current the count is 0 and only KEY_NUM5 is sent.
        int[] codes = new int[(letter - letter(screen) + 26) % 26 + 1];
        Arrays.fill(codes, Canvas.KEY_NUM6);
        codes[codes.length - 1] = Canvas.KEY_NUM5;
        // Uses press and no sync, so a caller can catch a state that lasts only until the next
        // update.
        press(codes);
    }

    private static void guess(GameScreen screen, char letter) throws InterruptedException {
        pressGuess(screen, letter);
        sync();
    }

    /**
     * Guesses each letter of the word once, and waits for the next round's word.
     */
    private static void solve(GameScreen screen) throws InterruptedException {
        // Guesses each distinct letter once, in order of first appearance, so no guess misses and
        // none repeats.
        for (int letter : word(screen).chars().distinct().toArray()) {
            guess(screen, (char) letter);
        }
        // The last right letter ends the round; waiting for gameOver to fall back to false means
        // the next word is in place.
        waitFor("the next round", () -> !(Boolean) field(screen, "gameOver"));
    }

    /**
     * Six letters that the word doesn't hold.
     */
    private static String misses(String word) {
        String misses = "";
        // Walks from 'A' and keeps letters absent from the word until it has six. E.g. "CAT" gives
        // "BDEFGH".
        for (char c = 'A'; misses.length() < 6; c++) {
            if (word.indexOf(c) < 0) {
                misses += c;
            }
        }
        return misses;
    }

    /**
     * Sends a request to the server stand-in, as another player's phone does.
     */
    private static Vector request(String command, String... fields) {
        // Turns IOException into an unchecked one, so request can run inside the waitFor lambdas.
        try {
            return HttpUtil.httpRequest(URL, command, fields);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void startServer() throws Exception {
        server = MultiplayerServer.start(MultiplayerServer.PORT);
    }

    /**
     * Takes the server's port and answers nothing for three seconds, then closes it, as a server
     * that hangs and then goes down. Gives the time it started.
     */
    private static long hangServer() throws IOException {
        // Binds the port but never accepts, so a client can connect yet gets no answer until the
        // socket closes three seconds later.
        ServerSocket silent = new ServerSocket(MultiplayerServer.PORT);
        new Thread(() -> {
            try {
                Thread.sleep(3000);
                silent.close();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).start();
        // Returned so a test can check that its step came back within those three seconds and so
        // did not wait for the server.
        return System.currentTimeMillis();
    }

    /**
     * Opens Chat from the menu and logs in with a name.
     */
    private void login(String name) throws InterruptedException {
        select("Chat");
        // Waits for the title and the Form type together, so any other screen titled the same is
        // not taken.
        waitFor("the login form", () -> "Chat Login".equals(current().getTitle()) && current() instanceof Form);
        ((TextField) ((Form) current()).get(0)).setString(name);
        command("OK");
    }

    /**
     * Logs in to the chat with a name that is free, and gives the chat form.
     */
    private Form chat(String name) throws InterruptedException {
        // Only valid for a name that is free on the server; a taken one brings an Error alert
        // first.
        login(name);
        waitFor("the chat", () -> "Chat".equals(current().getTitle()));
        return (Form) current();
    }

    private static String messages(Form chat) {
        String messages = "";
        // Starts at 1 because item 0 is the input TextField; the rest are message StringItems,
        // newest first.
        for (int i = 1; i < chat.size(); i++) {
            messages += ((StringItem) chat.get(i)).getText();
        }
        return messages;
    }

    @Test
    public void startShowsSplashThenMenuAndTrialAlert() throws Exception {
        start(JAD);
        assertEquals("30 days of the trial are left.", closeAlert("Trial"));
        waitForMenu();
        // Without a Standalone entry in the descriptor the menu also holds High Scores and Chat.
        assertEquals("New Game|High Scores|Chat|Sound Off|Help|About|", items());
        assertEquals("Hangman", hangman.menu.getTitle());
    }

    @Test
    public void newGameMovesTheLetterAndScoresLettersAndWords() throws Exception {
        startToMenu(JAD);
        GameScreen screen = newGame();
        String moves = "";
        // The first five are number keys, the last four the game-action codes, so both ways of
        // moving are checked.
        for (int key : new int[] {Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM4,
                Canvas.KEY_NUM4, screen.getKeyCode(Canvas.UP), screen.getKeyCode(Canvas.RIGHT),
                screen.getKeyCode(Canvas.DOWN), screen.getKeyCode(Canvas.LEFT)}) {
            keys(key);
            moves += letter(screen);
        }
        // From 'A': 2 and 6 step forward, 8 and 4 step back, and stepping back from 'A' wraps to
        // 'Z'; UP, RIGHT, DOWN and LEFT do the same as 2, 6, 8 and 4.
        assertEquals("BCBAZABAZ", moves);

        String word = word(screen);
        guess(screen, word.charAt(0));
        assertEquals(10, screen.score);
        // FIRE guesses the same letter again, and the repeat neither adds points nor counts as a
        // miss.
        keys(screen.getKeyCode(Canvas.FIRE));
        assertEquals(10, screen.score);
        assertEquals((byte) 0, field(screen, "wrongCount"));

        solve(screen);
        // Ten points for each distinct letter plus 100 for the word, e.g. five distinct letters
        // give 150.
        assertEquals(10 * word.chars().distinct().count() + 100, screen.score);
        assertEquals((byte) 2, field(screen, "round"));
        assertEquals(0, ((Vector) field(screen, "guessedLetters")).size());
    }

    @Test
    public void sixMissesShowTheAnswerThenGameOver() throws Exception {
        startToMenu(JAD);
        GameScreen screen = newGame();
        String word = word(screen);
        String misses = misses(word);
        // Five misses leave the round open, so the count can be checked before the sixth ends it.
        for (int i = 0; i < 5; i++) {
            guess(screen, misses.charAt(i));
        }
        assertEquals((byte) 5, field(screen, "wrongCount"));
        // Sent without sync, since the answer message lasts only until it turns into Game Over.
        pressGuess(screen, misses.charAt(5));
        waitFor("the answer", () -> ("The word was " + word).equals(field(screen, "message")));
        waitFor("game over", () -> "Game Over".equals(field(screen, "message")));
        // After game over the letter keys do nothing, so the letter stays at the last miss.
        keys(Canvas.KEY_NUM2);
        assertEquals(misses.charAt(5), letter(screen));
        assertEquals(0, screen.score);
    }

    @Test
    public void hintRevealsOneLetterForNoPoints() throws Exception {
        startToMenu(JAD);
        GameScreen screen = newGame();
        // The hint adds the word's first letter to the guesses but no points, and marks the round
        // as revealed.
        command("Hint");
        assertEquals("[" + word(screen).charAt(0) + "]", field(screen, "guessedLetters").toString());
        assertEquals(0, screen.score);
        assertTrue(screen.revealed);
    }

    @Test
    public void quitGoesBackToTheMenuAtHundredOrLessOrAfterAHint() throws Exception {
        startToMenu(JAD);
        newGame();
        // At a score of 0 Quit leads straight back to the menu.
        command("Quit");
        waitForMenu();

        GameScreen screen = newGame();
        solve(screen);
        // Above 100 Quit would offer the score form, but the hint before it sends it straight back
        // to the menu.
        assertTrue(screen.score > 100);
        command("Hint");
        command("Quit");
        waitForMenu();
    }

    @Test
    public void soundItemTogglesAndIsKeptAcrossARestart() throws Exception {
        // "--rms file" keeps the record stores across starts, so the second start reads the stored
        // sound setting.
        startToMenu(JAD, "--rms", "file");
        // Item 3 is the sound toggle, whose label may start as either "Sound Off" or "Sound On"
        // from an earlier run.
        String before = hangman.menu.getString(3);
        select(before);
        String after = hangman.menu.getString(3);
        assertEquals(before.equals("Sound Off") ? "Sound On" : "Sound Off", after);
        command("Exit");

        startToMenu(JAD, "--rms", "file");
        assertEquals(after, hangman.menu.getString(3));
        select(after);
        assertEquals(before, hangman.menu.getString(3));
    }

    @Test
    public void helpAndAboutShowTheirAlerts() throws Exception {
        startToMenu(JAD);
        select("Help");
        assertTrue(closeAlert("Help").contains("letter.\n2, 6, Up or Right: next letter\n"));
        select("About");
        assertTrue(closeAlert("About").endsWith("\nversion 1.0.0"));
        waitForMenu();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        startToMenu(JAD);
        // commands gives the current command labels separated by spaces: the menu's Select and
        // Exit.
        assertEquals("Select Exit", commands());
        command("Exit");
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != hangman);
    }

    @Test
    public void resumingShowsTheScreenThatWasUpWhenPaused() throws Exception {
        startToMenu(JAD);
        GameScreen screen = newGame();
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // Pausing, showing another screen as an incoming call would, and resuming checks that
        // startApp brings back the game rather than the menu or splash.
        access.pauseApp();
        Alert call = new Alert("Call");
        display().setCurrent(call);
        waitFor("another screen", () -> current() == call);
        access.startApp();
        waitFor("the game again", () -> current() == screen);
    }

    @Test
    public void newGameDoesNothingOnceTheTrialHasExpired() throws Exception {
        // Only start is used, so the record can be written while the splash is up and before the
        // trial alert reads it.
        start(JAD);
        ByteArrayOutputStream startTime = new ByteArrayOutputStream();
        // 31 days is 2,678,400,000 ms, more than an int holds, so the 31L keeps the product in
        // long arithmetic.
        new DataOutputStream(startTime).writeLong(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        RecordStore trial = RecordStore.openRecordStore("trial", true);
        // Eight bytes, the size of the one long written above.
        trial.addRecord(startTime.toByteArray(), 0, 8);
        trial.closeRecordStore();
        keys(Canvas.KEY_NUM5);
        assertEquals("0 days of the trial are left.", closeAlert("Trial"));
        select("New Game");
        sync();
        // Selecting New Game once the trial has expired leaves the menu in place.
        assertSame(hangman.menu, current());
    }

    @Test
    public void standaloneHasNoScoresOrChatAndSoundStillToggles() throws Exception {
        Path jad = Path.of("target", "Standalone.jad");
        // Writes a copy of the descriptor with a Standalone entry appended, leaving the shipped
        // file as it is.
        Files.writeString(jad, Files.readString(Path.of(JAD)) + "Standalone: true\n");
        startToMenu(jad.toString());
        assertEquals("New Game|Sound Off|Help|About|", items());
        select("Sound Off");
        assertEquals("New Game|Sound On|Help|About|", items());
    }

    @Test
    public void linesEndAtNewlineOrCarriageReturnNewline() throws Exception {
        // Covers a \r\n end, a \n end, an empty line and a last line with no end.
        LineReader reader = new LineReader(new StringReader("ONE\r\nTWO\n\nTHREE"));
        assertEquals("ONE", reader.readLine());
        assertEquals("TWO", reader.readLine());
        assertEquals("", reader.readLine());
        assertEquals("THREE", reader.readLine());
        // After the last line the reader gives null rather than an empty string.
        assertEquals(null, reader.readLine());
    }

    @Test
    public void smartphoneEntriesWinOnSmartphonesAndValuesStayAsWritten() {
        LocalizedStrings phone = LocalizedStrings.load("HangmanStrings", true);
        LocalizedStrings other = LocalizedStrings.load("HangmanStrings", false);
        // The doubled backslash matches a literal backslash and n, so the values keep their
        // escapes; "{0}" below stays unfilled too.
        assertTrue(phone.getString("help.text").contains("5, Fire or Enter: guess the letter\\n"));
        assertTrue(other.getString("help.text").contains("5 or Fire: guess the letter\\n"));
        assertEquals("Round {0}", phone.getString("round"));
    }

    @Test
    public void highScoresLeaveTheMenuFreeWhileTheServerHangsThenShowUnableToConnect() throws Exception {
        startToMenu(JAD);
        long hung = hangServer();
        select("High Scores");
        // Less than three seconds after the hang began, select has returned, so the request runs
        // off the menu's thread.
        assertTrue("the menu waited for the server", System.currentTimeMillis() - hung < 3000);
        assertTrue(closeAlert("Error").startsWith("Unable to connect: "));
        waitForMenu();
    }

    @Test
    public void highScoresListNoScoresThenTheNumberedListBestFirst() throws Exception {
        startServer();
        startToMenu(JAD);
        select("High Scores");
        waitFor("the scores", () -> current() instanceof TextScreen);
        assertEquals("No scores yet.", field(current(), "body"));
        // KEY_NUM1 closes the scores screen.
        keys(Canvas.KEY_NUM1);
        waitForMenu();

        // The fields are version, name, game, then a field the server skips and the score; the
        // server keeps scores best first.
        request("c=ss", "1.0.0", "Ann", "Hangman", "1", "150");
        request("c=ss", "1.0.0", "Bob", "Hangman", "1", "300");
        select("High Scores");
        waitFor("the scores", () -> current() instanceof TextScreen);
        TextScreen scores = (TextScreen) current();
        assertEquals("1) Bob 300\n2) Ann 150\n", field(scores, "body"));
        command("OK");
        waitForMenu();
    }

    @Test
    public void scoresScrollWithinTheirTextAndCloseOnAnotherKey() throws Exception {
        startServer();
        // Ten long names make the text taller than the screen, so it can scroll.
        for (int i = 1; i <= 10; i++) {
            request("c=ss", "1.0.0", "Player with a name that wraps " + i, "Hangman", "1", Integer.toString(i));
        }
        startToMenu(JAD);
        select("High Scores");
        waitFor("the scores", () -> current() instanceof TextScreen);
        TextScreen scores = (TextScreen) current();
        int step = (Integer) field(scores, "lineHeight");
        int up = scores.getKeyCode(Canvas.UP);
        int down = scores.getKeyCode(Canvas.DOWN);
        String offsets = "";
        // Up at the top stays 0, Down and # each move one line down, Up moves one back, and *
        // brings it back to 0.
        for (int key : new int[] {up, down, Canvas.KEY_POUND, up, Canvas.KEY_STAR}) {
            keys(key);
            offsets += field(scores, "scrollOffset") + " ";
        }
        assertEquals("0 " + -step + " " + -2 * step + " " + -step + " 0 ", offsets);
        // Forty presses go past the end, and the offset stops at viewHeight - contentHeight, a
        // negative value.
        for (int i = 0; i < 40; i++) {
            press(down);
        }
        sync();
        assertEquals((Integer) field(scores, "viewHeight") - (Integer) field(scores, "contentHeight"),
                field(scores, "scrollOffset"));
        keys(Canvas.KEY_NUM1);
        waitForMenu();
    }

    @Test
    public void quitAboveHundredOffersTheScoreFormWhichCancelsOrValidatesAndSubmits() throws Exception {
        startServer();
        startToMenu(JAD);
        // The first pass cancels, so the server holds one score only when the second pass checks
        // it.
        for (String action : new String[] {"Cancel", "Submit"}) {
            GameScreen screen = newGame();
            solve(screen);
            command("Quit");
            waitFor("the score form", () -> "Submit Score".equals(current().getTitle()));
            if (action.equals("Cancel")) {
                command("Cancel");
                waitForMenu();
                continue;
            }
            TextField name = (TextField) ((Form) current()).get(0);
            // " A " fails once trimmed; " Ann " passes and is sent as "Ann".
            name.setString(" A ");
            command("Submit");
            assertEquals("The name must have 2 to 12 characters.", closeAlert("Error"));
            name.setString(" Ann ");
            command("Submit");
            waitForMenu();
            // An empty name with c=s reads the scores, and the only one stored is at index 0.
            assertEquals("Ann " + screen.score, request("c=s", "1.0.0", "", "Hangman").elementAt(0));
        }
    }

    @Test
    public void submitLeavesTheFormFreeWhileTheServerHangsThenShowsUnableToConnect() throws Exception {
        startToMenu(JAD);
        solve(newGame());
        command("Quit");
        waitFor("the score form", () -> "Submit Score".equals(current().getTitle()));
        ((TextField) ((Form) current()).get(0)).setString("Ann");
        // The hang starts after the form is filled, so only the submit request meets it.
        long hung = hangServer();
        command("Submit");
        assertTrue("the form waited for the server", System.currentTimeMillis() - hung < 3000);
        assertTrue(closeAlert("Error").startsWith("Unable to connect: "));
        waitForMenu();
    }

    @Test
    public void chatLoginChecksTheNameAndGivesAnotherWhenItIsInUse() throws Exception {
        startServer();
        // Logs Ann in on the server first, so the MIDlet's later "Ann" is taken.
        request("c=l", "1.0.0", "Ann", "Hangman");
        startToMenu(JAD);
        login(" A ");
        assertEquals("The name must have 2 to 12 characters.", closeAlert("Error"));
        waitFor("the login form", () -> current() instanceof Form);
        ((TextField) ((Form) current()).get(0)).setString("Ann");
        command("OK");
        // The server keeps the name and adds the first free number, giving "Ann2".
        assertEquals("The name Ann is in use, so you are Ann2.", closeAlert("Error"));
        waitFor("the chat", () -> "Chat".equals(current().getTitle()));
    }

    @Test
    public void sentMessagesComeBackInTheChatNewestOnTop() throws Exception {
        startServer();
        startToMenu(JAD);
        Form chat = chat("Ann");
        TextField input = (TextField) chat.get(0);
        // A blank message is not sent, as the count below shows.
        input.setString("   ");
        command("Send");
        input.setString("hello");
        command("Send");
        waitFor("the message", () -> messages(chat).equals("Ann: hello\n"));
        // After sending, the input is emptied and the chat form stays current.
        assertEquals("", input.getString());
        assertSame(chat, current());
        request("c=c", "1.0.0", "Bob", "Hangman", "1", "hi Ann");
        waitFor("the reply on top", () -> messages(chat).equals("Bob: hi Ann\nAnn: hello\n"));
        // The delay and two messages: the blank one was not sent
        assertEquals(3, request("c=c", "1.0.0", "Bob", "Hangman", "0").size());

        for (int i = 0; i < 10; i++) {
            // Ten more messages pass what the form keeps: with the input at item 0, ten items
            // leave room for the nine newest.
            request("c=c", "1.0.0", "Bob", "Hangman", "0", "message " + i);
        }
        waitFor("the newest messages", () -> messages(chat).startsWith("Bob: message 9\n"));
        assertEquals(10, chat.size());
    }

    @Test
    public void backLogsOutAndShowsTheMenu() throws Exception {
        startServer();
        startToMenu(JAD);
        chat("Ann");
        command("Back");
        // Logging in as Ann only gets "Ann" back once the MIDlet has logged out; until then the
        // server answers "Ann2".
        waitFor("Ann to log out", () -> request("c=l", "1.0.0", "Ann", "Hangman").elementAt(0).equals("Ann"));
        waitForMenu();
    }
}
