/*
 * Formats the DMS execution-context IDs of a given thread as one record: separator, ECID,
 * separator, RID, terminator, with "^" in place of a missing ID. When cJavaCall.dmsNotAvailable is
 * set, no context or ECID exists, or the lookup throws, both fields are "^"; a missing RID alone
 * keeps the ECID.
 */
package zenteto;

import oracle.dms.context.DMSContextManager;
import oracle.dms.context.ExecutionContext;
import oracle.dms.context.RID;

public class returnDMSIDs{ 
  static char JAMEOCOL = 29; 
  static char JAMEOROW = 30;
  static Character eoc = new Character(JAMEOCOL); 
  static Character eor = new Character( JAMEOROW); 

   static boolean isDMSDisabled()
   {
      return cJavaCall.dmsNotAvailable;
   }
   
   static String getEcidRidFromThread(Thread dThread)
   {
      ExecutionContext EC  = null;
      String ecid = "";

      if(cJavaCall.dmsNotAvailable)
      {
        return (eoc + "^" + eoc + "^" + eor);
      }

      try{             
        EC = DMSContextManager.getContext(dThread.getId());

        if(EC == null)
        {
          return (eoc + "^" + eoc + "^" + eor);
        }

        if((ecid = EC.getECID()) == null)
        {
          return (eoc + "^" + eoc + "^" + eor);
        }

        RID tempRID = EC.getRID();

        if(tempRID == null)
        {
          return (eoc + ecid + eoc + "^" + eor);
        }

        return (eoc + ecid + eoc + tempRID.toString() + eor);
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
        return (eoc + "^" + eoc + "^" + eor);
      }
      catch(NoClassDefFoundError dmsncdfe)
      {
        // The DMS classes cannot be loaded, so the shared flag is set and later calls return at
        // once without touching DMS.
        cJavaCall.dmsNotAvailable = true;
        return (eoc + "^" + eoc + "^" + eor);
      }
   }
}
