import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This canvas class displays a splash screen.
 */
public class SplashScreen extends Canvas implements Runnable {
  
  /** Reference to the application's display */
  private Display display;

  /** Next screen to display after the splash screen */
  private Displayable nextScreen;

  /** Splash screen image */
  private Image splashImage;

  /** Amount of time on milliseconds to show the splash screen */
  private int delayMs = -1;

  /** Background color */
  private int backgroundColor;
  
  /** Game */
  private Hangman game;
  
  /**
   * Creates a splash screen with for a display and defines the next displayable 
   * to show after the splash screen.
   * 
   * @param display application's display.
   * @param nextScreen next screen to show after the splash screen.
   * @param splashImage image used as the splash screen image.
   * @param texts text for the splash screen.
   * @param delayMs amount of time in milliseconds to show the splash screen.
   * @param backgroundColor background color.
   * @param game game.
   */  
  public SplashScreen(Display display, Displayable nextScreen, Image splashImage, 
                      String [] texts, int delayMs, int backgroundColor,
                      Hangman game) {
    this.display = display;
    this.nextScreen = nextScreen;
    this.splashImage = splashImage;
    this.delayMs = delayMs;
    this.backgroundColor = backgroundColor;
    this.game = game;
  }
  
  /**
   * @see Canvas#paint(Graphics)
   */    
  protected void paint(Graphics g) {
       
    g.setColor(backgroundColor);
    g.fillRect(0, 0, getWidth(), getHeight());
         
    // An image taller than the screen is anchored at the top so that its top part shows.
    boolean hasEnoughSpace = getHeight() > splashImage.getHeight();
    g.drawImage(splashImage, getWidth() / 2, 
                hasEnoughSpace ? getHeight() / 2 : 0, Graphics.HCENTER | 
                (hasEnoughSpace ? Graphics.VCENTER : Graphics.TOP));
  }
    
  /**
   * @see Canvas#showNotify()
   */
  protected void showNotify() {
    // A delay of 0 or less starts no timer, and the screen then waits for a key or pointer. Each
    // showNotify starts another timer.
    if (delayMs > 0) {
      new Thread(this).start();
    }
  }
  
  /**
   * Leaves the splash screen once the game is initialized.
   */
  private void dismiss() {
    // delayMs doubles as the dismissed flag: a value of -1 makes any later call, from a key or a
    // timer, return. It is checked and set under a lock, so only one of them goes on.
    synchronized (this) {
      if (delayMs == -1) return;
      
      delayMs = -1;
    }
    
    // Wait until app is initialized before proceeding
    while (!game.initialized) {
      try {
        // Blocks the calling thread in 250 ms steps; on a key press this is the event thread.
        Thread.currentThread().sleep(250);
      } catch(Throwable t) {}
    }
    
    display.setCurrent(nextScreen);
    
    // Runs after the next screen is current.
    game.checkTrial();
  }
  
  /**
   * @see Canvas#keyPressed(int)
   */
  protected void keyPressed(int keyCode) {
    // Dismiss splash screen
    dismiss();
  }
  
  /**
   * @see Canvas#pointerPressed(int, int)
   */
  protected void pointerPressed(int x, int y) {
    // Dismiss splash screen
    dismiss();
  }
    
  /**
   * @see Runnable#run()
   */
  public void run() {
    
    if (delayMs > 0) {
      try {
        Thread.currentThread().sleep(delayMs);
      } catch(Throwable t) {}
      
      // Rechecked because a key press may have dismissed the screen during the sleep.
      if (delayMs > 0) dismiss();
    } 
  }
  
}
