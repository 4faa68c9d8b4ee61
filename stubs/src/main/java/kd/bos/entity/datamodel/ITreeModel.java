// Stand-in for the platform's ITreeModel: the group tree beside a list.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    Object getCurrentNodeId();

    void setCurrentNodeById(Object nodeId);

    TreeNode getRoot();
}
