package kd.fi.fr.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fr.utils.AsstactTypeUtil;
import org.jetbrains.annotations.NotNull;

public class ManualTallyTplFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
	RowClickEventListener {

    /**
     * Resolves the imported value numbers of each tally row's assistant sub-entries to record ids
     * and cancels the import with a message where a number matches no record or several records.
     */
    private void initAsstTypeSubEntryAction(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        DynamicObject tallyCompany = (DynamicObject)model.getValue("tallycompany");
        Map<String, Object> sourceData = e.getSourceData();
        List<?> entryTallyJsonArray = (List)sourceData.get("tallyentryentity");
        if (entryTallyJsonArray != null && !entryTallyJsonArray.isEmpty()) {
            // The parent row number is used as the fallback key for cancel messages raised by its
            // sub-rows.
            int rowNum = (Integer)sourceData.getOrDefault("rowNum", 0);
            // Only ids whose string form is numeric are collected. Elements that are not maps, or
            // that lack an id, add nothing, and those rows are matched only if their model id is
            // 0.
            Set<Long> updataSet = new HashSet(entryTallyJsonArray.size());

            int i;
            for(i = 0; i < entryTallyJsonArray.size(); ++i) {
                Object o = entryTallyJsonArray.get(i);
                // Elements that are not maps are skipped here but still take a position in the
                // array used for pairing below.
                if (o instanceof Map) {
                    Map<?, ?> jsonObject = (Map)o;
                    Object id = jsonObject.get("id");
                    if (id != null && StringUtils.isNumeric(id.toString())) {
                        updataSet.add(Long.parseLong(id.toString()));
                    }
                }
            }

            // Keeps new rows (id 0) and rows whose id appears in the import, so the kept rows line
            // up by position with the imported array. Existing rows not named in the import are
            // left out and are never resolved.
            List<DynamicObject> tallyEntries = (List)model.getEntryEntity("tallyentryentity").stream().filter((p) -> {
                return p.getLong("id") == 0L || updataSet.contains(p.getLong("id"));
            }).collect(Collectors.toList());

            for(i = 0; i < tallyEntries.size(); ++i) {
                // Pairs the i-th kept model row with the i-th imported element, so this relies on
                // both lists being in the same order.
                Object entryTally = entryTallyJsonArray.get(i);
                if (entryTally instanceof Map) {
                    Map<?, ?> entryTallyJsonObject = (Map)entryTally;
                    DynamicObject tallyRow = tallyEntries.get(i);
                    Object subEntry1Object = entryTallyJsonObject.get("asstactentry");
                    // A missing or non-list sub-entry value is treated as an empty array, so only
                    // new sub-rows pass the filter.
                    List<?> subEntry1JsonArray = subEntry1Object instanceof List ? (List)subEntry1Object : Collections.emptyList();
                    Set<Long> subEntry1updataSet = new HashSet(subEntry1JsonArray.size());

                    int i1;
                    for(i1 = 0; i1 < subEntry1JsonArray.size(); ++i1) {
                        Object o = subEntry1JsonArray.get(i1);
                        if (o instanceof Map) {
                            Map<?, ?> jsonObject = (Map)o;
                            Object id = jsonObject.get("id");
                            if (id != null && StringUtils.isNumeric(id.toString())) {
                                subEntry1updataSet.add(Long.parseLong(id.toString()));
                            }
                        }
                    }

                    List<DynamicObject> subEntry1 = (List)tallyRow.getDynamicObjectCollection("asstactentry").stream().filter((p) -> {
                        return p.getLong("id") == 0L || subEntry1updataSet.contains(p.getLong("id"));
                    }).collect(Collectors.toList());

                    for(i1 = 0; i1 < subEntry1.size(); ++i1) {
                        DynamicObject row = subEntry1.get(i1);
                        Object o = subEntry1JsonArray.get(i1);
                        if (o instanceof Map) {
                            Map<String, Object> subEntry1JsonObject = (Map)o;
                            // A sub-row without its own rowNum reports under the parent row's
                            // number, and that number is 0 when the source data has none. Messages
                            // are grouped by this key.
                            int subIndex = (Integer)subEntry1JsonObject.getOrDefault("rowNum", rowNum);
                            String valueType = row.getString("fieldname.valuetype");
                            String asstTypeNumber = row.getString("fieldname.number");
                            String number = row.getString("valuenumber");
                            // An empty value number is skipped, so value_id keeps whatever the
                            // model already holds.
                            if (!StringUtils.isEmpty(number)) {
                                // Value type "1" resolves against the base data entity named by
                                // the dimension's value source. "2" resolves against assistant
                                // data detail within the dimension's group. Any other type leaves
                                // the row untouched.
                                if ("1".equals(valueType)) {
                                    String valueSource = row.getString("fieldname.valuesource.number");
                                    // The number field differs per base data entity, so its name
                                    // is read from the entity metadata instead of being fixed to
                                    // "number".
                                    BasedataEntityType refMainType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(valueSource);
                                    String numberProperty = refMainType.getNumberProperty();
                                    Long orgId = 0L;
                                    QFilter baseDataFilter = null;
                                    // Without a tally company no organisation filter is added, and
                                    // the number is matched against every record of the value
                                    // source.
                                    if (tallyCompany != null) {
                                        orgId = tallyCompany.getLong("id");
                                        baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(valueSource, orgId);
                                    }

                                    QFilter qFilter = new QFilter(numberProperty, "=", number);
                                    if (baseDataFilter != null) {
                                        qFilter.and(baseDataFilter);
                                    }

                                    DynamicObject[] asstTypes = BusinessDataServiceHelper.load(valueSource, "id", new QFilter[]{qFilter});
                                    // Exactly one match is required. Both zero matches and several
                                    // matches cancel the import, because an ambiguous number
                                    // cannot pick a single id.
                                    if (asstTypes.length == 1) {
                                        row.set("value_id", asstTypes[0].getLong("id"));
                                    } else {
                                        String message;
                                        if (asstTypes.length > 1) {
                                            message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。", "ManualTallyFormPlugin_38", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number, asstTypes.length);
                                        } else {
                                            message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。", "ManualTallyFormPlugin_46", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number);
                                        }

                                        this.addCancelMessage(e, subIndex, message);
                                        // Cancelling does not stop the loops, so every unresolved
                                        // value in the file is collected in one pass rather than
                                        // only the first.
                                        e.setCancel(true);
                                    }
                                } else if ("2".equals(valueType)) {
                                    Long asstTypeId = row.getLong("fieldname.id");
                                    // Reads the assistant data group that this dimension type
                                    // points to. The group then scopes both the org filter and the
                                    // number match.
                                    DynamicObject asstType = QueryServiceHelper.queryOne("bd_asstacttype", "assistanttype.id", new QFilter[]{new QFilter("id", "=", asstTypeId)});
                                    Long groupId = asstType.getLong("assistanttype.id");
                                    Long orgId = 0L;
                                    QFilter assistantDataFilter = null;
                                    if (tallyCompany != null) {
                                        orgId = tallyCompany.getLong("id");
                                        assistantDataFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, orgId);
                                    }

                                    QFilter qFilter = new QFilter("number", "=", number);
                                    // Restricts matches to this dimension's group, so the same
                                    // number in another group does not count toward the one-match
                                    // rule.
                                    qFilter.and(new QFilter("group.id", "=", groupId));
                                    if (assistantDataFilter != null) {
                                        qFilter.and(assistantDataFilter);
                                    }

                                    DynamicObject[] asstTypes = BusinessDataServiceHelper.load("bos_assistantdata_detail", "id", new QFilter[]{qFilter});
                                    if (asstTypes.length == 1) {
                                        row.set("value_id", asstTypes[0].getLong("id"));
                                    } else {
                                        String message;
                                        if (asstTypes.length > 1) {
                                            message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。", "ManualTallyFormPlugin_38", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number, asstTypes.length);
                                        } else {
                                            message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。", "ManualTallyFormPlugin_46", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number);
                                        }

                                        this.addCancelMessage(e, subIndex, message);
                                        e.setCancel(true);
                                    }
                                }
                            }
                        }
                    }

                    // Same resolution as the first sub-entry, but it reads the main* fields of
                    // mainasstactentry and writes mainvalue_id.
                    Object subEntry2Object = entryTallyJsonObject.get("mainasstactentry");
                    List<?> subEntry2JsonArray = subEntry2Object instanceof List ? (List)subEntry2Object : Collections.emptyList();
                    Set<Long> subEntry2updataSet = new HashSet(subEntry2JsonArray.size());

                    int i2;
                    for(i2 = 0; i2 < subEntry2JsonArray.size(); ++i2) {
                        Object o = subEntry2JsonArray.get(i2);
                        if (o instanceof Map) {
                            Map<?, ?> jsonObject = (Map)o;
                            Object id = jsonObject.get("id");
                            if (id != null && StringUtils.isNumeric(id.toString())) {
                                subEntry2updataSet.add(Long.parseLong(id.toString()));
                            }
                        }
                    }

                    List<DynamicObject> subEntry2 = (List)tallyRow.getDynamicObjectCollection("mainasstactentry").stream().filter((p) -> {
                        return p.getLong("id") == 0L || subEntry2updataSet.contains(p.getLong("id"));
                    }).collect(Collectors.toList());

                    for(i2 = 0; i2 < subEntry2.size(); ++i2) {
                        DynamicObject row = subEntry2.get(i2);
                        Object o = subEntry2JsonArray.get(i2);
                        if (o instanceof Map) {
                            Map<String, Object> subEntry2JsonObject = (Map)o;
                            int subIndex = (Integer)subEntry2JsonObject.getOrDefault("rowNum", rowNum);
                            String valueType = row.getString("mainfieldname.valuetype");
                            String asstTypeNumber = row.getString("mainfieldname.number");
                            String number = row.getString("mainnumber");
                            if (!StringUtils.isEmpty(number)) {
                                if ("1".equals(valueType)) {
                                    String valueSource = row.getString("mainfieldname.valuesource.number");
                                    BasedataEntityType refMainType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(valueSource);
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

                                    DynamicObject[] mainAsstTypes = BusinessDataServiceHelper.load(valueSource, "id", new QFilter[]{qFilter});
                                    if (mainAsstTypes.length == 1) {
                                        row.set("mainvalue_id", mainAsstTypes[0].getLong("id"));
                                    } else {
                                        String message;
                                        if (mainAsstTypes.length > 1) {
                                            message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。", "ManualTallyFormPlugin_38", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number, mainAsstTypes.length);
                                        } else {
                                            message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。", "ManualTallyFormPlugin_46", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number);
                                        }

                                        this.addCancelMessage(e, subIndex, message);
                                        e.setCancel(true);
                                    }
                                } else if ("2".equals(valueType)) {
                                    Long asstTypeId = row.getLong("mainfieldname.id");
                                    DynamicObject asstType = QueryServiceHelper.queryOne("bd_asstacttype", "assistanttype.id", new QFilter[]{new QFilter("id", "=", asstTypeId)});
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

                                    DynamicObject[] asstTypes = BusinessDataServiceHelper.load("bos_assistantdata_detail", "id", new QFilter[]{qFilter});
                                    if (asstTypes.length == 1) {
                                        row.set("mainvalue_id", asstTypes[0].getLong("id"));
                                    } else {
                                        String message;
                                        if (asstTypes.length > 1) {
                                            message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。", "ManualTallyFormPlugin_38", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number, asstTypes.length);
                                        } else {
                                            message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。", "ManualTallyFormPlugin_46", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number);
                                        }

                                        this.addCancelMessage(e, subIndex, message);
                                        e.setCancel(true);
                                    }
                                }
                            }
                        }
                    }

                    // The descriptions are rebuilt from the filtered sub-rows after resolution, so
                    // they reflect the ids just set. This also happens on rows whose lookups
                    // failed.
                    String desc = AsstactTypeUtil.getDesc(subEntry1);
                    String mainDesc = AsstactTypeUtil.getDescMain(subEntry2);
                    tallyRow.set("assgrpdesc", desc);
                    tallyRow.set("maincfassgrp", mainDesc);
                }
            }
        }

    }

    /**
     * Appends a message to the list kept for one row index, so several failures on the same row
     * are all reported.
     */
    private void addCancelMessage(@NotNull ImportDataEventArgs e, int index, @NotNull String message) {
        Map<Integer, List<String>> cancelMessages = e.getCancelMessages();
        // The default list is not in the map until the put below. Writing it back is what stores
        // the first message for an index. Example: two failures on index 3 give one entry, 3 →
        // [msg1, msg2].
        List<String> orDefault = cancelMessages.getOrDefault(index, new ArrayList<>(1));
        orDefault.add(message);
        cancelMessages.put(index, orDefault);
    }
}
