import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class manages the UI of the game and its game logic.
 */
public class GameScreen extends Canvas {

  /** Space left free at the bottom of the screen */
  private byte bottomMargin = 1;

  // Resources  
  
  /** Double buffer */
  private Image buffer;
  
  /** Hangman images */
  private Image hangmanImage;
    
  /** First background image */
  private Image bgFirstTile;
  
  /** Rest of the background images */
  private Image bgRestTile;
    
  /** Digit images */
  private Image digitsImage;
    
  /** Font images */
  private Image fontImage;
  
  /** Score image */
  private Image scoreImage;
    
  // Helper attributes

  boolean soundEnabled = true;
  
  /** String to write on the center of the canvas if there is one */
  private String message;
  
  /** Word that is going to be guessed */
  private String word = "";
  
  /** Current guessing letter */
  private char currentLetter = 'A';
  
  /** Game */
  private Hangman game;

  /** Keeps track if game is over */
  private boolean gameOver;
  
  /** Player's game score */
  int score;
  
  /** Current round number */
  private byte round;
  
  /** Amount of wrong letters */
  private byte wrongCount;
  
  /** Letters that have been guessed */
  private Vector guessedLetters = new Vector(6);

  /** Width in pixels of a letter in the font */
  private byte letterWidth;
  
  /** Height in pixels of a letter in the font */
  private byte letterHeight;
  
  /** Spacing in pixels between two letters in the font */
  private byte letterSpacing;
  
  /** Vertical gap between the rows of letters */
  private byte rowGap;
  
  /** Coordinates of the word to guess */
  private int wordX;
  private int wordY;
  
  private int hangmanSlotWidth;
  private int scoreX;
  
  /**
   * Creates the game screen.
   *
   * @param game game.
   */
  public GameScreen(Hangman game) {
    this.game = game;
  }
  
  /**
   * Loads resources
   */
  private void loadResources() {
    // Collects garbage before allocating the full-screen buffer and the image strips.
    System.gc();
    // Leave a larger bottom margin on devices with a PTT key
    try {
      // getKeyName can throw for a code the device does not map, and the catch then keeps the
      // margin at 1.
      bottomMargin = (byte) ("PTT".equals(getKeyName(-50)) ? 11 : 1);
    } catch(Throwable t) {}
     
    // Create double buffer
    buffer = Image.createImage(getWidth(), getHeight());
    
    try {
      bgFirstTile = Image.createImage("/bg1.png");
    } catch(Throwable t) {}
    
    try {
      bgRestTile = Image.createImage("/bg2.png");
    } catch(Throwable t) {}
    
    try {
      digitsImage = Image.createImage("/digits.png");
    } catch(Throwable t) {}
    
    try {
      // This uses the same 140-pixel width threshold as the widest letterSpacing below.
      fontImage = Image.createImage(getWidth() >= 140 ? "/font.png" : "/font_sm.png");
    } catch(Throwable t) {}
    
    try {
      scoreImage = Image.createImage("/score.png");
    } catch(Throwable t) {}
    
    try {
      hangmanImage = Image.createImage(getHeight() < 90 ? "/hangman_sm.png" : "/hangman.png");
    } catch(Throwable t) {}
    
    // Try loading the small one if the big one is missing
    if (hangmanImage == null) {
      try {
        hangmanImage = Image.createImage("/hangman_sm.png");
      } catch(Throwable t) {}
    }
    
    // The font strip has two rows of 27 glyphs: A to Z, plus a blank at index 26. The top row
    // draws the current letter and the word, and the bottom row draws the missed letters.
    letterWidth = (byte)(fontImage.getWidth() / 27);
    letterHeight = (byte)(fontImage.getHeight() / 2);
    letterSpacing = 1;
    if (getWidth() >= 140) {
      letterSpacing = 4;
    } else if (getWidth() >= 120) {
      letterSpacing = 2;
    }
    // The hangman strip holds 7 frames, one for each wrong count from 0 to 6, and the slot adds 2
    // pixels of gap. A 210-pixel strip gives 30-pixel frames and a 32-pixel slot.
    hangmanSlotWidth = hangmanImage.getWidth() / 7 + 2;
    // The layout is centered for seven letters. With width 176, letterWidth 10, spacing 4 and slot
    // 32: wordWidth = 32 + 70 + 24 = 126, and wordX = 88 - 63 + 32 = 57.
    int wordWidth = hangmanSlotWidth + (7 * letterWidth) + (6 * letterSpacing);
    wordX = getWidth() / 2 - wordWidth / 2 + hangmanSlotWidth;
    // Row pitch is twice the letter height on screens at least 100 pixels tall, and one and a half
    // times it otherwise. A letterHeight of 12 gives 24 or 18.
    rowGap = (byte)(getHeight() >= 100 ? letterHeight * 2 : letterHeight + letterHeight / 2);
    // Centers the three rows above the bottom margin, but never starts above the bottom edge of
    // the score image.
    wordY = Math.max((getHeight() - bottomMargin) / 2 - 3 * rowGap / 2, scoreImage.getHeight()) + 2;
    
    // Score will be placed on the top center when there is enough screen space or
    // aligned with the word to guess otherwise
    scoreX = getHeight() - bottomMargin - scoreImage.getHeight() * 2 > hangmanImage.getHeight() ? 
             getWidth() / 2 - (scoreImage.getWidth() + 10) / 2 : wordX;
    
  }
  
