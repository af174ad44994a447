// Stand-in for the platform: the metadata of a field's edit control (height, lock states, the field).
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {

    private LocaleString height;
    private String lock;
    private Field field;
    private boolean fireUpdEvt;

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (height != null) {
            map.put("height", height.getLocaleValue());
        }
        if (lock != null) {
            map.put("lock", lock);
        }
        map.put("fireUpdEvt", fireUpdEvt);
        if (field != null) {
            map.put("field", field.createEditor());
        }
        return map;
    }
}
