/*
 * String constants for the mode hint key and for the values that name each mode.
 */
package com.dormelio.classroom.swing.location;

interface ModeHints
{
    String MODE = "mode";
    String WHITEBOARD_MODE = "whiteboard";
    String SCREEN_SHARING_MODE = "screenSharing";
    String WEB_TOUR_MODE = "webTour";
    String QUIZ_MODE = "quiz";
}
