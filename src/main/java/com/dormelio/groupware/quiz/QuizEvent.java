package com.dormelio.groupware.quiz;

import java.util.EventObject;

/**
 * A quiz event. Quiz listeners can attach to quiz elements and the elements
 * push an event upward to the parent elements. This happens until the initial
 * element (Quiz) is reached. At that time, all listeners have been notified of
 * the change.
 *
 * @see QuizListener
 * @see Quiz
 * @see Question
 */
public class QuizEvent extends EventObject
{
   /** A quiz event action */
   public static final byte QUIZ_UNDEFINED = 0;

   /** The quiz response (or key) changed */
   public static final byte QUIZ_RESPONSE_CHANGED = 1;

   /** The quiz stats changed */
   public static final byte QUIZ_STATS_CHANGED = 2;

   /** The quiz structure (text, questions, etc.) changed */
   public static final byte QUIZ_STRUCTURE_CHANGED = 3;

   /** The quiz text changed */
   public static final byte QUIZ_TEXT_CHANGED = 4;

   /** The question index for applies to all questions */
   public static final short INDEX_ALL = -1;

   /** Index value for no question or answer */
   public static final short INDEX_NONE = -2;

   /** The action that generated the event */
   private byte action = QUIZ_UNDEFINED;

   /** The index of the question in which the event occured */
   private short questionIdx = INDEX_ALL;

   /** The index of the answer in which the event occured */
   private short answerIdx = INDEX_ALL;

   /** What happened within the action: 1 a question was added, 2 one was removed */
   private byte detail = 0;

   /**
    * Construct a quiz event.
    *
    * @param source the <code>Quiz</code> that is the event source
    * @param action an integer representation of the event action
    * @param detail what happened within the action
    * @param questionIndex the index of the question that generated the event
    * or 'INDEX_ALL' for all question
    * @param answerIndex the index of the answer that generated the event
    * or 'INDEX_ALL' for all answers
    */
   public QuizEvent(Object source, byte action, byte detail, short questionIndex,
		    short answerIndex)
   {
      this(source, action, questionIndex, answerIndex);
      this.detail = detail;
   }

   /**
    * Construct a quiz event.
    *
    * @param source the <code>Quiz</code> that is the event source
    * @param action an integer representation of the event action
    * @param questionIndex the index of the question that generated the event
    * or 'INDEX_ALL' for all question
    * @param answerIndex the index of the answer that generated the event
    * or 'INDEX_ALL' for all answers
    */
   public QuizEvent(Object source, byte action, short questionIndex,
		    short answerIndex)
   {
      // Indices are stored as given. INDEX_ALL (-1) and INDEX_NONE (-2) are negative, so they
      // cannot clash with a real question or answer position.
      super(source);
      this.action = action;
      this.questionIdx = questionIndex;
      this.answerIdx = answerIndex;
   }

   /**
    * Construct a quiz event.
    *
    * @param source the <code>Quiz</code> that is the event source
    * @param action an integer representation of the event action
    * @param questionIndex the index of the question that generated the event
    * or 'INDEX_ALL' for all question
    */
   public QuizEvent(Object source, byte action, short questionIndex)
   {
      // An event for a single question reports INDEX_ALL for the answer.
      this(source, action, questionIndex, INDEX_ALL);
   }

   /**
    * Construct a quiz event.
    *
    * @param source the <code>Quiz</code> that is the event source
    * @param action an integer representation of the event action
    */
   public QuizEvent(Object source, byte action)
   {
      // A quiz-wide event reports INDEX_ALL for both the question and the answer, which is what
      // Quiz sends when fireQuizChange gets no index.
      this(source, action, INDEX_ALL, INDEX_ALL);
   }

   /**
    * Get the action that generated the event
    *
    * @return the action code
    */
   public byte getAction()
   {
      // One of the QUIZ_* codes; the constructors do not check it.
      return action;
   }

   /**
    * Get what happened within the action, 0 if the event does not say.
    *
    * @return the detail code
    */
   public byte getDetail()
   {
      return detail;
   }

   /**
    * Get the index of the question that generated the event. If the event was
    * not tied to a particular question (or a particular answer), then this
    * returns 'QuizEvent.INDEX_ALL'.
    *
    * @return the question index
    */
   public short getQuestionIndex()
   {
      return questionIdx;
   }

   /**
    * Get the index of the answer in the question that generated the event.
    * If the event did not map to an answer in a question, then this returns
    * 'QuizEvent.INDEX_ALL'.
    *
    * @return the answer index
    */
   public short getAnswerIndex()
   {
      return answerIdx;
   }
}
