/*
 * Defines string keys that name the standard annotations, plus the int and char values those
 * annotations take. The names fall into per-feature families (activity, lag) and single-purpose
 * names, and the value constants are grouped by the annotation they belong to. Interface fields
 * are implicitly public, static and final, so any class can read them, or implement the interface
 * to use them unqualified.
 */
package com.dormelio.framework.session;

/**
 * Holds all of the currently defined widely used (session, and possibly
 * beyond the session framework) and standard annotation constants.
 * 
 */
public interface CRAnnotationConstants
{
	// Standard Annotation Names -common to whole Application Framework
	static final String CHAT_ACTIVITY_ANNOTATION = "ChatActivityAnnotation";
	/**
	 * Each activity name pairs with the lag name of the same feature below, and both families
	 * cover the same eight features.
	 */
	static final String AUDIO_ACTIVITY_ANNOTATION = "AudioActivityAnnotation";
	static final String VIDEO_ACTIVITY_ANNOTATION = "VideoActivityAnnotation";
	static final String WHITEBOARD_ACTIVITY_ANNOTATION = "WhiteboardActivityAnnotation";
	static final String CAPTION_ACTIVITY_ANNOTATION = "CaptionActivityAnnotation";
	static final String APP_SHARE_ACTIVITY_ANNOTATION = "AppShareActivityAnnotation";
	static final String WEB_TOUR_ACTIVITY_ANNOTATION = "WebTourActivityAnnotation";
	static final String TELEPHONY_ACTIVITY_ANNOTATION = "TelephonyActivityAnnotation";

	static final String AUDIO_SETUP_ANNOTATION = "AudioSetupAnnotation";

	static final String CHAT_LAG_ANNOTATION = "ChatLagAnnotation";
	static final String AUDIO_LAG_ANNOTATION = "AudioLagAnnotation";
	static final String VIDEO_LAG_ANNOTATION = "VideoLagAnnotation";
	static final String WHITEBOARD_LAG_ANNOTATION = "WhiteboardLagAnnotation";
	static final String CAPTION_LAG_ANNOTATION = "CaptionLagAnnotation";
	static final String APP_SHARE_LAG_ANNOTATION = "AppShareLagAnnotation";
	static final String WEB_TOUR_LAG_ANNOTATION = "WebTourLagAnnotation";
	static final String TELEPHONY_LAG_ANNOTATION = "TelephonyLagAnnotation";

	static final String EMOTICON_ANNOTATION = "EmoticonAnnotation";
	static final String AWAY_ANNOTATION = "AwayAnnotation";
	static final String HAND_RAISE_ANNOTATION = "HandRaiseAnnotation";
	static final String POLLING_ANNOTATION = "PollingAnnotation";
	static final String PROFILE_PICTURE_ANNOTATION = "ProfilePictureAnnotation";
	static final String PROFILE_HTML_ANNOTATION = "ProfileHTMLAnnotation";
	/**
	 * These two strings do not end in Annotation like the rest, so any lookup must use exactly the
	 * strings given here.
	 */
	static final String PROFILE_MOD_DISPLAY = "ProfileModDisplay";
	static final String PROFILE_MIN_HEIGHT_ANNOTATION = "ProfileMinimumHeight";

	// Possible Annotation Values
	static final int ACTIVITY_STATE_INACTIVE = 0;
	/**
	 * Values repeat across groups: ACTIVITY_STATE_INACTIVE, LAG_STATE_NO_LAG and
	 * AWAY_STATE_PRESENT are all 0. A number therefore only has meaning together with the
	 * annotation name it is stored under.
	 */
	static final int ACTIVITY_STATE_ACTIVE = 1;
	static final int LAG_STATE_NO_LAG = 0;
	static final int LAG_STATE_LOW_LAG = 1;
	static final int LAG_STATE_HIGH_LAG = 2;
	static final int EMOTICON_STATE_OFF = 0;
	static final int EMOTICON_STATE_SMILING = 1;
	static final int EMOTICON_STATE_LAUGHTER = 2;
	static final int EMOTICON_STATE_APPLAUSE = 3;
	static final int EMOTICON_STATE_CONFUSED = 4;
	static final int EMOTICON_STATE_APPROVE = 5;
	static final int EMOTICON_STATE_DISAPPROVE = 6;
	static final int EMOTICON_STATE_SLOWER = 7;
	static final int EMOTICON_STATE_FASTER = 8;
	static final int AWAY_STATE_PRESENT = 0;
	static final int AWAY_STATE_AWAY = 1;
	static final int AUDIO_SETUP_STATE_INACTIVE = 0;
	static final int AUDIO_SETUP_STATE_ACTIVE = 1;
	/**
	 * Polling values are chars rather than ints. The off state is a space character and the
	 * answers are lower-case letters.
	 */
	static final char POLLING_STATE_OFF = ' ';
	static final char POLLING_STATE_NO = 'n';
	static final char POLLING_STATE_YES = 'y';
	static final char POLLING_STATE_A = 'a';
	static final char POLLING_STATE_B = 'b';
	static final char POLLING_STATE_C = 'c';
	static final char POLLING_STATE_D = 'd';
	static final char POLLING_STATE_E = 'e';
	static final char POLLING_STATE_F = 'f';
	static final int HAND_RAISE_STATE_LOWERED = 0;
}
