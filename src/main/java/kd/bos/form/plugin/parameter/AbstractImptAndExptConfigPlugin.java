package kd.bos.form.plugin.parameter;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the per-entity option dialogs: their OK button ("btnok") reaches each dialog's click.
 */
public abstract class AbstractImptAndExptConfigPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }
}
