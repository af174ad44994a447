// Stand-in for the platform: an edit over two time fields (start and end).
package kd.bos.form.field;

public class TimeRangeEdit extends FieldEdit {
}
