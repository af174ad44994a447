// Stand-in for the platform: a combo field (value stored as text) with its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super(String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
