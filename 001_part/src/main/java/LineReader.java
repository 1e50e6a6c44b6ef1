import java.io.IOException;
import java.io.Reader;

/**
 * Reads a stream of characters line by line, as CLDC has no BufferedReader.
 */
public class LineReader {

  /** Characters source */
  private Reader reader;

  /**
   * Creates the line reader.
   *
   * @param reader characters source.
   */
  public LineReader(Reader reader) {
    this.reader = reader;
  }

  /**
   * Reads the next line.
   *
   * @return the line without its end (\n or \r\n), or null at the end of
   *         the input.
   * @throws IOException some error ocurred reading the source.
   */
  public String readLine() throws IOException {
    StringBuffer line = new StringBuffer();
    int c;
    while ((c = reader.read()) != -1 && c != '\n') {
      line.append((char) c);
    }

    if (c == -1 && line.length() == 0) {
      return null;
    }

    // Drop the \r of a \r\n line end
    if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
      line.setLength(line.length() - 1);
    }
    return line.toString();
  }

  /**
   * Closes the source.
   *
   * @throws IOException some error ocurred closing the source.
   */
  public void close() throws IOException {
    reader.close();
  }
}
