package com.dormelio.groupware.quiz.module;

import com.dormelio.classroom.client.messaging.MessagePublisher;
import com.dormelio.classroom.client.messaging.MessagePublisherMetadata;
import com.dormelio.classroom.client.messaging.MessageRouter;
import com.dormelio.classroom.client.messaging.MessageType;
import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Publishes the quiz's events (started, stopped, handed in) to the message router. The
 * constructor registers the publisher with the router.
 */
@Singleton
public class QuizPublisher
{
    public static final String QUIZ_STARTED = "quiz-started";
    public static final String QUIZ_STOPPED = "quiz-stopped";
    public static final String QUIZ_HANDED_IN = "quiz-handed-in";

    private final String UNIQUE_NAME = "QuizPublisher";

    private final MessagePublisher publisher;
    private final I18n i18n;

    private Map<String, MessageType> msgTypes = new HashMap<String, MessageType>();

    @Inject
    public QuizPublisher(MessagePublisher pub, MessagePublisherMetadata meta, I18n localization,
        MessageRouter router, ModulePublisherInfo mod)
    {
        publisher = pub;
        i18n = localization;
        addType(QUIZ_STARTED, StringsProperties.QUIZPUBLISHER_TYPE_QUIZ_STARTED);
        addType(QUIZ_STOPPED, StringsProperties.QUIZPUBLISHER_TYPE_QUIZ_STOPPED);
        addType(QUIZ_HANDED_IN, StringsProperties.QUIZPUBLISHER_TYPE_QUIZ_HANDED_IN);
        meta.setPublisherDisplayName(i18n.getString(StringsProperties.QUIZPUBLISHER_DISPLAY_NAME));
        meta.setPublisherUniqueName(UNIQUE_NAME);
        meta.setPublisherIcon(mod.getModuleIcon());
        meta.setModuleName(mod.getNameOfModule());
        meta.setModuleDisplayName(mod.getDisplayNameOfModule());
        meta.setPublisherSupportedMessageTypes(new ArrayList<MessageType>(msgTypes.values()));
        publisher.setPublisherMetadata(meta);
        router.registerPublisher(publisher);
    }

    /**
     * Publishes that a quiz has started.
     *
     * @param msg the text of the message
     * @param isMe whether this client started it
     */
    public void sendQuizStartedMessage(String msg, boolean isMe)
    {
        publisher.sendTextMessage(msg, msgTypes.get(QUIZ_STARTED), isMe);
    }

    /**
     * Publishes that a quiz has stopped.
     *
     * @param msg the text of the message
     * @param isMe whether this client stopped it
     */
    public void sendQuizStoppedMessage(String msg, boolean isMe)
    {
        publisher.sendTextMessage(msg, msgTypes.get(QUIZ_STOPPED), isMe);
    }

    /**
     * Publishes that a quiz was handed in.
     *
     * @param msg the text of the message
     * @param isMe whether this client handed it in
     */
    public void sendQuizHandedInMessage(String msg, boolean isMe)
    {
        publisher.sendTextMessage(msg, msgTypes.get(QUIZ_HANDED_IN), isMe);
    }

    private void addType(String name, StringsProperties displayName)
    {
        msgTypes.put(name, new MessageType(name, i18n.getString(displayName), 5));
    }
}
