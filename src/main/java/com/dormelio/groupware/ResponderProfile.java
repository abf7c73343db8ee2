package com.dormelio.groupware;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to define a set of rules for selection of which packets sent to a given channel a server-centric
 * responder should handle. This allows some channels to be sent directly to the server shadow objects while
 * preventing others.
 */
public class ResponderProfile
{

  /**
   * Lookup is case-sensitive against the constructor names "desktop", "mobile" and "all". The
   * entries in PROFILE_NAMES, such as "DESKTOP", are not keys here.
   */
  public static ResponderProfile getInstance(String name)
  {
    ResponderProfile profile = profiles.get(name);
    if (profile == null)
      throw new IllegalArgumentException("Unknown responder profile '" + name + "'");
    return profile;
  }

  /**
   * A null or unknown name returns dft, which itself may be null.
   */
  public static ResponderProfile getInstance(String profile, ResponderProfile dft)
  {
    ResponderProfile prof = profiles.get(profile);
    if (prof == null)
      prof = dft;
    return prof;
  }
  /**
   * This must be initialized before ALL, DESKTOP and MOBILE, because their constructors register
   * in it. Moving it below them would cause a NullPointerException during class initialization.
   */
  private static Map<String, ResponderProfile> profiles = new HashMap<String, ResponderProfile>();

  public static final ResponderProfile ALL = new AllProfile();

  /**
   * These blank finals are assigned before their declarations. PROFILES must stay below these
   * blocks so that it captures the assigned values.
   */
  static
  {
    DESKTOP = new DesktopProfile();
  }

  static
  {
    MOBILE = new MobileProfile();
  }
  public static final ResponderProfile DESKTOP;
  public static final ResponderProfile MOBILE;
  public static final int ALL_PROFILE = 0;

  static class DesktopProfile extends ResponderProfile
  {
    public DesktopProfile()
    {
      super("desktop");
      blacklistChannel("svgWhiteboard");
    }
  }

  static class MobileProfile extends ResponderProfile
  {
    public MobileProfile()
    {
      super("mobile");
      whitelistChannel("control");
      whitelistChannel("audio");
      whitelistChannel("directMessaging");
      whitelistChannel("svgWhiteboard");
      whitelistChannel("hand");
      whitelistChannel("AppSharing");
    }
  }

  static class AllProfile extends ResponderProfile
  {
    public AllProfile()
    {
      super("all");
    }
  }
  public static final int DESKTOP_PROFILE = 1;
  public static final int MOBILE_PROFILE = 2;
  /**
   * These three arrays are parallel by index. For example, index 2 is "ALL", with type ALL_PROFILE
   * (0) and profile ALL.
   */
  public static final String[] PROFILE_NAMES =
  {
    "DESKTOP", "MOBILE", "ALL"
  };
  public static final int[] PROFILE_TYPES =
  {
    DESKTOP_PROFILE, MOBILE_PROFILE, ALL_PROFILE
  };
  public static final ResponderProfile[] PROFILES =
  {
    DESKTOP, MOBILE, ALL
  };
  private Set<String> blacklist = null;
  private Set<String> whitelist = null;

  private ResponderProfile(String nm)
  {
    // A second profile with the same name replaces the earlier entry in the registry.
    profiles.put(nm, this);
  }

  /**
   * Determines if packets sent to the designated channel should be reflected to the shadow objects on the server.
   *
   * @param channel Channel name as a string
   * @return true => enable responder for this channel
   */
  public boolean enableResponderForChannel(String channel)
  {
    // A whitelist takes precedence over a blacklist. With neither, every channel is enabled, as in
    // ALL. Example: MOBILE enables "audio" but not "chair".
    if (whitelist != null)
      return whitelist.contains(channel);
    else if (blacklist != null)
      return !blacklist.contains(channel);
    else
      return true;
  }

  /**
   * This returns the live set, or null when the profile has no whitelist.
   */
  public Set<String> getWhitelist()
  {
    return whitelist;
  }

  public Set<String> getBlacklist()
  {
    return blacklist;
  }

  protected void blacklistChannel(String channel)
  {
    // A profile uses only one kind of list. Mixing the two throws an exception.
    if (whitelist != null)
      throw new IllegalStateException("Either whitelist or blacklist - pick one");
    if (blacklist == null)
      blacklist = new HashSet<String>();
    blacklist.add(channel);
  }

  protected void whitelistChannel(String channel)
  {
    if (blacklist != null)
      throw new IllegalStateException("Either whitelist or blacklist - pick one");
    if (whitelist == null)
      whitelist = new HashSet<String>();
    whitelist.add(channel);
  }
}
