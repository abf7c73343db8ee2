/*
 * Keeps the whiteboard's registered templates in two maps, one keyed by name and one by Short id,
 * both holding the same envelope objects and guarded by templateRegistryLock. Registration goes
 * through register, which takes the next dynamic id when none is given and rejects a duplicate id
 * or name. A dynamically numbered registration, like every removal, fires an event that is sent to
 * other clients and then handed to local listeners. The templateFactory methods locate a
 * registered template by name or by an id read from a stream and build a new instance of its class
 * by reflection. They use one of three static constructor signatures, built by the first registry
 * constructed.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.interfaces.AttributeList;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.interfaces.UniqueObjectID;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TooManyListenersException;

/**
 * Implements a Registry of templates, indexed both by (lower case) name and by
 * id. Templates registered without an id are given the next dynamic id
 * (starting at 1) and their registration is sent to the other clients.
 * <p>
 * templateFactory builds new instances from a located template by reflection,
 * using the context, element or stream constructor of the template's class.
 */
public class TemplateRegistry {

    /**
     * Pairs a template with the name and id it is registered under; one envelope is stored in both
     * maps, so either lookup reaches the same record.
     */
    public class RegisteredTemplateEnvelope {

        private RegisteredTemplate temp;
        private Short registeredID;
        private String registeredName;

        public RegisteredTemplateEnvelope(RegisteredTemplate template,
                String tempName, Short id) {
            temp = template;
            registeredName = tempName;
            registeredID = id;
            // Stamps the registration onto the template itself, so the template's own name and
            // registered id match the keys it is stored under.
            temp.setRegisteredID(id);
            temp.setName(tempName);

        }

        public String toString() {
            return ("Envelope: registeredName: " + registeredName
                    + ", id: " + registeredID
                    + ", template: " + temp);
        }

        public RegisteredTemplate getTemplate() {
            return temp;
        }

        public Short getID() {
            return registeredID;
        }

        public String getName() {
            return registeredName;
        }

        /**
         * Reports the concrete runtime class of the template rather than RegisteredTemplate.
         */
        public String getClassName() {
            return temp.getClass().getName();
        }
    }
    /**
     * Values are RegisteredTemplateEnvelope; keys are the template's name, lower-cased when
     * register was given a non-null name.
     */
    private HashMap templateByNameMap;
    /**
     * Keys are Short ids; values are the same envelope objects as in templateByNameMap.
     */
    private HashMap templateByIDMap;
    private WhiteboardContext context;
    /**
     * Listeners called, in insertion order, after each fired registration or removal event;
     * duplicates are refused when adding.
     */
    private ArrayList templateRegistrationListeners;
    /**
     * Constructor parameter lists shared by all instances: contextSignature is
     * (WhiteboardContext), elementSignature adds WBElement and ProgressUpdate, streamSignature
     * adds WBInputStream.
     */
    private static Class[] contextSignature = null;
    private static Class[] elementSignature = null;
    private static Class[] streamSignature = null;
    /**
     * Next dynamic id, starting at 1; only register draws from it, and ids passed in explicitly
     * never advance it.
     */
    private short templateID;
    /**
     * Guards both maps, the listener list and templateID. Java monitors are re-entrant, so
     * register may call contains, getTemplate and itself while already holding it.
     */
    private Object templateRegistryLock = new Object();
    /**
     * Cached Class objects for the signature arrays, each filled on first use through
     * classForName.
     */
    static Class whiteboardContextClass;
    static Class wbElementClass;
    static Class progressUpdateClass;
    static Class wbInputStreamClass;

