// Stand-in for the platform: a multilingual text field; its value is an OrmLocaleValue (text per language).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    @Override
    public Object createDefault(DynamicObject owner) {
        return new OrmLocaleValue();
    }
}
