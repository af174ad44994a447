// Stand-in for the platform: the state of a data entity (loaded from the database or new).
package kd.bos.dataentity.entity;

public class DataEntityState {
    private final String instanceId = java.util.UUID.randomUUID().toString();
    private boolean fromDatabase;

    /** The id of this object in memory (for objects not yet saved). */
    public String getInstanceId() {
        return instanceId;
    }

    /** Entries are always loaded whole here, never page by page. */
    public boolean isSplitPage() {
        return false;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
