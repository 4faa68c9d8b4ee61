/*
 * Drives the pay bill form fr_glreim_paybill through a stub Host loaded from a JSON fixture. It
 * checks how choosing or typing a payee fills the payee type, name, id, account and bank, both on
 * the header and on payment-plan rows. Most tests start from newBill, which sets payer 100, and
 * then set values on the IDataModel. Clicking an account field opens a ListView, and
 * host.returnData writes the chosen row back into the bill. Host.saw checks logged effects, such
 * as which rows an F7 offered. The extension test loads its bos_extplugin registration before
 * opening the bill, so the registration is already in place when the account list is built.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.sdk.fi.fr.extpoint.IBankInfoF7Service;

/** The payee section of the pay bill: header (GLReimBillPayeeInfoPlugin) and payment-plan rows (GLReimEntryPayeeInfoPlugin). */
class PayeeInfoTest {

    /**
     * The host is rebuilt before every test, so fixture data, the signed-in user and logged
     * effects do not carry over from one test to the next.
     */
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(null);
        host.data("examples/payee-assist.json");
        host.user(1, 100);
    }

    private static long id(Object basedata) {
        // Returns the primary key of a basedata value, cast to Long, and maps null to 0. This lets
        // assertions compare ids of cleared fields without a separate null check.
        return basedata == null ? 0L : (Long) ((DynamicObject) basedata).getPkValue();
    }

    /** A new pay bill of payer org 100 (its account source is "bankaccount"). */
    private FormView newBill() {
        FormView bill = host.open("fr_glreim_paybill");
        // The payer is set before any payee because its account source decides the default account
        // and whether the account click shows a list. The internal-supplier test shows this with
        // payers 100 and 200.
        bill.getModel().setValue("payer", 100L);
        return bill;
    }

    @Test
    void pickedSupplierFillsTypeNameDefaultAccountAndTheListChoiceIsWrittenBack() {
        FormView bill = newBill();
        IDataModel m = bill.getModel();
        // With no payee chosen, the account field starts disabled. It becomes enabled once a
        // supplier is picked.
        assertFalse(bill.isEnabled("payeeaccount", -1));
        m.setValue("payeetype", "bd_supplier");
        bill.click("payee");
        assertTrue(host.saw("f7 payee_supplier offers [2001 S01 华南纸业, 2002 S02 深圳公司]"));

        // Picking supplier 2001 cascades into the payee type, the name, the id (stored as the
        // string "2001") and the supplier's default account.
        m.setValue("payee_supplier", 2001L);
        assertEquals("bd_supplier", m.getValue("payeetype"));
        assertEquals("华南纸业", m.getValue("payee"));
        assertEquals("2001", m.getValue("payeeid"));
        assertEquals("6222000033334444", m.getValue("payeeaccount"));
        assertTrue(bill.isEnabled("payeeaccount", -1));

        bill.click("payeeaccount");
        ListView list = (ListView) host.current();
        assertEquals(2, list.getRows().size());
        // Choosing account row 9101 and returning from the list replaces the default account and
        // also sets bank 801 from that row.
        list.select(java.util.Collections.singletonList(9101L));
        host.returnData(null);
        assertEquals("6222000011112222", m.getValue("payeeaccount"));
        assertEquals(801L, id(m.getValue("payeebank")));

        // Picking a customer switches the type to bd_customer, clears the supplier field and loads
        // the customer's default account. Only one payee basedata field stays set at a time.
        m.setValue("payee_customer", 3001L);
        assertEquals("bd_customer", m.getValue("payeetype"));
        assertNull(m.getValue("payee_supplier"));
        assertEquals("6228000077778888", m.getValue("payeeaccount"));
    }

    @Test
    void typedNameThatDiffersTurnsThePayeeToOtherAndAnEmptyNameClearsTheAccount() {
        FormView bill = newBill();
        IDataModel m = bill.getModel();
        m.setValue("payee_supplier", 2001L);
        // Typing the same name as the chosen supplier leaves the type as supplier.
        m.setValue("payee", "华南纸业");
        assertEquals("bd_supplier", m.getValue("payeetype"));

        // A different name turns the payee into "other". It also clears the supplier and sets the
        // id to an empty string rather than null.
        m.setValue("payee", "王五");
        assertEquals("other", m.getValue("payeetype"));
        assertNull(m.getValue("payee_supplier"));
        assertEquals("", m.getValue("payeeid"));
        bill.click("payeeaccount");
        assertFalse(host.saw("shows list"));

        // An empty name clears the account to "" and the bank to null, and disables the account
        // field again.
        m.setValue("payee", "");
        assertEquals("", m.getValue("payeeaccount"));
        assertNull(m.getValue("payeebank"));
        assertFalse(bill.isEnabled("payeeaccount", -1));
    }

    @Test
    void internalSupplierTakesItsOrgsAccountsOrItsOwnWhenTheSourceIsUnset() {
        FormView bill = newBill();
        IDataModel m = bill.getModel();
        m.setValue("payee_supplier", 2002L);
        // Under payer 100, supplier 2002 gets 4000200 as its account, and the account click lists
        // bd_accountbanks rather than the supplier's own accounts.
        assertEquals("4000200", m.getValue("payeeaccount"));
        bill.click("payeeaccount");
        assertTrue(host.saw("shows list bd_accountbanks"));
        ((ListView) host.current()).select(java.util.Collections.singletonList(7003L));
        host.returnData(null);
        assertEquals("4000201", m.getValue("payeeaccount"));
        assertEquals("bd_supplier", m.getValue("payeetype"));

        // payer 200 has no account source: the supplier's own default, and no list
        FormView other = host.open("fr_glreim_paybill");
        other.getModel().setValue("payer", 200L);
        other.getModel().setValue("payee_supplier", 2002L);
        assertEquals("6222000055556666", other.getModel().getValue("payeeaccount"));
        other.click("payeeaccount");
        // The reference check shows the bill is still the current form, so clicking the account
        // opened no list.
        assertTrue(host.current() == other);
    }

    @Test
    void payeeUserSelectorShowsThePayeesOfTheCurrentUser() {
        FormView bill = newBill();
        bill.getModel().setValue("payeetype", "er_payeer");
        bill.click("payee");
        // The er_payeer type turns the payee F7 into payee_user, offering the two payees the
        // fixture holds for the signed-in user.
        assertTrue(host.saw("f7 payee_user offers [4001 P01 张三, 4002 P02 张三]"));
        bill.getModel().setValue("payee_user", 4001L);
        bill.click("payeeaccount");
        ((ListView) host.current()).select(java.util.Collections.singletonList(4002L));
        host.returnData(null);
        assertEquals("6217000200", bill.getModel().getValue("payeeaccount"));
    }

    @Test
    void loadAndCopyKeepTheStoredPayeesAccountsAndBanksForTheHeaderAndEachRow() {
        // Opening with pk 5101 loads a stored bill instead of creating a new one.
        FormView bill = host.open("fr_glreim_paybill", 5101L, null);
        IDataModel m = bill.getModel();
        assertEquals(2001L, id(m.getValue("payee_supplier")));
        // the stored accounts are not the supplier's default one
        assertEquals("6222000011112222", m.getValue("payeeaccount"));
        assertEquals(801L, id(m.getValue("payeebank")));
        assertEquals(3001L, id(m.getValue("mutilpayee_customer", 0)));
        assertEquals(2001L, id(m.getValue("mutilpayee_supplier", 1)));
        assertEquals("华南纸业旧名", m.getValue("mutilpayee", 1));
        assertEquals("6222000011112222", m.getValue("mutilpayeeaccount", 1));
        assertEquals(801L, id(m.getValue("mutilpayeebank", 1)));
        // Loading filled the payee fields without marking the model as changed.
        assertFalse(m.getDataChanged());

        // The copy is built from the stored data of bill 5101, not from the open view's model.
        FormView copy = host.copy(bill, Store.load("fr_glreim_paybill", 5101L), "fr_glreim_paybill");
        IDataModel c = copy.getModel();
        assertEquals(2001L, id(c.getValue("payee_supplier")));
        // the copy keeps the copied accounts, not the supplier's default one
        assertEquals("6222000011112222", c.getValue("payeeaccount"));
        assertEquals(801L, id(c.getValue("payeebank")));
        assertEquals(3001L, id(c.getValue("mutilpayee_customer", 0)));
        // row 1 is a supplier while row 0 (the current row) is a customer
        assertEquals(2001L, id(c.getValue("mutilpayee_supplier", 1)));
        assertEquals("华南纸业旧名", c.getValue("mutilpayee", 1));
        assertEquals("6222000011112222", c.getValue("mutilpayeeaccount", 1));
        assertEquals(801L, id(c.getValue("mutilpayeebank", 1)));
    }

    @Test
    void rowPayeeAndAccountListFillThatRow() {
        FormView bill = newBill();
        IDataModel m = bill.getModel();
        // Both payment-plan rows are created before row 1 alone gets a supplier. Row 0 then shows
        // that filling one row leaves the others empty.
        m.setValue("ismultipayee", true);
        m.createNewEntryRow("paymentplan");
        m.createNewEntryRow("paymentplan");
        m.setValue("mutilpayee_supplier", 2001L, 1);
        assertEquals("bd_supplier", m.getValue("mutilpayeetype", 1));
        assertEquals("6222000033334444", m.getValue("mutilpayeeaccount", 1));
        assertEquals("", m.getValue("mutilpayee", 0));

        // The current row is set to 1 before the click, so the list's returned account lands in
        // row 1 and row 0 stays "".
        m.setEntryCurrentRowIndex("paymentplan", 1);
        bill.click("mutilpayeeaccount");
        ((ListView) host.current()).select(java.util.Collections.singletonList(9101L));
        host.returnData(null);
        assertEquals("6222000011112222", m.getValue("mutilpayeeaccount", 1));
        assertEquals("", m.getValue("mutilpayeeaccount", 0));

        // Typing a differing name in a row turns that row's type to "other" and clears its
        // supplier, just as on the header.
        m.setValue("mutilpayee", "王五", 1);
        assertEquals("other", m.getValue("mutilpayeetype", 1));
        assertNull(m.getValue("mutilpayee_supplier", 1));
    }

    /** An extension registered for FI_FR_ADDF7_FILTER narrows the account list. */
    public static class DefaultAccountsOnly implements IBankInfoF7Service {
        @Override
        public ListShowParameter setBankF7Filter(ListShowParameter lsp, String extArgs) {
            // Adds an isdefault = true filter to the list's existing filters and returns the same
            // parameter object.
            lsp.getListFilterParameter().getQFilters().add(new QFilter("isdefault", "=", true));
            return lsp;
        }
    }

    @Test
    void registeredExtensionReplacesTheAccountList() {
        // The class is registered by its binary name under FI_FR_ADDF7_FILTER. This must happen
        // before newBill so the account click can find it.
        host.loadData("{\"bos_extplugin\": [{\"extpoint\": \"FI_FR_ADDF7_FILTER\", \"classname\": \""
                + DefaultAccountsOnly.class.getName() + "\"}]}");
        FormView bill = newBill();
        bill.getModel().setValue("payee_org", 200L);
        bill.click("payeeaccount");
        // With the extension's filter, only one of the org's accounts remains in the list.
        assertEquals(1, ((ListView) host.current()).getRows().size());
    }
}
