// Stand-in for the platform: the edit of a multi-select base data field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
