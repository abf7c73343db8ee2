package com.teamdev.jxbrowser.webkit.cocoa.nscolor;

import com.jniwrapper.Bool;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.SingleFloat;
import com.teamdev.jxbrowser.webkit.cocoa.CClass;
import com.teamdev.jxbrowser.webkit.cocoa.Sel;
import com.teamdev.jxbrowser.webkit.cocoa.nsdictionary.NSDictionary;
import com.teamdev.jxbrowser.webkit.cocoa.nsgeometry.NSRect;
import com.teamdev.jxbrowser.webkit.cocoa.nsimage.NSImage;
import com.teamdev.jxbrowser.webkit.cocoa.nsobject.NSObject;
import com.teamdev.jxbrowser.webkit.cocoa.nsstring.NSString;

/**
 * The Java wrapper for Cocoa class <b>NSColor</b>.
 */
public class NSColor extends NSObject {

  /**
   * Class object that receives every static_ selector, while instance methods send to this.
   * Selector names are looked up by their exact Objective-C spelling, one trailing colon per
   * argument, and each argument array must follow that colon order.
   */
  static final CClass CLASSID = new CClass("NSColor");

  public NSColor() {
    super();
  }

  public NSColor(boolean autoInitialize) {
    super(autoInitialize);
  }

  /**
   * Wraps an existing native object. The static_ methods return raw ids rather than NSColor
   * wrappers, so their results can be wrapped here.
   */
  public NSColor(Pointer.Void id) {
    super(id);
  }

  public NSColor(String ptrclass, Parameter[] ptrdata) {
    super(ptrclass, ptrdata);
  }

  @Override
  protected void init(Parameter[] ptrdata) {
    super.init(ptrdata);
  }

  /**
   * Selector: <i>scrollBarColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_scrollBarColor() {
    return (Pointer.Void) Sel.getFunction("scrollBarColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>saturationComponent</i>.
   *
   * @return float
   */
  public SingleFloat saturationComponent() {
    // Component accessors work only in a matching color space. Hue, saturation and brightness
    // require RGB, and any other space raises an exception.
    return (SingleFloat) Sel.getFunction("saturationComponent").invoke(this, SingleFloat.class);
  }

  /**
   * Selector: <i>catalogNameComponent</i>.
   *
   * @return NSString *
   */
  public Pointer.Void catalogNameComponent() {
    // Valid only for colors taken from a named catalog. Cocoa raises an exception for other
    // colors.
    return (Pointer.Void) Sel.getFunction("catalogNameComponent").invoke(this, Pointer.Void.class);
  }

  /**
   * Selector: <i>knobColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_knobColor() {
    return (Pointer.Void) Sel.getFunction("knobColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>colorWithDeviceHue:saturation:brightness:alpha:</i>.
   *
   * @param hue        A float.
   * @param saturation A float.
   * @param brightness A float.
   * @param alpha      A float.
   * @return NSColor *
   */
  public static Pointer.Void static_colorWithDeviceHue_saturation_brightness_alpha(
    SingleFloat hue, SingleFloat saturation,
    SingleFloat brightness, SingleFloat alpha)
  {
    // Hue is a fraction of the color wheel in 0.0 to 1.0, not degrees. For example, 0.5 is 180
    // degrees, which with saturation and brightness of 1.0 gives cyan. Device variants use a
    // device-dependent color space.
    return (Pointer.Void) Sel.getFunction("colorWithDeviceHue:saturation:brightness:alpha:")
      .invoke(CLASSID, Pointer.Void.class, new Object[]{hue, saturation,
      brightness, alpha});
  }

  /**
   * Selector: <i>localizedColorNameComponent</i>.
   *
   * @return NSString *
   */
  public Pointer.Void localizedColorNameComponent() {
    // Valid only for catalog colors. Returns a raw NSString pointer.
    return (Pointer.Void) Sel.getFunction("localizedColorNameComponent").invoke(this, Pointer.Void.class);
  }

