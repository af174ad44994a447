// Stand-in for the platform: the main entity of base data, with its number and name fields.
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {
    private String numberProperty = "number";
    private String nameProperty = "name";
    private int masteridType;
    private String masteridPropName;

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    /** How the master id is kept (2: by a master base data field, masteridPropName). */
    public int getMasteridType() {
        return masteridType;
    }

    public void setMasteridType(int masteridType) {
        this.masteridType = masteridType;
    }

    public String getMasteridPropName() {
        return masteridPropName;
    }

    public void setMasteridPropName(String masteridPropName) {
        this.masteridPropName = masteridPropName;
    }
}
