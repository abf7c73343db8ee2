package com.dormelio.groupware.agenda.module;

import com.dormelio.engine.command.LoadFileCommand;
import com.dormelio.engine.command.LoadMultimediaCommand;
import com.dormelio.engine.command.LoadWhiteboardCommand;
import com.dormelio.engine.command.StartQuizCommand;
import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaAction;
import com.dormelio.groupware.agenda.AgendaExecutable;
import com.dormelio.groupware.agenda.AgendaFile;
import com.dormelio.groupware.agenda.AgendaItem;
import com.dormelio.groupware.agenda.AgendaNode;
import com.dormelio.groupware.agenda.AgendaTopic;
import com.dormelio.groupware.agenda.AgendaUtils;
import com.dormelio.groupware.agenda.event.AgendaAdapter;
import com.dormelio.groupware.agenda.event.AgendaEvent;
import com.dormelio.groupware.agenda.module.action.ActionInfo;
import com.dormelio.groupware.agenda.module.action.ActionParameter;
import com.dormelio.groupware.agenda.module.action.ActionParameterValue;
import com.dormelio.groupware.agenda.module.event.AgendaValidatorEvent;
import com.dormelio.groupware.agenda.module.event.AgendaValidatorListener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks the agendas it monitors for problems that would make their actions fail when they run:
 * an action without a command or with one that is not known, a parameter that is missing or whose
 * value is not valid (an integer out of its range, an embedded file or URL that does not exist, a
 * file of a type the action cannot load, a choice the parameter does not offer, a quiz or
 * whiteboard screen that the named file does not hold), and files that exceed the quotas of the
 * modules that load them. Each problem found or resolved is told to the agenda's listeners.
 */
public class AgendaValidator
{
    /**
     * Looks into the files embedded in an agenda, for the parameters that name their content.
     */
    public interface EmbeddedContentProvider
    {
        /**
         * @return whether the quiz library file holds a quiz of the given name
         */
        boolean fileContainsQuiz(AgendaFile file, String quizName);

        /**
         * @return whether the whiteboard file holds the given screen (a name, or a path of names
         *         or indexes separated by ':')
         */
        boolean fileContainsScreen(AgendaFile file, String screen);
    }

    private EmbeddedContentProvider contentProvider;

    /** Quotas in bytes; 0 or less means none. */
    private long transferQuota;
    private long multimediaQuota;
    private long whiteboardQuota;

    /** The monitored agendas and their problems. */
    private Map<Agenda, Monitor> monitors = new HashMap<Agenda, Monitor>();

    /** The listeners of each agenda, whether it is monitored yet or not. */
    private Map<Agenda, List<AgendaValidatorListener>> listeners =
        new HashMap<Agenda, List<AgendaValidatorListener>>();

    public AgendaValidator(EmbeddedContentProvider contentProvider)
    {
        this.contentProvider = contentProvider;
    }

    /**
     * Starts checking an agenda, now and whenever it changes.
     */
    public synchronized void monitor(Agenda agenda)
    {
        if (monitors.containsKey(agenda))
        {
            return;
        }
        Monitor m = new Monitor(agenda);
        monitors.put(agenda, m);
        agenda.addAgendaListener(m);
        m.validate();
    }

    /**
     * Stops checking an agenda and forgets its problems.
     */
    public synchronized void stopMonitoring(Agenda agenda)
    {
        Monitor m = monitors.remove(agenda);
        if (m != null)
        {
            agenda.removeAgendaListener(m);
        }
    }

    public synchronized void addAgendaValidatorListener(Agenda agenda, AgendaValidatorListener l)
    {
        List<AgendaValidatorListener> ls = listeners.get(agenda);
        if (ls == null)
        {
            ls = new ArrayList<AgendaValidatorListener>();
            listeners.put(agenda, ls);
        }
        ls.add(l);
    }

    public synchronized void removeAgendaValidatorListener(Agenda agenda, AgendaValidatorListener l)
    {
        List<AgendaValidatorListener> ls = listeners.get(agenda);
        if (ls != null)
        {
            ls.remove(l);
        }
    }

    /**
     * @return the problems of an item of a monitored agenda, or null if it has none
     */
    public synchronized AgendaValidatorEvent[] getProblems(AgendaItem item)
    {
        for (Monitor m : monitors.values())
        {
            List<AgendaValidatorEvent> probs = m.problems.get(item);
            if (probs != null && !probs.isEmpty())
            {
                return probs.toArray(new AgendaValidatorEvent[0]);
            }
        }
        return null;
    }

