// Stand-in for Realm's RealmObject: base of stored classes; findFirstAsync results are live.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public abstract class RealmObject {
    private final List<RealmChangeListener> listeners = new ArrayList<>();
    RealmQuery<?> query;
    boolean loaded = true;
    private boolean valid = true;

    public final boolean isValid() {
        return valid;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    /**
     * Any object accepts a listener here, even one never queried, whereas Realm throws for
     * unmanaged objects.
     */
    public final <E extends RealmObject> void addChangeListener(RealmChangeListener<E> listener) {
        listeners.add(listener);
    }

    public final void removeAllChangeListeners() {
        listeners.clear();
    }

    @SuppressWarnings("unchecked")
    void reload() {
        List<? extends RealmObject> found = query.run();
        loaded = true;
        valid = !found.isEmpty();
        if (valid) {
            Realm.copy(found.get(0), this);
        }
        for (RealmChangeListener listener : new ArrayList<>(listeners)) {
            listener.onChange(this);
        }
    }
}
