/*
 * Checks and completes an fr_glreim_recbill built from fr_glreim_paybill sources.
 * afterGetSourceData queries the status and accounting org of each selected source bill and asks
 * GLReimPayBillCommonHelper.pushRec whether a receipt may be generated; the first refusal stops
 * the whole push. afterFieldMapping then works on each target bill. It clears a business type or
 * tally-entry expense types that the bill type does not allow, and groups tally entries by their
 * substitute. For each substitute it adds one settlement row with the summed amounts. It also
 * fills the receipter and its default account from the accounting org or from the org that org is
 * delegated to.
 */
package kd.fi.fr.formplugin.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.enums.PayerTypeEnum;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;
import kd.fi.fr.listener.BeforeBusItemF7SelectListener;
import kd.fi.fr.listener.BeforeExpItemF7SelectListener;
import kd.fi.fr.utils.AccountInfo;
import kd.fi.fr.utils.ReimbursePayerAcctUtils;

public class GLReimPayBillPushRecBotpPlugin extends AbstractConvertPlugIn {

    private static final Log log = LogFactory.getLog(GLReimPayBillPushRecBotpPlugin.class);

    @Override
    public void afterGetSourceData(final AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);

        List<DynamicObject> sourceRows = e.getSourceRows();
        // Ids go into a set so that a bill appearing in several source rows is queried and checked
        // only once.
        Set<Long> idSet = new HashSet<>(sourceRows.size());
        for(DynamicObject dynamicObject : sourceRows){
            idSet.add(dynamicObject.getLong("id"));
        }
        if(!idSet.isEmpty()){
            QFilter filter = new QFilter("id", QCP.in, idSet);
            // accountingorg.id is aliased to accountingorg, which is why the loop below reads it
            // under that shorter key.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fr_glreim_paybill", "id, billstatus, accountingorg.id accountingorg", new QFilter[]{filter});
            for(DynamicObject dynamicObject : dynamicObjects){
                // A status that is neither the pass status nor the paid status leaves the key
                // empty, and pushRec then decides with an empty operation key.
                String opKey = "";
                String billStatus = dynamicObject.getString("billstatus");
                if(StringUtils.equals(billStatus, BillStatusEnum.PASS_STATUS.getType())){
                    opKey = "audit";
                }
                if(StringUtils.equals(billStatus, BillStatusEnum.PAYED_STATUS.getType())){
                    opKey = "pay";
                }
                long accountOrgId = dynamicObject.getLong("accountingorg");
                // A single refused bill throws, so the push fails for every selected bill, not
                // just for that one.
                boolean pushRec = GLReimPayBillCommonHelper.pushRec(dynamicObject.getLong("id"), accountOrgId, opKey);
                if(!pushRec){
                    throw new KDBizException(ResManager.loadKDString("未启用或未满足“同组织薪酬代垫付款协同生成收款”参数生效条件，请到“基础服务云＞公共设置＞系统参数＞财务报账＞总账付款申请单”中检查参数设置。", "GLReimPayBillPushRecBotpPlugin_1", "fi-fr-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void afterFieldMapping(final AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        // 目标单数据包实体
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // 目标主实体
        ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey("fr_glreim_recbill");
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection tallyentrys = dataEntity.getDynamicObjectCollection("tallyentry");

            // 获取单据类型关联的业务类型集合
            BeforeBusItemF7SelectListener busItemF7Select = new BeforeBusItemF7SelectListener(null, dataEntity.getDataEntityType().getName(), "accountingorg", "userdept");
            Set<Long> relatedBusItemsByBillType = busItemF7Select.getRelatedBusItemsByBillType();
            DynamicObject bizType = dataEntity.getDynamicObject("biztype");
            Set<Long> expItemsByBusItem = new HashSet<>(16);
            Set<Long> expItemsByBillType = new HashSet<>(16);
            if(bizType != null) {
                // A business type outside the bill type's allowed set is cleared, which leaves
                // both expense-type sets empty.
                if(!relatedBusItemsByBillType.contains(bizType.getLong("id"))){
                    // 业务类型清空
                    dataEntity.set("biztype", null);
                }else{
                    BeforeExpItemF7SelectListener expItemF7Select = new BeforeExpItemF7SelectListener(null, dataEntity.getDataEntityType().getName(), "accountingorg", "userdept", "biztype");
                    // 获取业务类型关联的费用类型集合
                    expItemsByBusItem = expItemF7Select.getRelatedExpItemsByBusItem(bizType.getLong("id"));
                    // 获取单据类型关联的费用类型集合
                    expItemsByBillType = expItemF7Select.getRelatedExpItemsByBillType();
                }
            }

            // Groups tally entries by substitute id; entries with no substitute join no group and
            // produce no settlement row.
            Map<Long, List<DynamicObject>> map = new HashMap<>(tallyentrys.size());
            for (DynamicObject tallyEntry : tallyentrys)
            {
                DynamicObject substitute = tallyEntry.getDynamicObject("substitute");
                if(substitute != null) {
                    List<DynamicObject> dynamicObjectList = map.get(substitute.getLong("id"));
                    if (dynamicObjectList != null) {
                        dynamicObjectList.add(tallyEntry);
                    } else {
                        dynamicObjectList = new ArrayList<>(10);
                        dynamicObjectList.add(tallyEntry);
                        map.put(substitute.getLong("id"), dynamicObjectList);
                    }
                }
                DynamicObject biztypedetail = tallyEntry.getDynamicObject("tbiztypedetail");
                // An expense type is cleared when its id is missing from either the business-type
                // set or the bill-type set. With no business type both sets are empty, so every
                // non-null expense type on the entries is cleared.
                boolean hasBiz = biztypedetail != null && (!expItemsByBusItem.contains(biztypedetail.getLong("id")) || !expItemsByBillType.contains(biztypedetail.getLong("id")));
                            if(hasBiz){
                                // 费用类型清空
                                tallyEntry.set("tbiztypedetail", null);
                            }       
            }
            // Settlement rows and receipter details are filled only when at least one tally entry
            // has a substitute.
            if(!map.isEmpty()){
                DynamicObjectCollection settleentrys = dataEntity.getDynamicObjectCollection("settleentry");
                BigDecimal exchangerate = dataEntity.getBigDecimal("exchangerate");
                Set<Map.Entry<Long, List<DynamicObject>>> entries = map.entrySet();
                for(Map.Entry<Long, List<DynamicObject>> entry : entries){
                    // Each substitute gets exactly one new settlement row, appended after any rows
                    // the field mapping already produced.
                    DynamicObject dynamicObject = settleentrys.addNew();
                    List<DynamicObject> tallys = entry.getValue();
                    for(DynamicObject tally : tallys){
                        // These three fields are rewritten for every tally in the group, but all
                        // tallies in a group share the same substitute, so the values stay the
                        // same.
                        dynamicObject.set("payername", tally.getDynamicObject("substitute").get("name"));
                        dynamicObject.set("customer", tally.getDynamicObject("substitute"));
                        dynamicObject.set("payertype", "bd_customer");
                        // The amount accumulates only when both values are non-null; a null
                        // recamount on the new row means nothing is added for that row.
                        if(dynamicObject.getBigDecimal("recamount") != null && tally.getBigDecimal("tallyamount") != null) {
                            dynamicObject.set("recamount", dynamicObject.getBigDecimal("recamount").add(tally.getBigDecimal("tallyamount")));
                        }
                        if(dynamicObject.getBigDecimal("recamount") != null && exchangerate != null) {
                            // The local amount is recomputed after each addition, so it ends as
                            // the group total times the rate. For example, tallies of 100 and 50
                            // at rate 7 give recamount 150 and standardrecamount 1050 when the row
                            // starts at 0.
                            dynamicObject.set("standardrecamount", dynamicObject.getBigDecimal("recamount").multiply(exchangerate));
                        }
                    }
                }
                // 填充收款人信息
                DynamicObject accountingorg = dataEntity.getDynamicObject("accountingorg");
                if(accountingorg != null){
                    Long orgId = accountingorg.getLong("id");
                    // 0 marks that no receipter was found, which skips the account lookup below.
                    Long receipterId = 0L;
                    // 判断会计组织是否具有资金职能
                    boolean isBankRole = OrgUnitServiceHelper.checkOrgFunction(orgId, OrgViewTypeEnum.IS_BANKROLL.getViewType());
                    if(isBankRole){
                        receipterId = accountingorg.getLong("id");
                        dataEntity.set("receipter", accountingorg);
                    } else {
                        // 否则查询委托的组织
                        Long entrustOrgId = OrgUnitServiceHelper.getToOrg("10", "08", orgId, false);
                        if(entrustOrgId != null){
                            receipterId = entrustOrgId;
                            // Only the id is set here, unlike the branch above, which sets the
                            // whole org object.
                            dataEntity.set("receipter_id", entrustOrgId);
                        }
                    }
                    // 填充收款人账号
                    if(receipterId != 0L){
                        // The default account is looked up for the receipter under the CASORG
                        // payer type.
                        AccountInfo accountInfo = ReimbursePayerAcctUtils.getPayeeDefaultInfo(PayerTypeEnum.CASORG.getType(), receipterId);
                        if(accountInfo != null){
                            String payerAccount = accountInfo.getAccount();
                            // getBeBank is cast to Long and stored as the bank id; the account
                            // number and the account record id are stored with it.
                            Long bankId = (Long) accountInfo.getBeBank();
                            dataEntity.set("receipteraccount", payerAccount);
                            dataEntity.set("receipterfinbank_id", bankId);
                            dataEntity.set("receipteraccountid", accountInfo.getId());
                        }
                    }
                }
            }
        }
    }
}
