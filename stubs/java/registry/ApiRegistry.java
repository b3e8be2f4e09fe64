// Stand-in for the PrivaZa app SDK's registry: init() needs nothing here; register() records the
// answer types it takes, and PridaLin hands on only those.
package registry;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class ApiRegistry {
    private static final List<Class<?>> types = new ArrayList<>();

    public static synchronized void init(Context appContext, String packageName) {
    }

    public static synchronized void register(Class<?> type) {
        if (!types.contains(type)) {
            types.add(type);
        }
    }

    public static synchronized boolean accepts(Object answer) {
        for (Class<?> type : types) {
            if (type.isInstance(answer)) {
                return true;
            }
        }
        return false;
    }
}
