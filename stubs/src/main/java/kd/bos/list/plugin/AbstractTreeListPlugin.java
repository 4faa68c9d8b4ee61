// Stand-in for the platform's AbstractTreeListPlugin: a list with a group tree (the list form's metadata
// "tree": {"entity", "field"}).
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.GroupTree;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/**
 * A node click narrows the rows to the node's groups; the tree buttons btnnew / btnedit / btndel open a new
 * group under the current one, open the current group, delete it.
 */
public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    public ITreeModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public ControlFilters getControlFilters() {
        return ((IListView) getView()).getControlFilters();
    }

    /** The rows of the clicked node and the nodes below it; none for the root. */
    protected QFilter nodeClickFilter() {
        ITreeModel tree = getTreeModel();
        Object current = tree.getCurrentNodeId();
        if (current == null || current.toString().equals(tree.getRoot().getId())) {
            return null;
        }
        TreeNode node = tree.getRoot().getTreeNode(current.toString(), 50);
        return node == null ? null : new QFilter(((ListView) getView()).getTreeField(), "in", GroupTree.ids(node));
    }

    public void treeNodeClick(TreeNodeEvent e) {
        ((ListView) getView()).setTreeFilter(nodeClickFilter());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        GroupTree tree = (GroupTree) getTreeModel();
        Object current = tree.getCurrentNodeId();
        boolean group = current != null && !GroupTree.ROOT_ID.equals(current.toString());
        if ("btnnew".equals(key) || "btnedit".equals(key) && group) {
            kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
            p.setFormId(tree.getEntity());
            if ("btnedit".equals(key)) {
                p.setPkId(Long.valueOf(current.toString()));
            } else if (group) {
                p.setCustomParam("parentid", current.toString());
            }
            getView().showForm(p);
            if ("btnnew".equals(key) && group && Host.get().current().getFormId().equals(tree.getEntity())) {
                Host.get().current().getModel().setValue("parent", Long.valueOf(current.toString()));
            }
        } else if ("btndel".equals(key) && group) {
            Object parent = GroupTree.parentOf(tree.getEntity(), current);
            Store.delete(tree.getEntity(), Long.valueOf(current.toString()));
            GroupTree.keepLeaf(tree.getEntity(), parent);
            Host.effect("[" + getView().getFormId() + "] deleted group " + current);
            tree.setCurrentNodeById(null);
            tree.reload();
        }
    }
}