    /**
     * @return the problems of a monitored agenda as a whole (its quotas), or null if it has none
     */
    public synchronized AgendaValidatorEvent[] getProblems(Agenda agenda)
    {
        Monitor m = monitors.get(agenda);
        List<AgendaValidatorEvent> probs = m == null ? null : m.problems.get(null);
        return probs == null || probs.isEmpty() ? null : probs.toArray(new AgendaValidatorEvent[0]);
    }

    public void setTransferQuota(long bytes)
    {
        transferQuota = bytes;
        validateAll();
    }

    public void setMultimediaQuota(long bytes)
    {
        multimediaQuota = bytes;
        validateAll();
    }

    public void setWhiteboardQuota(long bytes)
    {
        whiteboardQuota = bytes;
        validateAll();
    }

    /**
     * Checks again the actions of a command whose integer limits have changed.
     *
     * @param commandInterface the command's interface
     */
    public void recheckIntegerLimits(Class commandInterface)
    {
        validateAll();
    }

    private void validateAll()
    {
        List<Monitor> ms;
        synchronized (this)
        {
            ms = new ArrayList<Monitor>(monitors.values());
        }
        for (Monitor m : ms)
        {
            m.validate();
        }
    }

    private void fire(Agenda agenda, AgendaValidatorEvent e)
    {
        List<AgendaValidatorListener> ls;
        synchronized (this)
        {
            List<AgendaValidatorListener> l = listeners.get(agenda);
            ls = l == null ? new ArrayList<AgendaValidatorListener>() : new ArrayList<AgendaValidatorListener>(l);
        }
        for (AgendaValidatorListener l : ls)
        {
            if (e.getID() == AgendaValidatorEvent.PROBLEM_FOUND)
            {
                l.problemFound(e);
            }
            else
            {
                l.problemResolved(e);
            }
        }
    }

    /**
     * Keeps the problems of one agenda, keyed by item (null for the agenda's own), and checks the
     * agenda again when it changes.
     */
    private class Monitor extends AgendaAdapter
    {
        private Agenda agenda;
        private Map<AgendaItem, List<AgendaValidatorEvent>> problems =
            new HashMap<AgendaItem, List<AgendaValidatorEvent>>();

        Monitor(Agenda agenda)
        {
            this.agenda = agenda;
        }

        public void itemAdded(AgendaEvent event)
        {
            validate();
        }

        public void itemRemoved(AgendaEvent event)
        {
            validate();
        }

        public void itemPropertyChanged(AgendaEvent event)
        {
            validate();
        }

        /**
         * Checks the whole agenda and tells the listeners of the problems that are new and of
         * those that are gone.
         */
        void validate()
        {
            Map<AgendaItem, List<AgendaValidatorEvent>> found =
                new LinkedHashMap<AgendaItem, List<AgendaValidatorEvent>>();
            List<AgendaExecutable> executables = new ArrayList<AgendaExecutable>();

            for (int i = 0; i < agenda.getFileCount(); i++)
            {
                executables.add(agenda.getFile(i));
            }
            for (int i = 0; i < agenda.getNodeCount(); i++)
            {
                collect(agenda.getNode(i), executables);
            }
            for (AgendaExecutable exe : executables)
            {
                check(exe, found);
            }
            checkQuotas(executables, found);

            List<AgendaValidatorEvent> resolved = new ArrayList<AgendaValidatorEvent>();
            List<AgendaValidatorEvent> added = new ArrayList<AgendaValidatorEvent>();
            synchronized (AgendaValidator.this)
            {
                if (monitors.get(agenda) != this)
                {
                    return;
                }
                for (List<AgendaValidatorEvent> old : problems.values())
                {
                    for (AgendaValidatorEvent e : old)
                    {
                        if (!contains(found.get(e.getItem()), e))
                        {
                            resolved.add(new AgendaValidatorEvent(AgendaValidator.this,
                                AgendaValidatorEvent.PROBLEM_RESOLVED, agenda, e.getItem(),
                                e.getProblem(), e.getCulprit()));
                        }
                    }
                }
                for (List<AgendaValidatorEvent> now : found.values())
                {
                    for (AgendaValidatorEvent e : now)
                    {
                        if (!contains(problems.get(e.getItem()), e))
                        {
                            added.add(e);
                        }
                    }
                }
                problems = found;
            }
            for (AgendaValidatorEvent e : resolved)
            {
                fire(agenda, e);
            }
            for (AgendaValidatorEvent e : added)
            {
                fire(agenda, e);
            }
        }

