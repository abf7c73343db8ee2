package com.dormelio.groupware.appshare.module;

import com.dormelio.util.Debug;
import com.dormelio.util.Preferences;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;

class RemoteControl
{
   /** Remote control happens only after prompting */
   static final String REMOTE_CONTROL_PROMPT = "prompt";

   /** Remote control requires a password */
   static final String REMOTE_CONTROL_PASSWORD = "password";

   /** Remote control always happens */
   static final String REMOTE_CONTROL_ALWAYS = "always";

   /** Default remote control behavior */
   static final String REMOTE_CONTROL_DEFAULT = REMOTE_CONTROL_PROMPT;

   /** Default remote control password */
   static final char[] REMOTE_CONTROL_PASSWORD_DEFAULT = null;

   /**
    * The preference setting name for remote control behavior
    */
   private static final String REMOTE_CONTROL_PREF = ".remoteControl";

   /**
    * The preference setting name for the password required for remote control
    */
   private static final String REMOTE_CONTROL_PASSWORD_PREF =
      ".remoteControlPassword";

   /**
    * A registry of active challenges for remote control attempts.  Each key
    * is the userID for which the challenge was seeded.
    */
   private static HashMap challenges = new HashMap();

   /**
    * The algorithm used for computing hashes for the encryption algorithm used
    * for passwords.
    */
   private static MessageDigest digester = null;

   /**
    * If this is not null then it is the only option allowed.
    */
   private static String optionOverride = null;

   /**
    * If this is not null then it is the remote control password to use in
    * place of any configured password.
    */
   private static String passwordOverride = null;

   /**
    * Source of random bytes for challenge seeds
    */
   private static final SecureRandom random = new SecureRandom();

   /**
    * Cached Class instance of this class, used for debug reporting
    */
   static Class remoteControlClass;

   static
   {
      try
      {
         digester = MessageDigest.getInstance("MD5");
      } catch(Throwable t)
      {
         digester = null;
         Debug.exception(remoteControlClass == null
            ? (remoteControlClass = classForName(
               "com.dormelio.groupware.appshare.module.RemoteControl"))
            : remoteControlClass, "<init>", t, true);
      }
   }

   /**
    * Inhibit instantiation of this class
    */
   private RemoteControl()
   {
   }

   /**
    * Set the remote control option for application sharing sessions from the
    * local host to across the network<br>
    *
    * @param prefix the setting prefix for this session
    * @param preferences the Preferences instance to hold the setting
    * @param option `REMOTE_CONTROL_PROMPT', `REMOTE_CONTROL_PASSWORD', or
    *               `REMOTE_CONTROL_ALWAYS'
    */
   static void setOption(String prefix, Preferences preferences, String option)
   {
      if((option != null) && !option.equals(REMOTE_CONTROL_PROMPT) &&
         !option.equals(REMOTE_CONTROL_PASSWORD) &&
         !option.equals(REMOTE_CONTROL_ALWAYS))
      {
         return;
      }

      preferences.setSetting(prefix + REMOTE_CONTROL_PREF, option);
      optionOverride = null;
   }

   /**
    * Get the remote control option for application sharing sessions from the
    * local host to across the network
    *
    * @param prefix the setting prefix for this session
    * @param preferences the Preferences instance holding the setting
    * @return `REMOTE_CONTROL_PROMPT', `REMOTE_CONTROL_PASSWORD', or
    *         `REMOTE_CONTROL_ALWAYS'
    */
   static String getOption(String prefix, Preferences preferences)
   {
      String opt =
         preferences.getSetting(prefix + REMOTE_CONTROL_PREF,
                                REMOTE_CONTROL_DEFAULT);

      if(opt.equals(REMOTE_CONTROL_ALWAYS))
      {
         return REMOTE_CONTROL_ALWAYS;
      }
      else if(opt.equals(REMOTE_CONTROL_PASSWORD))
      {
         return REMOTE_CONTROL_PASSWORD;
      }
      else
      {
         return REMOTE_CONTROL_PROMPT;
      }
   }

