/*
 * Exposes the Cocoa NSView class to Java by turning each public method into an Objective-C message
 * send. Each method looks up a CFunction for its selector string through Sel.getFunction and calls
 * invoke, passing this object (or CLASSID for the two static methods), an optional expected return
 * class and an argument array in selector order. Java booleans become Bool and Java Strings become
 * NSString before the call, while NSRect, NSPoint and NSSize structs are passed as they are.
 * Results are cast back to the requested wrapper type; object results are mostly raw Pointer.Void,
 * and only window() builds a Java wrapper (NSWindow) around its result.
 */
package com.teamdev.jxbrowser.webkit.cocoa.nsview;

import com.jniwrapper.Bool;
import com.jniwrapper.Int;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.SingleFloat;
import com.jniwrapper.UInt;
import com.teamdev.jxbrowser.webkit.cocoa.CClass;
import com.teamdev.jxbrowser.webkit.cocoa.CFunction;
import com.teamdev.jxbrowser.webkit.cocoa.Id;
import com.teamdev.jxbrowser.webkit.cocoa.Sel;
import com.teamdev.jxbrowser.webkit.cocoa.nsarray.NSArray;
import com.teamdev.jxbrowser.webkit.cocoa.nsevent.NSEvent;
import com.teamdev.jxbrowser.webkit.cocoa.nsgeometry.NSPoint;
import com.teamdev.jxbrowser.webkit.cocoa.nsgeometry.NSRect;
import com.teamdev.jxbrowser.webkit.cocoa.nsgeometry.NSSize;
import com.teamdev.jxbrowser.webkit.cocoa.nsresponder.NSResponder;
import com.teamdev.jxbrowser.webkit.cocoa.nsstring.NSString;
import com.teamdev.jxbrowser.webkit.cocoa.nswindow.NSWindow;

public class NSView extends NSResponder {
  /**
   * Receiver for class-level messages: static_defaultMenu and static_focusView send to this class
   * object instead of to an instance.
   */
  public final static CClass CLASSID = new CClass("NSView");

  /**
   * Leaves all setup to the implicit NSResponder no-argument constructor.
   */
  public NSView() {
  }

  /**
   * Forwards the allocate flag unchanged to NSResponder, which decides what that flag does.
   */
  public NSView(boolean allocate) {
    super(allocate);
  }

  /**
   * Builds the wrapper around an existing native pointer, forwarded unchanged to NSResponder. The
   * raw Pointer.Void results of getters such as superview() can be turned into NSView objects this
   * way.
   */
  public NSView(Pointer.Void id) {
    super(id);
  }

  /**
   * Forwards the name and argument array to NSResponder unchanged.
   */
  public NSView(String name, Parameter[] args) {
    super(name, args);
  }

  // NSView's own instance fields come first, followed by those of subclasses.
  @Override
  protected void init(Parameter[] args) {
    // The position of each entry is the position of a field, so inserting, removing or reordering
    // an entry moves every later field, including those a subclass appends through args.
    Parameter[] parameters = {new NSRect(),
            new NSRect(),
            new Id(),
            new Id(),
            new Pointer.Void(),
            new Int(),
            new Id(),
            new Id(),
            new Id(),
            new Pointer(new _NSViewAuxiliary()),
            new _VFlags(),
            new __VFlags2Structure()};
    // The combined length is the sum of both lengths, so args must not be null. With three
    // subclass entries the array has 15 slots: NSView's twelve fill indices 0 to 11 and the
    // subclass entries fill 12 to 14.
    Parameter[] parameters_all = new Parameter[parameters.length + args.length];
    System.arraycopy(parameters, 0, parameters_all, 0, parameters.length);
    System.arraycopy(args, 0, parameters_all, parameters.length, args.length);
    // NSResponder receives NSView's fields followed by the subclass fields, in that order.
    super.init(parameters_all);
  }

  /**
   * Void methods call invoke without a return class. The angle arrives already wrapped as a
   * SingleFloat, so it goes into the argument array unchanged.
   */
  public void rotateByAngle(SingleFloat param_0) {
    final CFunction func = Sel.getFunction("rotateByAngle:");
    func.invoke(this, new Object[] {param_0});
  }

  /**
   * Getters pass the expected return class to invoke and cast the result to it. If invoke produced
   * any other type, the cast would throw ClassCastException at runtime.
   */
  public UInt autoresizingMask() {
    final CFunction func = Sel.getFunction("autoresizingMask");
    return (UInt)func.invoke(this, UInt.class);
  }

  /**
   * Messages with neither arguments nor a result use the shortest invoke form: receiver only.
   */
  public void removeFromSuperview() {
    final CFunction func = Sel.getFunction("removeFromSuperview");
    func.invoke(this);
  }

