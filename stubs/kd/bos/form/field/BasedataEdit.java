// Stand-in for the platform: the edit of a base data field; its display format names the shown fields by the words
// "number" and "name" (form option displayProp; none: the name).
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {

    private String displayProp;

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
