/*
 * Runs each embedded activity up and down a three-level lifecycle ladder that follows the host's
 * dispatch calls, keeping one record per id. dispatchCreate stores the host's saved bundle and
 * resets the shared level. startActivity builds the activity the first time an id is seen, creates
 * it with that id's saved sub-bundle, then brings it to the host's current level. The pause,
 * resume and stop dispatches set the shared level and walk every record to it one step at a time
 * through moveTo. saveInstanceState writes per-id bundles in the form startActivity reads back, so
 * dispatchCreate must precede startActivity for saved state to be found.
 */
package com.mivovik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The phone's LocalActivityManager: it runs the activities embedded in another one (a TabHost's
 * intent content) through Robolectric's activity controllers, keeping each in the state its host
 * dispatches (created, started, resumed), as the system's ActivityThread would.
 */
@Implements(LocalActivityManager.class)
public class PhoneLocalActivityManager {
    /**
     * The levels are ordered so that moveTo can climb with ++ and descend with -- one lifecycle
     * step per pass.
     */
    private static final int CREATED = 1;
    private static final int STARTED = 2;
    private static final int RESUMED = 3;

    /**
     * One embedded activity: its controller, the sub-bundle it was created from, the level it has
     * reached, and whether it has ever been stopped.
     */
    private static class Embedded {
        final ActivityController<? extends Activity> controller;
        final Bundle saved;
        int state = CREATED;
        /**
         * Never reset once set, so every later climb out of CREATED goes through restart, and the
         * saved bundle is not restored a second time.
         */
        boolean stopped;

        Embedded(ActivityController<? extends Activity> controller, Bundle saved) {
            this.controller = controller;
            this.saved = saved;
        }
    }

    @RealObject
    private LocalActivityManager real;
    /**
     * Insertion order makes moveAll, destroy and saveInstanceState visit activities in the order
     * they were first started.
     */
    private final Map<String, Embedded> embedded = new LinkedHashMap<>();
    private Bundle savedStates;
    /**
     * The level the host last dispatched; startActivity brings each activity it touches to this
     * level.
     */
    private int state = CREATED;
    private String currentId;

    @Implementation
    protected void dispatchCreate(Bundle state) {
        // Holds one bundle per id as written by saveInstanceState; when it is null, new activities
        // are created without saved state.
        savedStates = state;
        this.state = CREATED;
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected Window startActivity(String id, Intent intent) {
        // An id that was already started is reused as it is, and the new intent is not looked at.
        Embedded e = embedded.get(id);
        if (e == null) {
            Class<? extends Activity> cls;
            try {
                cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException ex) {
                // A class missing from the classpath becomes an unchecked failure of the call.
                throw new IllegalStateException(ex);
            }
            // For id "list", the sub-bundle is savedStates.getBundle("list"), the key that
            // saveInstanceState wrote for it.
            Bundle saved = savedStates != null ? savedStates.getBundle(id) : null;
            e = new Embedded(Robolectric.buildActivity(cls, intent), saved);
            embedded.put(id, e);
            e.controller.create(saved);
            // The system attaches an embedded activity to its host, which getParent() returns.
            shadowOf(e.controller.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
        }
        currentId = id;
        // With the host resumed (level 3), a new activity goes start, postCreate, resume,
        // postResume; with the host only created, it stays at CREATED.
        moveTo(e, state);
        return e.controller.get().getWindow();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        // Null before any startActivity and after dispatchDestroy clears the id.
        Embedded e = currentId != null ? embedded.get(currentId) : null;
        return e != null ? e.controller.get() : null;
    }

    @Implementation
    protected String getCurrentId() {
        return currentId;
    }

    @Implementation
    protected void dispatchResume() {
        moveAll(RESUMED);
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        // The finishing flag is ignored, and RESUMED activities are paused down to STARTED.
        moveAll(STARTED);
    }

    @Implementation
    protected void dispatchStop() {
        // From RESUMED this is two steps for each activity: pause, then stop.
        moveAll(CREATED);
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
        // Each activity is paused and stopped before it is destroyed, and the cleared map means
        // that a later startActivity with the same id builds a fresh activity.
        moveAll(CREATED);
        for (Embedded e : embedded.values()) {
            e.controller.destroy();
        }
        embedded.clear();
        currentId = null;
    }

    @Implementation
    protected Bundle saveInstanceState() {
        // Stays null when nothing is embedded, so the caller gets null rather than an empty
        // bundle.
        Bundle states = null;
        for (Map.Entry<String, Embedded> entry : embedded.entrySet()) {
            Bundle state = new Bundle();
            entry.getValue().controller.saveInstanceState(state);
            if (states == null) {
                states = new Bundle();
            }
            // Keyed by id, matching the getBundle(id) lookup in startActivity.
            states.putBundle(entry.getKey(), state);
        }
        return states;
    }

    private void moveAll(int target) {
        // Recorded first so that activities started later join at this same level.
        state = target;
        for (Embedded e : embedded.values()) {
            moveTo(e, target);
        }
    }

    private static void moveTo(Embedded e, int target) {
        // Climbing from CREATED either restarts a stopped activity or does the first start,
        // restore and postCreate; climbing from STARTED resumes.
        while (e.state < target) {
            if (e.state == CREATED) {
                if (e.stopped) {
                    e.controller.restart();
                } else {
                    e.controller.start();
                    if (e.saved != null) {
                        e.controller.restoreInstanceState(e.saved);
                    }
                    e.controller.postCreate(e.saved);
                }
            } else {
                e.controller.resume().postResume();
            }
            e.state++;
        }
        // Descending from RESUMED pauses; descending from STARTED stops and marks the record, so
        // that a later climb restarts it.
        while (e.state > target) {
            if (e.state == RESUMED) {
                e.controller.pause();
            } else {
                e.controller.stop();
                e.stopped = true;
            }
            e.state--;
        }
    }
}
