// Stand-in for the platform: a key with a value, an extend array and a sequence (the export header tree's node).
package kd.bos.entity.datamodel;

public class KeyValue {
    public String key;
    public Object value;
    public Object[] extend;
    public Integer seq;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public KeyValue(String key, Object value, Object[] extend) {
        this(key, value);
        this.extend = extend;
    }

    public KeyValue(String key, Object value, int seq) {
        this(key, value);
        this.seq = seq;
    }

    public KeyValue(String key, Object value, Object[] extend, int seq) {
        this(key, value, extend);
        this.seq = seq;
    }
}
