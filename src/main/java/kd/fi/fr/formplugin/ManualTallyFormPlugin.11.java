package kd.fi.fr.formplugin;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fr.utils.AsstactTypeUtil;
import org.jetbrains.annotations.NotNull;

public class ManualTallyFormPlugin extends AbstractBillPlugIn
        implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {

    /**
     * During import, turns the dimension value number on each tally row's sub-entries into a value
     * id. For "asstactentry" it writes value_id, and for "mainasstactentry" it writes
     * mainvalue_id. Then it rebuilds the row's two description fields. Any number that matches
     * zero or several records adds a message under the source row index and cancels the import.
     */
    private void initAsstTypeSubEntryAction(ImportDataEventArgs e) {
        IDataModel model = getModel();
        DynamicObject tallyCompany = (DynamicObject) model.getValue("tallycompany");
        Map<String, Object> sourceData = e.getSourceData();
        List<?> entryTallyJsonArray = (List<?>) sourceData.get("tallyentryentity");
        if (entryTallyJsonArray == null || entryTallyJsonArray.isEmpty())
            return;
        // Fallback index for cancel messages when a sub-entry carries no "rowNum" of its own. This
        // cast assumes the value is an Integer.
        int rowNum = (int) sourceData.getOrDefault("rowNum", 0);
        Set<Long> updataSet = new HashSet<>(entryTallyJsonArray.size());
        for (int i = 0; i < entryTallyJsonArray.size(); i++) {
            Object o = entryTallyJsonArray.get(i);
            if (o instanceof Map) {
                Map<?, ?> jsonObject = (Map<?, ?>) o;
                Object id = jsonObject.get("id");
                // Only ids that are present and numeric are collected. Entries without such an id
                // can only pair with new rows whose id is 0.
                if (id != null && StringUtils.isNumeric(id.toString())) {
                    updataSet.add(Long.parseLong(id.toString()));
                }
            }
        }
        // Keeps new rows (id 0) and rows whose id appears in the import data. The i-th kept row is
        // then paired with the i-th imported entry, so both lists must be in the same order.
        List<DynamicObject> tallyEntries = model.getEntryEntity("tallyentryentity").stream()
                .filter(p -> p.getLong("id") == 0L || updataSet.contains(p.getLong("id")))
                .collect(Collectors.toList());
        for (int i = 0; i < tallyEntries.size(); i++) {
            Object entryTally = entryTallyJsonArray.get(i);
            if (entryTally instanceof Map) {
                Map<?, ?> entryTallyJsonObject = (Map<?, ?>) entryTally;
                DynamicObject tallyRow = tallyEntries.get(i);
                Object subEntry1Object = entryTallyJsonObject.get("asstactentry");
                List<?> subEntry1JsonArray = subEntry1Object instanceof List ? (List<?>) subEntry1Object : Collections.emptyList();
                Set<Long> subEntry1updataSet = new HashSet<>(subEntry1JsonArray.size());
                for (int i1 = 0; i1 < subEntry1JsonArray.size(); i1++) {
                    Object o = subEntry1JsonArray.get(i1);
                    if (o instanceof Map) {
                        Map<?, ?> jsonObject = (Map<?, ?>) o;
                        Object id = jsonObject.get("id");
                        if (id != null && StringUtils.isNumeric(id.toString())) {
                            subEntry1updataSet.add(Long.parseLong(id.toString()));
                        }
                    }
                }
                // Same pairing rule one level down: the kept sub-entry rows pair by position with
                // the imported "asstactentry" items.
                List<DynamicObject> subEntry1 = tallyRow.getDynamicObjectCollection("asstactentry").stream()
                        .filter(p -> p.getLong("id") == 0L || subEntry1updataSet.contains(p.getLong("id")))
                        .collect(Collectors.toList());
                for (int i1 = 0; i1 < subEntry1.size(); i1++) {
                    DynamicObject row = subEntry1.get(i1);
                    Object o = subEntry1JsonArray.get(i1);
                    if (o instanceof Map) {
                        Map<String, Object> subEntry1JsonObject = (Map<String, Object>) o;
                        // The sub-entry's own rowNum wins, otherwise the parent rowNum is used.
                        // The result is the key in the cancel messages map.
                        int subIndex = (int) subEntry1JsonObject.getOrDefault("rowNum", rowNum);
                        String valueType = row.getString("fieldname.valuetype");
                        String asstTypeNumber = row.getString("fieldname.number");
                        String number = row.getString("number");
                        // A blank number is skipped, so value_id keeps whatever it already held.
                        if (!StringUtils.isEmpty(number)) {
                            if ("1".equals(valueType)) {
                                String valueSource = row.getString("fieldname.valuesource.number");
                                // The value source is expected to be a basedata entity. Its number
                                // property name can differ from "number", which is why it is
                                // looked up here.
                                BasedataEntityType refMainType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(valueSource);
                                String numberProperty = refMainType.getNumberProperty();
                                Long orgId = 0L;
                                QFilter baseDataFilter = null;
                                // Without a tally company there is no org scope filter. The number
                                // is then matched across all visible data and may hit more than
                                // one record.
                                if (tallyCompany != null) {
                                    orgId = tallyCompany.getLong("id");
                                    baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(valueSource, orgId);
                                }
                                QFilter qFilter = new QFilter(numberProperty, "=", number);
                                if (baseDataFilter != null) {
                                    qFilter.and(baseDataFilter);
                                }
                                DynamicObject[] asstTypes = BusinessDataServiceHelper.load(valueSource, "id", new QFilter[] { qFilter });
                                // Exactly one match is required. For zero or several matches,
                                // value_id is not touched and the row is reported.
                                if (asstTypes.length == 1) {
                                    row.set("value_id", (asstTypes[0]).getLong("id"));
                                } else {
                                    String message;
                                    if (asstTypes.length > 1) {
                                        message = String.format(
                                                ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。", "ManualTallyFormPlugin_38", "fi-fr-formplugin", new Object[0]),
                                                asstTypeNumber, number, asstTypes.length);
                                    } else {
                                        message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。", "ManualTallyFormPlugin_46", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number);
                                    }
                                    addCancelMessage(e, subIndex, message);
                                    // Cancelling does not stop the loops. Later rows are still
                                    // resolved, so every failing number is reported in one pass.
                                    e.setCancel(true);
                                }
                            } else if ("2".equals(valueType)) {
                                Long asstTypeId = row.getLong("fieldname.id");
                                // Assistant data values are grouped by the dimension's
                                // assistanttype. The group id is read first so the lookup below
                                // stays inside that group.
                                DynamicObject asstType = QueryServiceHelper.queryOne("bd_asstacttype", "assistanttype.id", new QFilter[] { new QFilter("id", "=", asstTypeId) });
                                Long groupId = asstType.getLong("assistanttype.id");
                                Long orgId = 0L;
                                QFilter assistantDataFilter = null;
                                if (tallyCompany != null) {
                                    orgId = tallyCompany.getLong("id");
                                    assistantDataFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, orgId);
                                }
                                QFilter qFilter = new QFilter("number", "=", number);
                                // The same number may exist in other groups, so the group
                                // condition is required to avoid false duplicates.
                                qFilter.and(new QFilter("group.id", "=", groupId));
                                if (assistantDataFilter != null) {
                                    qFilter.and(assistantDataFilter);
                                }
                                DynamicObject[] asstTypes = BusinessDataServiceHelper.load("bos_assistantdata_detail", "id", new QFilter[] { qFilter });
                                if (asstTypes.length == 1) {
                                    row.set("value_id", ((asstTypes[0]).getLong("id")));
                                } else {
                                    String message;
                                    if (asstTypes.length > 1) {
                                        message = String.format(
                                                ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。", "ManualTallyFormPlugin_38", "fi-fr-formplugin", new Object[0]),
                                                asstTypeNumber, number, asstTypes.length);
                                    } else {
                                        message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。", "ManualTallyFormPlugin_46", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number);
                                    }
                                    addCancelMessage(e, subIndex, message);
                                    e.setCancel(true);
                                }
                            }
                        }
                    }
                }
                // Same resolution as above for the main dimension sub-entry. It uses the
                // main-prefixed fields and writes mainvalue_id.
                Object subEntry2Object = entryTallyJsonObject.get("mainasstactentry");
                List<?> subEntry2JsonArray = subEntry2Object instanceof List ? (List<?>) subEntry2Object : Collections.emptyList();
                Set<Long> subEntry2updataSet = new HashSet<>(subEntry2JsonArray.size());
                for (int i2 = 0; i2 < subEntry2JsonArray.size(); i2++) {
                    Object o = subEntry2JsonArray.get(i2);
                    if (o instanceof Map) {
                        Map<?, ?> jsonObject = (Map<?, ?>) o;
                        Object id = jsonObject.get("id");
                        if (id != null && StringUtils.isNumeric(id.toString())) {
                            subEntry2updataSet.add(Long.parseLong(id.toString()));
                        }
                    }
                }
                List<DynamicObject> subEntry2 = tallyRow.getDynamicObjectCollection("mainasstactentry").stream()
                        .filter(p -> p.getLong("id") == 0L || subEntry2updataSet.contains(p.getLong("id")))
                        .collect(Collectors.toList());
                for (int i1 = 0; i1 < subEntry2.size(); i1++) {
                    DynamicObject row = subEntry2.get(i1);
                    Object o = subEntry2JsonArray.get(i1);
                    if (o instanceof Map) {
                        Map<String, Object> subEntry2JsonObject = (Map<String, Object>) o;
                        int subIndex = (int) subEntry2JsonObject.getOrDefault("rowNum", rowNum);
                        String valueType = row.getString("mainfieldname.valuetype");
                        String asstTypeNumber = row.getString("mainfieldname.number");
                        String number = row.getString("mainnumber");
                        if (!StringUtils.isEmpty(number)) {
                            if ("1".equals(valueType)) {
                                String valueSource = row.getString("mainfieldname.valuesource.number");
                                BasedataEntityType refMainType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(valueSource);
                                String numberProperty = refMainType.getNumberProperty();
                                Long orgId = 0L;
                                QFilter baseDataFilter = null;
                                if (tallyCompany != null) {
                                    orgId = tallyCompany.getLong("id");
                                    baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(valueSource, orgId);
                                }
                                QFilter qFilter = new QFilter(numberProperty, "=", number);
                                if (baseDataFilter != null) {
                                    qFilter.and(baseDataFilter);
                                }
                                DynamicObject[] mainAsstTypes = BusinessDataServiceHelper.load(valueSource, "id", new QFilter[] { qFilter });
                                if (mainAsstTypes.length == 1) {
                                    row.set("mainvalue_id", ((mainAsstTypes[0]).getLong("id")));
                                } else {
                                    String message;
                                    if (mainAsstTypes.length > 1) {
                                        message = String.format(
                                                ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。", "ManualTallyFormPlugin_38", "fi-fr-formplugin", new Object[0]),
                                                asstTypeNumber, number, mainAsstTypes.length);
                                    } else {
                                        message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。", "ManualTallyFormPlugin_46", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number);
                                    }
                                    addCancelMessage(e, subIndex, message);
                                    e.setCancel(true);
                                }
                            } else if ("2".equals(valueType)) {
                                Long asstTypeId = row.getLong("mainfieldname.id");
                                DynamicObject asstType = QueryServiceHelper.queryOne("bd_asstacttype", "assistanttype.id", new QFilter[] { new QFilter("id", "=", asstTypeId) });
                                Long groupId = asstType.getLong("assistanttype.id");
                                Long orgId = 0L;
                                QFilter assistantDataFilter = null;
                                if (tallyCompany != null) {
                                    orgId = tallyCompany.getLong("id");
                                    assistantDataFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, orgId);
                                }
                                QFilter qFilter = new QFilter("number", "=", number);
                                qFilter.and(new QFilter("group.id", "=", groupId));
                                if (assistantDataFilter != null) {
                                    qFilter.and(assistantDataFilter);
                                }
                                DynamicObject[] asstTypes = BusinessDataServiceHelper.load("bos_assistantdata_detail", "id", new QFilter[] { qFilter });
                                if (asstTypes.length == 1) {
                                    row.set("mainvalue_id", ((asstTypes[0]).getLong("id")));
                                } else {
                                    String message;
                                    if (asstTypes.length > 1) {
                                        message = String.format(
                                                ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。", "ManualTallyFormPlugin_38", "fi-fr-formplugin", new Object[0]),
                                                asstTypeNumber, number, asstTypes.length);
                                    } else {
                                        message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。", "ManualTallyFormPlugin_46", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number);
                                    }
                                    addCancelMessage(e, subIndex, message);
                                    e.setCancel(true);
                                }
                            }
                        }
                    }
                }
                // Descriptions are built from the kept sub-entry rows even when some of them
                // failed to resolve.
                String desc = AsstactTypeUtil.getDesc(subEntry1);
                String mainDesc = AsstactTypeUtil.getDescMain(subEntry2);
                tallyRow.set("assgrpdesc", desc);
                tallyRow.set("maincfassgrp", mainDesc);
            }
        }
    }

    /**
     * Appends to the list for this row index and creates the list on first use. A row can
     * therefore collect several messages.
     */
    private void addCancelMessage(@NotNull final ImportDataEventArgs e, final int index, @NotNull final String message) {
        Map<Integer, List<String>> cancelMessages = e.getCancelMessages();
        List<String> orDefault = cancelMessages.getOrDefault(index, new ArrayList<>(1));
        orDefault.add(message);
        cancelMessages.put(index, orDefault);
    }

    /**
     * Maps account number to id for enabled leaf accounts of the given account table. Accounts
     * must fall within the org's base data scope and be valid on periodEndDate. If two rows share
     * a number, the later one overwrites the earlier in the map.
     */
    private Map<String,Long> getAcctID(Long accountTableId, Collection<String> acct_nums, Long orgId, Date periodEndDate) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter filter1=new QFilter("enable","=","1");
        QFilter filter2=new QFilter("number","in",acct_nums);

        // The validity window includes both ends: startdate <= periodEndDate <= enddate.
        QFilter dateFilter = new QFilter("startdate", "<=",
                periodEndDate);

        dateFilter.and(new QFilter("enddate", ">=",
                periodEndDate));

        QFilter[] filters = {new QFilter("accounttable", "=", accountTableId),filter,filter1,filter2,new QFilter("isleaf", "=", "1"), dateFilter};
        Map<String, Long> acct = new HashMap<>();
        // try-with-resources closes the DataSet even if reading a row throws.
        try(DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData", "bd_accountview", "id, number", filters, null);) {
            for (Row row : ds) {
                acct.put(row.getString("number"), row.getLong("id"));
            }
        }

        return acct;
    }

    private void setCurrencyFieldAction(Long accountId, int rowIndex) {
        // The default consumer writes the chosen currency into "cuscurrency" on the same row.
        setCurrencyFieldAction(accountId, rowIndex, value -> getModel().setValue("cuscurrency", value, rowIndex));
    }

    private void setCurrencyFieldAction(Long accountId, int rowIndex, Map<Long, DynamicObject> accountsMap) {
        setCurrencyFieldAction(accountId, rowIndex, accountsMap, value -> getModel().setValue("cuscurrency", value, rowIndex));
    }

    /**
     * Sets visibility, editability and value of the row currency from the account's currency
     * setting. The chosen currency id is passed to the consumer rather than written directly.
     */
    private void setCurrencyFieldAction(Long accountId, int rowIndex, Consumer<Long> consumer) {
        IDataModel model = getModel();
        DynamicObject dyo = getSupportCurrenciesInfo(accountId);
        // The row's current currency is read before anything changes so it can be kept when it is
        // still allowed.
        Long currentCurrencyValue = (Long) model.getValue("cuscurrency_id", rowIndex);
        if ( dyo != null ){
            Object labelTmp = dyo.get("acctcurrency");
            // If "acctcurrency" is not a String, no field state changes and the consumer is not
            // called.
            if( labelTmp instanceof String ) {
                String label = (String)labelTmp;
                if( StringUtils.equals("allcurrency",label)) {
                    //可多币
                    //本币可见
                    setCurrencyFieldVisiableWithAccountChanged(true);
                    setCurrencyFieldEnableWithAccountChanged(true,rowIndex);
                    //设置默认值，如果外币值不为空，则维持原有币别
                    consumer.accept(currentCurrencyValue != 0L?currentCurrencyValue:(Long)model.getValue("currency_id") );
                } else if( StringUtils.equals("descurrency",label)) {
                    //可设币
                    setCurrencyFieldVisiableWithAccountChanged(true);
                    setCurrencyFieldEnableWithAccountChanged(true,rowIndex);
                    DynamicObjectCollection currencyEntry = dyo.getDynamicObjectCollection("currencyentry");
                    // With an empty currency list the consumer is not called and the row currency
                    // keeps its old value.
                    if ( !CollectionUtils.isEmpty(currencyEntry) ) {
                        //外币值不为空并且账户下拥有当前币别，则维持原有币别；否则取用第一个币别
                        boolean containCurrentCurrencyValue = currencyEntry.stream()
                                .map(p -> p.getLong("currency_id"))
                                .anyMatch(p -> p.compareTo(currentCurrencyValue) == 0);
                        if (containCurrentCurrencyValue) {
                            consumer.accept(currentCurrencyValue);
                        } else {
                            // The first entry of the account's currency list is the fallback.
                            DynamicObject currency = currencyEntry.get(0);
                            Long currencyId = currency.getLong("currency_id");
                            consumer.accept(currencyId);
                        }
                    }
                } else { //无外币，本币-不可见不可编辑
                    //不可多币
                    hideCurrencyFieldWithAccountChanged();
                    // Any other label is treated like an account with no currency info: the field
                    // is hidden, locked and reset to the header currency.
                    setCurrencyFieldEnableWithAccountChanged(false,rowIndex);
                    //设置默认值
                    consumer.accept( (Long)model.getValue("currency_id") );
                }
            }
        } else {//无外币，本币-不可见不可编辑
            //不可多币
            hideCurrencyFieldWithAccountChanged();
            // With no currency info for the account, the row is forced to the header currency.
            setCurrencyFieldEnableWithAccountChanged(false,rowIndex);
            //设置默认值
            consumer.accept( (Long)model.getValue("currency_id") );
        }
    }

}