  public void setBounds(NSRect param_0) {
    final CFunction func = Sel.getFunction("setBounds:");
    func.invoke(this, new Object[] {param_0});
  }

  /**
   * Arguments follow the colons of the selector. The path String becomes a new NSString and the
   * slide-back flag becomes a Bool, while the rect and the event are passed through as given.
   */
  public Bool dragFile_fromRect_slideBack_event(String param_0, NSRect param_1, boolean param_2, NSEvent param_3) {
    final CFunction func = Sel.getFunction("dragFile:fromRect:slideBack:event:");
    return (Bool)func.invoke(this, Bool.class, new Object[] {new NSString(param_0), param_1, new Bool(param_2), param_3});
  }

  /**
   * The boolean is wrapped explicitly as Bool. Otherwise the Object array would autobox it to
   * java.lang.Boolean.
   */
  public void setNeedsDisplay(boolean param_0) {
    final CFunction func = Sel.getFunction("setNeedsDisplay:");
    func.invoke(this, new Object[] {new Bool(param_0)});
  }

  public void resizeSubviewsWithOldSize(NSSize param_0) {
    final CFunction func = Sel.getFunction("resizeSubviewsWithOldSize:");
    func.invoke(this, new Object[] {param_0});
  }

  /**
   * Returns the raw pointer without wrapping it. A caller who needs an NSView builds one with the
   * Pointer.Void constructor.
   */
  public Pointer.Void previousKeyView() {
    final CFunction func = Sel.getFunction("previousKeyView");
    return (Pointer.Void)func.invoke(this, Pointer.Void.class);
  }

  /**
   * The struct goes in and comes back as an NSRect. The result is whatever invoke builds for
   * NSRect.class, cast without further checks.
   */
  public NSRect centerScanRect(NSRect param_0) {
    final CFunction func = Sel.getFunction("centerScanRect:");
    return (NSRect)func.invoke(this, NSRect.class, new Object[] {param_0});
  }

  public Bool needsPanelToBecomeKey() {
    final CFunction func = Sel.getFunction("needsPanelToBecomeKey");
    return (Bool)func.invoke(this, Bool.class);
  }

  /**
   * The view being replaced comes first and its replacement second, matching the order in
   * replaceSubview:with:.
   */
  public void replaceSubview_with(NSView param_0, NSView param_1) {
    final CFunction func = Sel.getFunction("replaceSubview:with:");
    func.invoke(this, new Object[] {param_0, param_1});
  }

  public void setHidden(boolean param_0) {
    final CFunction func = Sel.getFunction("setHidden:");
    func.invoke(this, new Object[] {new Bool(param_0)});
  }

  public Bool shouldDrawColor() {
    final CFunction func = Sel.getFunction("shouldDrawColor");
    return (Bool)func.invoke(this, Bool.class);
  }

  public Pointer.Void enclosingScrollView() {
    final CFunction func = Sel.getFunction("enclosingScrollView");
    return (Pointer.Void)func.invoke(this, Pointer.Void.class);
  }

  /**
   * Converts a point from param_1's coordinate system into this view's. The convertPoint_toView
   * variant further down converts in the other direction.
   */
  public NSPoint convertPoint_fromView(NSPoint param_0, NSView param_1) {
    final CFunction func = Sel.getFunction("convertPoint:fromView:");
    return (NSPoint)func.invoke(this, NSPoint.class, new Object[] {param_0, param_1});
  }

  /**
   * Five arguments in selector order. Only the slideBack flag needs wrapping; the types array,
   * rect, source Id and event are passed as given.
   */
  public Bool dragPromisedFilesOfTypes_fromRect_source_slideBack_event(NSArray param_0, NSRect param_1, Id param_2, boolean param_3, NSEvent param_4) {
    final CFunction func = Sel.getFunction("dragPromisedFilesOfTypes:fromRect:source:slideBack:event:");
    return (Bool)func.invoke(this, Bool.class, new Object[] {param_0, param_1, param_2, new Bool(param_3), param_4});
  }

  /**
   * Marks just the given rect for redrawing, where setNeedsDisplay(true) marks the whole view.
   */
  public void setNeedsDisplayInRect(NSRect param_0) {
    final CFunction func = Sel.getFunction("setNeedsDisplayInRect:");
    func.invoke(this, new Object[] {param_0});
  }

  public void discardCursorRects() {
    final CFunction func = Sel.getFunction("discardCursorRects");
    func.invoke(this);
  }

  public void setFrameRotation(SingleFloat param_0) {
    final CFunction func = Sel.getFunction("setFrameRotation:");
    func.invoke(this, new Object[] {param_0});
  }

  public Pointer.Void nextValidKeyView() {
    final CFunction func = Sel.getFunction("nextValidKeyView");
    return (Pointer.Void)func.invoke(this, Pointer.Void.class);
  }

