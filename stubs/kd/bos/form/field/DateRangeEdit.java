// Stand-in for the platform: an edit over two date fields (start and end).
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {

    private String startDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }
}
