package com.dormelio.util.log;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class provides support for dynamically loading the ExTRA classes
 * and forwarding exception reports to the ExTRA repository if it is
 * configured.  The ExTRA methods are looked up by reflection when this
 * class is initialized, so reporting is only available when the ExTRA
 * classes can be loaded.
 *
 * @see LogSupport
 */
public abstract class ExTRASupport
{
    /** Raise this flag to test ExTRA reporting. */
    public static final String DEBUG_EXTRA = "ExTRA.test";

    //--------------------------------------------------------------------------
    // Static helpers used with reflection to support ExTRA

    private static Class extraCls = null;
    private static Method extraPost = null;
    private static Method extraInit = null;

    static {
        initialize();
    }

    /**
     * Runs once from the static block when the class is loaded. A missing ExTRA class or method
     * leaves reporting disabled rather than failing class loading.
     */
    private static void initialize()
    {
        try {
            // If this lookup or either getMethod below throws, the outer catch clears extraPost
            // and extraInit, and isExtraConfigured then always returns false.
            extraCls = Class.forName("com.dormelio.extra.ExTRA");
            extraPost = extraCls.getMethod("postException",
                new Class[]{String.class, Throwable.class, String.class, Map.class});
            extraInit = extraCls.getMethod("isInitialized", new Class[]{});

            // Each handler registration has its own catch, so a missing setter or method only
            // skips that handler. The looked-up LogSupport methods are static, which is why the
            // stored Method can be invoked without a target.
            try {
                Method reg = extraCls.getMethod("setMessageHandler", new Class[]{Method.class});
                Method m = LogSupport.class.getMethod("message", new Class[]{Object.class, String.class, String.class});
                reg.invoke(null, new Object[]{m});
            }
            catch (Throwable ignored) {
            }

            try {
                Method reg = extraCls.getMethod("setErrorHandler", new Class[]{Method.class});
                Method m = LogSupport.class.getMethod("error", new Class[]{Object.class, String.class, String.class});
                reg.invoke(null, new Object[]{m});
            }
            catch (Throwable ignored) {
            }
        }
        catch (Throwable t) {
            // extraCls may still be set here; only a null extraPost or extraInit marks ExTRA as
            // unavailable.
            extraPost = null;
            extraInit = null;
        }

        // Post a test exception whenever the test flag is raised.
        final DebugFlag testExTRA = DebugFlag.get(DEBUG_EXTRA);
        // Each time the flag is raised, this posts a numbered test exception and then lowers the
        // flag again.
        PropertyChangeListener pclExTRA = new PropertyChangeListener()
        {
            private int counter = 0;

            @Override
            public void propertyChange(PropertyChangeEvent e)
            {
                DebugFlag flag = (DebugFlag)e.getSource();
                // Lowering the flag below fires a second change event; this early return keeps
                // that event from posting another test exception.
                if (!flag.isEnabled()) {
                    return;
                }
                final Throwable t = new RuntimeException("Test Exception #" + ++counter);
                // The report runs on its own thread so the caller that raised the flag is not
                // blocked by the ExTRA post.
                Thread reporter = new Thread("ExTRA Test Thread")
                {
                    @Override
                    public void run()
                    {
                        LogSupport.exception(this,
                            "propertyChange", t, false);

                        testExTRA.setEnabled(false);
                    }
                };
                reporter.start();
            }
        };

        // Only changes to the "debugEnabled" property trigger a test post.
        testExTRA.addPropertyChangeListener("debugEnabled", pclExTRA);
    }

    /**
     * Determine if ExTRA has been properly configured and is ready for
     * a post.
     *
     * @return <CODE>true</CODE> if exception reporting should be complete.
     */
    public static boolean isExtraConfigured()
    {
        // Null when the ExTRA class or its methods could not be found during initialization.
        if (extraInit == null) {
            return false;
        }

        try {
            // Any reflective failure, or a result other than Boolean.TRUE, counts as not
            // configured.
            return Boolean.TRUE.equals(extraInit.invoke(null, new Object[]{}));
        }
        catch (Throwable ignored) { }

        return false;
    }

    //--------------------------------------------------------------------------
    // Exception event support

    /**
     * Add an exception filter for a specific set of post processing.
     *
     * @param f the exception filter to be added.  It should implement
     *          checkException to use the given exception type(s) to limit
     *          processing to a subset of all exceptions and provide the
     *          processing implementation as processException.
     */
    public static void addExceptionFilter(ExceptionFilter f)
    {
        // Copy-on-write: the list is replaced, never changed in place, so reportException can
        // iterate a snapshot without holding LOCKER. Duplicates are detected with equals.
        synchronized (LOCKER) {
            if (filterList.contains(f)) {
                return; // ignore duplicates
            }

            ArrayList<ExceptionFilter> neoList
                = new ArrayList<ExceptionFilter>(filterList);

            neoList.add(f);
            filterList = neoList;
        }
    }

