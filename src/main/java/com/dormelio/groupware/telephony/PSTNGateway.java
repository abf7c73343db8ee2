package com.dormelio.groupware.telephony;

/**
 * Class to represent info on the PSTN Gateway
 */
public class PSTNGateway
   {
      /**
       * Created eagerly at class load, so getInstance needs no locking and always returns this
       * same object.
       */
      private static PSTNGateway instance = new PSTNGateway();

      /** The address of the PSTN gateway */
      private volatile String address = "";

      /** The user to authenticate with on the PSTN gateway */
      private volatile String user = "";

      /** The password of the user on the PSTN gateway */
      private volatile String password = "";

      /**
       * Lock guarding access to the gateway settings.
       */
      private Object lockObject = "";

      /**
       * This is a singleton, private constructor needed
       */
      private PSTNGateway()
         {
         }

      /**
       * Get the singleton instance
       * @return Returns singleton instance
       */
      public static PSTNGateway getInstance()
         {
            return instance;
         }

      /**
       * Create a new pstn gateway object
       * @return Returns a new pstn gateway object
       */
      public static PSTNGateway createNewGateway()
         {
            // Returns a separate instance with its own empty settings and its own lock. It is not
            // the shared object from getInstance.
            return new PSTNGateway();
         }

      /**
       * True only when address is non-null and not the empty string. A blank address such as " "
       * still counts as configured.
       */
      public boolean isGatewayConfigured()
         {
            synchronized (lockObject)
               {
                  if ((address == null) || address.equalsIgnoreCase(""))
                     {
                        return false;
                     }
                  return true;
               }
         }

      /**
       * Needs both user and password to be non-empty. Either one alone reports false.
       */
      public boolean isAuthenticationConfigured()
         {
            synchronized (lockObject)
               {
                  if ((user == null) || user.equalsIgnoreCase("")
                     || (password == null) || password.equalsIgnoreCase(""))
                     {
                        return false;
                     }
                  return true;
               }
         }

      /**
       * Get the address of the PSTN gateway.
       * @return returns the address of the PSTN gateway
       */
      public String getAddress()
         {
            synchronized (lockObject)
               {
                  return address;
               }
         }

      /**
       * Set the address of the PSTN gateway.
       * @param add The address of the PSTN gateway
       */
      public void setAddress(String add)
         {
            synchronized (lockObject)
               {
                  address = add;
               }
         }

      /**
       * Get the user used for authentication to the PSTN gateway.
       * @return returns the user used for authentication to the PSTN gateway
       */
      public String getUser()
         {
            synchronized (lockObject)
               {
                  return user;
               }
         }

      /**
       * Set the user used for authentication to the PSTN gateway.
       * @param u The user used for authentication to the PSTN gateway
       */
      public void setUser(String u)
         {
            synchronized (lockObject)
               {
                  user = u;
               }
         }

      /**
       * Get the password used for authentication to the PSTN gateway.
       * @return returns the password used for authentication to the PSTN gateway
       */
      public String getPassword()
         {
            synchronized (lockObject)
               {
                  return password;
               }
         }

      /**
       * Set the password used for authentication to the PSTN gateway.
       * @param pw The password used for authentication to the PSTN gateway
       */
      public void setPassword(String pw)
         {
            synchronized (lockObject)
               {
                  password = pw;
               }
         }

      /** @return Returns a reference to the lock object (for use in synchronized operations) */
      public Object getLockObject()
         {
            // Callers can synchronize on this object to read or change address, user and password
            // as one consistent set. Each getter and setter holds it only for its own field.
            return lockObject;
         }
   }
