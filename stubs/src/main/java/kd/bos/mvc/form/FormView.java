// Part of the platform stand-in: an open form.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Convert;
import kd.bos.stub.Host;
import kd.bos.stub.Json;
import kd.bos.stub.Meta;
import kd.bos.stub.Operations;
import kd.bos.stub.Query;

/**
 * It creates the plug-ins its metadata names, runs them through the platform's opening order, fires the
 * events of the user's actions on them, and records what the plug-ins show (notifications, confirms, forms,
 * visibility, locks, texts).
 */
public class FormView implements IFormView {
    protected final String formId;
    protected final FormShowParameter parameter;
    protected FormModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Object> state = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private FormView parent;
    private Object returnData;
    private boolean closed;
    private ConfirmCallBackListener confirmListener;
    private String confirmMessage;
    private OperationStatus status;
    private DynamicObject copySource;
    private String f7Key;
    private String f7Entity;

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.formId = parameter.getFormId();
        if (parameter.getPageId() == null) {
            parameter.setPageId(Host.newPageId());
        }
        if (parameter.getAppId() == null) {
            com.alibaba.fastjson.JSONObject f = Meta.form(formId);
            if (f != null) {
                parameter.setAppId(f.getString("app"));
            }
        }
        this.status = parameter.getStatus();
    }

    public void setParent(FormView parent) {
        this.parent = parent;
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
    }

    public void setCopySource(DynamicObject copySource) {
        this.copySource = copySource;
    }

    /** The plug-in classes of this form, from its metadata and the caller's show parameter. */
    protected List<String> pluginNames() {
        List<String> names = new ArrayList<>(Meta.strings(formId, "plugins"));
        names.addAll(parameter.getCustPlugins());
        return names;
    }

    protected MainEntityType entityType() {
        return Meta.type(formId);
    }

    /** Opens the form: plug-ins are created and run through initialize, registerListener, the data events and binding. */
    public void open() {
        model = new FormModel(this, entityType());
        createPlugins();
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(model.getDataEntityType());
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractBillPlugIn) {
                ((AbstractBillPlugIn) p).getEntityType(typeArgs);
            }
        }
        if (typeArgs.getNewEntityType() != null) {
            model = new FormModel(this, typeArgs.getNewEntityType());
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        loadData();
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof EntryGrid) {
                for (kd.bos.form.control.events.EntryGridBindDataListener l : new ArrayList<>(((EntryGrid) c).getDataBindListeners())) {
                    l.entryGridBindData(new kd.bos.form.control.events.EntryGridBindDataEvent(c));
                }
            }
        }
        model.setDataChanged(false);
    }

    protected void createPlugins() {
        for (String name : pluginNames()) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ClassNotFoundException ex) {
                Host.effect("[" + formId + "] plug-in " + name + " is not part of this program, left out");
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create plug-in " + name, ex);
            }
        }
    }

    protected void loadData() {
        EventObject e = new EventObject(this);
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        DynamicObject pushed = Convert.takePage(parameter.getCachePageId());
        if (pushed != null) {
            model.setDataEntity(pushed);
            for (AbstractFormPlugin p : plugins) {
                p.afterCreateNewData(e);
            }
        } else if (copySource != null) {
            model.beginInit();
            model.createNewData();
            Operations.copyInto(copySource, model.getDataEntity());
            model.endInit();
            for (AbstractFormPlugin p : plugins) {
                p.afterCopyData(e);
            }
        } else if (pk != null && !"0".equals(pk.toString()) && model.load(pk)) {
            if (status == OperationStatus.ADDNEW) {
                status = OperationStatus.EDIT;
            }
            for (AbstractFormPlugin p : plugins) {
                p.afterLoadData(e);
            }
        } else {
            model.beginInit();
            model.createNewData();
            model.endInit();
            for (AbstractFormPlugin p : plugins) {
                p.afterCreateNewData(e);
            }
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // ---------------------------------------------------------------- what the view records

    /** A recorded control property, e.g. state("applierv", "text"), state("discard", "visible"). */
    public Object state(String key, String property) {
        return state.get(key + "." + property);
    }

    public List<String> getMessages() {
        return messages;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public void markClosed() {
        closed = true;
    }

    public void controlState(String key, String property, Object value) {
        state.put(key + "." + property, value);
        Host.effect("[" + formId + "] " + key + "." + property + " = " + Json.show(value));
    }

    public void enable(String key, int row, boolean enable) {
        state.put(key + (row >= 0 ? "[" + row + "]" : "") + ".enable", enable);
        Host.effect("[" + formId + "] " + (enable ? "unlocked " : "locked ") + key + (row >= 0 ? " row " + row : ""));
    }

    public void valueChanged(String key, Object value, int row) {
        Host.effect("[" + formId + "] value " + key + (row >= 0 ? "[" + row + "]" : "") + " = " + Json.show(Json.plain(value, 1)));
    }

    private void message(String kind, String text) {
        messages.add(kind + ": " + text);
        Host.effect("[" + formId + "] " + kind + ": " + text);
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getFormId() {
        return formId;
    }

    @Override
    public String getEntityId() {
        return Meta.entityOf(formId);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            c.bind(this, key);
            controls.put(key, c);
        }
        return (T) c;
    }

    protected Control createControl(String key) {
        String declared = Meta.controlType(formId, key);
        if (declared != null) {
            switch (declared) {
                case "button":
                    return new Button();
                case "label":
                    return new Label();
                case "image":
                    return new Image();
                case "toolbar":
                    return new Toolbar();
                case "vector":
                    return new Vector();
                case "billlist":
                    return new BillList();
                case "entrygrid":
                    return new EntryGrid();
                case "grid":
                    return new AbstractGrid();
                case "text":
                    return new TextEdit();
                default:
                    return new Control();
            }
        }
        if ("tbmain".equals(key) || "toolbarap".equals(key)) {
            return new Toolbar();
        }
        IDataEntityProperty p = model == null ? null : model.getProperty(key);
        if (p instanceof EntryProp) {
            return new EntryGrid();
        }
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) {
            String t = ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getFieldType();
            if ("decimal".equals(t)) {
                return new AmountEdit();
            }
            if ("date".equals(t)) {
                return new DateEdit();
            }
            if ("combo".equals(t)) {
                return new ComboEdit();
            }
            if ("text".equals(t)) {
                return new TextEdit();
            }
            return new FieldEdit();
        }
        return new Control();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) pageCache;
        }
        if (serviceClass == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void invokeControlMethod(String key, String methodName, Object... args) {
                    controlState(key, methodName, Arrays.asList(args));
                }

                @Override
                public void addAction(String actionName, Object param) {
                    Host.effect("[" + formId + "] client action " + actionName + " " + Json.show(param));
                }
            };
        }
        return null;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.get().view(pageId);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enable(key, -1, enable == null || enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enable(key, rowIndex, enable == null || enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        boolean v = visible == null || visible;
        for (String key : keys) {
            state.put(key + ".visible", v);
        }
        Host.effect("[" + formId + "] " + (v ? "shown " : "hidden ") + String.join(", ", keys));
    }

    /** Whether a control is shown: recorded visibility, shown by default. */
    public boolean isVisible(String key) {
        Object v = state.get(key + ".visible");
        return v == null || (Boolean) v;
    }

    /** Whether a field is unlocked on a row (-1 for the whole field): unlocked by default. */
    public boolean isEnabled(String key, int row) {
        Object v = row >= 0 ? state.get(key + "[" + row + "].enable") : null;
        if (v == null) {
            v = state.get(key + ".enable");
        }
        return v == null || (Boolean) v;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        Host.effect("[" + formId + "] status " + status);
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void showTipNotification(String message) {
        message("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        message("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        message("success", message);
    }

    @Override
    public void showMessage(String message) {
        message("message", message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        StringBuilder sb = new StringBuilder(result.isSuccess() ? "success" : "failed");
        if (result.getMessage() != null) {
            sb.append(' ').append(result.getMessage());
        }
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            sb.append("; ").append(info.getMessage());
        }
        message("operation result", sb.toString());
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        confirmListener = listener;
        confirmMessage = message;
        message("confirm", message + (detail == null ? "" : " (" + detail + ")") + " [" + options + "]");
        Host.get().confirmShown(this);
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    /** The user answers the open confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        if (listener == null) {
            throw new IllegalStateException("no confirm box is open on " + formId);
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(evt);
        } else {
            for (AbstractFormPlugin p : plugins) {
                p.confirmCallBack(evt);
            }
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Host.get().show(this, parameter);
    }

    @Override
    public void showLoading(LocaleString message) {
        Host.effect("[" + formId + "] loading: " + message);
    }

    @Override
    public void hideLoading() {
        Host.effect("[" + formId + "] loading done");
    }

    /**
     * This does nothing in this stub, so nothing is redrawn. On the platform, updateView sends the
     * form's current model values to the client so the page shows them.
     */
    @Override
    public void updateView() {
    }

    /**
     * This is also empty here. The platform's updateView(key) refreshes that one control from its
     * current model value.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * This is empty in this stub. On the platform, this overload redraws the given row of the
     * named field or entry.
     */
    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return Operations.invoke(this, operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Operations.invoke(this, operateKey, option);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Host.effect("[" + formId + "] returns " + Json.show(Json.plain(data, 1)));
    }

    @Override
    public void close() {
        Host.get().close(this);
    }

    /**
     * This is empty in this stub. On the platform, this sends the actions queued on the other view
     * to the client, so changes made to that view, such as a parent form, take effect on the page.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    // ---------------------------------------------------------------- events fired by the model and the user

    public void firePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.propertyChanged(args);
        }
    }

    public void fireBeforeAddRow(BeforeAddRowEventArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.beforeAddRow(args);
        }
    }

    public void fireAfterAddRow(AfterAddRowEventArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.afterAddRow(args);
        }
    }

    public void fireAfterDeleteRow(AfterDeleteRowEventArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.afterDeleteRow(args);
        }
    }

    public void fireBeforeDoOperation(BeforeDoOperationEventArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(args);
            if (args.isCancel()) {
                return;
            }
        }
    }

    public void fireAfterDoOperation(AfterDoOperationEventArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(args);
        }
    }

    public void fireClosedCallBack(kd.bos.form.CloseCallBack callBack, Object data) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        if (callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(evt);
            return;
        }
        for (AbstractFormPlugin p : plugins) {
            if (p.getClass().getName().equals(callBack.getClassName())) {
                p.closedCallBack(evt);
            }
        }
    }

    /** A click on a button or other control. */
    public void click(String key) {
        Control c = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.beforeClick(before);
            if (before.isCancel()) {
                Host.effect("[" + formId + "] click " + key + " cancelled");
                return;
            }
        }
        EventObject evt = new EventObject(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.click(evt);
        }
    }

    /**
     * A click on a toolbar item; the operation it is bound to in the metadata ("items") runs after it,
     * but an entry-row operation (new / copy / delete row) is done before the item's itemClick arrives.
     */
    public void itemClick(String toolbar, String itemKey, String operationKey) {
        Control c = getControl(toolbar);
        List<ItemClickListener> listeners = c instanceof Toolbar ? ((Toolbar) c).getItemClickListeners() : new ArrayList<>();
        String op = operationKey != null ? operationKey : Meta.itemOperation(formId, itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(c, itemKey, op);
        for (ItemClickListener l : new ArrayList<>(listeners)) {
            l.beforeItemClick(before);
            if (before.isCancel()) {
                Host.effect("[" + formId + "] item " + itemKey + " cancelled");
                return;
            }
        }
        boolean rowOp = op != null && !op.isEmpty()
                && Arrays.asList("newentry", "copyentryrow", "deleteentry").contains(Meta.operation(formId, op).getString("type"));
        if (rowOp) {
            invokeOperation(op);
        }
        ItemClickEvent evt = new ItemClickEvent(c, itemKey, op);
        for (ItemClickListener l : new ArrayList<>(listeners)) {
            l.itemClick(evt);
        }
        if (op != null && !op.isEmpty() && !rowOp) {
            invokeOperation(op);
        }
    }

    /** The entry that holds a field, or null for a header field. */
    public String entryOf(String key) {
        List<String> path = Meta.entryPath(model.getDataEntityType(), key);
        return path == null || path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Opens the selector of a reference field: its listeners filter it, the records it offers are shown. */
    public void f7(String key, int row) {
        IDataEntityProperty prop = model.getProperty(key);
        String ref = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId()
                : ((MulBasedataProp) prop).getBaseEntityId();
        BasedataEdit edit = getControl(key);
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setBillFormId(ref);
        lp.setLookUp(true);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, row, key);
        evt.setFormShowParameter(lp);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(evt);
            if (evt.isCancel()) {
                Host.effect("[" + formId + "] f7 " + key + " cancelled");
                return;
            }
        }
        ListShowParameter shown = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(edit.getQFilters());
        filters.addAll(evt.getCustomQFilters());
        filters.addAll(shown.getListFilterParameter().all());
        List<String> offered = new ArrayList<>();
        for (DynamicObject o : Query.load(shown.getBillFormId(), filters.toArray(new QFilter[0]), null)) {
            offered.add(Host.describe(o));
        }
        f7Key = key;
        f7Entity = shown.getBillFormId();
        Host.effect("[" + formId + "] f7 " + key + " offers " + offered);
    }

    /** A value picked in the open selector of a field: the record of the entity the selector showed. */
    public Object pickedValue(String key, Object value) {
        if (!key.equals(f7Key) || value == null || value instanceof DynamicObject || f7Entity == null) {
            return value;
        }
        DynamicObject picked = kd.bos.stub.Store.load(f7Entity, value);
        return picked == null ? value : picked;
    }

    /** After the user picked a value for the field whose selector is open, its after-select listeners run. */
    public void picked(String key, int row) {
        if (!key.equals(f7Key)) {
            return;
        }
        f7Key = null;
        BasedataEdit edit = getControl(key);
        AfterF7SelectEvent evt = new AfterF7SelectEvent(edit, row);
        for (AfterF7SelectListener l : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            l.afterF7Select(evt);
        }
    }

    /** A click on a row of an entry grid (double click when asked). */
    public void rowClick(String entry, int row, boolean dbl) {
        model.setEntryCurrentRowIndex(entry, row);
        Control c = getControl(entry);
        if (c instanceof EntryGrid) {
            ((EntryGrid) c).selectRows(new int[] {row}, row);
        }
        if (c instanceof AbstractGrid) {
            RowClickEvent evt = new RowClickEvent(c, row);
            for (RowClickEventListener l : new ArrayList<>(((AbstractGrid) c).getRowClickListeners())) {
                if (dbl) {
                    l.entryRowDoubleClick(evt);
                } else {
                    l.entryRowClick(evt);
                }
            }
        }
    }

    /** A click on a linked field of an entry row; the row becomes the entry's current row. */
    public void hyperLink(String field, int row) {
        String entry = entryOf(field);
        model.setEntryCurrentRowIndex(entry, row);
        EntryGrid grid = getControl(entry);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(grid, field, row);
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
            l.hyperLinkClick(evt);
        }
    }

    /** A custom control sends an event. */
    public void custom(String key, String eventName, String args) {
        CustomEventArgs evt = new CustomEventArgs(getControl(key), key, eventName, args);
        for (AbstractFormPlugin p : plugins) {
            p.customEvent(evt);
        }
    }
}
