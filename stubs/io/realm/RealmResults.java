// Stand-in for Realm's RealmResults: a live list of copies of the objects a query matches.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Extending ArrayList lets callers add and remove, whereas Realm's RealmResults throws
 * UnsupportedOperationException for that.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final RealmQuery<E> query;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    void reload() {
        clear();
        for (E o : query.run()) {
            add(Realm.copy(o, Realm.create(query.type)));
        }
        for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) {
            listener.onChange(this);
        }
    }
}