  public void beginPageInRect_atPlacement(NSRect param_0, NSPoint param_1) {
    final CFunction func = Sel.getFunction("beginPageInRect:atPlacement:");
    func.invoke(this, new Object[] {param_0, param_1});
  }

  /**
   * Replaces the whole frame rect. setFrameOrigin and setFrameSize change only its origin or its
   * size.
   */
  public void setFrame(NSRect param_0) {
    final CFunction func = Sel.getFunction("setFrame:");
    func.invoke(this, new Object[] {param_0});
  }

  public NSRect adjustScroll(NSRect param_0) {
    final CFunction func = Sel.getFunction("adjustScroll:");
    return (NSRect)func.invoke(this, NSRect.class, new Object[] {param_0});
  }

  /**
   * A new NSString is created from the Java String on every call.
   */
  public void setToolTip(String param_0) {
    final CFunction func = Sel.getFunction("setToolTip:");
    func.invoke(this, new Object[] {new NSString(param_0)});
  }

  public void removeAllToolTips() {
    final CFunction func = Sel.getFunction("removeAllToolTips");
    func.invoke(this);
  }

  /**
   * Takes an NSArray of type identifiers. unregisterDraggedTypes undoes this registration.
   */
  public void registerForDraggedTypes(NSArray param_0) {
    final CFunction func = Sel.getFunction("registerForDraggedTypes:");
    func.invoke(this, new Object[] {param_0});
  }

  public NSPoint locationOfPrintRect(NSRect param_0) {
    final CFunction func = Sel.getFunction("locationOfPrintRect:");
    return (NSPoint)func.invoke(this, NSPoint.class, new Object[] {param_0});
  }

  /**
   * Returns the raw superview pointer rather than an NSView.
   */
  public Pointer.Void superview() {
    final CFunction func = Sel.getFunction("superview");
    return (Pointer.Void)func.invoke(this, Pointer.Void.class);
  }

  public NSSize convertSize_fromView(NSSize param_0, NSView param_1) {
    final CFunction func = Sel.getFunction("convertSize:fromView:");
    return (NSSize)func.invoke(this, NSSize.class, new Object[] {param_0, param_1});
  }

  /**
   * Same pattern as convertPoint_fromView, applied to a whole rect.
   */
  public NSRect convertRect_fromView(NSRect param_0, NSView param_1) {
    final CFunction func = Sel.getFunction("convertRect:fromView:");
    return (NSRect)func.invoke(this, NSRect.class, new Object[] {param_0, param_1});
  }

  public void resizeWithOldSuperviewSize(NSSize param_0) {
    final CFunction func = Sel.getFunction("resizeWithOldSuperviewSize:");
    func.invoke(this, new Object[] {param_0});
  }

  /**
   * Expects the tag that addTrackingRect_owner_userData_assumeInside returned, so those two calls
   * work as a pair.
   */
  public void removeTrackingRect(NSTrackingRectTag param_0) {
    final CFunction func = Sel.getFunction("removeTrackingRect:");
    func.invoke(this, new Object[] {param_0});
  }

  public Pointer.Void menuForEvent(NSEvent param_0) {
    final CFunction func = Sel.getFunction("menuForEvent:");
    return (Pointer.Void)func.invoke(this, Pointer.Void.class, new Object[] {param_0});
  }

  public void viewDidMoveToWindow() {
    final CFunction func = Sel.getFunction("viewDidMoveToWindow");
    func.invoke(this);
  }

  public Bool isDescendantOf(NSView param_0) {
    final CFunction func = Sel.getFunction("isDescendantOf:");
    return (Bool)func.invoke(this, Bool.class, new Object[] {param_0});
  }

  /**
   * In Cocoa each lockFocus must be balanced by unlockFocus on the same view. lockFocusIfCanDraw
   * is the variant that reports through its Bool whether focus was actually taken.
   */
  public void lockFocus() {
    final CFunction func = Sel.getFunction("lockFocus");
    func.invoke(this);
  }

  /**
   * The result is cast to Id, not NSView, so the caller gets no NSView wrapper back.
   */
  public Id initWithFrame(NSRect param_0) {
    final CFunction func = Sel.getFunction("initWithFrame:");
    return (Id)func.invoke(this, Id.class, new Object[] {param_0});
  }

  /**
   * Runs the displayIfNeeded pass without the opaque-ancestor search that plain display performs.
   */
  public void displayIfNeededIgnoringOpacity() {
    final CFunction func = Sel.getFunction("displayIfNeededIgnoringOpacity");
    func.invoke(this);
  }

  public void displayRectIgnoringOpacity(NSRect param_0) {
    final CFunction func = Sel.getFunction("displayRectIgnoringOpacity:");
    func.invoke(this, new Object[] {param_0});
  }

