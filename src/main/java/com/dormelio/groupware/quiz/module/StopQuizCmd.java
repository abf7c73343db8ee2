/*
 * Stops the quiz currently viewed through the module's bean. It throws if no quiz is testing or if
 * no viewer is available.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StopQuizCommand;
import com.dormelio.groupware.quiz.Quiz;
import com.google.inject.Inject;

public class StopQuizCmd extends AbstractCommand implements StopQuizCommand
{

	private QuizModule quizModule;

	@Inject
	public StopQuizCmd(QuizModule mod)
	{
		quizModule = mod;
	}

	

	public void doexecute() throws CommandExecutionException
	{
		validateIsOnlineAndIsChair();

		QuizBean bean = quizModule.getQuizBean();
		if (!bean.isTesting()) {
			throw new CommandContextException("No quiz is running");
		}
		QuizViewer viewer = bean.getQuizViewer();
		if (viewer == null) {
			throw new CommandExecutionException("No viewer is available");
		}

		Quiz q = bean.getViewedQuiz();
		// A null or already complete viewed quiz is skipped, so the command then returns without
		// error.
		if (q != null && !q.isComplete()) {
			bean.stop(q);
		}
	}
}
