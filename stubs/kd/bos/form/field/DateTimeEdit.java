// Stand-in for the platform: the edit of a date and time field.
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
}
