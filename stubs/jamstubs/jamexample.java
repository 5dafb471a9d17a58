// Example program standing for the user's program run under jamrun: it prints its arguments and
// the property "name", records an OCAMM step and a DMS context for its thread through the
// stand-ins, and stays 30 seconds so that the console can ask for the thread map.
package jamstubs;

import com.acsera.javaagent.ThreadInstanceStep;
import java.util.Arrays;
import java.util.Collections;
import oracle.dms.context.DMSContextManager;
import oracle.dms.context.ExecutionContext;
import oracle.dms.context.RID;

public class jamexample {
  public static void main(String[] args) throws InterruptedException {
    System.out.println("jamexample: arguments " + Arrays.toString(args));
    System.out.println("jamexample: name=" + System.getProperty("name"));
    Thread self = Thread.currentThread();
    ThreadInstanceStep.record(self, "order-42", "1", "2", "exampleserver", "checkout", 3,
        System.currentTimeMillis(), Collections.singletonMap("customer", "alice"));
    DMSContextManager.setContext(self.getId(), new ExecutionContext("ecid-example", new RID("0:1")));
    System.out.println("jamexample: step recorded, waiting 30 seconds");
    Thread.sleep(30000);
    System.out.println("jamexample: done");
  }
}
