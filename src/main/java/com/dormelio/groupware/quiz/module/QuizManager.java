package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Quiz;

import java.awt.Frame;

/**
 * Quiz operations the quiz UI invokes on its owner.
 */
public interface QuizManager
{
    /**
     * Get the application frame.
     *
     * @return the frame
     */

    public Frame getAppFrame();

    /**
     * Create a new quiz.
     */

    public void create();

    /**
     * Save the current quiz.
     *
     * @return false if the user cancelled the save
     */

    public boolean save();

    /**
     * Load a quiz.
     *
     * @return true if the quiz was loaded
     */

    public boolean load();

    /**
     * Load a quiz remotely.
     *
     * @param name the name of the quiz
     */

    public void loadRemotely(String name);

    /**
     * Delete a Quiz instance.
     *
     * @param instance the instance to delete
     */

    public void delete(Quiz instance);

    /**
     * Edit a Quiz instance.
     *
     * @param instance the instance to edit
     */

    public void edit(Quiz instance);

    /**
     * View a Quiz instance.
     *
     * @param instance the instance to view
     */

    public void view(Quiz instance);

    /**
     * Release a Quiz instance for testing.
     *
     * @param instance the instance to release
     */

    public void release(Quiz instance);

    /**
     * Update the model when data changes.
     *
     * @param instance the instance that changed
     */

    public void update(Quiz instance);

    /**
     * Start a test quiz.
     *
     * @param q the quiz
     * @param closeTime the close time
     */

    public void start(Quiz q, long closeTime);

    /**
     * Stop a test quiz.
     *
     * @param q the quiz
     */

    public void stop(Quiz q);

    /**
     * Hand in a quiz.
     *
     * @param q the quiz instance
     * @param alert whether to alert the user
     */

    public void handIn(Quiz q, boolean alert);

    /**
     * Checkpoint the current quiz.
     *
     * @param q the quiz instance
     */

    public void checkpoint(Quiz q);

    /**
     * Review a quiz.
     *
     * @param q the quiz instance
     */

    public void review(Quiz q);

}
