// Part of the platform stand-in: the host runner.
package kd.bos.stub;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * It does the platform's part and no more: it opens forms and lists from their metadata, plays a script of
 * user actions against them and prints every effect as it happens. Tests use the same methods. Usage: Host
 * SCRIPT (see README for the commands).
 */
public class Host {
    private static Host current = new Host(null);
    private static int pageSeq;

    private final PrintStream out;
    private final List<String> effects = new ArrayList<>();
    private final List<FormView> views = new ArrayList<>();
    private final List<Shown> shown = new ArrayList<>();
    private FormView confirming;
    private Path base = Paths.get(".");
    private long userId;
    private long orgId;

    /** A form shown by a plug-in that this program has no metadata for: it waits for a "return". */
    private static final class Shown {
        final FormView opener;
        final FormShowParameter parameter;

        Shown(FormView opener, FormShowParameter parameter) {
            this.opener = opener;
            this.parameter = parameter;
        }
    }

    /** A new host with an empty store and database; effects are printed to out (none when null). */
    public Host(PrintStream out) {
        this.out = out;
        current = this;
        Store.reset();
        Database.reset();
        Convert.reset();
        ThreadCache.clear();
    }

    public static Host get() {
        return current;
    }

    public static String newPageId() {
        return "page" + (++pageSeq);
    }

    public static long userId() {
        return current.userId;
    }

    public static long orgId() {
        return current.orgId;
    }

    /** Records and prints an effect of the running program. */
    public static void effect(String text) {
        current.effects.add(text);
        if (current.out != null) {
            current.out.println("  " + text);
        }
    }

    public List<String> effects() {
        return effects;
    }

