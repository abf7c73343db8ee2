/*
 * Reads, adds and removes cookies in the shared NSHTTPCookieStorage, running each native call
 * inside a Runnable passed to MainMessageLoop.invokeAndWait. Reads copy each NSHTTPCookie into a
 * new HttpCookie. Writes and deletes build an NSHTTPCookie from an HttpCookie through a property
 * dictionary. The list overloads loop over the single-cookie methods, making one invokeAndWait
 * call per cookie.
 */
package com.teamdev.jxbrowser.safari;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt16;
import com.teamdev.jxbrowser.cookie.HttpCookie;
import com.teamdev.jxbrowser.cookie.HttpCookieStorage;
import com.teamdev.jxbrowser.webkit.cocoa.Id;
import com.teamdev.jxbrowser.webkit.cocoa.nsarray.NSArray;
import com.teamdev.jxbrowser.webkit.cocoa.nsdate.NSDate;
import com.teamdev.jxbrowser.webkit.cocoa.nsdate.NSTimeInterval;
import com.teamdev.jxbrowser.webkit.cocoa.nsdictionary.NSDictionary;
import com.teamdev.jxbrowser.webkit.cocoa.nshttpcookie.NSHttpCookie;
import com.teamdev.jxbrowser.webkit.cocoa.nshttpcookie.NSHttpCookieProperty;
import com.teamdev.jxbrowser.webkit.cocoa.nshttpcookie.NSHttpCookieStorage;
import com.teamdev.jxbrowser.webkit.cocoa.nsstring.NSString;
import com.teamdev.jxbrowser.webkit.cocoa.nsurl.NSURL;
import com.teamdev.jxdesktop.macosx.MainMessageLoop;

import java.util.ArrayList;
import java.util.List;

/**
 * Class SafariCookieStorage uses to store, retrieve and remove cookies in a Safari Browser.
 */
public class SafariCookieStorage extends HttpCookieStorage {

    /**
     * Assigned once in the constructor and used by every method; because it is written inside the
     * Runnable, the constructor relies on invokeAndWait having run the block before returning.
     */
    private NSHttpCookieStorage storage;

