package com.dormelio.jinx;

import com.dormelio.util.I18n;
import com.dormelio.util.QuotedStringTokenizer;

import java.util.StringTokenizer;

/**
 *  Jinx authentication response message.
 */
public class AuthResponse
{
   /** Operation successful */
   public static final int OK = 200;

   /** Server address, header redirected */
   public static final int ADDRESS = 201;

   /** Server address, switch encryption */
   public static final int SECURE = 202;

   /** Authentication failed, re-send login */
   public static final int LOGIN = 301;

   /** Authentication failed, re-send challenge */
   public static final int CHALLENGE = 302;

   /** Unspecified error */
   public static final int FAILED = 400;

   /** Invalid message header */
   public static final int SYNTAX_ERROR = 401;

   /** Conference Controller is already joined */
   public static final int ALREADY_JOINED = 402;

   /** Access denied */
   public static final int ACCESS_DENIED = 403;

   /** Conference not found */
   public static final int CONFERENCE_NOT_FOUND = 404;

   /** Operation timed out */
   public static final int TIMEOUT = 405;

   /** Response code mapping from other conference management error */
   public static final int SERVER_ERROR = 406;

   /** Response parsing error */
   public static final int UNDECIPHERABLE_RESPONSE = 407;

   /** User capacity reached, access denied */
   public static final int USER_LIMIT_REACHED = 408;

   /** Conference protocol not supported */
   public static final int PROTOCOL_UNAVAILABLE = 409;

   /** The conference is currently locked so users cannot join */
   public static final int CONFERENCE_LOCKED = 410;

   private static I18n i18n = I18n.create(AuthResponse.class);
   private int code;
   private String message;
   private String localized;


   /**
    * Parses a response string.  If parsing fails a default response code of
    * {@link #UNDECIPHERABLE_RESPONSE} will be used.  A valid response string
    * consists of a three digit response code followed by a blank, followed by
    * an optionally loclaized message.  A response messages starting with an
    * asterisk is interpreted specially; its format must be:<br>
    * <pre>
    *    *stringName name['conf['argument]]
    * </pre>
    * where <code>stringName</code> is the string ID to look up in the string
    * bundle; <code>name</code> is the user name, conference name or protocol
    * (as appropriate for the response code); <code>conf</code> is the
    * conference name; and <code>argument</code> is a final string.  Each
    * separate word must be delimited with single-quotes; if a single-quote
    * must appear in a word, it must be escaped with a banckslash.
    *
    * @param reply server response string.
    */
   public AuthResponse(String reply)
   {
      // Defaults for every early return: code UNDECIPHERABLE_RESPONSE, with the whole reply kept
      // as both raw and localized text.
      code = UNDECIPHERABLE_RESPONSE;
      message = reply;
      localized = reply;

      // check format

      if (reply.length() < 4)
         return;
      // Needs three digits then a blank. For example, "404 No room" gives code 404 and message "No
      // room".
      for (int i = 0; i < 3; i++)
      {
         if (!Character.isDigit(reply.charAt(i)))
            return;
      }
      if (reply.charAt(3) != ' ')
         return;

      // get and convert the response code

      String codeStr = reply.substring(0, 3);
      // Cannot throw, since all three characters were checked to be digits.
      code = Integer.parseInt(codeStr);
      message = reply.substring(4);
      localized = message;

      // check for special translation instruction
      if (!message.startsWith("*"))
         return;

      // parse out the string name, user, conf and arg; then
      // translate the message
      StringTokenizer parser = new StringTokenizer(message.substring(1));
      // Any failure keeps localized equal to the raw message, for example "*fmt" with nothing
      // after the format name.
      try
      {
         String fmt = parser.nextToken();
         // An empty delimiter set returns the whole rest of the string after the format name.
         String raw = parser.nextToken("").trim();
         // Words are separated by single quotes, and a backslash escapes a quote inside a word.
         QuotedStringTokenizer quoted =
            new QuotedStringTokenizer(raw, "'", '\\');
         String user = "";
         String conf = "";
         String arg = "";
         if (quoted.hasMoreTokens())
         {
            user = quoted.nextToken();
            if (quoted.hasMoreTokens())
            {
               conf = quoted.nextToken();
               if (quoted.hasMoreTokens())
                  arg = quoted.nextToken();
            }
         }
         // Missing words are passed as empty strings.
         localized = i18n.getStringLegacy("AuthResponse." + fmt, user, conf,
            arg);
      }
      catch (Throwable t)
      {
      }

   } // AuthResponse()


