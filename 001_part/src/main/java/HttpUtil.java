import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * This class has some utility static methods to send HTTP requests and to
 * show alerts.
 */
public final class HttpUtil {

  /**
   * Replaces every occurrence of a substring.
   *
   * @param orig original string.
   * @param from substring to replace.
   * @param to replacement.
   * @return the resulting string.
   */
  public static String replaceAll(String orig, String from, String to) {
    // All are required
    if (orig == null || from == null || to == null) {
      // A null argument leaves orig unchanged.
      return orig;
    }

    // Check what is the current index of "from"
    int idx = orig.indexOf(from);
    
    // "from" not found
    if (idx == -1) {
      return orig;
    }
    
    // replaceAll("Round {0}", "{0}", "3") gives "Round 3".
    StringBuffer result = new StringBuffer(orig.length());

    // Replace all the "from" that are found
    while ((idx = orig.indexOf(from)) != -1) {
      // Append original string up to "from" is encountered
      result.append(orig.substring(0, idx));

      // Append "to" instead of "from"
      result.append(to);
      
      // From all after "from"
      orig = orig.substring(idx + from.length());
    }

    // Append the rest of orig after the last replacement
    result.append(orig);

    return result.toString();
  }
  
  /**
   * Shows an alert message in the specified display until it is dismissed.
   *
   * @param title alert message title.
   * @param message message to show.
   * @param display display where the alert will be shown.   
   */
  public static void showAlert(String title, String message, Display display) {
    // Show alert
    Alert alert = new Alert(title);
    // FOREVER keeps the alert up until the user dismisses it.
    alert.setTimeout(Alert.FOREVER);
    alert.setString(message);
    display.setCurrent(alert);
  }
    
  /**
   * Shows a form with the specified title and message in the specified display.
   * 
   * @param title form title.
   * @param message message to show.
   * @param display display where the form will be shown.
   */
   public static void showForm(String title, String message, Display display) {
     // Show form
     Form form = new Form(title);
     form.append(message);
     display.setCurrent(form);
   }
   
   /**
    * Sends request to a server using GET or POST method and returns a lines
    * of the stream returned if any.
    *
    * @param url server URL.
    * @param query query string or null if no query string is required.
    * @param data data as an array of strings or null to send the request
    *             using GET method.
    * @return the lines returned in the response.
    * @throws IOException some error ocurred trying to send the request or reading
    *                     the response.
    */
   public static Vector httpRequest(String url, String query, String [] data)
     throws IOException {
     
     HttpConnection hc = null;
     OutputStream os = null;
     LineReader lr = null;
         
     Vector result = new Vector(2);
     
     try {
         
       if (data != null) { // Use POST method
         
         // Write params
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);
       
         // Write data
         for (int i = 0; i < data.length; i++) {
           // Each value goes out as a 2-byte length followed by modified UTF-8; writeUTF throws
           // above 65535 encoded bytes.
           dos.writeUTF(data[i]);
         }
         
         dos.close();
         
         byte [] bytes = bos.toByteArray();
                                        
         hc = (HttpConnection) Connector.open(url + (query != null ? "?" + query : ""));
         hc.setRequestMethod("POST");
         hc.setRequestProperty("Connection", "close");
         // The body is buffered first so that its length is known.
         hc.setRequestProperty("Content-Length", Integer.toString(bytes.length));                
               
         // Send request
         os = hc.openOutputStream();
         os.write(bytes);
         os.flush();
       } else { // Use GET
       
         // Only spaces are encoded; other reserved characters pass through.
         if (query != null) query = replaceAll(query, " ", "+");
         hc = (HttpConnection) Connector.open(url + (query != null ? "?" + query : ""));
         hc.setRequestMethod("GET");
         hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         hc.setRequestProperty("Connection", "close");      
       }
           
       lr = new LineReader(new InputStreamReader(hc.openInputStream()));

       String chunk;
       int chunkHeaderLine = 1;
       while ((chunk = lr.readLine()) != null) {
         // Any line exactly one character long ends the result, as does an empty line, so a
         // one-character line is never added.
         if (chunk.length() == 1) break; // Chunk version ends
      
         // On the first line only, a line starting with HTTP is taken as a status line. Headers up
         // to the blank line are skipped, and the line after them is read as a chunk size.
         if (chunkHeaderLine == 1 && chunk.startsWith("HTTP")) {
           // Skip headers up to the empty line
           while ((chunk = lr.readLine()) != null) {
             if (chunk.length() == 0) {
               chunk = lr.readLine(); // Chunk size
               break;
             }
           }
           // A size of "0" yields an empty result; any other size line is added like data.
           if ("0".equals(chunk)) {
             chunk = null;
           }
         }
         if (chunk == null || chunk.length() == 0) break;
         result.addElement(chunk); // Add chunk to response
         chunkHeaderLine += 1;
      
       }
       return result;
     } finally {
       // os is null for GET, and any stream may be null after an early failure, so each close
       // swallows its own exception.
       try {
         os.close();
       } catch(Exception e2) {}
       
       try {
         lr.close();
       } catch(Exception e2) {}
       
       try {
         hc.close();
       } catch(Exception e2) {}
     }
   }
   
}