  public void setKeyboardFocusRingNeedsDisplayInRect(NSRect param_0) {
    final CFunction func = Sel.getFunction("setKeyboardFocusRingNeedsDisplayInRect:");
    func.invoke(this, new Object[] {param_0});
  }

  public Bool isRotatedOrScaledFromBase() {
    final CFunction func = Sel.getFunction("isRotatedOrScaledFromBase");
    return (Bool)func.invoke(this, Bool.class);
  }

  public void allocateGState() {
    final CFunction func = Sel.getFunction("allocateGState");
    func.invoke(this);
  }

  /**
   * Matches against the same Int tag values that tag() returns.
   */
  public Id viewWithTag(Int param_0) {
    final CFunction func = Sel.getFunction("viewWithTag:");
    return (Id)func.invoke(this, Id.class, new Object[] {param_0});
  }

  /**
   * Reported as a Bool. The coordinate conversions above depend on this view's orientation.
   */
  public Bool isFlipped() {
    final CFunction func = Sel.getFunction("isFlipped");
    return (Bool)func.invoke(this, Bool.class);
  }

  public void drawPageBorderWithSize(NSSize param_0) {
    final CFunction func = Sel.getFunction("drawPageBorderWithSize:");
    func.invoke(this, new Object[] {param_0});
  }

  public void unlockFocus() {
    final CFunction func = Sel.getFunction("unlockFocus");
    func.invoke(this);
  }

  public void displayIfNeededInRectIgnoringOpacity(NSRect param_0) {
    final CFunction func = Sel.getFunction("displayIfNeededInRectIgnoringOpacity:");
    func.invoke(this, new Object[] {param_0});
  }

  /**
   * Redraws only the areas marked through setNeedsDisplay or setNeedsDisplayInRect. The display
   * method below redraws unconditionally.
   */
  public void displayIfNeeded() {
    final CFunction func = Sel.getFunction("displayIfNeeded");
    func.invoke(this);
  }

  public void displayIfNeededInRect(NSRect param_0) {
    final CFunction func = Sel.getFunction("displayIfNeededInRect:");
    func.invoke(this, new Object[] {param_0});
  }

  /**
   * The flag becomes a Bool. postsFrameChangedNotifications reads it back.
   */
  public void setPostsFrameChangedNotifications(boolean param_0) {
    final CFunction func = Sel.getFunction("setPostsFrameChangedNotifications:");
    func.invoke(this, new Object[] {new Bool(param_0)});
  }

  /**
   * The rect and the offset size go through unchanged, in selector order.
   */
  public void scrollRect_by(NSRect param_0, NSSize param_1) {
    final CFunction func = Sel.getFunction("scrollRect:by:");
    func.invoke(this, new Object[] {param_0, param_1});
  }

  public Bool autoscroll(NSEvent param_0) {
    final CFunction func = Sel.getFunction("autoscroll:");
    return (Bool)func.invoke(this, Bool.class, new Object[] {param_0});
  }

  /**
   * Expects a tag from addToolTipRect_owner_userData. removeAllToolTips clears every tooltip
   * without needing tags.
   */
  public void removeToolTip(NSToolTipTag param_0) {
    final CFunction func = Sel.getFunction("removeToolTip:");
    func.invoke(this, new Object[] {param_0});
  }

  public Bool isRotatedFromBase() {
    final CFunction func = Sel.getFunction("isRotatedFromBase");
    return (Bool)func.invoke(this, Bool.class);
  }

  public void viewWillMoveToSuperview(NSView param_0) {
    final CFunction func = Sel.getFunction("viewWillMoveToSuperview:");
    func.invoke(this, new Object[] {param_0});
  }

  public void viewDidEndLiveResize() {
    final CFunction func = Sel.getFunction("viewDidEndLiveResize");
    func.invoke(this);
  }

  public void translateOriginToPoint(NSPoint param_0) {
    final CFunction func = Sel.getFunction("translateOriginToPoint:");
    func.invoke(this, new Object[] {param_0});
  }

  public void beginDocument() {
    final CFunction func = Sel.getFunction("beginDocument");
    func.invoke(this);
  }

  /**
   * Returns a Bool reporting whether any scrolling happened.
   */
  public Bool scrollRectToVisible(NSRect param_0) {
    final CFunction func = Sel.getFunction("scrollRectToVisible:");
    return (Bool)func.invoke(this, Bool.class, new Object[] {param_0});
  }

  public void scaleUnitSquareToSize(NSSize param_0) {
    final CFunction func = Sel.getFunction("scaleUnitSquareToSize:");
    func.invoke(this, new Object[] {param_0});
  }

