package com.dormelio.groupware.quiz;

import java.util.EventObject;

/**
 * Event fired to QuizLibListeners when a quiz library changes.
 */
public class QuizLibEvent extends EventObject
{
    /** Quiz is new to the library  */
    public static final byte QUIZ_ADDED = 0x01;

    /** Quiz is being removed from the library  */
    public static final byte QUIZ_REMOVED = 0x02;

    /** Quiz has changed  */
    public static final byte QUIZ_CHANGED = 0x03;

    // Quiz details
    private byte action;
    /**
     * For changeID this is the new ID; for other changes it is the ID the quiz is stored under.
     */
    private long id;
    /**
     * Held by reference, so it reflects changes made to the quiz after the event.
     */
    private Quiz quiz;

    /***********************************************************************************
     * Create a new QuizLibEvent to be given to a listener when the quiz library changes.
     *
     * @param   src     source of this event
     * @param   action  1 - added; 2 - removed; 3 - changed
     * @param   id      quiz ID that has changed
     * @param   quiz    quiz of interest
     **********************************************************************************/
    public QuizLibEvent(Object src, byte action, long id, Quiz quiz)
    {
        // QuizLib passes itself as the source.
        super(src);
        // When fired by QuizLib this is one of QUIZ_ADDED, QUIZ_REMOVED or QUIZ_CHANGED; the value
        // is not checked here.
        this.action = action;
        this.id = id;
        this.quiz = quiz;
    }

    /***********************************************************************************
     * Return the type of action associated with the change.
     *
     * @return 1 - added
     * @return 2 - removed
     * @return 3 - changed
     **********************************************************************************/
    public byte getAction()
    {
        return action;
    }

	/***********************************************************************************
	 * Return the ID of the quiz that had changed.
	 *
	 * @return Long id of the quiz
	**********************************************************************************/
    public long getID()
    {
        return id;
    }

    /***********************************************************************************
     * Return the quiz of interest; can be NULL if this event follows a remove.
     *
     * @return Quiz object that had the event fired
     **********************************************************************************/
    public Quiz getQuiz()
    {
        return quiz;
    }
}