  /**
   * Plays sound when player guesses a letter correctly.
   */
  private void playSuccessSound() {
    if (!soundEnabled) {
      return;
    }
    
    AlertType.CONFIRMATION.playSound(Display.getDisplay(game));
  }

  /**
   * Plays sound when player fails to guess a letter.
   */
  private void playErrorSound() {
    if (!soundEnabled) {
      return;
    }
    
    AlertType.WARNING.playSound(Display.getDisplay(game));
  }

  /**
   * Starts a new game.
   */
  public void startGame() {
    // hangmanImage doubles as the loaded flag, so resources load on the first start only.
    if (hangmanImage == null) {
      loadResources();
    }
    
    score = 0;
    round = 0;
     
    message = null;
    
    nextRound();
  }

  /**
   * Starts a new game round.
   */
  public void nextRound() {    
    System.gc();
    // Blocks keyPressed and revealHint until the loader thread has picked a word.
    gameOver = true; // Prevent from user taking action during loading
    round += 1;
    if (round > 1) {
      try {
        // This runs on the caller's thread, so when called from keyPressed it holds the completed
        // word on screen for a second.
        Thread.currentThread().sleep(1000); // Pause between rounds
      } catch(Throwable t) {}
    }
    
    revealed = false;
    wrongCount = 0;
    currentLetter = 'A';
    guessedLetters.removeAllElements();
    
    // The loader measures against this time to keep the round message up for at least 1000 ms.
    final long currentTimeMillis = System.currentTimeMillis();
    message = HttpUtil.replaceAll(Hangman.strings.getString("round"), "{0}", Integer.toString(round));
    repaint();
    serviceRepaints();    
    new Thread() {
      
      public void run() {
        // Get random word
        int r;
        
        r = new Random().nextInt();
        r = Math.abs(r);        
        // Both picks come from one value: r = 13 with wordCount 10 reads /words2, line 4. Lines
        // are counted from 1.
        int num = (r % 4) + 1;
        
        r = r % game.wordCount;
        
        r += 1;
        
        LineReader br = null;
        try {
          String line;
          br = new LineReader(new InputStreamReader(getClass().getResourceAsStream("/words" + num)));

          // An empty line ends the word list
          int count = 0;
          // If the list ends before line r, word keeps its previous value.
          while ((line = br.readLine()) != null && line.length() != 0) {
            count += 1;
            
            if (count == r) {
              word = line;
              break;
            }
          }
          
          // This is reached only when the stream opened; otherwise gameOver stays true.
          gameOver = false;
        } catch(Throwable t) {
          // The round stays blocked if the word list can't be read
        }
        
        try {
          // br is null when the reader was never built, and the catch absorbs that.
          br.close();
        } catch(Throwable t2) {}

        long currentTimeMillis2 = System.currentTimeMillis();
        // If loading took 300 ms, the thread sleeps another 700.
        if (currentTimeMillis2 - currentTimeMillis < 1000) {
          try {
            // Keep the round message visible for at least a second
            Thread.currentThread().sleep(1000 - (currentTimeMillis2 - currentTimeMillis));
          } catch(Throwable t) {}
        }
        
        message = null;
        repaint();
        serviceRepaints();
      }
      
    }.start(); 
  }