  /**
   * Selector: <i>getHue:saturation:brightness:alpha:</i>.
   *
   * @param hue        A float.
   * @param saturation A float.
   * @param brightness A float.
   * @param alpha      A float.
   */
  public void getHue_saturation_brightness_alpha(SingleFloat hue,
    SingleFloat saturation, SingleFloat brightness, SingleFloat alpha)
  {
    // The selector writes its results through float pointers, so each SingleFloat is wrapped in a
    // Pointer and filled in place. Nothing is returned: pass separate SingleFloat objects and read
    // them after the call. Cocoa raises an exception unless the receiver is in an RGB color space,
    // so convert it first with colorUsingColorSpaceName.
    Sel.getFunction("getHue:saturation:brightness:alpha:")
      .invoke(this, new Object[]{new Pointer(hue), new Pointer(saturation), new Pointer(
      brightness), new Pointer(alpha)});
  }

  /**
   * Selector: <i>colorWithCalibratedWhite:alpha:</i>.
   *
   * @param white A float.
   * @param alpha A float.
   * @return NSColor *
   */
  public static Pointer.Void static_colorWithCalibratedWhite_alpha(SingleFloat white,
    SingleFloat alpha)
  {
    // White and alpha run from 0.0 to 1.0 in a calibrated grayscale space. For example, white 0.5
    // is mid gray.
    return (Pointer.Void) Sel.getFunction("colorWithCalibratedWhite:alpha:")
      .invoke(CLASSID, Pointer.Void.class, new Object[]{white, alpha});
  }

  /**
   * Selector: <i>headerTextColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_headerTextColor() {
    return (Pointer.Void) Sel.getFunction("headerTextColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>cyanComponent</i>.
   *
   * @return float
   */
  public SingleFloat cyanComponent() {
    // Cyan, magenta, yellow and black components require a CMYK color space.
    return (SingleFloat) Sel.getFunction("cyanComponent").invoke(this, SingleFloat.class);
  }

  /**
   * Selector: <i>headerColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_headerColor() {
    return (Pointer.Void) Sel.getFunction("headerColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>getRed:green:blue:alpha:</i>.
   *
   * @param red   A float.
   * @param green A float.
   * @param blue  A float.
   * @param alpha A float.
   */
  public void getRed_green_blue_alpha(SingleFloat red, SingleFloat green,
    SingleFloat blue, SingleFloat alpha)
  {
    // Outputs come back through the wrapped SingleFloat arguments, not a return value. Cocoa
    // raises an exception unless the receiver is in an RGB color space.
    Sel.getFunction("getRed:green:blue:alpha:")
      .invoke(this, new Object[]{new Pointer(red), new Pointer(green), new Pointer(blue),
      new Pointer(alpha)});
  }

  /**
   * Selector: <i>blueComponent</i>.
   *
   * @return float
   */
  public SingleFloat blueComponent() {
    return (SingleFloat) Sel.getFunction("blueComponent").invoke(this, SingleFloat.class);
  }

  /**
   * Selector: <i>cyanColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_cyanColor() {
    return (Pointer.Void) Sel.getFunction("cyanColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>controlTextColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_controlTextColor() {
    return (Pointer.Void) Sel.getFunction("controlTextColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>windowFrameColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_windowFrameColor() {
    return (Pointer.Void) Sel.getFunction("windowFrameColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>setIgnoresAlpha:</i>.
   *
   * @param flag A bool.
   */
  public static void static_setIgnoresAlpha(boolean flag) {
    // This flag applies to the whole class, not to one color. The Java boolean is converted to a
    // native Bool before the call.
    Sel.getFunction("setIgnoresAlpha:").invoke(CLASSID, new Object[]{new Bool(flag)});
  }

  /**
   * Selector: <i>colorWithAlphaComponent:</i>.
   *
   * @param alpha A float.
   * @return NSColor *
   */
  public Pointer.Void colorWithAlphaComponent(SingleFloat alpha) {
    // Returns a new color with the given alpha. The receiver is left unchanged because NSColor
    // objects are immutable.
    return (Pointer.Void) Sel.getFunction("colorWithAlphaComponent:")
      .invoke(this, Pointer.Void.class, new Object[]{alpha});
  }