  public NSRect convertRect_toView(NSRect param_0, NSView param_1) {
    final CFunction func = Sel.getFunction("convertRect:toView:");
    return (NSRect)func.invoke(this, NSRect.class, new Object[] {param_0, param_1});
  }

  public Bool mouseDownCanMoveWindow() {
    final CFunction func = Sel.getFunction("mouseDownCanMoveWindow");
    return (Bool)func.invoke(this, Bool.class);
  }

  public Bool acceptsFirstMouse(NSEvent param_0) {
    final CFunction func = Sel.getFunction("acceptsFirstMouse:");
    return (Bool)func.invoke(this, Bool.class, new Object[] {param_0});
  }

  public Pointer.Void nextKeyView() {
    final CFunction func = Sel.getFunction("nextKeyView");
    return (Pointer.Void)func.invoke(this, Pointer.Void.class);
  }

  /**
   * setBoundsSize, setBoundsOrigin and setBounds all pass their structs to the native side
   * unchanged.
   */
  public void setBoundsSize(NSSize param_0) {
    final CFunction func = Sel.getFunction("setBoundsSize:");
    func.invoke(this, new Object[] {param_0});
  }

  /**
   * Only the first value is wrapped in a Pointer, so the native call receives its address and any
   * adjusted value lands in that SingleFloat. The left, right and limit values are passed by
   * value.
   */
  public void adjustPageWidthNew_left_right_limit(SingleFloat param_0, SingleFloat param_1, SingleFloat param_2, SingleFloat param_3) {
    final CFunction func = Sel.getFunction("adjustPageWidthNew:left:right:limit:");
    func.invoke(this, new Object[] {new Pointer(param_0), param_1, param_2, param_3});
  }

  public SingleFloat heightAdjustLimit() {
    final CFunction func = Sel.getFunction("heightAdjustLimit");
    return (SingleFloat)func.invoke(this, SingleFloat.class);
  }

  public SingleFloat boundsRotation() {
    final CFunction func = Sel.getFunction("boundsRotation");
    return (SingleFloat)func.invoke(this, SingleFloat.class);
  }

  public Pointer.Void dataWithPDFInsideRect(NSRect param_0) {
    final CFunction func = Sel.getFunction("dataWithPDFInsideRect:");
    return (Pointer.Void)func.invoke(this, Pointer.Void.class, new Object[] {param_0});
  }

  public Pointer.Void printJobTitle() {
    final CFunction func = Sel.getFunction("printJobTitle");
    return (Pointer.Void)func.invoke(this, Pointer.Void.class);
  }

  public void scrollPoint(NSPoint param_0) {
    final CFunction func = Sel.getFunction("scrollPoint:");
    func.invoke(this, new Object[] {param_0});
  }

  /**
   * Returns this view's tag as an Int, the same value viewWithTag matches against.
   */
  public Int tag() {
    final CFunction func = Sel.getFunction("tag");
    return (Int)func.invoke(this, Int.class);
  }

  /**
   * Unlike isHidden, this also reports true when any ancestor view is hidden.
   */
  public Bool isHiddenOrHasHiddenAncestor() {
    final CFunction func = Sel.getFunction("isHiddenOrHasHiddenAncestor");
    return (Bool)func.invoke(this, Bool.class);
  }

  public Pointer.Void previousValidKeyView() {
    final CFunction func = Sel.getFunction("previousValidKeyView");
    return (Pointer.Void)func.invoke(this, Pointer.Void.class);
  }

  public Bool postsBoundsChangedNotifications() {
    final CFunction func = Sel.getFunction("postsBoundsChangedNotifications");
    return (Bool)func.invoke(this, Bool.class);
  }

  public Bool mouse_inRect(NSPoint param_0, NSRect param_1) {
    final CFunction func = Sel.getFunction("mouse:inRect:");
    return (Bool)func.invoke(this, Bool.class, new Object[] {param_0, param_1});
  }

  /**
   * Returns the tag cast to NSToolTipTag. Keep it to remove exactly this tooltip later through
   * removeToolTip.
   */
  public NSToolTipTag addToolTipRect_owner_userData(NSRect param_0, Id param_1, Pointer.Void param_2) {
    final CFunction func = Sel.getFunction("addToolTipRect:owner:userData:");
    return (NSToolTipTag)func.invoke(this, NSToolTipTag.class, new Object[] {param_0, param_1, param_2});
  }

  public Bool canDraw() {
    final CFunction func = Sel.getFunction("canDraw");
    return (Bool)func.invoke(this, Bool.class);
  }

  public Bool shouldDelayWindowOrderingForEvent(NSEvent param_0) {
    final CFunction func = Sel.getFunction("shouldDelayWindowOrderingForEvent:");
    return (Bool)func.invoke(this, Bool.class, new Object[] {param_0});
  }

