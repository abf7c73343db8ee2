package com.dormelio.jinx;

/**
 * ClientManager defines an interface for managing information
 * about remote clients.
 *
 */

public interface ClientManager  
{
   public void clientClear();
   
   public void clientAdd(String name, String dispName, short addr, short grp);
   
   /**
    * Reserve a client entry for a given client name.
    * @param name - Client name
    * @param addr - client address
    * @param grp - group to which this client belongs
    */
   public void clientReserve(String name, short addr, short grp);
   
   /**
    * Claim a new client address for a preregistered client name.
    * @param addr - client address
    */
   public void clientCommit(short addr);
   
   /**
    * Remove a client from ClientList
    * @param addr the client address to remove
    */
   public void clientRemove(short addr);
   
   /**
    * Create a client group and its broadcast information.
    * @param grAddr
    * @param name
    * @param isTransient
    */
   public void groupCreate(short grAddr, String name, boolean isTransient);
   
   /**
    * Delete a client group and its broadcast information.
    * @param grAddr
    */
   public void groupDelete(short grAddr);
   
   /**
    * Rename a client group and its associated broadcast.
    * @param grAddr
    * @param name a String value specifying the new name
    */
   public void groupRename(short grAddr, String name);
   
   /**
    * Initiate a group join operation.
    * @param grp
    * @param addr
    */
   public void groupJoin(short grp, short addr);
   
   /**
    * Controller indicating that a client should broadcast the static
    * properties they know of.
    * @param addr A short (net address) value specifying which client
    *    should broadcast their static properties
    */
   public void clientSendPropertyDefs(short addr);
   
   /**
    * Controller indicating that a client should broadcast the current
    * properties they know of.
    * @param addr A short (net address) value specifying which client
    *    should broadcast their current properties
    */
   public void clientSendProperties(short addr);
}
