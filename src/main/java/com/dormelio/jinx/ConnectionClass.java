package com.dormelio.jinx;

import com.dormelio.util.I18n;

/**
 * This class enumerates the various bandwidth classes recognized by Jinx.
 */
@SuppressWarnings("UnusedDeclaration")
public class ConnectionClass
{
   public static final ConnectionClass DIALUP_28K;
   public static final ConnectionClass DIALUP_33K;
   public static final ConnectionClass DIALUP_56K;
   public static final ConnectionClass ISDN;
   public static final ConnectionClass BROADBAND;
   public static final ConnectionClass LAN;
   public static final ConnectionClass[] values = new ConnectionClass[6];

   static
   {
      I18n i18n = new I18n(new Object(){});

      DIALUP_28K = new ConnectionClass(
            i18n.getString("ConnectionClass.dialup28.8"), 25000, 25000, 28800);
      DIALUP_33K = new ConnectionClass(
            i18n.getString("ConnectionClass.dialup33.6"), 30000, 30000, 33600);
      DIALUP_56K = new ConnectionClass(
            i18n.getString("ConnectionClass.dialup56"), 30000, 52000, 56000);
      ISDN = new ConnectionClass(
            i18n.getString("ConnectionClass.isdn"), 60000, 60000, 64000);
      BROADBAND = new ConnectionClass(
            i18n.getString("ConnectionClass.broadband"), 250000, 250000, 1000000);
      LAN = new ConnectionClass(
            i18n.getString("ConnectionClass.lan"), 1000000, 1000000, 10000000);
      values[0] = DIALUP_28K;
      values[1] = DIALUP_33K;
      values[2] = DIALUP_56K;
      values[3] = ISDN;
      values[4] = BROADBAND;
      values[5] = LAN;
   }

   private String name;
   private int xmit;
   private int recv;
   private int base;


   private ConnectionClass(String name, int xmit, int recv, int base)
   {
      this.name = name;
      this.xmit = xmit;
      this.recv = recv;
      this.base = base;
   }


   /**
    * Return the recommended receive bandwidth for this connection class.
    *
    * @return recommended receive bandwidth
    */
   public int getRecvBandwidth()
   {
      return recv;
   }


   /**
    * Return the recommended transmit bandwidth for this connection class.
    *
    * @return recommended transmit bandwidth
    */
   public int getXmitBandwidth()
   {
      return xmit;
   }


   /**
    * Return the nominal bandwidth in bits per second for this connection
    * class.
    *
    * @return nominal bandwidth in bits per second
    */
   public int getBaseBandwidth()
   {
      return base;
   }


   /**
    * Return the name of this connection class.
    *
    * @return name of the connection class
    */
   public String toString()
   {
      return name;
   }


   /**
    * Return the name of this connection class as shown in menus.
    *
    * @return the menu text
    */
   public String getMenuText()
   {
      return name;
   }


   /**
    * Given the name of a connection class (as returned by the {@link
    * #toString toString()} method of a {@link ConnectionClass}), or the
    * nominal bandwidth specification for a class, return the corresponding
    * {@link ConnectionClass} instance.
    *
    * @param name name of the class or its bandwidth
    * @return corresponding {@link ConnectionClass} instance, or
    *    <tt>null</tt> if no class has that name
    */
   public static ConnectionClass getConnectionClass(String name)
   {
      try
      {
         int base = Integer.parseInt(name);
         return getConnectionClass(base);
      }
      catch (NumberFormatException ex)
      {
         ;
      }
      for (int i = 0; i < values.length; i++)
      {
         if (name.equals(values[i].toString()))
         {
            return values[i];
         }
      }
      return null;
   }


   /**
    * Given the nominal bandwidth of a connection in bits per second, return
    * the corresponding {@link ConnectionClass} value.
    *
    * @param base nominal bandwidth in bits per second
    * @return corresponding {@link ConnectionClass} instance
    */
   public static ConnectionClass getConnectionClass(int base)
   {
      for (int i = 0; i < values.length; i++)
      {
         if (base <= values[i].getBaseBandwidth())
         {
            int dUpper;
            int dLower;

            if (i == 0)
            {
               return values[i];
            }
            dUpper = values[i].getBaseBandwidth() - base;
            dLower = base - values[i - 1].getBaseBandwidth();
            if (dUpper < dLower)
            {
               return values[i];
            }
            else
            {
               return values[i - 1];
            }
         }
      }
      return values[values.length - 1];
   }

}