  public Bool canBecomeKeyView() {
    final CFunction func = Sel.getFunction("canBecomeKeyView");
    return (Bool)func.invoke(this, Bool.class);
  }

  /**
   * Same scheme as the width variant: the new bottom value is passed by address through a Pointer,
   * and top, bottom and limit are passed by value.
   */
  public void adjustPageHeightNew_top_bottom_limit(SingleFloat param_0, SingleFloat param_1, SingleFloat param_2, SingleFloat param_3) {
    final CFunction func = Sel.getFunction("adjustPageHeightNew:top:bottom:limit:");
    func.invoke(this, new Object[] {new Pointer(param_0), param_1, param_2, param_3});
  }

  public void viewDidMoveToSuperview() {
    final CFunction func = Sel.getFunction("viewDidMoveToSuperview");
    func.invoke(this);
  }

  /**
   * Meant to be called from drawing code, to skip parts of the rect that do not need redrawing.
   */
  public Bool needsToDrawRect(NSRect param_0) {
    final CFunction func = Sel.getFunction("needsToDrawRect:");
    return (Bool)func.invoke(this, Bool.class, new Object[] {param_0});
  }

  public Pointer.Void dataWithEPSInsideRect(NSRect param_0) {
    final CFunction func = Sel.getFunction("dataWithEPSInsideRect:");
    return (Pointer.Void)func.invoke(this, Pointer.Void.class, new Object[] {param_0});
  }

  public void setBoundsOrigin(NSPoint param_0) {
    final CFunction func = Sel.getFunction("setBoundsOrigin:");
    func.invoke(this, new Object[] {param_0});
  }

  /**
   * Reads the graphics state number as an Int. allocateGState, setUpGState, renewGState and
   * releaseGState manage it.
   */
  public Int gState() {
    final CFunction func = Sel.getFunction("gState");
    return (Int)func.invoke(this, Int.class);
  }

  public SingleFloat frameRotation() {
    final CFunction func = Sel.getFunction("frameRotation");
    return (SingleFloat)func.invoke(this, SingleFloat.class);
  }

  public Pointer.Void opaqueAncestor() {
    final CFunction func = Sel.getFunction("opaqueAncestor");
    return (Pointer.Void)func.invoke(this, Pointer.Void.class);
  }

  /**
   * Static: sent to CLASSID instead of to an instance, so it needs no NSView object.
   */
  public static Pointer.Void static_defaultMenu() {
    final CFunction func = Sel.getFunction("defaultMenu");
    return (Pointer.Void)func.invoke(CLASSID, Pointer.Void.class);
  }

  /**
   * The NSWindow wrapper is passed as a plain argument.
   */
  public void viewWillMoveToWindow(NSWindow param_0) {
    final CFunction func = Sel.getFunction("viewWillMoveToWindow:");
    func.invoke(this, new Object[] {param_0});
  }

  public void displayRect(NSRect param_0) {
    final CFunction func = Sel.getFunction("displayRect:");
    func.invoke(this, new Object[] {param_0});
  }

  public void endDocument() {
    final CFunction func = Sel.getFunction("endDocument");
    func.invoke(this);
  }

  public void viewWillStartLiveResize() {
    final CFunction func = Sel.getFunction("viewWillStartLiveResize");
    func.invoke(this);
  }

  public void setAutoresizesSubviews(boolean param_0) {
    final CFunction func = Sel.getFunction("setAutoresizesSubviews:");
    func.invoke(this, new Object[] {new Bool(param_0)});
  }

  /**
   * Unlike the other object getters, this wraps the returned pointer in a new NSWindow. Each call
   * therefore gives a distinct Java object, even for the same native window.
   */
  public NSWindow window() {
    final CFunction func = Sel.getFunction("window");
    Pointer.Void returnValue = (Pointer.Void)func.invoke(this, Pointer.Void.class);
    return new NSWindow(returnValue);
  }

  public NSRect visibleRect() {
    final CFunction func = Sel.getFunction("visibleRect");
    return (NSRect)func.invoke(this, NSRect.class);
  }

  public Bool wantsDefaultClipping() {
    final CFunction func = Sel.getFunction("wantsDefaultClipping");
    return (Bool)func.invoke(this, Bool.class);
  }

  public Bool postsFrameChangedNotifications() {
    final CFunction func = Sel.getFunction("postsFrameChangedNotifications");
    return (Bool)func.invoke(this, Bool.class);
  }

  /**
   * Mirror of setPostsFrameChangedNotifications for bounds changes, with the same Bool wrapping.
   */
  public void setPostsBoundsChangedNotifications(boolean param_0) {
    final CFunction func = Sel.getFunction("setPostsBoundsChangedNotifications:");
    func.invoke(this, new Object[] {new Bool(param_0)});
  }