   /**
    * Constructs a response based on a code and string.  The code should be
    * within the range 100-599.  Codes outside of this range will be
    * converted to {@link #SERVER_ERROR}.
    *
    * @param respCode response code
    * @param msg      raw response message
    */
   public AuthResponse(int respCode, String msg)
   {
      code = respCode;
      // Unlike the parsing constructor, out-of-range codes are replaced. For example, 42 or 600
      // become 406.
      if ((code < 100) || (code > 599))
         code = SERVER_ERROR;
      message = msg;
      localized = msg;
   } // AuthResponse()


   /**
    * Constructs a response based on a code and string name with argument.
    *
    * @param respCode   response code
    * @param fmt        the format identifier
    * @param name       the user name, conference name, or protocol (depending
    *                   on the error code)
    * @param conf       the conference name for server-side auth plugins
    * @param arg   the plugin-specific argument
    */
   public AuthResponse(int respCode, String fmt, String name, String conf,
      String arg)
   {
      // Builds the same "*fmt words" form that the parsing constructor reads. For example,
      // ("launchFailed", "bob", "bad'room", null) gives "*launchFailed bob'bad\'room".
      this(respCode, "*" + fmt + " " + buildArgs(name, conf, arg));
      try
      {
         localized = i18n.getStringLegacy("AuthResponse." + fmt,
            name, conf, arg);
      }
      catch (Throwable t)
      {
         // If localization fails, the raw "*fmt ..." text is used.
         localized = message;
      }
   } // AuthResponse()


   /**
    * Creates a single-quoted, possibly escaped, argument list from the
    * parameters.
    *
    * @param name       the user name, conference name, or protocol (depending
    *                   on the error code)
    * @param conf       the conference name for server-side auth plugins
    * @param arg   the plugin-specific argument
    *
    * @return the formatter argumnet string
    */
   private static String buildArgs(String name, String conf, String arg)
   {
      // Stops at the first null, so a later non-null argument is dropped. For example, with conf
      // null, arg is ignored.
      if (name == null)
         return "";
      else if (conf == null)
         return escape(name);
      else if (arg == null)
         return escape(name) + '\'' + escape(conf);
      else
         return escape(name) + '\'' + escape(conf) + '\'' + escape(arg);

   } // buildArgs()


   /**
    * Escapes single quotes in a string with backslashes if it contains any,
    * otherwise returns the same string.
    *
    * @param raw  raw string
    *
    * @return escaped string, or <code>raw</code>
    */
   private static String escape(String raw)
   {
      if (raw.indexOf('\'') < 0)
          return raw;
      else
      {
         StringBuffer buf = new StringBuffer();
         int off = 0;
         int idx = 0;
         // Each quote gets a backslash, so "it's" becomes "it\'s".
         while ((idx = raw.indexOf('\'', off)) >= 0)
         {
            buf.append(raw.substring(off, idx));
            buf.append("\\'");
            off = idx + 1;
         }
         buf.append(raw.substring(off));
         return buf.toString();
      }

   } // escape()


   /**
    * Getter for the response code.
    *
    * @return the response code
    */
   public int getResponseCode()
   {
      return code;
   } // getResponseCode()


   /**
    * Getter for the response message, which may be translated.
    *
    * @return the response message
    */
   public String getResponseMessage()
   {
      return localized;
   } // getResponseMessage()


   /**
    * Getter for the raw response message, which may contain translation hints.
    *
    * @return the response message
    */
   public String getRawResponseMessage()
   {
      return message;
   } // getRawResponseMessage()


   /**
    * Determines if this is a success code (2xx) or not.
    *
    * @return true if the response code indicates success
    */
   public boolean isSuccess()
   {
      // True for 200 through 299, e.g. OK, ADDRESS and SECURE.
      return ((code / 100) == 2);
   } // isSuccess()


   /**
    * Determines if this is an error code (4xx) or not.
    *
    * @return true if the response code indicates an error
    */
   public boolean isError()
   {
      return ((code / 100) == 4);
   } // isError()


   /**
    * Displays a human-readable string representation of this object.
    *
    * @return the human-readable string
    */
   public String toString()
   {
      return code + " " + message;
   } // toString()


   /**
    * Allows testing on the command line
    *
    * @param args unused
    */
   public static void main(String[] args)
   {
      AuthResponse resp = new AuthResponse(
         "400 *launchFailed \"BOB\"'\"BAD\"'\"BUSTED ROOM\"");
      System.out.println(resp.getResponseMessage());
      resp = new AuthResponse(AuthResponse.FAILED, "launchFailed",
         "bob", "bad'room", "everything is 'busted'");
      System.out.println(resp.getResponseMessage());
   }

} // AuthResponse