  /**
   * Selector: <i>keyboardFocusIndicatorColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_keyboardFocusIndicatorColor() {
    return (Pointer.Void) Sel.getFunction("keyboardFocusIndicatorColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>alphaComponent</i>.
   *
   * @return float
   */
  public SingleFloat alphaComponent() {
    // Alpha is readable in every color space, unlike the other component accessors.
    return (SingleFloat) Sel.getFunction("alphaComponent").invoke(this, SingleFloat.class);
  }

  /**
   * Selector: <i>disabledControlTextColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_disabledControlTextColor() {
    return (Pointer.Void) Sel.getFunction("disabledControlTextColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>setStroke</i>.
   */
  public void setStroke() {
    // Changes only the stroke color of the current graphics context. Fill is left as it was.
    Sel.getFunction("setStroke").invoke(this);
  }

  /**
   * Selector: <i>blackColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_blackColor() {
    return (Pointer.Void) Sel.getFunction("blackColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>gridColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_gridColor() {
    return (Pointer.Void) Sel.getFunction("gridColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>colorWithCatalogName:colorName:</i>.
   *
   * @param listName  A NSString *.
   * @param colorName A NSString *.
   * @return NSColor *
   */
  public static Pointer.Void static_colorWithCatalogName_colorName(String listName,
    String colorName)
  {
    // Both Java strings become new NSString objects for the call. Cocoa returns nil when the
    // catalog or color name is not found.
    return (Pointer.Void) Sel.getFunction("colorWithCatalogName:colorName:").invoke(CLASSID, Pointer.Void.class,
      new Object[]{new NSString(listName), new NSString(colorName)});
  }

  /**
   * Selector: <i>darkGrayColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_darkGrayColor() {
    return (Pointer.Void) Sel.getFunction("darkGrayColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>colorWithDeviceCyan:magenta:yellow:black:alpha:</i>.
   *
   * @param cyan    A float.
   * @param magenta A float.
   * @param yellow  A float.
   * @param black   A float.
   * @param alpha   A float.
   * @return NSColor *
   */
  public static Pointer.Void static_colorWithDeviceCyan_magenta_yellow_black_alpha(
    SingleFloat cyan, SingleFloat magenta, SingleFloat yellow,
    SingleFloat black, SingleFloat alpha)
  {
    // All five components run from 0.0 to 1.0 in a device CMYK space.
    return (Pointer.Void) Sel.getFunction("colorWithDeviceCyan:magenta:yellow:black:alpha:")
      .invoke(CLASSID, Pointer.Void.class, new Object[]{cyan, magenta,
      yellow, black, alpha});
  }

  /**
   * Selector: <i>selectedKnobColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_selectedKnobColor() {
    return (Pointer.Void) Sel.getFunction("selectedKnobColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>ignoresAlpha</i>.
   *
   * @return bool
   */
  public static Bool static_ignoresAlpha() {
    // Reads the class-wide flag set by static_setIgnoresAlpha, not a property of any one color.
    return (Bool) Sel.getFunction("ignoresAlpha").invoke(CLASSID, Bool.class);
  }

  /**
   * Selector: <i>localizedCatalogNameComponent</i>.
   *
   * @return NSString *
   */
  public Pointer.Void localizedCatalogNameComponent() {
    // Valid only for catalog colors. Returns a raw NSString pointer.
    return (Pointer.Void) Sel.getFunction("localizedCatalogNameComponent").invoke(this, Pointer.Void.class);
  }

  /**
   * Selector: <i>magentaComponent</i>.
   *
   * @return float
   */
  public SingleFloat magentaComponent() {
    return (SingleFloat) Sel.getFunction("magentaComponent").invoke(this, SingleFloat.class);
  }

