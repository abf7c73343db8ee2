package com.dormelio.groupware.imps;

import com.dormelio.groupware.imps.quiz.Quiz;
import com.dormelio.imps.ImpsAPI;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * A component that implements this interface provides a means for other entities such as
 * the whiteboard module to parse a quiz library file and create a list of Quiz objects.
 */
public interface QuizModelAPI extends ImpsAPI
{
    /**
     * Reads a quiz library from the passed file and returns an array of <code>Quiz</code>
     * objects contained in that library.
     */
    public Quiz[] readQuizLibrary(File src) throws IOException;
    /**
     * Same contract as the File overload, reading the library from a URL; read failures surface as
     * IOException.
     */
    public Quiz[] readQuizLibrary(URL src) throws IOException;
}
