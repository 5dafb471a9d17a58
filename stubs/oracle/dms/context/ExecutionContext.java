// Stand-in for DMS's ExecutionContext, which no registry serves: a thread's ECID and RID.
package oracle.dms.context;

public class ExecutionContext {
  private final String ecid;
  private final RID rid;

  public ExecutionContext(String ecid, RID rid) {
    this.ecid = ecid;
    this.rid = rid;
  }

  public String getECID() { return ecid; }
  public RID getRID() { return rid; }
}
