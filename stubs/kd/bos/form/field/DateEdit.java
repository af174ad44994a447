// Stand-in for the platform: the edit of a date field.
package kd.bos.form.field;

public class DateEdit extends DateTimeEdit {
}