  /**
   * The page number travels as an Int and the page rect comes back as an NSRect.
   */
  public NSRect rectForPage(Int param_0) {
    final CFunction func = Sel.getFunction("rectForPage:");
    return (NSRect)func.invoke(this, NSRect.class, new Object[] {param_0});
  }

  public void setUpGState() {
    final CFunction func = Sel.getFunction("setUpGState");
    func.invoke(this);
  }

  /**
   * Performs the insertion itself. didAddSubview and willRemoveSubview below send only the
   * notification hooks and do not change the hierarchy.
   */
  public void addSubview(NSView param_0) {
    final CFunction func = Sel.getFunction("addSubview:");
    func.invoke(this, new Object[] {param_0});
  }

  public void didAddSubview(NSView param_0) {
    final CFunction func = Sel.getFunction("didAddSubview:");
    func.invoke(this, new Object[] {param_0});
  }

  /**
   * Overrides NSResponder's method and sends performKeyEquivalent: with the event, returning the
   * native Bool.
   */
  @Override
  public Bool performKeyEquivalent(NSEvent param_0) {
    final CFunction func = Sel.getFunction("performKeyEquivalent:");
    return (Bool)func.invoke(this, Bool.class, new Object[] {param_0});
  }

  public void willRemoveSubview(NSView param_0) {
    final CFunction func = Sel.getFunction("willRemoveSubview:");
    func.invoke(this, new Object[] {param_0});
  }

  public void setFrameOrigin(NSPoint param_0) {
    final CFunction func = Sel.getFunction("setFrameOrigin:");
    func.invoke(this, new Object[] {param_0});
  }

  /**
   * The bounds rect is in this view's own coordinates, while frame() below is in its superview's
   * coordinates. Both come back as NSRect.
   */
  public NSRect bounds() {
    final CFunction func = Sel.getFunction("bounds");
    return (NSRect)func.invoke(this, NSRect.class);
  }

  public void resetCursorRects() {
    final CFunction func = Sel.getFunction("resetCursorRects");
    func.invoke(this);
  }

  public SingleFloat widthAdjustLimit() {
    final CFunction func = Sel.getFunction("widthAdjustLimit");
    return (SingleFloat)func.invoke(this, SingleFloat.class);
  }

  /**
   * Overrides NSResponder's method. The Java String is converted to NSString before
   * performMnemonic: is sent.
   */
  @Override
  public Bool performMnemonic(String param_0) {
    final CFunction func = Sel.getFunction("performMnemonic:");
    return (Bool)func.invoke(this, Bool.class, new Object[] {new NSString(param_0)});
  }

  public Pointer.Void ancestorSharedWithView(NSView param_0) {
    final CFunction func = Sel.getFunction("ancestorSharedWithView:");
    return (Pointer.Void)func.invoke(this, Pointer.Void.class, new Object[] {param_0});
  }

  /**
   * assumeInside is the only argument that needs wrapping. The returned NSTrackingRectTag is the
   * handle removeTrackingRect expects.
   */
  public NSTrackingRectTag addTrackingRect_owner_userData_assumeInside(NSRect param_0, Id param_1, Pointer.Void param_2, boolean param_3) {
    final CFunction func = Sel.getFunction("addTrackingRect:owner:userData:assumeInside:");
    return (NSTrackingRectTag)func.invoke(this, NSTrackingRectTag.class, new Object[] {param_0, param_1, param_2, new Bool(param_3)});
  }

  public NSPoint convertPoint_toView(NSPoint param_0, NSView param_1) {
    final CFunction func = Sel.getFunction("convertPoint:toView:");
    return (NSPoint)func.invoke(this, NSPoint.class, new Object[] {param_0, param_1});
  }

  /**
   * Redraws the whole view regardless of whether it was marked as needing display.
   */
  public void display() {
    final CFunction func = Sel.getFunction("display");
    func.invoke(this);
  }

  public void removeFromSuperviewWithoutNeedingDisplay() {
    final CFunction func = Sel.getFunction("removeFromSuperviewWithoutNeedingDisplay");
    func.invoke(this);
  }

  public void setAutoresizingMask(UInt param_0) {
    final CFunction func = Sel.getFunction("setAutoresizingMask:");
    func.invoke(this, new Object[] {param_0});
  }

  /**
   * Both arguments are wrapped in Pointer, so the native side receives their addresses instead of
   * the struct and number themselves.
   */
  public void getRectsBeingDrawn_count(NSRect param_0, Int param_1) {
    final CFunction func = Sel.getFunction("getRectsBeingDrawn:count:");
    func.invoke(this, new Object[] {new Pointer(param_0), new Pointer(param_1)});
  }

