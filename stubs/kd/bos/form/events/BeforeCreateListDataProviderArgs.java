// Stand-in for the platform: a list is about to create the data provider of a query.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListDataProviderArgs extends EventObject {
    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }
}
