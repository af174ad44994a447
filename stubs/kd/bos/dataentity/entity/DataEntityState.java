// Stand-in for the platform: the state of a data entity (loaded from the database or new).
package kd.bos.dataentity.entity;

public class DataEntityState {
    private final String instanceId = java.util.UUID.randomUUID().toString();
    private boolean fromDatabase;
    private boolean splitPage;

    /** The id of this object in memory (for objects not yet saved). */
    public String getInstanceId() {
        return instanceId;
    }

    /** Whether an entry of this bill is loaded page by page. */
    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
