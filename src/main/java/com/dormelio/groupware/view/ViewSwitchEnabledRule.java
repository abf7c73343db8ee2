/*
 * Decides whether a participant may switch views: the chair always may, and anyone else may if at
 * least one configured permission name is granted. One check works on a session participant and
 * another on a client address in a client list, where chairs come from ChairProtocol and
 * permissions are read as property values.
 */
package com.dormelio.groupware.view;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.jinx.ClientList;

public class ViewSwitchEnabledRule {
    
    private String[] permissions;

    public ViewSwitchEnabledRule(String... permissions) {
        this.permissions = permissions;
    }

    public boolean isEnabledFor(CRParticipant participant) {
        if (participant == null) {
            return false;
        }
        
        // Chair always has permission to switch views
        if (participant.isChair()) {
            return true;
        }
        
        // Other participants may have permission to switch views
        for (String p : permissions) {
            // An exception from the permission check counts as not granted, so the next name is
            // still tried.
            try {
                if (participant.hasPermission(p)) {
                    return true;
                }
            }
            catch (Exception e) {
            }
        }
        
        // No permission found so view switching isnot allowed
        return false;
    }
    
    public boolean isEnabledFor(short addr, ClientList clients) {
        // check if chair
        if (isChair(addr, clients)) {
            return true;
        }

        // check individual permissions
        for (String p : permissions) {
            Object v = clients.get(addr).getProperty(p);
            System.out.println(p + ":" + v);
            // The value's text is parsed ignoring case, so "TRUE" passes while "yes" does not.
            if (v != null && Boolean.valueOf(v.toString())) {
                return true;
            }
        }

        return false;
    }
    
    boolean isChair(short addr, ClientList clients) {
        return ChairProtocol.getChair(clients).contains(addr);
    }
    
}
