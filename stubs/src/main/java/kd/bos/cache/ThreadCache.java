// Stand-in for the platform's ThreadCache: values kept for the current request (thread).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        Map<String, Object> m = CACHE.get();
        if (!m.containsKey(key)) {
            m.put(key, supplier.get());
        }
        return (T) m.get(key);
    }

    /** Ends the request: called by the stand-in after each user action. */
    public static void clear() {
        CACHE.get().clear();
    }
}
