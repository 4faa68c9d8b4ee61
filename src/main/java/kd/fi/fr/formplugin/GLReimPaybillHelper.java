/*
 * Static form-side logic for the reimbursement payment bill, called from a form plugin that passes
 * in its view, its events and itself as the close-callback target. Linking request bills is a
 * round trip: addAssoApplyClick opens the modal picker, and selectedAssoBill merges the returned
 * rows into the assoapply entry. Unaudit is also two-pass. beforeDoUnaudit cancels the first
 * attempt and asks for a reason, then setUnauditMsg re-invokes "unaudit" with opKey set to "true",
 * and that flag makes the second pass skip the checks. The other methods check an amount limit,
 * gate provision reversal, show its result and open linked bills from hyperlinks.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.enums.ParamValueEnum;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.helper.BusinessItemServiceHelper;

/**
 * 报账付款单界面辅助：复制后处理、关联申请单、金额精度校验、反审核原因、冲销计提、单据号超链接
 */
public class GLReimPaybillHelper {

    /**
     * 关联申请单选择界面
     */
    private static final String ASSOAPPLY_FORM = "fr_glreim_assoapply";

    /**
     * 关联申请单分录
     */
    private static final String ASSOAPPLY_ENTRY = "assoapply";

    /**
     * 反审核原因界面
     */
    private static final String UNAUDITMSG = "fr_unauditmsg";

    /**
     * 反审核原因分隔符
     */
    private static final String UNAUDITMSG_SPLIT = "|";

    /**
     * 审核通过后的单据状态：审核通过、已付款、已发送、已核销
     */
    private static final List<String> PASSED_STATUS = Arrays.asList("D", "G", "H", "I");

    /**
     * 复制后处理报账单据明细：暂缓支付金额、已收款金额清零，未收款金额为申报金额
     */
    public static void afterCopyTallyDetails(IFormView view) {
        // Every row of the tallydetails entry is reset, because a copied bill has paid nothing
        // yet.
        IDataModel model = view.getModel();
        int rowCount = model.getEntryRowCount("tallydetails");
        for (int i = 0; i < rowCount; i++) {
            model.setValue("stoppaymentamount", BigDecimal.ZERO, i);
            model.setValue("receivedamt", BigDecimal.ZERO, i);
            // The unreceived amount is re-seeded from the declared amount. For example,
            // tallyamount 500 with receivedamt 200 becomes receivedamt 0 and unreceiveamt 500.
            model.setValue("unreceiveamt", model.getValue("tallyamount", i), i);
        }
    }

