package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * App isolation of the log pages: a user limited to some applications sees only their nodes and their logs.
 */
public class TreeNodeFilter {

    /** What is isolated: ONLY_APP, the applications. */
    public enum FilterTypeEnum {
        ONLY_APP
    }

    private final Set<String> userApps;

    public TreeNodeFilter(FilterTypeEnum filterType) {
        userApps = PermissionServiceHelper.getUserAppIds(RequestContext.get().getCurrUserId());
    }

    /** The nodes without the app nodes of the apps the user may not see. */
    public List<TreeNode> filterAppTreeNode(List<TreeNode> nodes) {
        List<TreeNode> kept = new ArrayList<>();
        for (TreeNode node : nodes) {
            if (userApps == null || !"app".equals(node.getData()) || userApps.contains(node.getId())) {
                kept.add(node);
            }
        }
        return kept;
    }

    /** The filter keeping the rows whose app (at the given path) the user may see; null when the user sees all. */
    public QFilter getAppFilter(String appIdPath) {
        return userApps == null ? null : new QFilter(appIdPath, "in", userApps);
    }
}
