/*
 * Tests the assist-dimension editor opened from a tally row against a stub host loaded with
 * example data. Each test opens fr_assgrp_edit with the parameter map a tally row would pass, acts
 * on the model and controls, and checks values, enabled states, the dialogs it shows and the
 * returned data. The tests cover returning and reopening dimension rows, locking on write-off,
 * read-only and non-draft states, per-row lookups with linked dimensions, the text and number
 * links, typed callers, loading saved dimensions, and cash-flow dimensions.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/** The assist-dimension editor (GLReimAssgrpEdit) that the tally rows open. */
class AssistEditorTest {

    private Host host;

    @BeforeEach
    void setUp() {
        // A fresh host for each test keeps the model state and the recorded actions of one test
        // from leaking into the next.
        host = new Host(null);
        // The example file supplies the accounts, dimensions and records that the assertions name,
        // such as customer 3001 and account 51.
        host.data("examples/payee-assist.json");
        // Sets the acting user context, with 1 and 100; later tests pass 100 as orgId.
        host.user(1, 100);
    }

    /** The editor for the dimensions of account 51 (customer*, dept, company, project kind, remark), as the tally row opens it. */
    private FormView openForAccount(Map<String, Object> more) {
        Map<String, Object> p = new LinkedHashMap<>();
        // Caller parameters: organization, the field being edited, the account whose dimensions
        // form the rows, and the tally row index the editor echoes back.
        p.put("orgId", 100L);
        p.put("source", "assgrpdesc");
        p.put("accountId", 51L);
        p.put("index", 0);
        // donotquery true skips loading saved dimensions;
        // savedDimensionsAreLoadedForTheRowWhenAsked turns it off.
        p.put("donotquery", true);
        p.put("editAble", true);
        p.put("billStatus", "A");
        // putAll comes last, so a test can override any default, even with null as for orgId.
        p.putAll(more);
        return host.open("fr_assgrp_edit", null, p);
    }