    public TemplateRegistry(WhiteboardContext context) {
        templateByNameMap = new HashMap();
        templateByIDMap = new HashMap();
        this.context = context;
        templateRegistrationListeners = new ArrayList();
        //Define unique dynamic template starting id
        templateID = 1;
        // Each static signature array is built only while still null, so later registries reuse
        // the arrays; a class that cannot be found makes this constructor throw
        // NoClassDefFoundError.
        if (contextSignature == null) {
            contextSignature = new Class[]{
                        whiteboardContextClass == null ? (whiteboardContextClass = classForName("com.dormelio.groupware.whiteboard.WhiteboardContext")) : whiteboardContextClass
                    };
        }
        if (elementSignature == null) {
            elementSignature = new Class[]{
                        whiteboardContextClass == null ? (whiteboardContextClass = classForName("com.dormelio.groupware.whiteboard.WhiteboardContext")) : whiteboardContextClass,
                        wbElementClass == null ? (wbElementClass = classForName("com.dormelio.groupware.whiteboard.xml.WBElement")) : wbElementClass,
                        progressUpdateClass == null ? (progressUpdateClass = classForName("com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate")) : progressUpdateClass,};

        }
        if (streamSignature == null) {
            streamSignature = new Class[]{
                        whiteboardContextClass == null ? (whiteboardContextClass = classForName("com.dormelio.groupware.whiteboard.WhiteboardContext")) : whiteboardContextClass,
                        wbInputStreamClass == null ? (wbInputStreamClass = classForName("com.dormelio.groupware.whiteboard.conference.WBInputStream")) : wbInputStreamClass
                    };

        }

    }

    /**
     * Registers a TemplateRegistrationEvent as a template in its own right.
     * registerTemplate(template) passes no id, so it takes the next dynamic id (1 on a fresh
     * registry) and its registration is broadcast; the Short 0 here is only the event's own
     * constructor argument.
     */
    public void initialize() {
        TemplateRegistrationEvent tempRegEvent = new TemplateRegistrationEvent(
                context, false, "", new Short((short) 0), null);
        registerTemplate(tempRegEvent);
    }

    /**
     * Uses the template's current name and a dynamic id; returns the existing template if the name
     * is already taken, or null on a clash found in register.
     */
    public RegisteredTemplate registerTemplate(RegisteredTemplate template) {
        return register(template, template.getName(), null);
    }

    public RegisteredTemplate registerTemplate(RegisteredTemplate template,
            String registeredName) {
        return register(template, registeredName, null);
    }

    /**
     * An explicit id is used as given and, unlike the dynamic path, no registration event is
     * fired.
     */
    public RegisteredTemplate registerTemplate(RegisteredTemplate template,
            String registeredName, Short id) {
        return register(template, registeredName, id);
    }

    /**
     * Public method to constitute a template from a previously saved id &
     * classname.
     *
     * @param id if 0, is defined from the dynamic id sequence.
     * @param name
     * @param className
     */
    public void loadTemplate(short id, String name, String className) {
        /*
         * Use reflection to load and invoke templates.
         *
         * First, use a custom "TemplateClassLoader" to load
         * the class that implements the template, using its
         * 'loadClass(String name, boolean resolve)' method.
         *
         * Then use reflection to instantiate the class
         * and add it to the template registry.
         *
         */

        Constructor con = null;
        // Zero means no saved id: null makes register draw the next dynamic id and broadcast the
        // registration, while any other id is stored without an event.
        Short localID = (id != 0) ? new Short(id) : null;

        Debug.lockEnter(this, "loadTemplate",
                "templateRegistryLock", templateRegistryLock);
        // Only class loading and constructor lookup run under the lock; instantiation below runs
        // outside it.
        synchronized (templateRegistryLock) {
            TemplateClassLoader loader = new TemplateClassLoader();
            try {
                // A failure here leaves con null, so the newInstance call below throws and is
                // logged by the second catch instead of registering anything.
                Class myClass = loader.loadClass(className, true);
                // Create constructor with WhiteboardContext argument
                con = myClass.getConstructor(contextSignature);

            } catch (Exception ex) {
                Debug.exception(this, "loadTemplate", ex, true,
                        "Cannot find: " + name
                        + ", classname: " + className
                        + ", id=" + id);
            }
        }
        Debug.lockLeave(this, "loadTemplate",
                "templateRegistryLock", templateRegistryLock);
        try {
            // Instantiate the class with a whiteboard context
            Object obj = con.newInstance(context);
            if (obj != null) {
                if (obj instanceof RegisteredTemplate) {
                    //Register the new template map
                    registerTemplate((RegisteredTemplate) obj, name, localID);

                } else {
                    Debug.error("Class: " + className
                            + " is not a RegisteredTemplate.");
                }
            }
        } catch (Exception cnf) {
            Debug.exception(this, "loadTemplate", cnf, true,
                    "Cannot find: " + name
                    + ", classname: " + className
                    + ", id=" + id);
        }
    }