    /** Whether an effect containing this text has been recorded. */
    public boolean saw(String text) {
        for (String e : effects) {
            if (e.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** A short text for a record: its id with its number or bill number, name and status. */
    public static String describe(DynamicObject o) {
        StringBuilder sb = new StringBuilder(String.valueOf(o.getPkValue()));
        for (String k : new String[] {"billno", "number", "name", "billstatus"}) {
            if (o.getDataEntityType().getProperty(k) != null && !Values.isEmpty(o.get(k))) {
                sb.append(' ').append(o.get(k));
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- the API behind the commands

    public void data(String file) {
        loadData(read(file));
    }

    public void loadData(String json) {
        Store.loadJson(json);
    }

    public void sql(String file) {
        Database.runScript(read(file));
    }

    private String read(String file) {
        Path p = base.resolve(file);
        if (!Files.exists(p)) {
            p = Paths.get(file);
        }
        try {
            return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
    }

    public void user(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    /** Opens a form: a new bill, or the stored record pk, with custom parameters ("appId" sets the app). */
    public FormView open(String formId, Object pk, Map<String, Object> params) {
        BaseShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        apply(p, params);
        return openView(p, null);
    }

    public FormView open(String formId) {
        return open(formId, null, new LinkedHashMap<>());
    }

    /** Opens the list of a form. */
    public ListView list(String formId, Map<String, Object> params) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(formId);
        apply(p, params);
        return (ListView) openView(p, null);
    }

    public ListView list(String formId) {
        return list(formId, new LinkedHashMap<>());
    }

    private static void apply(FormShowParameter p, Map<String, Object> params) {
        if (params == null) {
            return;
        }
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if ("appId".equals(e.getKey())) {
                p.setAppId(String.valueOf(e.getValue()));
            } else {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
    }

    private FormView openView(FormShowParameter p, FormView opener) {
        FormView v;
        if (!(p instanceof ListShowParameter) && Meta.form(p.getFormId()) != null
                && "list".equals(Meta.form(p.getFormId()).getString("type"))) {
            p = asList(p);
        }
        if (p instanceof ListShowParameter) {
            v = new ListView((ListShowParameter) p);
        } else if (isBill(p.getFormId())) {
            v = new BillView(p);
        } else {
            v = new FormView(p);
        }
        v.setParent(opener);
        views.add(v);
        effect("[" + p.getFormId() + "] opened" + (p.getCustomParams().isEmpty() ? "" : " " + JSON.toJSONString(Json.plain(shortened(p.getCustomParams()), 1))));
        v.open();
        return v;
    }

    /** The show parameter of a form that is a list (a selection list shown as a dialog). */
    private static ListShowParameter asList(FormShowParameter p) {
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId(p.getFormId());
        lp.setBillFormId(Meta.entityOf(p.getFormId()));
        lp.setCustomParams(p.getCustomParams());
        lp.setCloseCallBack(p.getCloseCallBack());
        lp.setAppId(p.getAppId());
        lp.setCaption(p.getCaption());
        lp.setPageId(p.getPageId());
        lp.getOpenStyle().setShowType(p.getOpenStyle().getShowType());
        return lp;
    }

    /** Opens a new bill with the values of a record, as the copy operation does. */
    public FormView copy(FormView opener, DynamicObject source, String formId) {
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId(formId);
        p.setAppId(opener.getFormShowParameter().getAppId());
        p.setPkId(source.getPkValue());
        BillView v = new BillView(p);
        v.setCopySource(source);
        v.setParent(opener);
        views.add(v);
        effect("[" + formId + "] opened as a copy of " + source.getPkValue());
        v.open();
        return v;
    }

    private static boolean isBill(String formId) {
        com.alibaba.fastjson.JSONObject f = Meta.form(formId);
        if (f == null) {
            return false;
        }
        if (f.containsKey("type")) {
            return "bill".equals(f.getString("type"));
        }
        com.alibaba.fastjson.JSONObject fields = Meta.form(Meta.entityOf(formId)).getJSONObject("fields");
        return fields != null && (fields.containsKey("billno") || fields.containsKey("billstatus"));
    }

    /** A plug-in shows a form: one that has metadata opens as the current view; another waits for "return". */
    public void show(FormView opener, FormShowParameter p) {
        String target = p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        effect("[" + opener.getFormId() + "] shows " + (p instanceof ListShowParameter ? "list " + target : p.getFormId())
                + (p instanceof BaseShowParameter && ((BaseShowParameter) p).getPkId() != null ? " #" + ((BaseShowParameter) p).getPkId() : "")
                + (p.getCustomParams().isEmpty() ? "" : " " + JSON.toJSONString(Json.plain(shortened(p.getCustomParams()), 1)))
                + (p.getOpenStyle() == null || p.getOpenStyle().getShowType() == null ? "" : " (" + p.getOpenStyle().getShowType() + ")"));
        if (p instanceof ListShowParameter && Meta.exists(target)) {
            if (((ListShowParameter) p).getBillFormId() == null) {
                ((ListShowParameter) p).setBillFormId(target);
            }
            openView(p, opener);
        } else if (!(p instanceof ListShowParameter) && Meta.exists(p.getFormId())) {
            openView(p, opener);
        } else {
            shown.add(new Shown(opener, p));
        }
    }

    /** Custom parameters as shown: a long text (a serialised value) is cut to its start and length. */
    private static Map<String, Object> shortened(Map<String, Object> params) {
        Map<String, Object> m = new LinkedHashMap<>(params);
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (e.getValue() instanceof String && ((String) e.getValue()).length() > 60) {
                e.setValue(((String) e.getValue()).substring(0, 16) + "...(" + ((String) e.getValue()).length() + ")");
            }
        }
        return m;
    }

    /** A view closes: its opener's callback, if one was set, gets the data the view returned. */
    public void close(FormView v) {
        if (v.isClosed()) {
            return;
        }
        v.markClosed();
        views.remove(v);
        effect("[" + v.getFormId() + "] closed");
        CloseCallBack cb = v.getFormShowParameter().getCloseCallBack();
        FormView opener = (FormView) v.getParentView();
        if (cb != null && opener != null) {
            opener.fireClosedCallBack(cb, v.getReturnData());
        }
    }

    public void confirmShown(FormView v) {
        confirming = v;
    }

    /** The view the user acts on: the newest open one. */
    public FormView current() {
        if (views.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return views.get(views.size() - 1);
    }

    public FormView view(String pageId) {
        for (FormView v : views) {
            if (v.getPageId().equals(pageId)) {
                return v;
            }
        }
        return null;
    }

    /** The form shown last closes with this data: a form without metadata, or the current view. */
    public void returnData(Object data) {
        if (!shown.isEmpty()) {
            Shown s = shown.remove(shown.size() - 1);
            effect("[" + s.parameter.getFormId() + "] returns " + Json.show(Json.plain(data, 1)));
            CloseCallBack cb = s.parameter.getCloseCallBack();
            if (cb != null) {
                s.opener.fireClosedCallBack(cb, data);
            }
            return;
        }
        FormView v = current();
        if (data == null && v instanceof ListView) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.addAll(((ListView) v).getSelectedRows());
            data = rows;
        }
        v.returnDataToParent(data);
        v.close();
    }

    public void confirm(MessageBoxResult result) {
        FormView v = confirming != null ? confirming : current();
        confirming = null;
        v.answerConfirm(result);
    }

    // ---------------------------------------------------------------- the script

    /** Runs one script line. */
    public void run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        if (out != null) {
            out.println("> " + trimmed);
        }
        List<String> t = tokens(trimmed);
        String cmd = t.get(0);
        try {
            command(cmd, t);
        } catch (kd.bos.exception.KDException e) {
            effect("[" + (views.isEmpty() ? "-" : current().getFormId()) + "] error: " + e.getMessage());
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause.getCause() != null && cause.getCause() != cause) {
                cause = cause.getCause();
            }
            effect("failed: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
        } finally {
            ThreadCache.clear();
        }
    }

    private void command(String cmd, List<String> t) {
        switch (cmd) {
            case "data":
                data(t.get(1));
                break;
            case "sql":
                sql(t.get(1));
                break;
            case "user":
                user(Long.parseLong(t.get(1)), Long.parseLong(t.get(2)));
                break;
            case "open": {
                Object pk = t.size() > 2 && !t.get(2).contains("=") ? value(t.get(2)) : null;
                open(t.get(1), pk, params(t, pk == null ? 2 : 3));
                break;
            }
            case "list":
                list(t.get(1), params(t, 2));
                break;
            case "set": {
                FormView v = current();
                String key = t.get(1);
                Object val = v.pickedValue(key, value(t.get(2)));
                String entry = v.entryOf(key);
                int row = t.size() > 3 ? Integer.parseInt(t.get(3)) : (entry == null ? 0 : v.getModel().getEntryCurrentRowIndex(entry));
                if (entry != null) {
                    v.getModel().setEntryCurrentRowIndex(entry, row);
                    focus(v, entry, key);
                    v.getModel().setValue(key, val, row);
                } else {
                    v.getModel().setValue(key, val);
                }
                v.picked(key, row);
                break;
            }
            case "f7": {
                FormView v = current();
                String entry = v.entryOf(t.get(1));
                int row = t.size() > 2 ? Integer.parseInt(t.get(2)) : (entry == null ? -1 : v.getModel().getEntryCurrentRowIndex(entry));
                if (entry != null && row >= 0) {
                    v.getModel().setEntryCurrentRowIndex(entry, row);
                }
                v.f7(t.get(1), row);
                break;
            }
            case "click":
                current().click(t.get(1));
                break;
            case "item":
                current().itemClick(t.get(1), t.get(2), null);
                break;
            case "op":
                current().invokeOperation(t.get(1));
                break;
            case "link": {
                FormView v = current();
                int row = t.size() > 2 ? Integer.parseInt(t.get(2)) : -1;
                if (v instanceof ListView) {
                    ((ListView) v).hyperLink(t.get(1), row);
                } else {
                    v.hyperLink(t.get(1), row < 0 ? v.getModel().getEntryCurrentRowIndex(v.entryOf(t.get(1))) : row);
                }
                break;
            }
            case "addrow":
                current().getModel().createNewEntryRow(t.get(1));
                break;
            case "delrow":
                current().getModel().deleteEntryRow(t.get(1), Integer.parseInt(t.get(2)));
                break;
            case "paste": {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> rows = (List<Map<String, Object>>) value(t.get(3));
                ((kd.bos.form.control.EntryGrid) current().getControl(t.get(1))).paste(Integer.parseInt(t.get(2)), rows);
                break;
            }
            case "row":
                focus(current(), t.get(1), t.size() > 3 ? t.get(3) : null);
                current().rowClick(t.get(1), Integer.parseInt(t.get(2)), false);
                break;
            case "dblclick": {
                FormView v = current();
                if (v instanceof ListView) {
                    ListView lv = (ListView) v;
                    lv.select(java.util.Collections.singletonList(lv.getRows().get(Integer.parseInt(t.get(2))).getPkValue()));
                    lv.showBill(lv.getSelectedRows().get(0).getPrimaryKeyValue());
                } else {
                    focus(v, t.get(1), t.size() > 3 ? t.get(3) : null);
                    v.rowClick(t.get(1), Integer.parseInt(t.get(2)), true);
                }
                break;
            }
            case "select": {
                List<Object> pks = new ArrayList<>();
                for (String s : t.subList(1, t.size())) {
                    pks.add(value(s));
                }
                ((ListView) current()).select(pks);
                break;
            }
            case "return":
                returnData(t.size() > 1 ? value(t.get(1)) : null);
                break;
            case "confirm": {
                String a = t.get(1);
                confirm("Yes".equalsIgnoreCase(a) || "OK".equalsIgnoreCase(a) ? MessageBoxResult.Yes
                        : "Cancel".equalsIgnoreCase(a) ? MessageBoxResult.Cancel : MessageBoxResult.No);
                break;
            }
            case "import": {
                @SuppressWarnings("unchecked")
                Map<String, Object> source = (Map<String, Object>) value(t.get(2));
                Importer.run(open(t.get(1), null, new LinkedHashMap<>()), source);
                break;
            }
            case "node":
                ((ListView) current()).nodeClick(t.get(1));
                break;
            case "custom":
                current().custom(t.get(1), t.get(2), t.size() > 3 ? t.get(3) : "");
                break;
            case "print":
                print(t.subList(1, t.size()));
                break;
            case "close":
                current().close();
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    /** The user puts the focus on a cell of an entry grid (when a field is named). */
    private static void focus(FormView v, String entry, String field) {
        if (field != null && v.getControl(entry) instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) v.getControl(entry)).setFocusField(field);
        }
    }

    private void print(List<String> fields) {
        FormView v = current();
        Object shownValue;
        if (v instanceof ListView && fields.isEmpty()) {
            shownValue = Json.plain(((ListView) v).getRows(), 0);
        } else if (v instanceof ListView) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject r : ((ListView) v).getRows()) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (String f : fields) {
                    m.put(f, Json.plain(r.get(f), 1));
                }
                rows.add(m);
            }
            shownValue = rows;
        } else if (fields.isEmpty()) {
            shownValue = Json.plain(v.getModel().getDataEntity(true), 0);
        } else {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String f : fields) {
                m.put(f, Json.plain(v.getModel().getValue(f), 1));
            }
            shownValue = m;
        }
        String text = JSON.toJSONString(shownValue);
        effects.add(text);
        if (out != null) {
            out.println("  " + text);
        }
    }

    private static Map<String, Object> params(List<String> t, int from) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String s : t.subList(Math.min(from, t.size()), t.size())) {
            int eq = s.indexOf('=');
            if (eq > 0) {
                m.put(s.substring(0, eq), value(s.substring(eq + 1)));
            }
        }
        return m;
    }

