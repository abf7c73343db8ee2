package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.QuizException;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.log.LogSupport;

/**
 * This class provides a wrapper on top of the DebugFlags used by the quiz and
 * survey modules. The debug flag used for INFO messages is chosen from the
 * class name of the object that is logging.
 */
public class QuizDebug {
    /**
     * Flag used when no logging object is given
     */
    private static final String QUIZ = "quiz";

    /**
     * Log msg if appropriate flag for this class is set at INFO level
     *
     * @param msg message to log
     */
    public static void info(String msg) {
        // Passing QuizDebug.class means "no caller", which selects the shared "quiz" flag.
        info(QuizDebug.class, msg);
    }

    /**
     * Log msg if appropriate flag for this object is set at INFO level
     *
     * @param object requesting debug action
     * @param msg    message to log
     */
    public static void info(Object object, String msg) {
        String flag;
        /*
         * Make sure we use proper debug flag
         */
        if (object != QuizDebug.class) {
            String className = object.getClass().getSimpleName();
            // The flag is the caller's lowercased simple class name, e.g. a LoadQuizCmd caller
            // checks the "loadquizcmd" flag.
            flag = className.toLowerCase();
        } else {
            flag = QUIZ;
        }

        /*
         * Do the log, if appropriate
         */
        if (DebugFlag.get(flag).isEnabled()) {
            LogSupport.log(object, "INFO", msg);
        }
    }

    /**
     * Log msg as ERROR
     *
     * @param msg message to log
     */
    public static void error(String msg) {
        error(QuizDebug.class, msg);
    }

    /**
     * Log msg as ERROR
     *
     * @param object requesting debug action
     * @param msg    message to log
     */
    public static void error(Object object, String msg) {
        // Errors skip the flag check and are always logged.
        LogSupport.error(object, "ERROR", msg);
    }

    /**
     * Log exception
     *
     * @param object    requesting debug action
     * @param msg       name of method that caught or was not called properly
     * @param ex        quiz exception that occurred
     * @param traceback Do a debug trace also if <code>true</code>
     */

    public static void exception(Object object, String msg, QuizException ex, boolean traceback) {
        LogSupport.exception(object, msg, ex, traceback);
    }
}