    /**
     * Remove a registered template, using a name string. Does no checks on
     * implications of removal.
     *
     * @param registeredName
     */
    public void removeTemplate(String registeredName) {

        Debug.lockEnter(this, "removeTemplate", "templateRegistryLock", templateRegistryLock);
        synchronized (templateRegistryLock) {

            // Lookups lower-case the name, so removing "Pen" finds an entry that register stored
            // under the key "pen".
            if (!templateByNameMap.containsKey(registeredName == null ? null : registeredName.toLowerCase())) {
                Debug.error("TemplateRegistry: Attempt to remove non-existant template: "
                        + registeredName);
            } else {
                // getEnvelope lower-cases the name again, so it finds the same entry the check
                // just found.
                RegisteredTemplateEnvelope env = getEnvelope(registeredName);
                removeTemplateByEnvelope(env);
            }
        }
        Debug.lockLeave(this, "removeTemplate", "templateRegistryLock", templateRegistryLock);
    }

    /**
     * Remove a registered template, using an id short. Does no checks on
     * implications of removal.
     *
     * @param id
     */
    public void removeTemplate(Short id) {
        Debug.lockEnter(this, "removeTemplate", "templateRegistryLock", templateRegistryLock);
        synchronized (templateRegistryLock) {

            // Looks the id up directly in the id map, without consulting names.
            if (!templateByIDMap.containsKey(id)) {
                Debug.error("TemplateRegistry: Attempt to remove non-existant template #"
                        + id.shortValue());
            } else {
                RegisteredTemplateEnvelope env = getEnvelope(id);
                removeTemplateByEnvelope(env);
            }
        }
        Debug.lockLeave(this, "removeTemplate", "templateRegistryLock", templateRegistryLock);
    }

    /**
     * Remove a registered template, using the template itself. Does no checks on
     * implications of removal.
     *
     * @param temp
     */
    public void removeTemplate(RegisteredTemplate temp) {
        Debug.lockEnter(this, "removeTemplate", "templateRegistryLock", templateRegistryLock);
        synchronized (templateRegistryLock) {

            // Compares the template's current name against the keys as it stands, without
            // lower-casing; register has already set that name to the lower-cased key when it was
            // given one.
            if (!templateByNameMap.containsKey(temp.getName())) {
                Debug.error("TemplateRegistry: Attempt to remove non-existant template: "
                        + temp.getName());
            } else {
                RegisteredTemplateEnvelope env = getEnvelope(temp.getName());
                removeTemplateByEnvelope(env);
            }
        }
        Debug.lockLeave(this, "removeTemplate", "templateRegistryLock", templateRegistryLock);
    }

    /**
     * Removes the envelope from both maps and fires a removal event.
     *
     * @param env envelope of the template to remove
     */
    private void removeTemplateByEnvelope(RegisteredTemplateEnvelope env) {

        // The callers check the key first, so a null envelope here only follows a lookup that
        // found nothing.
        if (env == null) {
            Debug.error("TemplateRegistry: attempt to remove non-existant template");
            return;
        }
        // The removal event is built before the maps change, so it still carries the entry's name,
        // id and template.
        TemplateRegistrationEvent removalEvent
                = new TemplateRegistrationEvent(context, false,
                env.getName(), env.getID(), env.getTemplate());
        // Each map is removed from separately and a miss is only logged, so an envelope present in
        // just one map is still removed from the other.
        if (templateByIDMap.remove(env.getID()) == null) {
            Debug.message(this, "removeTemplateByEnvelope", "envelope not removed from templateByID: " + env);
        }
        if (templateByNameMap.remove(env.getName()) == null) {
            Debug.message(this, "removeTemplateByEnvelope", "envelope not removed from templateByName: " + env);
        }
        // Removal reaches other clients and local listeners like a registration does, with the add
        // flag false; callers hold templateRegistryLock throughout.
        fireTemplateRegistrationEvent(removalEvent);
        env = null;
    }

    /**
     * Returns null for a null or unknown name; matching ignores case.
     */
    public RegisteredTemplate getTemplate(String registeredName) {
        Debug.lockEnter(this, "getTemplate", "templateRegistryLock", templateRegistryLock);
        try {
            synchronized (templateRegistryLock) {
                RegisteredTemplateEnvelope temp = getEnvelope(registeredName);
                return (temp == null) ? null : temp.getTemplate();
            }
        } finally {
            Debug.lockLeave(this, "getTemplate", "templateRegistryLock", templateRegistryLock);
        }
    }