        private void collect(AgendaNode node, List<AgendaExecutable> executables)
        {
            if (node instanceof AgendaTopic)
            {
                AgendaTopic topic = (AgendaTopic) node;
                for (int i = 0; i < topic.getNodeCount(); i++)
                {
                    collect(topic.getNode(i), executables);
                }
            }
            else if (node instanceof AgendaAction)
            {
                AgendaAction act = (AgendaAction) node;
                if (act.isCompoundAction())
                {
                    for (int i = 0; i < act.getActionCount(); i++)
                    {
                        collect(act.getAction(i), executables);
                    }
                }
                else
                {
                    executables.add(act);
                }
            }
        }

        private void check(AgendaExecutable exe, Map<AgendaItem, List<AgendaValidatorEvent>> found)
        {
            String cmd = exe.getCommandName();

            // A file without a command only travels with the agenda.
            if (cmd == null || cmd.length() == 0)
            {
                if (exe instanceof AgendaAction)
                {
                    add(found, exe, AgendaValidatorEvent.TYPE_COMMAND_NOT_SPECIFIED, null);
                }
                return;
            }

            ActionInfo info = Actions.getAction(cmd);
            if (info == null)
            {
                add(found, exe, AgendaValidatorEvent.TYPE_COMMAND_INVALID, cmd);
                return;
            }
            // An embedded file loads itself: its own name is its file parameter.
            if (exe instanceof AgendaFile)
            {
                return;
            }

            ActionParameter[] params = info.getParameters();
            for (int i = 0; i < params.length; i++)
            {
                checkParameter(exe, info, params[i], found);
            }
        }

        private void checkParameter(AgendaExecutable exe, ActionInfo info, ActionParameter p,
            Map<AgendaItem, List<AgendaValidatorEvent>> found)
        {
            String name = p.getName();
            String value = exe.getCommandParameter(name);

            if (value == null || value.length() == 0)
            {
                // Texts and check boxes may be left empty; the other kinds need a value unless
                // they have a default.
                if (p.getDefaultValue() == null && p.getType() != ActionParameter.TYPE_TEXT &&
                    p.getType() != ActionParameter.TYPE_BOOLEAN)
                {
                    add(found, exe, AgendaValidatorEvent.TYPE_PARAMETER_NOT_SPECIFIED, name);
                }
                return;
            }

            switch (p.getType())
            {
                case ActionParameter.TYPE_INTEGER:
                case ActionParameter.TYPE_INDEX:
                case ActionParameter.TYPE_DURATION_SECONDS:
                case ActionParameter.TYPE_DURATION_MINUTES:
                {
                    int v;
                    try
                    {
                        v = Integer.parseInt(value.trim());
                    }
                    catch (NumberFormatException ex)
                    {
                        add(found, exe, AgendaValidatorEvent.TYPE_PARAMETER_INTEGER_INVALID, name);
                        break;
                    }
                    if (v < p.getMinimumValue())
                    {
                        add(found, exe, AgendaValidatorEvent.TYPE_PARAMETER_INTEGER_TOO_SMALL, name);
                    }
                    else if (v > p.getMaximumValue())
                    {
                        add(found, exe, AgendaValidatorEvent.TYPE_PARAMETER_INTEGER_TOO_LARGE, name);
                    }
                    break;
                }

                case ActionParameter.TYPE_LIST:
                {
                    ActionParameterValue[] vals = p.getPossibleValues();
                    boolean known = false;
                    for (int i = 0; i < vals.length; i++)
                    {
                        known |= vals[i].getName().equalsIgnoreCase(value);
                    }
                    if (!known)
                    {
                        add(found, exe, AgendaValidatorEvent.TYPE_PARAMETER_INVALID, name);
                    }
                    break;
                }

                case ActionParameter.TYPE_FILE:
                case ActionParameter.TYPE_APPLICATION:
                    if (!new File(value).exists())
                    {
                        add(found, exe, AgendaValidatorEvent.TYPE_PARAMETER_FILE_INVALID, name);
                    }
                    break;

                case ActionParameter.TYPE_EMBEDDED_FILE_OR_URL:
                {
                    AgendaFile file = agenda.getFileByName(value);
                    if (file != null)
                    {
                        String ext = AgendaUtils.parseFileName(value)[1];
                        if (!info.containsExtension("*") &&
                            !info.containsExtension(ext == null ? "" : ext.toLowerCase()))
                        {
                            add(found, exe, AgendaValidatorEvent.TYPE_PARAMETER_FILE_TYPE_INVALID, name);
                        }
                    }
                    else if (value.indexOf("://") != -1)
                    {
                        try
                        {
                            new URL(value);
                        }
                        catch (MalformedURLException ex)
                        {
                            add(found, exe, AgendaValidatorEvent.TYPE_PARAMETER_URL_INVALID, name);
                        }
                    }
                    else
                    {
                        add(found, exe, AgendaValidatorEvent.TYPE_PARAMETER_FILE_INVALID, name);
                    }
                    break;
                }

                case ActionParameter.TYPE_TEXT:
                    checkContent(exe, info, name, value, found);
                    break;

                default:
                    break;
            }
        }

