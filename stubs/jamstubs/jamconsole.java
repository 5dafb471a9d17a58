// Stand-in for the console server that commands the agents: it prints each message of each agent
// that connects, and sends each line typed on standard input to the agent that connected last.
// Usage: java -cp target/classes jamstubs.jamconsole PORT
package jamstubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class jamconsole {
  private static volatile Socket last = null;

  public static void main(String[] args) throws IOException {
    ServerSocket server =
        new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    System.out.println("console: listening on localhost:" + args[0]);
    Thread typed = new Thread(jamconsole::sendTyped);
    typed.setDaemon(true);
    typed.start();
    for (int n = 1; ; n++) {
      Socket agent = server.accept();
      last = agent;
      final int id = n;
      new Thread(() -> print(agent, id)).start();
    }
  }

  private static void sendTyped() {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
      for (String line; (line = in.readLine()) != null; ) {
        if (last == null) {
          System.out.println("console: no agent connected");
          continue;
        }
        last.getOutputStream().write((line + "\n").getBytes("UTF-8"));
      }
    } catch (IOException e) {
      System.out.println("console: " + e.getMessage());
    }
  }

  // Columns show as " | ", rows as new lines, name/value separators as ",".
  private static void print(Socket agent, int id) {
    System.out.println("console: agent " + id + " connected from " + agent.getRemoteSocketAddress());
    StringBuilder message = new StringBuilder();
    try {
      Reader in = new InputStreamReader(agent.getInputStream(), "UTF-8");
      for (int c; (c = in.read()) != -1; ) {
        if (c == 29)
          message.append(" | ");
        else if (c == 30)
          message.append("\n");
        else if (c == 25)
          message.append(",");
        else if (c == 28) {
          System.out.println("agent " + id + ": " + message);
          message.setLength(0);
        } else if (c != 31)
          message.append((char) c);
      }
    } catch (IOException e) {
      System.out.println("console: agent " + id + ": " + e.getMessage());
    }
    System.out.println("console: agent " + id + " closed the connection");
  }
}
