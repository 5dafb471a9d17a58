/*
 * Runs jamrun.main with agent options mixed among a -D property, the main class and its arguments.
 * The target must get only its own arguments, the property must be set, and the agent must connect
 * with the hello. With no console listening, the target still runs.
 */
package zenteto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Before;
import org.junit.Test;

public class jamrunTest {

  static String[] received;

  /**
   * A main class that stores its arguments in received for the tests to check.
   */
  public static class target {
    public static void main(String[] args) {
      received = args;
    }
  }

  @Before
  public void noRunYet() {
    received = null;
  }

  @Test
  public void runsTheTargetUnderTheAgent() throws Exception {
    try (ServerSocket console = jaminitTest.console()) {
      jamrun.main(new String[] {"jamconshost=localhost", "jamconsport=" + console.getLocalPort(),
          "jamjvmid=jvm1", "oracle.ad4j.jvmidprop=ad4j1", "-Djamruntest=on",
          "oracle.ad4j.groupidprop=grp1", target.class.getName(), "x", "jamloglevel=1", "y"});
      assertArrayEquals(new String[] {"x", "y"}, received);
      assertEquals("on", System.getProperty("jamruntest"));
      // State is back to 0 once main returns; the agent's queued connection then gives the hello
      // followed by end of stream.
      assertEquals(0, zenteto.getJamState());
      try (Socket agent = jaminitTest.accept(console)) {
        assertEquals(jaminitTest.HELLO, jaminitTest.read(agent));
        assertNull(jaminitTest.read(agent));
      }
    }
  }

  @Test
  public void runsTheTargetWithNoConsole() throws Exception {
    int port;
    // Opening and closing a server socket leaves a port with nothing listening, so the single
    // connect try fails.
    try (ServerSocket closed = jaminitTest.console()) {
      port = closed.getLocalPort();
    }
    jamrun.main(new String[] {"jamconshost=localhost", "jamconsport=" + port, "jamconsretr=1",
        target.class.getName(), "z"});
    assertArrayEquals(new String[] {"z"}, received);
  }
}
