import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Holds the strings of a resource of key=value lines. On smartphones an entry
 * key.smartphone is used instead of key.
 */
public class LocalizedStrings {

  /** Values by key, kept as written */
  private Hashtable strings = new Hashtable();

  /** Whether the smartphone entries win */
  private boolean smartphone;

  /**
   * Loads the strings of a resource.
   *
   * @param name resource name.
   * @param smartphone whether the device gets the smartphone strings.
   * @return the strings read.
   */
  public static LocalizedStrings load(String name, boolean smartphone) {
    LocalizedStrings result = new LocalizedStrings();
    result.smartphone = smartphone;

    LineReader lr = null;
    try {
      lr = new LineReader(new InputStreamReader(
          LocalizedStrings.class.getResourceAsStream("/" + name), "UTF-8"));

      String line;
      while ((line = lr.readLine()) != null) {
        int idx = line.indexOf('=');
        if (idx > 0) {
          result.strings.put(line.substring(0, idx), line.substring(idx + 1));
        }
      }
    } catch(IOException e) {
      // Keeps the strings read so far
    }

    try {
      lr.close();
    } catch(Throwable t) {}
    return result;
  }

  /**
   * Gets a string.
   *
   * @param key string key.
   * @return the string, or null if there is none for the key.
   */
  public String getString(String key) {
    Object value = smartphone ? strings.get(key + ".smartphone") : null;
    return (String) (value != null ? value : strings.get(key));
  }
}
