// Stand-in for the platform: a list with a tree beside it (a form whose metadata says "treeList": true). Before the
// rows show, the plugins build the tree (initializeTree); the host expands nodes (refreshNode gives the children) and
// clicks them; the chosen node filters the rows through the plugins (buildTreeListFilter).
package kd.bos.mvc.list;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormConfig;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.ITreeListPlugin;
import kd.bos.orm.query.QFilter;

public class TreeListView extends ListView implements ITreeListView {
    private static final int DEPTH = 20;

    private final TreeModel treeModel = new TreeModel();
    private final TreeView treeView = new TreeView();

    public TreeListView(ListShowParameter parameter, FormConfig config) {
        super(parameter, config);
        treeView.setKey("treeview");
        treeView.setView(this);
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    @Override
    protected void showList() {
        EventObject e = new EventObject(this);
        getService(FormViewPluginProxy.class).fire(ITreeListPlugin.class, p -> p.initializeTree(e));
        super.showList();
    }

    /** Host side: the user expands a node; the plugins give its children. */
    public void expandNode(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(treeView, nodeId);
        getService(FormViewPluginProxy.class).fire(ITreeListPlugin.class, p -> p.refreshNode(e));
        TreeNode node = treeModel.getRoot().getTreeNode(nodeId, DEPTH);
        if (node != null && e.getChildNodes() != null) {
            node.setChildren(e.getChildNodes());
        }
    }

    /** Host side: the user clicks a node; the list shows the rows of that node. */
    public void clickNode(String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        ((BillList) getControl("billlistap")).refreshData();
    }

    @Override
    public List<QFilter> getViewFilters() {
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(treeView, treeModel.getCurrentNodeId());
        if (treeModel.getCurrentNodeId() != null) {
            getService(FormViewPluginProxy.class).fire(ITreeListPlugin.class, p -> p.buildTreeListFilter(e));
        }
        return e.getQFilters();
    }

    /** The tree's nodes under a root "all". */
    private static class TreeModel implements ITreeModel {
        private TreeNode root;
        private String currentNodeId;

        @Override
        public TreeNode createRootNode() {
            return new TreeNode("root", "全部");
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
        }

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setCurrentNodeId(String nodeId) {
            currentNodeId = nodeId;
        }

        @Override
        public String getCurrentNodeId() {
            return currentNodeId;
        }
    }
}
