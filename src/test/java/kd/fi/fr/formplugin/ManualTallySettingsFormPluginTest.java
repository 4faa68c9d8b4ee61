/*
 * Checks the auto-fill settings dialog of the manual tally bill. It is opened either through the
 * bill's settings operation or directly with an org and a book type. The tests switch the per-row
 * takelastrow flags and the header switches, then check how the flags pull one another along and
 * what btn_save writes. Each test starts from the manual tally data set with user 1 signed in. The
 * final test opens the dialog without parameters to cover the empty case.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Query;

/** The auto-fill settings dialog of the manual tally bill (fr_manualtally_settings, saved as fr_manualtally_autofill). */
class ManualTallySettingsFormPluginTest {

    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(null);
        host.data("examples/manual-tally.json");
        host.user(1, 1);
    }

    private FormView settings() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("orgId", 1L);
        params.put("bookTypeId", 1L);
        // Opens without a primary key and supplies the orgId and bookTypeId that the dialog reads.
        // The empty-case test opens it without them.
        return host.open("fr_manualtally_settings", null, params);
    }

    private static boolean takes(FormView v, int row) {
        // The unboxing cast throws if a row holds null, so every row checked is expected to carry
        // a Boolean.
        return (Boolean) v.getModel().getValue("takelastrow", row);
    }

    @Test
    void settingsOpenFromTheBillAndSaveANewConfigurationOnce() {
        host.open("fr_manualtallybill");
        // Answers the confirmation the bill shows when it opens, before the settings operation can
        // run.
        host.run("confirm Yes");
        host.run("op settings");
        FormView v = host.current();
        assertEquals("fr_manualtally_settings", v.getFormId());
        // A new configuration starts with eight default rows.
        assertEquals(8, v.getModel().getEntryRowCount("autofillentry"));
        host.run("set takelastrow true 0");
        host.run("click btn_save");
        assertTrue(v.isClosed());
        DynamicObject saved = Query.load("fr_manualtally_autofill", null, null).get(0);
        assertEquals(1L, saved.getLong("org.id"));
        assertTrue(saved.getDynamicObjectCollection("autofillconfigentry").get(0).getBoolean("takelastrow"));
        // Reopening shows the saved flag. Saving again keeps a single stored configuration rather
        // than adding a second one.
        FormView again = settings();
        assertTrue(takes(again, 0));
        again.getModel().setValue("takelastrow", false, 0);
        again.click("btn_save");
        assertEquals(1, Query.load("fr_manualtally_autofill", null, null).size());
    }

    @Test
    void carryRulesKeepLinkedFieldsTogether() {
        FormView v = settings();
        v.getModel().setValue("takebaseinfo", true);
        // Taking the last row on row 0 turns takebaseinfo off.
        v.getModel().setValue("takelastrow", true, 0);
        assertEquals(false, v.getModel().getValue("takebaseinfo"));
        // Row 2 pulls row 1 along, and row 3 pulls rows 4 and 5. Clearing row 5 clears rows 3 and
        // 4, and clearing row 1 clears row 2.
        v.getModel().setValue("takelastrow", true, 2);
        assertTrue(takes(v, 1));
        v.getModel().setValue("takelastrow", true, 3);
        assertTrue(takes(v, 4) && takes(v, 5));
        v.getModel().setValue("takelastrow", false, 5);
        assertTrue(!takes(v, 3) && !takes(v, 4));
        v.getModel().setValue("takelastrow", false, 1);
        assertTrue(!takes(v, 2));
        // Turning syncaftermodify on clears row 0's flag.
        v.getModel().setValue("syncaftermodify", true);
        assertTrue(!takes(v, 0));
    }

    @Test
    void aSavedConfigurationThatTakesTheBaseInfoOpensWithItsRows() {
        host.loadData("{\"fr_manualtally_autofill\": [{\"id\": 1, \"org\": 1, \"user\": 1, \"accountbook\": 1, \"takebaseinfo\": true,"
                + " \"autofillconfigentry\": [{\"field\": 1}, {\"field\": 2, \"takelastrow\": true}]}]}");
        FormView v = settings();
        assertEquals(true, v.getModel().getValue("takebaseinfo"));
        // A stored configuration opens with its own two rows instead of the eight defaults.
        assertEquals(2, v.getModel().getEntryRowCount("autofillentry"));
        assertTrue(takes(v, 1));
    }

    @Test
    void missingOrgOrBookIsToldAndNothingLoads() {
        FormView v = host.open("fr_manualtally_settings");
        assertTrue(v.getMessages().contains("tip: 页面核算组织为空，请刷新后重试或联系管理员。"));
        assertEquals(0, v.getModel().getEntryRowCount("autofillentry"));
    }
}
