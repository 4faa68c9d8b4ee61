/*
 * Copies the permission grants held on an existing permission item to each item in a list of new
 * permission items, in three passes: user permission details, role permission details and business
 * role permissions. addPermItemsByExistPermItem is the single public entry. It makes sure an index
 * exists, runs the three passes in that order, then clears the permission caches. Each pass reads
 * the parent fids that hold the existing item and removes those that already hold the new item. It
 * then batch-inserts one row for each remaining parent, so a rerun adds nothing that is already
 * present.
 */
package kd.fi.fr.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class FRPermissionUpgradeServiceImpl {

    /**
     * The index covers the permitem, entity type and app columns of T_PERM_USERPERMDETAIL, which
     * the user-permission lookups filter on, and the IF NOT EXISTS guard lets the method run more
     * than once. The cache is cleared only after all three passes, so later permission checks see
     * every new row.
     */
    public void addPermItemsByExistPermItem(String existPermItemID, String existEntityTypeID, String existAppID,
                                            String newEntityTypeID, String newAppID, List<String> newPermItemIds) {

        // 创建索引 加快查询
        DB.execute(DBRoute.permission,
            " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_PERM_UPDPEB') CREATE INDEX IDX_PERM_UPDPEB ON T_PERM_USERPERMDETAIL (fpermitemid, fentitytypeid, fbizappid);");

        // 用户权限
        processUserPerm(existPermItemID, existEntityTypeID, existAppID, newEntityTypeID, newAppID, newPermItemIds);
        // 角色权限
        processRolePerm(existPermItemID, existEntityTypeID, existAppID, newEntityTypeID, newAppID, newPermItemIds);
        // 业务角色权限
        processBizRolePerm(existPermItemID, existEntityTypeID, existAppID, newEntityTypeID, newAppID, newPermItemIds);

        // 清除所有缓存
        PermissionServiceHelper.clearAllCache();
    }

    /**
     * Business role pass. Unlike the other two passes, it takes its entry ids from genLongIds as
     * longs, and its row carries no control mode or inherit mode.
     */
    private void processBizRolePerm(String existPermItemID, String existEntityTypeID, String existAppID, String newEntityTypeID, String newAppID, List<String> newPermItemIds) {
        // 获取数据
        Set<String> parentIds = DB.query(DBRoute.permission,
            "select fid from t_perm_bizroleperm where fpermitemid=? and fentitytypeid=? and fbizappid=?;",
            new Object[] {existPermItemID, existEntityTypeID, existAppID}, r -> {
                // A HashSet keeps each parent fid once, so a business role with several matching
                // rows still gets a single new row for each new item.
                Set<String> ids = new HashSet<>(4);
                while (r.next()) {
                    ids.add(r.getString("fid"));
                }
                return ids;
            });
        String insertSql = "INSERT INTO t_perm_bizroleperm(FID,FENTRYID,FSEQ,FPERMITEMID,FENTITYTYPEID,FBIZAPPID) VALUES (?,?,?,?,?,?);";
        for (String newPermItemID : newPermItemIds) {
            // 获取已有数据
            Set<String> hadPermIds = DB.query(DBRoute.permission,
                "select fid from t_perm_bizroleperm where FPERMITEMID=? and fentitytypeid=? and fbizappid=?;",
                new Object[] {newPermItemID, newEntityTypeID, newAppID}, r -> {
                    Set<String> ids = new HashSet<>(4);
                    while (r.next()) {
                        String fid = r.getString("fid");
                        ids.add(fid);
                    }
                    return ids;
                });
            // Copying parentIds keeps it intact for the next new item. Parents already holding the
            // new item are then dropped: {A,B,C} minus {B} leaves {A,C}, so two rows are inserted.
            Set<String> realIds = new HashSet<>(parentIds);
            realIds.removeAll(hadPermIds);
            int pidSize = realIds.size();
            List<Object[]> paramCache = new ArrayList<>(4);
            // i both indexes entryIds, which holds exactly pidSize generated ids, and counts rows
            // for batching.
            int i = 0;
            // 初始化id数组
            long[] entryIds = DB.genLongIds("t_perm_bizroleperm", pidSize);
            // 遍历已有pid组装数据
            for (String pid : realIds) {
                Object[] param = new Object[] {pid, entryIds[i], 0, newPermItemID, newEntityTypeID, newAppID};
                paramCache.add(param);
                i++;
                // 1000条执行db
                if (i % 1000 == 0 || i == pidSize) {
                    // A batch is flushed at every 1000th row and at the last row: with 2500
                    // parents, executeBatch runs at 1000, 2000 and 2500. If realIds is empty, the
                    // loop body never runs and nothing is executed.
                    DB.executeBatch(DBRoute.permission, insertSql, paramCache);
                    // Clearing the cache after each flush keeps every batch to at most 1000 rows.
                    paramCache.clear();
                }
            }
        }
    }

    /**
     * Role pass. It mirrors the business role pass but writes to T_PERM_ROLEPERMDETIAL, with
     * string entry ids and a space character for both control mode and inherit mode.
     */
    private void processRolePerm(String existPermItemID, String existEntityTypeID, String existAppID, String newEntityTypeID, String newAppID, List<String> newPermItemIds) {
        // 获取数据
        Set<String> parentIds = DB.query(DBRoute.permission,
                "select fid from t_perm_rolepermdetial where fpermitemid=? and fentitytypeid=? and fbizappid=?;",
                new Object[] {existPermItemID, existEntityTypeID, existAppID}, r -> {
                    Set<String> ids = new HashSet<>(8);
                    while (r.next()) {
                        ids.add(r.getString("fid"));
                    }
                    return ids;
                });
        String insertSql = "INSERT INTO T_PERM_ROLEPERMDETIAL(FID,FENTRYID,FSEQ,FCONTROLMODE,FPERMITEMID,FINHERITMODE,FENTITYTYPEID,FBIZAPPID) VALUES (?,?,?,?,?,?,?,?);";
        for (String newPermItemID : newPermItemIds) {
            // 获取已有数据
            Set<String> hadPermIds = DB.query(DBRoute.permission,
                    "select fid from T_PERM_ROLEPERMDETIAL where FPERMITEMID=? and fentitytypeid=? and fbizappid=?;",
                    new Object[] {newPermItemID, newEntityTypeID, newAppID}, r -> {
                        Set<String> ids = new HashSet<>(8);
                        while (r.next()) {
                            String fid = r.getString("fid");
                            ids.add(fid);
                        }
                        return ids;
                    });
            // The same per-item subtraction as in the business role pass, applied to the role
            // table.
            Set<String> realIds = new HashSet<>(parentIds);
            realIds.removeAll(hadPermIds);
            int pidSize = realIds.size();
            List<Object[]> paramCache = new ArrayList<>(8);
            int i = 0;
            // 初始化id数组
            String[] entryIds = DB.genStringIds("T_PERM_ROLEPERMDETIAL", pidSize);
            // 遍历已有pid组装数据
            for (String pid : realIds) {
                // [pid, entryId, seq, controlmode, permiteimId, inheritmode, entitytypeid, appid]
                Object[] param = new Object[] {pid, entryIds[i], 0, ' ', newPermItemID, ' ',
                        newEntityTypeID, newAppID};
                paramCache.add(param);
                i++;
                // 1000条执行db
                if (i % 1000 == 0 || i == pidSize) {
                    // The same flush rule applies: every 1000 rows and once at the last row.
                    DB.executeBatch(DBRoute.permission, insertSql, paramCache);
                    paramCache.clear();
                }
            }
        }
    }

    /**
     * 将原权限项下已分配的用户权限明细复制到新权限项，剔除在原权限项上被禁用的用户权限
     */
    private void processUserPerm(String existPermItemID, String existEntityTypeID, String existAppID, String newEntityTypeID, String newAppID, List<String> newPermItemIds) {
        // 剔除禁用的 T_PERM_USERPERM 数据
        Set<String> noPermParentIds = DB.query(DBRoute.permission,
            "select p.fid as fid from t_perm_userperm as p inner join t_perm_disfunperm as d on p.fuserid=d.fuserid and p.forgid=d.forgid where d.fpermitemid=? and d.fentitytypeid=? and d.fbizappid=?;",
            new Object[] {existPermItemID, existEntityTypeID, existAppID}, r -> {
                // These are user permission fids whose user and org pair has a disable record for
                // the existing item in t_perm_disfunperm.
                Set<String> ids = new HashSet<>(16);
                while (r.next()) {
                    ids.add(r.getString("fid"));
                }
                return ids;
            });
        // 获取数据
        Set<String> parentIds = DB.query(DBRoute.permission,
                "select fid from T_PERM_USERPERMDETAIL where fpermitemid=? and fentitytypeid=? and fbizappid=?;",
                new Object[] {existPermItemID, existEntityTypeID, existAppID}, r -> {
                    Set<String> ids = new HashSet<>(32);
                    while (r.next()) {
                        String fid = r.getString("fid");
                        ids.add(fid);
                    }
                    return ids;
                });
        // Removing them before the loop means a parent disabled on the old item never receives any
        // of the new items.
        parentIds.removeAll(noPermParentIds);
        String insertSql =
                "INSERT INTO T_PERM_USERPERMDETAIL(FID,FENTRYID,FSEQ,FCONTROLMODE,FPERMITEMID,FENTITYTYPEID,FBIZAPPID," +
                        "FSOURCE,FBIZROLEID) VALUES (?,?,?,?,?,?,?,?,?);";
        // Each new item gets its own lookup of existing rows, so a parent that already holds that
        // particular item is skipped only for that item.
        for (String newPermItemID : newPermItemIds) {
            Set<String> hadPermIds = DB.query(DBRoute.permission, "select fid from T_PERM_USERPERMDETAIL where FPERMITEMID=? and fentitytypeid=? and fbizappid=?;",
                    new Object[] {newPermItemID, newEntityTypeID, newAppID}, r -> {
                        Set<String> ids = new HashSet<>(32);
                        while (r.next()) {
                            String fid = r.getString("fid");
                            ids.add(fid);
                        }
                        return ids;
                    });
            Set<String> realIds = new HashSet<>(parentIds);
            realIds.removeAll(hadPermIds);
            int pidSize = realIds.size();
            List<Object[]> paramCache = new ArrayList<>(32);
            int i = 0;
            // 初始化id数组
              String[] entryIds = DB.genStringIds("T_PERM_USERPERMDETAIL", pidSize);

            // 遍历已有pid组装数据
            for (String pid : realIds) {
                // [pid, entryId, seq, controlmode, permiteimId, entitytypeid, appid, source, bizroleid]
                Object[] param = new Object[] {pid, entryIds[i], 0, 10, newPermItemID, newEntityTypeID, newAppID, 1, 0};
                // Rows use fixed values (seq 0, control mode 10, source 1 and business role id 0),
                // with the new item, entity type and app filled in.
                paramCache.add(param);
                i++;
                // 1000条执行db
                if (i % 1000 == 0 || i == pidSize) {
                    // Flushes every 1000 rows and at the final row, so no partial batch is left
                    // unsent.
                    DB.executeBatch(DBRoute.permission, insertSql, paramCache);
                    paramCache.clear();
                }
            }
        }
    }
}
