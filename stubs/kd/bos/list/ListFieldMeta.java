// Stand-in for the platform: one field a dynamic text column is made of.
package kd.bos.list;

public class ListFieldMeta {
    private final String key;

    public ListFieldMeta(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
