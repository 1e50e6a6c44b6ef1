/*
 * Runs the Hangman MIDlet. startApp shows one or two chained splash screens while a background
 * thread builds the menu, game canvas and commands in initUi. commandAction then sends menu picks
 * and soft-key commands to the game, scores, chat login, sound toggle, help and about screens.
 * Network work (score list, score submission, login name check, logout) runs off the event thread,
 * and each request is tried up to three times before an error shows. Login and logout share
 * pendingAction, which run() reads on the thread they start, and the sound choice and trial start
 * time persist in the "sound" and "trial" record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// This is the main class which implements MIDlet life cycle, and UI navigation.
public class Hangman extends MIDlet implements CommandListener, Runnable {
    /**
     * Static and set in initUi, which runs on a background thread; the menu gets its command
     * listener only after the strings are loaded, so command handling always finds them.
     */
    static LocalizedStrings strings;
    /**
     * Kept as a field because setSoundEnabled reuses it when it replaces the sound menu entry.
     */
    private Image soundIcon;

    /**
     * Default endpoint; initUi replaces it when the Server-URL application property is present.
     */
    private String serverUrl = "http://www.games.example/servlet/J2MEMultiplayerServlet";
    String appName;
    String appVersion;
    /**
     * Entries are matched by their localized label in commandAction; only setSoundEnabled
     * addresses an entry by index.
     */
    protected List menu = new List("", List.IMPLICIT);
    private GameScreen gameCanvas;
    private String userName;
    private ChatScreen chatSession;
    private Command exitCommand;
    private Command selectCommand;
    private Command quitCommand;
    private Command okCommand;
    private Command backCommand;
    private Command submitCommand;
    /**
     * Screen saved by pauseApp and restored once by the next startApp, which then clears it.
     */
    private Displayable displayable;
    /**
     * Distinguishes the first startApp call, which builds everything, from a resume after
     * pauseApp.
     */
    private boolean started = false;
    /**
     * Set as the last step of initUi, after the menu is fully populated.
     */
    public boolean initialized = false;
    /**
     * Set by recordTrial when less than one whole day is left; it makes the New game entry do
     * nothing.
     */
    private boolean trialExpired = false;

    /**
     * True only when the Standalone property is exactly "true"; it hides Scores and Chat and skips
     * the score form on quit.
     */
    boolean standalone;
    /**
     * Written by login or logout just before they start a thread on this object, so run() knows
     * which request to make.
     */
    private byte pendingAction;
    
    private final static byte ACTION_LOGIN = 1;
    private final static byte ACTION_LOGOUT = 2;
    /**
     * Limits both name text fields and the length checks in login and submitScore.
     */
    static byte maxNameLength = 12;

    private Command cancelCommand;
    private Command cheatCommand;
    
    private Form chatForm;
    private Form scoreForm;
    private TextField loginField;
    private TextField submitField;

    /**
     * Stays 250 unless the Word-Count property parses as an integer.
     */
    int wordCount = 250;

    /**
     * Builds the game canvas, strings, commands and menu; called once through startInit on the
     * thread started by the first startApp, while the splash screens are up.
     */
    private void initUi() {
        gameCanvas = new GameScreen(this);

        appName = getAppProperty("MIDlet-Name");
        appVersion = getAppProperty("MIDlet-Version");
        standalone = "true".equals(getAppProperty("Standalone"));

        if (getAppProperty("Server-URL") != null) {
            serverUrl = getAppProperty("Server-URL");
        }

        try {
            // A missing property makes parseInt throw, and the empty catch keeps the default.
            wordCount =  Integer.parseInt(getAppProperty("Word-Count"));
        } catch (Throwable e) { }

        // Devices that label key code -14 "Send" or "Enter" get the smartphone strings
        boolean smartphone = false;
        try {
            // Wrapped because Canvas.getKeyName throws IllegalArgumentException for a key code the
            // device does not have.
            smartphone = ("Send".equals(gameCanvas.getKeyName(-14))) || ("Enter".equals(gameCanvas.getKeyName(-14)));
        } catch (Throwable ignored) { }
        strings = LocalizedStrings.load("HangmanStrings", smartphone);

        Image newGameIcon = null;
        // Each icon loads in its own try, so a missing image leaves only that entry without an
        // icon.
        try {
            newGameIcon = Image.createImage("/icon.png");
        } catch (Throwable ignored) { }

        Image scoresIcon = null;
        try {
            scoresIcon = Image.createImage("/icon_scores.png");
        } catch (Throwable ignored) { }

        Image chatIcon = null;
        try {
            chatIcon = Image.createImage("/icon_chat.png");
        } catch (Throwable ignored) { }            
        
        try {
            soundIcon = Image.createImage("/icon_sound.png");
        } catch (Throwable ignored) { }

        Image helpIcon = null;
        try {
            helpIcon = Image.createImage("/icon_help.png");
        } catch (Throwable ignored) { }

        Image aboutIcon = null;
        try {
            aboutIcon = Image.createImage("/icon_about.png");
        } catch (Throwable ignored) { }

        quitCommand = new Command(strings.getString("menu.quit"),
                Command.BACK, 4);
        exitCommand = new Command(strings.getString("menu.exit"), Command.EXIT, 99);
        selectCommand = new Command(strings.getString("menu.select"), Command.SCREEN, 3);

        cheatCommand = new Command(strings.getString("menu.cheat"), Command.SCREEN, 5);

        RecordStore soundStore = null;
        // On first run the canvas's current default is written as record 1; later runs read record
        // 1 back, where 1 means sound on. Any failure leaves the canvas default in place.
        try {
            soundStore = RecordStore.openRecordStore("sound", true);
            if (soundStore.getNumRecords() == 0) {
                soundStore.addRecord(new byte[] {gameCanvas.soundEnabled ? (byte) 1 : (byte) 0}, 0, 1);
            } else {
                gameCanvas.soundEnabled = soundStore.getRecord(1)[0] == 1;
            }
        } catch (Throwable ignored) {
        } finally {
            // Closing is attempted even after a failure, and any exception from it is ignored.
            try {
                soundStore.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }

        gameCanvas.setCommandListener(this);

        gameCanvas.addCommand(quitCommand);

        gameCanvas.addCommand(cheatCommand);

        
        menu.setTitle(strings.getString("title"));
        menu.setCommandListener(this);

        menu.addCommand(selectCommand);

        menu.addCommand(exitCommand);

        // The append order fixes the positions used by setSoundEnabled: New game 0, Scores 1, Chat
        // 2, sound 3; in standalone mode New game 0, sound 1.
        menu.append(strings.getString("menu.newGame"), newGameIcon);

        if (!standalone) {
            menu.append(strings.getString("menu.scores"), scoresIcon);
            menu.append(strings.getString("menu.chat"), chatIcon);
        }
        // The label names the action the entry performs, so "sound off" is shown while sound is
        // on.
        menu.append(gameCanvas.soundEnabled ?
                strings.getString("menu.soundOff") : strings.getString("menu.soundOn"), soundIcon);

        menu.append(strings.getString("menu.help"), helpIcon);
        menu.append(strings.getString("menu.about"), aboutIcon);

        initialized = true;
    }

    /**
     * The first call shows the splash screens and starts initialization; later calls resume on the
     * screen saved by pauseApp, or on the menu.
     */
    public void startApp() {
        if (!started) {
            started = true;

            Image logo = null;
            Image logoColor = null;
            try {
                logo = Image.createImage("/splash.png");
            } catch (Throwable ignored) { }

            try {
                logoColor = Image.createImage("/splash2.png");
            } catch (Throwable ignored) { }

            SplashScreen splash;
            // Colours are hex strings, so "FFFFFF" becomes 0xFFFFFF; a missing property gives 0.
            // The mono value is used when the display is not colour.
            int backgroundSplash1 = Integer.parseInt((getAppProperty("Splash1-BG-Color") != null) ? getAppProperty("Splash1-BG-Color") : "0", 16);
            int blackAndWhiteBG = Integer.parseInt((getAppProperty("Splash1-BG-BW") != null) ? getAppProperty("Splash1-BG-BW") : "0", 16);
            int backgroundSplash2 = Integer.parseInt((getAppProperty("Splash2-BG") != null) ? getAppProperty("Splash2-BG") : "0", 16);
                if (logoColor == null) {
                    splash = new SplashScreen(Display.getDisplay(this), menu, logo, null, 2500, Display.getDisplay(this).isColor() ? backgroundSplash1 : blackAndWhiteBG, this);
                } else {
                    // With a second image, the first splash leads to a second one that leads to
                    // the menu, each passed a 2500 ms duration.
                    splash = new SplashScreen(Display.getDisplay(this), new SplashScreen(Display.getDisplay(this), menu, logoColor, null, 2500, backgroundSplash2, this), logo, null, 2500, Display.getDisplay(this).isColor() ? backgroundSplash1 : blackAndWhiteBG, this);
                }
            Display.getDisplay(this).setCurrent(splash);

            // Initialization runs off the event thread so the splash can paint while resources
            // load.
            new Thread() {
                public void run() {
                    Hangman.startInit(Hangman.this);
                }
            }.start();
        } else {
            if (displayable != null) {
                Display.getDisplay(this).setCurrent(displayable);
            } else {
                Display.getDisplay(this).setCurrent(menu);
            }
            displayable = null;
        }
    }

    public void pauseApp() {
        displayable = Display.getDisplay(this).getCurrent();
    }

    public void destroyApp(boolean unconditional) {
        if (chatSession != null) {
            chatSession.stopPolling();
        }
    }

    /**
     * Routes menu selections and all soft-key commands of the menu, login form, score form and
     * game canvas.
     */
    public void commandAction(Command c, Displayable d) {
        if ((d == menu) && ((c == List.SELECT_COMMAND) || (c == selectCommand))) {
            // Labels are compared instead of indexes because the entries shift when Scores and
            // Chat are left out.
            String selectedItem = menu.getString(menu.getSelectedIndex());
            // When the trial has expired, a New game pick matches none of the branches and nothing
            // happens.
            if (selectedItem.equals(strings.getString("menu.newGame")) && !trialExpired) {
                gameCanvas.startGame();
                Display.getDisplay(this).setCurrent(gameCanvas);
            }

                else if (selectedItem.equals(strings.getString("menu.scores"))) {
                // The requests run on their own thread, so the event thread stays free.
                new Thread() {
                    public void run() {
                        showScores();
                    }
                }.start();
            }
                else if (selectedItem.equals(strings.getString("menu.chat"))) {
                // The login form is built on the first Chat pick and reused, so a name typed
                // earlier is still there.
                if (chatForm == null) {
                    chatForm = new Form(strings.getString("login.title"));
                    loginField = new TextField(strings.getString("login.label"), null, maxNameLength, TextField.ANY);
                    chatForm.append(loginField);
                    chatForm.setCommandListener(this);


                    okCommand = new Command(strings.getString("menu.ok"), Command.OK, 1);
                    backCommand = new Command(strings.getString("menu.back"), Command.BACK, 4);

                    chatForm.addCommand(okCommand);
                    chatForm.addCommand(backCommand);
                }
                Display.getDisplay(this).setCurrent(chatForm);
            }

            else if (selectedItem.equals(strings.getString("menu.soundOff"))) {
                setSoundEnabled(false);
            } else if (selectedItem.equals(strings.getString("menu.soundOn"))) {
                setSoundEnabled(true);
            }

            else if (selectedItem.equals(strings.getString("menu.help"))) {
                showHelp();
            } else if (selectedItem.equals(strings.getString("menu.about"))) {
                showAbout();
            }
        } else if (c == okCommand) {
            // A null field value becomes an empty name, which login rejects.
            userName = (loginField.getString() != null) ? loginField.getString().trim() : "";
            login();
        } else if ((c == backCommand) || (c == cancelCommand)) {
            Display.getDisplay(this).setCurrent(this.menu);
        }
        else if (c == submitCommand) {
            userName = (submitField.getString() != null) ? submitField.getString().trim() : "";
            // The requests run on their own thread, so the event thread stays free.
            new Thread() {
                public void run() {
                    submitScore();
                }
            }.start();
        }

        else
  if (c == quitCommand) {
            // The score form appears only in networked mode, with a score above 100 and
            // gameCanvas.revealed false; for example, score 150 opens the form and score 100 goes
            // straight to the menu.
            if (standalone || (gameCanvas.score <= 100 || gameCanvas.revealed)) {
                Display.getDisplay(this).setCurrent(menu);
            } else {
                // Built on first need and reused, like the login form.
                if (scoreForm == null) {
                    scoreForm = new Form(strings.getString("submitscore.title"));

                    submitField = new TextField(strings.getString("submitscore.label"), null, maxNameLength, TextField.ANY);
                    scoreForm.append(submitField);
                    scoreForm.setCommandListener(this);


                    submitCommand = new Command(strings.getString("menu.submit"), Command.OK, 1);
                    cancelCommand = new Command(strings.getString("menu.cancel"), Command.CANCEL, 4);

                    scoreForm.addCommand(submitCommand);
                    scoreForm.addCommand(cancelCommand);
                }

                Display.getDisplay(this).setCurrent(scoreForm);
            }
        }
    
    else if (c == exitCommand) {
            // destroyApp stops chat polling before the MIDlet reports itself destroyed.
            destroyApp(false);
            notifyDestroyed();
        }

        else
  if (c == cheatCommand) {
            gameCanvas.revealHint();
        }
    }
  
    /**
     * Runs on the thread started by commandAction; fetches the score list and shows it in a
     * TextScreen that returns to the menu.
     */
    public void showScores() {
        try {
            Vector scoreList = null;

            // Three attempts: a success breaks out, failures on attempts 0 and 1 are dropped, and
            // the third failure is rethrown to the outer catch, which shows the error alert.
            for (int i = 0; i < 3; i++) {
                try {
                    scoreList = HttpUtil.httpRequest(serverUrl, "c=s",
                            new String[]{appVersion, "", appName});
                    break;
                } catch (Throwable e) {
                    if (i == 2) {
                        throw e;
                    }
                }
            }

            StringBuffer text = new StringBuffer();

            for (int i =0; i < scoreList.size(); i++) {
                // Entries are numbered from 1, for example "1) first entry" then "2) second
                // entry".
                text.append(i + 1).append(") ").append(scoreList.elementAt(i).toString()).append('\n');
            }

            // An empty list shows the no-scores message instead of a blank screen.
            if (text.length() == 0) {
                text.append(strings.getString("scores.noScores"));
            }

            // Black background, white text, no icon or background image.
            TextScreen textScreen = new TextScreen(Display.getDisplay(this), this.menu,
                    strings.getString("scores.title"), text.toString(), null, 0, 0xFFFFFF, null);
            Display.getDisplay(this).setCurrent(textScreen);            
        } catch (Throwable e) {
            Alert errorAlert = new Alert(strings.getString("error.title"), strings.getString("error.unableToConnect") + ": " + e, null, AlertType.ERROR);
            // The alert stays until dismissed, and the menu follows it.
            errorAlert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(errorAlert, menu);
        }
    }

    private void setSoundEnabled(boolean isEnabled) {
        gameCanvas.soundEnabled = isEnabled;
        // Index 3 is the sound entry in networked mode and 1 in standalone mode, following the
        // append order in initUi.
        menu.set(standalone ? 1 : 3, isEnabled ?
                strings.getString("menu.soundOff") : strings.getString("menu.soundOn"), soundIcon);
        
        RecordStore soundStore = null;
        try {
            soundStore = RecordStore.openRecordStore("sound", true);
            // Overwrites record 1, which initUi created on first run.
            soundStore.setRecord(1, new byte[] {isEnabled ? (byte) 1 : (byte) 0}, 0, 1);
        } catch (Throwable ignored) {
        } finally {
            try {
                soundStore.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }
    }


    private void showHelp() {
        // The stored help text holds line breaks as a backslash followed by n, turned into real
        // newlines here.
        HttpUtil.showAlert(strings.getString("menu.help"), HttpUtil.replaceAll(strings.getString("help.text"), "\\n", "\n"), Display.getDisplay(this));
    }

    private void showAbout() {
        StringBuffer about = new StringBuffer(100);
        
        about.append(strings.getString("title")).append("\nCopyright Example\nGames,\nInc. 2004");
        about.append("\nwww.games.example");
        about.append("\ninfo@games.example");
        about.append("\nversion ").append(getAppProperty("MIDlet-Version"));

        HttpUtil.showAlert(strings.getString("menu.about"), about.toString(), Display.getDisplay(this));
    }

    /**
     * Runs on the thread started by the submit command; a name of 2 to maxNameLength characters is
     * sent with the current score.
     */
    private void submitScore() {
        try {
            // A name of 0 or 1 characters, or longer than maxNameLength, gets the validation alert
            // and no request is made.
            if (userName.length() > 1 && userName.length() <= maxNameLength) {
                for (int i = 0; i < 3; i++) {
                    try {
                        HttpUtil.httpRequest(serverUrl, "c=ss", new String[] {appVersion,
                        userName, appName, "1", Integer.toString(gameCanvas.score)});
                        break;
                    } catch (Throwable e) {
                        if (i == 2) {
                            throw e;
                        }
                    }
                }

                // Returns to the menu only after a request succeeded; a third failure reaches the
                // alert in the catch.
                Display.getDisplay(this).setCurrent(menu);
            } else {
                HttpUtil.showAlert(strings.getString("error.title"), strings.getString("error.loginValidation"), Display.getDisplay(this));
            }
        } catch (Throwable e) {
            Alert errorAlert = new Alert(strings.getString("error.title"), strings.getString("error.unableToConnect") + ": " + e, null, AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(errorAlert, menu);
        }
    }

    private void login() {
        // Names must be 2 to maxNameLength (12 by default) characters long after trimming.
        if (userName.length() < 2 || userName.length() > maxNameLength) {
            HttpUtil.showAlert(strings.getString("error.title"), strings.getString("error.loginValidation"), Display.getDisplay(this));
        } else {

            // Shows a progress form while the name check runs on the background thread.
            HttpUtil.showForm(strings.getString("login.title"), strings.getString("login.progress"), Display.getDisplay(this));

            // The chat screen is created once and reused across logins; its size limits come from
            // properties, falling back to 55 and 10 when missing or not numeric.
            if (chatSession == null) {
                int defaultMessageSize = 55;
                int defaultBufferSize = 10;

                try {
                    defaultMessageSize = Integer.parseInt(getAppProperty("Chat-Message-Max-Size"));
                } catch (Exception ignored) {
                }

                try {
                    defaultBufferSize = Integer.parseInt(getAppProperty("Chat-Buffer-Max-Size"));
                } catch (Exception ignored) {
                }

                chatSession = new ChatScreen(this, serverUrl, defaultMessageSize, defaultBufferSize, appVersion);
            }

            chatSession.setUserKey(userName);

            // Set before the thread starts so run() takes the login path.
            pendingAction = ACTION_LOGIN;
            new Thread(this).start();
        }
    }

    /**
     * Runs on the login thread; the server answers with the name to use, which may differ from the
     * one requested.
     */
    private void checkName() {
        try {
            Vector response = null;

            for (int i = 0; i < 3; i++) {
                try {
                    response = HttpUtil.httpRequest(serverUrl, "c=l", new String[]{appVersion,
                    userName, appName});
                    break;
                } catch (Throwable e) {
                    if (i == 2) {
                        throw e;
                    }
                }
            }

            String newName = response.elementAt(0).toString();

            // The chat opens before any rename alert, so the alert shows over the chat screen.
            chatSession.openChat();
            
            // If "player" was requested and "player2" came back, {0} and {1} become those names,
            // and userName and the chat key switch to "player2".
            if (!userName.equals(newName)) {
                String alertText = HttpUtil.replaceAll(strings.getString("error.uniqueName"), "{0}", userName);
                alertText = HttpUtil.replaceAll(alertText, "{1}", newName);
                userName = newName;
                chatSession.setUserKey(userName);
                HttpUtil.showAlert(strings.getString("error.title"), alertText, Display.getDisplay(this));
            }

        } catch (Throwable e) {
            // On any failure the menu comes back first, then the error alert with the exception
            // message.
            Display.getDisplay(this).setCurrent(menu);
            HttpUtil.showAlert(strings.getString("error.title"), strings.getString("error.unableToConnect") + " " + e.getMessage(), Display.getDisplay(this));
        }
    }

    /**
     * Shows a progress form, then sends the logout request on a new thread through run().
     */
    public void logout() {
        HttpUtil.showForm(strings.getString("logout.title"), strings.getString("logout.progress"), Display.getDisplay(this));

        pendingAction = ACTION_LOGOUT;
        new Thread(this).start();
    }

    private void performLogout() {
        try {

            for (int i = 0; i < 3; i++) {
                try {
                    HttpUtil.httpRequest(serverUrl, "c=lo", new String[]{appVersion,
                    userName, appName});
                    break;
                } catch (Throwable e) {
                    if (i == 2) {
                        throw e;
                    }
                }
            }

            // The menu comes back whether or not the logout request succeeded.
            Display.getDisplay(this).setCurrent(menu);
        } catch (Throwable e) {
            Display.getDisplay(this).setCurrent(menu);
        }
    }

    /**
     * Entry point for threads started by login and logout; pendingAction chooses the request.
     */
    public void run() {
       if (pendingAction == ACTION_LOGIN) {
            checkName();
        } else if (pendingAction == ACTION_LOGOUT) {
            performLogout();
        }
    }

    /**
     * Does nothing if Trial-Expiration-Days is missing or not numeric, since parseInt throws
     * before the record store is opened.
     */
    public void checkTrial() {
        try {
            recordTrial(Integer.parseInt(getAppProperty("Trial-Expiration-Days")));
        } catch (Throwable e) { }
    }

    /**
     * The first call stores the current time as record 1 of "trial"; later calls read it back, so
     * the count always runs from the first launch that checked the trial.
     */
    private void recordTrial(int expirationPeriodDays) {
        RecordStore trialStore = null;
        try {
            long currentTime = System.currentTimeMillis();
            long startTime = currentTime;
            
            trialStore = RecordStore.openRecordStore("trial", true);

            if (trialStore.getNumRecords() > 0) {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(trialStore.getRecord(1)));

                startTime = input.readLong();
                input.close();
            } else {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                
                d.writeLong(startTime);

                d.close();

                byte[] record = b.toByteArray();

                trialStore.addRecord(record, 0, record.length);
            }

            long daysLeft;

             // Elapsed time is cut to whole days; with 30 allowed days, 29.9 days elapsed gives 30
             // - 29 = 1 left, and 31.5 days gives -1.
             daysLeft = expirationPeriodDays - ((currentTime - startTime) / 1000 / 60 / 60 / 24);

            if (daysLeft < 0) {
                // Clamped so the alert never shows a negative count.
                daysLeft = 0;
            }

            if (daysLeft < 1) {
                // Expires once no whole day remains, so a count of 0 already blocks New game.
                trialExpired = true;
            }

            Alert trialAlert = new Alert(strings.getString("trial.title"),
                    HttpUtil.replaceAll(strings.getString("trial.text"), "{0}", Long.toString(daysLeft)),
            null, AlertType.INFO);
            // The trial alert closes after 4.5 seconds.
            trialAlert.setTimeout(4500);

            Display.getDisplay(this).setCurrent(trialAlert);
        } catch (Throwable ignored) {

        } finally {
            try {
                trialStore.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Static entry used by the anonymous init thread in startApp.
     */
    static void startInit(Hangman hangman) {
        hangman.initUi();
    }
}
