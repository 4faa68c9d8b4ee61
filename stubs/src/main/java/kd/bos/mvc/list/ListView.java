// Stand-in for the platform's ListView: the list of a bill or base data.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.stub.Export;
import kd.bos.stub.GroupTree;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

/**
 * Its rows are the records of the entity that pass the list's filters and the plug-ins' filters; rows are
 * picked by id.
 */
public class ListView extends kd.bos.mvc.form.FormView implements IListView {
    private final List<QFilter> filters = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final ControlFilters controlFilters = new ControlFilters();
    private ListDataProvider provider;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private ListSelectedRow currentRow;
    private String orderBy;
    private GroupTree tree;
    private QFilter treeFilter;

    public ListView(ListShowParameter parameter) {
        super(parameter);
    }

    @Override
    protected List<String> pluginNames() {
        List<String> names = new ArrayList<>(Meta.strings(formId, "listplugins"));
        names.addAll(parameter.getCustPlugins());
        return names;
    }

    @Override
    protected MainEntityType entityType() {
        return Meta.type(getEntityId());
    }

    @Override
    public ListShowParameter getFormShowParameter() {
        return (ListShowParameter) parameter;
    }

    @Override
    public void open() {
        model = new kd.bos.mvc.form.FormModel(this, entityType());
        createPlugins();
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        FilterContainerInitEvent fe = new FilterContainerInitEvent();
        for (String f : Meta.strings(formId, "filters")) {
            // "field=value": a common filter with its default value
            CommonFilterColumn column = filterColumn(f.split("=", 2)[0]);
            if (f.contains("=")) {
                column.setDefaultValue(f.split("=", 2)[1]);
            }
            fe.getCommonFilterColumns().add(column);
        }
        FilterContainerInitArgs fa = new FilterContainerInitArgs(this, fe);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(fa);
            }
        }
        for (FilterColumn c : fe.getCommonFilterColumns()) {
            String key = refField(c.getFieldName()) != null ? refField(c.getFieldName()) + ".id" : c.getFieldName();
            List<Object> values = new ArrayList<>(c.getDefaultValues());
            if (!values.isEmpty()) {
                Host.effect("[" + formId + "] filter " + c.getFieldName() + " = " + (values.size() == 1 ? values.get(0) : values));
            }
            if (values.isEmpty()) {
                values.add("");
            }
            controlFilters.getFilters().put(key, values);
            if (key.endsWith(".id") && !"".equals(values.get(0))) {
                filters.add(new QFilter(key, "in", values));
            }
        }
        filters.addAll(getFormShowParameter().getListFilterParameter().all());
        SetFilterEvent se = new SetFilterEvent(this, new ArrayList<>());
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(se);
            }
        }
        Control billList = getControl("billlistap");
        if (billList instanceof BillList) {
            for (SetFilterListener l : new ArrayList<>(((BillList) billList).getSetFilterListeners())) {
                if (!(l instanceof AbstractListPlugin && plugins.contains(l))) {
                    l.setFilter(se);
                }
            }
        }
        filters.addAll(se.getQFilters());
        filters.addAll(se.getCustomQFilters());
        orderBy = se.getOrderBy();
        BeforeCreateListDataProviderArgs pa = new BeforeCreateListDataProviderArgs(this);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(pa);
            }
        }
        provider = pa.getListDataProvider() != null ? pa.getListDataProvider() : new ListDataProvider();
        provider.bind(this);
        refresh();
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    /** The reference field of a common filter on "field.name", or null. */
    private String refField(String filter) {
        if (!filter.endsWith(".name")) {
            return null;
        }
        String field = filter.substring(0, filter.length() - 5);
        return model.getProperty(field) instanceof BasedataProp ? field : null;
    }

    /**
     * A common filter column; one on a reference's name offers the referenced records, and one on
     * an org starts at the current org.
     */
    private CommonFilterColumn filterColumn(String name) {
        CommonFilterColumn c = new CommonFilterColumn(name);
        String field = refField(name);
        if (field != null) {
            String ref = ((BasedataProp) model.getProperty(field)).getBaseEntityId();
            for (DynamicObject o : Store.all(ref)) {
                c.getComboItems().add(new ComboItem(o.getLocaleString("name"), String.valueOf(o.getPkValue())));
                if ("bos_org".equals(Meta.entityOf(ref)) && o.getLong("id") == Host.orgId()) {
                    c.getDefaultValues().add(String.valueOf(o.getPkValue()));
                }
            }
        }
        return c;
    }

    /** The group tree of the list, from the metadata's "tree": {"entity", "field"}. */
    public GroupTree getTreeModel() {
        if (tree == null) {
            tree = new GroupTree(Meta.form(formId).getJSONObject("tree").getString("entity"));
        }
        return tree;
    }

    public String getTreeField() {
        return Meta.form(formId).getJSONObject("tree").getString("field");
    }

    /** The user clicks a node of the group tree. */
    public void nodeClick(String nodeId) {
        getTreeModel().reload();
        tree.setCurrentNodeById(nodeId);
        kd.bos.entity.tree.TreeNode node = tree.getRoot().getTreeNode(nodeId, 50);
        Host.effect("[" + formId + "] tree node " + nodeId + (node == null ? "" : " " + node.getText()));
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).treeNodeClick(new TreeNodeEvent(this, nodeId));
            }
        }
    }

    /** The rows are narrowed to a tree node's groups (none: all rows). */
    public void setTreeFilter(QFilter filter) {
        filters.remove(treeFilter);
        treeFilter = filter;
        if (filter != null) {
            filters.add(filter);
        }
        refresh();
    }

    /** Exports the shown rows (the selected ones when some are) to a workbook; the plug-ins get afterExportFile. */
    public void export(String fileName, List<String> fields) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject r : rows) {
            if (selected.isEmpty() || selected.stream().anyMatch(s -> String.valueOf(s.getPrimaryKeyValue()).equals(String.valueOf(r.getPkValue())))) {
                bills.add(Store.load(getEntityId(), r.getPkValue()));
            }
        }
        java.io.File file = Export.write(bills, entityType(), fileName, fields);
        ExportFileEvent evt = new ExportFileEvent(this, file, fileName);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).afterExportFile(evt);
            }
        }
        Host.effect("[" + formId + "] exported " + fileName);
        for (String line : Export.read(file)) {
            Host.effect("  " + line);
        }
    }

    @Override
    protected kd.bos.form.control.Control createControl(String key) {
        if ("billlistap".equals(key) && Meta.controlType(formId, key) == null) {
            return new BillList();
        }
        return super.createControl(key);
    }

    /** The filters the rows are read by. */
    public List<QFilter> filters() {
        return filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    @Override
    public String getEntityId() {
        // a list form without metadata of its own (bos_listf7, bos_list) shows the bill form's entity
        return Meta.entityOf(Meta.exists(formId) ? formId : getBillFormId());
    }

    /** The entry whose rows are the list's rows (metadata "listentry" of the entity), or null. */
    public String getListEntry() {
        return Meta.form(getEntityId()).getString("listentry");
    }

    /** A row of an entry list holds just its own entry row. */
    private Object keyOf(DynamicObject r) {
        String entry = getListEntry();
        if (entry != null && !r.getDynamicObjectCollection(entry).isEmpty()) {
            return r.getDynamicObjectCollection(entry).get(0).getPkValue();
        }
        return r.getPkValue();
    }

    public String getEntityTypeId() {
        return getEntityId();
    }

    @Override
    public String getBillFormId() {
        String bill = getFormShowParameter().getBillFormId();
        return bill != null ? bill : formId;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow != null ? currentRow : (selected.isEmpty() ? null : selected.get(0));
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    @Override
    public void refresh() {
        rows = provider.getData(0, 0);
        List<String> shown = new ArrayList<>();
        String entry = getListEntry();
        for (DynamicObject r : rows) {
            boolean hasRow = entry != null && !r.getDynamicObjectCollection(entry).isEmpty();
            shown.add(Host.describe(r) + (hasRow ? " / " + kd.bos.stub.Json.show(r.getDynamicObjectCollection(entry).get(0)) : ""));
        }
        Host.effect("[" + formId + "] list rows " + shown);
    }

    private ListSelectedRow rowOf(DynamicObject r) {
        ListSelectedRow row = new ListSelectedRow(r.getPkValue());
        if (r.containsProperty("billno")) {
            row.setBillNo(r.getString("billno"));
        }
        if (r.containsProperty("billstatus")) {
            row.setBillStatus(r.getString("billstatus"));
        }
        row.setFormID(getBillFormId());
        row.setRowKey(rows.indexOf(r));
        if (getListEntry() != null && keyOf(r) != r.getPkValue()) {
            row.setEntryEntityKey(getListEntry());
            row.setEntryPrimaryKeyValue(keyOf(r));
        }
        return row;
    }

    /** The user ticks rows by id (the entry row's id in an entry list); the first becomes the current row. */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            DynamicObject found = null;
            for (DynamicObject r : rows) {
                if (String.valueOf(keyOf(r)).equals(String.valueOf(pk))) {
                    found = r;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("列表中没有 id 为 " + pk + " 的行");
            }
            selected.add(rowOf(found));
        }
        currentRow = selected.isEmpty() ? null : selected.get(0);
        Host.effect("[" + formId + "] selected " + pks);
    }

    /**
     * A click on a linked column of a row (which selects the row when none is selected): the plug-ins
     * may cancel the list's own opening of the bill.
     */
    public void hyperLink(String field, int rowIndex) {
        if (rowIndex < 0) {
            ListSelectedRow cur = getCurrentRow();
            rowIndex = cur == null ? 0 : cur.getRowKey();
        }
        DynamicObject r = rows.get(rowIndex);
        if (selected.isEmpty()) {
            select(java.util.Collections.singletonList(r.getPkValue()));
        }
        currentRow = rowOf(r);
        BillListHyperLinkClickEvent evt = new BillListHyperLinkClickEvent(getControl("billlistap"), field, rowIndex, currentRow);
        HyperLinkClickArgs args = new HyperLinkClickArgs(evt);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            showBill(r.getPkValue());
        }
    }

    /** Opens a bill from the list (new when pk is null, in the tree's current group), after beforeShowBill. */
    public void showBill(Object pk) {
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        p.setStatus(pk == null ? kd.bos.bill.OperationStatus.ADDNEW : kd.bos.bill.OperationStatus.EDIT);
        p.setAppId(parameter.getAppId());
        BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(this, p);
        for (AbstractFormPlugin pl : plugins) {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).beforeShowBill(evt);
            }
        }
        if (!evt.isCancel()) {
            Host.get().show(this, p);
            Object node = tree == null ? null : tree.getCurrentNodeId();
            if (pk == null && node != null && !GroupTree.ROOT_ID.equals(node) && Host.get().current().getFormId().equals(p.getFormId())) {
                Host.get().current().getModel().setValue(getTreeField(), Long.valueOf(node.toString()));
            }
        }
    }
}
