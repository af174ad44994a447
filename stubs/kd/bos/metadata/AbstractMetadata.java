// Stand-in for the platform: stored metadata of an entity or form (its application).
package kd.bos.metadata;

public class AbstractMetadata {
    private final String bizappId;

    public AbstractMetadata(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getBizappId() {
        return bizappId;
    }
}