   /**
    * Set an override to the remote control option for application sharing
    * sessions from the local host to across the network<br>
    *
    * @param option `REMOTE_CONTROL_PROMPT', `REMOTE_CONTROL_PASSWORD', or
    *               `REMOTE_CONTROL_ALWAYS'
    */
   static void setOptionOverride(String option)
   {
      if((option != null) && (option.equals(REMOTE_CONTROL_PROMPT) ||
         option.equals(REMOTE_CONTROL_PASSWORD) ||
         option.equals(REMOTE_CONTROL_ALWAYS)))
      {
         optionOverride = option;
      }
   }

   /**
    * Get the remote control option for application sharing sessions from the
    * local host to across the network<br>
    * <p/>
    * This method will return an overriding option if one has been set.
    *
    * @param prefix the setting prefix for this session
    * @param preferences the Preferences instance holding the setting
    * @return `REMOTE_CONTROL_PROMPT', `REMOTE_CONTROL_PASSWORD', or
    *         `REMOTE_CONTROL_ALWAYS'
    */
   static String getEffectiveOption(String prefix, Preferences preferences)
   {
      String opt = optionOverride;

      if(opt != null)
      {
         if(opt.equals(REMOTE_CONTROL_ALWAYS))
         {
            return REMOTE_CONTROL_ALWAYS;
         }
         else if(opt.equals(REMOTE_CONTROL_PASSWORD))
         {
            return REMOTE_CONTROL_PASSWORD;
         }
         else
         {
            return REMOTE_CONTROL_PROMPT;
         }
      }
      else
      {
         return getOption(prefix, preferences);
      }
   }

   /**
    * Set the password required from other users for them to execute remote
    * control within application sharing sessions from the local host to across
    * the network<br>
    *
    * @param prefix the setting prefix for this session
    * @param preferences the Preferences instance to hold the setting
    * @param password the password required from other users for them to take
    *                 remote control; `null' or an empty array means that no
    *                 password is required
    */
   static void setPassword(String prefix, Preferences preferences,
                           char[] password)
   {
      String pw = null;

      if(password != null && password.length > 0)
      {
         byte[] bytes = convertCharsToBytes(password);

         pw = encryptPassword(bytes);
         zeroArray(bytes);
      }

      preferences.setSetting(prefix + REMOTE_CONTROL_PASSWORD_PREF, pw);
      passwordOverride = null;
   }

   /**
    * Get the password required from other users for them to execute remote
    * control within application sharing sessions from the local host to across
    * the network<br>
    *
    * @param prefix the setting prefix for this session
    * @param preferences the Preferences instance holding the setting
    * @return password the password required from other users for them to take
    *         remote control, which is `null' if no password is required
    */
   static char[] getPassword(String prefix, Preferences preferences)
   {
      String pw = preferences.getSetting(prefix + REMOTE_CONTROL_PASSWORD_PREF);

      if(pw == null || pw.length() <= 0)
      {
         return REMOTE_CONTROL_PASSWORD_DEFAULT;
      }

      byte[] bytes = decryptPassword(pw);
      char[] chrs = convertBytesToChars(bytes);

      zeroArray(bytes);
      return chrs;
   }

   /**
    * Sets an override for the password required from other users for them to
    * execute remote control within application sharing sessions from the local
    * host to across the network.
    *
    * @param password the overriding password required for remote control or
    *                 `null' to remove any override that may be in effect
    */
   static void setPasswordOverride(char[] password)
   {
      String pw = null;

      if(password != null && password.length > 0)
      {
         byte[] bytes = convertCharsToBytes(password);

         pw = encryptPassword(bytes);
         zeroArray(bytes);
      }

      passwordOverride = pw;
   }

   /**
    * Gets an override for the password required from other users for them to
    * execute remote control within application sharing sessions from the local
    * host to across the network.
    *
    * @return the overriding password required for remote control or `null'
    *         if there is currently no override
    */
   private static char[] getPasswordOverride()
   {
      String pw = passwordOverride;

      if(pw != null)
      {
         byte[] bytes = decryptPassword(pw);
         char[] chrs = convertBytesToChars(bytes);

         zeroArray(bytes);
         return chrs;
      }

      return null;
   }

