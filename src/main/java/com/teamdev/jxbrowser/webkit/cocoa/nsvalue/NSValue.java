/*
 * Wraps Cocoa's NSValue, a container for C data such as points, sizes, rectangles, pointers and
 * raw bytes described by an Objective-C type encoding. Static static_value... methods send factory
 * messages to the class object and return the new object's native pointer, while instance methods
 * message this peer. Geometry goes in through valueWithPoint, valueWithSize or valueWithRect and
 * comes back through the matching readers; byte values pair a type string with getValue.
 */
package com.teamdev.jxbrowser.webkit.cocoa.nsvalue;

import com.jniwrapper.AnsiString;
import com.jniwrapper.Bool;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.teamdev.jxbrowser.webkit.cocoa.CClass;
import com.teamdev.jxbrowser.webkit.cocoa.Id;
import com.teamdev.jxbrowser.webkit.cocoa.Sel;
import com.teamdev.jxbrowser.webkit.cocoa.nsgeometry.NSPoint;
import com.teamdev.jxbrowser.webkit.cocoa.nsgeometry.NSRect;
import com.teamdev.jxbrowser.webkit.cocoa.nsgeometry.NSSize;
import com.teamdev.jxbrowser.webkit.cocoa.nsobject.NSObject;

public class NSValue extends NSObject {
    /**
     * Because static methods resolve this field in NSValue, calling them through NSNumber still
     * addresses NSValue.
     */
    static final CClass CLASSID = new CClass("NSValue");

    public NSValue() {
    }

    public NSValue(boolean controlPeerManually) {
        super(controlPeerManually);
    }

    public NSValue(Pointer.Void peer) {
        super(peer);
    }

    public NSValue(String selector, Parameter[] args) {
        super(selector, args);
    }

    protected void init(Parameter[] args) {
        super.init(args);
    }

    public static Pointer.Void static_valueWithRect(NSRect rect) {
        return (Pointer.Void) Sel.getFunction("valueWithRect:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{rect});
    }

    public static Pointer.Void static_valueWithSize(NSSize size) {
        return (Pointer.Void) Sel.getFunction("valueWithSize:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{size});
    }

    /**
     * The type string encodes the layout of the bytes at value; both arguments are sent in
     * selector order.
     */
    public static Pointer.Void static_value_withObjCType(
            Pointer.Void value, AnsiString type
    ) {
        return (Pointer.Void) Sel.getFunction("value:withObjCType:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{value, type});
    }

    public static Pointer.Void static_valueWithPoint(NSPoint point) {
        return (Pointer.Void) Sel.getFunction("valueWithPoint:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{point});
    }

    public Bool isEqualToValue(NSValue value) {
        return (Bool) Sel.getFunction("isEqualToValue:").invoke(this, Bool.class, new Object[]{value});
    }

    public NSRect rectValue() {
        return (NSRect) Sel.getFunction("rectValue").invoke(this, NSRect.class);
    }

    public static Pointer.Void static_valueWithPointer(Pointer.Void pointer) {
        return (Pointer.Void) Sel.getFunction("valueWithPointer:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{pointer});
    }

    /**
     * No return class is given, so the message is sent as void; the bytes are written into the
     * memory value points to, which must be large enough for the objCType type.
     */
    public void getValue(Pointer.Void value) {
        Sel.getFunction("getValue:").invoke(this, new Object[]{value});
    }

    public Pointer.Void pointerValue() {
        return (Pointer.Void) Sel.getFunction("pointerValue").invoke(this, Pointer.Void.class);
    }

    public static Pointer.Void static_valueWithBytes_objCType(
            Pointer.Void value, AnsiString type
    ) {
        return (Pointer.Void) Sel.getFunction("valueWithBytes:objCType:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{value, type});
    }

    public NSPoint pointValue() {
        return (NSPoint) Sel.getFunction("pointValue").invoke(this, NSPoint.class);
    }

    public NSSize sizeValue() {
        return (NSSize) Sel.getFunction("sizeValue").invoke(this, NSSize.class);
    }

    /**
     * The object is stored without being retained, so it must stay alive while the value is used;
     * nonretainedObjectValue reads it back.
     */
    public static Pointer.Void static_valueWithNonretainedObject(Id anObject) {
        return (Pointer.Void) Sel.getFunction("valueWithNonretainedObject:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{anObject});
    }

    public AnsiString objCType() {
        return (AnsiString) Sel.getFunction("objCType").invoke(this, AnsiString.class);
    }

    /**
     * As with other Cocoa init messages, keep the returned object rather than assume the receiver.
     */
    public Id initWithBytes_objCType(Pointer.Void value, AnsiString type) {
        return (Id) Sel.getFunction("initWithBytes:objCType:").invoke(this, Id.class, new Object[]{value, type});
    }

    public Id nonretainedObjectValue() {
        return (Id) Sel.getFunction("nonretainedObjectValue").invoke(this, Id.class);
    }
}