    /**
     * Remove a previously registered exception filter.
     *
     * @param f the exception filter to be removed.
     */
    public static void removeExceptionFilter(ExceptionFilter f)
    {
        synchronized (LOCKER) {
            if (!filterList.contains(f)) {
                return; // ignore request
            }

            ArrayList<ExceptionFilter> neoList
                = new ArrayList<ExceptionFilter>(filterList);

            neoList.remove(f);
            filterList = neoList;
        }
    }

    /**
     * Report an exception to the ExTRA repository using the ExTRA class if it
     * is configured.
     *
     * @param where the location where the exception occurred or was detected.
     * @param ex the exception cause.
     * @param msg the message to be summarized.
     */
    public static void reportException(
        String where, Throwable ex, String msg)
    {
        // Filters are tried in registration order, and for each filter the whole cause chain is
        // checked. The first filter that matches any cause handles the report, but it receives the
        // original exception, not the matching cause.
        for (ExceptionFilter f : filterList) {
            // Scan the cause chain for a filter match; the first match
            // handles the report.
            for (Throwable chkEx = ex; chkEx != null;
                 chkEx = chkEx.getCause()) {
                try {
                    // An exception from checkException or processException is logged and scanning
                    // continues. A later cause or filter may therefore handle the same report, and
                    // if none does, it falls through to postExTRA.
                    if (!f.checkException(chkEx)) {
                        continue;
                    }

                    // This exception matches a filter.
                    f.processException(where, ex, msg);
                    return;
                }
                catch (Throwable t) {
                    LogSupport.message(ExTRASupport.class, "reportException",
                        Debug.getStackTrace(t));

                    LogSupport.message(ExTRASupport.class, "reportException",
                        "While processing: " + Debug.getStackTrace(ex));
                }
            }
        }

        // Send directly to ExTRA if there were no registered processors
        // or there were no matching exception handlers.
        postExTRA(where, ex, msg);
    }

    // This is the basic processor for all reports.
    private static void postExTRA(String where, Throwable ex, String msg)
    {
        // When ExTRA is not configured, the report is dropped and exception listeners are not
        // fired.
        if (!isExtraConfigured()) {
            return;
        }

        // Add all filed data to the post.
        String history = LogSupport.getHistory();
        // Null when no listener is registered, so a fresh map is made below.
        Map<String, Object> extraFlds = fireExceptionListeners(where, ex);

        if (extraFlds == null) {
            extraFlds = new TreeMap<String, Object>();
        }

        if (history.length() > 0) {
            extraFlds.put("console", history);
        }

        // These fixed keys are written after the listeners run, so they overwrite any listener
        // value stored under "details", "memory" or "flags" (and "console" when history is not
        // empty).
        extraFlds.put("details", Platform.getDetailedInfo());
        extraFlds.put("memory", Platform.getExtendedMemoryStatus());

        String flagInfo = DebugFlag.getList(false);

        if (flagInfo != null && flagInfo.length() > 0) {
            extraFlds.put("flags", flagInfo);
        }

        if (extraPost != null) {
            try {
                extraPost.invoke(null, new Object[]{where, ex, msg, extraFlds});
            }
            catch (Throwable t) {
                LogSupport.message(ExTRASupport.class, "postExTRA", t.toString());
            }
        }
    }

    private static final Object LOCKER = new Object();

    /**
     * Replaced as a whole under LOCKER, never mutated after publication; readers iterate whatever
     * list they captured.
     */
    private static ArrayList<ExceptionFilter> filterList
        = new ArrayList<ExceptionFilter>();

    private static ArrayList<ExceptionListener> exceptionListenerList
        = new ArrayList<ExceptionListener>();

    /**
     * Add an exception listener.
     *
     * @param l the listener to add.
     */
    public static void addExceptionListener(ExceptionListener l)
    {
        synchronized (LOCKER) {
            if (exceptionListenerList.contains(l)) {
                return;
            }

            ArrayList<ExceptionListener> neoList
                = new ArrayList<ExceptionListener>(exceptionListenerList);

            neoList.add(l);
            exceptionListenerList = neoList;
        }
    }

    /**
     * Remove an exception listener.
     *
     * @param l the listeners to remove.
     */
    public static void removeExceptionListener(ExceptionListener l)
    {
        synchronized (LOCKER) {
            if (!exceptionListenerList.contains(l)) {
                return;
            }

            ArrayList<ExceptionListener> neoList
                = new ArrayList<ExceptionListener>(exceptionListenerList);

            neoList.remove(l);
            exceptionListenerList = neoList;
        }
    }

