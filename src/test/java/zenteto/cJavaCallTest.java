/*
 * Checks the rows that cJavaCall.cjavacalls builds from an array of threads. A thread with a
 * recorded step and execution context gives its name, the step fields, the attribute pairs, the
 * ECID and the RID. Threads without them give "^" placeholders.
 */
package zenteto;

import static org.junit.Assert.assertEquals;

import com.acsera.javaagent.ThreadInstanceStep;
import java.util.LinkedHashMap;
import java.util.Map;
import oracle.dms.context.DMSContextManager;
import oracle.dms.context.ExecutionContext;
import oracle.dms.context.RID;
import org.junit.Before;
import org.junit.Test;

public class cJavaCallTest {

  // The agent turns the DMS look-up on when it starts.
  @Before
  public void dmsOn() {
    // Reset before each test so that each one starts with the context look-up on, as a newly built
    // agent leaves it.
    cJavaCall.dmsNotAvailable = false;
  }

  /**
   * Joins the columns with JAMEOCOL and ends the row with JAMEOROW, so row("a", "b") gives a,
   * JAMEOCOL, b, JAMEOROW.
   */
  static String row(String... columns) {
    return String.join(String.valueOf(cJavaCall.JAMEOCOL), columns) + cJavaCall.JAMEOROW;
  }

  @Test
  public void threadInAStepGivesItsRow() {
    Thread worker = new Thread("worker");
    Map<String, String> attributes = new LinkedHashMap<String, String>();
    attributes.put("a", "1");
    attributes.put("b", "2");
    ThreadInstanceStep.record(worker, "inst", "7", "8", "srv", "pay", 4, 1234L, attributes);
    DMSContextManager.setContext(worker.getId(), new ExecutionContext("ecid1", new RID("0:1")));
    // Each pair is written as name, JAMMAP, value, with JAMMAP also between pairs.
    String pairs = "a" + cJavaCall.JAMMAP + "1" + cJavaCall.JAMMAP + "b" + cJavaCall.JAMMAP + "2";
    assertEquals(row("worker", "inst", "7", "8", "srv", "pay", "4", "1234", pairs, "ecid1", "0:1"),
        cJavaCall.cjavacalls(new Object[] {worker}, 1));
  }

  @Test
  public void threadsWithoutStepGivePlaceholdersAndMissingRid() {
    Thread idle = new Thread("idle");
    Thread noRid = new Thread("norid");
    // A context with a null RID still fills the ECID column, and the RID column shows "^".
    DMSContextManager.setContext(noRid.getId(), new ExecutionContext("ecid2", null));
    assertEquals(row("^", "^", "^", "^", "^", "^", "^", "^", "^", "^")
        + row("^", "^", "^", "^", "^", "^", "^", "^", "ecid2", "^"),
        cJavaCall.cjavacalls(new Object[] {idle, noRid}, 2));
    // A count of zero gives an empty string even though the array holds a thread, so the count,
    // not the array length, bounds the rows.
    assertEquals("", cJavaCall.cjavacalls(new Object[] {idle}, 0));
  }
}
