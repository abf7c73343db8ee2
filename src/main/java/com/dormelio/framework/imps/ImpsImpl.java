package com.dormelio.framework.imps;

import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

@Singleton
public class ImpsImpl implements Imps {

  private enum API {
    ADD, REMOVE;
  }

  private Map<Class<? extends ImpsAPI>, LinkedList<? extends ImpsAPI>> apis =
      new HashMap<Class<? extends ImpsAPI>, LinkedList<? extends ImpsAPI>>();
  private Map<Class<? extends ImpsAPI>, List<ImpsAvailableListener>> listeners =
      new HashMap<Class<? extends ImpsAPI>, List<ImpsAvailableListener>>();
  /** The registries whose listeners hear of the APIs provided to the static registry. */
  private static final Set<ImpsImpl> registries =
      Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ImpsImpl, Boolean>()));

  public ImpsImpl() {
    registries.add(this);
  }

  /**
   * Tells the listeners of every registry of an API provided to or revoked from the static
   * registry ({@code com.dormelio.imps.Imps}), where the older modules provide theirs. Only an
   * API of this registry's kind can have listeners here.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void staticChanged(Class type, com.dormelio.imps.ImpsAPI instance, boolean provided) {
    for (ImpsImpl imps : registries.toArray(new ImpsImpl[0])) {
      if (instance instanceof ImpsAPI) {
        imps.notifyListeners(type, (ImpsAPI) instance, provided ? API.ADD : API.REMOVE);
      }
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends ImpsAPI> void addImpsAvailableListener(
      final ImpsAvailableListener listener, final Class<T> type) {
    if (listener == null || type == null) {
      return;
    }

    synchronized (listeners) {
      if (!listeners.containsKey(type)) {
        listeners.put(type, new LinkedList<ImpsAvailableListener>());
      }

      addListener(listeners.get(type), listener);
      // The static registry's providers are told at once, whichever came first.
      for (com.dormelio.imps.ImpsAPI instance : com.dormelio.imps.Imps.findAll(type)) {
        listener.available((ImpsAPI) instance);
      }
    }
  }

  private void addListener(final List<ImpsAvailableListener> list,
      final ImpsAvailableListener listener) {
    // A listener is held only once per type. Instances provided here before it registered are not
    // replayed to it; those of the static registry are (addImpsAvailableListener).
    if (!list.contains(listener)) {
      list.add(listener);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends ImpsAPI> List<T> findAll(final Class<T> type) {
    List<T> reply;
    synchronized (apis) {
      List<T> live = (List<T>) apis.get(type);
      reply = live == null ? null : new LinkedList<T>(live);
    }
    // Callers iterate the result, so an API nobody has provided here gives the providers of the
    // static registry, where the older modules provide theirs, or an empty list.
    if (reply == null || reply.isEmpty()) {
      reply = new LinkedList<T>((List<T>) (List<?>) Arrays.asList(
          com.dormelio.imps.Imps.findAll(type)));
    }

    return reply;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends ImpsAPI> T findBest(final Class<T> type) {
    synchronized (apis) {
      if (apis.containsKey(type)) {
        LinkedList<T> apiContainer = (LinkedList<T>) apis.get(type);
        if (apiContainer == null || apiContainer.isEmpty()) {
          return type.cast(com.dormelio.imps.Imps.findBest(type));
        } else {
          return type.cast(apiContainer.getFirst());
        }
      } else {
        // An API nobody has provided here is looked up in the static registry, where the older
        // modules provide theirs.
        return type.cast(com.dormelio.imps.Imps.findBest(type));
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends ImpsAPI> void provideAPI(final Class<T> type, final T instance) {
    if (type == null || instance == null) {
      return;
    }

    // Duplicates are not checked, so the same instance can appear more than once in a list.
    synchronized (apis) {
      if (!apis.containsKey(type)) {
        apis.put(type, new LinkedList<T>());
      }

      LinkedList<T> list = (LinkedList<T>) apis.get(type);
      if (!list.isEmpty()) {
        byte tier = instance.getTier();
        boolean done = false;
        ListIterator<T> i = list.listIterator();
        while (i.hasNext()) {
          T test = type.cast(i.next());
          // The comparison is strict, so a new instance goes after every existing one of equal
          // tier and ties keep arrival order. Tiers [5,3,1] plus a new 3 give [5,3,new 3,1].
          if (tier > test.getTier()) {
            // Step back so that add inserts before the lower-tier element that next just returned.
            i.previous();
            i.add(instance);
            done = true;
            break;
          }
        }

        // No existing tier is lower, so the new instance goes last.
        if (!done) {
          list.addLast(instance);
        }
      } else {
        list.add(instance);
      }

    }

    // Listeners run outside the apis lock but while the listeners lock is held.
    notifyListeners(type, instance, API.ADD);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends ImpsAPI> void revokeAPI(final Class<T> api, final T instance) {

    if (api == null || instance == null) {
      return;
    }

    synchronized (apis) {
      LinkedList<T> apiList = (LinkedList<T>) apis.get(api);
      if (apiList != null && apiList.contains(instance)) {
        apiList.remove(instance);
      }
    }
    notifyListeners(api, instance, API.REMOVE);
  }

  private <T extends ImpsAPI> void notifyListeners(final Class<T> type, T instance,
      final API notify) {
    synchronized (listeners) {
      List<ImpsAvailableListener> availListeners = listeners.get(type);
      if (availListeners == null || availListeners.isEmpty()) {
        return;
      }

      for (ImpsAvailableListener listener : listeners.get(type)) {
        if (notify.equals(API.ADD)) {
          listener.available(instance);
        } else {
          listener.removed(instance);
        }
      }
    }

  }

}
