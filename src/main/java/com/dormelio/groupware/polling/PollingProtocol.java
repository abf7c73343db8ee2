package com.dormelio.groupware.polling;

import com.dormelio.groupware.PropertyACL;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.ShortList;

/**
 * The polling protocol defines the properties for the polling system.
 *
 * <ul>
 * <li>{@link #PROPERTY} - ({@value #PROPERTY}) - charProperty.</li>
 * <li>{@link #VISIBLE_PROPERTY} - ({@value #VISIBLE_PROPERTY}) -
 *     booleanProperty.</li>
 * <li>{@link #MODE_PROPERTY} - ({@value #MODE_PROPERTY}) - short
 *     property.</li>
 * <li>{@link #LOCKED_PROPERTY} - ({@value #LOCKED_PROPERTY}) -
 *     booleanProperty.</li>
 * </ul>
 */
public class PollingProtocol
   extends JinxProtocolAdapter
{
   /**
    * Debugging flag
    */
   public static final DebugFlag DEBUG = DebugFlag.get("polling");

   /**
    * Debugging flag to trap polling messages
    */
   public static final DebugFlag MESSAGES = DebugFlag.get("polling.messages");

   /**
    * The characterProperty representing the user's submitted poll value. The
    * value can be: <code>' '</code>, <code>'y'</code>, <code>'n'</code>,
    * <code>'a'</code>,<code>'b'</code>, <code>'c'</code>, <code>'d'</code>, or
    * <code>'e'</code>.
    */
   public static final String PROPERTY = "pollingValue";

   /**
    * The booleanProperty representing the polling widget visibility
    */
   public static final String VISIBLE_PROPERTY = "pollingVisible";

   /**
    * The shortProperty representing the polling mode. The mode can be:
    * {@link #MODE_NONE}, {@link #MODE_YES_NO}, {@link #MODE_A_TO_C}, {@link
    * #MODE_A_TO_D} or {@link #MODE_A_TO_E}.
    */
   public static final String MODE_PROPERTY = "pollingMode";

   /**
    * The booleanProperty indicating whether polling is locked.
    */
   public static final String LOCKED_PROPERTY = "pollingLocked";

   /**
    * Indicates that no choice is selected.
    */
   public final static char NONE = ' ';

   /**
    * Yes
    */
   public final static char YES = 'y';

   /**
    * No
    */
   public final static char NO = 'n';

   /**
    * A
    */
   public final static char A = 'a';

   /**
    * B
    */
   public final static char B = 'b';

   /**
    * C
    */
   public final static char C = 'c';

   /**
    * D
    */
   public final static char D = 'd';

   /**
    * E
    */
   public final static char E = 'e';

   /**
    * Indicates that no polling mode is used.
    */
   public final static short MODE_NONE = 0;

   /**
    * Indicates that the yes/no polling mode is used.
    */
   public final static short MODE_YES_NO = 1;

   /**
    * Indicates that the A-C polling mode is used.
    */
   public final static short MODE_A_TO_C = 2;

   /**
    * Indicates that the A-D polling mode is used.
    */
   public final static short MODE_A_TO_D = 3;

   /**
    * Indicates that the A-E polling mode is used.
    */
   public final static short MODE_A_TO_E = 4;

   /**
    * Create a PollingProtocol Instance.
    */
   public PollingProtocol()
   {
      // Property type codes and ACL ids are passed as raw values.
      defineProperty(PROPERTY, (byte) 0, NONE,
            new PropertyACL(-100001, -100000));

      // Visibility, mode and lock share PropertyACL.ChairACL. The submitted vote above uses its
      // own ACL instead. Visibility defaults to true, so the polling widget starts shown.
      defineProperty(VISIBLE_PROPERTY, (byte) 2, true,
                     PropertyACL.ChairACL);
      // The mode starts as MODE_YES_NO (1), not MODE_NONE, so a new session offers yes/no choices.
      // Unwrapping with shortValue() passes a short, which matches the shortProperty type that
      // MODE_PROPERTY is documented to have.
      defineProperty(MODE_PROPERTY, (byte) 2,
                     ShortList.get(MODE_YES_NO).shortValue(), PropertyACL.ChairACL);
      // Polling starts unlocked (false). This and visibility are passed as boolean defaults under
      // the same type code as the short mode value.
      defineProperty(LOCKED_PROPERTY, (byte) 2, false,
                     PropertyACL.ChairACL);
   }
}
