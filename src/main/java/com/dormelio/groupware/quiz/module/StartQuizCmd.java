/*
 * Finds a quiz by name in the quiz library held by the module's bean and starts it with a time
 * limit. Both setters are meant to be called before doexecute; an unset or empty name makes it
 * throw a parameter error.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StartQuizCommand;
import com.dormelio.groupware.quiz.Quiz;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Iterator;

public class StartQuizCmd extends AbstractCommand implements StartQuizCommand
{
	private String quizName = null;
	private int timeLimit = 0;

	private QuizModule quizModule;

	@Inject
	public StartQuizCmd(QuizModule mod)
	{
		quizModule = mod;
	}


	public void setQuizName(String quizName)
	{
		this.quizName = quizName;
	}

	public void setTimeLimit(int timeLimit)
	{
		this.timeLimit = timeLimit;
	}

	public void doexecute() throws CommandExecutionException
	{
		validateIsOnlineAndIsChair();

		QuizBean bean = quizModule.getQuizBean();

		if (quizName == null || quizName.length() == 0)
			throw new CommandParameterException("Quiz name must be set");
		
		Quiz q = null;
		ArrayList quizzes = bean.getQuizLib().getQuizzes();
		// Names are compared ignoring case, and the loop stops at the first match, so any later
		// quiz with the same name is never chosen.
		for (Iterator it = quizzes.iterator(); it.hasNext();) {
			Quiz nextQuiz = (Quiz) it.next();
			if (nextQuiz.getText().equalsIgnoreCase(quizName)) {
				q = nextQuiz;
				break;
			}
		}
		if (q == null) {
			throw new CommandParameterException("No quiz named " + quizName + " exists");
		}
		
		// The limit is multiplied by 1000 before being boxed, so a limit of 90 gives 90000, and
		// the default of 0 gives 0.
		bean.start(q, new Long(timeLimit * 1000));
	}
}