    // Fire all listeners for the given exception.
    private static Map<String, Object> fireExceptionListeners(
        String where, Throwable t)
    {
        // One event and one map are shared by all listeners, so a later listener sees and may
        // overwrite fields set by an earlier one.
        ExceptionEvent ev = null;
        TreeMap<String, Object> props = null;

        // Iterates the list captured at loop start; adds or removes during a report affect only
        // later reports.
        for (Iterator it = exceptionListenerList.iterator(); it.hasNext();) {
            ExceptionListener l = null;

            try {
                l = (ExceptionListener)it.next();

                if (l == null) {
                    continue;
                }

                if (props == null) {
                    props = new TreeMap<String, Object>();
                }

                if (ev == null) {
                    ev = new ExceptionEvent(where, t, props);
                }

                l.exceptionReported(ev);
            }
            catch (Throwable t2) {
                LogSupport.error(ExTRASupport.class,
                    "fireExceptionListeners",
                    "Exception while procesing exception listener " + l
                    + ": " + Debug.getStackTrace(t2));
            }
        }

        // Null when the list holds no non-null listener, because the map is created only when a
        // listener is about to be called.
        return props;
    }

    // Base class for testing exception type for the bug reporter.
    public static abstract class ExceptionFilter
    {
        /**
         * Register with checkException the types of exceptions that this
         * filter instance should handle.
         *
         * @param ex the exception to check.
         *
         * @return <CODE>true</CODE> if this exception should be processed by
         *         this filter.
         */
        public abstract boolean checkException(Throwable ex);

        public abstract void processException(
            String where, Throwable ex, String msg);

        /**
         * Use super to complete exception reporting using a simple method
         * call.  This method bridges to the post processing without allowing
         * any interception.
         *
         * @param where the location where the exception occurred or was detected.
         * @param t the exception cause.
         * @param msg the message to be summarized.
         */
        protected void reportException(
            String where, Throwable t, String msg)
        {
            // Goes straight to postExTRA and skips the filter scan, so a filter can finish its own
            // report without being matched again.
            postExTRA(where, t, msg);
        }
    }

    /**
     * Provide additional info to ExTRA using this listener interface.
     */
    public static interface ExceptionListener
        extends EventListener
    {
        /**
         * Process a reported exception.
         *
         * @param ev describes the exception of interest.  Call
         *           getExtraFields to access the custom fields that will be
         *           added to the report.
         */
        public void exceptionReported(ExceptionEvent ev);
    }

    /**
     * This class is used to simplify extracting details about an exception.
     * It currently just provides access to the stack trace and any additional
     * custom data added through the exception listener interface.  It is
     * sent to all ExTRA exception listeners to allow them to add additional
     * fields depending on the specific exception thrown.
     */
    public static class ExceptionEvent
        extends EventObject
    {
        private String catcher;
        private Throwable exception;
        private Map<String, Object> extraFields;
        private StackTraceElement[] stackTrace;

        /**
         * Initializing constructor called internally when ExTRA issues
         * exception events.
         *
         * @param where the catch location.
         * @param exc the exception context.  All types are posted with ExTRA.
         * @param flds the auxiliary data fields posted with the exception.
         */
        public ExceptionEvent(String where, Throwable exc, Map<String, Object> flds)
        {
            // The exception is also the event source.
            super(exc);
            catcher = where;
            exception = exc;
            extraFields = flds;
            stackTrace = null;
        }

        /**
         * Get the post location provided by the exception post.
         *
         * @return the post/catch site.
         */
        public String getCatcher()
        {
            return catcher;
        }

        /**
         * Get the current exception.  All exception types are reported, but
         * listeners may disregard handling exception types that don't apply
         * (ThreadDeath for example).
         *
         * @return the exception type in the form of a throwable instance.
         */
        public Throwable getException()
        {
            return exception;
        }

        /**
         * Check if the exception occurred in the given class and method.
         *
         * @param className the name of the class to test for.
         * @param methodName the name of the method to test for or null for all.
         *
         * @return <CODE>true</CODE> if the exception call stack contains the
         *         given class and method.
         */
        public boolean traceContains(String className, String methodName)
        {
            if (stackTrace == null) {
                // The stack trace is fetched once and cached for later calls. Only the reported
                // exception's own frames are searched, not those of its causes.
                stackTrace = exception.getStackTrace();
            }

            for (StackTraceElement sFrame : stackTrace) {
                if (sFrame == null) {
                    continue;
                }

                // className must be non-null and is compared with the frame's fully qualified
                // class name.
                if (!className.equals(sFrame.getClassName())) {
                    continue;
                }

                if (methodName == null) {
                    return true;
                }

                if (methodName.equals(sFrame.getMethodName())) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Get the extra info fields set by listeners for the given exception.
         * The key value is the name of the key with the value set to the
         * report data that will be added to the post.
         *
         * @return the map of key/value extra exception info fields.
         */
        public Map<String, Object> getExtraFields()
        {
            return extraFields;
        }

        /**
         * Get the exception info as the catch/post site, exception class,
         * and message.
         *
         * @return the exception info as: catcher caught class: message
         */
        @Override
        public String toString()
        {
            return catcher + " caught " + exception.getClass().getName()
                + ": " + exception.getMessage();
        }
    }
}