    /**
     * Creates new storage of cookies.
     */
    public SafariCookieStorage() {
        MainMessageLoop.invokeAndWait(new Runnable() {
            public void run() {
                storage = NSHttpCookieStorage.sharedHTTPCookieStorage();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    public List<HttpCookie> getCookies() {
        // Filled inside the Runnable and returned afterwards, which relies on invokeAndWait having
        // run the block by then; an empty store gives an empty list.
        final List<HttpCookie> result = new ArrayList<HttpCookie>();

        MainMessageLoop.invokeAndWait(new Runnable() {
            public void run() {

                NSArray array = storage.cookies();

                // The count arrives as a UInt16, and each index is wrapped the same way for
                // objectAtIndex.
                UInt16 count = array.count();

                for (int i = 0; i < count.getValue(); i++) {
                    Id id = array.objectAtIndex(new UInt16(i));
                    NSHttpCookie cookie = new NSHttpCookie(id);
                    result.add(safariCookieToJxBrowserCookie(cookie));
                }
            }
        });

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public List<HttpCookie> getCookies(final String url) {
        final List<HttpCookie> result = new ArrayList<HttpCookie>();

        MainMessageLoop.invokeAndWait(new Runnable() {
            public void run() {
                // The string becomes an NSURL and the storage picks the cookies that apply to it;
                // the copy loop is the same as in getCookies().
                NSArray array = storage.cookiesForURL(NSURL.NSURL_URLWithString(url));

                UInt16 count = array.count();

                for (int i = 0; i < count.getValue(); i++) {
                    Id id = array.objectAtIndex(new UInt16(i));
                    NSHttpCookie cookie = new NSHttpCookie(id);
                    result.add(safariCookieToJxBrowserCookie(cookie));
                }
            }
        });

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public void setCookie(final HttpCookie cookie, final String url) {
        MainMessageLoop.invokeAndWait(new Runnable() {
            public void run() {
                // The native cookie takes its domain and path from the HttpCookie itself; the url
                // argument is not read here.
                storage.setCookie(jxBrowserCookieToSafariCookie(cookie));
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    public void setCookie(List<HttpCookie> cookies, String url) {
        // Cookies are stored one at a time in list order, each through its own invokeAndWait call.
        for (HttpCookie cookie : cookies) {
            setCookie(cookie, url);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void deleteCookie(final HttpCookie cookie) {
        MainMessageLoop.invokeAndWait(new Runnable() {
            public void run() {
                // The cookie to delete is a freshly built native object with the same five
                // properties, not one read back from the store.
                storage.deleteCookie(jxBrowserCookieToSafariCookie(cookie));
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    public void deleteCookie(List<HttpCookie> cookies) {
        for (HttpCookie cookie : cookies) {
            deleteCookie(cookie);
        }
    }

    /// Private methods

    private HttpCookie safariCookieToJxBrowserCookie(NSHttpCookie safariCookie) {
        // Each NSString is read through cString into a Java string.
        String name = safariCookie.name().cString().getValue();
        String value = safariCookie.value().cString().getValue();
        String domain = safariCookie.domain().cString().getValue();
        String path = safariCookie.path().cString().getValue();
        boolean isSessionOnly = safariCookie.isSessionOnly();
        boolean isHTTPOnly = safariCookie.isHTTPOnly();
        boolean isSecure = safariCookie.isSecure();
        // The expiry becomes seconds since 1970, and the long cast drops the fraction, so
        // 1700000000.75 becomes 1700000000.
        long seconds = (long) safariCookie.expiresDate().timeIntervalSince1970().getValue();

        return new HttpCookie(name, value, domain, path, seconds, isHTTPOnly, isSecure, isSessionOnly);
    }


    private NSHttpCookie jxBrowserCookieToSafariCookie(HttpCookie jxBrowserCookie) {

        // Looks up the native property keys by name; the dictionary below pairs them by position
        // with the values.
        NSHttpCookieProperty property = NSHttpCookieProperty.getInstance();

        NSString name = property.getPropertyName("NSHTTPCookieName");
        NSString value = property.getPropertyName("NSHTTPCookieValue");
        NSString domain = property.getPropertyName("NSHTTPCookieDomain");
        NSString path = property.getPropertyName("NSHTTPCookiePath");
        NSString expires = property.getPropertyName("NSHTTPCookieExpires");

        // Strings are wrapped as NSString, and the expiry is then shifted to the reference date,
        // so 1000000000 seconds since 1970 becomes 21692800.
        NSString nsName = NSString.NSString_stringWithString(jxBrowserCookie.getName());
        NSString nsValue = NSString.NSString_stringWithString(jxBrowserCookie.getValue());
        NSString nsDomain = NSString.NSString_stringWithString(jxBrowserCookie.getDomain());
        NSString nsPath = NSString.NSString_stringWithString(jxBrowserCookie.getPath());
        // The expiry is held in seconds since 1970; 978307200 seconds separate 1970 from the 2001 reference date.
        NSDate nsDate = NSDate.NSDate_dateWithTimeIntervalSinceReferenceDate(
                new NSTimeInterval(jxBrowserCookie.getExpiresDate() - 978307200L));

        // Both lists are nil-terminated, as arrayWithObjects: expects.
        NSArray keys = NSArray.NSArray_arrayWithObjects(name,
                new Parameter[]{value, domain, path, expires, new Pointer.Void()});

        // Values must stay in the same order as the keys above (name, value, domain, path,
        // expiry), because they are paired by position.
        NSArray values = NSArray.NSArray_arrayWithObjects(nsName,
                new Parameter[]{nsValue, nsDomain, nsPath, nsDate, new Pointer.Void()});

        // dictionaryWithObjects:forKeys: takes the values first and the keys second.
        NSDictionary properties = NSDictionary.NSDictionary_dictionaryWithObjects_forKeys(values, keys);

        return NSHttpCookie.cookieWithProperties(properties);
    }
}
