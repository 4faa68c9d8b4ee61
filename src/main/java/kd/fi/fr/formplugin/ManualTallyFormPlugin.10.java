package kd.fi.fr.formplugin;
import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fr.utils.AsstactTypeUtil;

/**
 * Form plugin for this bill. The two helpers below copy assist-dimension sub-entries from another
 * stored bill of the same entity type onto the tally rows of the bill open in the form.
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener,
        EntryGridSetRowDataListener, EntryGridBindDataListener {

    /**
     * 调整到指定的核算维度值
     *
     * @param sourceId 要调整到的凭证id
     * @param model    当前单据的model
     */
    private void rebuildSubEntryData(Long sourceId, IDataModel model) {
        // The source is loaded with the current form's entity name, so sourceId must belong to a
        // bill of this same type.
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceId,
                getModel().getDataEntityType().getName());

        // 要复制的分录行
        DynamicObjectCollection sourceTallyEntries = sourceBill.getDynamicObjectCollection("tallyentryentity");

        // 核算维度值
        Map<String, Map<String, Long>> assTypeValueIdMap = new HashMap<>(16);
        Map<String, Map<String, String>> assTypeValueNumberMap = new HashMap<>(16);
        Map<String, Map<String, Long>> mainAssTypeValueIdMap = new HashMap<>(16);
        Map<String, Map<String, String>> mainAssTypeValueNumberMap = new HashMap<>(16);

        // 存储需要复制的子分录数据
        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            // Keys are positions turned into strings, so the third sub-row is "2". Values are
            // matched to the current bill purely by row and sub-row position, not by which
            // dimension the sub-row holds.
            Map<String, Long> subIdMap = new HashMap<>(8);
            Map<String, Long> mainSubIdMap = new HashMap<>(8);
            Map<String, String> subNumberMap = new HashMap<>(8);
            Map<String, String> mainSubNumberMap = new HashMap<>(8);
            DynamicObject tallyRow = (DynamicObject) sourceTallyEntries.get(i);
            DynamicObjectCollection subEntry1 = tallyRow.getDynamicObjectCollection("asstactentry");
            DynamicObjectCollection subEntry2 = tallyRow.getDynamicObjectCollection("mainasstactentry");
            if (subEntry1 != null && !subEntry1.isEmpty()) {
                for (int j = 0; j < subEntry1.size(); j++) {
                    DynamicObject row = (DynamicObject) subEntry1.get(j);
                    subIdMap.put(j + "", row.getLong("value_id"));
                    subNumberMap.put(j + "", row.getString("number"));
                }
            }
            if (subEntry2 != null && !subEntry2.isEmpty()) {
                for (int k = 0; k < subEntry2.size(); k++) {
                    DynamicObject row = (DynamicObject) subEntry2.get(k);
                    mainSubIdMap.put(k + "", row.getLong("mainvalue_id"));
                    mainSubNumberMap.put(k + "", row.getString("mainnumber"));
                }
            }
            // The maps are stored even when empty, so every source row index has an entry.
            assTypeValueIdMap.put(i + "", subIdMap);
            mainAssTypeValueIdMap.put(i + "", mainSubIdMap);
            assTypeValueNumberMap.put(i + "", subNumberMap);
            mainAssTypeValueNumberMap.put(i + "", mainSubNumberMap);
        }

        // 当前单据分录行
        DynamicObjectCollection currTallyEntries = model.getEntryEntity("tallyentryentity");
        // Current row i takes the values of source row i, and sub-row j takes those of source
        // sub-row j. A sub-row position the source row lacks is set to null.
        for (int i = 0; i < currTallyEntries.size(); i++) {
            Map<String, Long> subIdMap = assTypeValueIdMap.get(i + "");
            Map<String, Long> mainSubIdMap = mainAssTypeValueIdMap.get(i + "");
            Map<String, String> subNumberMap = assTypeValueNumberMap.get(i + "");
            Map<String, String> mainSubNumberMap = mainAssTypeValueNumberMap.get(i + "");
            DynamicObject tallyRow = (DynamicObject) currTallyEntries.get(i);
            DynamicObjectCollection subEntry1 = tallyRow.getDynamicObjectCollection("asstactentry");
            DynamicObjectCollection subEntry2 = tallyRow.getDynamicObjectCollection("mainasstactentry");
            if (subEntry1 != null && !subEntry1.isEmpty()) {
                for (int j = 0; j < subEntry1.size(); j++) {
                    DynamicObject row = (DynamicObject) subEntry1.get(j);
                    row.set("value_id", subIdMap.get(j + ""));
                    row.set("number", subNumberMap.get(j + ""));
                }
            }
            if (subEntry2 != null && !subEntry2.isEmpty()) {
                for (int k = 0; k < subEntry2.size(); k++) {
                    DynamicObject row = (DynamicObject) subEntry2.get(k);
                    row.set("mainvalue_id", mainSubIdMap.get(k + ""));
                    row.set("mainnumber", mainSubNumberMap.get(k + ""));
                }
            }
        }
    }


    /**
     * 调整到指定的核算维度
     *
     * @param sourceId 要调整到的凭证id
     * @param model    当前单据的model
     */
    private void rebuildSubEntryAssgrp(Long sourceId, IDataModel model) {
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceId,
                getModel().getDataEntityType().getName());
        // 要复制的分录行
        DynamicObjectCollection sourceTallyEntries = sourceBill.getDynamicObjectCollection("tallyentryentity");

        // 核算维度值
        Map<String, Map<String, Long>> assTypeValueIdMap = new HashMap<>(16);
        Map<String, Map<String, String>> assTypeValueNumberMap = new HashMap<>(16);
        Map<String, Map<String, String>> assTypeTxtValMap = new HashMap<>(16);

        Map<String, Map<String, Long>> mainAssTypeValueIdMap = new HashMap<>(16);
        Map<String, Map<String, String>> mainAssTypeValueNumberMap = new HashMap<>(16);
        Map<String, Map<String, String>> mainAssTypeTxtValMap = new HashMap<>(16);

        // 存储需要复制的子分录数据
        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            // These maps are keyed by dimension number rather than position, so a value follows
            // its dimension even when the order or set of dimensions differs. If one source row
            // repeats a dimension number, the later sub-row wins.
            Map<String, Long> valueIdMap = new HashMap<>(8);
            Map<String, String> valueNumberMap = new HashMap<>(8);
            Map<String, String> txtValMap = new HashMap<>(8);
            Map<String, Long> mainValueIdMap = new HashMap<>(8);
            Map<String, String> mainValueNumberMap = new HashMap<>(8);
            Map<String, String> mainTxtValMap = new HashMap<>(8);
            DynamicObject tallyRow = (DynamicObject) sourceTallyEntries.get(i);
            DynamicObjectCollection subEntry1 = tallyRow.getDynamicObjectCollection("asstactentry");
            if (subEntry1 != null && !subEntry1.isEmpty()) {
                for (int j = 0; j < subEntry1.size(); j++) {
                    DynamicObject row = (DynamicObject) subEntry1.get(j);
                    String assgrpNumber = row.getString("fieldname.number");
                    valueIdMap.put(assgrpNumber, row.getLong("value_id"));
                    valueNumberMap.put(assgrpNumber, row.getString("number"));
                    txtValMap.put(assgrpNumber, row.getString("txtval"));
                }
            }
            assTypeValueIdMap.put(i + "", valueIdMap);
            assTypeValueNumberMap.put(i + "", valueNumberMap);
            assTypeTxtValMap.put(i + "", txtValMap);

            DynamicObjectCollection mainSubEntry = tallyRow.getDynamicObjectCollection("mainasstactentry");
            if (mainSubEntry != null && !mainSubEntry.isEmpty()) {
                for (int j = 0; j < mainSubEntry.size(); j++) {
                    DynamicObject row = (DynamicObject) mainSubEntry.get(j);
                    String assgrpNumber = row.getString("mainfieldname.number");
                    mainValueIdMap.put(assgrpNumber, row.getLong("mainvalue_id"));
                    mainValueNumberMap.put(assgrpNumber, row.getString("mainnumber"));
                    mainTxtValMap.put(assgrpNumber, row.getString("maintxtval"));
                }
            }
            mainAssTypeValueIdMap.put(i + "", mainValueIdMap);
            mainAssTypeValueNumberMap.put(i + "", mainValueNumberMap);
            mainAssTypeTxtValMap.put(i + "", mainTxtValMap);
        }

        // 当前单据分录行
        DynamicObjectCollection currTallyEntries = model.getEntryEntity("tallyentryentity");
        // The loop runs over the source row count, and current row i pairs with source row i.
        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            Map<String, Long> valueIdMap = assTypeValueIdMap.get(i + "");
            Map<String, String> valueNumberMap = assTypeValueNumberMap.get(i + "");
            Map<String, String> txtValMap = assTypeTxtValMap.get(i + "");
            // The description is cleared first. A row with no account therefore ends with an empty
            // description, while its sub-entries are left as they were.
            model.setValue("assgrpdesc", null, i);
            DynamicObject tallyRow = (DynamicObject) currTallyEntries.get(i);
            DynamicObject accountObj = tallyRow.getDynamicObject("account");
            if (accountObj != null) {
                long accountId = accountObj.getLong("id");
                DynamicObjectCollection rowAssgrps = getAssgrpTypeIdsFromAccount(accountId);
                DynamicObjectCollection subEntries = tallyRow.getDynamicObjectCollection("asstactentry");
                // The sub-entries are rebuilt from the account's dimension setup, so the row ends
                // with exactly the account's dimensions. Source values for dimensions the account
                // lacks are dropped, and account dimensions missing from the source get null.
                subEntries.clear();
                for (DynamicObject rowAssgrp : rowAssgrps) {
                    // The row is added before the null check, so a setup line without an item
                    // still leaves a blank sub-row.
                    DynamicObject newRow = subEntries.addNew();
                    DynamicObject assgrp = rowAssgrp.getDynamicObject("asstactitem");
                    if (assgrp != null) {
                        String assgrpNumber = assgrp.getString("number");
                        String valueType = assgrp.getString("valuetype");
                        newRow.set("fieldname", assgrp);
                        newRow.set("isrequire", rowAssgrp.getBoolean("isrequire"));
                        // A text-type dimension receives only txtval, and other types receive only
                        // value id and number, never both.
                        if ("3".equals(valueType)) {
                            // valuetype 为文本类型时
                            newRow.set("txtval", txtValMap.get(assgrpNumber));
                        } else {
                            newRow.set("value_id", valueIdMap.get(assgrpNumber));
                            newRow.set("number", valueNumberMap.get(assgrpNumber));
                        }
                    }
                }
                // 刷新描述内容
                String desc = AsstactTypeUtil.getDesc(subEntries);
                // This runs after the rebuild so the description reflects the copied values.
                model.setValue("assgrpdesc", desc, i);
            }

            Map<String, Long> mainValueIdMap = mainAssTypeValueIdMap.get(i + "");
            Map<String, String> mainValueNumberMap = mainAssTypeValueNumberMap.get(i + "");
            Map<String, String> mainTxtValMap = mainAssTypeTxtValMap.get(i + "");
            // This is the same clearing for the main side. It stays empty when maincfitem is not
            // set, and the mainasstactentry rows are then left untouched.
            model.setValue("maincfassgrp", null, i);
            DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
            if (maincfitem != null) {
                long maincfitemId = maincfitem.getLong("id");
                DynamicObjectCollection rowMainCfs = getAssgrpTypeIdsFromMainCfItem(maincfitemId);
                DynamicObjectCollection subEntries = tallyRow.getDynamicObjectCollection("mainasstactentry");
                // The main sub-entries are rebuilt from the maincfitem setup and matched by
                // dimension number, as above.
                subEntries.clear();
                for (DynamicObject rowMainCf : rowMainCfs) {
                    // As above, a setup line without asstypeid still adds a blank sub-row.
                    DynamicObject newRow = subEntries.addNew();
                    DynamicObject asstypeid = rowMainCf.getDynamicObject("asstypeid");
                    if (asstypeid != null) {
                        String assgrpNumber = asstypeid.getString("number");
                        String valueType = asstypeid.getString("valuetype");
                        newRow.set("mainfieldname", asstypeid);
                        newRow.set("mainisrequire", rowMainCf.getBoolean("isrequire"));
                        if ("3".equals(valueType)) {
                            // valuetype 为文本类型时
                            newRow.set("maintxtval", mainTxtValMap.get(assgrpNumber));
                        } else {
                            newRow.set("mainvalue_id", mainValueIdMap.get(assgrpNumber));
                            newRow.set("mainnumber", mainValueNumberMap.get(assgrpNumber));
                        }
                    }
                }
                // 刷新描述内容
                String desc = AsstactTypeUtil.getDescMain(subEntries);
                // This is computed after the main sub-entries are complete, using the main-side
                // description helper.
                model.setValue("maincfassgrp", desc, i);
            }
        }
    }

}
