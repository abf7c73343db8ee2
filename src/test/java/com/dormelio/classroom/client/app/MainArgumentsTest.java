/*
 * Checks what the Main constructor does with branding options on the command line, reading its
 * private fields "args", "brandingContext" and "brandedI18n" by reflection. A -XB:key=value option
 * with a known key is removed from the arguments and changes the branded text, while an empty,
 * unknown or valueless key stays in the arguments and changes nothing. Repeated -Xgbn: names are
 * all consumed and the last one chooses the branding context. An unknown or empty name makes the
 * constructor throw, and the tests check the message.
 */
package com.dormelio.classroom.client.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dormelio.classroom.client.BrandingI18nProvider;
import com.dormelio.util.I18n;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The branding arguments that {@link Main} takes out of the command line.
 */
public class MainArgumentsTest
{
   /**
    * Reads a field that Main declares, by name, so the tests can see the parsed state without
    * getters; a renamed field shows up as NoSuchFieldException.
    */
   private static Object field(Main main, String name) throws Exception
   {
      Field f = Main.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(main);
   }

   private static String essentials(Main main) throws Exception
   {
      // The branded I18n answers the essentials moderator URL, which is the value the
      // -XB:moderatorEssentials override targets.
      return ((I18n) field(main, "brandedI18n"))
         .getString(BrandingI18nProvider.Values.ESSENTIALS_MODERATOR_URL);
   }

   @Test
   public void knownOverrideKeyChangesBrandingAndLeavesTheArguments() throws Exception
   {
      // The value holds '=' and '?' and is expected back whole, so only the first '=' splits the
      // key from the value.
      Main main = new Main(new String[] { "-XB:moderatorEssentials=http://host/a?b=c", "-session",
         "online" });

      assertArrayEquals(new String[] { "-session", "online" }, (String[]) field(main, "args"));
      assertEquals("http://host/a?b=c", essentials(main));
   }

   @Test
   public void emptyOrUnknownOverrideKeyIsPassedOnUnapplied() throws Exception
   {
      // A run with no arguments gives the default value, which the ignored overrides must leave as
      // it is.
      String plain = essentials(new Main(new String[0]));
      // The cases are an empty key, a key Main does not know, and a key with no "=value"; all
      // three stay in args in their order.
      String[] args = { "-XB:=http://host/x", "-XB:nosuch=http://host/y", "-XB:moderatorEssentials" };
      Main main = new Main(args);

      assertArrayEquals(args, (String[]) field(main, "args"));
      assertEquals(plain, essentials(main));
   }

   @Test
   public void lastOfRepeatedBrandingNamesWins() throws Exception
   {
      // Both names leave args, which ends up empty, and the later one, meetingroom, decides the
      // context class.
      Main main = new Main(new String[] { "-Xgbn:lite", "-Xgbn:meetingroom" });

      assertEquals(com.dormelio.classroom.client.branding.meetingroom.I18nContext.class,
         field(main, "brandingContext"));
      assertEquals(0, ((String[]) field(main, "args")).length);
   }

   @Test
   public void unknownOrEmptyBrandingNameStops()
   {
      try
      {
         // "full" is accepted, so the failure comes from the second name, and the message quotes
         // it.
         new Main(new String[] { "-Xgbn:full", "-Xgbn:ibm" });
         fail();
      }
      catch (RuntimeException e)
      {
         assertEquals("Branding arg: 'ibm' not known.", e.getMessage());
      }
      try
      {
         // A name that is empty after the prefix throws IllegalArgumentException with its own
         // message.
         new Main(new String[] { "-Xgbn:" });
         fail();
      }
      catch (IllegalArgumentException e)
      {
         assertEquals("No branding arg specified.", e.getMessage());
      }
   }
}
