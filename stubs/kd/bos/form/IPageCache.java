// Stand-in for the platform: string values a page keeps between requests.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    Map<String, String> getAll();

    /** Keeps the values put so far for later requests. */
    void saveChanges();
}
