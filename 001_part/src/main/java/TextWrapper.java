import javax.microedition.lcdui.Font;

/**
 * This class is used to traverse given text and wrap it inside given width
 * using font specified.
 */
public class TextWrapper {
  
  /** Font used */
  private Font font;
  
  /** Max wrap width */
  private int maxWidth;
  
  /** Text to wrap */
  private String text;
  
  /** Text offset */
  private int offset;
  
  /**
   * Initializes the text wrapper
   *
   * @param font font used.
   * @param text text to wrap.
   * @param maxWidth max wrap width in pixels.
   */
  public void init(Font font, String text, int maxWidth) {
    this.font = font;
    this.text = text;
    this.maxWidth = maxWidth;
    this.offset = 0;
  }
  
  /**
   * Gets the offset of the next line to draw.
   *
   * @return offset or -1 if no more wrapping is available.
   */
  public int nextLine() {
    // Breaks at any character at or below ' '. If "HELLO WORLD" is too wide but "HELLO" fits, this
    // returns 6, the start of "WORLD".
    int i = offset, oldi;
    int end = text.length();
    
    if (offset >= end) return -1;
    
    oldi = offset;
    while (true) {
      while (i < end && text.charAt(i) > ' ') i++;
      // A first word wider than maxWidth on its own is cut at the longest prefix that fits.
      if (font.stringWidth(text.substring(oldi, i)) > maxWidth &&
          offset == oldi) {
        while (font.stringWidth(text.substring(oldi, --i)) > maxWidth) ;
        offset = i;
        // There is no separator to skip: the next line starts at the first character cut off,
        // unless not even one character fits.
        if (i > oldi) return offset;
        break;
      }
      
      if (font.stringWidth(text.substring(oldi, i)) <= maxWidth) {
        offset = i;
      }
      
      if (font.stringWidth(text.substring(oldi, i)) > maxWidth) break;
      
      if (i >= end ||
          (i < end && text.charAt(i) == '\n')) {
        break;
      }
      
      i += 1;
    }
    
    if (offset >= end) {
      return offset;
    } else {
      // Skips the separator that ended the line.
      return ++offset;   
    }
  }
}
