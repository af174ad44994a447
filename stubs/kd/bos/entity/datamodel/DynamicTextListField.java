// Stand-in for the platform: a list field whose text is a format expression over other fields ("{billno}-{customer.name}").
package kd.bos.entity.datamodel;

public class DynamicTextListField extends ListField {
    private final String formatExpression;

    public DynamicTextListField(String key, String formatExpression) {
        super(key, null, null);
        this.formatExpression = formatExpression;
    }

    public String getFormatExpression() {
        return formatExpression;
    }
}
