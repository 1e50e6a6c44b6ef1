import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * A chat form that polls a server in its own thread while the form is open; run is the poll loop.
 */
public class ChatScreen implements Runnable, CommandListener {

  /** Chat form */
  private Form chatForm;
  
  /** Message input */
  private TextField inputField;

  /** Whether polling is active */
  private boolean polling = false;
  
  /** Game */
  private Hangman game;
  
  /** Back command */
  private Command backCommand;
  
  /** Send command */
  private Command sendCommand;
  
  /** Chat server URL */
  private String serverUrl;
  
  /** Max chat messages to show */
  private int maxMessages;
  
  /** Last message ID received */
  private String lastMessageId = "0";
  
  /** User key */
  private String userKey;
  
  /** Application version */
  private String appVersion;
  
  /** Polling thread */
  private Thread pollThread;
  
  /**
   * Creates the chat screen
   *
   * @param game game.
   * @param serverUrl chat server URL.
   * @param maxSize max amount of characters for a user message.
   * @param maxMessages max number of messages.
   * @param appVersion application version.
   */
  public ChatScreen(Hangman game, String serverUrl, int maxSize, int maxMessages, String appVersion) {
    this.game = game;
    this.serverUrl = serverUrl;
    this.maxMessages = maxMessages;
    this.appVersion = appVersion;
    
    // Prepare UI
    backCommand = new Command(Hangman.strings.getString("menu.back"), Command.BACK, 2);    
    sendCommand = new Command(Hangman.strings.getString("menu.sendChat"), Command.SCREEN, 1);
    
    // maxSize caps the number of characters a user can enter.
    inputField =
      new TextField(null, null, maxSize, TextField.ANY);
    
    chatForm = new Form(Hangman.strings.getString("chat.title"));
    
    // The input field stays item 0. Messages go in from index 1 and count toward maxMessages.
    chatForm.append(inputField);
    chatForm.setCommandListener(this);
    chatForm.addCommand(backCommand);
    chatForm.addCommand(sendCommand);
  }
  
  /**
   * Sets user key.
   *
   * @param userKey user key.
   */
  public void setUserKey(String userKey) {
    this.userKey = userKey;
  }
  
  /**
   * Opens chat screen
   */
  public synchronized void openChat() {
    // Set before the alive check, so a thread still running from the last open carries on instead
    // of a second one starting.
    polling = true;
         
    // Show chat screen
    Display.getDisplay(game).setCurrent(chatForm);
    // Start polling if it is not already running
    if (pollThread == null || !pollThread.isAlive()) {
      pollThread = new Thread(this);
      pollThread.start();
    }
  }
  
  /**
   * Tells the poll loop whether to go on. When it stops, the thread is forgotten under the lock
   * that openChat holds, so an open that comes as it ends starts a new thread.
   */
  private synchronized boolean isPolling() {
    if (!polling) pollThread = null;
    return polling;
  }
  
  /**
   * Stops polling.
   */
  public void stopPolling() {
    // The loop sees this only after its current request and sleep end.
    polling = false;
  }
  
  /**
   * Closes chat
   */
  public void closeChat() {
    stopPolling();
    
    // Show main menu
    Display.getDisplay(game).setCurrent(game.menu);
    
    // Send logout command
    game.logout();
  }
  
  /**
   * Sends entered message to chat server.
   */
  public void sendMessage() {
    // Check if there is a message to send
    if (inputField.getString().trim().length() <= 0) {
      // Input that is only whitespace is not sent.
      return;
    }
    
    new Thread(new Runnable() {
      
      public void run() {
        try {
          // Three attempts are made, rereading the text each time. If the third fails, the alert
          // shows and the text stays in the field.
          for (int i = 0; i < 3; i++) {
            try {
              // Sends the same fields as a poll, with the trimmed text appended.
              HttpUtil.httpRequest(serverUrl, "c=c", 
                                   new String [] { appVersion, userKey, game.appName, 
                                   lastMessageId, inputField.getString().trim()});
              break;
            } catch(Throwable t) {
              if (i == 2) throw t;
            }
          }
          inputField.setString("");
        } catch(Throwable t) {
          t.printStackTrace();
          HttpUtil.showAlert(Hangman.strings.getString("error.title"), 
                             Hangman.strings.getString("error.unableToConnect") + " " + t.getMessage(), 
                             Display.getDisplay(game));
        }
      }
      
    }).start();
  }

  /**
   * @see CommandListener#commandAction(Command, Displayable)
   */
  public void commandAction(Command command, Displayable displayable) {
    if (command == backCommand) {
      closeChat();
    } else if (command == sendCommand) {
      sendMessage();
    }
  }

  /**
   * @see Runnable#run()
   */
  public void run() {
    // Any failure ends the thread and shows an alert. polling stays true, and the thread is
    // forgotten first, so the next openChat starts a new thread.
    try {
      while (isPolling()) {
        // Poll server and read resulting stream
        Vector response = null;
        // Try up to three times
        for (int i = 0; i < 3; i++) {
          try {
            response = HttpUtil.httpRequest(serverUrl, "c=c", 
                                            new String [] { appVersion, userKey, game.appName, lastMessageId });         
            break;
          } catch(Throwable t) {
            // Error occured on last retry, propagate it
            if (i == 2) throw t;
          }
        }
        
        // Get suggested delay for next poll
        int delay  = Integer.parseInt(response.elementAt(0).toString());
        
        // Add chat messages if there are
        for (int i = response.size() - 1; i > 0; i--) {
          // Element 0 is the delay in ms, and the rest are "id text". Walking back to 1 and
          // inserting at index 1 leaves line 1 on top: ["3000", "42 hi", "41 yo"] shows "hi" above
          // "yo", sets lastMessageId to "42", then waits 3000 ms.
          String line = response.elementAt(i).toString();
          int idx = line.indexOf(' ');
        
          // Only need the first message id
          if (i == 1) lastMessageId = line.substring(0, idx);
        
          chatForm.insert(1, new StringItem(null, line.substring(idx + 1) + "\n"));
        }
        response = null;
        
        // Remove historic messages
        while (chatForm.size() > maxMessages) {
          // Drops the oldest messages from the bottom. A maxMessages of 10 keeps nine messages
          // plus the input field.
          chatForm.delete(chatForm.size() - 1);
        }
        
        try {
          Thread.sleep(delay);
        } catch(Exception e) { }
      }
    } catch(Throwable t) {
      synchronized (this) {
        pollThread = null;
      }
      t.printStackTrace();
      // Error reading stream
      Display.getDisplay(game).setCurrent(chatForm);
      HttpUtil.showAlert(Hangman.strings.getString("error.title"), 
                         Hangman.strings.getString("error.unableToConnect") + 
                         " " + t.getMessage(), Display.getDisplay(game));
    }
  }
  
}
