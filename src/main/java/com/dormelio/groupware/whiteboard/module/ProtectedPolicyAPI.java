package com.dormelio.groupware.whiteboard.module;

import com.dormelio.imps.ImpsAPI;

/**
 * True implies the whiteboard is also protected.
 */
public interface ProtectedPolicyAPI extends ImpsAPI
{

   /**
    * This method determines if a protection policy is currently active on this
    * conference. For this policy to be on the WB must be protected too.
    * 
    * @return true if policy active on this conference
    */
   public boolean isActive();

}