   /**
    * Gets the effective password required from other users for them to
    * execute remote control within application sharing sessions from the local
    * host.  This differs from getPassword() in that the effective password may
    * reflect an overriding password in place of the configured password.
    *
    * @param prefix the setting prefix for this session
    * @param preferences the Preferences instance holding the setting
    * @return the password required from other users for them to take
    *         remote control, which is `null' if no password is required
    */
   static char[] getEffectivePassword(String prefix, Preferences preferences)
   {
      char[] chrs = getPasswordOverride();

      if(chrs == null)
      {
         chrs = getPassword(prefix, preferences);
      }

      return chrs;
   }

   /**
    * Create a challenge seed vector for remote control authentication from the
    * given client user ID
    *
    * @param whom  the user ID of the client seeking to gain remote control of
    *              applications being shared from this host
    * @return  the seed bytes, or `null' if an internal error occurs
    */
   static byte[] seedPasswordChallenge(short whom)
   {
      byte[] seed = hashPassword(null);

      if(seed == null)
      {
         return null;
      }

      for(int i = 0; i < seed.length; i++)
      {
         seed[i] = (byte) random.nextInt(0xff + 1);
      }

      ChallengeRec rec = new ChallengeRec(seed);

      challenges.put(new Short(whom), rec);
      return seed;
   }

   /**
    * Authenticate remote control of applications beend shared from this host
    *
    * @param prefix  the prefix for the sharing session
    * @param preferences  the Preferences object from which settings are held
    * @param whom  the user ID of the client seeking to gain remote control of
    *              applications being shared from this host
    * @param givenPassword  the encoding of the password offered as an
    *                       authentication against a seed vector that was
    *                       registered for this connection earlier
    * @return `true' if the password is accepted; `false' otherwise.
    */
   static boolean authenticate(String prefix, Preferences preferences,
                               short whom, byte[] givenPassword)
   {
      if(givenPassword == null)
      {
         return false;
      }

      if(whom < 2)
      {
         return false;
      }

      byte[] pwhash = getEffectivePasswordHash(prefix, preferences);

      try
      {
         Short key = new Short(whom);
         ChallengeRec rec = (ChallengeRec) challenges.remove(key);

         if(rec == null)
         {
            return false;
         }

         if(rec.seedVector == null)
         {
            return false;
         }

         if(rec.isExpired())
         {
            return false;
         }

         if(rec.seedVector.length != pwhash.length)
         {
            return false;
         }

         byte[] master = encodePassword(pwhash, rec.seedVector);

         if(master.length != givenPassword.length)
         {
            return false;
         }

         for(int i = 0; i < master.length; i++)
         {
            if(master[i] != givenPassword[i])
            {
               return false;
            }
         }

         return true;
      } catch(Throwable t)
      {
         Debug.exception(remoteControlClass == null
            ? (remoteControlClass = classForName(
               "com.dormelio.groupware.appshare.module.RemoteControl"))
            : remoteControlClass, "authenticatePassword", t, true);
         return false;
      }
   }

   /**
    * Fill the given byte array with zeroes for security
    *
    * @param array the data to clear
    */
   static void zeroArray(byte[] array)
   {
      if(array != null)
      {
         for(int i = 0; i < array.length; i++)
         {
            array[i] = 0;
         }
      }
   }

   /**
    * Fill the given char array with zeroes for security
    *
    * @param array the data to clear
    */
   static void zeroArray(char[] array)
   {
      if(array != null)
      {
         for(int i = 0; i < array.length; i++)
         {
            array[i] = 0;
         }
      }
   }

   /**
    * Encode the password in a form that is only comparable for computation with
    * the encoding that getEffectivePasswordHash() would return and when that
    * form with the seed vector for the connection that set it.
    *
    * @param password  the password for remote control authentication
    * @param seed  vector of seed bytes to encode the password
    * @return the encoding of the password
    */
   static byte[] encodePassword(char[] password, byte[] seed)
   {
      byte[] bytes = convertCharsToBytes(password);

      if(bytes == null)
      {
         return null;
      }

      byte[] data = hashPassword(bytes);

      zeroArray(bytes);
      return encodePassword(data, seed);
   }

   /**
    * Encode the password using the provided seed vector.
    *
    * @param data  the data to encode
    * @param seed  vector of seed bytes to encode the password
    * @return the encoding of the password
    */
   private static byte[] encodePassword(byte[] data, byte[] seed)
   {
      byte[] tmp = new byte[data.length];

      for(int i = 0; i < data.length; i++)
      {
         tmp[i] = (byte) (data[i] ^ seed[i]);
      }

      return hashPassword(tmp);
   }