    public RegisteredTemplate getTemplate(Short id) {
        Debug.lockEnter(this, "getTemplate", "templateRegistryLock", templateRegistryLock);
        try {
            synchronized (templateRegistryLock) {
                RegisteredTemplateEnvelope temp = getEnvelope(id);
                return (temp == null) ? null : temp.getTemplate();
            }
        } finally {
            Debug.lockLeave(this, "getTemplate", "templateRegistryLock", templateRegistryLock);
        }
    }

    /**
     * Emptiness and size are judged by the name map alone.
     */
    public boolean isEmpty() {
        Debug.lockEnter(this, "isEmpty", "templateRegistryLock", templateRegistryLock);
        try {
            synchronized (templateRegistryLock) {
                return (templateByNameMap.isEmpty());
            }
        } finally {
            Debug.lockLeave(this, "isEmpty", "templateRegistryLock", templateRegistryLock);
        }
    }

    /**
     * Empties both maps without firing removal events and without resetting templateID, so later
     * dynamic ids keep counting up.
     */
    public void clear() {
        Debug.lockEnter(this, "clear", "templateRegistryLock", templateRegistryLock);
        try {
            synchronized (templateRegistryLock) {
                templateByNameMap.clear();
                templateByIDMap.clear();
            }
        } finally {
            Debug.lockLeave(this, "clear", "templateRegistryLock", templateRegistryLock);
        }
    }

    /**
     * Matches by the template's lower-cased name, not by object identity: a different template
     * registered under the same name also counts.
     */
    public boolean contains(RegisteredTemplate template) {
        Debug.lockEnter(this, "contains", "templateRegistryLock", templateRegistryLock);
        try {
            synchronized (templateRegistryLock) {
                return (template != null && template.getName() != null)
                        ? templateByNameMap.containsKey(template.getName().toLowerCase())
                        : false;
            }
        } finally {
            Debug.lockLeave(this, "contains", "templateRegistryLock", templateRegistryLock);
        }
    }

    public boolean contains(String registeredName) {
        Debug.lockEnter(this, "contains", "templateRegistryLock", templateRegistryLock);
        try {
            synchronized (templateRegistryLock) {
                return (registeredName == null) ? false
                        : templateByNameMap.containsKey(registeredName.toLowerCase());
            }
        } finally {
            Debug.lockLeave(this, "contains", "templateRegistryLock", templateRegistryLock);
        }
    }

    public boolean contains(Short id) {
        Debug.lockEnter(this, "contains", "templateRegistryLock", templateRegistryLock);
        try {
            synchronized (templateRegistryLock) {
                return (id == null) ? false
                        : templateByIDMap.containsKey(id);
            }
        } finally {
            Debug.lockLeave(this, "contains", "templateRegistryLock", templateRegistryLock);
        }
    }

    public int size() {
        Debug.lockEnter(this, "size", "templateRegistryLock", templateRegistryLock);
        try {
            synchronized (templateRegistryLock) {
                return templateByNameMap.size();
            }
        } finally {
            Debug.lockLeave(this, "size", "templateRegistryLock", templateRegistryLock);
        }
    }

    /**
     * Lower-casing here lets every name lookup ignore case, matching the keys register stores.
     */
    private RegisteredTemplateEnvelope getEnvelope(String registeredName) {
        return (registeredName == null) ? null
                : (RegisteredTemplateEnvelope) templateByNameMap.get(registeredName.toLowerCase());
    }

    private RegisteredTemplateEnvelope getEnvelope(Short id) {
        return (id == null) ? null
                : (RegisteredTemplateEnvelope) templateByIDMap.get(id);
    }

