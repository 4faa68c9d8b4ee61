// Part of the platform stand-in: the group tree beside a list, built from the records of the group entity
// (number, name, parent).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The root is a node of id "0" above the groups without a parent. */
public class GroupTree implements ITreeModel {
    public static final String ROOT_ID = "0";
    private final String entity;
    private TreeNode root;
    private Object currentNodeId;

    public GroupTree(String entity) {
        this.entity = entity;
        reload();
    }

    public String getEntity() {
        return entity;
    }

    /** Builds the nodes again from the group records. */
    public void reload() {
        root = new TreeNode(null, ROOT_ID, "全部");
        List<DynamicObject> groups = Store.all(entity);
        add(root, null, groups);
    }

    private void add(TreeNode node, Object parentId, List<DynamicObject> groups) {
        for (DynamicObject g : groups) {
            DynamicObject parent = g.getDynamicObject("parent");
            Object pid = parent == null ? null : parent.getPkValue();
            if (parentId == null ? pid == null : String.valueOf(parentId).equals(String.valueOf(pid))) {
                TreeNode child = new TreeNode(node.getId(), String.valueOf(g.getPkValue()), g.getString("name"));
                node.addChild(child);
                add(child, g.getPkValue(), groups);
            }
        }
    }

    /** The parent id in a group's record; null for none. */
    public static Object parentOf(String entity, Object pk) {
        Map<String, Object> rec = Store.record(entity, pk);
        return rec == null ? null : Store.key(rec.get("parent"));
    }

    /** As the platform does when a group is saved or deleted: each of these groups is a leaf while no group is below it. */
    public static void keepLeaf(String entity, Object... groupIds) {
        for (Object id : groupIds) {
            Map<String, Object> rec = id == null ? null : Store.record(entity, id);
            if (rec != null && Meta.type(entity).getProperty("isleaf") != null) {
                rec.put("isleaf", !QueryServiceHelper.exists(entity, new QFilter("parent", "=", id).toArray()));
                Store.put(entity, rec);
            }
        }
    }

    /** The ids of a node and of all the nodes below it. */
    public static List<Long> ids(TreeNode node) {
        List<Long> ids = new ArrayList<>();
        ids.add(Long.valueOf(node.getId()));
        for (TreeNode c : node.getChildren()) {
            ids.addAll(ids(c));
        }
        return ids;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeById(Object nodeId) {
        currentNodeId = nodeId;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }
}