  /**
   * Selector: <i>controlDarkShadowColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_controlDarkShadowColor() {
    return (Pointer.Void) Sel.getFunction("controlDarkShadowColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>blueColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_blueColor() {
    return (Pointer.Void) Sel.getFunction("blueColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>selectedTextBackgroundColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_selectedTextBackgroundColor() {
    return (Pointer.Void) Sel.getFunction("selectedTextBackgroundColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>blackComponent</i>.
   *
   * @return float
   */
  public SingleFloat blackComponent() {
    return (SingleFloat) Sel.getFunction("blackComponent").invoke(this, SingleFloat.class);
  }

  /**
   * Selector: <i>windowFrameTextColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_windowFrameTextColor() {
    return (Pointer.Void) Sel.getFunction("windowFrameTextColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>shadowWithLevel:</i>.
   *
   * @param shadowLevel A float.
   * @return NSColor *
   */
  public Pointer.Void shadowWithLevel(SingleFloat shadowLevel) {
    // The level runs from 0.0 to 1.0 and gives the fraction of the way toward the shadow color, so
    // 0.3 moves the color 30% of the way. A nil result comes back as a null pointer.
    return (Pointer.Void) Sel.getFunction("shadowWithLevel:").invoke(this, Pointer.Void.class, new Object[]{shadowLevel});
  }

  /**
   * Selector: <i>colorWithDeviceWhite:alpha:</i>.
   *
   * @param white A float.
   * @param alpha A float.
   * @return NSColor *
   */
  public static Pointer.Void static_colorWithDeviceWhite_alpha(SingleFloat white,
    SingleFloat alpha)
  {
    // White and alpha run from 0.0 to 1.0 in a device-dependent grayscale space.
    return (Pointer.Void) Sel.getFunction("colorWithDeviceWhite:alpha:")
      .invoke(CLASSID, Pointer.Void.class, new Object[]{white, alpha});
  }

  /**
   * Selector: <i>magentaColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_magentaColor() {
    return (Pointer.Void) Sel.getFunction("magentaColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>colorWithCalibratedHue:saturation:brightness:alpha:</i>.
   *
   * @param hue        A float.
   * @param saturation A float.
   * @param brightness A float.
   * @param alpha      A float.
   * @return NSColor *
   */
  public static Pointer.Void static_colorWithCalibratedHue_saturation_brightness_alpha(
    SingleFloat hue, SingleFloat saturation, SingleFloat brightness,
    SingleFloat alpha)
  {
    // Same ranges as the device variant: hue 0.5 means 180 degrees. Components are in a
    // calibrated, device-independent color space.
    return (Pointer.Void) Sel.getFunction("colorWithCalibratedHue:saturation:brightness:alpha:")
      .invoke(CLASSID, Pointer.Void.class, new Object[]{hue, saturation,
      brightness, alpha});
  }

  /**
   * Selector: <i>colorUsingColorSpaceName:device:</i>.
   *
   * @param colorSpace        A NSString *.
   * @param deviceDescription A NSDictionary *.
   * @return NSColor *
   */
  public Pointer.Void colorUsingColorSpaceName_device(String colorSpace,
    NSDictionary deviceDescription)
  {
    // Converts for the device described by the dictionary. As with the single-argument form, a nil
    // result means the conversion was not possible.
    return (Pointer.Void) Sel.getFunction("colorUsingColorSpaceName:device:").invoke(this, Pointer.Void.class,
      new Object[]{new NSString(colorSpace), deviceDescription});
  }

  /**
   * Selector: <i>shadowColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_shadowColor() {
    return (Pointer.Void) Sel.getFunction("shadowColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>greenColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_greenColor() {
    return (Pointer.Void) Sel.getFunction("greenColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>colorWithCalibratedRed:green:blue:alpha:</i>.
   *
   * @param red   A float.
   * @param green A float.
   * @param blue  A float.
   * @param alpha A float.
   * @return NSColor *
   */
  public static Pointer.Void static_colorWithCalibratedRed_green_blue_alpha(
    SingleFloat red, SingleFloat green, SingleFloat blue, SingleFloat alpha)
  {
    // Components run from 0.0 to 1.0 in a calibrated RGB space. For example, (1, 0.5, 0, 1) is
    // opaque orange.
    return (Pointer.Void) Sel.getFunction("colorWithCalibratedRed:green:blue:alpha:")
      .invoke(CLASSID, Pointer.Void.class, new Object[]{red, green, blue,
      alpha});
  }

