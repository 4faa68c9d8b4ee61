// Part of the platform stand-in: the push (convert) engine.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * A convert rule is kept beside the metadata as convert/&lt;source&gt;_&lt;target&gt;.json: {"id", "entry":
 * source entry whose rows are the source rows, "targetEntry": target entry filled one row per source row,
 * "fields" / "entryFields": {target field: source path, 'constant', or paths "a|b" (the first that is not
 * empty)}, "plugins": [convert plug-ins]}. One target bill is made per source bill; the plug-ins get
 * afterGetSourceData and afterFieldMapping. Unsaved targets wait in a page for the form that shows them; the
 * links to their sources are written (botp_bfrecord) when they are saved.
 */
public final class Convert {
    private static final Map<String, DynamicObject> PAGES = new HashMap<>();
    private static final Map<DynamicObject, List<Object[]>> LINKS = new IdentityHashMap<>();

    private Convert() {
    }

    /** The rule for a source and target, or null when there is none. */
    static JSONObject rule(String source, String target) {
        try (InputStream in = Convert.class.getClassLoader().getResourceAsStream("convert/" + source + "_" + target + ".json")) {
            return in == null ? null : JSON.parseObject(new String(Meta.readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        result.setSourceEntityNumber(source);
        result.setTargetEntityNumber(target);
        JSONObject rule = rule(source, target);
        if (rule == null || (args.getRuleId() != null && !args.getRuleId().equals(rule.getString("id")))) {
            result.setMessage("没有从 " + source + " 到 " + target + " 的转换规则" + (args.getRuleId() == null ? "" : " " + args.getRuleId()));
            Host.effect("push " + source + " -> " + target + " failed: " + result.getMessage());
            return result;
        }
        try {
            List<DynamicObject> targets = convert(args.getSelectedRows(), source, target, rule, result);
            for (DynamicObject t : targets) {
                if (args.isAutoSave()) {
                    Store.save(t);
                    saved(t);
                    result.getTargetBillIds().add(t.getPkValue());
                } else {
                    String pageId = Host.newPageId();
                    PAGES.put(pageId, t);
                    result.getCachePageIds().add(pageId);
                }
            }
            result.setSuccess(!targets.isEmpty());
            if (targets.isEmpty()) {
                result.setMessage("没有生成 " + target + " 的单据");
            }
        } catch (KDException e) {
            result.setMessage(e.getMessage());
        }
        Host.effect("push " + source + " -> " + target + (result.isSuccess() ? " made " + (args.isAutoSave()
                ? "bills " + result.getTargetBillIds() : result.getCachePageIds().size() + " new bill(s)") : " failed: " + result.getMessage()));
        return result;
    }

    private static List<DynamicObject> convert(ListSelectedRowCollection selected, String source, String target, JSONObject rule,
            ConvertOperationResult result) {
        String entry = rule.getString("entry");
        JSONObject fields = rule.getJSONObject("fields") == null ? new JSONObject() : rule.getJSONObject("fields");
        JSONObject entryFields = rule.getJSONObject("entryFields") == null ? new JSONObject() : rule.getJSONObject("entryFields");
        // the source rows: one per row of the source entry, with every path the rule maps
        Map<String, String> aliases = new LinkedHashMap<>();
        aliases.put("id", "id");
        aliases.put("billno", "billno");
        if (entry != null) {
            aliases.put(entry + ".id", entry + "_id");
        }
        for (JSONObject map : new JSONObject[] {fields, entryFields}) {
            for (Object paths : map.values()) {
                for (String p : paths.toString().split("\\|")) {
                    if (!aliases.containsKey(p)) {
                        aliases.put(p, p.startsWith("'") ? "c" + aliases.size() : p.replace('.', '_'));
                    }
                }
            }
        }
        StringBuilder select = new StringBuilder();
        for (Map.Entry<String, String> a : aliases.entrySet()) {
            select.append(select.length() == 0 ? "" : ", ").append(a.getKey()).append(" as ").append(a.getValue());
        }
        Set<Object> billIds = new LinkedHashSet<>();
        Set<String> entryIds = new LinkedHashSet<>();
        for (ListSelectedRow r : selected) {
            billIds.add(r.getPrimaryKeyValue());
            if (entry != null && entry.equals(r.getEntryEntityKey()) && r.getEntryPrimaryKeyValue() != null) {
                entryIds.add(String.valueOf(r.getEntryPrimaryKeyValue()));
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : Query.query(source, select.toString(), new QFilter("id", "in", billIds).toArray(), null, 0)) {
            if (entryIds.isEmpty() || entryIds.contains(String.valueOf(row.get(entry + "_id")))) {
                rows.add(row);
            }
        }
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        if (!rows.isEmpty()) {
            DynamicObjectType rowType = rows.get(0).getDataEntityType();
            for (Map.Entry<String, String> a : aliases.entrySet()) {
                if (!a.getKey().startsWith("'")) {
                    fldProperties.put(a.getKey(), (DynamicProperty) rowType.getProperty(a.getValue()));
                }
            }
        }
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String name : rule.getJSONArray("plugins") == null ? new ArrayList<String>()
                : rule.getJSONArray("plugins").toJavaList(String.class)) {
            try {
                plugins.add((AbstractConvertPlugIn) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create convert plug-in " + name, e);
            }
        }
        AfterGetSourceDataEventArgs got = new AfterGetSourceDataEventArgs(rows, fldProperties);
        for (AbstractConvertPlugIn p : plugins) {
            p.afterGetSourceData(got);
        }
        // one target bill per source bill
        Map<Object, List<DynamicObject>> bySource = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            bySource.computeIfAbsent(row.get("id"), k -> new ArrayList<>()).add(row);
            result.getDataMutexSrcBillIds().add(String.valueOf(row.get("id")));
        }
        MainEntityType type = Meta.type(target);
        String targetEntry = rule.getString("targetEntry");
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        for (List<DynamicObject> group : bySource.values()) {
            DynamicObject bill = newBill(type);
            List<Object[]> links = new ArrayList<>();
            map(fields, aliases, group.get(0), bill);
            if (targetEntry == null) {
                links.add(new Object[] {null, source, group.get(0).get("id"), entry == null ? null : group.get(0).get(entry + "_id")});
            } else {
                DynamicObjectCollection targetRows = bill.getDynamicObjectCollection(targetEntry);
                for (DynamicObject row : group) {
                    DynamicObject t = targetRows.addNew();
                    t.set("seq", targetRows.size());
                    map(entryFields, aliases, row, t);
                    links.add(new Object[] {t, source, row.get("id"), entry == null ? null : row.get(entry + "_id")});
                }
            }
            LINKS.put(bill, links);
            set.add(target, bill);
            targets.add(bill);
        }
        AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(set);
        for (AbstractConvertPlugIn p : plugins) {
            p.afterFieldMapping(mapped);
        }
        return targets;
    }

    /** A new bill of the type with the defaults of a new form: creator, creation time. */
    private static DynamicObject newBill(MainEntityType type) {
        DynamicObject bill = new DynamicObject(type);
        for (String f : new String[] {"creator", "modifier"}) {
            if (type.getProperty(f) instanceof BasedataProp && Host.userId() != 0L) {
                bill.set(f, Host.userId());
            }
        }
        for (String f : new String[] {"createtime", "modifytime"}) {
            if (type.getProperty(f) != null) {
                bill.set(f, new Date());
            }
        }
        return bill;
    }

    private static void map(JSONObject fields, Map<String, String> aliases, DynamicObject row, DynamicObject to) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            Object value = null;
            for (String p : f.getValue().toString().split("\\|")) {
                value = row.get(aliases.get(p));
                if (!Values.isEmpty(value)) {
                    break;
                }
            }
            to.set(f.getKey(), value);
        }
    }

    /** The unsaved target that waits in a page, taken once by the form that shows it. */
    public static DynamicObject takePage(String pageId) {
        return pageId == null ? null : PAGES.remove(pageId);
    }

    /** A bill was saved: the links of a pushed target are written. */
    public static void saved(DynamicObject bill) {
        List<Object[]> links = LINKS.remove(bill);
        if (links == null) {
            return;
        }
        for (Object[] l : links) {
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("sentity", l[1]);
            rec.put("sbillid", l[2]);
            rec.put("sentryid", l[3]);
            rec.put("tentity", bill.getDataEntityType().getName());
            rec.put("tbillid", bill.getPkValue());
            rec.put("tentryid", l[0] == null ? null : ((DynamicObject) l[0]).getPkValue());
            Store.put("botp_bfrecord", rec);
        }
    }

    /**
     * The push operation of a form or list ("type": "push", "target", optional "rule"): the selected
     * bills (or the open one) are pushed and the first new target opens for the user.
     */
    public static void pushOperation(FormView view, FormOperate op, JSONObject spec) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (view instanceof ListView) {
            rows.addAll(op.getListSelectedData());
        } else {
            rows.add(new ListSelectedRow(view.getModel().getDataEntity().getPkValue()));
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(view.getEntityId());
        args.setTargetEntityNumber(spec.getString("target"));
        args.setRuleId(spec.getString("rule"));
        args.setSelectedRows(rows);
        ConvertOperationResult result = push(args);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        BillShowParameter p = new BillShowParameter();
        p.setFormId(spec.getString("target"));
        p.setPageId(result.getCachePageIds().get(0));
        p.setCachePageId(result.getCachePageIds().get(0));
        p.setStatus(OperationStatus.ADDNEW);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(p);
    }

    static void reset() {
        PAGES.clear();
        LINKS.clear();
    }
}
