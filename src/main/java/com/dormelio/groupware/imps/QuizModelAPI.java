package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;
import com.dormelio.groupware.imps.quiz.Quiz;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * API for accessing quiz APIs from within the PlayerPro application.
 */
public interface QuizModelAPI
        extends ImpsAPI {

  /**
   * Reads every quiz in a library, from a file or a URL; read failures throw IOException.
   */
  public Quiz[] readQuizLibrary(File file) throws IOException;

  public Quiz[] readQuizLibrary(URL url) throws IOException;
}
