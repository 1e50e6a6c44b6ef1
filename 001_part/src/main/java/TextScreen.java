/*
 * Shows a title and word-wrapped body text on a canvas. The text is drawn into an off-screen image
 * that is copied to the screen at a vertical offset, so the up and down keys can scroll it. paint
 * fills the buffer with a tiled image or a solid colour, drawContent writes the text and measures
 * contentHeight, and keyPressed uses that height to bound scrollOffset. Any other key, a pointer
 * press or the OK command returns to the screen passed to the constructor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scrollable text screen, used for the scores list.
public class TextScreen extends Canvas implements CommandListener {
    private Display display;
    private Displayable returnScreen;

    private String title;
    private String body;
    private Image icon;

    private int bgColor;
    private int fgColor;

    private TextWrapper textWrapper = new TextWrapper();
    private int lineHeight = Font.getDefaultFont().getHeight() + 1;

    /**
     * One text line per scroll key press.
     */
    private int scrollStep = lineHeight;
    /**
     * Zero shows the top of the text; it only goes negative, moving the buffer upward.
     */
    private int scrollOffset = 0;

    private Image buffer;

    private Image background;

    /**
     * Measured by drawContent in pixels; stays 0 when an icon is shown.
     */
    private int contentHeight;

    /**
     * Screen height minus softkeyHeight; text below it is clipped.
     */
    private int viewHeight = 0;

    private int softkeyHeight = 1;

    public TextScreen(Display display, Displayable returnScreen,
                      String title, String body, Image icon, int bgColor, int fgColor, Image background) {

        this.display = display;
        this.returnScreen = returnScreen;
        this.title = title;
        this.body = body;
        this.icon = icon;

        this.bgColor = bgColor;
        this.fgColor = fgColor;

        this.background = background;

        setCommandListener(this);
        addCommand(new Command("OK", Command.BACK, 1));
        
        try {
            // getKeyName may throw for a key code the device lacks, which leaves the value at 1; a
            // key -50 named "PTT" makes it 11.
            softkeyHeight = "PTT".equals(getKeyName(-50)) ? 11 : 1;
        } catch (Throwable ignored) { }

        viewHeight = getHeight() - softkeyHeight;

        // The off-screen buffer starts at twice the screen height; paint makes it taller when the
        // content is.
        buffer = Image.createImage(getWidth(), getHeight() * 2);
    }

    public void paint(Graphics g) {
        Graphics graphics = g;
        // contentHeight is the last paint's, so a scroll that follows it can reach all the text.
        if (contentHeight > buffer.getHeight()) {
            buffer = Image.createImage(getWidth(), contentHeight);
        }
        g = buffer.getGraphics();

        if (background != null) {
            // Tiles the background image from the top-left corner over the whole buffer, not just
            // the visible area.
            for (int x = 0; x < buffer.getWidth(); x += background.getWidth()) {
                for (int y = 0; y < buffer.getHeight(); y += background.getHeight()) {
                    g.drawImage(background, x, y, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else {
            g.setColor(bgColor);
            g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        }

        g.setColor(fgColor);

        drawContent(g);

        g.setColor(0x0);
        // The border encloses the full text height or the view height, whichever is larger.
        g.drawRect(0, 0, getWidth() - 1, Math.max(viewHeight, contentHeight) - 1);

        // The clip keeps the buffer out of the bottom strip of softkeyHeight pixels.
        graphics.setClip(0, 0, getWidth(), viewHeight);
        graphics.drawImage(buffer, 0, scrollOffset, Graphics.LEFT | Graphics.TOP);
    }

    protected void drawContent(Graphics g) {
        if (icon != null) {
            // Icon mode draws no text and leaves contentHeight unchanged, so scrolling down has no
            // effect.
            g.drawImage(icon, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            contentHeight = 0;
            int startPosition = 0;
            int endPosition = -1;
            Font defaultFont = g.getFont();

            if (this.title != null) {
                g.setFont(Font.getFont(defaultFont.getFace(), Font.STYLE_BOLD, defaultFont.getSize()));
                // Wraps to the width minus 4, leaving a 2-pixel margin on each side.
                textWrapper.init(g.getFont(), title, getWidth() - 4);
                startPosition = 0;
                contentHeight = 3;
                // nextLine returns the end index of the next line, or -1 when the text is used up.
                while ((endPosition = textWrapper.nextLine()) > -1) {
                    g.drawString(title.substring(startPosition, endPosition), getWidth() / 2, contentHeight, Graphics.HCENTER | Graphics.TOP);
                    contentHeight += lineHeight;
                    startPosition = endPosition;
                }
            }

            if (body != null) {
                g.setFont(defaultFont);
                textWrapper.init(g.getFont(), body, getWidth() - 4);
                startPosition = 0;
                // A 3-pixel gap separates the body from the title, or from the top edge when there
                // is no title.
                contentHeight += 3;
                while ((endPosition = textWrapper.nextLine()) > -1) {
                    // Newlines are stripped from each line before drawing.
                    g.drawString(HttpUtil.replaceAll(body.substring(startPosition, endPosition), "\n", ""), 2, contentHeight, Graphics.LEFT | Graphics.TOP);
                    contentHeight += lineHeight;
                    startPosition = endPosition;
                }
            }
        }
    }

    private void returnToScreen() {
        display.setCurrent(returnScreen);
    }

    public void commandAction(Command c, Displayable d) {
        returnToScreen();
    }

    protected void pointerPressed(int x, int y) {
        returnToScreen();
    }

    /**
     * With contentHeight 300, viewHeight 200 and 14-pixel lines, seven down presses reach -98; the
     * next moves only min(14, 202 - 200) = 2, to -100, where the text bottom meets the view. Up
     * presses step back toward 0 the same way.
     */
    protected void keyPressed(int key) {
        if (getGameAction(key) == UP || key == KEY_STAR) {
            if (scrollOffset < 0) {
                int step = Math.min(scrollStep, -scrollOffset);

                scrollOffset += step;
            }
        } else if ((getGameAction(key) == DOWN) || (key == KEY_POUND)) {
            if (contentHeight + scrollOffset > viewHeight) {
                int step = Math.min(scrollStep, (contentHeight + scrollOffset) - viewHeight);

                scrollOffset -= step;
            }
        } else {
            returnToScreen();
        }

        repaint();
    }
}
