/*
 * Keeps one process-wide list of Manager instances and creates, starts, stops and removes them by
 * class. Lookups compare getClass() with the given class exactly, so a subclass is not found under
 * its parent's class. Every method is synchronized on the class, so calls from different threads
 * run one at a time. createAddAndStartManager is the combined path: it builds the instance by
 * reflection if none is registered, then starts it with the given context and params.
 */
package com.mivovik.core.managers;

import android.content.Context;
import android.os.Bundle;

import com.mivovik.utils.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public class ManagerHandler {

    private static final String LOG_NAME = "ManagerHandler";

    /**
     * Returns the first manager whose class equals managerClass, or null; the cast to T is
     * unchecked.
     */
    public static synchronized <T> T getManager(Class<T> managerClass) {
        for (Manager m : sManagers) {
            if (m.getClass() == managerClass)
                return (T) m;
        }
        return null;
    }

    private static List<Manager> sManagers = new ArrayList<Manager>();

    public static synchronized <T> T createAddAndStartManager(Context context, Class<T> managerClass, Bundle params) {
        createAndAddManager(managerClass);
        return startManager(context, managerClass, params);
    }

    public static synchronized <T> void createAndAddManager(Class<T> managerClass) {
        T manager = getManager(managerClass);
        if (manager == null) {
            try {
                // newInstance needs an accessible no-argument constructor. On any failure the
                // error is logged, nothing is added, and startManager then returns null.
                manager = managerClass.newInstance();
                addManager((Manager) manager);
            } catch (Exception e) {
                DebugUtils.log(LOG_NAME, "createAndAddManager - " + e.getClass().getSimpleName() + " - " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the matching manager only if it is not already running and returns it either way;
     * returns null when no manager of that class is registered.
     */
    public static synchronized <T> T startManager(Context context, Class<T> managerClass, Bundle params) {
        for (Manager m : sManagers) {
            if (m.getClass() == managerClass) {
                if (!m.isRunning())
                    m.start(params, context);
                return (T) m;
            }
        }
        return null;
    }

    public static synchronized <T> T stopManager(Class<T> managerClass, boolean remove) {
        // The manager is stopped first; the one returned is the instance found before any removal,
        // or null.
        T m = stopManager(managerClass);
        // After stopping, the manager is also dropped from the registry when asked to.
        if (remove)
            removeManager(managerClass);
        return m;
    }

    public static synchronized <T> T stopManager(Class<T> managerClass) {
        // Only the first manager of that class is stopped.
        for (Manager m : sManagers) {
            if (m.getClass() == managerClass) {
                if (m.isRunning())
                    m.stop();
                return (T) m;
            }
        }
        return null;
    }

    public static synchronized void addManager(Manager newManager) {
        // Checks with equals, so the same instance is not added twice.
        if (!sManagers.contains(newManager))
            sManagers.add(newManager);
    }

    public static synchronized void removeManager(Manager oldManager) {
        if (sManagers.contains(oldManager))
            sManagers.remove(oldManager);
        DebugUtils.log(LOG_NAME, "managers:" + sManagers);
    }

    public static synchronized <T> void removeManager(Class<T> oldManagerClass) {
        Manager toRemove = null;
        // Only the first manager of that class is removed.
        for (Manager m : sManagers) {
            if (m.getClass() == oldManagerClass) {
                toRemove = m;
                break;
            }
        }
        if (toRemove != null)
            sManagers.remove(toRemove);
    }

    /**
     * Stops each manager, which does nothing for one not running, then empties the list; the
     * service's onDestroy calls this.
     */
    public static synchronized void clear() {
        for (Manager m : sManagers) {
            m.stop();
        }
        sManagers.clear();
    }
}
