// Stand-in for the platform: the edit of a text field that picks its text from base data.
package kd.bos.form.field;

public class TextBasedataEdit extends FieldEdit {
}
