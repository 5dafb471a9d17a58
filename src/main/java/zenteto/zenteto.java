package zenteto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The agent: connects to the console, says hello with its ids, and serves the console's commands
 * until the console closes the connection or destroyJam is called. One runs in a JVM.
 */
public class zenteto implements Runnable {

  public static final String ORCL_AD4J_JVM_ID_PROP = "oracle.ad4j.jvmidprop";
  public static final String ORCL_AD4J_GROUP_ID_PROP = "oracle.ad4j.groupidprop";

  // 0 not attempted, 1 attempting, 2 connected, 3 gave up.
  private static int jamState = 0;
  // The agent running in this JVM, or null.
  private static volatile zenteto running = null;

  // The options as given, so that changelib under jamrun can build the agent again.
  private final String[] options;
  private final int retries, timeout, logLevel, maxBackoff, keepAlive;
  private final Thread thread = new Thread(this, "JAM Agent");
  // The socket of the current try, closed by destroyJam.
  private volatile Socket socket = null;

  public zenteto(String jamconshost, String jamconsport, String jamconsretr, String jamtimeout,
      String jamloglevel, String jamjvmid, String jammaxbackoff, String jamhashsize,
      String jamlibdir, String jamkeepalivetimeout, String ad4jjvmid, String ad4jgroupid,
      String jamoptimizationlevel, String jamdmsfreq) {
    this(new String[] {jamconshost, jamconsport, jamconsretr, jamtimeout, jamloglevel, jamjvmid,
        jammaxbackoff, jamhashsize, jamlibdir, jamkeepalivetimeout, ad4jjvmid, ad4jgroupid,
        jamoptimizationlevel, jamdmsfreq});
  }

  private zenteto(String[] options) {
    this.options = options;
    retries = number(options[2], 3);
    timeout = number(options[3], 10);
    logLevel = number(options[4], 0);
    maxBackoff = number(options[6], 30);
    keepAlive = number(options[9], 60);
    synchronized (zenteto.class) {
      destroyJam();
      ChangeLib.setJamConsHost(options[0]);
      ChangeLib.setJamConsPort(number(options[1], 0));
      cJavaCall.dmsNotAvailable = false;
      if (options[0].equals("") || ChangeLib.getJamConsPort() == 0) {
        System.err.println("JAM Agent: no console host or port given, not connecting");
        jamState = 3;
        return;
      }
      jamState = 1;
      running = this;
    }
    // The agent does not keep the JVM alive once the program's own threads end.
    thread.setDaemon(true);
    thread.start();
  }

  // An empty or non-numeric value takes the default.
  private static int number(String value, int fallback) {
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  public static synchronized int getJamState() {
    return jamState;
  }

  private static synchronized void setJamState(zenteto agent, int state) {
    // A destroyed agent no longer speaks for the JVM.
    if (running == agent)
      jamState = state;
  }

  public static synchronized void destroyJam() {
    zenteto agent = running;
    running = null;
    jamState = 0;
    if (agent != null) {
      agent.thread.interrupt();
      close(agent.socket);
    }
  }

  private static void close(Socket s) {
    try {
      if (s != null)
        s.close();
    } catch (IOException e) {
      // Closing is all that is wanted.
    }
  }

  public void run() {
    try {
      Socket s = connect();
      if (s == null) {
        setJamState(this, 3);
        return;
      }
      setJamState(this, 2);
      System.err.println("JAM Agent: connected to console " + s.getRemoteSocketAddress());
      serve(s);
    } catch (InterruptedException e) {
      // Destroyed while waiting between tries.
    } catch (IOException e) {
      if (running == this)
        System.err.println("JAM Agent: connection to console lost: " + e.getMessage());
    } finally {
      close(socket);
    }
  }

  // Up to retries tries, waiting 1 second after the first and doubling up to maxBackoff; null
  // when the tries are used up or the agent is destroyed.
  private Socket connect() throws InterruptedException {
    int wait = 1;
    for (int tries = 1; ; tries++) {
      Socket s = new Socket();
      // Set before running is read, so that destroyJam either is seen or closes this socket.
      socket = s;
      if (running != this)
        return null;
      try {
        s.connect(new InetSocketAddress(ChangeLib.getJamConsHost(), ChangeLib.getJamConsPort()),
            timeout * 1000);
        return s;
      } catch (IOException e) {
        if (running != this)
          return null;
        System.err.println("JAM Agent: could not connect to console " + ChangeLib.getJamConsHost()
            + ":" + ChangeLib.getJamConsPort() + " (try " + tries + " of " + retries + "): "
            + e.getMessage());
        if (tries >= retries)
          return null;
      }
      Thread.sleep(wait * 1000L);
      wait = Math.min(wait * 2, maxBackoff);
    }
  }

  private void serve(Socket s) throws IOException {
    OutputStream out = s.getOutputStream();
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
    send(out, "hello" + cJavaCall.JAMEOCOL + options[5] + cJavaCall.JAMEOCOL + options[10]
        + cJavaCall.JAMEOCOL + options[11]);
    s.setSoTimeout(keepAlive * 1000);
    while (running == this) {
      String line;
      try {
        line = in.readLine();
      } catch (SocketTimeoutException e) {
        send(out, "keepalive");
        continue;
      }
      if (line == null) {
        System.err.println("JAM Agent: console closed the connection");
        return;
      }
      line = line.trim();
      if (line.equals(""))
        continue;
      boolean getmap = line.equals("getmap");
      if (!getmap && !line.startsWith("changelib ")) {
        System.err.println("JAM Agent: ignoring unknown command " + line);
        continue;
      }
      if (logLevel > 0)
        System.err.println("JAM Agent: serving command " + line);
      if (getmap) {
        Object[] threads = Thread.getAllStackTraces().keySet().toArray();
        send(out, cJavaCall.cjavacalls(threads, threads.length) + cJavaCall.JAMEOTAB);
      } else {
        send(out, ChangeLib.getLibName(line.substring(10).trim()));
        // Starting again builds a new agent, which stops this one.
        if (jamrun.JamrunMode)
          new zenteto(options);
        else
          ChangeLib.changeLib();
      }
    }
  }

  private static void send(OutputStream out, String message) throws IOException {
    out.write((message + cJavaCall.JAMEODATA).getBytes("UTF-8"));
    out.flush();
  }
}
