/*
 * Builds one delimited text record per thread, describing the instance step that the OCAMM agent
 * links to that thread. cjavacalls copies the first mapIndex arguments into a list and asks
 * ThreadInstanceStep whether the agent is present. It then fetches steps for all threads in one
 * call and matches each thread to its step by reference. Each record uses the static separator
 * characters and writes ^ for an empty or missing field; it ends either with the text from
 * returnDMSIDs.getEcidRidFromThread or with placeholder fields. The static flags dmsNotAvailable
 * and printFirstTime keep their values across calls.
 */
package zenteto;

import com.acsera.javaagent.ThreadInstanceStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class cJavaCall {
  // Block of characters used as separators in native calls and data
  static char JAMMAP = 25;
  static char JAMEODATA = 28;
  static char JAMEOCOL = 29;
  /**
   * In the output, JAMEOCOL ends each field, JAMEOROW ends a thread's record and JAMMAP separates
   * attribute names from values.
   */
  static char JAMEOROW = 30;
  static char JAMEOTAB = 31;
  
  // If DMS isn't available.
  static boolean dmsNotAvailable = true;
  
  // Characters that are used to delimit data sent between native methods.
  static Character eosc = new Character(JAMMAP);
  static Character eod = new Character(JAMEODATA);
  static Character eoc = new Character(JAMEOCOL);
  static Character eor = new Character(JAMEOROW);
  static Character eot = new Character(JAMEOTAB);
  
  // Variable for keeping track of printing an error.
  static boolean printFirstTime = true;

  // Public method that returns neccessary data on the ThreadInstanceStep 
  // (OCAMM/ACE) object provided.
  public static String cjavacalls( 
      Object[] arg, int mapIndex) {

    // Holds the records for all threads, in the same order as the threads in arg.
    StringBuffer getmap = new StringBuffer();
    final boolean GETPROPERTIES = true;
    boolean getProperties = GETPROPERTIES;
    List threads = new ArrayList();

    try {
    	try {
    		// The DMS check runs only while the flag is false; any failure, including a class
    		// compiled for a newer JVM, sets it to true so later calls skip DMS.
    		if (!dmsNotAvailable)
    			dmsNotAvailable = returnDMSIDs.isDMSDisabled();
    	} catch (Exception e) {
    		dmsNotAvailable = true;
    	} catch (UnsupportedClassVersionError e) {
    		dmsNotAvailable = true;
    	}
    	// Only the first mapIndex elements of arg are used, and each is later cast to Thread; with
    	// mapIndex of zero the list stays empty and the result is an empty string.
    	if (mapIndex > 0)
    		threads.add(0, arg[0]);
      for (int r=1; r < mapIndex; r++) 
      {
    	threads.add(r, arg[r]);
      }
      try {
          getProperties = ThreadInstanceStep.isAvailable();
      } catch (Exception ex) {
    	  ex.printStackTrace();
    	  System.err.println("Ocamm agent Exception");
      } catch (NoClassDefFoundError ex1) {
    	  // When the agent classes are absent, NoClassDefFoundError is reported once per class
    	  // load because printFirstTime is cleared after the first message.
    	  if (printFirstTime) {
    		  System.err.println("OCAMM agent not installed");
    		  printFirstTime = false;
    	  }
    	  getProperties = !GETPROPERTIES;
      } catch (UnsupportedClassVersionError ex) {
    	  getProperties = !GETPROPERTIES;
      }

      if (getProperties) {
          List<ThreadInstanceStep> info = ThreadInstanceStep.getInstanceStepFromThread(threads, true);
          
          for (int i=0; i < mapIndex; i++ ) {
        	  int k = 0;
        	  while (k < info.size()) {
        		  
        		  // Threads are matched to steps by reference, not by equals.
        		  if (threads.get(i) == info.get(k).getThread()) {
					  ThreadInstanceStep step = info.get(k);
					  if (!"".equals(step.getThread().getName()))
						  getmap.append(step.getThread().getName()).append(eoc);
					  else
						  getmap.append("^").append(eoc);
					  if (!"".equals(step.getInstanceID()) && step.getInstanceID() != null)
						  getmap.append(step.getInstanceID()).append(eoc);
					  else
						  getmap.append("^").append(eoc);
					  if (!"".equals(step.getParentSequenceID()) && step.getParentSequenceID() != null)
						  getmap.append(step.getParentSequenceID()).append(eoc);
					  else
						  getmap.append("^").append(eoc);
					  if (!"".equals(step.getSequenceID()) && step.getSequenceID() != null)
						  getmap.append(step.getSequenceID()).append(eoc);
					  else
						  getmap.append("^").append(eoc);
					  if (step.getServerName() != null)
						  getmap.append(step.getServerName().getServerName()).append(eoc);
					  else
						  getmap.append("^").append(eoc);
					  if (!"".equals(step.getStepName()) && step.getStepName() != null)
						  getmap.append(step.getStepName()).append(eoc);
					  else
						  getmap.append("^").append(eoc);
					  getmap.append(step.getStepType().getCode()).append(eoc);
					  if (step.getTimestamp() > 0)
						  getmap.append(step.getTimestamp()).append(eoc);
					  else 
						  getmap.append("^").append(eoc);
					  // An empty attribute map still takes one ^ field, so the record keeps the
					  // same layout as one with attributes.
					  if (step.getAttributesNameValue().size() == 0) {
						  if (!dmsNotAvailable)
							  getmap.append("^").append(returnDMSIDs.getEcidRidFromThread((Thread)threads.get(i)));
						  else
							  getmap.append("^").append(eoc).append("^").append(eoc).append("^").append(eor);
					  } else {
						  // The size is read before the loop because each pass removes an entry
						  // and shrinks the map.
						  int mapSize = step.getAttributesNameValue().size();
						  Map map = step.getAttributesNameValue();
						  for (int j = 0; j < mapSize; ++j) {
							  String name = ""; String value = "";
							  // Each pass reads and removes the current first key, so the next
							  // pass sees the next entry; for example, {a=1, b=2} is written as a,
							  // JAMMAP, 1, JAMMAP, b, JAMMAP, 2.
							  name = (String)map.keySet().toArray()[0];
							  value = (String)map.remove(map.keySet().toArray()[0]);
							  if (j == 0) {
								  if (!"".equals(name))
									  getmap.append(name).append(eosc);
								  else
									  getmap.append("^").append(eosc);
								  if (!"".equals(value))
								  	  getmap.append(value);
								  else
								  	  getmap.append("^");
							  } else {
								  if (!"".equals(name))
									  getmap.append(eosc).append(name).append(eosc);
								  else
									  getmap.append(eosc).append("^").append(eosc);
								  if (!"".equals(value))
								  	  getmap.append(value);
								  else
								  	  getmap.append("^");
							  }
						  }
						  if (!dmsNotAvailable)
							  getmap.append(returnDMSIDs.getEcidRidFromThread((Thread)threads.get(i)));
						  else
							  getmap.append(eoc).append("^").append(eoc).append("^").append(eor);
					  }
					  // Breaking leaves k below info.size(), which is how the placeholder block
					  // below knows a step was found.
					  break;
				  }
				  k++;
        	  }
        	  // No step matched this thread, so a record of ^ fields is written in its place.
        	  if (k == info.size()) {
				  getmap.append("^").append(eoc);
				  if (!dmsNotAvailable)
					  getmap.append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc)
							.append("^").append(returnDMSIDs.getEcidRidFromThread((Thread)threads.get(i)));
				  else
					  getmap.append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc)
							.append("^").append(eoc).append("^").append(eoc).append("^").append(eor);
			  }
          }
      } else {
    	  // Without the agent, every thread gets a placeholder record, so the caller still
    	  // receives mapIndex records.
    	  for (int i=0; i < mapIndex; i++ ) {
			  getmap.append("^").append(eoc);
			  if (!dmsNotAvailable)
				  getmap.append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc)
						.append("^").append(returnDMSIDs.getEcidRidFromThread((Thread)threads.get(i)));
			  else
				  getmap.append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc)
						.append("^").append(eoc).append("^").append(eoc).append("^").append(eor);
		  }
      }
    } catch(Exception e) // If excpetion provide nulls instead.
    {
		e.printStackTrace();
    	// Any output built before the failure is discarded, so the caller gets only whole
    	// placeholder records and never a partly written one.
    	getmap = new StringBuffer();
	    for (int i=0; i < mapIndex; i++ ) {
	    	getmap.append("^").append(eoc);
	        if (!dmsNotAvailable)
	        	getmap.append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc)
				.append("^").append(returnDMSIDs.getEcidRidFromThread((Thread)threads.get(i)));
	        else
	        	getmap.append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc).append("^").append(eoc)
				.append("^").append(eoc).append("^").append(eoc).append("^").append(eor);
	    }
    }
    
    return getmap.toString();
  }
}
