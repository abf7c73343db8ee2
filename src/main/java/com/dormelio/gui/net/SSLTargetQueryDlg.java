package com.dormelio.gui.net;

import com.dormelio.gui.ModalDialog;
import com.dormelio.net.CertPrincipals;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.net.InetAddress;
import java.util.HashSet;

import javax.swing.JOptionPane;

/**
 * This class implements the {@link SSLTargetQuery} interface to provide
 * user interface capabilities to the dynamic hostname analysis that may allow
 * a suitable substitute for the requested connection target.
 */
public class SSLTargetQueryDlg
   implements SSLTargetQuery
{
   /**
    * Used to fetch internationalized strings.
    */
   private static I18n i18n = I18n.create(SSLTargetQueryDlg.class);

   /**
    * Records the assigned parent component for this class's UI components.
    */
   private Component parent = null;

   /**
    * A history record of the allowed connections from those tested by the
    * <code>allowConnection()</code> method.
    */
   class History
   {
      /**
       * This is the key for a remembered approval. All four fields must be non-null, because
       * equals and hashCode dereference them without checks.
       */
      String target;
      InetAddress addr;
      String name;
      CertPrincipals[] chain;

      public History(String t, InetAddress a, String n, CertPrincipals[] c)
      {
         this.target = t;
         this.addr = a;
         this.name = n;
         this.chain = c;
      }

      public boolean equals(Object o)
      {
         if (!(o instanceof History)) return(false);
         History other = (History)o;

         if (!target.equals(other.target)) return(false);
         if (!addr.equals(other.addr)) return(false);
         if (!name.equals(other.name)) return(false);
         // Chains match only when they have the same length and equal elements at the same
         // positions.
         if (chain.length != other.chain.length) return(false);

         for (int i = 0; i < chain.length; i++)
         {
            if (!chain[i].equals(other.chain[i]))
            {
               return(false);
            }
         }

         return(true);
      }

      public int hashCode()
      {
         int code = target.hashCode();
         code ^= addr.hashCode();
         code ^= name.hashCode();

         for (int i = 0; i < chain.length; i++)
         {
            // XOR ignores element order, and two equal elements cancel out. This only adds
            // collisions, since equals still compares position by position.
            code ^= chain[i].hashCode();
         }

         return(code);
      }
   }

   /**
    * A history of the succesfully allowed connection targets.
    */
   private HashSet<History> history = new HashSet<History>();

   /**
    * Instantiate a dialog box based query tool that has no parent.
    */
   public SSLTargetQueryDlg()
   {
      this(null);
   }

   /**
    * Instantiate the dialog box based query tool that is attached to the
    * given component.
    *
    * @param parent the component to which this dialog is attached
    */
   public SSLTargetQueryDlg(Component parent)
   {
      this.parent = parent;
   }

   /**
    * Sets the component to which the dialog boxes are attached.
    *
    * @param parent the new parent component
    */
   public void setParent(Component parent)
   {
      this.parent = parent;
   }

   /**
    * Returns whether or not the connection should be allowed.
    *
    * @param targetName the original target name
    * @param targetAddr the original target IP address
    * @param certName the name in the certificate
    * @param certChain the certificate chain
    *
    * @return whether or not to allow the connection
    */
   public boolean allowConnection(String targetName, InetAddress targetAddr,
         String certName, CertPrincipals[] certChain)
   {
      History h = new History(targetName, targetAddr, certName, certChain);

      int result = JOptionPane.CANCEL_OPTION;
      String query = null;

      // An identical target, address, certificate name and chain that was approved earlier is
      // allowed without asking again, for the lifetime of this instance.
      if (history.contains(h))
      {
         return(true);
      }

      // An empty certificate name selects the message that omits it. Both messages read
      // certChain[0], so the chain must hold at least one element.
      if (certName.equals(""))
      {
         query = i18n.getString(
               StringsProperties.SSLTARGETQUERYDLG_NOCERTNAME, targetName,
               certChain[0].subject.getName(), certChain[0].issuer.getName());
      }
      else
      {
         query = i18n.getString(
               StringsProperties.SSLTARGETQUERYDLG_TARGETMISMATCH, targetName,
               certName, certChain[0].subject.getName(),
               certChain[0].issuer.getName());
      }

      result = ModalDialog.showConfirmDialog(parent, query,
         i18n.getString(StringsProperties.SSLTARGETQUERYDLG_TITLE),
         JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

      // Cancel, or closing the dialog, rejects the connection and records nothing, so the same
      // combination is asked about again next time.
      if (result != JOptionPane.OK_OPTION)
      {
         return(false);
      }

      // Only approvals are remembered.
      history.add(h);
      return(true);
   }
}
