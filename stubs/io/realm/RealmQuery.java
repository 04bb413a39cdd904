// Stand-in for Realm's RealmQuery: filters the stored objects of one class.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    final Class<E> type;
    private final List<Predicate<Object>> tests = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        tests.add(o -> Objects.equals(Realm.get(o, field), value));
        return this;
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        boolean fold = casing == Case.INSENSITIVE;
        String part = fold ? value.toLowerCase(Locale.ROOT) : value;
        tests.add(o -> {
            Object v = Realm.get(o, field);
            String s = v == null ? "" : v.toString();
            return v != null && (fold ? s.toLowerCase(Locale.ROOT) : s).contains(part);
        });
        return this;
    }

    public RealmResults<E> findAllAsync() {
        return realm.track(new RealmResults<>(this));
    }

    /**
     * Each reload copies the match into this plain object, so edits to it never reach the store,
     * unlike Realm's managed objects.
     */
    public E findFirstAsync() {
        E o = Realm.create(type);
        o.query = this;
        o.loaded = false;
        return realm.track(o);
    }

    List<E> run() {
        List<E> found = new ArrayList<>();
        for (RealmObject o : realm.table(type).values()) {
            if (tests.stream().allMatch(t -> t.test(o))) {
                found.add(type.cast(o));
            }
        }
        return found;
    }
}
