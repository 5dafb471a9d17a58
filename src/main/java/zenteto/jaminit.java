package zenteto;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Used only for its lifecycle: init starts the agent and destroy stops it.
 */
public class jaminit extends HttpServlet {
  
  // Initalize component method that is executed after servlet has initialized.
  public void init(ServletConfig config) throws ServletException {
    // super.init(config) must run before getInitParameter, which reads the config that
    // GenericServlet stored. ChangeLib.changeLib calls this method again, which builds another
    // zenteto.
    System.err.println("JAM Agent: jaminit.init()");

    // Pass the config to our super
    super.init(config);
    // So that a changelib from the console can run init again.
    ChangeLib.setInitParameters(this, config);

    // Get the initialization parameters for the servlet
    String jamConsHost = getInitParameter("jamconshost");
    String jamConsPort = getInitParameter("jamconsport");
    String jamConsRetr = getInitParameter("jamconsretr");
    String jamTimeout = getInitParameter("jamtimeout");
    String jamLogLevel = getInitParameter("jamloglevel");
    String jamJvmId = getInitParameter("jamjvmid");
    String jamMaxBackoff = getInitParameter("jammaxbackoff");
    String jamLibDir = getInitParameter("jamlibdir");
    String jamKeepAliveTimeout = getInitParameter("jamkeepalivetimeout");
    String ad4jJvmId = getInitParameter(zenteto.ORCL_AD4J_JVM_ID_PROP);
    String ad4jGroupId = getInitParameter(zenteto.ORCL_AD4J_GROUP_ID_PROP);
    String jamOptimizationLevel = getInitParameter("jamoptimizationlevel");
    String jamPool = getInitParameter("jampool");
    // jamGetMap is always passed as an empty string.
    String jamGetMap = "";

    // Missing parameters become empty strings, so zenteto receives no null for these. jamPool
    // is not defaulted and may be null.
    if (jamConsHost == null)
      jamConsHost = "";
    if (jamConsPort == null)
      jamConsPort = "";
    if (jamConsRetr == null)
      jamConsRetr = "";
    if (jamTimeout == null)
      jamTimeout = "";
    if (jamLogLevel == null)
      jamLogLevel = "";
    if (jamJvmId == null)
      jamJvmId = "";
    if (jamMaxBackoff == null)
      jamMaxBackoff = "";
    if (jamLibDir == null)
      jamLibDir = "";
    if (jamKeepAliveTimeout == null) 
      jamKeepAliveTimeout = "";
    if (ad4jJvmId == null)
      ad4jJvmId = "";
    if (ad4jGroupId == null)
      ad4jGroupId = "";
    if (jamOptimizationLevel == null) {
      jamOptimizationLevel = "";
    }

    System.err.println("JAM Agent: jaminit.init() Instantiating zenteto");

    // Create a new object that calls the jamInit.
    new zenteto(jamConsHost, jamConsPort, jamConsRetr, jamTimeout, 
                 jamLogLevel, jamJvmId, jamMaxBackoff,  
                 jamGetMap,  
                 jamLibDir, 
                 jamKeepAliveTimeout, 
                 ad4jJvmId, ad4jGroupId, jamOptimizationLevel,
                 jamPool);
    
  }

  // Destroy() is called when server shuts down, or webapps are re/undeployed.
  public void destroy() {
    System.err.println("JAM Agent: jaminit.destroy()");
    // Shuts down the agent through a static call, so it does not depend on the object created in
    // init.
    zenteto.destroyJam();
  }

  public void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // Not called

  }

  /**
   * Overriding service with an empty body means HttpServlet never dispatches to doGet, and
   * requests get an empty response.
   */
  public void service(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // Not called
  }
}
