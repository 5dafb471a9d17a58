package zenteto;

import java.io.File;
import java.io.FilenameFilter;

import javax.servlet.ServletConfig;

public class ChangeLib {

  // Holds the jaminit object whose init() is called on change.
  private static jaminit servlet = null;
  // Variable that holds the servlet's configuration.
  private static ServletConfig config = null;
  // Variable that keeps the number of times change has occured so that new
  // library's name can be unique to the system.
  private static int downloadCount = 0;
  
  private static String jamconshost = "";
  private static int jamconsport = 0;
  
  public static void increaseDownloadCount (int num) {
    downloadCount += num;
  }
  
  public static int getDownloadCount () {
    return downloadCount;
  }

  // Stores the servlet and its configuration so that changeLib() can call
  // its init() again.
  public static void setInitParameters (jaminit jinit, ServletConfig conf) {
    servlet = jinit;
    config = conf;
  }

  public static void setJamConsHost (String host) {
    jamconshost = host;
  }
  
  public static String getJamConsHost () {
    return jamconshost;
  }

  public static void setJamConsPort (int port) {
    jamconsport = port;
  }
  
  public static int getJamConsPort () {
    return jamconsport;
  }
  
  // Method that handles change of library by re-running the servlet's init().
  public static void changeLib () {
      try {
          // setInitParameters must run first; otherwise servlet is null, and the resulting exception
          // is only printed.
          servlet.init(config);
      } catch (Exception e) {
          e.printStackTrace();
      }
  }

  // Method that provides a recreation of library's name based on its parts.
  public static String getLibName (String rand) {

    // String that embeds pattern to match to file names.
    final String fileFilter = "libjamagent" + rand + ".";
    
    // The library is looked for in /tmp/ by default, or in C:/ when os.name starts with "Windows".
    String dir = "/tmp/"; // Folder where the library is stored on non-Windows systems
    // Check if it's windows based system and reset "dir"
    if (System.getProperty("os.name").regionMatches(0, "Windows", 0, 7))
        dir = "C:/";
    
    File file = new File(dir); 
    String[] files = null;
    FilenameFilter filter  = new FilenameFilter() {
        public boolean accept(File dir, String name) { 
            return name.startsWith(fileFilter); 
        }
    };
    // File.list returns null when dir is not a readable directory; both null and an empty result
    // take the else branch.
    files = file.list(filter);
    if (files != null && files.length != 0)
    {
      // The count grows by the number of matches found, so a name built later carries a higher
      // suffix.
      increaseDownloadCount (files.length);
      // Returns the last name in whatever order File.list gives, which is not sorted.
      return dir + files[files.length-1];
    }
    else
    {
      increaseDownloadCount (1);
      // With rand "7", no matches and a count of 0, this yields "/tmp/libjamagent7.1".
      return dir + fileFilter + getDownloadCount();
    }
    
  }
}