    private static Map<String, Object> params(Object... kv) {
        // Arguments are read as key/value pairs, so an odd count would fail on the missing value.
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void rowsComeFromTheAccountAndOkReturnsRowsDescriptionAndIndex() {
        FormView editor = openForAccount(params());
        IDataModel m = editor.getModel();
        // Account 51 yields five dimension rows, and the first is required.
        assertEquals(5, m.getEntryRowCount("entryentity"));
        assertEquals(Boolean.TRUE, m.getValue("isrequire", 0));
        // The clear link text is shown on rows, including the last one, the remark row.
        assertEquals("清空", m.getValue("deleterow", 4));

        m.setValue("value", Store.load("bd_customer", 3001L), 0);
        // Setting a value fills the row's number column from the chosen record.
        assertEquals("C01", m.getValue("number", 0));
        m.setValue("txtval", "合同号A", 4);
        editor.click("okbtn");

        Map<?, ?> back = (Map<?, ?>) editor.getReturnData();
        assertTrue(editor.isClosed());
        assertEquals(0, back.get("index"));
        // The description lists only rows with a value, each as label: value, separated by
        // full-width semicolons.
        assertEquals("客户：C01；备注：合同号A", back.get("express"));
        // The returned json is Base64-serialized dimension rows, so the test decodes it with the
        // same utility to check ids.
        DynamicObjectCollection rows = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64((String) back.get("json"));
        assertEquals(3001L, rows.get(0).getLong("value_id"));
        assertEquals(61L, rows.get(0).getLong("fieldname_id"));

        // reopened with these rows: values come back, and on a write-off the voucher's dimensions lock
        Map<Integer, DynamicObjectCollection> voucherRows = new HashMap<>();
        voucherRows.put(0, rows);
        // asstactentry maps tally row index to the voucher's dimension rows. With iswriteoff,
        // every dimension row and the OK button lock.
        FormView again = openForAccount(params("json", back.get("json"), "iswriteoff", true,
                "asstactentry", SerializationUtils.serializeToBase64(voucherRows)));
        assertEquals(3001L, ((DynamicObject) again.getModel().getValue("value", 0)).getPkValue());
        assertFalse(again.isEnabled("value", 0));
        assertFalse(again.isEnabled("txtval", 4));
        assertFalse(again.isEnabled("okbtn", -1));
        again.hyperLink("deleterow", 0);
        // On a locked row the clear link changes nothing, so the number stays C01.
        assertEquals("C01", again.getModel().getValue("number", 0));
    }

    @Test
    void requiredBlankDimensionOfTheVoucherStaysOpenInADraft() {
        // Confirming without input returns rows whose dimensions are all blank; these serve as the
        // voucher's rows below.
        FormView first = openForAccount(params());
        first.click("okbtn");
        String json = (String) ((Map<?, ?>) first.getReturnData()).get("json");
        Map<Integer, DynamicObjectCollection> voucherRows = new HashMap<>();
        voucherRows.put(0, (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(json));

        FormView editor = openForAccount(params("json", json, "asstactentry", SerializationUtils.serializeToBase64(voucherRows)));
        // In a draft that is not a write-off, the required blank row 0 stays editable, while row 1
        // locks and OK stays enabled.
        assertTrue(editor.isEnabled("value", 0));
        assertFalse(editor.isEnabled("value", 1));
        assertTrue(editor.isEnabled("okbtn", -1));
    }

    @Test
    void eachRowPicksFromItsOwnSourceAndRelatedDimensionsFollow() {
        FormView editor = openForAccount(params());
        IDataModel m = editor.getModel();
        // Each row looks up from its own source: one customer for row 0, two records for row 3,
        // and no lookup for the text row 4.
        editor.f7("value", 0);
        assertTrue(host.saw("f7 value offers [3001 C01 华东商贸]"));
        editor.f7("value", 3);
        assertTrue(host.saw("f7 value offers [72 01 研发, 73 02 生产]"));
        editor.f7("value", 4);
        assertTrue(host.saw("f7 value cancelled"));

        editor.f7("value", 1);
        // Picking record 201 on row 1 also fills row 2 with related record 200, and its number
        // follows.
        m.setValue("value", editor.pickedValue("value", 201L), 1);
        assertEquals("SZ-SALE", m.getValue("number", 1));
        assertEquals(200L, ((DynamicObject) m.getValue("value", 2)).getPkValue());
        assertEquals("SZ", m.getValue("number", 2));

        // Clearing row 1 clears the dependent row 2 as well.
        editor.hyperLink("deleterow", 1);
        assertNull(m.getValue("value", 1));
        assertNull(m.getValue("value", 2));
    }

    @Test
    void textAndNumberLinksOpenTheirForms() {
        FormView editor = openForAccount(params());
        IDataModel m = editor.getModel();
        // Text with semicolons opens the text editor modally, with one parameter per part. The
        // returned lines are joined back with semicolons.
        m.setValue("txtval", "甲;乙", 4);
        m.setEntryCurrentRowIndex("entryentity", 4);
        editor.click("txtval");
        assertTrue(host.saw("shows fr_assgrp_txtval_edit {\"operateType\":\"btnok\",\"params\":[\"甲\",\"乙\"]} (Modal)"));
        host.returnData("甲\n丙");
        assertEquals("甲;丙", m.getValue("txtval", 4));

        m.setValue("value", Store.load("bd_customer", 3001L), 0);
        // The number link opens the chosen customer modally in view status.
        editor.hyperLink("number", 0);
        assertTrue(host.saw("shows bd_customer #3001 (Modal)"));
        assertEquals(OperationStatus.VIEW, host.current().getStatus());
    }

    @Test
    void readOnlyEditorLocksOkAndOneWithoutOrgCloses() {
        // When editAble is false the editor opens in view status with OK disabled. Without orgId
        // it closes at once.
        FormView editor = openForAccount(params("editAble", false));
        assertEquals(OperationStatus.VIEW, editor.getStatus());
        assertFalse(editor.isEnabled("okbtn", -1));
        assertTrue(openForAccount(params("orgId", null)).isClosed());
    }

    @Test
    void typedCallerGetsTheModelBackAndCanReopenIt() {
        // A typed caller gets its type back, and accountRowId is returned as assgrprow. The
        // returned value reopens the editor with the same customer.
        FormView editor = openForAccount(params("type", "balance", "accountRowId", 9L));
        editor.getModel().setValue("value", Store.load("bd_customer", 3001L), 0);
        editor.click("okbtn");
        Map<?, ?> back = (Map<?, ?>) editor.getReturnData();
        assertEquals("balance", back.get("type"));
        assertEquals(9L, back.get("assgrprow"));

        FormView again = openForAccount(params("value", back.get("value")));
        assertEquals("C01", again.getModel().getValue("number", 0));
        assertEquals(3001L, ((DynamicObject) again.getModel().getValue("value", 0)).getPkValue());
    }

    @Test
    void savedDimensionsAreLoadedForTheRowWhenAsked() {
        // One saved record for organization 100 and account row 9 holds a single remark row.
        host.loadData("{\"fr_assgrp_edit\": [{\"org\": 100, \"assgrprow\": 9, \"entryentity\": ["
                + "{\"fieldname\": 65, \"txtval\": \"旧备注\"}]}]}");
        // With donotquery false the saved rows replace the account's five rows.
        FormView editor = openForAccount(params("donotquery", false, "accountRowId", 9L));
        assertEquals(1, editor.getModel().getEntryRowCount("entryentity"));
        assertEquals("旧备注", editor.getModel().getValue("txtval", 0));
    }

    @Test
    void cashFlowDimensionsLockOnceTheBillIsNotADraft() {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("orgId", 100L);
        // Cash-flow mode uses the main cash-flow item and period instead of an account.
        p.put("source", "maincfassgrp");
        p.put("mainCfItemId", 81L);
        p.put("mainCfItemNumber", "CF01");
        p.put("sourceperiodid", 91L);
        p.put("editAble", true);
        p.put("donotquery", true);
        // Status D is not a draft, so all four cash-flow dimension rows lock.
        p.put("billStatus", "D");
        FormView editor = host.open("fr_assgrp_edit", null, p);
        assertEquals(4, editor.getModel().getEntryRowCount("entryentity"));
        for (int i = 0; i < 4; i++) {
            assertFalse(editor.isEnabled("value", i));
        }
    }
}
