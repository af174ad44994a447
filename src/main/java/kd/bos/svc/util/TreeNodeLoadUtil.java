package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The app tree of the log pages.
 */
public class TreeNodeLoadUtil {

    /**
     * The cloud nodes (data "cloud"), each holding the nodes (data "app") of its applications the user may see (app
     * isolation); a cloud with none of them is left out.
     */
    public static List<TreeNode> queryFilteredNodes() {
        TreeNodeFilter filter = new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_APP);
        List<TreeNode> clouds = new ArrayList<>();
        for (DynamicObject cloudRow : QueryServiceHelper.query("bos_devportal_bizcloud", "id,name", null, "id", -1)) {
            List<TreeNode> apps = new ArrayList<>();
            QFilter ofCloud = new QFilter("bizcloud", "=", cloudRow.get("id"));
            for (DynamicObject appRow : QueryServiceHelper.query("bos_devportal_bizapp", "id,name", new QFilter[]{ofCloud}, "id", -1)) {
                TreeNode app = new TreeNode(appRow.getString("id"), appRow.getString("name"));
                app.setData("app");
                apps.add(app);
            }
            apps = filter.filterAppTreeNode(apps);
            if (!apps.isEmpty()) {
                TreeNode cloud = new TreeNode(cloudRow.getString("id"), cloudRow.getString("name"));
                cloud.setData("cloud");
                cloud.setChildren(apps);
                clouds.add(cloud);
            }
        }
        return clouds;
    }
}