    /** A script value: null, a number, a yyyy-MM-dd date, JSON, "quoted text" or text. */
    public static Object value(String s) {
        if ("null".equals(s)) {
            return null;
        }
        if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 1) {
            return s.substring(1, s.length() - 1).replace("\\n", "\n");
        }
        if (s.startsWith("{") || s.startsWith("[")) {
            return JSON.parse(s);
        }
        if ("true".equals(s) || "false".equals(s)) {
            return Boolean.valueOf(s);
        }
        if (s.matches("-?\\d{1,18}")) {
            return Long.valueOf(s);
        }
        if (s.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(s);
        }
        if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return Values.toDate(s);
        }
        return s;
    }

    private static List<String> tokens(String line) {
        List<String> list = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int start = i;
            if (c == '{' || c == '[') {
                int depth = 0;
                boolean quote = false;
                for (; i < line.length(); i++) {
                    char ch = line.charAt(i);
                    if (ch == '"' && (i == 0 || line.charAt(i - 1) != '\\')) {
                        quote = !quote;
                    } else if (!quote && (ch == '{' || ch == '[')) {
                        depth++;
                    } else if (!quote && (ch == '}' || ch == ']')) {
                        depth--;
                        if (depth == 0) {
                            i++;
                            break;
                        }
                    }
                }
            } else if (c == '"') {
                i = line.indexOf('"', i + 1);
                i = i < 0 ? line.length() : i + 1;
            } else {
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
            }
            list.add(line.substring(start, i));
        }
        return list;
    }

    /** Plays a script file. */
    public void runScript(String file) throws IOException {
        Path p = Paths.get(file);
        base = p.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            run(line);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: Host SCRIPT");
            System.exit(2);
        }
        PrintStream out;
        try {
            out = new PrintStream(System.out, true, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        new Host(out).runScript(args[0]);
    }
}
