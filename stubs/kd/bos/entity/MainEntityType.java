// Stand-in for the platform: the main entity of a business object (app, main organisation field).
package kd.bos.entity;

import java.util.Set;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class MainEntityType extends EntityType implements Cloneable {
    private String appId;
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getDBRouteKey() {
        return "sys";
    }

    /** A copy whose own property list can be changed without touching the cached type. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        copy.setProperties(new DataEntityPropertyCollection(getProperties(), copy, false));
        return copy;
    }

    /** The type an export loads its bills with; the stand-in loads every field, a superset of the given ones. */
    public MainEntityType getSubEntityType(Set<String> fields) {
        return this;
    }
}
