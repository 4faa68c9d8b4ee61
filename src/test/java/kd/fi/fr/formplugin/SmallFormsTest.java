/*
 * Exercises a handful of small forms through one Host loaded with a fixed set of orgs, users, pay
 * bills and one tally apply bill. Each test opens a form or list, acts on it and checks values,
 * visibility, messages or logged effects. setUp rebuilds the Host before every test, so data
 * loaded inside one test, such as the workflow instance, never reaches another.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.fi.fr.enums.RequestBillTypeEnum;

/** The small forms: approval area, unaudit reason dialog, substitute bill type, stop-pay locks, switch position, image number. */
class SmallFormsTest {

    private Host host;

    @BeforeEach
    void setUp() {
        // A fresh Host per test; loadData and the user call below must follow it, since both act
        // on this instance.
        host = new Host(null);
        // Org 101 sits under company 100 and 201 under company 200. User 1 has a main post in 101
        // and a part-time post in 201, while user 2 has one post only, which the switch-position
        // test relies on. Pay bill 5001 carries two payment plans and a tally row; 5002 has none.
        host.loadData("{\"bos_org\": [{\"id\": 100, \"number\": \"HQ\", \"iscompany\": true},"
                + " {\"id\": 101, \"number\": \"HQ-FIN\", \"parent\": 100},"
                + " {\"id\": 200, \"number\": \"SZ\", \"iscompany\": true}, {\"id\": 201, \"number\": \"SZ-SALE\", \"parent\": 200}],"
                + " \"bos_user\": [{\"id\": 1, \"name\": \"张三\", \"entryentity\": [{\"dpt\": 101, \"position\": \"会计\"},"
                + " {\"dpt\": 201, \"position\": \"销售助理\", \"ispartjob\": true}]},"
                + " {\"id\": 2, \"name\": \"李四\", \"entryentity\": [{\"dpt\": 101, \"position\": \"出纳\"}]}],"
                + " \"fr_glreim_paybill\": [{\"id\": 5001, \"billstatus\": \"A\", \"creator\": 1, \"accountingorg\": 100,"
                + " \"paymentplan\": [{\"payamount\": 300}, {\"payamount\": 200}], \"tallydetails\": [{\"receivedamt\": 1}]},"
                + " {\"id\": 5002, \"billstatus\": \"A\", \"creator\": 2}],"
                + " \"ssc_tallyapplybill\": [{\"id\": 7001, \"billno\": \"JZ-0001\", \"billstatus\": \"A\", \"tallycompany\": 100, \"creator\": 1}]}");
        // Runs the forms as user 1 in department 101, so opened bills see that user's two posts.
        host.user(1, 101);
    }

    @Test
    void approvalAreaIsHiddenOnlyWithoutWorkflow() {
        // No process instance is loaded for 5001, so both the approval record and the flowchart
        // button are expected to be hidden.
        FormView noFlow = host.open("fr_glreim_paybill", 5001L, null);
        assertFalse(noFlow.isVisible("approvalrecordflex"));
        assertFalse(noFlow.isVisible("viewflowchart"));

        // The instance is keyed by the bill id as a string, and only bill 5002 gets one.
        host.loadData("{\"wf_processinstance\": [{\"businesskey\": \"5002\", \"currentnodename\": \"部门审批\"}]}");
        FormView withFlow = host.open("fr_glreim_paybill", 5002L, null);
        assertTrue(withFlow.isVisible("approvalrecordflex"));
    }

    @Test
    void unauditDialogRefusesAnEmptyReasonAndReturnsAGivenOne() {
        FormView dialog = host.open("fr_unauditmsg");
        // With no reason entered, OK must show the tip and leave the dialog open.
        dialog.click("btnok");
        assertTrue(dialog.getMessages().contains("tip: 反审核意见不可为空。"));
        assertFalse(dialog.isClosed());

        dialog.getModel().setValue("msg", "金额有误");
        dialog.click("btnok");
        // The dialog returns a map holding the typed reason under msg and the pressed button key
        // under opkey.
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        assertEquals("金额有误", returned.get("msg"));
        assertEquals("btnok", returned.get("opkey"));
        assertTrue(dialog.isClosed());

        // In a fresh dialog, cancel closes it with no return data, so a caller can tell cancel
        // from OK by the null.
        FormView cancelled = host.open("fr_unauditmsg");
        cancelled.click("btncancel");
        assertNull(cancelled.getReturnData());
        assertTrue(cancelled.isClosed());
    }

    @Test
    void newSubstituteBillFromTheListGetsTheListsType() {
        ListView list = host.list("fr_salarysubstitute_bill");
        // The fundsubstitute operation opens a new bill whose request type must be the fund
        // substitute receipt type.
        list.invokeOperation("fundsubstitute");
        FormView bill = host.current();
        assertEquals(RequestBillTypeEnum.FUNDSUBSTITUTERECEIPTBILL.getValue(), bill.getModel().getValue("requestbilltype"));
        // no source bill number: the settlement type is not required
        assertEquals(Boolean.FALSE, bill.state("settlementtype", "mustInput"));
        // a plain new bill from the same list afterwards takes no stale type
        bill.close();
        // Opened after the first bill is closed; a plain new bill must fall back to the normal
        // receipt type.
        list.invokeOperation("new");
        assertEquals(RequestBillTypeEnum.NORMALRECEIPTBILL.getValue(), host.current().getModel().getValue("requestbilltype"));
    }

    @Test
    void stopPayLayoutLocksTheRowFields() {
        // Pay bill 5001 in the stop-pay layout; row fields are checked on rows 0 and 1, matching
        // its two payment plans.
        FormView stop = host.open("fr_glreim_stop_pay", 5001L, null);
        assertEquals(Boolean.FALSE, stop.state("payamount", "mustInput"));
        assertFalse(stop.isEnabled("refundamt", 1));
        assertFalse(stop.isEnabled("renoteamt", 0));
        assertFalse(stop.isEnabled("prepaidsup", 0));
    }

    @Test
    void switchPositionWritesTheChosenPosition() {
        FormView bill = host.open("fr_glreim_paybill", 5001L, null);
        assertTrue(bill.isVisible("changeapplier"));
        // The click opens the position picker, and host.run then plays the picker's return value
        // back to the bill.
        bill.click("changeapplier");
        assertTrue(host.saw("shows fr_switchposition"));
        // Choosing the part-time post in department 201 moves company, department, position and
        // accounting org over to company 200, the parent of 201.
        host.run("return {\"dept\": 201, \"position\": \"销售助理\"}");

        assertEquals(200L, ((DynamicObject) bill.getModel().getValue("company")).getPkValue());
        assertEquals(201L, ((DynamicObject) bill.getModel().getValue("dept")).getPkValue());
        assertEquals("销售助理", bill.getModel().getValue("applierpositionv"));
        assertEquals(200L, ((DynamicObject) bill.getModel().getValue("accountingorg")).getPkValue());

        // one position only: nothing to switch to
        assertFalse(host.open("fr_glreim_paybill", 5002L, null).isVisible("changeapplier"));
    }

    @Test
    void submitGivesTheBillAnImageNumber() {
        FormView bill = host.open("ssc_tallyapplybill", 7001L, null);
        bill.invokeOperation("submit");
        // Expected to be the tally company number, a hyphen and the bill number: HQ plus JZ-0001
        // from the loaded data. Submit also moves the status from A to B.
        assertEquals("HQ-JZ-0001", bill.getModel().getValue("imagenumber"));
        assertEquals("B", bill.getModel().getValue("billstatus"));
    }
}
