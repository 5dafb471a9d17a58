/*
 * Drives the jaminit servlet against a loopback server socket that plays the console. After init,
 * the agent must connect and first send a hello with the jvm, ad4j and group ids. Each test then
 * sends command lines and reads replies that end in JAMEODATA. The tests cover keepalive on
 * silence, destroy ending the connection, getmap returning the thread map, and changelib answering
 * with a library path and connecting again. The last test covers how ChangeLib.getLibName names a
 * library.
 */
package zenteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.acsera.javaagent.ThreadInstanceStep;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import org.junit.After;
import org.junit.Test;

public class jaminitTest {

  /**
   * The greeting expected first: the jvm, ad4j and group ids that start passes as init parameters,
   * joined by JAMEOCOL.
   */
  static final String HELLO = "hello" + cJavaCall.JAMEOCOL + "jvm1" + cJavaCall.JAMEOCOL + "ad4j1"
      + cJavaCall.JAMEOCOL + "grp1";

  // The console's side of the connection.
  static ServerSocket console() throws Exception {
    // Port 0 lets the system pick a free port, and binding to loopback keeps the socket local.
    return new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
  }

  static Socket accept(ServerSocket console) throws Exception {
    // Ten-second timeouts on accept and on reads make a silent agent fail the test instead of
    // hanging it.
    console.setSoTimeout(10000);
    Socket agent = console.accept();
    agent.setSoTimeout(10000);
    return agent;
  }

  // One message of the agent without its JAMEODATA, or null when the agent closed.
  static String read(Socket agent) throws Exception {
    InputStream in = agent.getInputStream();
    StringBuilder message = new StringBuilder();
    // Reads one byte at a time up to JAMEODATA and turns each byte into one char; end of stream
    // before JAMEODATA gives null.
    for (int c; (c = in.read()) != cJavaCall.JAMEODATA; message.append((char) c))
      if (c == -1)
        return null;
    return message.toString();
  }

  static void send(Socket agent, String lines) throws Exception {
    OutputStream out = agent.getOutputStream();
    out.write(lines.getBytes("UTF-8"));
    out.flush();
  }

  private final jaminit servlet = new jaminit();

  private Socket start(ServerSocket console) throws Exception {
    final Map<String, String> params = new HashMap<String, String>();
    params.put("jamconshost", "localhost");
    params.put("jamconsport", String.valueOf(console.getLocalPort()));
    params.put("jamjvmid", "jvm1");
    // One second, so that the agent sends keepalive after one quiet second, which
    // initConnectsAndDestroyStops waits for.
    params.put("jamkeepalivetimeout", "1");
    params.put("oracle.ad4j.jvmidprop", "ad4j1");
    params.put("oracle.ad4j.groupidprop", "grp1");
    servlet.init(new ServletConfig() {
      public String getServletName() { return "jaminit"; }
      public ServletContext getServletContext() { return null; }
      public String getInitParameter(String name) { return params.get(name); }
      public Enumeration<String> getInitParameterNames() {
        return Collections.enumeration(params.keySet());
      }
    });
    Socket agent = accept(console);
    // Returning only after the hello is read means that each test begins with a connected agent.
    assertEquals(HELLO, read(agent));
    return agent;
  }

  @After
  public void stop() {
    // Runs after every test, even a failing one, so that no agent stays connected into the next
    // test.
    servlet.destroy();
  }

  @Test
  public void initConnectsAndDestroyStops() throws Exception {
    try (ServerSocket console = console(); Socket agent = start(console)) {
      // 2 means connected.
      assertEquals(2, zenteto.getJamState());
      // No command for a second.
      assertEquals("keepalive", read(agent));
      servlet.destroy();
      assertEquals(0, zenteto.getJamState());
      // Null shows that destroy closed the agent's end of the socket.
      assertNull(read(agent));
    }
  }

  @Test
  public void getmapGivesTheThreadsStep() throws Exception {
    // Records a step for the test's own thread; the agent's map covers every live thread, this one
    // included.
    ThreadInstanceStep.record(Thread.currentThread(), "inst9", "1", "2", "srv", "mapstep", 5,
        99L, Collections.singletonMap("k", "v"));
    try (ServerSocket console = console(); Socket agent = start(console)) {
      // A line that is no command and an empty line get no answer.
      send(agent, "nothing\n\ngetmap\n");
      String map = read(agent);
      assertTrue(map, map.contains(Thread.currentThread().getName() + cJavaCall.JAMEOCOL + "inst9"
          + cJavaCall.JAMEOCOL + "1" + cJavaCall.JAMEOCOL + "2" + cJavaCall.JAMEOCOL + "srv"
          + cJavaCall.JAMEOCOL + "mapstep" + cJavaCall.JAMEOCOL + "5" + cJavaCall.JAMEOCOL + "99"
          + cJavaCall.JAMEOCOL + "k" + cJavaCall.JAMMAP + "v"));
      // The map ends with the last row's JAMEOROW followed by JAMEOTAB.
      assertTrue(map.endsWith("" + cJavaCall.JAMEOROW + cJavaCall.JAMEOTAB));
    }
  }

  @Test
  public void changelibGivesTheLibraryAndStartsAgain() throws Exception {
    // Outside jamrun mode, changelib goes through ChangeLib.changeLib, which must lead to a new
    // connection to the same console.
    jamrun.JamrunMode = false;
    try (ServerSocket console = console(); Socket agent = start(console)) {
      send(agent, "changelib 7\n");
      // Only the prefix is checked, since the rest depends on whether a matching .so file exists.
      assertTrue(read(agent).startsWith("/tmp/libjamagent7."));
      try (Socket again = accept(console)) {
        assertEquals(HELLO, read(again));
      }
      // The first connection ends once the agent has started again.
      assertNull(read(agent));
    }
  }

  @Test
  public void getLibNameFindsTheLibraryOrNumbersANewOne() throws Exception {
    // A name unique to each run keeps the test clear of files left by earlier runs.
    String rand = "t" + System.nanoTime();
    File lib = new File("/tmp/libjamagent" + rand + ".so");
    assertTrue(lib.createNewFile());
    try {
      assertEquals(lib.getPath(), ChangeLib.getLibName(rand));
    } finally {
      lib.delete();
    }
    String name = ChangeLib.getLibName(rand + "x");
    // With no matching .so file, the name ends with the current download count.
    assertEquals("/tmp/libjamagent" + rand + "x." + ChangeLib.getDownloadCount(), name);
  }
}
