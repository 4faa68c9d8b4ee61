// Part of the platform stand-in: runs an operation of a form or list.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * beforeDoOperation may cancel it; then its built-in work runs by type (save, submit, audit... write the
 * bills and their status, with the operation plug-ins of the metadata; new, modify, copy open bills; entry
 * operations change rows), and afterDoOperation gets the result. The metadata names an operation's type,
 * plug-ins, the status it writes ("status") and, for entry operations, its entry ("entry").
 */
public final class Operations {
    private static final String[] WRITES = {"save", "submit", "unsubmit", "audit", "unaudit", "delete"};

    private Operations() {
    }

    private static String defaultStatus(String type) {
        switch (type) {
            case "submit":
                return "B";
            case "audit":
                return "D";
            case "unsubmit":
            case "unaudit":
                return "A";
            default:
                return null;
        }
    }

    public static OperationResult invoke(FormView view, String key, OperateOption option) {
        JSONObject spec = Meta.operation(view.getFormId(), key);
        String type = spec.getString("type");
        FormOperate op = FormOperate.of(type);
        op.setOperateKey(key);
        op.setOperateType(type);
        op.setOperateName(new LocaleString(spec.getString("name") == null ? key : spec.getString("name")));
        op.setOption(option);
        op.setView(view);
        if (view instanceof ListView) {
            kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
            rows.addAll(((ListView) view).getSelectedRows());
            op.setListSelectedData(rows);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        view.fireBeforeDoOperation(before);
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            Host.effect("[" + view.getFormId() + "] operation " + key + " cancelled");
            result.setSuccess(false);
            return result;
        }
        try {
            execute(view, op, spec, result);
        } catch (KDException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            view.showErrorNotification(e.getMessage());
        }
        view.fireAfterDoOperation(new AfterDoOperationEventArgs(op, key, result));
        return result;
    }

    private static boolean writes(String type, JSONObject spec) {
        for (String w : WRITES) {
            if (w.equals(type)) {
                return true;
            }
        }
        return spec.containsKey("status");
    }

    private static void execute(FormView view, FormOperate op, JSONObject spec, OperationResult result) {
        String type = op.getOperateType();
        String key = op.getOperateKey();
        if (writes(type, spec)) {
            List<DynamicObject> bills = new ArrayList<>();
            if (view instanceof ListView) {
                for (ListSelectedRow r : op.getListSelectedData()) {
                    DynamicObject o = Store.load(((ListView) view).getEntityId(), r.getPrimaryKeyValue());
                    if (o != null) {
                        bills.add(o);
                    }
                }
            } else {
                bills.add(view.getModel().getDataEntity(true));
            }
            write(view, key, type, spec, bills, result, op.getOption());
            if (view instanceof ListView) {
                ((ListView) view).refresh();
            } else {
                view.getModel().setDataChanged(false);
                if ("delete".equals(type)) {
                    view.close();
                }
            }
            return;
        }
        switch (type) {
            case "new":
                if (view instanceof ListView) {
                    ((ListView) view).showBill(null);
                }
                break;
            case "modify":
            case "view":
                if (view instanceof ListView && !op.getListSelectedData().isEmpty()) {
                    ((ListView) view).showBill(op.getListSelectedData().get(0).getPrimaryKeyValue());
                }
                break;
            case "copy":
                if (view instanceof ListView) {
                    if (!op.getListSelectedData().isEmpty()) {
                        Host.get().copy(view, Store.load(((ListView) view).getEntityId(),
                                op.getListSelectedData().get(0).getPrimaryKeyValue()), ((ListView) view).getBillFormId());
                    }
                } else {
                    Host.get().copy(view, view.getModel().getDataEntity(true), view.getFormId());
                }
                break;
            case "newentry":
                view.getModel().createNewEntryRow(entry(spec));
                break;
            case "deleteentry":
                deleteRows(view, entry(spec));
                break;
            case "copyentryrow":
                copyRow(view, entry(spec));
                break;
            case "push":
                Convert.pushOperation(view, op, spec);
                break;
            case "genvoucher":
            case "generatevoucher":
            case "deletevoucher": {
                List<DynamicObject> bills = new ArrayList<>();
                if (view instanceof ListView) {
                    for (ListSelectedRow r : op.getListSelectedData()) {
                        bills.add(Store.load(((ListView) view).getEntityId(), r.getPrimaryKeyValue()));
                    }
                } else {
                    bills.add(view.getModel().getDataEntity(true));
                }
                if ("deletevoucher".equals(type)) {
                    Vouchers.delete(view.getFormId(), bills, result);
                } else {
                    Vouchers.generate(view.getFormId(), bills, result);
                }
                break;
            }
            case "export":
                ((ListView) view).export(spec.getString("file"), spec.getJSONArray("fields").toJavaList(String.class));
                break;
            case "refresh":
                if (view instanceof ListView) {
                    ((ListView) view).refresh();
                }
                break;
            case "close":
                view.close();
                break;
            default:
                donePks(view, op, result);
                Host.effect("[" + view.getFormId() + "] operation " + key + " done");
        }
    }

    /** An operation without built-in work succeeds for the stored bill of the form, or the selected rows of the list. */
    private static void donePks(FormView view, FormOperate op, OperationResult result) {
        if (view instanceof ListView) {
            for (ListSelectedRow r : op.getListSelectedData()) {
                result.getSuccessPkIds().add(r.getPrimaryKeyValue());
            }
        } else if (Store.record(view.getEntityId(), view.getModel().getDataEntity().getPkValue()) != null) {
            result.getSuccessPkIds().add(view.getModel().getDataEntity().getPkValue());
        }
    }

    private static String entry(JSONObject spec) {
        String entry = spec.getString("entry");
        if (entry == null) {
            throw new IllegalArgumentException("entry operation without \"entry\" in the metadata");
        }
        return entry;
    }

