// Stand-in for the platform: the model of a tree control: its root node and the node chosen.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {

    TreeNode createRootNode();

    void setRoot(TreeNode root);

    TreeNode getRoot();

    void setCurrentNodeId(String nodeId);

    String getCurrentNodeId();
}