  public Bool isOpaque() {
    final CFunction func = Sel.getFunction("isOpaque");
    return (Bool)func.invoke(this, Bool.class);
  }

  /**
   * Returns a raw pointer to the view found at the point, with no wrapping.
   */
  public Pointer.Void hitTest(NSPoint param_0) {
    final CFunction func = Sel.getFunction("hitTest:");
    return (Pointer.Void)func.invoke(this, Pointer.Void.class, new Object[] {param_0});
  }

  public void setNextKeyView(NSView param_0) {
    final CFunction func = Sel.getFunction("setNextKeyView:");
    func.invoke(this, new Object[] {param_0});
  }

  /**
   * Returns the raw pointer to the subview array. Wrapping it is left to the caller.
   */
  public Pointer.Void subviews() {
    final CFunction func = Sel.getFunction("subviews");
    return (Pointer.Void)func.invoke(this, Pointer.Void.class);
  }

  public void drawSheetBorderWithSize(NSSize param_0) {
    final CFunction func = Sel.getFunction("drawSheetBorderWithSize:");
    func.invoke(this, new Object[] {param_0});
  }

  public Bool lockFocusIfCanDraw() {
    final CFunction func = Sel.getFunction("lockFocusIfCanDraw");
    return (Bool)func.invoke(this, Bool.class);
  }

  public Bool inLiveResize() {
    final CFunction func = Sel.getFunction("inLiveResize");
    return (Bool)func.invoke(this, Bool.class);
  }

  public Bool autoresizesSubviews() {
    final CFunction func = Sel.getFunction("autoresizesSubviews");
    return (Bool)func.invoke(this, Bool.class);
  }

  public Pointer.Void toolTip() {
    final CFunction func = Sel.getFunction("toolTip");
    return (Pointer.Void)func.invoke(this, Pointer.Void.class);
  }

  /**
   * The sender is passed as an Id.
   */
  public void print(Id param_0) {
    final CFunction func = Sel.getFunction("print:");
    func.invoke(this, new Object[] {param_0});
  }

  public void setFrameSize(NSSize param_0) {
    final CFunction func = Sel.getFunction("setFrameSize:");
    func.invoke(this, new Object[] {param_0});
  }

  public void setBoundsRotation(SingleFloat param_0) {
    final CFunction func = Sel.getFunction("setBoundsRotation:");
    func.invoke(this, new Object[] {param_0});
  }

  public void unregisterDraggedTypes() {
    final CFunction func = Sel.getFunction("unregisterDraggedTypes");
    func.invoke(this);
  }

  /**
   * Class-level like static_defaultMenu: sent to CLASSID, with the result returned as a raw
   * pointer.
   */
  public static Pointer.Void static_focusView() {
    final CFunction func = Sel.getFunction("focusView");
    return (Pointer.Void)func.invoke(CLASSID, Pointer.Void.class);
  }

  public void releaseGState() {
    final CFunction func = Sel.getFunction("releaseGState");
    func.invoke(this);
  }

  /**
   * Reads back the flag that setNeedsDisplay and setNeedsDisplayInRect set.
   */
  public Bool needsDisplay() {
    final CFunction func = Sel.getFunction("needsDisplay");
    return (Bool)func.invoke(this, Bool.class);
  }

  public NSRect frame() {
    final CFunction func = Sel.getFunction("frame");
    return (NSRect)func.invoke(this, NSRect.class);
  }

  public NSSize convertSize_toView(NSSize param_0, NSView param_1) {
    final CFunction func = Sel.getFunction("convertSize:toView:");
    return (NSSize)func.invoke(this, NSSize.class, new Object[] {param_0, param_1});
  }

  public void endPage() {
    final CFunction func = Sel.getFunction("endPage");
    func.invoke(this);
  }

  public void renewGState() {
    final CFunction func = Sel.getFunction("renewGState");
    func.invoke(this);
  }

  /**
   * The comparison function is passed as an Int and the context as a raw pointer, both unchanged.
   */
  public void sortSubviewsUsingFunction_context(Int param_0, Pointer.Void param_1) {
    final CFunction func = Sel.getFunction("sortSubviewsUsingFunction:context:");
    func.invoke(this, new Object[] {param_0, param_1});
  }

  /**
   * Reports only this view's own flag. isHiddenOrHasHiddenAncestor also checks the ancestors.
   */
  public Bool isHidden() {
    final CFunction func = Sel.getFunction("isHidden");
    return (Bool)func.invoke(this, Bool.class);
  }

  /**
   * Sends drawRect: directly with the given rect. display, displayRect and the displayIfNeeded
   * family above are the messages that go through the normal redraw path.
   */
  public void drawRect(NSRect param_0) {
    final CFunction func = Sel.getFunction("drawRect:");
    func.invoke(this, new Object[] {param_0});
  }
}