    private static void deleteRows(FormView view, String entry) {
        EntryGrid grid = view.getControl(entry);
        int[] rows = grid.getSelectRows();
        if (rows.length == 0) {
            int cur = view.getModel().getEntryCurrentRowIndex(entry);
            rows = cur < 0 ? new int[0] : new int[] {cur};
        }
        if (rows.length > 0) {
            view.getModel().deleteEntryRows(entry, rows);
            grid.selectRows(new int[0], -1);
        }
    }

    /** Copies the selected rows (the current one when none is selected) to new rows; afterAddRow then runs on them. */
    private static void copyRow(FormView view, String entry) {
        int[] rows = ((EntryGrid) view.getControl(entry)).getSelectRows();
        if (rows.length == 0) {
            int cur = view.getModel().getEntryCurrentRowIndex(entry);
            rows = cur < 0 ? new int[0] : new int[] {cur};
        }
        java.util.List<kd.bos.entity.datamodel.RowDataEntity> added = new ArrayList<>();
        int focus = view.getModel().getEntryCurrentRowIndex(entry);
        for (int r : rows) {
            DynamicObject source = view.getModel().getEntryRowEntity(entry, r);
            view.getModel().beginInit();
            int at = view.getModel().createNewEntryRow(entry);
            DynamicObject target = view.getModel().getEntryRowEntity(entry, at);
            copyInto(source, target);
            view.getModel().endInit();
            added.add(new kd.bos.entity.datamodel.RowDataEntity(at, target));
        }
        // the focus stays on the copied row while the copies arrive
        view.getModel().setEntryCurrentRowIndex(entry, focus);
        if (!added.isEmpty()) {
            view.fireAfterAddRow(new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(
                    (kd.bos.entity.property.EntryProp) view.getModel().getProperty(entry),
                    added.toArray(new kd.bos.entity.datamodel.RowDataEntity[0])));
        }
    }

    /** Writes bills: the operation plug-ins run, the status is set, and the bills are saved (or deleted). */
    public static void write(FormView view, String key, String type, JSONObject spec, List<DynamicObject> bills,
            OperationResult result, OperateOption option) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object name : spec.getJSONArray("plugins")) {
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(name.toString()).getDeclaredConstructor().newInstance());
                plugins.get(plugins.size() - 1).setOption(option);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + name, e);
            }
        }
        DynamicObject[] entities = bills.toArray(new DynamicObject[0]);
        for (DynamicObject bill : entities) {
            // a new bill is numbered before the operation plug-ins run, as the coding rule does
            if (!"delete".equals(type) && bill.getDataEntityType().getProperty("billno") != null && Values.isEmpty(bill.get("billno"))) {
                if (Values.isEmpty(bill.getPkValue()) || Values.toLong(bill.getPkValue()) == 0L) {
                    bill.set("id", Store.newId());
                }
                // The number is the upper-cased entity name, a dash and the primary key (entity
                // "sal_order" with id 42 gives "SAL_ORDER-42"); the platform instead takes bill
                // numbers from the coding rule configured for the bill.
                bill.set("billno", bill.getDataEntityType().getName().toUpperCase() + "-" + bill.getPkValue());
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        // Only onPreparePropertys and beginOperationTransaction reach the operation plug-ins here,
        // and no validators run; the platform also raises onAddValidators,
        // beforeExecuteOperationTransaction, endOperationTransaction and
        // afterExecuteOperationTransaction around the write.
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, entities);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(begin);
        }
        String status = spec.containsKey("status") ? spec.getString("status") : defaultStatus(type);
        for (DynamicObject bill : entities) {
            String entity = bill.getDataEntityType().getName();
            Object parent = GroupTree.parentOf(entity, bill.getPkValue());
            if ("delete".equals(type)) {
                Store.delete(entity, bill.getPkValue());
                GroupTree.keepLeaf(entity, parent);
                Host.effect("[" + view.getFormId() + "] deleted " + bill.getPkValue());
                result.getSuccessPkIds().add(bill.getPkValue());
                continue;
            }
            // The status is set whatever the bill's current status is, so auditing a bill that was
            // never submitted still succeeds here, where the platform's audit checks reject it.
            if (status != null && bill.containsProperty("billstatus")) {
                bill.set("billstatus", status);
            } else if (status != null && bill.getDataEntityType().getProperty("status") != null) {
                bill.set("status", status);
            }
            if (bill.getDataEntityType().getProperty("modifytime") != null) {
                bill.set("modifytime", new Date());
            }
            Object pk = Store.save(bill);
            GroupTree.keepLeaf(entity, parent, GroupTree.parentOf(entity, pk));
            Convert.saved(bill);
            result.getSuccessPkIds().add(pk);
            Host.effect("[" + view.getFormId() + "] " + key + " " + Host.describe(bill));
        }
        result.setBillCount(entities.length);
    }

    /** Copies the values of one object onto a new one of the same type: ids, bill number and status are left new. */
    public static void copyInto(DynamicObject source, DynamicObject target) {
        // a bill without billstatus keeps its status in "status" and its number in "number"
        boolean own = target.getDataEntityType() instanceof MainEntityType && !target.containsProperty("billstatus");
        for (IDataEntityProperty p : target.getDataEntityType().getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || "billno".equals(name) || "billstatus".equals(name) || !source.containsProperty(name)
                    || own && ("status".equals(name) || "number".equals(name))) {
                continue;
            }
            Object v = source.get(name);
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection to = target.getDynamicObjectCollection(name);
                to.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject copy = to.addNew();
                    copyInto(row, copy);
                }
            } else if (p instanceof DynamicProperty) {
                target.set(name, v);
            }
        }
    }
}
