/*
 * Builds modules from located classes and drives them through named lifecycle states, each state
 * running one functor over every module. loadModules first instantiates each class through its own
 * injector (the create state), then runs the load functors in registration order; unloadModules
 * runs the unload functors, which are kept in reverse registration order. Each step announces
 * ENTERING and EXITING states to state listeners, runs its tasks through the threading engine
 * wrapped by the execution monitor for progress, and records per-task timings for
 * performanceSummary. The injector, execution monitor, listener registry and threading engine
 * arrive by injection and must be set before loading.
 */
package com.dormelio.framework.moduleloading;

import com.dormelio.framework.moduleloading.states.ModulesState;
import com.dormelio.framework.moduleloading.states.ModulesState.Status;
import com.dormelio.framework.moduleloading.states.ModulesStateClerk;
import com.dormelio.framework.moduleloading.states.ModulesStateListener;
import com.dormelio.framework.moduleloading.states.ModulesStateSrc;
import com.dormelio.framework.moduleloading.threadingengine.ThreadingEngine;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleContainer<T extends Module> implements ModulesStateSrc, Iterable<T> {

  public static final DebugFlag LOG_APP_STATES = DebugFlag.get("mlf.logstates");

  private String bindingSuffix = "GuiceBindings";
  private String moduleSuffix = "Module";
  private ModulesState modulesState;
  private ModulesStateClerk stateClerk;
  /**
   * Load functors run in the order added; the constructor puts start before attach, so later
   * additions run after both.
   */
  private List<StateFunctorPair<T>> loadFunctors = new CopyOnWriteArrayList<>();
  /**
   * Unload functors are inserted at the front, so they run in reverse: the constructor leaves
   * detach before stop, and any later addition runs before both.
   */
  private List<StateFunctorPair<T>> unloadFunctors = new CopyOnWriteArrayList<>();
  /**
   * Every functor run on every module is appended here across all loads and unloads, and
   * performanceSummary reads it.
   */
  private List<FunctorRunnable<T>> performanceLog = new LinkedList<>();

  /**
   * Times one functor on one module; elapsed holds the start time while running and the duration
   * in milliseconds afterwards.
   */
  private static class FunctorRunnable<T extends Module> implements Runnable {
    private T instance;
    private ModuleFunctor<T> functor;
    private long elapsed;

    public FunctorRunnable(final T inst, final ModuleFunctor<T> func) {
      this.instance = inst;
      this.functor = func;
    }

    @Override
    public void run() {
      elapsed = System.currentTimeMillis();
      functor.execute(instance);
      elapsed = System.currentTimeMillis() - elapsed;
    }
  }

  /**
   * Copy-on-write because create tasks add to it from whichever threads the engine runs them on,
   * while iteration sees a stable snapshot.
   */
  private List<T> modules = new CopyOnWriteArrayList<>();

  private ListenerRegistry<ModulesStateListener> stateListeners;

  private ThreadingEngine threadingEngine;

  private ExecutionMonitor executionMonitor;

  private Injector injector;

  @Inject
  public ModuleContainer(final ModulesStateClerk clerk) {
    stateClerk = clerk;
    modulesState = clerk.getState("init", Status.ENTERING);

    addStartFunctor();
    addStopFunctor();
    addAttachFunctor();
    addDetachFunctor();
  }

  @Inject
  public void initInjector(final Injector injector) {
    this.injector = injector;
  }

  @Inject
  public void initExecutionMonitor(final ExecutionMonitor executionMonitor) {
    this.executionMonitor = executionMonitor;
  }

  @Inject
  public void initRegistryListener(final ListenerRegistry<ModulesStateListener> registry) {
    stateListeners = registry;
  }

  @Inject
  public void initThreadingEngine(final ThreadingEngine threadingEngine) {
    this.threadingEngine = threadingEngine;
  }

  public void addLoadFunctor(final String stateName, final ModuleFunctor<T> functor) {
    stateClerk.addLoadState(stateName);
    loadFunctors.add(new StateFunctorPair<>(stateName, functor));
  }

  public void addUnloadFunctor(final String stateName, final ModuleFunctor<T> functor) {
    stateClerk.addUnloadState(stateName);
    unloadFunctors.add(0, new StateFunctorPair<>(stateName, functor));
  }

  @Override
  public void addStateListener(final ModulesStateListener listener) {
    // The new listener is told the current state at once, so it need not wait for the next change.
    listener.moduleStateChanged(modulesState);
    stateListeners.add(listener);
  }

  /**
   * Sets the suffixes used to map a module class to a bindings class. The bindings class name is
   * calculated by stripping the trailing moduleSuffix (if present) from the module class name and
   * then appending the bindingSuffix passed in.
   *
   * @param moduleSuffix The module suffix
   * @param bindingSuffix The bind suffix
   */
  public void setModuleBindingMapping(final String moduleSuffix, final String bindingSuffix) {
    this.moduleSuffix = moduleSuffix;
    this.bindingSuffix = bindingSuffix;
  }

  public void loadModules(final ModuleLocator<T> locator) {
    long elapsed = System.currentTimeMillis();

    List<Class<T>> moduleClasses = locator.locateModuleClasses();
    // The progress maximum counts one create step per module plus one step per module per load
    // functor; for example 4 modules and the two built-in load functors give 4 * 3 = 12.
    setProgressSrc("MLF Loading", calcLoadingSteps(moduleClasses.size()));
    // Modules must exist before the load functors run, since those iterate the modules list.
    createModules(moduleClasses);

    execute(loadFunctors);

    threadingEngine.cleanUpThreads();

    if (MLFDebug.STATS.show()) {
      elapsed = System.currentTimeMillis() - elapsed;
      LogSupport.message(this, "loadModules", "Loading statistics:\n" + performanceSummary(
          loadFunctors, elapsed));
    }
  }

  private void setProgressSrc(final String name, final int max) {
    executionMonitor.setProgressSrc(new ProgressSrcImpl(name, 0, max));

  }

  private int calcLoadingSteps(final int modulesToLoad) {
    return modulesToLoad * (loadFunctors.size() + 1);
  }

  private void execute(final List<StateFunctorPair<T>> pairs) {
    for (StateFunctorPair<T> p : pairs) {
      executeFunctor(p.functor, p.stateName);
    }
  }

  public void unloadModules() {
    long elapsed = System.currentTimeMillis();

    // Unloading has no create step, so the maximum is just functors times modules; for example 2
    // unload functors over 4 modules give 8.
    setProgressSrc("MLF unloading", unloadFunctors.size() * modules.size());
    execute(unloadFunctors);

    threadingEngine.cleanUpThreads();

    if (MLFDebug.STATS.show()) {
      elapsed = System.currentTimeMillis() - elapsed;
      LogSupport.message(this, "loadModules", "unloading statistics:\n" + performanceSummary(
          unloadFunctors, elapsed));
    }
  }

  /**
   * Runs the functor over the modules present now, one task per module, without any state change;
   * the threading engine decides how the tasks are scheduled.
   */
  public void executeFunctor(final ModuleFunctor<T> functor) {
    List<Runnable> tasks = new ArrayList<>();

    for (T m : modules) {
      FunctorRunnable<T> runner = new FunctorRunnable<>(m, functor);
      tasks.add(runner);
      performanceLog.add(runner);
    }

    executeTasks(tasks);
  }

  /**
   * ENTERING is announced before any task runs and EXITING only after executeTasks returns.
   */
  public void executeFunctor(final ModuleFunctor<T> functor, final String stateName) {
    updateState(stateClerk.getState(stateName, Status.ENTERING));
    executeFunctor(functor);
    updateState(stateClerk.getState(stateName, Status.EXITING));
  }

  private ModuleFunctor<T> makeDetachFunctor() {
    return new ModuleFunctor<T>() {

      @Override
      public void execute(final T instance) {
        if (LOG_APP_STATES.show()) {
          LogSupport.message("Detaching " + instance.getClass().getSimpleName());
        }

        instance.detach();
      }
    };
  }

  private ModuleFunctor<T> makeStopFunctor() {
    return new ModuleFunctor<T>() {

      @Override
      public void execute(final T instance) {
        if (LOG_APP_STATES.show()) {
          LogSupport.message("Stopping " + instance.getClass().getSimpleName());
        }

        instance.stop();
      }
    };
  }

  private void createModules(final List<Class<T>> moduleClasses) {
    execute(makeCreateModuleTasks(moduleClasses), "create");
  }

  private void execute(final List<Runnable> tasks, final String stateName) {
    updateState(stateClerk.getState(stateName, Status.ENTERING));
    executeTasks(tasks);
    updateState(stateClerk.getState(stateName, Status.EXITING));
  }

  private void executeTasks(final List<Runnable> tasks) {
    threadingEngine.execute(executionMonitor.instrument(tasks));
  }

  private List<Runnable> makeCreateModuleTasks(final List<Class<T>> moduleClasses) {
    List<Runnable> tasks = new ArrayList<>();

    for (Class<T> c : moduleClasses) {
      tasks.add(makeCreateModuleTask(c));
    }
    return tasks;
  }

  private Runnable makeCreateModuleTask(final Class<T> moduleClass) {
    return new Runnable() {
      @Override
      public void run() {
        createModule(moduleClass);
      }
    };
  }

  /**
   * When a bindings class is found, the module gets a child injector, so its bindings stay out of
   * the parent's.
   */
  private void createModule(final Class<T> moduleClass) {
    Injector moduleInjector = createModuleInjector(moduleClass);
    modules.add(moduleInjector.getInstance(moduleClass));
  }

  /**
   * Derives the bindings class name from the module class: with the default suffixes,
   * com.x.FooModule becomes com.x.FooGuiceBindings, and a name without the module suffix just gets
   * the binding suffix appended. The class needs an accessible no-argument constructor. Any
   * exception during lookup, instantiation or child injector creation falls back to the shared
   * injector, so a module without bindings is built from the parent's.
   */
  @SuppressWarnings("unchecked")
  private Injector createModuleInjector(final Class<T> c) {
    String bName = c.getName();

    if (bName.endsWith(moduleSuffix)) {
      bName = bName.substring(0, bName.length() - moduleSuffix.length());
    }

    bName = bName + bindingSuffix;

    try {
      Class<com.google.inject.Module> bindingClass = (Class<com.google.inject.Module>) Class
          .forName(bName);
      com.google.inject.Module bindings = bindingClass.newInstance();

      return injector.createChildInjector(bindings);

    } catch (Exception noBindings) {

      return injector;
    }
  }

  private void addStartFunctor() {
    addLoadFunctor("start", makeStartFunctor());
  }

  private void addAttachFunctor() {
    addLoadFunctor("attach", makeAttachFunctor());
  }

  private void addDetachFunctor() {
    addUnloadFunctor("detach", makeDetachFunctor());
  }

  private void addStopFunctor() {
    addUnloadFunctor("stop", makeStopFunctor());
  }

  private ModuleFunctor<T> makeStartFunctor() {
    return new ModuleFunctor<T>() {

      @Override
      public void execute(final T instance) {
        if (LOG_APP_STATES.show()) {
          LogSupport.message("Starting " + instance.getClass().getSimpleName());
        }

        instance.start();
      }
    };
  }

  private ModuleFunctor<T> makeAttachFunctor() {
    return new ModuleFunctor<T>() {

      @Override
      public void execute(final T instance) {
        if (LOG_APP_STATES.show()) {
          LogSupport.message("Attaching " + instance.getClass().getSimpleName());
        }

        instance.attach();
      }
    };
  }

  /**
   * The current state is stored before firing, so addStateListener, if called meanwhile, hands out
   * the newest state.
   */
  private void updateState(final ModulesState state) {
    modulesState = state;
    stateListeners.fire(new FiringFunctor<ModulesStateListener>() {

      @Override
      public void fire(final ModulesStateListener listener) {

        listener.moduleStateChanged(state);

      }
    });
  }

  @Override
  public Iterator<T> iterator() {
    // Callers get a read-only iterator over a snapshot of the copy-on-write list, which does not
    // reflect later additions.
    return Collections.unmodifiableList(modules).iterator();
  }

  public void addProgressListener(final ProgressListener listener) {
    executionMonitor.addProgressListener(listener);
  }

  /**
   * Returns the {@link ModulesState} for the given {@link ModulesState} name and {@link Status}.
   *
   * @param name The state name
   * @param status The state status
   * @return The {@link ModulesState}
   */
  @Override
  public ModulesState getState(final String name, final Status status) {
    return stateClerk.getState(name, status);
  }

  /**
   * Builds a tab-separated table with one row per module class, sorted by simple name, and one
   * column per given state, followed by a line comparing wall-clock time with the summed task
   * times. Cells are looked up by functor, so each listed state must have run on every module in
   * the log; a functor run more than once on a module keeps only its last time.
   */
  public String performanceSummary(final List<StateFunctorPair<T>> states, final long elapsed) {
    StringBuilder summary = new StringBuilder();
    Map<String, Map<ModuleFunctor<T>, Long>> matrix = new TreeMap<>();
    int steps = 0;
    long grandTotal = 0;

    summary.append("\t\t\t");
    for (StateFunctorPair<T> pair : states) {
      int len = pair.stateName.length();
      // Names over seven characters keep only their last six after an ellipsis; for example
      // "initialize" shows as "…ialize".
      if (len > 7) {
        summary.append("\t\u2026" + pair.stateName.substring(len - 6));
      } else {
        summary.append("\t" + pair.stateName);

      }
    }
    summary.append("\ttotal\n");

    for (FunctorRunnable<T> r : performanceLog) {
      ModuleFunctor<T> f = r.functor;
      T i = r.instance;
      long ms = r.elapsed;
      String module = i.getClass().getName();

      // Remove package, leaves class name
      int dot = module.lastIndexOf('.');
      module = module.substring(dot + 1);

      // Rows are keyed by simple class name, so classes sharing one in different packages share a
      // row.
      Map<ModuleFunctor<T>, Long> times = matrix.get(module);
      if (times == null) {
        times = new HashMap<>();
        matrix.put(module, times);
      }

      times.put(f, ms);
    }

    for (final String module : matrix.keySet()) {
      long total = 0;
      summary.append(module);

      // Do our best to get the first "tab stop" for the column alignment
      for (int i = 8; i < 32; i += 8) {
        // A tab is added for each of the stops 8, 16 and 24 that still leaves the name under 32
        // columns: a 5-character name gets three tabs, a 20-character name one, and a name of 24
        // or more characters none.
        if (module.length() + i < 32) {
          summary.append('\t');
        }
      }

      Map<ModuleFunctor<T>, Long> times = matrix.get(module);

      for (StateFunctorPair<T> pair : states) {
        long ms = times.get(pair.functor);
        total += ms;
        summary.append("\t" + ms);
        // steps counts table cells, not tasks run.
        steps += 1;
      }
      summary.append("\t" + total + '\n');
      grandTotal += total;
    }

    // CPU is the sum of the measured task durations, which differs from elapsed whenever tasks
    // overlap or time is spent between them.
    summary.append("Summary: elapsed: " + elapsed + "ms, CPU: " + grandTotal + "ms, " + steps
        + " steps");

    return summary.toString();
  }
}