    /**
     * 关联申请单新增：打开可关联单据的选择界面，选择结果在回调 assoapply_add 中处理
     */
    public static void addAssoApplyClick(BeforeItemClickEvent evt, IFormPlugin plugin, IFormView view) {
        // The default item action is always cancelled; the picker form replaces it, and the tip
        // path simply stops.
        evt.setCancel(true);
        IDataModel model = view.getModel();
        DynamicObject accountingOrg = (DynamicObject) model.getValue("accountingorg");
        DynamicObject bizType = (DynamicObject) model.getValue("biztype");
        String requestBillType = (String) model.getValue("requestbilltype");
        boolean reimPayBill = StringUtils.equals(RequestBillTypeEnum.REIMPAYBILL.getValue(), requestBillType);
        // 报账付款单按业务类型关联，其他请款单按核算组织关联计提单
        if (accountingOrg == null || (reimPayBill && bizType == null)) {
            view.showTipNotification(ResManager.loadKDString("请先选择核算组织和报账业务类型。",
                    "GLReimPaybillHelper_0", "fi-fr-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ASSOAPPLY_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject creator = (DynamicObject) model.getValue("creator");
        // A bill without a creator uses the current user, so the picker always gets a creator id.
        Object creatorId = creator == null ? RequestContext.get().getCurrUserId() : creator.getPkValue();
        showParameter.setCustomParam("creator", String.valueOf(creatorId));
        showParameter.setCustomParam("accountingorg", String.valueOf(accountingOrg.getPkValue()));
        // The picker receives a copy of the passed statuses D, G, H and I, so it lists only bills
        // past approval.
        showParameter.setCustomParam("billstatuslist", new ArrayList<>(PASSED_STATUS));
        showParameter.setCustomParam("requestbilltype", requestBillType);
        // 已关联的单据不再列出
        List<String> billnoList = new ArrayList<>(8);
        for (DynamicObject row : model.getEntryEntity(ASSOAPPLY_ENTRY)) {
            billnoList.add(row.getString("assoreimbillnum"));
        }
        showParameter.setCustomParam("billnolist", billnoList);
        if (reimPayBill) {
            Map<String, List<String>> relBillType = new HashMap<>(2);
            relBillType.put(bizType.getString("number"),
                    BusinessItemServiceHelper.getParamValue(ParamValueEnum.KD_0002.getCode(), bizType.getPkValue()));
            showParameter.setCustomParam("relbilltype", relBillType);
        }
        // The picker's result comes back to the plugin under the callback key "assoapply_add".
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "assoapply_add"));
        view.showForm(showParameter);
    }

    /**
     * 保存、提交前校验：核定金额合计（本位币）整数部分不能超过13位
     */
    public static void checkStdAmountPrecision(BeforeItemClickEvent evt, IFormView view) {
        BigDecimal amountLoc = (BigDecimal) view.getModel().getValue("totalamountloc");
        // precision minus scale is the count of integer digits. For example, 12345678901234.56 has
        // precision 16 and scale 2, which gives 14 > 13, so the save or submit is cancelled.
        if (amountLoc != null && amountLoc.precision() - amountLoc.scale() > 13) {
            view.showTipNotification(ResManager.loadKDString("核定金额合计（本位币）大小超出限制。",
                    "GLReimPaybillHelper_1", "fi-fr-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * 反审核前：已生成凭证的单据不能反审核；否则先取消本次操作，弹出反审核原因界面，录入后在回调中再次反审核
     */
    public static void beforeDoUnaudit(BeforeDoOperationEventArgs args, IFormPlugin plugin, IFormView view) {
        FormOperate operate = (FormOperate) args.getSource();
        // 录入原因后的再次调用
        if ("true".equals(operate.getOption().getVariableValue("opKey", "false"))) {
            return;
        }
        // The operation is cancelled before any check, so every path below, including the reason
        // dialog, leaves this first attempt stopped.
        args.setCancel(true);
        QFilter filter = new QFilter("sourcebillid", "=", view.getModel().getPKValue());
        // An ai_daptracker row pointing at this bill means a voucher was produced from it, and
        // that blocks unaudit outright.
        if (QueryServiceHelper.exists("ai_daptracker", filter.toArray())) {
            view.showTipNotification(ResManager.loadKDString("该单据已生成凭证，不允许反审核。如确定要反审核，请先删除关联的凭证。",
                    "GLReimPaybillHelper_2", "fi-fr-formplugin", new Object[0]));
            return;
        }
        // 被总账收款申请单核销引用时不允许反审核
        String sql = "select fbillno from t_fr_glrrecbill where fid in (select fid from t_fr_glrreccaventry where fsourcebillno = (?))";
        List<String> recBillNos = new ArrayList<>();
        // The lookup is keyed by the bill number, not the id. try-with-resources closes the
        // DataSet even if reading a row throws.
        try (DataSet ds = DB.queryDataSet(GLReimPaybillHelper.class + ".beforeDoUnaudit()", DBRoute.of("fi"), sql,
                new Object[]{view.getModel().getValue("billno")})) {
            for (Row row : ds) {
                recBillNos.add(row.getString("fbillno"));
            }
        }
        if (!recBillNos.isEmpty()) {
            // All referencing receipt bills appear in one message, for example "[R001, R002]".
            view.showTipNotification(String.format(ResManager.loadKDString("当前单据已被总账收款申请单”%1$s”核销引用，不允许反审核，请先取消核销引用。",
                    "GLReimPaybillHelper_6", "fi-fr-formplugin", new Object[0]), Arrays.toString(recBillNos.toArray())));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(UNAUDITMSG);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The reason form's close callback uses the form id as its key, and the returned data is
        // expected to reach setUnauditMsg.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, UNAUDITMSG));
        view.showForm(showParameter);
    }

    /**
     * 反审核原因返回：“原因|用户|时间”放入操作参数再次反审核，由反审核操作写入单据
     */
    public static void setUnauditMsg(IFormView view, Object returnData) {
        // returnData must be a map with a "msg" entry. A missing entry concatenates as the text
        // "null".
        String msg = (String) ((Map<?, ?>) returnData).get("msg");
        // The result reads "reason|user name|time", with the time formatted as yyyy-MM-dd HH:mm.
        // "|" is the separator between parts.
        String unauditMsg = msg + UNAUDITMSG_SPLIT + RequestContext.get().getUserName() + UNAUDITMSG_SPLIT
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        OperateOption option = OperateOption.create();
        // The key is the bill number plus "msg". For example, bill FK001 uses "FK001msg", so the
        // unaudit operation can find the reason of each bill.
        option.setVariableValue(view.getModel().getValue("billno") + "msg", unauditMsg);
        // This flag is what lets beforeDoUnaudit pass the re-invoked operation through.
        option.setVariableValue("opKey", "true");
        view.invokeOperation("unaudit", option);
    }

    /**
     * 冲销计提前：单据须审核通过且关联了计提单；应用标识传给操作
     */
    public static void beforeDoReversalProvision(BeforeDoOperationEventArgs args, IFormView view) {
        IDataModel model = view.getModel();
        // Status must be one of D, G, H or I. A draft or in-review bill stops here.
        if (!PASSED_STATUS.contains((String) model.getValue("billstatus"))) {
            view.showTipNotification(ResManager.loadKDString("单据审核通过后才能冲销计提。",
                    "GLReimPaybillHelper_3", "fi-fr-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // With no linked request bill there is nothing to reverse, so an empty entry cancels the
        // operation.
        if (model.getEntryRowCount(ASSOAPPLY_ENTRY) == 0) {
            view.showTipNotification(ResManager.loadKDString("单据没有关联计提单，不能冲销计提。",
                    "GLReimPaybillHelper_4", "fi-fr-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        // The app id of the opening form travels with the operation as "currbizappid".
        operate.getOption().setVariableValue("currbizappid", view.getFormShowParameter().getAppId());
    }

    /**
     * 冲销计提后：显示操作结果，成功时刷新
     */
    public static void afterReversalProvision(AfterDoOperationEventArgs args, IFormView view, int billCount) {
        OperationResult result = args.getOperationResult();
        // Without a result there is nothing to show or refresh.
        if (result == null) {
            return;
        }
        // The caller's count replaces the one in the result before it is shown.
        result.setBillCount(billCount);
        view.showOperationResult(result);
        if (result.isSuccess()) {
            // Refreshing only on success keeps a failed run's screen as it was.
            view.invokeOperation("refresh");
        }
    }

    /**
     * 关联申请单选择返回：未关联过的单据加入关联申请单分录
     */
    public static void selectedAssoBill(IFormView view, Object returnData) {
        IDataModel model = view.getModel();
        // Seeded with the entry's current bill numbers, so both existing rows and repeats within
        // the selection are skipped.
        List<String> billnos = new ArrayList<>(8);
        for (DynamicObject row : model.getEntryEntity(ASSOAPPLY_ENTRY)) {
            billnos.add(row.getString("assoreimbillnum"));
        }
        for (Object selected : (List<?>) returnData) {
            Map<?, ?> bill = (Map<?, ?>) selected;
            // A selection without "billno" turns into the text "null" and is deduplicated under
            // that value.
            String billno = String.valueOf(bill.get("billno"));
            if (billnos.contains(billno)) {
                continue;
            }
            billnos.add(billno);
            // Each new row copies the picker's map keys: formid, billid, billno, biztypeid,
            // applydate, currencyfield, totalamount and description.
            int row = model.createNewEntryRow(ASSOAPPLY_ENTRY);
            model.setValue("assobilltype", bill.get("formid"), row);
            model.setValue("assobillid", bill.get("billid"), row);
            model.setValue("assoreimbillnum", billno, row);
            model.setValue("assobiztype", bill.get("biztypeid"), row);
            model.setValue("assoapplydate", bill.get("applydate"), row);
            model.setValue("assocurrency", bill.get("currencyfield"), row);
            model.setValue("assoamount", bill.get("totalamount"), row);
            model.setValue("assodescription", bill.get("description"), row);
        }
    }

    /**
     * 付款计划收据领用单据号超链接：打开该收款信息变更单
     */
    public static void receiptBillnoClick(IFormView view, int row) {
        // An empty cell in mutilreceiptbillno means there is no link to follow, so nothing
        // happens.
        String billno = (String) view.getModel().getValue("mutilreceiptbillno", row);
        if (StringUtils.isEmpty(billno)) {
            return;
        }
        // The bill number is resolved to an id because showBill opens by primary key.
        DynamicObject bill = QueryServiceHelper.queryOne("fr_receipt_changebill", "id",
                new QFilter("billno", "=", billno).toArray());
        if (bill == null) {
            view.showTipNotification(String.format(ResManager.loadKDString("单据%s不存在。",
                    "GLReimPaybillHelper_5", "fi-fr-formplugin", new Object[0]), billno));
            return;
        }
        showBill(view, "fr_receipt_changebill", bill.get("id"));
    }

    /**
     * 关联申请单单据号超链接：打开关联的单据
     */
    public static void assoReimBillNumClick(IFormView view, int row) {
        IDataModel model = view.getModel();
        // The stored form id decides which entity opens, so rows from different request-bill types
        // each open their own form. A row without a type does nothing.
        String formId = (String) model.getValue("assobilltype", row);
        if (StringUtils.isNotEmpty(formId)) {
            showBill(view, formId, model.getValue("assobillid", row));
        }
    }

    /**
     * 新页签查看单据
     */
    private static void showBill(IFormView view, String formId, Object pkId) {
        // The bill opens read-only (VIEW) in a new main tab.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }
}