  /**
   * @see Canvas#paint(Graphics)
   */
  public void paint(Graphics g) {
    Graphics offg = g; // For double buffer
    // Before loadResources runs there is no buffer, so drawing goes straight to the screen.
    if (buffer != null) {
      offg = buffer.getGraphics();
    }
        
    // Draw background
    offg.setColor(0xffffff);
    offg.fillRect(0, 0, getWidth(), getHeight());
    boolean color = Display.getDisplay(game).isColor();
    if (color && bgFirstTile != null && bgRestTile != null) {
      // Tiles step by the first tile's width, and only the top row uses bgFirstTile.
      for (int x = 0; x < getWidth(); x += bgFirstTile.getWidth()) {
        for (int y = 0; y < getHeight(); 
             y += y == 0 ? bgFirstTile.getHeight() : bgRestTile.getHeight()) {
          offg.drawImage(y == 0 ? bgFirstTile : bgRestTile, x, y, 
                         Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    
    // Draw game
    drawGame(offg);
    
    // Draw frame
    if (color) {
      offg.setColor(0x000000);
      // drawRect spans width + 1 by height + 1 pixels, so the bottom edge lands on getHeight() -
      // bottomMargin.
      offg.drawRect(0, 0, getWidth() - 1, getHeight() - bottomMargin);
    }
        
    // Draw buffer
    if (buffer != null) {
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
  }

  /**
   * Draws game components.
   *
   * @param g graphics.
   */
  private void drawGame(Graphics g) {
    // Draw score
    g.drawImage(scoreImage, scoreX, 2, Graphics.TOP | Graphics.LEFT);
    String scoreStr = Integer.toString(score);
    for (int i = 0; i < scoreStr.length(); i++) {
      // Digits sit in 6-pixel cells, 0 to 9 from left to right. The clip shows one cell and the
      // strip shifts left by digit * 6. Score only grows, so each character is 0 to 9.
      int sc = scoreStr.charAt(i) - '0';
      g.setClip(scoreX + scoreImage.getWidth() + 5 + i * 6, 3, 6, 7);
      g.drawImage(digitsImage, 
                  scoreX + scoreImage.getWidth() + 5 + i * 6 - sc * 6, 3, 
                  Graphics.TOP | Graphics.LEFT);
    }
  
    // Draw hangman
    g.setClip(wordX - hangmanSlotWidth - 1, (getHeight() - bottomMargin) / 2 - hangmanImage.getHeight() / 2, hangmanSlotWidth - 2, hangmanImage.getHeight());
    // Shifting by wrongCount frame widths brings frame number wrongCount into the clip.
    g.drawImage(hangmanImage, wordX - hangmanSlotWidth - 1 - (wrongCount * (hangmanSlotWidth - 2)), (getHeight() - bottomMargin) / 2 - hangmanImage.getHeight() / 2,
                Graphics.TOP | Graphics.LEFT);
    
    // Draw current letter selected
    g.setColor(0);
    // The selector sits in the fourth letter cell, with no spacing added.
    g.setClip(wordX + letterWidth + letterWidth + letterWidth, wordY, letterWidth, letterHeight);
    g.drawImage(fontImage, wordX + letterWidth + letterWidth + letterWidth - (currentLetter - 'A') * letterWidth, wordY,
                Graphics.TOP | Graphics.LEFT);

    // Draw word to guess with revealed letters
    for (int i = 0; i < word.length(); i++) {
      g.setClip(wordX + i * letterWidth + i * letterSpacing, wordY + rowGap,
                letterWidth, letterHeight);
      // guessedLetters holds one-character Strings, so contains matches by equals. Unguessed
      // positions show glyph 26.
      if (guessedLetters.contains(String.valueOf(word.charAt(i)))) {
        g.drawImage(fontImage, wordX + i * letterWidth + i * letterSpacing - (word.charAt(i) - 'A') * letterWidth, 
                    wordY + rowGap, Graphics.TOP | Graphics.LEFT);
      } else {
        g.drawImage(fontImage, wordX + i * letterWidth + i * letterSpacing - 26 * letterWidth, wordY + rowGap,
                    Graphics.TOP | Graphics.LEFT);
      }
    }
    
    // Draw rest of the guessed letters
    int pos = 0;
    for (int i = 0; i < guessedLetters.size(); i++) {
      boolean foundFlag = false;
      for (int t = 0; t < word.length(); t++) {
        if (guessedLetters.elementAt(i).toString().equals(String.valueOf(word.charAt(t)))) {
          foundFlag = true;
          break;
        }
      }
      
      // Letters present in the word are already shown on the word row.
      if (foundFlag) continue;
      g.setClip(wordX + pos * letterWidth + pos * letterSpacing, wordY + rowGap * 2,
                letterWidth, letterHeight);
      // Shifting up by letterHeight brings the bottom glyph row into the clip.
      g.drawImage(fontImage, 
                  wordX + pos * letterWidth + pos * letterSpacing - (guessedLetters.elementAt(i).toString().charAt(0) - 'A') * letterWidth, 
                  wordY + rowGap * 2 - letterHeight, Graphics.TOP | Graphics.LEFT);
      pos += 1;
    }
    
    // Earlier draws narrowed the clip, and the message must span the screen.
    g.setClip(0, 0, getWidth(), getHeight());
    
    // Show any message
    if (message != null) {
      Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      g.setFont(f);
      int strWidth = g.getFont().stringWidth(message);
      g.setColor(32, 32, 32);
      // The dark box sits 2 pixels down and right of the white one to form a shadow. Its height
      // follows the font strip, not the system font.
      g.fillRoundRect(getWidth() / 2 - strWidth / 2 - 1, getHeight() / 2 - letterHeight / 2 - 1, strWidth + 6, letterHeight + 6, 4, 4);
      g.setColor(0xffffff);
      g.fillRoundRect(getWidth() / 2 - strWidth / 2 - 3, getHeight() / 2 - letterHeight / 2 - 3, strWidth + 6, letterHeight + 6, 4, 4);
      g.setColor(0);
      g.drawString(message, getWidth() / 2, getHeight() / 2 - letterHeight / 2, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Shows a message on the center of the screen for a specified amount of
   * milliseconds.
   *
   * @param msg message to show.
   * @param millis amount of milliseconds to show the message.
   */
  private void showMessage(String msg, int millis) {
    // Blocks the calling thread for millis.
    message = msg;
    repaint();
    serviceRepaints();
    try {
      Thread.currentThread().sleep(millis);
    } catch(Throwable t) {}
    message = null;
    repaint();
    serviceRepaints();
  }

  /**
   * Ends a game round showing the correct word.
   */
  private void endGame() {
    // gameOver stays true until the next startGame, so keys are ignored while the title shows.
    gameOver = true;
    showMessage(HttpUtil.replaceAll(Hangman.strings.getString("gameover.answer"), "{0}", word), 2500);
    message = Hangman.strings.getString("gameover.title");
    repaint();
    serviceRepaints();
  }

  /**
   * @see Canvas#keyPressed(int)
   */
  protected void keyPressed(int keyCode) {
    // Ignores input while a word loads or after the round is lost.
    if (gameOver) return;
    
    // Process user input
    if (getGameAction(keyCode) == Canvas.UP || getGameAction(keyCode) == Canvas.RIGHT || 
        keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM6) {
      currentLetter = (char)(currentLetter + 1 > 'Z' ? 'A' : currentLetter + 1);
    } else if (getGameAction(keyCode) == Canvas.DOWN || getGameAction(keyCode) == Canvas.LEFT || 
        keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM4) {
      currentLetter = (char)(currentLetter - 1 < 'A' ? 'Z' : currentLetter - 1);
    } else if (getGameAction(keyCode) == Canvas.FIRE || 
               keyCode == Canvas.KEY_NUM5) {
     
      // A repeated letter costs nothing except the error sound.
      if (guessedLetters.contains(String.valueOf(currentLetter))) {
        playErrorSound();
        return;
      }
      
      // The letter is added and drawn before scoring, so it appears before any round change.
      guessedLetters.addElement(String.valueOf(currentLetter));
      repaint();
      serviceRepaints();
      
      // Check if selected letter is on the word
      boolean foundFlag = word.indexOf(currentLetter) > -1;
      if (foundFlag) {
        // Each correct letter scores 10 however often it occurs, plus 100 on completion, so five
        // distinct letters make 150.
        score += 10;
        playSuccessSound();
        
        // Check if all the word is guessed
        boolean complete = true;
        for (int i = 0; i < word.length(); i++) {        
          if (!guessedLetters.contains(String.valueOf(word.charAt(i)))) {
            complete = false;
            break;
          }
        }
        
        if (complete) {
          score += 100;
          nextRound();
        }
      } else {
        wrongCount += 1;
        // The sixth wrong guess shows the last frame and waits 2 s, then endGame holds another 2.5
        // s, all on the key thread.
        if (wrongCount >= 6) {
          repaint();
          serviceRepaints();
          try {
            Thread.currentThread().sleep(2000);
          } catch(Throwable t) {}
          endGame();
        }
        playErrorSound();
      }
      
    }
    // Redraws after cursor moves too.
    repaint();
    serviceRepaints();
  }

  boolean revealed;
  
  /**
   * Reveals the first letter of the word that has not been guessed yet.
   */
  public void revealHint() {
    if (gameOver) return;
    
    // nextRound clears this again.
    this.revealed = true;
    
    for (int i = 0; i < word.length(); i++) {
      String str = word.substring(i, i + 1);
      // Reveals one letter per call by treating it as guessed. It earns no points, and finishing
      // the word this way skips the 100 bonus.
      if (!guessedLetters.contains(str)) {
        guessedLetters.addElement(str);
        repaint();
        serviceRepaints();
        
          // Check if all the word is guessed
          boolean complete = true;
          for (int t = 0; t < word.length(); t++) {        
            if (!guessedLetters.contains(word.substring(t, t + 1))) {
              complete = false;
              break;
            }
          }
          
          if (complete) {
            nextRound();
          }
        
        return;
      }
    }
  }
}
