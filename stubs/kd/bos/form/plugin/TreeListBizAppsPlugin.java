// Stand-in for the platform: base of tree-list plugins whose tree shows clouds, their applications and the business
// objects of an application (the world's bos_devportal_bizcloud, bos_devportal_bizapp and bos_entityobject rows). An
// expanded cloud gets its app nodes (getAppNodesBy), an expanded app its business object nodes.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.ITreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeListBizAppsPlugin extends AbstractListPlugin implements ITreeListPlugin {
    private static final String APP = "bos_devportal_bizapp";
    private static final String BIZ_OBJECT = "bos_entityobject";

    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public boolean isTopNode(String nodeId) {
        return getTreeModel().getRoot().getId().equals(nodeId);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        TreeNode node = getTreeModel().getRoot().getTreeNode(nodeId, 20);
        if (node != null && "cloud".equals(node.getData())) {
            e.setChildNodes(getAppNodesBy(nodeId));
        } else if (node != null && "app".equals(node.getData())) {
            List<TreeNode> objects = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query(BIZ_OBJECT, "id,name", new QFilter[]{new QFilter("bizappid", "=", nodeId)}, "id", -1)) {
                TreeNode object = new TreeNode(row.getString("id"), row.getString("name"));
                object.setData("bizobject");
                objects.add(object);
            }
            e.setChildNodes(objects);
        }
    }

    /** The app nodes of a cloud. */
    protected List<TreeNode> getAppNodesBy(String cloudNodeId) {
        List<TreeNode> apps = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(APP, "id,name", new QFilter[]{new QFilter("bizcloud", "=", cloudNodeId)}, "id", -1)) {
            TreeNode app = new TreeNode(row.getString("id"), row.getString("name"));
            app.setData("app");
            apps.add(app);
        }
        return apps;
    }

    /** The business objects of the apps of a cloud. */
    protected List<Object> getBillIdInCloud(String cloudNodeId) {
        return billIds(new QFilter("bizappid.bizcloud", "=", cloudNodeId));
    }

    /** The business objects of an app. */
    protected List<Object> getBillIdInApp(String appNodeId) {
        return billIds(new QFilter("bizappid", "=", appNodeId));
    }

    private static List<Object> billIds(QFilter filter) {
        List<Object> ids = new ArrayList<>();
        QueryServiceHelper.query(BIZ_OBJECT, "id", new QFilter[]{filter}).forEach(row -> ids.add(row.get("id")));
        return ids;
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
    }
}
