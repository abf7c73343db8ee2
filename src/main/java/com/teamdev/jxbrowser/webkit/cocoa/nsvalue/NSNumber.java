/*
 * Wraps the Cocoa NSNumber class so Java code can box and unbox native numbers through Objective-C
 * messages. Every method follows one pattern: it looks up a selector by its exact Cocoa name with
 * Sel.getFunction, then invokes it on a receiver, passing the jniwrapper type the result comes
 * back as. Methods named static_numberWith... send to the class object CLASSID and hand back the
 * bare native pointer, while instance methods send to this wrapper's own peer. A number is made
 * either by a static factory whose pointer is then wrapped, or by an init... message on an
 * allocated instance; the ...Value readers then convert the stored number.
 */
package com.teamdev.jxbrowser.webkit.cocoa.nsvalue;

import com.jniwrapper.Bool;
import com.jniwrapper.Char;
import com.jniwrapper.DoubleFloat;
import com.jniwrapper.Int;
import com.jniwrapper.Int32;
import com.jniwrapper.Int64;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.ShortInt;
import com.jniwrapper.SingleFloat;
import com.jniwrapper.UInt;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.UInt64;
import com.jniwrapper.UInt8;
import com.teamdev.jxbrowser.webkit.cocoa.CClass;
import com.teamdev.jxbrowser.webkit.cocoa.Id;
import com.teamdev.jxbrowser.webkit.cocoa.Sel;
import com.teamdev.jxbrowser.webkit.cocoa.nsdictionary.NSDictionary;

public class NSNumber extends NSValue {
    /**
     * Receiver of the factory messages. It hides NSValue.CLASSID, so the static methods declared
     * here address NSNumber, while those inherited from NSValue still address NSValue.
     */
    static final CClass CLASSID = new CClass("NSNumber");

    public NSNumber() {
    }

    public NSNumber(boolean controlPeerManually) {
        super(controlPeerManually);
    }

    /**
     * Wraps an already existing native object, such as a pointer returned by one of the static
     * factories below.
     */
    public NSNumber(Pointer.Void peer) {
        super(peer);
    }

    /**
     * Creates the native object by sending the given selector with args, as the superclass handles
     * it.
     */
    public NSNumber(String selector, Parameter[] args) {
        super(selector, args);
    }

    /**
     * Adds no behavior, so initialization stays exactly that of NSValue.
     */
    protected void init(Parameter[] args) {
        super.init(args);
    }

    /**
     * The class passed to invoke and the cast go together; keep them the same type when changing
     * any reader.
     */
    public SingleFloat floatValue() {
        return (SingleFloat) Sel.getFunction("floatValue").invoke(this, SingleFloat.class);
    }

