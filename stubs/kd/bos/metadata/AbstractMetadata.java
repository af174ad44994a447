// Stand-in for the platform: designer metadata of a form or entity (here only its application id).
package kd.bos.metadata;

public abstract class AbstractMetadata {
    private final String bizappId;

    protected AbstractMetadata(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getBizappId() {
        return bizappId;
    }
}
