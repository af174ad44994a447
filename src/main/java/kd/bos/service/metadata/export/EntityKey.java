/*
 * Collects string constants naming entity metadata entries such as properties, item type, display
 * name and must-input flags. The private constructor keeps the class from being instantiated.
 */
package kd.bos.service.metadata.export;

public class EntityKey {
    public static final String PROPERTIES="Properties";
    public static final String ITEM_TYPE="ItemType";
    public static final String DISPLAY_NAME="DisplayName";
    public static final String NAME="Name";
    public static final String TYPE="_Type_";
    public static final String MUST_INPUT="MustInput";
    public static final String HAS_CUSPROP="HasCusProp";
    public static final String DB_IGNORE="DbIgnore";

    private EntityKey() {
        super();
    }
}
