/*
 * Validates and trims source rows for pushing fr_glreim_paybill bills into fr_receipt_changebill.
 * afterGetSourceData splits the rows into single-payee and multi-payee bills, runs
 * GLReimPayBillUtils validation on each group and throws all collected messages at once. It then
 * drops rows whose payment plan is not eligible and throws if no rows remain. afterFieldMapping
 * later collapses the non-multi-payee change details of each target bill to one line per source
 * bill number.
 */
package kd.fi.fr.formplugin.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.utils.GLReimPayBillUtils;

public class GLReimPayBillPushReceiptFormplugin extends AbstractConvertPlugIn {

    private static final Log log = LogFactory.getLog(GLReimPayBillPushReceiptFormplugin.class);

    public GLReimPayBillPushReceiptFormplugin(){
        super();
    }
    
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e){
        // Values other than id are read by the property names in this map, so ismultipayee and
        // paymentplan.id must be present in it; otherwise getName is called on null and throws.
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        List<DynamicObject> sourceRows = e.getSourceRows();
        if(sourceRows != null && sourceRows.size() > 0) {
            Set<Long> singlePayeeBillIds = new HashSet<>(16);
            Set<Long> mulPayeeBillIds = new HashSet<>(16);
            Set<Long> mulPayeeBillPlanIds = new HashSet<>(16);
            // 先根据是否多收款人进行分组
            for(DynamicObject dyn : sourceRows) {
                // 是否多收款人
                boolean ismultipayee = dyn.getBoolean(fldProperties.get("ismultipayee").getName());
                if (ismultipayee) {
                    mulPayeeBillIds.add(dyn.getLong("id"));
                    // Each multi-payee row adds its payment plan id, so a bill with several plans
                    // adds several plan ids while its bill id is stored once.
                    mulPayeeBillPlanIds
                            .add(dyn.getLong(fldProperties.get("paymentplan.id").getName()));
                    continue;
                }
                singlePayeeBillIds.add(dyn.getLong("id"));
            }
            
            // 单收款人校验
            List<String> singlePayeeErrorMsgs = new ArrayList<>(10);
            // Both validations run before anything is thrown, so the user sees every problem in
            // one message.
            Map<String, Object> singlePayeeMap = GLReimPayBillUtils.validateSinglePayee(singlePayeeBillIds);
            if(singlePayeeMap != null && singlePayeeMap.get("errormsgs") != null) {
                // Only the errormsgs entry of the returned map is used; a null map or a missing
                // entry counts as no errors.
                singlePayeeErrorMsgs = (List<String>) singlePayeeMap.get("errormsgs");
            }
            // 多收款人校验
            List<String> mulPayeeErrorMsgs = new ArrayList<>(10);
            Map<String, Object> mulPayeeMap = GLReimPayBillUtils.validateMulPayee(mulPayeeBillIds, mulPayeeBillPlanIds);
            if(mulPayeeMap != null && mulPayeeMap.get("errormsgs") != null) {
                mulPayeeErrorMsgs = (List<String>) mulPayeeMap.get("errormsgs");
            }
            // 错误内容拼装
            if(!singlePayeeErrorMsgs.isEmpty() || !mulPayeeErrorMsgs.isEmpty()) {
                // Each message is followed by a newline, with the single-payee messages first.
                StringBuilder errorBuild = new StringBuilder();
                for(String error : singlePayeeErrorMsgs) {
                    errorBuild.append(error).append('\n');
                }
                for(String error : mulPayeeErrorMsgs) {
                    errorBuild.append(error).append('\n');
                }
                if(errorBuild.length() > 0) {
                    throw new KDBizException(errorBuild.toString());
                }
            }
            // 移除多收款人中不可下推的付款计划
            removeMulPayees(mulPayeeBillIds, mulPayeeBillPlanIds, sourceRows, fldProperties);
            
            // 移除后，检查已选单据是否还有可用分录
            if(sourceRows.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("已选单据无可下推收款信息变更单的分录行，请重新选择。", "GLReimPayBillPushReceiptFormplugin_8", "fi-fr-formplugin", new Object[0]));
            }
        }
    }

    private void removeMulPayees(Set<Long> mulPayeeBillIds, Set<Long> mulPayeeBillPlanIds,
            List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties) {

        // 查询多收款人单据的付款计划
        QFilter mulIdFilter = new QFilter("id", QCP.in, mulPayeeBillIds);
        // The query returns one row per plan, and both filters apply, so only the selected plans
        // of the selected bills come back.
        QFilter mulPlanIdFilter = new QFilter("paymentplan.id", QCP.in, mulPayeeBillPlanIds);
        DynamicObjectCollection mulFrGlreimPaybills =
                QueryServiceHelper.query("fr_glreim_paybill",
                        "id, billno, billstatus, paymentplan.id, paymentplan.unlockamt, paymentplan.lockedamt, paymentplan.planbillstatus, paymentplan.mutilreceiptstatus",
                        new QFilter[] {mulIdFilter, mulPlanIdFilter});

        // 需要移除的报账单付款计划ID
        Set<Long> removePlanIds = new HashSet<>(16);
        // The checks run in order and the first failure marks the plan; plans not returned by the
        // query are never marked.
        for (DynamicObject dyn : mulFrGlreimPaybills) {
            Long planId = dyn.getLong("paymentplan.id");
            // 付款计划状态
            String planbillstatus = dyn.getString("paymentplan.planbillstatus");
            // 是否已全部确认收款
            String mutilreceiptstatus = dyn.getString("paymentplan.mutilreceiptstatus");
            // 本次锁定金额
            BigDecimal lockedamt = dyn.getBigDecimal("paymentplan.lockedamt");
            // 可锁定金额
            BigDecimal unlockamt = dyn.getBigDecimal("paymentplan.unlockamt");
            // 单据状态
            String billstatus = dyn.getString("billstatus");

            if ((!"D".equals(billstatus))
                    && (!"H".equals(billstatus))
                    && (!"I".equals(billstatus))
                    && (!"G".equals(billstatus))) {
                removePlanIds.add(planId);
                continue;
            }

            // 付款计划状态不符合的需要移除
            if ((!"H".equals(planbillstatus))
                    && (!"J".equals(planbillstatus))) {
                removePlanIds.add(planId);
                continue;
            }
            if (("1").equals(mutilreceiptstatus)) {
                
                removePlanIds.add(planId);
                continue;
            }
            // 仍有可锁定金额且未被锁定的保留
            if ((unlockamt.compareTo(BigDecimal.ZERO) != 0)
                    && (lockedamt.compareTo(BigDecimal.ZERO) == 0)) {
                continue;
            }
            
            removePlanIds.add(planId);
        }
        
        // 移除
        for (int i = sourceRows.size() - 1; i >= 0; i--) {
            DynamicObject dyn = sourceRows.get(i);
            if (removePlanIds.contains(dyn.getLong(fldProperties.get("paymentplan.id").getName()))) {
                sourceRows.remove(i);
            }
        }
    }
    
    /**
     * 目标单据数据填充后处理。
     * @param e 
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        // 目标单数据包实体
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // 目标主实体
        ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey("fr_receipt_changebill");
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("changedetail");
            // The set is per target bill, so the same source bill number can still appear once in
            // each of several change bills.
            Set<String> sourceBillnos = new HashSet<>();
            // 非多收款人分录按源单编号合并，保留一行并将源单分录ID置为0
            for (int i = entryentity.size() - 1; i >= 0; i--) {
                DynamicObject entry = entryentity.get(i);
                // Multi-payee entries are never merged and keep their source entry ids.
                if (!entry.getBoolean("eismultipayee")) {
                    // The loop runs from the end, so the last entry for each source bill number is
                    // kept with its source entry id set to 0, and earlier duplicates are removed.
                    // For example, entries A, A, B become A, B, and the kept A is the one that was
                    // second.
                    if (sourceBillnos.add(entry.getString("esourcebillno"))) {
                        entry.set("esourcebillentryid", 0);
                    } else {
                        // 合并移除多余分录
                        entryentity.remove(i);
                    }
                }
            }
        }
    }
}
