// Stand-in for DMS's RID, which no registry serves: the request id within an ECID.
package oracle.dms.context;

public class RID {
  private final String rid;

  public RID(String rid) { this.rid = rid; }

  public String toString() { return rid; }
}
