import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's multiplayer servlet that Hangman calls at its
 * Server-URL: chat logins, high scores and chat messages, kept in memory for
 * each game. Start it with: java stubs/MultiplayerServer.java [port]
 *
 * A request is a POST to ?c=command whose body holds fields written with
 * writeUTF: the MIDlet version, the player's name and the game, then the
 * command's own fields. The reply is lines of text.
 */
public class MultiplayerServer implements HttpHandler {

  /** Port of the Server-URL in Hangman.jad */
  public static final int PORT = 8765;

  /** Milliseconds a chat client waits before its next poll */
  private static final String POLL_DELAY = "2000";

  /** Most scores in a scores reply */
  private static final int MAX_SCORES = 10;

  /** Longest player name */
  private static final int MAX_NAME_LENGTH = 12;

  /** Logged in names by game */
  private Hashtable names = new Hashtable();

  /** Scores by game, as {name, score} arrays, best first */
  private Hashtable scores = new Hashtable();

  /** Chat messages by game, as "id text" lines, newest first */
  private Hashtable messages = new Hashtable();

  /** Id of the last chat message */
  private int lastMessageId = 0;

  /**
   * Starts the server on localhost.
   *
   * @param port port to listen on.
   * @return the running server.
   * @throws IOException the port can't be taken.
   */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", new MultiplayerServer());
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
    start(port);
    System.out.println("Multiplayer stand-in listening on http://localhost:" + port + "/");
  }

  public void handle(HttpExchange exchange) throws IOException {
    Vector fields = new Vector();
    DataInputStream in = new DataInputStream(exchange.getRequestBody());
    try {
      while (true) {
        fields.addElement(in.readUTF());
      }
    } catch(EOFException e) {
      // All fields read
    }

    String query = exchange.getRequestURI().getQuery();
    String command = query != null && query.startsWith("c=") ? query.substring(2) : "";
    StringBuffer reply = new StringBuffer();
    int status = 200;
    if (fields.size() < 3) {
      status = 400;
    } else if (command.equals("l")) {
      reply.append(login(field(fields, 2), field(fields, 1))).append('\n');
    } else if (command.equals("lo")) {
      list(names, field(fields, 2)).removeElement(field(fields, 1));
    } else if (command.equals("ss") && fields.size() > 4) {
      addScore(field(fields, 2), field(fields, 1), Integer.parseInt(field(fields, 4)));
    } else if (command.equals("s")) {
      Vector gameScores = list(scores, field(fields, 2));
      for (int i = 0; i < gameScores.size() && i < MAX_SCORES; i++) {
        String[] score = (String[]) gameScores.elementAt(i);
        reply.append(score[0]).append(' ').append(score[1]).append('\n');
      }
    } else if (command.equals("c") && fields.size() > 3) {
      chat(fields, reply);
    } else {
      status = 400;
    }

    byte[] body = reply.toString().getBytes("UTF-8");
    exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  /**
   * Logs a player in.
   *
   * @return the name asked for, or a free variant of it when another player
   *         of the game is logged in under that name.
   */
  private String login(String game, String name) {
    Vector gameNames = list(names, game);
    String given = name;
    for (int n = 2; gameNames.contains(given); n++) {
      String suffix = Integer.toString(n);
      given = name.substring(0, Math.min(name.length(), MAX_NAME_LENGTH - suffix.length())) + suffix;
    }
    gameNames.addElement(given);
    return given;
  }

  private void addScore(String game, String name, int score) {
    Vector gameScores = list(scores, game);
    int i = 0;
    while (i < gameScores.size() && Integer.parseInt(((String[]) gameScores.elementAt(i))[1]) >= score) {
      i++;
    }
    gameScores.insertElementAt(new String[] {name, Integer.toString(score)}, i);
  }

  /**
   * Stores the message that comes after the last id read, if any, and replies
   * with the delay before the next poll and the messages newer than that id,
   * newest first.
   */
  private void chat(Vector fields, StringBuffer reply) {
    Vector gameMessages = list(messages, field(fields, 2));
    if (fields.size() > 4) {
      lastMessageId += 1;
      gameMessages.insertElementAt(lastMessageId + " " + field(fields, 1) + ": " + field(fields, 4), 0);
    }

    int lastRead = Integer.parseInt(field(fields, 3));
    reply.append(POLL_DELAY).append('\n');
    for (int i = 0; i < gameMessages.size(); i++) {
      String line = (String) gameMessages.elementAt(i);
      if (Integer.parseInt(line.substring(0, line.indexOf(' '))) <= lastRead) {
        break;
      }
      reply.append(line).append('\n');
    }
  }

  private static String field(Vector fields, int index) {
    return (String) fields.elementAt(index);
  }

  /**
   * Gets a game's list from a table, creating it on first use.
   */
  private static Vector list(Hashtable table, String game) {
    Vector list = (Vector) table.get(game);
    if (list == null) {
      list = new Vector();
      table.put(game, list);
    }
    return list;
  }
}