  /**
   * Selector: <i>yellowColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_yellowColor() {
    return (Pointer.Void) Sel.getFunction("yellowColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>highlightColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_highlightColor() {
    return (Pointer.Void) Sel.getFunction("highlightColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>grayColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_grayColor() {
    return (Pointer.Void) Sel.getFunction("grayColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>set</i>.
   */
  public void set() {
    // Sets both the fill and stroke color of the current graphics context. It has effect only
    // while a drawing context is current.
    Sel.getFunction("set").invoke(this);
  }

  /**
   * Selector: <i>controlShadowColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_controlShadowColor() {
    return (Pointer.Void) Sel.getFunction("controlShadowColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>brightnessComponent</i>.
   *
   * @return float
   */
  public SingleFloat brightnessComponent() {
    return (SingleFloat) Sel.getFunction("brightnessComponent").invoke(this, SingleFloat.class);
  }

  /**
   * Selector: <i>controlLightHighlightColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_controlLightHighlightColor() {
    return (Pointer.Void) Sel.getFunction("controlLightHighlightColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>selectedMenuItemTextColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_selectedMenuItemTextColor() {
    return (Pointer.Void) Sel.getFunction("selectedMenuItemTextColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>setFill</i>.
   */
  public void setFill() {
    // Changes only the fill color of the current graphics context. Stroke is left as it was.
    Sel.getFunction("setFill").invoke(this);
  }

  /**
   * Selector: <i>controlColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_controlColor() {
    return (Pointer.Void) Sel.getFunction("controlColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>lightGrayColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_lightGrayColor() {
    return (Pointer.Void) Sel.getFunction("lightGrayColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>selectedMenuItemColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_selectedMenuItemColor() {
    return (Pointer.Void) Sel.getFunction("selectedMenuItemColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>getWhite:alpha:</i>.
   *
   * @param white A float.
   * @param alpha A float.
   */
  public void getWhite_alpha(SingleFloat white, SingleFloat alpha) {
    // Fills white and alpha in place through the wrapped pointers. The receiver must be in a
    // grayscale color space, or Cocoa raises an exception.
    Sel.getFunction("getWhite:alpha:").invoke(this, new Object[]{new Pointer(white), new Pointer(alpha)});
  }

