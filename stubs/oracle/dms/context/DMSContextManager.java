// Stand-in for DMS's DMSContextManager, which no registry serves: it keeps the execution context
// that the monitored program sets for each thread with setContext().
package oracle.dms.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DMSContextManager {
  private static final Map<Long, ExecutionContext> contexts =
      new ConcurrentHashMap<Long, ExecutionContext>();

  public static void setContext(long threadId, ExecutionContext context) {
    contexts.put(threadId, context);
  }

  public static ExecutionContext getContext(long threadId) {
    return contexts.get(threadId);
  }
}
