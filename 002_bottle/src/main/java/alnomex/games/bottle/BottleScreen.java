/*
 * Draws a canvas that shows a logo, then on a background thread plays a flash animation, a bottle
 * spin and a title image before offering the menu. run drives each phase by setting mode,
 * currentFrame and cleanup and requesting repaints, while paint reads those fields to pick one
 * centred image. After the title, run loops for good and performs a spin whenever turnAgain arms
 * it. turnAgain and each spin step hold the same monitor, so a restart never lands in the middle
 * of a step.
 */
package alnomex.games.bottle;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BottleScreen
    extends Canvas implements Runnable {
    
    BottleGame parent;

    int width, height;

    Image logoImage;

    int logoImageX = 0;

    int logoImageY = 0;
    
    /**
     * Selects what paint draws: 0 the logo, 1 the flash frames, 2 the bottle frames, 3 the title
     * image.
     */
    int mode = 0;

    Image[] blastixImages = new Image[12];

    int blastixImagesX = 0;

    int blastixImagesY = 0;

    Image[] bottleImages = new Image[8];

    int bottleImagesX = 0;

    int bottleImagesY = 0;
    
    Image gameLogo;

    int gameLogoX = 0;

    int gameLogoY = 0;
    
    /**
     * When set, the next paint clears to white once; later paints only draw the new image over the
     * previous one, so it is set whenever the mode changes.
     */
    boolean cleanup = true;

    /**
     * Index of the image paint draws; paintedFrame counts the steps of the current phase, which
     * ends when it reaches maxFrame.
     */
    int currentFrame = 0;
    int paintedFrame = 0;
    int maxFrame = 24;

    /**
     * Written by turnAgain on the event thread and read by the animation loop, hence volatile.
     */
    volatile boolean animated = true;

    int sleeptime = 50;

    static Random rand = new Random ();

    public BottleScreen(BottleGame game) {
        super();
        parent = game;
        try {
            width = getWidth ();
            height = getHeight ();
            logoImage = Image.createImage ("/logo.png");
            logoImageX = (width - logoImage.getWidth ()) / 2;
            logoImageY = (height - logoImage.getHeight ()) / 2;
            repaint ();
        } catch (IOException e) {
            e.printStackTrace ();
        }
    }

    public void paint(Graphics g) {
        if (cleanup) {
            g.setColor (255, 255, 255);
            g.fillRect (0, 0, width, height);
            cleanup = false;
        }

        if (mode == 0) {
            g.drawImage (logoImage, logoImageX, logoImageY, Graphics.TOP
                | Graphics.LEFT);
        } else if (mode == 1) {
            g.drawImage (blastixImages[currentFrame], blastixImagesX,
                blastixImagesY, Graphics.TOP | Graphics.LEFT);
        } else if (mode == 2) {
            g.drawImage (bottleImages[currentFrame], bottleImagesX,
                bottleImagesY, Graphics.TOP | Graphics.LEFT);
        } else if (mode == 3) {
            g.drawImage (gameLogo, gameLogoX,
                gameLogoY, Graphics.TOP | Graphics.LEFT);
        }

    }

    void loadBlastixImages() {
        try {
            blastixImages[0] = Image.createImage ("/l00.png");
            blastixImages[1] = Image.createImage ("/l01.png");
            blastixImages[2] = Image.createImage ("/l02.png");
            blastixImages[3] = Image.createImage ("/l03.png");
            blastixImages[4] = Image.createImage ("/l04.png");
            blastixImages[5] = Image.createImage ("/l05.png");
            blastixImages[6] = Image.createImage ("/l06.png");

            // second half of the animation plays the frames backwards
            blastixImages[7] = blastixImages[5];
            blastixImages[8] = blastixImages[4];
            blastixImages[9] = blastixImages[3];
            blastixImages[10] = blastixImages[2];
            blastixImages[11] = blastixImages[1];

            // Centred from frame 0's size; every flash frame is drawn at this spot.
            blastixImagesX = (width - blastixImages[0].getWidth ()) / 2;
            blastixImagesY = (height - blastixImages[0].getHeight ()) / 2;
        } catch (IOException e) {
            e.printStackTrace ();
        }
    }

    void loadBottleImages() {
        try {
            bottleImages[0] = Image.createImage ("/b00.png");
            bottleImages[1] = Image.createImage ("/b01.png");
            bottleImages[2] = Image.createImage ("/b02.png");
            bottleImages[3] = Image.createImage ("/b03.png");
            bottleImages[4] = Image.createImage ("/b04.png");
            bottleImages[5] = Image.createImage ("/b05.png");
            bottleImages[6] = Image.createImage ("/b06.png");
            bottleImages[7] = Image.createImage ("/b07.png");

            bottleImagesX = (width - bottleImages[0].getWidth ()) / 2;
            bottleImagesY = (height - bottleImages[0].getHeight ()) / 2;

            gameLogo = Image.createImage ("/gamelogo.png");
            gameLogoX = (width - gameLogo.getWidth ()) / 2;
            gameLogoY = (height - gameLogo.getHeight ()) / 2;
        } catch (IOException e) {
            e.printStackTrace ();
        }
    }

    /**
     * Runs the phases in a fixed order: flash animation, two bottle turns, title image with menu,
     * then an endless loop that plays a spin each time turnAgain arms it.
     */
    public void run() {
        loadBlastixImages ();
        mode = 1;
        cleanup = true;
        while (animated) {
            // The frame advances before the first repaint, so each phase starts by showing frame
            // 1, not frame 0.
            // One write, so a paint never sees an index past the last frame.
            currentFrame = (currentFrame + 1) % blastixImages.length;
            paintedFrame++;
            // 24 steps over 12 frames plays the forward-and-back cycle twice, ending on frame 0
            // since 24 % 12 = 0.
            if (paintedFrame == maxFrame) {
                animated = false;
            }

            repaint ();
            try {
                Thread.sleep (sleeptime);
            } catch (Exception e) {
                e.printStackTrace ();
            }
        }
        loadBottleImages ();
        animated = true;
        cleanup = true;
        mode = 2;
        currentFrame = 0;
        paintedFrame = 0;
        // 16 steps over 8 frames makes two full turns, so the intro spin also ends on frame 0.
        maxFrame = 16;
        while (animated) {
            // One write, so a paint never sees an index past the last frame.
            currentFrame = (currentFrame + 1) % bottleImages.length;
            paintedFrame++;
            if (paintedFrame == maxFrame) {
                animated = false;
            }

            repaint ();
            try {
                Thread.sleep (sleeptime);
            } catch (Exception e) {
                e.printStackTrace ();
            }
        }
        
        mode = 3;
        cleanup = true;
        // The menu is added only now, so Turn! cannot restart a spin during the intro.
        parent.addMenu();
        repaint ();
        
        // Never returns; turnAgain only sets fields, and this loop performs the steps once
        // animated is set again.
        while (true) {
            if (animated) {
                // Locked against turnAgain, so a step never mixes the old spin's counts into the
                // new one's.
                synchronized (this) {
                    currentFrame = (currentFrame + 1) % bottleImages.length;
                    paintedFrame++;
                    if (paintedFrame == maxFrame) {
                        animated = false;
                    }
                }
                
                repaint ();
                try {
                    // the bottle slows down as the spin nears its last frame
                    sleeptime = (40 - maxFrame + paintedFrame) * 5;
                    if (sleeptime < 20) {
                        sleeptime = 20;
                    }
                    Thread.sleep (sleeptime);
                } catch (Exception e) {
                    e.printStackTrace ();
                }
            }
        }
    }

    /**
     * Resets the spin state under the same monitor as the step block in run, so the loop picks up
     * a whole new spin.
     */
    public synchronized void turnAgain() {
        cleanup = true;
        mode = 2;
        currentFrame = 0;
        paintedFrame = 0;
        // The step count decides where the bottle stops: if the absolute value of nextInt is 57,
        // this gives 57 % 30 + 40 = 67 steps, ending on frame 67 % 8 = 3.
        maxFrame = Math.abs(rand.nextInt()) % 30 + 40;
        // Set last, so the animation thread starts from the new spin's frames.
        animated = true;
    }
}