    /**
     * Returns the raw pointer instead of an NSNumber; wrap it with the Pointer.Void constructor
     * before calling instance methods on it.
     */
    public static Pointer.Void static_numberWithUnsignedShort(UInt16 _unsigned_short) {
        return (Pointer.Void) Sel.getFunction("numberWithUnsignedShort:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{_unsigned_short});
    }

    /**
     * Cocoa init methods may return an object other than the receiver, so callers should keep the
     * returned value rather than assume this still names the result.
     */
    public Id initWithDouble(DoubleFloat _double) {
        return (Id) Sel.getFunction("initWithDouble:").invoke(this, Id.class, new Object[]{_double});
    }

    public Int intValue() {
        return (Int) Sel.getFunction("intValue").invoke(this, Int.class);
    }

    /**
     * The trailing colon in the selector marks its single argument, and the jniwrapper type of
     * that argument sets the native width sent, here a double.
     */
    public static Pointer.Void static_numberWithDouble(DoubleFloat _double) {
        return (Pointer.Void) Sel.getFunction("numberWithDouble:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{_double});
    }

    public Id initWithUnsignedLongLong(UInt64 _unsigned_long_long) {
        return (Id) Sel.getFunction("initWithUnsignedLongLong:")
                .invoke(this, Id.class, new Object[]{_unsigned_long_long});
    }

    /**
     * The C long is sent as Int32 here, as in initWithLong and longValue; change all three
     * together if that width changes.
     */
    public static Pointer.Void static_numberWithLong(Int32 _long) {
        return (Pointer.Void) Sel.getFunction("numberWithLong:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{_long});
    }

    /**
     * Yields a pointer to a native string object, not a Java String; the caller converts or wraps
     * it.
     */
    public Pointer.Void stringValue() {
        return (Pointer.Void) Sel.getFunction("stringValue").invoke(this, Pointer.Void.class);
    }

    public Id initWithUnsignedLong(UInt32 _unsigned_long) {
        return (Id) Sel.getFunction("initWithUnsignedLong:").invoke(this, Id.class, new Object[]{_unsigned_long});
    }

    public static Pointer.Void static_numberWithUnsignedLongLong(UInt64 _unsigned_long_long) {
        return (Pointer.Void) Sel.getFunction("numberWithUnsignedLongLong:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{_unsigned_long_long});
    }

    public static Pointer.Void static_numberWithUnsignedInt(UInt _unsigned_int) {
        return (Pointer.Void) Sel.getFunction("numberWithUnsignedInt:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{_unsigned_int});
    }

    public static Pointer.Void static_numberWithChar(Char _char) {
        return (Pointer.Void) Sel.getFunction("numberWithChar:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{_char});
    }

    /**
     * Returns the jniwrapper Bool wrapper, not a Java boolean.
     */
    public Bool boolValue() {
        return (Bool) Sel.getFunction("boolValue").invoke(this, Bool.class);
    }

    public Id initWithLong(Int32 _long) {
        return (Id) Sel.getFunction("initWithLong:").invoke(this, Id.class, new Object[]{_long});
    }

    public UInt32 unsignedLongValue() {
        return (UInt32) Sel.getFunction("unsignedLongValue").invoke(this, UInt32.class);
    }

    public static Pointer.Void static_numberWithLongLong(Int64 _long_long) {
        return (Pointer.Void) Sel.getFunction("numberWithLongLong:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{_long_long});
    }

    public Id initWithFloat(SingleFloat _float) {
        return (Id) Sel.getFunction("initWithFloat:").invoke(this, Id.class, new Object[]{_float});
    }

    public static Pointer.Void static_numberWithShort(ShortInt _short) {
        return (Pointer.Void) Sel.getFunction("numberWithShort:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{_short});
    }

    public UInt16 unsignedShortValue() {
        return (UInt16) Sel.getFunction("unsignedShortValue").invoke(this, UInt16.class);
    }

    public Id initWithInt(Int _int) {
        return (Id) Sel.getFunction("initWithInt:").invoke(this, Id.class, new Object[]{_int});
    }

    public DoubleFloat doubleValue() {
        return (DoubleFloat) Sel.getFunction("doubleValue").invoke(this, DoubleFloat.class);
    }

    public UInt unsignedIntValue() {
        return (UInt) Sel.getFunction("unsignedIntValue").invoke(this, UInt.class);
    }

    /**
     * The other number is passed as its wrapper object, and Cocoa does the comparison on the
     * native side.
     */
    public Bool isEqualToNumber(NSNumber number) {
        return (Bool) Sel.getFunction("isEqualToNumber:").invoke(this, Bool.class, new Object[]{number});
    }

    public static Pointer.Void static_numberWithFloat(SingleFloat _float) {
        return (Pointer.Void) Sel.getFunction("numberWithFloat:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{_float});
    }

    public Id initWithUnsignedChar(UInt8 _unsigned_char) {
        return (Id) Sel.getFunction("initWithUnsignedChar:").invoke(this, Id.class, new Object[]{_unsigned_char});
    }

    /**
     * The locale is sent as a dictionary object; like stringValue, the result is a pointer to a
     * native string.
     */
    public Pointer.Void descriptionWithLocale(NSDictionary locale) {
        return (Pointer.Void) Sel.getFunction("descriptionWithLocale:")
                .invoke(this, Pointer.Void.class, new Object[]{locale});
    }

    public UInt8 unsignedCharValue() {
        return (UInt8) Sel.getFunction("unsignedCharValue").invoke(this, UInt8.class);
    }

    public ShortInt shortValue() {
        return (ShortInt) Sel.getFunction("shortValue").invoke(this, ShortInt.class);
    }

    /**
     * Reads back with the same Int32 width used by initWithLong and static_numberWithLong.
     */
    public Int32 longValue() {
        return (Int32) Sel.getFunction("longValue").invoke(this, Int32.class);
    }

    public Char charValue() {
        return (Char) Sel.getFunction("charValue").invoke(this, Char.class);
    }

    public Int64 longLongValue() {
        return (Int64) Sel.getFunction("longLongValue").invoke(this, Int64.class);
    }

    public Id initWithShort(ShortInt _short) {
        return (Id) Sel.getFunction("initWithShort:").invoke(this, Id.class, new Object[]{_short});
    }

    public static Pointer.Void static_numberWithUnsignedLong(UInt32 _unsigned_long) {
        return (Pointer.Void) Sel.getFunction("numberWithUnsignedLong:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{_unsigned_long});
    }

    public Id initWithUnsignedInt(UInt unsignedInt) {
        return (Id) Sel.getFunction("initWithUnsignedInt:").invoke(this, Id.class, new Object[]{unsignedInt});
    }

    public Id initWithUnsignedShort(UInt16 unsignedShort) {
        return (Id) Sel.getFunction("initWithUnsignedShort:").invoke(this, Id.class, new Object[]{unsignedShort});
    }

    public Id initWithChar(Char _char) {
        return (Id) Sel.getFunction("initWithChar:").invoke(this, Id.class, new Object[]{_char});
    }

    /**
     * Unlike the other init methods, this takes a Java boolean and wraps it in a new Bool before
     * sending.
     */
    public Id initWithBool(boolean value) {
        return (Id) Sel.getFunction("initWithBool:").invoke(this, Id.class, new Object[]{new Bool(value)});
    }

    public UInt64 unsignedLongLongValue() {
        return (UInt64) Sel.getFunction("unsignedLongLongValue").invoke(this, UInt64.class);
    }

    public static Pointer.Void static_numberWithInt(Int _int) {
        return (Pointer.Void) Sel.getFunction("numberWithInt:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{_int});
    }

    /**
     * Uses the same boolean wrapping as initWithBool, but the class object is the receiver, so no
     * instance is needed.
     */
    public static Pointer.Void static_numberWithBool(boolean value) {
        return (Pointer.Void) Sel.getFunction("numberWithBool:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{new Bool(value)});
    }

    public Id initWithLongLong(Int64 _long_long) {
        return (Id) Sel.getFunction("initWithLongLong:").invoke(this, Id.class, new Object[]{_long_long});
    }

    /**
     * Like every factory here, this needs no allocated instance, and its pointer must be wrapped
     * before values are read from it.
     */
    public static Pointer.Void static_numberWithUnsignedChar(UInt8 _unsigned_char) {
        return (Pointer.Void) Sel.getFunction("numberWithUnsignedChar:")
                .invoke(CLASSID, Pointer.Void.class, new Object[]{_unsigned_char});
    }
}