    /**
     * <b>for internal use only</b>
     * <p>
     * registers the template at the given identifier (defined by id short). If
     * no id is given, the next dynamic id is used and the registration is sent.
     *
     * @return the registered (or already registered) template, or null on a
     * duplicate id or name
     */
    private RegisteredTemplate register(RegisteredTemplate template, String registeredName, Short id) {
        Debug.lockEnter(this, "register", "templateRegistryLock", templateRegistryLock);
        try {
            synchronized (templateRegistryLock) {
                // An existing name wins: the already registered template is returned, and the new
                // one is neither stored nor given an id.
                if (contains(registeredName)) {
                    return getTemplate(registeredName);
                } else {
                    if (registeredName != null) {
                        // When registeredName is null the template keeps its own name, and that
                        // name is used as the key unchanged.
                        template.setName(registeredName.toLowerCase());
                    }
                    boolean defined = false;
                    Short localID = id;

                    // Example: on a fresh registry the first call without id gets 1 and templateID
                    // becomes 2; defined records that this registration must be broadcast.
                    if (id == null) {
                        localID = new Short(templateID++);
                        defined = true;
                    }
                    // Building the envelope writes localID and the name onto the template before
                    // the duplicate checks below run.
                    RegisteredTemplateEnvelope envelope
                            = new RegisteredTemplateEnvelope(template, template.getName(), localID);
                    // put returns any envelope already under this id; it is put back so the
                    // earlier registration survives, and null is returned.
                    Object previousEnvelope = templateByIDMap.put(localID, envelope);
                    if (previousEnvelope != null) {
                        templateByIDMap.put(localID, previousEnvelope);
                        Debug.error("TemplateRegistry - duplicate registered id ("
                                + localID.shortValue() + ") - Template: " + template);
                        return null;
                    }
                    // A name can still clash here when registeredName was null, because
                    // contains(null) is false; the id entry just added is taken out again so both
                    // maps keep the same entries.
                    if (templateByNameMap.put(template.getName(), envelope) != null) {
                        if (templateByIDMap.remove(localID) == null) {
                            Debug.message(this, "register", "localId not removed from templateByID: " + localID);
                        }
                        Debug.error("TemplateRegistry - duplicate registered name ("
                                + template.getName() + ") - Template: " + template);
                        return null;
                    }
                    // The context is set only after both maps accepted the entry.
                    template.setContext(context);
                    // Only dynamically numbered registrations are broadcast; one with an explicit
                    // id is stored silently.
                    if (defined) {
                        sendTemplateRegistration(true, template, localID);
                    }
                    // register any attributes or related templates
                    if (template instanceof AttributeList) {
                        // Each RegisteredTemplate in the attribute list is registered under its
                        // own name with a dynamic id; other entries are skipped, and a name
                        // already present returns early in the nested call.
                        List list = ((AttributeList) template).getAttributeList();
                        Iterator itr = list.iterator();
                        while (itr.hasNext()) {
                            Object o = itr.next();
                            if (o instanceof RegisteredTemplate) {
                                RegisteredTemplate rt = (RegisteredTemplate) o;
                                registerTemplate(rt, rt.getName());
                            }
                        }
                    }
                    // Returns the template passed in, now carrying its registered name, id and
                    // context.
                    return template;
                }
            }
        } finally {
            Debug.lockLeave(this, "register", "templateRegistryLock", templateRegistryLock);
        }
    }

    /**
     * Bundles every entry of the id map into one TemplateRegistrationEvent, created by the first
     * entry and extended with add for the rest, and sends it only to clientAddress; local
     * listeners are not notified, and entry order follows HashMap iteration.
     */
    public void replayRegisteredTemplates(short clientAddress) {
        Debug.lockEnter(this, "replayRegisteredTemplates", "templateRegistryLock", templateRegistryLock);
        synchronized (templateRegistryLock) {
            TemplateRegistrationEvent tre = null;
            Set keys = templateByIDMap.keySet();
            Iterator itr = keys.iterator();
            while (itr.hasNext()) {
                Short id = (Short) itr.next();
                // getTemplate re-enters templateRegistryLock, which this thread already holds.
                RegisteredTemplate template = getTemplate(id);
                if (tre == null) {
                    tre = new TemplateRegistrationEvent(context, true,
                            template.getName(),
                            id,
                            template);
                } else {
                    tre.add(true,
                            template.getName(),
                            id,
                            template);
                }
            }
            // An empty registry sends nothing and only logs.
            if (tre != null) {
                sendTemplateRegistrationEvent(tre, clientAddress);
            } else {
                Debug.message(this, "replayRegisteredTemplates",
                        "Did not send to: " + clientAddress
                        + ", " + tre);
            }
        }
        Debug.lockLeave(this, "replayRegisteredTemplates", "templateRegistryLock", templateRegistryLock);
    }

