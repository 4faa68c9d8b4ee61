/*
 * Tests the fr_permupgrade form, whose fr, ssc and som buttons copy existing query permissions
 * onto further permission items. The setup loads three apps with ids 1 to 3 and two user
 * permission holders, UP1 and UP2. grantQuery writes one query row into each of the three
 * permission tables for a given form and app. Each test then clicks a button, and rows() reads
 * every table back as "holder item" strings. The tests compare these with expected() and also
 * check that a second run is idempotent, that a disabled permission is skipped, and that a failure
 * produces only an error message.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.stub.Database;
import kd.bos.stub.Host;
import kd.fi.fr.enums.PermissionItemEnum;

/** The permission upgrade form: each button copies the query permission of its app's forms onto their new items. */
class PermissionUpgradeTest {

    /**
     * The query item's id is the source item in every seeded row and the one the upgrade copies
     * from.
     */
    private static final String QUERY = PermissionItemEnum.QUERY.getId();
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(null);
        host.loadData("{\"bos_app\": [{\"id\": 1, \"number\": \"fr\"}, {\"id\": 2, \"number\": \"ssc\"}, {\"id\": 3, \"number\": \"som\"}]}");
        host.user(1, 100);
        Database.execute("INSERT INTO T_PERM_USERPERM VALUES ('UP1', 1, 100), ('UP2', 2, 100)", null);
    }

    /** The query permission of a user (by user-org id), a role and a business role on a form of an app. */
    private void grantQuery(String entity, String app, String userPermId, String roleId, String bizRoleId) {
        // The second value joins the holder and the entity, so each form gets its own key for the
        // same holder.
        Database.execute("INSERT INTO T_PERM_USERPERMDETAIL VALUES (?, ?, 0, '10', ?, ?, ?, 1, 0)",
                new Object[] {userPermId, userPermId + entity, QUERY, entity, app});
        Database.execute("INSERT INTO T_PERM_ROLEPERMDETIAL VALUES (?, ?, 0, ' ', ?, ' ', ?, ?)",
                new Object[] {roleId, roleId + entity, QUERY, entity, app});
        // The business-role key is the string hash of the role id plus the entity, widened to
        // long, so the key is numeric.
        Database.execute("INSERT INTO T_PERM_BIZROLEPERM VALUES (?, ?, 0, ?, ?, ?)",
                new Object[] {bizRoleId, (long) (bizRoleId + entity).hashCode(), QUERY, entity, app});
    }

    /** "holder item" of every row of a permission table on a form of an app. */
    private static List<String> rows(String table, String entity, String app) {
        // Ordering by fid and then fpermitemid makes a single holder's rows come out in the same
        // order as expected(), which sorts the strings.
        String sql = "select fid, fpermitemid from " + table + " where fentitytypeid = ? and fbizappid = ? order by fid, fpermitemid";
        return Database.query(sql, new Object[] {entity, app}, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1) + " " + rs.getString(2));
            }
            return list;
        });
    }

    private static List<String> expected(String holder, PermissionItemEnum... items) {
        List<String> list = new ArrayList<>();
        for (PermissionItemEnum item : items) {
            list.add(holder + " " + item.getId());
        }
        // sort(null) uses natural string order, so the order in which callers list items does not
        // matter.
        list.sort(null);
        return list;
    }

    @Test
    void frButtonGivesTheQueryHoldersOfTheFinanceFormsTheirNewItems() {
        grantQuery("fr_glreim_paybill", "1", "UP1", "R1", "9");
        FormView form = host.open("fr_permupgrade");
        form.click("fr");

        PermissionItemEnum[] payBillItems = {PermissionItemEnum.QUERY, PermissionItemEnum.IMPORT, PermissionItemEnum.EXPORT,
                PermissionItemEnum.DISCARD, PermissionItemEnum.IMAGEVIEW, PermissionItemEnum.WORKFLOWVIEW,
                PermissionItemEnum.TRACKUP, PermissionItemEnum.TRACKDOWN, PermissionItemEnum.PUSH};
        // For the pay bill, each of the three tables ends with the query row plus eight new items,
        // giving nine rows per holder.
        assertEquals(expected("UP1", payBillItems), rows("T_PERM_USERPERMDETAIL", "fr_glreim_paybill", "1"));
        assertEquals(expected("R1", payBillItems), rows("T_PERM_ROLEPERMDETIAL", "fr_glreim_paybill", "1"));
        assertEquals(expected("9", payBillItems), rows("T_PERM_BIZROLEPERM", "fr_glreim_paybill", "1"));
        assertTrue(form.getMessages().contains("success: 权限升级成功"));
        assertTrue(host.saw("permission cache cleared"));
        // the index is made on the first run
        assertTrue(Database.query("select 1 from KSQL_INDEXES where KSQL_INDNAME = 'IDX_PERM_UPDPEB'", null, ResultSet::next));
    }

    @Test
    void sscButtonCopiesWithinTheSharedServiceApp() {
        // The same form is granted in app 2 and in app 1. The ssc button should change only the
        // app 2 rows.
        grantQuery("task_usergroup", "2", "UP1", "R1", "9");
        grantQuery("task_usergroup", "1", "UP2", "R2", "8");
        host.open("fr_permupgrade").click("ssc");

        assertEquals(expected("R1", PermissionItemEnum.QUERY, PermissionItemEnum.ADD, PermissionItemEnum.COPY, PermissionItemEnum.ADDROW,
                PermissionItemEnum.DELETEROW, PermissionItemEnum.SAVE, PermissionItemEnum.DELETE, PermissionItemEnum.UPDATE),
                rows("T_PERM_ROLEPERMDETIAL", "task_usergroup", "2"));
        // the same form's permission in another app stays as it is
        assertEquals(expected("R2", PermissionItemEnum.QUERY), rows("T_PERM_ROLEPERMDETIAL", "task_usergroup", "1"));
    }

    @Test
    void somButtonGivesTheFormTheQueryOfItsList() {
        grantQuery("task_creditlevel_list", "3", "UP1", "R1", "9");
        FormView form = host.open("fr_permupgrade");
        form.click("som");

        // The business role's list permission grows to six rows, one of which is the fixed item
        // row checked next.
        assertEquals(6, rows("T_PERM_BIZROLEPERM", "task_creditlevel_list", "3").size());
        assertTrue(rows("T_PERM_BIZROLEPERM", "task_creditlevel_list", "3").contains("9 0=KX5+QVF5+R"));
        // The user's query permission on the list form is copied as a query permission on
        // task_creditlevel.
        assertEquals(expected("UP1", PermissionItemEnum.QUERY), rows("T_PERM_USERPERMDETAIL", "task_creditlevel", "3"));
        assertTrue(form.getMessages().contains("success: 权限升级成功"));
    }

    @Test
    void aSecondRunInsertsNothing() {
        grantQuery("ssc_tallyapplybill", "1", "UP1", "R1", "9");
        FormView form = host.open("fr_permupgrade");
        form.click("fr");
        // Ten rows after the first run means the query row plus nine new items.
        int userRows = rows("T_PERM_USERPERMDETAIL", "ssc_tallyapplybill", "1").size();
        assertEquals(10, userRows);

        // Effects are cleared, so the "db: " check sees only the second run, which must write
        // nothing and still report success.
        host.effects().clear();
        form.click("fr");
        assertEquals(userRows, rows("T_PERM_USERPERMDETAIL", "ssc_tallyapplybill", "1").size());
        assertEquals(10, rows("T_PERM_ROLEPERMDETIAL", "ssc_tallyapplybill", "1").size());
        assertEquals(10, rows("T_PERM_BIZROLEPERM", "ssc_tallyapplybill", "1").size());
        assertTrue(host.saw("success: 权限升级成功"));
        assertFalse(host.saw("db: "));
    }

    @Test
    void aUserPermissionDisabledOnTheQueryItemIsNotCopied() {
        grantQuery("bd_businessitem", "1", "UP1", "R1", "9");
        grantQuery("bd_businessitem", "1", "UP2", "R2", "8");
        // This inserts a disabled-function row for the query item on bd_businessitem in app 1. As
        // a result, UP2 keeps only its query row.
        Database.execute("INSERT INTO T_PERM_DISFUNPERM VALUES (2, 100, ?, 'bd_businessitem', '1')", new Object[] {QUERY});
        host.open("fr_permupgrade").click("fr");

        List<String> expected = expected("UP1", PermissionItemEnum.QUERY, PermissionItemEnum.ALLOCATION, PermissionItemEnum.RELBIZITEM,
                PermissionItemEnum.RELDEPT, PermissionItemEnum.RELBILL);
        // UP2's row is appended after sorting; since "UP2" sorts after every "UP1" string, the
        // list stays in table order.
        expected.add("UP2 " + QUERY);
        assertEquals(expected, rows("T_PERM_USERPERMDETAIL", "bd_businessitem", "1"));
        // roles are not disabled per user: the second role gets the new items
        assertEquals(10, rows("T_PERM_ROLEPERMDETIAL", "bd_businessitem", "1").size());
    }

    @Test
    void aFailedUpgradeShowsTheErrorAndNoSuccess() {
        // Dropping the business-role table makes the upgrade fail partway through.
        Database.execute("DROP TABLE T_PERM_BIZROLEPERM", null);
        FormView form = host.open("fr_permupgrade");
        form.click("fr");

        // The error must be the first and only message, so no success message follows it.
        assertTrue(form.getMessages().get(0).startsWith("error: 权限升级失败，请重试或联系管理员。"), form.getMessages().toString());
        assertEquals(1, form.getMessages().size());
        // The loading indicator is closed even when the upgrade fails.
        assertTrue(host.saw("loading done"));
    }
}
