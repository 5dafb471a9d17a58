/*
 * Launches a target Java program under the agent built by the zenteto class. main scans the
 * command line for agent options by prefix, constructs zenteto with their values, then polls
 * zenteto.getJamState every five seconds until it leaves states 0 and 1. It then takes the first
 * argument that is neither an option nor a -D setting as the class name, applies the -D settings
 * before it as system properties, optionally sleeps, and calls that class's main through
 * reflection with the remaining non-option arguments. Each failure exit calls zenteto.destroyJam,
 * as does normal completion unless jamisdaemon is "true".
 */
package zenteto;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class jamrun {


 /**
  * Set to true only in main, just before zenteto is constructed; it stays false when this launcher
  * is not used.
  */
 static boolean JamrunMode = false;

 public static void main (String [] args){
    int ii = 0;

    /* Collect the values of the agent options given on the command line.
       Arguments that start with one of these prefixes are marked as
       options and their value is what follows the prefix, else ""
     */
    String [] JAMOPTIONS = {
                    "jamconshost=",
                    "jamconsport=",
                    "jamconsretr=",
                    "jamtimeout=",
                    "jamloglevel=",
                    "jamjvmid=",
                    "jammaxbackoff=",
                    "jamdelaystartup=",
                    "jamisdaemon=",
                    "jamhashsize=",
                    "jamlibdir=",
                    "jamkeepalivetimeout=",
                    "oracle.ad4j.jvmidprop=",
                    "oracle.ad4j.groupidprop=",
                    "jamoptimizationlevel="
                   };

         // Slot jj holds the value for JAMOPTIONS[jj], and isoption marks each argument consumed
         // as an agent option so later passes skip it.
         String [] jamoptions  =  new String[JAMOPTIONS.length];
         boolean [] isoption = new boolean[args.length];

        /*
         * Find the option like entries On the commandline
         */
        for (ii = 0; ii < args.length; ii++) {
                for (int jj = 0; jj < JAMOPTIONS.length; jj++) {
                        if (args[ii].startsWith(JAMOPTIONS[jj])) {
                                // Only the text after the prefix is kept, so "jamtimeout=30"
                                // stores "30" in slot 3; if an option is given twice, the later
                                // argument wins because arguments are scanned in order.
                                jamoptions[jj] = args[ii].substring(JAMOPTIONS[jj].length());

                                isoption[ii] = true;
                        }
                }
        }

        // Options not given stay null until this pass turns them into "", which the later equals
        // checks rely on.
        for (ii = 0; ii < jamoptions.length; ii++) {

                if (jamoptions[ii] == null) {
                        jamoptions[ii] = "";
                }
        }
// These indexes must stay in step with the order of JAMOPTIONS; adding or reordering a prefix
// means updating both places.
String  jamopts_jamconshost = jamoptions[0];
String  jamopts_jamconsport = jamoptions[1];
String  jamopts_jamconsretr = jamoptions[2];
String  jamopts_jamtimeout = jamoptions[3];
String  jamopts_jamloglevel = jamoptions[4];
String  jamopts_jamjvmid = jamoptions[5];
String  jamopts_jammaxbackoff = jamoptions[6];
String  jamopts_jamdelaystartup = jamoptions[7];
String  jamopts_jamisdaemon = jamoptions[8];
String  jamopts_jamhashsize = jamoptions[9];
String  jamopts_jamlibdir = jamoptions[10];
String  jamopts_jamkeepalivetimeout = jamoptions[11];
String  jamopts_ad4jjvmid = jamoptions[12];
String  jamopts_ad4jgroupid = jamoptions[13];
String  jamopts_optimizationlevel = jamoptions[14];
// No argument supplies this value, so the constructor always receives "" for it.
String  jamopts_dmsfreq = "";

System.err.println("jaminit: Instantiating zenteto");
         JamrunMode = true;

// jamdelaystartup and jamisdaemon are not passed to the constructor; only this method reads them,
// further down.
new zenteto(jamopts_jamconshost, jamopts_jamconsport,
                               jamopts_jamconsretr, jamopts_jamtimeout,
                               jamopts_jamloglevel,
                               jamopts_jamjvmid, jamopts_jammaxbackoff,
                               jamopts_jamhashsize, jamopts_jamlibdir, 
                               jamopts_jamkeepalivetimeout, 
                               jamopts_ad4jjvmid, 
                               jamopts_ad4jgroupid, 
                               jamopts_optimizationlevel, 
                               jamopts_dmsfreq);

                    /* Wait till jam is initialized, until then spin.
                     * State 0 is not attempted, 1 is attempting
                     */
                    int w_jamStatus;


         // Any state other than 0 or 1 ends the wait, and the loop has no time limit.
         w_jamStatus = zenteto.getJamState();

                    while ((w_jamStatus == 0) ||
                           (w_jamStatus == 1)) {
                            if (w_jamStatus == 0) {
                                System.err.println("jamrun:JAM Agent still " +
                                                   "uninitialized, sleeping 5 secs");
                            } else if (w_jamStatus ==
                                       1) {
                                System.err.println("jamrun:JAM Agent " +
                                                   "initializing, sleeping 5 secs");
                            }
                            try {
                                // A failed or interrupted sleep is only logged, and polling
                                // continues.
                                Thread.sleep(5000);
                            } catch (Exception ex) {
                                System.err.println("Error in sleep ");
                            }
                            w_jamStatus = zenteto.getJamState();

                    }

                /* Now get the program to run by finding the first argument that is
                   neither an option nor a -D setting and evaluate using java.lang.reflection package */

                int startmain = -1;    /* Index of the start main entry */
                int mm = 0;    /* General Item for counting */
                // The program class is the first argument that is neither an agent option nor a -D
                // setting.
                for (ii = 0; ii < args.length; ii++) {
                        // Because -D settings are skipped, "-Da=1 jamtimeout=30 App x" picks App
                        // at index 2.
                        if (!isoption[ii]) {
                                if (!args[ii].startsWith("-D")) {
                                        startmain = ii;
                                        break;
                                }
                        }
                }
                // With no class argument the agent is torn down before returning, as on every
                // later failure exit.
                if (startmain == -1) {
                        System.err.println("Usage: jamrun [jam options] [-Dname=value] class [args]" +
                                           ", no class given, Exiting...");
                        zenteto.destroyJam();
                        return;
                }
                String pgmname = args[startmain];

                String propstring = "";
                String propval = "";

                /*****************************************************
                 *  Set Property settings for JVM
                  except for a bare -D
                 ****************************************************/
                for (ii = 0; ii < startmain; ii++) {
                   // Only arguments before the class name become properties; a -D after it goes to
                   // the program instead.
                   if (!isoption[ii]) {
                       if (args[ii].startsWith("-D")) {
                    if (args[ii].equals("-D"))
                      continue;
                    int propequ = args[ii].indexOf('=');
                    // For "-Dfoo=bar" the '=' sits at index 5, giving name "foo" and value "bar";
                    // "-Dflag" has no '=', so indexOf returns -1 and flag is set to "".
                    if (propequ > 2)
                    {
                      propstring = args[ii].substring(2, propequ);
                      propval = args[ii].substring(propequ + 1);
                    }
                    else
                    {
                      propval = "";
                      propstring = args[ii].substring(2);
                    }
                    System.err.println("Processing Property  [" + args[ii] +
                                                       "");
                    System.err.println("Setting property [" + propstring +
                                                       "] to [" + propval +
                                                       "]");
                    System.setProperty(propstring, propval);
                }
            }
        }


        // Counting first sizes progoptions exactly; agent options after the class name are
        // dropped, while every other argument, -D entries included, keeps its order.
        int numprogopts = 0;
        for (ii = startmain + 1; ii < args.length;
             ii++) {
          if (isoption[ii])
            continue;
          numprogopts++;
        }
        String[] progoptions = new String[numprogopts];
        int jj = 0;
        for (ii = startmain + 1; ii < args.length;
             ii++) {
          // Arguments after the class name that are not options go to the program
          if (isoption[ii])
            continue;
          progoptions[jj++] = args[ii];
        }

        /* We assume that there is an array of String as the argument to main ? */
        Object[] methodargs = new Object[1];

        // The whole String[] is a single element so that invoke passes it as main's one parameter
        // instead of spreading it into separate arguments.
        methodargs[0] = progoptions;

        Class cl = null;

        try {
                cl = Class.forName(pgmname);
        }

        catch (ClassNotFoundException cnfexe) {
                System.err.println("Could not find class " + pgmname +
                                   ", Exiting...");
                zenteto.destroyJam();
                return;
        }

        Method[] methods = null;
        try {
          // getMethods returns public methods only, inherited ones included, so a non-public main
          // is not found.
          methods = cl.getMethods();
        }
        catch (SecurityException secex) {
          System.err.println(secex.getMessage());
          StringWriter trace = new StringWriter();
          secex.printStackTrace(new PrintWriter(trace, true));
          System.err.println(trace.toString());
        System.err.println("SecurityException finding Methods for " +
                                   pgmname + ", Exiting...");
                zenteto.destroyJam();
                return;
        }
        // The first public method named main is taken regardless of its parameters; mm ends at its
        // index, or at methods.length when none matches.
        for (mm = 0; mm < methods.length; mm++) {
                if (methods[mm].getName().equals("main"))
                        break;
                System.err.println("Skipping method[" + mm + "] " +
                                   methods[mm].getName());
        }
        if (mm == methods.length) {
                System.err.println("Could not find main entry point for " +
                                   pgmname + ", Exiting...");
                zenteto.destroyJam();
                return;
        }


        // Now do a delay startup before running the main method of the class

        /**********************************************************
         *  Put in the delay for jamdelaystartup in seconds before
         *  calling the main method of that class, if set on,
          *  if its non-numeric just set a default delay of 10 sec
         *  and print an error
         *********************************************************/
        int delaystartupsec = 0;
        // An empty value means no delay; "30" sleeps 30000 ms, and a non-numeric value falls back
        // to 10 seconds.
        if (!jamopts_jamdelaystartup.equals("")) {
            try {
              delaystartupsec = Integer.parseInt(jamopts_jamdelaystartup);
            }
            catch (NumberFormatException nfe) {
              System.err.println("Non-numeric value " +
                                 jamopts_jamdelaystartup +
                                 " for jamdelaystartup");
              System.err.println("Using a default of 10 secs...");
              delaystartupsec = 10;
            }
            try {
System.err.println("Delaying for " + 
                                                       delaystartupsec +
                                                       " secs before starting program");

              Thread.sleep(delaystartupsec * 1000);
            }
            catch (InterruptedException intex) {
              System.err.println("Delay sleep interrupted");
            }
        }



        // invoke the main entry point (make it accessible if it is not already)
        System.err.println("Starting target program");
        try {
          // A failure here is only logged, since invoke can still succeed for a public method.
          methods[mm].setAccessible(true);
        }
        catch (SecurityException secex) {
 System.err.println(secex.getMessage());
          StringWriter trace = new StringWriter();
          secex.printStackTrace(new PrintWriter(trace, true));
          System.err.println(trace.toString());
          System.err.println("Method " + methods[mm].getName() +
                                   " Could not make setAccessible, continuing"+
                                   " to try invoking it anyways..." );
        }
        try {
          // Passing cl as the receiver works for a static main because invoke ignores the receiver
          // of static methods; this call blocks until the program's main returns.
          methods[mm].invoke(cl, methodargs);
        }
catch (IllegalAccessException ilAe) {
                System.err.println(ilAe.getMessage());
                StringWriter trace = new StringWriter();
            ilAe.printStackTrace(new PrintWriter(trace, true));
                System.err.println(trace.toString());
                System.err.println("Method " + methods[mm].getName() +
                                   " inaccessible, Exiting...");
                zenteto.destroyJam();
                return;
        }
        catch (InvocationTargetException InvEx) {
           // An exception thrown inside the program's main arrives wrapped here, with its cause in
           // the printed trace, and the agent is destroyed before returning.
           System.err.println(InvEx.getMessage());
           StringWriter trace = new StringWriter();
            InvEx.printStackTrace(new PrintWriter(trace, true));
                System.err.println(trace.toString());
                System.err.println("Method " + methods[mm].getName() +
                                   " inaccessible, Exiting...");
                zenteto.destroyJam();
                return;
        }
        catch (IllegalArgumentException illargex) {
           System.err.println(illargex.getMessage());
           StringWriter trace = new StringWriter();
            illargex.printStackTrace(new PrintWriter(trace, true));
           System.err.println(trace.toString());
                System.err.println(illargex.getMessage() + " Method " +
                    methods[mm].getName() +
                                   " argument Exception, Exiting...");
                // Listing the parameter types shows why the single String[] argument was rejected,
                // for example by a main taking no parameters.
                Class[] argcl = methods[mm].getParameterTypes();
                for (jj = 0; jj < argcl.length; jj++)
                        System.err.println("Parameter " + jj + argcl[jj].getName());
         System.err.println(argcl.length + " parameters required");
                zenteto.destroyJam();
                return;
        }

        // Only the exact string "true" leaves the agent running after the program's main returns;
        // any other value, "" included, destroys it.
        if (!jamopts_jamisdaemon.equals("true")) {


                System.err.println("Finished program, Exiting...");
                zenteto.destroyJam();


          return;

        }
else { return; }
} /* main for jamrun */

} /* class jamrun */
