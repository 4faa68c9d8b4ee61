/*
 * Tests the related-application dialog against a stub host with example data. open passes the
 * filter parameters the dialog reads: creator, accounting org, allowed statuses, request type,
 * bill numbers and related bill types. The tests read the offered bill numbers through billnos,
 * then check selection, the returned list and closing. They cover reimbursement bills across
 * several entities, and provision bills with an amount left per request type.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

/** The related-application dialog (GLReimBilllAssoApplyFormPlugin). */
class AssoApplyTest {

    private Host host;

    @BeforeEach
    void setUp() {
        // Each test starts from a new host with the same example data and user context.
        host = new Host(null);
        host.data("examples/payee-assist.json");
        host.user(1, 100);
    }

    private FormView open(String requestBillType, List<String> billnos, Map<String, List<String>> relBillType) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("creator", "1");
        p.put("accountingorg", "100");
        // Only bills in status D or G are candidates.
        p.put("billstatuslist", Arrays.asList("D", "G"));
        p.put("requestbilltype", requestBillType);
        p.put("billnolist", billnos);
        p.put("relbilltype", relBillType);
        return host.open("fr_glreim_assoapply", null, p);
    }

    private static String billnos(IDataModel m) {
        // Offered bill numbers are joined with single spaces in row order, so one string can be
        // asserted or searched.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.getEntryRowCount("entryentity"); i++) {
            sb.append(m.getValue("billno", i)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void reimbursementBillsOfTheRelatedTypesAreOfferedAndTheChosenReturned() {
        // Adds an extension bill that matches creator 1 and a payment bill by creator 2, which
        // must not be offered.
        host.loadData("{\"fr_glreim_paybill_ext\": [{\"id\": 5201, \"billno\": \"KZ-0001\", \"billstatus\": \"G\", \"creator\": 1,"
                + " \"accountingorg\": 100, \"biztype\": 301, \"requestbilltype\": \"E\", \"totalamount\": 50}],"
                + " \"fr_glreim_paybill\": [{\"id\": 5104, \"billno\": \"FK-0104\", \"billstatus\": \"D\", \"creator\": 2,"
                + " \"accountingorg\": 100, \"biztype\": 301, \"requestbilltype\": \"E\"}]}");
        // relbilltype maps a business type to the entities to search. SG-0101 is passed as an
        // already linked bill number.
        FormView dialog = open("E", Collections.singletonList("SG-0101"), Collections.singletonMap("BT01",
                Arrays.asList("fr_glreim_paybill", "fr_glreim_paybill_ext", "fr_manualtallybill", "ssc_tallyapplybill")));
        IDataModel m = dialog.getModel();
        String offered = billnos(m);
        assertEquals(3, m.getEntryRowCount("entryentity"), offered);
        // The three offers come from the loaded extension bill and from bills in the example data;
        // FK-0104, by another creator, is left out.
        assertTrue(offered.contains("FK-0102") && offered.contains("KZ-0001") && offered.contains("JZ-0101"), offered);

        EntryGrid grid = dialog.getControl("entryentity");
        // The row is found by position in the offered order, since the order of rows is not
        // asserted.
        int row = Arrays.asList(offered.split(" ")).indexOf("KZ-0001");
        grid.selectRows(new int[] {row}, row);
        dialog.click("btn_submit");
        List<?> back = (List<?>) dialog.getReturnData();
        Map<?, ?> bill = (Map<?, ?>) back.get(0);
        // The bill from the extension entity is returned with the base form id fr_glreim_paybill,
        // its id and its business type.
        assertEquals("fr_glreim_paybill", bill.get("formid"));
        assertEquals(5201L, bill.get("billid"));
        assertEquals(301L, bill.get("biztypeid"));
        assertTrue(dialog.isClosed());

        FormView none = open("E", null, Collections.singletonMap("BT01", Collections.singletonList("fr_glreim_paybill")));
        // Submitting with no row selected returns null but still closes the dialog.
        none.click("btn_submit");
        assertNull(none.getReturnData());
        assertTrue(none.isClosed());
    }

    @Test
    void requestBillsOfferProvisionsWithAnAmountLeft() {
        // For type F only one provision bill is offered, and the currency header reads 本位币.
        FormView salary = open("F", null, null);
        assertEquals("JZ-0102", billnos(salary.getModel()));
        assertEquals("本位币", salary.state("currencyfield", "header"));

        // For type H nothing is offered and the currency header has no state.
        FormView tax = open("H", null, null);
        assertEquals("", billnos(tax.getModel()));
        assertNull(tax.state("currencyfield", "header"));
    }
}