    /**
     * Reads a template id from the stream and locates the registered template.
     */
    public RegisteredTemplate templateLocator(DataInputStream istr) {
        Debug.lockEnter(this, "templateLocator", "templateRegistryLock", templateRegistryLock);
        try {
            synchronized (templateRegistryLock) {
                Short id = null;
                try {
                    // Reads the id as a short from the stream; on IOException nothing is located
                    // and null is returned.
                    id = new Short(WBUtils.readShort(istr, "Temp reg locate id"));
                } catch (IOException ioe) {
                    Debug.error(this, "templateLocator", ioe.getMessage()
                            + ", for templateId: " + id);
                    return null;
                }
                RegisteredTemplate template
                        = context.getTemplateRegistry().getTemplate(id);
                if (template == null) {
                    Debug.error(this, "templateLocator", "Cannot locate unknown template - ID=" + id);
                }
                return template;
            }
        } finally {
            Debug.lockLeave(this, "templateLocator", "templateRegistryLock", templateRegistryLock);
        }
    }

    /**
     * Builds a new instance from the template registered under name, using the (WhiteboardContext,
     * WBElement, ProgressUpdate) constructor; a template that is not a UniqueObjectID, or no
     * template at all, gives null.
     */
    public RegisteredTemplate templateFactory(String name,
            WBElement element,
            ProgressUpdate update) {

        RegisteredTemplate template = templateLocator(name);
        if (!(template instanceof UniqueObjectID)) {
            return null;
        }

        RegisteredTemplate retObject = null;
        try {
            Constructor con
                    = template.getClass().getConstructor(elementSignature);
            // Any reflection failure is logged and null returned; on success the new object is
            // linked to the template it was built from via setTemplate.
            retObject = (RegisteredTemplate) con.newInstance(context, element, update);
            retObject.setTemplate(template);

        } catch (Exception e) {
            Debug.exception(this, "templateFactory", e, true);
        }
        return retObject;
    }

    /**
     * Reads a template id from istr, then passes the same stream to the (WhiteboardContext,
     * WBInputStream) constructor, which receives it positioned just after the id.
     */
    public RegisteredTemplate templateFactory(DataInputStream istr) {
        RegisteredTemplate template = templateLocator(istr);
        RegisteredTemplate retObject = null;
        if (template != null) {
            try {
                Constructor con
                        = template.getClass().getConstructor(streamSignature);
                retObject = (RegisteredTemplate) con.newInstance(context, istr);
                retObject.setTemplate(template);
            } catch (Exception e) {
                Debug.exception(this, "templateFactory", e, true, template.getName() + "(" + template.getRegisteredID() + ") does not have a StreamSignature");
            }
        }
        return retObject;
    }

    /**
     * Uses the single-argument context constructor; an unregistered name leaves template null, the
     * resulting exception is logged and null is returned.
     */
    public RegisteredTemplate templateFactory(String name) {
        RegisteredTemplate template = templateLocator(name);
        RegisteredTemplate retObject = null;
        try {
            Constructor con
                    = template.getClass().getConstructor(contextSignature);
            retObject = (RegisteredTemplate) con.newInstance(context);
            retObject.setTemplate(template);

        } catch (Exception e) {
            Debug.exception(this, "templateFactory", e, true);
        }
        return retObject;
    }

    /**
     * Looks up by name through the context's registry, ignoring case, and logs when nothing is
     * found.
     */
    public RegisteredTemplate templateLocator(String name) {
        Debug.lockEnter(this, "templateLocator", "templateRegistryLock", templateRegistryLock);
        try {
            synchronized (templateRegistryLock) {
                RegisteredTemplate temp = context.getTemplateRegistry().getTemplate(name);
                if (temp == null) {
                    Debug.error("TemplateLocator: Cannot locate unknown template - name=" + name);
                }
                return temp;
            }
        } finally {
            Debug.lockLeave(this, "templateLocator", "templateRegistryLock", templateRegistryLock);
        }
    }

