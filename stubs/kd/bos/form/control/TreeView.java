// Stand-in for the platform: the tree control of a tree list; expanding a node is recorded.
package kd.bos.form.control;

import kd.bos.mvc.SessionManager;

public class TreeView extends Control {

    public void expand(String nodeId) {
        SessionManager.getCurrent().record(view, "expand", nodeId);
    }
}
