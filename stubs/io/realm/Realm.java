// Stand-in for Realm (io.realm): an in-memory object store, one per Realm file, run on the Looper;
// open until every getInstance is matched by a close.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Realm {
    /**
     * Instances and their objects live only in memory and are lost when the process ends, whereas
     * Realm persists them in the file at the configured path.
     */
    private static final Map<String, Realm> FILES = new HashMap<>();
    static File filesDir;
    private final Map<Class<?>, Map<Object, RealmObject>> data = new HashMap<>();
    private final List<WeakReference<Object>> live = new ArrayList<>();
    // getInstance calls not yet matched by close; at 0 the instance is closed.
    private int count;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static synchronized Realm getInstance(RealmConfiguration config) {
        Realm realm = FILES.computeIfAbsent(config.path, path -> new Realm());
        realm.count++;
        return realm;
    }

    public static synchronized int getLocalInstanceCount(RealmConfiguration config) {
        Realm realm = FILES.get(config.path);
        return realm == null ? 0 : realm.count;
    }

    public void close() {
        synchronized (Realm.class) {
            if (count > 0) {
                count--;
            }
        }
    }

    private void checkOpen() {
        if (count == 0) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
            Transaction.OnError onError) {
        checkOpen();
        // The transaction runs later on the calling thread's Looper with this same instance,
        // whereas Realm runs it on a background thread with its own instance.
        post(() -> {
            Map<Class<?>, Map<Object, RealmObject>> saved = new HashMap<>();
            data.forEach((type, table) -> saved.put(type, new LinkedHashMap<>(table)));
            try {
                transaction.execute(this);
            } catch (Throwable e) {
                data.clear();
                data.putAll(saved);
                onError.onError(e);
                return;
            }
            live.removeIf(ref -> ref.get() == null);
            for (WeakReference<Object> ref : new ArrayList<>(live)) {
                reload(ref.get());
            }
            onSuccess.onSuccess();
        });
    }

    /**
     * No write transaction or open instance is required here, whereas Realm throws
     * IllegalStateException when called outside a transaction.
     */
    public void insertOrUpdate(RealmObject object) {
        RealmObject stored = copy(object, create(object.getClass()));
        table(object.getClass()).put(key(stored), stored);
    }

    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> type, JSONObject json) {
        E o = fill(create(type), json);
        RealmObject old = table(type).get(key(o));
        if (old != null) {
            fill(copy(old, o), json);
        }
        insertOrUpdate(o);
        // The returned object is not the stored one, since insertOrUpdate stores a copy, whereas
        // Realm returns the managed object.
        return o;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        checkOpen();
        return new RealmQuery<>(this, type);
    }

    Map<Object, RealmObject> table(Class<?> type) {
        return data.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    <T> T track(T result) {
        live.add(new WeakReference<>(result));
        post(() -> reload(result));
        return result;
    }

    private static void reload(Object result) {
        if (result instanceof RealmResults) {
            ((RealmResults<?>) result).reload();
        } else if (result instanceof RealmObject) {
            ((RealmObject) result).reload();
        }
    }

    private static void post(Runnable task) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Realm async calls need a Looper thread");
        }
        new Handler(looper).post(task);
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    static Object get(Object o, String name) {
        return get(o, f -> f.getName().equals(name));
    }

    private static Object key(RealmObject o) {
        return get(o, f -> f.isAnnotationPresent(PrimaryKey.class));
    }

    private static Object get(Object o, Predicate<Field> which) {
        try {
            for (Field f : fields(o.getClass())) {
                if (which.test(f)) {
                    return f.get(o);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("Field not found in " + o.getClass().getName());
    }

    static <E extends RealmObject> E create(Class<E> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static <E extends RealmObject> E copy(RealmObject from, E to) {
        try {
            for (Field f : fields(to.getClass())) {
                f.set(to, f.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return to;
    }

    private static <E extends RealmObject> E fill(E o, JSONObject json) {
        for (Field f : fields(o.getClass())) {
            String key = f.getName();
            if (!json.has(key)) {
                continue;
            }
            try {
                Class<?> t = f.getType();
                f.set(o, json.isNull(key) ? null
                        : t == String.class ? json.getString(key)
                        : t == boolean.class ? (Object) json.getBoolean(key)
                        : t == Date.class ? new Date(json.getLong(key))
                        : json.get(key));
            } catch (JSONException | IllegalAccessException e) {
                throw new IllegalArgumentException(key, e);
            }
        }
        return o;
    }
}