    /****************** Template Registration Listeners *************************/
    public void addTemplateRegistrationListener(
            TemplateRegistrationListener l) throws TooManyListenersException {
        // Adding the same listener twice throws TooManyListenersException and leaves the list
        // unchanged.
        Debug.lockEnter(this, "addTemplateRegistrationListener", "templateRegistryLock", templateRegistryLock);
        synchronized (templateRegistryLock) {
            // the same listener may not be added twice
            if (templateRegistrationListeners.contains(l)) {
                throw new TooManyListenersException("addTemplateRegistrationListener");
            } else {
                templateRegistrationListeners.add(l);
            }
        }
        Debug.lockLeave(this, "addTemplateRegistrationListener", "templateRegistryLock", templateRegistryLock);
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    public void removeTemplateRegistrationListener(
            TemplateRegistrationListener l) {
        Debug.lockEnter(this, "removeTemplateRegistrationListener", "templateRegistryLock", templateRegistryLock);
        synchronized (templateRegistryLock) {
            templateRegistrationListeners.remove(l);
        }
        Debug.lockLeave(this, "removeTemplateRegistrationListener", "templateRegistryLock", templateRegistryLock);
    }

    /**
     * Wraps one template in an event with the given add flag and fires it; register calls this
     * with true for each dynamically numbered template.
     */
    public void sendTemplateRegistration(boolean add,
            RegisteredTemplate temp,
            Short localID) {

        Debug.lockEnter(this, "sendTemplateRegistration", "templateRegistryLock", templateRegistryLock);
        synchronized (templateRegistryLock) {
            TemplateRegistrationEvent tre = new TemplateRegistrationEvent(context,
                    add,
                    temp.getName(),
                    localID,
                    temp);
            fireTemplateRegistrationEvent(tre);
        }
        Debug.lockLeave(this, "sendTemplateRegistration", "templateRegistryLock", templateRegistryLock);
    }

    /**
     * Sends the registration event to the other clients and notifies the local
     * listeners.
     *
     * @param tre the registration event
     */
    private void fireTemplateRegistrationEvent(TemplateRegistrationEvent tre) {
        // nothing to do until the client list is available
        if (context.getClientList() == null) {
            return;
        }
        // myAddress lets the server skip itself when sending to each client.
        short myAddress = context.getClientList().getMyAddress();

        if (context.isClient()) {
            // To notify the server and all other clients, sendDirective to address
            // 0 which is an abbreviation for all attached clients
            sendTemplateRegistrationEvent(tre, (short) 0);
        } else {
            // On the server, the event goes as one directive per address to every listed client
            // except this one.
            Iterator iter = context.getClientList().iterator();
            while (iter.hasNext()) {
                ClientInfo clientInfo = (ClientInfo) iter.next();
                if (clientInfo.getAddress() != myAddress) {
                    sendTemplateRegistrationEvent(tre, clientInfo.getAddress());
                }
            }
        }
        // Local listeners run after the network sends, on the calling thread, while the caller
        // still holds templateRegistryLock.
        Iterator itr = templateRegistrationListeners.iterator();
        while (itr.hasNext()) {
            TemplateRegistrationListener target
                    = (TemplateRegistrationListener) itr.next();
            target.onTemplateRegistration(tre);
        }
    }

    private void sendTemplateRegistrationEvent(TemplateRegistrationEvent tre,
            short clientAddress) {
        // While offline or before a data processor exists, nothing is sent and no error is raised.
        if (context.getDataProcessor() != null && context.isOnline()) {
            context.getDataProcessor().sendDirective(
                    (byte) 1,
                    tre,
                    clientAddress);
        }
    }

    /**
     * Lists each id key with the envelope's name and the id stored on the template, which match
     * for entries made by register.
     */
    public String toString() {
        Debug.lockEnter(this, "toString", "templateRegistryLock", templateRegistryLock);
        try {
            synchronized (templateRegistryLock) {
                StringBuffer buf = new StringBuffer();

                buf.append("TemplateRegistry: "
                        + templateByIDMap.size() + " Elements "
                        + "(online=" + context.isOnline() + ")\n");

                Set keys = templateByIDMap.keySet();
                Iterator itr = keys.iterator();
                while (itr.hasNext()) {
                    Short id = (Short) itr.next();
                    RegisteredTemplateEnvelope temp
                            = (RegisteredTemplateEnvelope) templateByIDMap.get(id);
                    buf.append("  " + id.shortValue()
                            + "  " + temp.getName()
                            + ", id: " + temp.getTemplate().getRegisteredID()
                            + "\n");
                }
                return buf.toString();
            }
        } finally {
            Debug.lockLeave(this, "toString", "templateRegistryLock", templateRegistryLock);
        }
    }

    /**
     * <b>for internal use only</b>
     *
     * Lookup a class by name, used to build the constructor signatures.
     *
     * @param className Fully qualified class name
     * @return The class that corresponds to the class name
     */
    static Class classForName(String className) {
        // Turns the checked ClassNotFoundException into NoClassDefFoundError so the signature
        // setup in the constructor needs no throws clause.
        try {
            return (Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
