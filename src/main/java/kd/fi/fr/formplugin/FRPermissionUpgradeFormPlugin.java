/*
 * Adds permission items, per form, for three applications from a form with three buttons: "fr",
 * "ssc" and "som". registerListener attaches this plugin to the three buttons. click turns the
 * pressed button's key into one upgrade routine, and wraps it in a loading mask. Each routine
 * looks up its application id by the same key. It then makes a fixed series of service calls, each
 * naming the query item as the existing item and listing the items to add. The routine returns
 * true only if every call finished without an exception; otherwise it shows and logs the error
 * itself. click shows a success notice only on true, so the user sees exactly one outcome message.
 */
package kd.fi.fr.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fr.enums.PermissionItemEnum;

/**
 * Holds no per-click state; the service object and the view are fetched fresh on every click, so
 * repeated clicks run their routine again from the start.
 */
public class FRPermissionUpgradeFormPlugin  extends AbstractFormPlugin {
    /**
     * 日志对象
     */
    private static final Log log = LogFactory.getLog(FRPermissionUpgradeFormPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册事件
        Button  btn_fr  = this.getControl("fr");
        // The keys "fr", "ssc" and "som" must match the button keys on the form and the string
        // checks in click; they also double as the application numbers passed to
        // AppMetadataCache.getAppInfo in the matching routine.
        btn_fr.addClickListener(this);
        Button  btn_ssc  = this.getControl("ssc");
        btn_ssc.addClickListener(this);
        Button  btn_som  = this.getControl("som");
        btn_som.addClickListener(this);

    }

