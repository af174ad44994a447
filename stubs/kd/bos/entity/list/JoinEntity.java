// Stand-in for the platform: an entity a query entity joins (the world format builds none).
package kd.bos.entity.list;

public class JoinEntity {
    private String includeFieldNames;

    public String getIncludeFieldNames() {
        return includeFieldNames;
    }
}
