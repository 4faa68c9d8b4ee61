/*
 * Backs a dialog that edits one stored auto-fill configuration per accounting org, user and book
 * type for manual tally vouchers. afterCreateNewData reads orgId and bookTypeId from the show
 * parameters and the user id from the context. It caches all three as JSON in the page cache, then
 * lets initFormData fill the entry grid and the two header checkboxes from the record the helper
 * returns. propertyChanged keeps the takelastrow flags of linked rows and the header checkboxes
 * consistent with each other. The save button calls saveAutoFillConfig, which reads the page cache
 * written on open, so it depends on afterCreateNewData having run to the end; the dialog then
 * closes.
 */
package kd.fi.fr.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fr.helper.ManualTallyBillHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 手工凭证自动携带配置 表单插件
 */
public class ManualTallySettingsFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(ManualTallySettingsFormPlugin.class);

    private static final String FORM_NUMBER = "fr_manualtally_settings";

    /**
     * Entry grid with one row per carried field. Each row holds a reference to a field record
     * (ENTRY_FIELD) and the takelastrow flag, and rows are located by that field record's number,
     * not by position.
     */
    private static final String AUTO_FILL_ENTRY = "autofillentry";

    private static final String ENTRY_FIELD = "field";

    /**
     * Per-row boolean that propertyChanged links across related rows and that saveAutoFillConfig
     * writes into the stored config entry for the same field.
     */
    private static final String ENTRY_TAKELASTROW = "takelastrow";

    //携带凭证基础信息
    private static final String TAKE_BASE_INFO = "takebaseinfo";
    //修改分录后法对应的同步修改
    private static final String SYNC_AFTER_MODIFY = "syncaftermodify";

    /**
     * Field numbers compared against the number of each row's field record; a number with no row
     * in the grid makes getFieldRowIndex return -1.
     */
    private static final String FIELD_TALLYABSTRACT = "tallyabstract";
    private static final String FIELD_ACCOUNT = "account";
    private static final String FIELD_ASSGRPDESC = "assgrpdesc";
    private static final String FIELD_EXRATE = "exrate";
    private static final String FIELD_RATEDATE = "ratedate";
    private static final String FIELD_CUSCURRENCY = "cuscurrency";

    /**
     * Page cache keys written when the dialog opens. Org, user and book type are stored
     * JSON-serialized and read back as Long on save. The config id is stored as a plain string and
     * stays unset when the loaded record has no id yet, which is how saving tells an insert from
     * an update.
     */
    private static final String CACHE_ORG_ID = "cache_org_id";
    private static final String CACHE_USER_ID = "cache_user_id";
    private static final String CACHE_BOOK_TYPE_ID = "cache_book_type_id";
    private static final String CACHE_CURRENT_AUTOFILL_ID = "cache_current_autofill_id";

    private static final String BTN_SAVE = "btn_save";


    /**
     * Registers the save button so that its clicks reach click().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        //自动携带配置按照组织-用户-账簿为唯一
        Object userId = ContextUtil.getUserId();
        Object orgId = param.getCustomParam("orgId");
        // Both checks return before anything is cached or loaded, leaving the grid empty and the
        // page cache without org, user or book type.
        if (orgId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("页面核算组织为空，请刷新后重试或联系管理员。", "ManualTallySettingsFormPlugin_0", "fi-fr-formplugin", new Object[0]));
            log.error(String.format("打开自动携带设置页面出现异常！页面传递的参数存在空值：[orgId = %s], [userId = %s]", orgId, userId));
            return;
        }
        Object bookTypeId = param.getCustomParam("bookTypeId");
        if (bookTypeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("页面账簿类型为空，请刷新后重试或联系管理员。", "ManualTallySettingsFormPlugin_1", "fi-fr-formplugin", new Object[0]));
            log.error(String.format("打开自动携带设置页面出现异常！页面传递的参数存在空值：[bookTypeId = %s], [userId = %s]", bookTypeId, userId));
            return;
        }
        //将参数缓存进页面
        this.getPageCache().put(CACHE_ORG_ID,SerializationUtils.toJsonString(orgId));
        this.getPageCache().put(CACHE_BOOK_TYPE_ID,SerializationUtils.toJsonString(bookTypeId));
        this.getPageCache().put(CACHE_USER_ID,SerializationUtils.toJsonString(userId));

        // The three ids are parsed from their string form, so each must be a decimal long; a
        // non-numeric value throws NumberFormatException here.
        initFormData(Long.parseLong(orgId.toString()),Long.parseLong(bookTypeId.toString()), Long.parseLong(userId.toString()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //每次只针对一个属性的变化
        IDataModel dataModel = this.getModel();
        // Only the first entry of the change set is read, so a change that covers several rows is
        // handled for its first row only.
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        // Ticking either header checkbox clears takelastrow on the abstract row, and ticking
        // takelastrow on the abstract row clears both checkboxes. A user edit therefore cannot
        // leave both settings on.
        if (StringUtils.equals(propName, TAKE_BASE_INFO)) {
            Boolean isChecked = (Boolean) propValue;
            if (isChecked) {
                int rowIndex = getFieldRowIndex(FIELD_TALLYABSTRACT);
                dataModel.setValue(ENTRY_TAKELASTROW, Boolean.FALSE, rowIndex);
            }
        }else if (StringUtils.equals(propName, SYNC_AFTER_MODIFY)) {
            Boolean isChecked = (Boolean) propValue;
            if (isChecked) {
                int abstractRowIndex = getFieldRowIndex(FIELD_TALLYABSTRACT);
                //同步修改辅助核算和汇率的情况下，摘要只能携带凭证摘要
                dataModel.setValue(ENTRY_TAKELASTROW, Boolean.FALSE, abstractRowIndex);
            }
        }else if (StringUtils.equals(propName, ENTRY_TAKELASTROW)){
            // The changed row's field record decides which linked rows change; those rows are then
            // found by field number.
            int rowIndex = valueSet[0].getRowIndex();
            //处理几个特殊的字段携带的联动影响
            DynamicObject fieldObj = (DynamicObject) this.getModel().getValue(ENTRY_FIELD, rowIndex);
            String fieldNumber = fieldObj.getString("number");
            Boolean isChecked = (Boolean) propValue;
            // Currency, rate and rate date move as a group: ticking the cuscurrency row sets
            // exrate and ratedate to true, and unticking exrate sets cuscurrency and ratedate to
            // false. Account and assgrpdesc are linked one way: ticking assgrpdesc ticks account,
            // and unticking account unticks assgrpdesc, so these edits keep assgrpdesc from
            // staying ticked while account is unticked.
            if (isChecked) {
                //此处默认在打开页面的时候，上面字段的携带依赖不会存在问题
                if (FIELD_TALLYABSTRACT.equals(fieldNumber)) {
                    //摘要携带最后一次，那么同步携带辅助核算和汇率的修改按钮将不再可用
                    dataModel.setValue(TAKE_BASE_INFO, Boolean.FALSE);
                    dataModel.setValue(SYNC_AFTER_MODIFY, Boolean.FALSE);
                }else if (FIELD_ASSGRPDESC.equals(fieldNumber)) {
                    //辅助核算携带最后一次，那么会计科目也携带最后一次
                    int fieldRowIndex = getFieldRowIndex(FIELD_ACCOUNT);
                    dataModel.setValue(ENTRY_TAKELASTROW, Boolean.TRUE, fieldRowIndex);
                }else if (FIELD_CUSCURRENCY.equals(fieldNumber)) {
                    //原币币别携带最后一次，那么汇率和汇率日期也携带最后一次
                    int fieldRowIndex = getFieldRowIndex(FIELD_EXRATE);
                    dataModel.setValue(ENTRY_TAKELASTROW, Boolean.TRUE, fieldRowIndex);
                    fieldRowIndex = getFieldRowIndex(FIELD_RATEDATE);
                    dataModel.setValue(ENTRY_TAKELASTROW, Boolean.TRUE, fieldRowIndex);
                }else if (FIELD_EXRATE.equals(fieldNumber)) {
                    //汇率携带最后一次，那么原币币别和汇率日期也携带最后一次
                    int fieldRowIndex = getFieldRowIndex(FIELD_CUSCURRENCY);
                    dataModel.setValue(ENTRY_TAKELASTROW, Boolean.TRUE, fieldRowIndex);
                    fieldRowIndex = getFieldRowIndex(FIELD_RATEDATE);
                    dataModel.setValue(ENTRY_TAKELASTROW, Boolean.TRUE, fieldRowIndex);
                }else if (FIELD_RATEDATE.equals(fieldNumber)) {
                    //汇率日期携带最后一次，那么原币币别和汇率也携带最后一次
                    int fieldRowIndex = getFieldRowIndex(FIELD_CUSCURRENCY);
                    dataModel.setValue(ENTRY_TAKELASTROW, Boolean.TRUE, fieldRowIndex);
                    fieldRowIndex = getFieldRowIndex(FIELD_EXRATE);
                    dataModel.setValue(ENTRY_TAKELASTROW, Boolean.TRUE, fieldRowIndex);
                }
            }else{
                if (FIELD_ACCOUNT.equals(fieldNumber)) {
                    //会计科目取消携带最后一次，那么辅助核算也不能携带最后一次
                    int fieldRowIndex = getFieldRowIndex(FIELD_ASSGRPDESC);
                    dataModel.setValue(ENTRY_TAKELASTROW, Boolean.FALSE, fieldRowIndex);
                }else if (FIELD_CUSCURRENCY.equals(fieldNumber)) {
                    //原币币别取消携带最后一次，那么汇率和汇率日期也不能携带最后一次
                    int fieldRowIndex = getFieldRowIndex(FIELD_EXRATE);
                    dataModel.setValue(ENTRY_TAKELASTROW, Boolean.FALSE, fieldRowIndex);
                    fieldRowIndex = getFieldRowIndex(FIELD_RATEDATE);
                    dataModel.setValue(ENTRY_TAKELASTROW, Boolean.FALSE, fieldRowIndex);
                }else if (FIELD_EXRATE.equals(fieldNumber)) {
                    //汇率取消携带最后一次，那么原币币别和汇率日期也不能携带最后一次
                    int fieldRowIndex = getFieldRowIndex(FIELD_CUSCURRENCY);
                    dataModel.setValue(ENTRY_TAKELASTROW, Boolean.FALSE, fieldRowIndex);
                    fieldRowIndex = getFieldRowIndex(FIELD_RATEDATE);
                    dataModel.setValue(ENTRY_TAKELASTROW, Boolean.FALSE, fieldRowIndex);
                }else if (FIELD_RATEDATE.equals(fieldNumber)) {
                    //汇率日期取消携带最后一次，那么原币币别和汇率也不能携带最后一次
                    int fieldRowIndex = getFieldRowIndex(FIELD_CUSCURRENCY);
                    dataModel.setValue(ENTRY_TAKELASTROW, Boolean.FALSE, fieldRowIndex);
                    fieldRowIndex = getFieldRowIndex(FIELD_EXRATE);
                    dataModel.setValue(ENTRY_TAKELASTROW, Boolean.FALSE, fieldRowIndex);
                }

            }
        }
    }
    /**
     * 获取到指定字段所在分录的行索引位置
     */
    private int getFieldRowIndex(String number) {
        DynamicObjectCollection entities = this.getModel().getEntryEntity(AUTO_FILL_ENTRY);
        int rowIndex = 0;
        for (DynamicObject entity : entities) {
            String fieldNumber = entity.getString("field.number");
            if (number.equals(fieldNumber)) {
                return rowIndex;
            }
            rowIndex++;
        }
        return -1;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sourceCtrl = (Control) evt.getSource();
        String key = sourceCtrl.getKey();
        // The dialog closes only after saveAutoFillConfig returns; an exception during save leaves
        // it open.
        if (BTN_SAVE.equals(key)){
            saveAutoFillConfig();
            //弹框点击保存成功后直接回到业务表格
            this.getView().close();
        }
    }
    /**
     * 保存新增或者修改的自动携带配置
     */
    private void saveAutoFillConfig() {
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(AUTO_FILL_ENTRY);
        //将用户当前分录选择情况存在map中
        //key为分录字段id，value为分录动态行
        Map<Long,DynamicObject> map = new HashMap<>();
        // Maps each grid row by its field id; if two rows share a field id, the later row replaces
        // the earlier one.
        for (DynamicObject dyn : entryEntity) {
            Long fieldId = dyn.getLong("field.id");
            boolean takelastrow = dyn.getBoolean("takelastrow");
            map.put(fieldId,dyn);
        }

        //得到缓存的参数，以及自动携带配置是否存在的标识
        String orgIdJson = this.getPageCache().get(CACHE_ORG_ID);
        String userIdJson = this.getPageCache().get(CACHE_USER_ID);
        String bookTypeIdJson = this.getPageCache().get(CACHE_BOOK_TYPE_ID);
        String autoFillId = this.getPageCache().get(CACHE_CURRENT_AUTOFILL_ID);
        // Values cached as JSON in afterCreateNewData are turned back into Long here.
        Long orgId = SerializationUtils.fromJsonString(orgIdJson, Long.class);
        Long userId = SerializationUtils.fromJsonString(userIdJson, Long.class);
        Long bookTypeId = SerializationUtils.fromJsonString(bookTypeIdJson, Long.class);

        DynamicObject autoFillObj = null;
        // A blank cached id means initFormData got a record with a null or zero id, so a new
        // record is built from every grid row. Otherwise the stored record is loaded and updated
        // in place.
        if (StringUtils.isBlank(autoFillId)) {
            //无配置信息，新增数据
            //首次配置的时候全部维护，这里不用map中的值
            autoFillObj = BusinessDataServiceHelper.newDynamicObject("fr_manualtally_autofill");
            autoFillObj.set("org",orgId);
            autoFillObj.set("user",userId);
            autoFillObj.set("accountbook",bookTypeId);
            autoFillObj.set("syncaftermodify", dataModel.getValue("syncaftermodify"));
            autoFillObj.set("takebaseinfo", dataModel.getValue("takebaseinfo"));
            DynamicObjectCollection configEntry = autoFillObj.getDynamicObjectCollection("autofillconfigentry");
            //遍历页面动态行
            DynamicObjectCollection entrys = dataModel.getEntryEntity(AUTO_FILL_ENTRY);
            // seq numbers follow grid order starting at 1, so the third row gets seq 3.
            int index = 1;
            for (DynamicObject entry : entrys) {
                DynamicObject configEntity = new DynamicObject(configEntry.getDynamicObjectType());
                configEntity.set("seq",index);
                configEntity.set("field",entry.getDynamicObject("field"));
                configEntity.set("takelastrow",entry.getBoolean("takelastrow"));
                configEntry.add(configEntity);
                index++;
            }
        }else{
            //有自动携带配置信息，修改数据
            autoFillObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(autoFillId)),"fr_manualtally_autofill");
            //更新页面带出的关联变量
            autoFillObj.set("syncaftermodify", dataModel.getValue("syncaftermodify"));
            autoFillObj.set("takebaseinfo", dataModel.getValue("takebaseinfo"));
            DynamicObjectCollection autofillconfigentry = autoFillObj.getDynamicObjectCollection("autofillconfigentry");
            for (DynamicObject dynamicObject : autofillconfigentry) {
                //根据配置实体的分录数据获取到对应map中的分录
                Long fieldId = dynamicObject.getLong("field.id");
                DynamicObject dyn = map.get(fieldId);
                boolean takelastrow = dyn.getBoolean("takelastrow");
                dynamicObject.set("takelastrow",takelastrow);
            }
        }
        // Persists either the new or the updated record in one call.
        SaveServiceHelper.save(new DynamicObject[] {autoFillObj});
    }

    /**
     * 默认加载当前组织-账簿-用户唯一的自动携带配置信息
     * @param orgId 核算组织
     * @param bookTypeId 账簿
     * @param userId 用户
     */
    private void initFormData(Long orgId, Long bookTypeId, Long userId) {
        // The helper returns a config record for the three ids. When its id is null or 0, no id is
        // cached, so the next save inserts a new record instead of updating.
        DynamicObject autoFillObj = ManualTallyBillHelper.queryDefaultIfNotExistAutoFill(orgId, bookTypeId, userId);
        Long autoFillId = autoFillObj.getLong("id");
        if (autoFillId != null && autoFillId != 0){
            getPageCache().put(CACHE_CURRENT_AUTOFILL_ID,autoFillId.toString());
        }
        IDataModel dataModel = this.getModel();

        DynamicObjectCollection entries = autoFillObj.getDynamicObjectCollection("autofillconfigentry");
        //先删除分录数据(重新增加分录数据后再同步关联变量)
        dataModel.deleteEntryData(AUTO_FILL_ENTRY);
        //刷新分录之前重新开始初始化数据，防止多次打开页面分录数据错误
        dataModel.beginInit();
        //批量增加页面的新行
        dataModel.batchCreateNewEntryRow(AUTO_FILL_ENTRY,entries.size());
        int i = 0;
        for (DynamicObject entry : entries) {
            Long fieldId = entry.getLong("field.id");
            //根据库里的自动携带配置找到携带字段，加入分录
            DynamicObject cfgField = BusinessDataServiceHelper.loadSingle(fieldId,"fr_manualtally_cfgfields");
            dataModel.setValue(ENTRY_FIELD,cfgField,i);
            dataModel.setValue(ENTRY_TAKELASTROW,Boolean.valueOf(entry.getBoolean(ENTRY_TAKELASTROW)),i);
            i++;
        }
        //结束批量新增分录操作
        dataModel.endInit();
        //给关联变量赋值
        dataModel.setValue(TAKE_BASE_INFO,autoFillObj.getBoolean(TAKE_BASE_INFO));
        // The header checkboxes are set only after endInit, once the rows they relate to are in
        // place.
        dataModel.setValue(SYNC_AFTER_MODIFY, autoFillObj.getBoolean(SYNC_AFTER_MODIFY));
        //更新自动携带面板令分录数据在页面显示
        this.getView().updateView("flexpanelap");
    }
}