    @Override
    public void click(EventObject e) {
        // Dispatch depends only on the control key, so a button added to the form without a branch
        // below does nothing.
        super.click(e);
        Object source = e.getSource();
        if (source instanceof Control) {
            Control ctrlAp = (Control) source;
            String key = ctrlAp.getKey();
            // A new service instance per click; nothing from a previous upgrade run is carried
            // over through this object.
            FRPermissionUpgradeServiceImpl permissionUpService = new FRPermissionUpgradeServiceImpl();
            IFormView view = getView();
            // Stays false when the key matches none of the three branches, so clicks from other
            // controls show neither a loading mask nor any notification.
            boolean result = false;
            if ("fr".equals(key)) {
                // The mask is shown before the routine runs in the same call and hidden right
                // after it; the routines catch Exception themselves, so a failed upgrade that they
                // catch still reaches hideLoading.
                view.showLoading(new LocaleString(ResManager.loadKDString("财务报账权限正在升级中，请稍候。", "FRPermissionUpgradeFormPlugin_0", "fi-fr-formplugin", new Object[0])));
                // On failure the routine has already shown an error notification, so this branch
                // only records the boolean result.
                result = invokeFrPermissionUpgrade(permissionUpService);// 财务报账权限升级
                view.hideLoading();
            } else if ("ssc".equals(key)) {
                view.showLoading(new LocaleString(ResManager.loadKDString("共享任务中心权限升级中，请稍后...", "FRPermissionUpgradeFormPlugin_1", "fi-fr-formplugin", new Object[0])));
                result = invokeSscPermissionUpgrade(permissionUpService);// 共享任务中心权限升级
                view.hideLoading();
            } else if ("som".equals(key)) {
                view.showLoading(new LocaleString(ResManager.loadKDString("共享运营权限正在升级中，请稍候。", "FRPermissionUpgradeFormPlugin_2", "fi-fr-formplugin", new Object[0])));
                result = invokeSomPermissionUpgrade(permissionUpService);// 共享运营权限升级
                view.hideLoading();
            }
            // Success is reported once, after the mask is hidden; a false result adds no further
            // message because the routine already displayed the failure text.
            if (result) {
                view.showSuccessNotification(ResManager.loadKDString("权限升级成功", "FRPermissionUpgradeFormPlugin_3", "fi-fr-formplugin", new Object[0]));
            }
        }
    }
    /**
     * 财务报账权限升级
     */
    private boolean invokeFrPermissionUpgrade(FRPermissionUpgradeServiceImpl permissionUpService) {
        // Runs five service calls in a fixed order: task bill, manual bill, payment bill, receipt
        // bill, then business item. If one throws, the later calls are skipped and this method
        // does not undo the earlier ones, so a retry repeats all five.
        try {
            // 获取当前应用id
            final AppInfo appInfo = AppMetadataCache.getAppInfo("fr");
            // If the lookup returns null, getId throws a NullPointerException, which the catch
            // below reports as an upgrade failure before any service call is made.
            String frAppId = appInfo.getId();
            // 1. 任务单中心
            List<String> newPermItemIds0 = getPermItemsForTallyBill();
            // Argument pattern used throughout: the existing item id comes first (always QUERY
            // here), then source form and app, then target form and app, then the list of new item
            // ids. Here source and target are the same form in the same app.
            permissionUpService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "ssc_tallyapplybill", frAppId,
                    "ssc_tallyapplybill", frAppId, newPermItemIds0);
            // 2.手工报账
            List<String> newPermItemIds1 = getPermItemsForCommonBill();
            permissionUpService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "fr_manualtallybill", frAppId,
                    "fr_manualtallybill", frAppId, newPermItemIds1);
            // 3.付款报账
            List<String> newPermItemIds2 = getPermItemsForPayBill();
            // The payment bill list differs from the manual bill list: it has no COPY but includes
            // PUSH.
            permissionUpService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "fr_glreim_paybill", frAppId,
                    "fr_glreim_paybill", frAppId, newPermItemIds2);
            // 4.收款报账
            List<String> newPermItemIds3 = getPermItemsForRecBill();
            // The receipt bill gets the same eight items as the manual bill, because
            // getPermItemsForRecBill returns that list.
            permissionUpService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "fr_glreim_recbill", frAppId,
                    "fr_glreim_recbill", frAppId, newPermItemIds3);
            // 5.业务事项
            List<String> newPermItemIds4 = getPermItemsForBizItem();
            // The business item form is also registered under the fr application id, not a
            // separate base-data application.
            permissionUpService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "bd_businessitem", frAppId,
                    "bd_businessitem", frAppId, newPermItemIds4);

            return true;
        } catch (Exception e) {
            // The localized template has a single %1$s slot filled with the exception message; a
            // null message prints as the text "null" through String.format.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("权限升级失败，请重试或联系管理员。%1$s。", "FRPermissionUpgradeFormPlugin_4", "fi-fr-formplugin", new Object[0]), e.getMessage()));
            // Concatenating the exception records only its toString text in the log, so the stack
            // trace is not part of this entry.
            FRPermissionUpgradeFormPlugin.log.error("FrPermissionUpgrade() exception " + e);
        }
        // Reached only from the catch block; the try block returns true on its last line.
        return false;
    }

    //财务报账任务单中心除查询外增加的权限项
    private List<String> getPermItemsForTallyBill() {
        // Nine item ids. This is the manual bill's set of eight plus WRITEOFF. Arrays.asList
        // returns a fixed-size list, so callers cannot add to or remove from it.
        return Arrays.asList(
                PermissionItemEnum.COPY.getId(),
                PermissionItemEnum.WRITEOFF.getId(),
                PermissionItemEnum.IMPORT.getId(),
                PermissionItemEnum.EXPORT.getId(),
                PermissionItemEnum.DISCARD.getId(),
                PermissionItemEnum.IMAGEVIEW.getId(),
                PermissionItemEnum.WORKFLOWVIEW.getId(),
                PermissionItemEnum.TRACKUP.getId(),
                PermissionItemEnum.TRACKDOWN.getId()
        );
    }
    //财务报账手工报账除查询外增加的权限项
    private List<String> getPermItemsForCommonBill() {
        // Eight item ids. The receipt bill reuses this list as well, so an edit here changes what
        // both bills receive.
        return Arrays.asList(
                PermissionItemEnum.COPY.getId(),
                PermissionItemEnum.IMPORT.getId(),
                PermissionItemEnum.EXPORT.getId(),
                PermissionItemEnum.DISCARD.getId(),
                PermissionItemEnum.IMAGEVIEW.getId(),
                PermissionItemEnum.WORKFLOWVIEW.getId(),
                PermissionItemEnum.TRACKUP.getId(),
                PermissionItemEnum.TRACKDOWN.getId()
        );
    }
    //财务报账付款报账除查询外增加的权限项
    private List<String> getPermItemsForPayBill() {
        // Eight item ids. COPY is left out and PUSH is added compared with the manual bill set.
        return Arrays.asList(
                PermissionItemEnum.IMPORT.getId(),
                PermissionItemEnum.EXPORT.getId(),
                PermissionItemEnum.DISCARD.getId(),
                PermissionItemEnum.IMAGEVIEW.getId(),
                PermissionItemEnum.WORKFLOWVIEW.getId(),
                PermissionItemEnum.TRACKUP.getId(),
                PermissionItemEnum.TRACKDOWN.getId(),
                PermissionItemEnum.PUSH.getId()
        );
    }
    //财务报账收款报账除查询外增加的权限项
    private List<String> getPermItemsForRecBill() {
        // Delegates instead of copying the list, keeping the receipt and manual bill permissions
        // in step.
        return getPermItemsForCommonBill();
    }
    //业务事项除查询外增加的权限项
    private List<String> getPermItemsForBizItem() {
        // The four ids are allocation and relation items. QUERY is the anchor item passed by the
        // caller and is not in this list.
        return Arrays.asList(
                PermissionItemEnum.ALLOCATION.getId(),
                PermissionItemEnum.RELBIZITEM.getId(),
                PermissionItemEnum.RELDEPT.getId(),
                PermissionItemEnum.RELBILL.getId()
        );
    }
    /**
     * 共享任务中心权限升级
     * 按已有的查询权限项新增权限项
     */
    private boolean invokeSscPermissionUpgrade(FRPermissionUpgradeServiceImpl permissionUpgradeService) {
        // Makes twenty-six service calls for the ssc application. The first six add only EXPORT to
        // report forms; the other twenty each pass an array built just before the call. As in the
        // fr routine, the first exception stops the remaining calls and nothing is undone here.
        try {
            // 获取当前应用id
            final AppInfo appInfo = AppMetadataCache.getAppInfo("ssc");
            // Collections.singletonList, used by the six export-only calls, yields an immutable
            // one-element list holding the EXPORT id.
            String appId = appInfo.getId();
            // 只增加导出权限项
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),"task_personalrankrpt",appId,"task_personalrankrpt",appId,
                    Collections.singletonList(PermissionItemEnum.EXPORT.getId()));
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),"task_taskschedule",appId,"task_taskschedule",appId,
                    Collections.singletonList(PermissionItemEnum.EXPORT.getId()));
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),"task_unpassreasonrpt",appId,"task_unpassreasonrpt",appId,
                    Collections.singletonList(PermissionItemEnum.EXPORT.getId()));
            //只增加导出权限项
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),"task_qualitystatisticsrpt",appId,"task_qualitystatisticsrpt",appId,
                    Collections.singletonList(PermissionItemEnum.EXPORT.getId()));
            //只增加导出权限项
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),"task_taskqualitydetailrpt",appId,"task_taskqualitydetailrpt",appId,
                    Collections.singletonList(PermissionItemEnum.EXPORT.getId()));

            //只增加导出权限项
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),"task_reductionaccount",appId, "task_reductionaccount",appId,
                    Collections.singletonList(PermissionItemEnum.EXPORT.getId()));

            //用户分组：新增 新增，复制，增行，删行，保存，删除，修改
            String[] addItems7 = new String[]{
                    PermissionItemEnum.ADD.getId(),
                    PermissionItemEnum.COPY.getId(),
                    PermissionItemEnum.ADDROW.getId(),
                    PermissionItemEnum.DELETEROW.getId(),
                    PermissionItemEnum.SAVE.getId(),
                    PermissionItemEnum.DELETE.getId(),
                    PermissionItemEnum.UPDATE.getId()
            };
            // User group gets seven items: add, copy, add row, delete row, save, delete and
            // update. The array is wrapped with Arrays.asList, so the list is backed by it and is
            // fixed-size.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_usergroup", appId,
                    "task_usergroup", appId, Arrays.asList(addItems7));
            //任务类型：新增 新增，复制，删除，禁用，启用，保存，修改
            String[] addItems8 = new String[]{
                    PermissionItemEnum.ADD.getId(),
                    PermissionItemEnum.COPY.getId(),
                    PermissionItemEnum.DELETE.getId(),
                    PermissionItemEnum.DISABLE.getId(),
                    PermissionItemEnum.ENABLE.getId(),
                    PermissionItemEnum.SAVE.getId(),
                    PermissionItemEnum.UPDATE.getId()
            };
            // Task type uses the same seven-item shape as task level and key control point, but
            // with disable and enable in place of the row items.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_tasktype", appId,
                    "task_tasktype", appId, Arrays.asList(addItems8));

            //任务单管理：新增 新增，删除，禁用，启用，保存，增行，删行，修改
            String[] addItems9 = new String[]{
                    PermissionItemEnum.ADD.getId(),
                    PermissionItemEnum.DELETE.getId(),
                    PermissionItemEnum.DISABLE.getId(),
                    PermissionItemEnum.ENABLE.getId(),
                    PermissionItemEnum.SAVE.getId(),
                    PermissionItemEnum.ADDROW.getId(),
                    PermissionItemEnum.DELETEROW.getId(),
                    PermissionItemEnum.UPDATE.getId()
            };
            // Task bill management gets eight items, combining both row operations with disable
            // and enable.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_taskbill", appId,
                    "task_taskbill", appId, Arrays.asList(addItems9));
            //处置规则：新增 新增，复制，删除，禁用，启用，保存，增行，删行，修改，处置查询
            String[] addItems10 = new String[]{
                    PermissionItemEnum.ADD.getId(),
                    PermissionItemEnum.COPY.getId(),
                    PermissionItemEnum.DELETE.getId(),
                    PermissionItemEnum.DISABLE.getId(),
                    PermissionItemEnum.ENABLE.getId(),
                    PermissionItemEnum.SAVE.getId(),
                    PermissionItemEnum.ADDROW.getId(),
                    PermissionItemEnum.DELETEROW.getId(),
                    PermissionItemEnum.UPDATE.getId(),
                    PermissionItemEnum.DISQUERY.getId()
            };
            // Disposal rule has the largest maintenance set in this group, ten items, including
            // DISQUERY next to the standard edit items.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_disrule", appId,
                    "task_disrule", appId, Arrays.asList(addItems10));
            //task_withdrawal：新增 新增，修改，保存，复制，删除，禁用，启用，分派，处置查询
            String[] addItems11 = new String[]{
                    PermissionItemEnum.ADD.getId(),
                    PermissionItemEnum.UPDATE.getId(),
                    PermissionItemEnum.SAVE.getId(),
                    PermissionItemEnum.COPY.getId(),
                    PermissionItemEnum.DELETE.getId(),
                    PermissionItemEnum.DISABLE.getId(),
                    PermissionItemEnum.ENABLE.getId(),
                    PermissionItemEnum.ALLOCATION.getId(),
                    PermissionItemEnum.DISQUERY.getId()
            };
            // This form's nine items add ALLOCATION and DISQUERY to the usual add, edit, save,
            // copy, delete and enable/disable set.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_withdrawal", appId,
                    "task_withdrawal", appId, Arrays.asList(addItems11));
            //任务等级：新增 新增，复制，删除，禁用，启用，保存，修改
            String[] addItems12 = new String[]{
                    PermissionItemEnum.ADD.getId(),
                    PermissionItemEnum.COPY.getId(),
                    PermissionItemEnum.DELETE.getId(),
                    PermissionItemEnum.DISABLE.getId(),
                    PermissionItemEnum.ENABLE.getId(),
                    PermissionItemEnum.SAVE.getId(),
                    PermissionItemEnum.UPDATE.getId()
            };
            // Task level array addItems12 holds the same seven ids in the same order as addItems8
            // for task type.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_tasklevel", appId,
                    "task_tasklevel", appId, Arrays.asList(addItems12));
            //关键控制点：新增 新增，复制，删除，禁用，启用，修改，保存
            String[] addItems13 = new String[]{
                    PermissionItemEnum.ADD.getId(),
                    PermissionItemEnum.COPY.getId(),
                    PermissionItemEnum.DELETE.getId(),
                    PermissionItemEnum.DISABLE.getId(),
                    PermissionItemEnum.ENABLE.getId(),
                    PermissionItemEnum.UPDATE.getId(),
                    PermissionItemEnum.SAVE.getId()
            };
            // Key control point has the same seven ids as task level, with UPDATE and SAVE in the
            // opposite order; order within a list has no meaning visible here.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_checkpoint", appId,
                    "task_checkpoint", appId, Arrays.asList(addItems13));
            //决策项：新增 新增，复制，删除，禁用，启用，处置查询，保存，修改，分派
            String[] addItems14 = new String[]{
                    PermissionItemEnum.ADD.getId(),
                    PermissionItemEnum.COPY.getId(),
                    PermissionItemEnum.DELETE.getId(),
                    PermissionItemEnum.DISABLE.getId(),
                    PermissionItemEnum.ENABLE.getId(),
                    PermissionItemEnum.DISQUERY.getId(),
                    PermissionItemEnum.SAVE.getId(),
                    PermissionItemEnum.UPDATE.getId(),
                    PermissionItemEnum.ALLOCATION.getId()
            };
            // Decision item has nine items: the seven-item maintenance set plus DISQUERY and
            // ALLOCATION.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_decisionitem", appId,
                    "task_decisionitem", appId, Arrays.asList(addItems14));

            //任务量化系数：新增 保存，增行，删行，修改
            String[] addItems15 = new String[]{
                    PermissionItemEnum.SAVE.getId(),
                    PermissionItemEnum.ADDROW.getId(),
                    PermissionItemEnum.DELETEROW.getId(),
                    PermissionItemEnum.UPDATE.getId()
            };
            // The quantification coefficient form gets only save, row and update items, with no
            // add or delete.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_taskquantcoefficient", appId,
                    "task_taskquantcoefficient", appId, Arrays.asList(addItems15));
            //处置意见开关：新增 增行，删行，修改，保存
            String[] addItems16 = new String[]{
                    PermissionItemEnum.ADDROW.getId(),
                    PermissionItemEnum.DELETEROW.getId(),
                    PermissionItemEnum.UPDATE.getId(),
                    PermissionItemEnum.SAVE.getId()
            };
            // Same four ids as the coefficient form, listed in a different order.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_dealopinionsopen", appId,
                    "task_dealopinionsopen", appId, Arrays.asList(addItems16));
            //MQ失败的消息：新增 删除，修改
            String[] addItems17 = new String[]{
                    PermissionItemEnum.DELETE.getId(),
                    PermissionItemEnum.UPDATE.getId()
            };
            // Only DELETE and UPDATE, the smallest explicit array in this method.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_mq_faile", appId,
                    "task_mq_faile", appId, Arrays.asList(addItems17));
            //参数控制：新增 新增，删除，修改，保存
            String[] addItems18 = new String[]{
                    PermissionItemEnum.ADD.getId(),
                    PermissionItemEnum.DELETE.getId(),
                    PermissionItemEnum.UPDATE.getId(),
                    PermissionItemEnum.SAVE.getId()
            };
            // Parameter control has four items, with no copy, enable or disable.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_paramcontrol", appId,
                    "task_paramcontrol", appId, Arrays.asList(addItems18));
            //任务管理：新增以下权限项
            String[] addItems19 = new String[]{
                    PermissionItemEnum.DELETE.getId(),
                    PermissionItemEnum.STATUSTRACK.getId(),
                    PermissionItemEnum.EXPORT.getId(),
                    PermissionItemEnum.DISQUERY.getId(),
                    PermissionItemEnum.CHANGE_PRIORITY.getId(),
                    PermissionItemEnum.QINGANALYSIS.getId(),
                    PermissionItemEnum.WORKFLOWVIEW.getId(),
                    PermissionItemEnum.BACKTO.getId(),
                    PermissionItemEnum.PENDING.getId(),
                    PermissionItemEnum.CANCEL_PENDING.getId(),
                    PermissionItemEnum.ALLOCATION.getId(),
                    PermissionItemEnum.REALLOCATION.getId(),
                    PermissionItemEnum.RECYCLING.getId(),
                    PermissionItemEnum.CANCEL_RECYCLING.getId(),
                    PermissionItemEnum.IMAGEVIEW.getId(),
                    PermissionItemEnum.MAINTENANCE.getId(),
                    PermissionItemEnum.IDENTIFY_INVOICE.getId()
            };
            // Seventeen items. This is the fifteen ids given to task_administrate below plus
            // MAINTENANCE and IDENTIFY_INVOICE, so changes to one list may need to be mirrored in
            // the other.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_administratemain", appId,
                    "task_administratemain", appId, Arrays.asList(addItems19));
            //任务集中处理：新增以下权限项
            String[] addItems25 = new String[]{
                    PermissionItemEnum.DELETE.getId(),
                    PermissionItemEnum.STATUSTRACK.getId(),
                    PermissionItemEnum.EXPORT.getId(),
                    PermissionItemEnum.DISQUERY.getId(),
                    PermissionItemEnum.QINGANALYSIS.getId(),
                    PermissionItemEnum.WORKFLOWVIEW.getId(),
                    PermissionItemEnum.BACKTO.getId(),
                    PermissionItemEnum.PENDING.getId(),
                    PermissionItemEnum.CANCEL_PENDING.getId(),
                    PermissionItemEnum.CHANGE_PRIORITY.getId(),
                    PermissionItemEnum.ALLOCATION.getId(),
                    PermissionItemEnum.REALLOCATION.getId(),
                    PermissionItemEnum.RECYCLING.getId(),
                    PermissionItemEnum.CANCEL_RECYCLING.getId(),
                    PermissionItemEnum.IMAGEVIEW.getId()
            };
            // Fifteen items, the task_administratemain set without MAINTENANCE and
            // IDENTIFY_INVOICE.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_administrate", appId,
                    "task_administrate", appId, Arrays.asList(addItems25));
            //单据处理：新增以下权限项
            String[] addItems26 = new String[]{
                    PermissionItemEnum.IMAGEVIEW.getId(),
                    PermissionItemEnum.QINGANALYSIS.getId(),
                    PermissionItemEnum.STATUSTRACK.getId(),
                    PermissionItemEnum.EXPORT.getId(),
                    PermissionItemEnum.WORKFLOWVIEW.getId(),
                    PermissionItemEnum.PENDING.getId(),
                    PermissionItemEnum.CANCEL_PENDING.getId(),
                    PermissionItemEnum.BACKTO.getId(),
                    PermissionItemEnum.CANCEL_SWEEPBACK.getId(),
                    PermissionItemEnum.SWEEPBACK.getId(),
                    PermissionItemEnum.APPROPALPASS.getId(),
                    PermissionItemEnum.APPROPALNOPASS.getId(),
                    PermissionItemEnum.CHANGE_PRIORITY.getId(),
                    PermissionItemEnum.FETCH_TASK.getId()
            };
            // Fourteen items, covering approval pass and fail, sweep-back and its cancel, and
            // FETCH_TASK alongside the viewing and pending items.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_task", appId,
                    "task_task", appId, Arrays.asList(addItems26));

            //发票维护：新增 删除，导出，修改
            String[] addItems20 = new String[]{
                    PermissionItemEnum.DELETE.getId(),
                    PermissionItemEnum.EXPORT.getId(),
                    PermissionItemEnum.UPDATE.getId()
            };
            // Invoice maintenance gets three items: delete, export and update.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_invoicemaintain", appId,
                    "task_invoicemaintain", appId, Arrays.asList(addItems20));
            //工作日历-工作日历维护：新增 工作日历初始化，批量设置，保存
            String[] addItems21 = new String[]{
                    PermissionItemEnum.WORKCALENDAR_INIT.getId(),
                    PermissionItemEnum.WORKCALENDAR_BATCHSET.getId(),
                    PermissionItemEnum.SAVE.getId()
            };
            // The three work calendar forms carry an ssc_ prefix but are still registered under
            // the ssc app id fetched at the top of this method.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "ssc_workcalendar_center", appId,
                    "ssc_workcalendar_center", appId, Arrays.asList(addItems21));
            //工作日历-工作日历分组设置：新增 批量设置，保存
            String[] addItems22 = new String[]{
                    PermissionItemEnum.WORKCALENDAR_BATCHSET.getId(),
                    PermissionItemEnum.SAVE.getId()
            };
            // The group settings form gets batch set and save but no initialization item.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "ssc_workcalendar_group", appId,
                    "ssc_workcalendar_group", appId, Arrays.asList(addItems22));
            //工作日历-工作日历分组维护：新增 批量设置，保存，增行，删行
            String[] addItems23 = new String[]{
                    PermissionItemEnum.WORKCALENDAR_BATCHSET.getId(),
                    PermissionItemEnum.SAVE.getId(),
                    PermissionItemEnum.ADDROW.getId(),
                    PermissionItemEnum.DELETEROW.getId()
            };
            // Adds both row operations to the group settings pair of items.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "ssc_workcalendar_employee", appId,
                    "ssc_workcalendar_employee", appId, Arrays.asList(addItems23));
            //审批意见：新增 新增，删除，复制到目标
            String[] addItems24 = new String[]{
                    PermissionItemEnum.ADD.getId(),
                    PermissionItemEnum.DELETE.getId(),
                    PermissionItemEnum.COPYTOTARGET.getId()
            };
            // Last call of the sequence; COPYTOTARGET appears only here in this method.
            permissionUpgradeService.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(), "task_appropinions", appId,
                    "task_appropinions", appId, Arrays.asList(addItems24));
            // Reached only after all twenty-six calls return without throwing.
            return true;
        } catch (Exception e) {
            // Same message key and format as the other two routines, so the user cannot tell from
            // the text which application failed.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("权限升级失败，请重试或联系管理员。%1$s。", "FRPermissionUpgradeFormPlugin_4", "fi-fr-formplugin", new Object[0]), e.getMessage()));
            FRPermissionUpgradeFormPlugin.log.error("SscPermissionUpgrade() exception " + e);
        }
        return false;
    }

    /**
     * 共享运营权限升级
     * 按已有的查询权限项新增权限项
     */
    private boolean invokeSomPermissionUpgrade(FRPermissionUpgradeServiceImpl service) {
        // Calls fourteen helpers in sequence: six for the credit forms, then eight for the
        // quality-check forms. The helpers catch nothing, so any exception from a service call
        // unwinds to the catch here and skips all later helpers.
        try {
            //获取当前应用id
            final AppInfo appInfo = AppMetadataCache.getAppInfo("som");
            // The appId is passed to every helper and used as both the source and target
            // application in each service call.
            String appId = appInfo.getId();
            // 1、信用等级配置
            addCreditLevelPerMap(service,appId);
            // 2、参数配置
            addCreditParamPerMap(service,appId);
            // 3、评分规则
            addCreditRulePerMap(service,appId);
            // 4、信用申请单
            addCreditApplicationPerMap(service,appId);
            // 5、供应商信用档案
            addCreditFilesPerMap(service,appId);
            // 6、信用修改记录单
            addCreditModifyLogPerMap(service,appId);

            // 1、质检点 addCheckPointingPerMap
            addCheckPointingPerMap(service,appId);
            // 2、质检方案 addCheckSchemePerMap
            addCheckSchemePerMap(service,appId);
            // 3、抽样库 addCheckLibraryPerMap
            addCheckLibraryPerMap(service,appId);
            // 4、质检业务处理 addCheckTaskAdminPerMap
            addCheckTaskAdminPerMap(service,appId);
            // 5、质检进度统计报表 addCheckProgressRptPerMap
            addCheckProgressRptPerMap(service,appId);
            // 6、质检点未通过率明细表 addCheckFailDetailRptPerMap
            addCheckFailDetailRptPerMap(service,appId);
            // 7、质检进度明细报表 addCheckProgDetailRptPerMap
            addCheckProgDetailRptPerMap(service,appId);
            // 8. 智能质检方案 addSmartCheckSchemeRptPerMap
            addSmartCheckSchemeRptPerMap(service,appId);
            // Reached only if every helper completed; there is no per-helper result.
            return true;
        } catch (Exception e) {
            // Same failure text and message key as the fr and ssc routines.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("权限升级失败，请重试或联系管理员。%1$s。", "FRPermissionUpgradeFormPlugin_4", "fi-fr-formplugin", new Object[0]), e.getMessage()));
            FRPermissionUpgradeFormPlugin.log.error("SomPermissionUpgrade() exception " + e);
        }
        return false;
    }

    // 1、信用等级配置
    private void addCreditLevelPerMap(FRPermissionUpgradeServiceImpl service,String somAppId) {
        // 列表
        String formList = "task_creditlevel_list";// 表单标识
        // Mixes hard-coded id literals with enum ids. The literals are passed to the service
        // unchanged, and some of them appear in several helpers below. The capacity of 8 is only
        // an initial size; adding more ids still works.
        List<String> addListPers = new ArrayList<>(8);// 权限项内码
        addListPers.add("4715a0df000000ac");
        addListPers.add("0=KX5+QVF5+R");
        addListPers.add("1/P6D+PRBN4Z");
        addListPers.add("1/P6FIA7+4L7");
        addListPers.add("19VS610SAZ0P");
        // The list form is both source and target here, so the new items are added alongside the
        // list form's own QUERY item.
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formList, somAppId, addListPers);
        // 表单
        String formNumber = "task_creditlevel";// 表单标识
        // The second call keeps the list form as source but names the detail form as target, and
        // adds only QUERY. This ties the detail form's query item to the list form's query item.
        List<String> addFormPers = new ArrayList<>();
        addFormPers.add(PermissionItemEnum.QUERY.getId());
        // Must run after the list call only in the sense of method order; the two calls are
        // independent arguments-wise except for sharing formList and somAppId.
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formNumber, somAppId, addFormPers);
    }


    // 2、参数配置
    private void addCreditParamPerMap(FRPermissionUpgradeServiceImpl service,String somAppId){
        // 列表
        String formList = "task_creditarg";// 表单标识
        // Five literal ids for the parameter form; a single call with no separate detail form.
        List<String> addPers = new ArrayList<>(8);// 权限项内码
        addPers.add("0=KX5+QVF5+R");
        addPers.add("4715e1f1000000ac");
        addPers.add("47156aff000000ac");
        addPers.add("4730fc5d000000ac");
        addPers.add("47160c2b000000ac");
        // Source and target are the same form, as in every single-call helper below.
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formList, somAppId, addPers);
    }

    // 3、评分规则
    private void addCreditRulePerMap(FRPermissionUpgradeServiceImpl service,String somAppId){
        // 列表
        String formList = "task_credit_changerule";// 表单标识
        // Four literal ids for the rule list, followed by a second call for a differently named
        // rule form.
        List<String> addListPers = new ArrayList<>(8);// 权限项内码
        addListPers.add("4715a0df000000ac");
        addListPers.add("0=KX5+QVF5+R");
        addListPers.add("4730fc5d000000ac");
        addListPers.add("47160c2b000000ac");
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formList, somAppId, addListPers);
        // 表单：增加查询权限
        String formNumber = "task_credit_commonrule";// 表单标识
        // Only QUERY is added to the common rule form, keyed off the list form's QUERY, the same
        // pattern as the credit level helper.
        List<String> addFormPers = new ArrayList<>(8);// 权限项内码
        addFormPers.add(PermissionItemEnum.QUERY.getId());
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formNumber, somAppId, addFormPers);
    }

    // 4、信用申请单
    private void addCreditApplicationPerMap(FRPermissionUpgradeServiceImpl service,String somAppId){
        // 列表
        String formList = "task_creditapplication";// 表单标识
        // Three literal ids; each also appears in other credit helpers.
        List<String> addListPers = new ArrayList<>(8);// 权限项内码
        addListPers.add("0=KX5+QVF5+R");
        addListPers.add("4730fc5d000000ac");
        addListPers.add("47160c2b000000ac");
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formList, somAppId, addListPers);
    }

    // 5、供应商信用档案
    private void addCreditFilesPerMap(FRPermissionUpgradeServiceImpl service,String somAppId){
        // 列表
        String formList = "task_creditfiles";// 表单标识
        // Five literal ids for the supplier credit file form.
        List<String> addPers = new ArrayList<>(8);// 权限项内码
        addPers.add("0K6+MBJG6TZL");
        addPers.add("01RKP4/KBG34");
        addPers.add("4730fc9f000004ae");
        addPers.add("0=KX5+QVF5+R");
        addPers.add("4715a0df000000ac");
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formList, somAppId, addPers);
    }

    // 6、信用修改记录单
    private void addCreditModifyLogPerMap(FRPermissionUpgradeServiceImpl service,String somAppId){
        // 列表
        String formList = "task_creditmodifylog";// 表单标识
        // Two literal ids for the modification log form.
        List<String> addPers = new ArrayList<>(8);// 权限项内码
        addPers.add("47156aff000000ac");
        addPers.add("4730fc9f000004ae");
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formList, somAppId, addPers);
    }

    // 1、质检点
    private void addCheckPointingPerMap(FRPermissionUpgradeServiceImpl service,String somAppId){
        // 列表
        String formList = "task_checkingpoint";// 表单标识
        // Six literal ids for the check point form.
        List<String> addPers = new ArrayList<>(8);// 权限项内码
        addPers.add("47156aff000000ac");
        addPers.add("4730fc9f000020ae");
        addPers.add("4715e1f1000000ac");
        addPers.add("4730fc5d000000ac");
        addPers.add("47160c2b000000ac");
        addPers.add("4715a0df000000ac");
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formList, somAppId, addPers);
    }

    // 2、质检方案 addCheckSchemePerMap
    private void addCheckSchemePerMap(FRPermissionUpgradeServiceImpl service,String somAppId){
        // 列表
        String formList = "task_qualitycheckscheme";// 表单标识
        // Seven literal ids, the largest list among the quality-check helpers; one of them is also
        // used by the smart check scheme helper.
        List<String> addPers = new ArrayList<>(8);// 权限项内码
        addPers.add("47156aff000000ac");
        addPers.add("4730fc9f000020ae");
        addPers.add("4715e1f1000000ac");
        addPers.add("47160c2b000000ac");
        addPers.add("17T//ZNE2Q+H");
        addPers.add("4715a0df000000ac");
        addPers.add("4730fc5d000000ac");
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formList, somAppId, addPers);
    }

    // 3、抽样库 addCheckLibraryPerMap
    private void addCheckLibraryPerMap(FRPermissionUpgradeServiceImpl service,String somAppId){
        // 列表
        String formList = "task_qualitysamplelibrary";// 表单标识
        // Four literal ids for the sample library form.
        List<String> addPers = new ArrayList<>(8);// 权限项内码
        addPers.add("4715e1f1000000ac");
        addPers.add("16G+A0G8MX1N");
        addPers.add("4730fc9f000004ae");
        addPers.add("4715a0df000000ac");
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formList, somAppId, addPers);
    }

    // 4、质检业务处理 addCheckTaskAdminPerMap
    private void addCheckTaskAdminPerMap(FRPermissionUpgradeServiceImpl service,String somAppId){
        // 列表
        String formList = "task_doqualitymanagement";// 表单标识
        // Seven literal ids fill the list to just under its initial capacity of 8.
        List<String> addPers = new ArrayList<>(8);// 权限项内码
        addPers.add("4715e1f1000000ac");
        addPers.add("80513208000000ac");
        addPers.add("/KT4ZAX6VRY0");
        addPers.add("16G+83U7CY=/");
        addPers.add("4730fc9f000004ae");
        addPers.add("16G+3Q55J2QA");
        addPers.add("4715a0df000000ac");
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formList, somAppId, addPers);
    }

    // 5、质检进度统计报表 addCheckProgressRptPerMap
    private void addCheckProgressRptPerMap(FRPermissionUpgradeServiceImpl service,String somAppId){
        // 列表
        String formList = "task_qcprogressrpt";// 表单标识
        // Single literal id; the same id is used by the two report helpers that follow.
        List<String> addPers = new ArrayList<>(2);// 权限项内码
        addPers.add("4730fc9f000004ae");
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formList, somAppId, addPers);
    }

    // 6、质检点未通过率明细表 addCheckFailDetailRptPerMap
    private void addCheckFailDetailRptPerMap(FRPermissionUpgradeServiceImpl service,String somAppId){
        // 列表
        String formList = "task_qcpointfaildetailrpt";// 表单标识
        // Identical single-id list to the progress report helper, applied to the failure detail
        // report.
        List<String> addPers = new ArrayList<>(2);// 权限项内码
        addPers.add("4730fc9f000004ae");
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formList, somAppId, addPers);
    }

    // 7、质检进度明细报表 addCheckProgDetailRptPerMap
    private void addCheckProgDetailRptPerMap(FRPermissionUpgradeServiceImpl service,String somAppId){
        // 列表
        String formList = "task_qcprogressdetailrpt";// 表单标识
        // Third report form given the same single id.
        List<String> addPers = new ArrayList<>(2);// 权限项内码
        addPers.add("4730fc9f000004ae");
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formList, somAppId, addPers);
    }


    //  共享运营权限升级  8. 智能质检方案 addSmartCheckSchemeRptPerMap
    private void addSmartCheckSchemeRptPerMap(FRPermissionUpgradeServiceImpl service,String somAppId){
        // 列表
        String formList = "task_smartcheckschemelist";// 表单标识
        // Two literal ids for the smart check scheme list form.
        List<String> addListPers = new ArrayList<>(4);// 权限项内码
        addListPers.add("0AQ3YJ2LET+U");
        addListPers.add("17T//ZNE2Q+H");
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formList, somAppId, addListPers);
        // 表单
        String formNumber = "task_smartcheckscheme";// 表单标识
        // The second call targets the scheme detail form with the list form as source, adding one
        // literal id instead of QUERY, unlike the credit level and rule helpers.
        List<String> addFormPers = new ArrayList<>(2);// 权限项内码
        addFormPers.add("0=KX5+QVF5+R");
        // Last service call of the som routine; after it returns, invokeSomPermissionUpgrade
        // returns true.
        service.addPermItemsByExistPermItem(PermissionItemEnum.QUERY.getId(),
                formList, somAppId, formNumber, somAppId, addFormPers);
    }
}