  /**
   * Selector: <i>brownColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_brownColor() {
    return (Pointer.Void) Sel.getFunction("brownColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>controlAlternatingRowBackgroundColors</i>.
   *
   * @return NSArray *
   */
  public static Pointer.Void static_controlAlternatingRowBackgroundColors() {
    // Returns an NSArray pointer, not a color, so it must not be wrapped as NSColor.
    return (Pointer.Void) Sel.getFunction("controlAlternatingRowBackgroundColors")
      .invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>controlBackgroundColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_controlBackgroundColor() {
    return (Pointer.Void) Sel.getFunction("controlBackgroundColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>whiteColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_whiteColor() {
    return (Pointer.Void) Sel.getFunction("whiteColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>whiteComponent</i>.
   *
   * @return float
   */
  public SingleFloat whiteComponent() {
    // The white component requires a grayscale color space.
    return (SingleFloat) Sel.getFunction("whiteComponent").invoke(this, SingleFloat.class);
  }

  /**
   * Selector: <i>patternImage</i>.
   *
   * @return NSImage *
   */
  public Pointer.Void patternImage() {
    // Only pattern colors have an image. Cocoa raises an exception for other colors.
    return (Pointer.Void) Sel.getFunction("patternImage").invoke(this, Pointer.Void.class);
  }

  /**
   * Selector: <i>controlHighlightColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_controlHighlightColor() {
    return (Pointer.Void) Sel.getFunction("controlHighlightColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>greenComponent</i>.
   *
   * @return float
   */
  public SingleFloat greenComponent() {
    return (SingleFloat) Sel.getFunction("greenComponent").invoke(this, SingleFloat.class);
  }

  /**
   * Selector: <i>textBackgroundColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_textBackgroundColor() {
    return (Pointer.Void) Sel.getFunction("textBackgroundColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>colorWithPatternImage:</i>.
   *
   * @param image A NSImage *.
   * @return NSColor *
   */
  public static Pointer.Void static_colorWithPatternImage(NSImage image) {
    // The image is passed as its wrapper object. The resulting color tiles that image when used as
    // a fill.
    return (Pointer.Void) Sel.getFunction("colorWithPatternImage:")
      .invoke(CLASSID, Pointer.Void.class, new Object[]{image});
  }

  /**
   * Selector: <i>secondarySelectedControlColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_secondarySelectedControlColor() {
    return (Pointer.Void) Sel.getFunction("secondarySelectedControlColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>textColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_textColor() {
    return (Pointer.Void) Sel.getFunction("textColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>colorWithDeviceRed:green:blue:alpha:</i>.
   *
   * @param red   A float.
   * @param green A float.
   * @param blue  A float.
   * @param alpha A float.
   * @return NSColor *
   */
  public static Pointer.Void static_colorWithDeviceRed_green_blue_alpha(SingleFloat red,
    SingleFloat green, SingleFloat blue, SingleFloat alpha)
  {
    // Components run from 0.0 to 1.0 in a device-dependent RGB space.
    return (Pointer.Void) Sel.getFunction("colorWithDeviceRed:green:blue:alpha:")
      .invoke(CLASSID, Pointer.Void.class, new Object[]{red, green, blue,
      alpha});
  }

  /**
   * Selector: <i>drawSwatchInRect:</i>.
   *
   * @param rect A NSRect.
   */
  public void drawSwatchInRect(NSRect rect) {
    // The rect is passed by value and the swatch is drawn into the current graphics context, so a
    // context must be current.
    Sel.getFunction("drawSwatchInRect:").invoke(this, new Object[]{rect});
  }

  /**
   * Selector: <i>orangeColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_orangeColor() {
    return (Pointer.Void) Sel.getFunction("orangeColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>purpleColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_purpleColor() {
    return (Pointer.Void) Sel.getFunction("purpleColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>colorNameComponent</i>.
   *
   * @return NSString *
   */
  public Pointer.Void colorNameComponent() {
    // Valid only for catalog colors. Returns a raw NSString pointer.
    return (Pointer.Void) Sel.getFunction("colorNameComponent").invoke(this, Pointer.Void.class);
  }

  /**
   * Selector: <i>windowBackgroundColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_windowBackgroundColor() {
    return (Pointer.Void) Sel.getFunction("windowBackgroundColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>alternateSelectedControlTextColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_alternateSelectedControlTextColor() {
    return (Pointer.Void) Sel.getFunction("alternateSelectedControlTextColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>redComponent</i>.
   *
   * @return float
   */
  public SingleFloat redComponent() {
    // The red, green and blue components require an RGB color space.
    return (SingleFloat) Sel.getFunction("redComponent").invoke(this, SingleFloat.class);
  }

  /**
   * Selector: <i>getCyan:magenta:yellow:black:alpha:</i>.
   *
   * @param cyan    A float.
   * @param magenta A float.
   * @param yellow  A float.
   * @param black   A float.
   * @param alpha   A float.
   */
  public void getCyan_magenta_yellow_black_alpha(SingleFloat cyan,
    SingleFloat magenta, SingleFloat yellow, SingleFloat black,
    SingleFloat alpha)
  {
    // Fills five SingleFloat outputs in place through the wrapped pointers. The receiver must be
    // in a CMYK color space, or Cocoa raises an exception.
    Sel.getFunction("getCyan:magenta:yellow:black:alpha:")
      .invoke(this, new Object[]{new Pointer(cyan), new Pointer(magenta), new Pointer(yellow),
      new Pointer(black), new Pointer(alpha)});
  }

  /**
   * Selector: <i>selectedTextColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_selectedTextColor() {
    return (Pointer.Void) Sel.getFunction("selectedTextColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>hueComponent</i>.
   *
   * @return float
   */
  public SingleFloat hueComponent() {
    return (SingleFloat) Sel.getFunction("hueComponent").invoke(this, SingleFloat.class);
  }

  /**
   * Selector: <i>clearColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_clearColor() {
    return (Pointer.Void) Sel.getFunction("clearColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>selectedControlColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_selectedControlColor() {
    return (Pointer.Void) Sel.getFunction("selectedControlColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>alternateSelectedControlColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_alternateSelectedControlColor() {
    return (Pointer.Void) Sel.getFunction("alternateSelectedControlColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>redColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_redColor() {
    return (Pointer.Void) Sel.getFunction("redColor").invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * Selector: <i>colorSpaceName</i>.
   *
   * @return NSString *
   */
  public Pointer.Void colorSpaceName() {
    // Returns a raw NSString pointer naming the receiver's color space. This is the value to check
    // before calling a component accessor.
    return (Pointer.Void) Sel.getFunction("colorSpaceName").invoke(this, Pointer.Void.class);
  }

  /**
   * Selector: <i>highlightWithLevel:</i>.
   *
   * @param highlightLevel A float.
   * @return NSColor *
   */
  public Pointer.Void highlightWithLevel(SingleFloat highlightLevel) {
    // The level runs from 0.0 to 1.0 and gives the fraction of the way toward the highlight color.
    // A nil result comes back as a null pointer.
    return (Pointer.Void) Sel.getFunction("highlightWithLevel:").invoke(this, Pointer.Void.class, new Object[]{highlightLevel});
  }

  /**
   * Selector: <i>blendedColorWithFraction:ofColor:</i>.
   *
   * @param fraction A float.
   * @param aColor   A NSColor *.
   * @return NSColor *
   */
  public Pointer.Void blendedColorWithFraction_ofColor(SingleFloat fraction,
    NSColor aColor)
  {
    // A fraction of 0.0 yields the receiver and 1.0 yields aColor. For example, black blended with
    // white at 0.25 gives red, green and blue of 0.25 each. Cocoa returns nil when the two colors
    // cannot be brought into a common color space, and that nil arrives as a null pointer.
    return (Pointer.Void) Sel.getFunction("blendedColorWithFraction:ofColor:")
      .invoke(this, Pointer.Void.class, new Object[]{fraction, aColor});
  }

  /**
   * Selector: <i>yellowComponent</i>.
   *
   * @return float
   */
  public SingleFloat yellowComponent() {
    return (SingleFloat) Sel.getFunction("yellowComponent").invoke(this, SingleFloat.class);
  }

  /**
   * Selector: <i>colorUsingColorSpaceName:</i>.
   *
   * @param colorSpace A NSString *.
   * @return NSColor *
   */
  public Pointer.Void colorUsingColorSpaceName(String colorSpace) {
    // The Java string becomes a new NSString on every call. Cocoa returns nil when the receiver
    // cannot be converted to that color space, so check for a null pointer before wrapping the
    // result.
    return (Pointer.Void) Sel.getFunction("colorUsingColorSpaceName:").invoke(this, Pointer.Void.class,
      new Object[]{new NSString(colorSpace)});
  }

  /**
   * Selector: <i>selectedControlTextColor</i>.
   *
   * @return NSColor *
   */
  public static Pointer.Void static_selectedControlTextColor() {
    return (Pointer.Void) Sel.getFunction("selectedControlTextColor").invoke(CLASSID, Pointer.Void.class);
  }

}