   /**
    * Get the effective password in hashed form
    *
    * @param prefix  the prefix for the sharing session
    * @param preferences  the Preferences object from which settings are held
    * @return an MD5 hashed form of the password
    */
   private static byte[] getEffectivePasswordHash(String prefix,
                                                  Preferences preferences)
   {
      char[] chrs_local = getEffectivePassword(prefix, preferences);
      byte[] bytes = convertCharsToBytes(chrs_local);

      zeroArray(chrs_local);

      byte[] hash = hashPassword(bytes);

      zeroArray(bytes);
      return hash;
   }

   /**
    * Encode the password as a hexadecimal string for saving in the settings.
    *
    * @param data  the data
    * @return the encoded form representing the input
    */
   private static String encryptPassword(byte[] data)
   {
      if(data == null)
      {
         return null;
      }
      else
      {
         StringBuffer result = new StringBuffer(data.length * 2);

         for(int i = 0; i < data.length; i++)
         {
            int datum = data[i] & 0xff;

            if(datum < 16)
            {
               result.append("0");
            }

            result.append(Integer.toHexString(datum));
         }

         return result.toString();
      }
   }

   /**
    * Decode the hexadecimal form of password data, getting back the same
    * data that was originally passed to encryptPassword().
    *
    * @param s a stringified form of the data to decode
    * @return the data, or `null' if the string is not valid
    */
   private static byte[] decryptPassword(String s)
   {
      if(s == null)
      {
         return null;
      }

      if(s.length() % 2 != 0)
      {
         return null;
      }

      int pos = 0;
      byte[] data = new byte[s.length() / 2];

      for(int i = 0; i < s.length() - 1; i += 2)
      {
         byte b = 0;
         int val = Character.digit(s.charAt(i), 16);

         if(val < 0)
         {
            return null;
         }

         b = (byte) (val << 4);
         val = Character.digit(s.charAt(i + 1), 16);

         if(val < 0)
         {
            return null;
         }

         b |= (byte) (val & 0xf);
         data[i / 2] = b;
      }

      return data;
   }

   /**
    * Compute a MD5 hash of a given set of data
    *
    * @param data  the data to compute a MD5 hash over
    * @return the MD5 hash
    */
   private static byte[] hashPassword(byte[] data)
   {
      if(digester == null)
      {
         return new byte[0];
      }

      digester.reset();

      if(data != null)
      {
         digester.update(data);
      }

      return digester.digest();
   }

   /**
    * Convert a char array to a byte array while retaining the full precision
    *
    * @param chars the char array
    * @return the byte array
    */
   private static byte[] convertCharsToBytes(char[] chars)
   {
      if(chars == null)
      {
         return null;
      }

      byte[] bytes = new byte[chars.length * 2];

      for(int i = 0; i < chars.length; i++)
      {
         bytes[i * 2] = (byte) (chars[i] >> 8);
         bytes[i * 2 + 1] = (byte) (chars[i] & 0xff);
      }

      return bytes;
   }

   /**
    * Convert a byte array to a char array that retains the entire bit pattern
    *
    * @param bytes the byte array
    * @return the char array
    */
   private static char[] convertBytesToChars(byte[] bytes)
   {
      if(bytes == null)
      {
         return null;
      }

      char[] chars = new char[bytes.length / 2];

      for(int i = 0; i < chars.length; i++)
      {
         chars[i] = (char) ((bytes[i * 2] << 8) | (bytes[i * 2 + 1] & 0xff));
      }

      return chars;
   }

   /**
    * Get the Class instance from the given classname
    *
    * @param className the classname to apply
    * @return the class instance
    */
   static Class classForName(String className)
   {
      try
      {
         return java.lang.Class.forName(className);
      } catch(ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * A seed vector issued to a client, valid for five minutes
    */
   private static final class ChallengeRec
   {
      long expires = 0L;
      byte[] seedVector = null;

      ChallengeRec(byte[] seed)
      {
         seedVector = seed;
         expires = System.currentTimeMillis() + 300000;
      }

      boolean isExpired()
      {
         return System.currentTimeMillis() > expires;
      }
   }
}
