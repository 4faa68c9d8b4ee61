// Part of the platform stand-in: imports one record of source data (as an import file row gives it: {"field":
// value, "ref": {"number": ...}, "entry": [{...}]}) into a new bill of a form.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

/**
 * The plug-ins get initImportData and beforeImportData; the values are written (a reference is found by its
 * number, or by its id when "importprop" is "id", and queryImportBasedata may narrow the records found);
 * afterImportData may cancel with messages; otherwise the bill is saved.
 */
public final class Importer {

    private Importer() {
    }

    public static void run(FormView view, Map<String, Object> source) {
        List<AbstractFormPlugin> plugins = view.getPlugins();
        try {
            for (AbstractFormPlugin p : plugins) {
                p.initImportData(new InitImportDataEventArgs(view));
            }
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, source);
            for (AbstractFormPlugin p : plugins) {
                p.beforeImportData(before);
            }
            if (before.isCancel()) {
                Host.effect("[" + view.getFormId() + "] import cancelled");
                return;
            }
            List<String> errors = new ArrayList<>();
            view.getModel().beginInit();
            fill(view, view.getModel().getDataEntity(), source, null, errors);
            view.getModel().endInit();
            ImportDataEventArgs after = new ImportDataEventArgs(view, source);
            for (AbstractFormPlugin p : plugins) {
                p.afterImportData(after);
            }
            if (after.isCancel() || !errors.isEmpty()) {
                errors.add(0, after.getCancelMessages().toString());
                Host.effect("[" + view.getFormId() + "] import cancelled: " + String.join("; ", errors));
                return;
            }
            view.invokeOperation("save");
        } catch (KDException e) {
            Host.effect("[" + view.getFormId() + "] import failed: " + e.getMessage());
        } finally {
            view.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static void fill(FormView view, DynamicObject obj, Map<String, Object> source, RowMapper parent, List<String> errors) {
        RowMapper mapper = new RowMapper(parent, obj, source);
        for (Map.Entry<String, Object> e : source.entrySet()) {
            IDataEntityProperty p = obj.getDataEntityType().getProperty(e.getKey());
            if (p == null || "id".equals(e.getKey())) {
                continue;
            }
            if (p instanceof EntryProp && e.getValue() instanceof List) {
                for (Object row : (List<Object>) e.getValue()) {
                    fill(view, obj.getDynamicObjectCollection(p.getName()).addNew(), (Map<String, Object>) row, mapper, errors);
                }
            } else if (p instanceof BasedataProp && e.getValue() instanceof Map) {
                obj.set(p.getName(), reference(view, mapper, (BasedataProp) p, (Map<String, Object>) e.getValue(), errors));
            } else if (!(p instanceof EntryProp)) {
                obj.set(p.getName(), e.getValue());
            }
        }
    }

    /** The id of the referenced record: by id, or by number (narrowed by the plug-ins); null when none. */
    private static Object reference(FormView view, RowMapper mapper, BasedataProp p, Map<String, Object> value, List<String> errors) {
        if ("id".equals(value.get("importprop"))) {
            return value.get("id");
        }
        Object number = value.get("number");
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : Query.load(p.getBaseEntityId(), new kd.bos.orm.query.QFilter("number", "=", number).toArray(), null)) {
            ids.add(o.getPkValue());
        }
        BasedataItem item = new BasedataItem(p.getBaseEntityId(), p.getName(), number);
        QueryImportBasedataEventArgs args = new QueryImportBasedataEventArgs(mapper);
        args.getSearchResult().put(item, ids);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.queryImportBasedata(args);
        }
        List<Object> found = args.getSearchResult().get(item);
        if (found == null || found.isEmpty()) {
            errors.add(p.getName() + " " + number + " 不存在");
            return null;
        }
        return found.get(0);
    }
}
