package kd.fi.fr.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.fr.utils.AsstactTypeUtil;
import org.jetbrains.annotations.NotNull;

public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {

    private static final Log log = LogFactory.getLog(ManualTallyFormPlugin.class);
    /**
     * 校验对应的科目id是否有效，返回有效的id
     */
    private List<Long> checkAcctID(Long accountTableId, @NotNull List<Long> ids, Long orgId, Date periodEndDate) {
        QFilter q1 = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter q2 = new QFilter("enable", "=", "1");
        QFilter q3 = new QFilter("id", "in", ids);
        QFilter q4 = new QFilter("startdate", "<=", periodEndDate);
        q4.and(new QFilter("enddate", ">=", periodEndDate));
        QFilter[] qFilters = {new QFilter("accounttable", "=", accountTableId), q1, q2, q3, new QFilter("isleaf", "=", "1"), q4};

        List<Long> acct = new ArrayList<>(ids.size());
        try(DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData",
                "bd_accountview", "id", qFilters, null)) {
            for (Row row : ds) {
                acct.add(row.getLong("id"));
            }
        }
        return acct;
    }

    private List<Long> checkMaincfitemID(@NotNull List<Long> ids, Long orgId) {
        QFilter q1 = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        QFilter q2 = new QFilter("enable", "=", "1");
        QFilter q3 = new QFilter("id", "in", ids);
        // Keeps only enabled leaf cash flow items visible to the org that are not marked isprefit
        // and whose direction is not "b".
        QFilter q4 = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", Boolean.FALSE)).and(new QFilter("direction", "!=", "b"));
        QFilter[] qFilters = {q1, q2, q3, q4};
        List<Long> acct = new ArrayList<>(ids.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData", "gl_cashflowitem", "id", qFilters, null)) {
            for (Row row : ds) {
                acct.add(row.getLong("id"));
            }
        }
        return acct;
    }

    /**
     * 将当前的核算维度数据序列化为Base64字符串缓存
     */
    private void cacheAsstactentry() {
        IDataModel dataModel = this.getModel();
        IPageCache cache = this.getPageCache();
        String asstactentryJson = cache.get("asstactentry");
        Map<Integer, DynamicObjectCollection> asstactentryMap = new HashMap<>(16);
        // The snapshot is taken only once. While the cache already holds a value, later edits are
        // not re-captured, so the first state wins.
        if (StringUtils.isBlank(asstactentryJson)) {
            DynamicObjectCollection entrys = (DynamicObjectCollection)dataModel.getEntryEntity("tallyentryentity");
            if(null != entrys && entrys.size() > 0){
                for(int i = 0; i < entrys.size(); i++){
                    DynamicObject object = (DynamicObject) entrys.get(i);
                    DynamicObjectCollection asstactentry = object.getDynamicObjectCollection("asstactentry");
                    if(null != asstactentry && asstactentry.size() > 0){
                        // The key is the row's index in tallyentryentity, so restoring depends on
                        // rows keeping their positions.
                        asstactentryMap.put(i, asstactentry);
                    }
                }
            }
            // Nothing is cached when no row has dimensions, so a later call will try to take the
            // snapshot again.
            if (!asstactentryMap.isEmpty()) {
                asstactentryJson = SerializationUtils.serializeToBase64(asstactentryMap);
                cache.put("asstactentry", asstactentryJson);
            }
        }
    }

    /**
     * 重填核算维度分组
     */
    private void fillAssgrp() {
        IPageCache cache = this.getPageCache();
        IDataModel dataModel = this.getModel();
        Object asstactentry = cache.get("asstactentry");
        Map<Integer, DynamicObjectCollection> asstactentryMap = null;
        if (null != asstactentry) {
            asstactentryMap = (Map<Integer, DynamicObjectCollection>) SerializationUtils.deSerializeFromBase64(String.valueOf(asstactentry));
        }
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) dataModel.getEntryEntity("tallyentryentity");
        if (null == entryEntity) {
            return;
        }
        if (null == asstactentryMap) {
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = (DynamicObject)entryEntity.get(i);
            DynamicObjectCollection newAssgrps = entry.getDynamicObjectCollection("asstactentry");
            // Old values are matched by row index and then by fieldname_id. A row with no snapshot
            // keeps its values and its description is not refreshed.
            DynamicObjectCollection oldAssgrps = asstactentryMap.get(i);
            if (null == newAssgrps || null == oldAssgrps) {
                continue;
            }
            for (int j = 0; j < newAssgrps.size(); j++) {
                DynamicObject newAssgrp = (DynamicObject)newAssgrps.get(j);
                if(null == newAssgrp){
                    String billno = (String)dataModel.getValue("billno");
                    log.info("单据号：" + billno + " assgrps is null");
                    // A null sub-row stops the remaining sub-rows of this row only. The
                    // description below is still rebuilt.
                    break;
                }
                Long filednameId = newAssgrp.getLong("fieldname_id");
                //找到对应核算维度的旧值，赋值到新值
                for (DynamicObject assgrp : oldAssgrps) {
                    if (!assgrp.get("fieldname_id").equals(filednameId)) {
                        continue;
                    }
                    //编码
                    Object number = assgrp.get("number");
                    // setValue with (j, i) writes sub-entry row j under tally row i.
                    dataModel.setValue("number", number, j, i);
                    //核算维度值id
                    Object value = assgrp.get("value_id");
                    dataModel.setValue("value_id", value, j, i);
                    //辅助文本
                    Object txtval = assgrp.get("txtval");
                    dataModel.setValue("txtval", txtval, j, i);
                    break;
                }
            }
            //更新核算维度描述
            String desc = AsstactTypeUtil.getDesc(newAssgrps);
            dataModel.setValue("assgrpdesc", desc, i);
        }
    }

    /**
     * 主表现金流项目改变动作处理
     * @param rowIndex  行号
     */
    private void onMaincfitemChanged(int rowIndex, Map<String, CashFlowItemVO> cashFlowCashMap, List<String> errorRows) {
        DynamicObject oldMaincfitem = (DynamicObject)this.getModel().getValue("maincfitem", rowIndex);
        // Set when the item's id differed from the standard item with the same number and the
        // field was replaced. Only then are the cash flow dimensions rebuilt.
        boolean sfbh = false;
        if (oldMaincfitem != null) {
            //记录原有的主表核算维度
            DynamicObjectCollection tallyEntry = this.getModel().getEntryEntity("tallyentryentity");
            DynamicObjectCollection dynamicObjectCollection = ((DynamicObject)tallyEntry.get(rowIndex)).getDynamicObjectCollection("mainasstactentry");
            // Old main dimension rows keyed by dimension id. This is built before the sub-entry is
            // cleared below so the old values can be copied into the new rows.
            Map<Long, DynamicObject> map = new HashMap<>(16);
            if (!dynamicObjectCollection.isEmpty()) {
                for(DynamicObject mainAsstSubRow : dynamicObjectCollection){
                    DynamicObject mainfieldname = mainAsstSubRow.getDynamicObject("mainfieldname");
                    if (mainfieldname == null) {
                        String msg = ResManager.loadKDString("原有主表核算维度值为空。", "ManualTallyFormPlugin_57", "fi-fr-formplugin", new Object[0]);
                        log.error(msg);
                        continue;
                    }
                    map.put(mainfieldname.getLong("id"),mainAsstSubRow);
                }
            }

            String oldMaincfitemNumber = oldMaincfitem.getString("number");
            Long copyMaincfitemId = oldMaincfitem.getLong("id");
            //按编码取对应的现金流量项目，id不一致时纠正
            if (cashFlowCashMap.get(oldMaincfitemNumber) != null){
                CashFlowItemVO cashFlowItemVO = cashFlowCashMap.get(oldMaincfitemNumber);
                Long id = cashFlowItemVO.getId();
                if (copyMaincfitemId.longValue() != id.longValue()){
                    sfbh = true;
                    //更新为标准编码数据
                    Map<Object, DynamicObject> gl_cashflowitem = BusinessDataServiceHelper.loadFromCache(new Object[]{id}, "gl_cashflowitem");
                    DynamicObject dynamicObject = gl_cashflowitem.get(id);
                    if (dynamicObject != null){
                        this.getModel().setValue("maincfitem",dynamicObject,rowIndex);
                    }else {
                        log.error(String.format("can not find gl_cashflowitem by id(%s)",id));
                    }
                }
            }

            // 不是叶子节点不能录入
            DynamicObject newMaincfitem = (DynamicObject)this.getModel().getValue("maincfitem", rowIndex);
            // The leaf check uses the value after correction. The reported row number is 1-based,
            // e.g. rowIndex 0 is reported as "1".
            if (newMaincfitem != null && !newMaincfitem.getBoolean("isleaf")) {
                errorRows.add(String.valueOf(rowIndex + 1));
                this.clearCashFlowData(rowIndex);
                return;
            }

            // 现金流量项目有变化才执行【现金流量核算维度】初始化
            if (sfbh && newMaincfitem != null) {
                //清空原核算维度信息
                this.getModel().setValue("maincfassgrp", null, rowIndex);
                this.getModel().getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
                //复制核算维度值
                this.maincfAssgrpInitAction(newMaincfitem, rowIndex,map);
            }

        }
    }

    /**
     * 现金流量核算维度初始化处理
     * @param propValue  主表现金流量项目字段值
     * @param rowIndex  行号
     * @param cacheMap  缓存核算维度信息Map
     */
    private void maincfAssgrpInitAction(Object propValue, int rowIndex, Map<Long, DynamicObject> cacheMap) {
        IDataModel model = this.getModel();
        DynamicObject row = (DynamicObject)model.getEntryRowEntity("tallyentryentity", rowIndex);
        if (row == null) {
            return;
        }
        //获取分录行核算维度 <核算维度id, 核算维度行>
        DynamicObjectCollection asstSubEntry = row.getDynamicObjectCollection("asstactentry");
        // Collectors.toMap throws IllegalStateException if two dimension rows share the same
        // fieldname id. Rows without a fieldname are left out.
        Map<Long, DynamicObject> asstSubEntryMap = asstSubEntry.stream().filter(asstRow -> asstRow.getDynamicObject("fieldname") != null).collect(Collectors.toMap(asstRow -> asstRow.getDynamicObject("fieldname").getLong("id"), (asstRow -> asstRow)));

        //获取分录行主表核算维度
        DynamicObjectCollection mainAsstSubEntry = row.getDynamicObjectCollection("mainasstactentry");
        if (mainAsstSubEntry == null || propValue == null) {
            return;
        }
        // With no main dimension rows, one row is created per dimension type of the cash flow
        // item. Values come from the cached old row first, and then from the account dimension
        // with the same id.
        if (mainAsstSubEntry.isEmpty()) {
            //主表核算维度数据为空，登记主表核算维度数据
            DynamicObjectCollection mainAssgrpTypes = this.getAssgrpTypeIdsFromMainCfItem(((DynamicObject)propValue).getLong("id"));
            //从科目核算、主表现金流量项目的核算维度分录取默认值
            for(DynamicObject mainAsst : mainAssgrpTypes){
                DynamicObject newRow = mainAsstSubEntry.addNew();
                newRow.set("mainfieldname", mainAsst.getDynamicObject("asstypeid"));
                newRow.set("mainisrequire", mainAsst.getBoolean("isrequire"));
                Long asstypeId = mainAsst.getLong("asstypeid_id");
                //优先取旧主表核算维度默认值
                DynamicObject dynamicObject = cacheMap.get(asstypeId);
                if(dynamicObject != null){
                    newRow.set("maintxtval",dynamicObject.getString("maintxtval"));
                    newRow.set("mainvalue_id",dynamicObject.getLong("mainvalue_id"));
                    newRow.set("mainnumber",dynamicObject.getString("mainnumber"));
                    continue;
                }
                //取科目核算维度默认值
                DynamicObject asstRow = asstSubEntryMap.get(asstypeId);
                if(asstRow != null){
                    String valueType = mainAsst.getString("asstypeid.valuetype");
                    // Value type "3" copies only the text value. Other types copy the id and the
                    // number.
                    if("3".equals(valueType)){
                        newRow.set("maintxtval",asstRow.getString("txtval"));
                    }else{
                        newRow.set("mainvalue_id",asstRow.getLong("value_id"));
                        newRow.set("mainnumber",asstRow.getString("number"));
                    }
                }

            }
        } else {
            //主表核算维度数据不为空，如果为空字段则从科目核算维度中获取数据
            for (DynamicObject asstRow : asstSubEntry) {
                boolean containsProperty = asstRow.containsProperty("fieldname_id");
                if(!containsProperty){
                    String msg = ResManager.loadKDString("科目核算维度子分录数据为空，设置主表核算维度默认值失败。", "ManualTallyFormPlugin_58", "fi-fr-formplugin", new Object[0]);
                    log.error(msg);
                    // Leaves the method entirely, so maincfassgrp is not updated for this row.
                    return;
                }
                Long asstId =  asstRow.getLong("fieldname_id");


                for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
                    Long mianAsstId = 0L;
                    mianAsstId = mainAsstSubRow.getLong("mainfieldname_id");
                    String valueType = mainAsstSubRow.getString("mainfieldname.valuetype");
                    if (mianAsstId.equals(asstId)) {
                        // Existing values are never overwritten. A blank text of type "3" is
                        // filled from the account row, and otherwise id and number are filled only
                        // while mainvalue_id is still 0.
                        if("3".equals(valueType) && org.apache.commons.lang3.StringUtils.isBlank(mainAsstSubRow.getString("maintxtval"))){
                            mainAsstSubRow.set("maintxtval",asstRow.getString("txtval"));
                            continue;
                        }
                        if (mainAsstSubRow.getLong("mainvalue_id") == 0L) {
                            mainAsstSubRow.set("mainvalue_id",asstRow.getLong("value_id"));
                            mainAsstSubRow.set("mainnumber",asstRow.getString("number"));
                        }
                    }

                }
            }
        }
        //更新分录表体字段现金流核算维度
        String desc = AsstactTypeUtil.getDescMain(mainAsstSubEntry);
        // The description is rebuilt from the main dimension rows in both branches. It is not
        // reached when the method returns early.
        model.setValue("maincfassgrp", desc, rowIndex);
    }

    /**
     * 清空指定行的现金流量信息
     * 清空字段：主表现金流量项目、主表现金流量核算维度、现金流量金额、主表核算维度子分录
     * @param index  分录行号
     */
    private void clearCashFlowData(int index) {
        // Clears the item, its dimension description, the amount and the main dimension sub-entry
        // together, so no stale dimensions remain without an item.
        IDataModel model = this.getModel();
        model.setValue("maincfitem", null, index);
        model.setValue("maincfassgrp", null, index);
        model.setValue("maincfamount", null, index);
        model.getEntryRowEntity("tallyentryentity", index).getDynamicObjectCollection("mainasstactentry").clear();
    }


    @FunctionalInterface
    private interface BookDateChangeHandler {
        void changeAccount(DynamicObject oldValue, DynamicObject newValue, int rowIndex);
    }
}
