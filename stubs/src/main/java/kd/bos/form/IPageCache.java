package kd.bos.form;

import java.util.Map;

/** Stand-in for the platform's IPageCache: text values kept with a page. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();
}