        /**
         * A quiz to start must be in one of the agenda's quiz libraries, and a whiteboard screen
         * in the whiteboard file that the action loads (or, for a screen change, in any of the
         * agenda's whiteboard files).
         */
        private void checkContent(AgendaExecutable exe, ActionInfo info, String name, String value,
            Map<AgendaItem, List<AgendaValidatorEvent>> found)
        {
            if (contentProvider == null)
            {
                return;
            }
            boolean quiz = StartQuizCommand.class.equals(info.getCommandInterface()) &&
                name.equals("quizName");
            boolean screen = name.equals("screen");
            if (!quiz && !screen)
            {
                return;
            }

            AgendaFile loaded = null;
            if (screen && LoadWhiteboardCommand.class.equals(info.getCommandInterface()))
            {
                String file = exe.getStringParameter("file");
                loaded = file == null ? null : agenda.getFileByName(file);
                if (loaded == null)
                {
                    return;
                }
            }

            for (int i = 0; i < agenda.getFileCount(); i++)
            {
                AgendaFile f = agenda.getFile(i);
                if (loaded != null && f != loaded)
                {
                    continue;
                }
                if (quiz ? contentProvider.fileContainsQuiz(f, value)
                         : contentProvider.fileContainsScreen(f, value))
                {
                    return;
                }
            }
            add(found, exe, AgendaValidatorEvent.TYPE_PARAMETER_INVALID, name);
        }

        /**
         * The embedded files that the agenda loads through each module, counted once each,
         * must fit that module's quota.
         */
        private void checkQuotas(List<AgendaExecutable> executables,
            Map<AgendaItem, List<AgendaValidatorEvent>> found)
        {
            Class[] commands = { LoadFileCommand.class, LoadMultimediaCommand.class,
                LoadWhiteboardCommand.class };
            long[] quotas = { transferQuota, multimediaQuota, whiteboardQuota };

            for (int c = 0; c < commands.length; c++)
            {
                if (quotas[c] <= 0)
                {
                    continue;
                }
                Map<AgendaFile, Boolean> files = new HashMap<AgendaFile, Boolean>();
                for (AgendaExecutable exe : executables)
                {
                    if (!commands[c].getName().equals(exe.getCommandName()))
                    {
                        continue;
                    }
                    AgendaFile f = exe instanceof AgendaFile ? (AgendaFile) exe
                        : agenda.getFileByName(exe.getStringParameter("file"));
                    if (f != null)
                    {
                        files.put(f, Boolean.TRUE);
                    }
                }
                long size = 0;
                for (Iterator<AgendaFile> it = files.keySet().iterator(); it.hasNext();)
                {
                    size += new File(it.next().getPath()).length();
                }
                if (size > quotas[c])
                {
                    add(found, null, AgendaValidatorEvent.TYPE_QUOTA_EXCEEDED, commands[c]);
                }
            }
        }

        private void add(Map<AgendaItem, List<AgendaValidatorEvent>> found, AgendaExecutable exe,
            int problem, Object culprit)
        {
            AgendaItem item = (AgendaItem) exe;
            List<AgendaValidatorEvent> l = found.get(item);
            if (l == null)
            {
                l = new ArrayList<AgendaValidatorEvent>();
                found.put(item, l);
            }
            l.add(new AgendaValidatorEvent(AgendaValidator.this, AgendaValidatorEvent.PROBLEM_FOUND,
                agenda, item, problem, culprit));
        }

        private boolean contains(List<AgendaValidatorEvent> list, AgendaValidatorEvent e)
        {
            if (list == null)
            {
                return false;
            }
            for (AgendaValidatorEvent o : list)
            {
                if (o.getProblem() == e.getProblem() &&
                    (o.getCulprit() == null ? e.getCulprit() == null : o.getCulprit().equals(e.getCulprit())))
                {
                    return true;
                }
            }
            return false;
        }
    }
}
