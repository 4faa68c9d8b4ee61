package kd.fi.fr.formplugin;

import com.alibaba.fastjson.JSON;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.fr.dto.AccountBookInfo;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.PeriodUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Form plugin for manual tally templates. Resolves organisation, account book,
 * period, account and cash flow item references when template data is imported.
 */
public class ManualTallyTplFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {
	private static final Log log = LogFactory.getLog(ManualTallyTplFormPlugin.class);

    /**
     * 封装辅助核算单据体为 Map，以辅助核算项 id 为 key，value 为 map，封装 value_id、valuenumber 或 txtval
     *
     * @param filledAss 辅助核算单据体数据
     * @return map 以辅助核算项 id 为 key，辅助核算值的 map 为 value
     */
    private Map<Long, Map<String, Object>> getFilledAssValueMap(DynamicObjectCollection filledAss) {
        // Builds one map per assistant row, keyed by fieldname_id. A later row with the same
        // fieldname_id replaces an earlier one, and an empty collection gives an empty map.
        Map<Long, Map<String, Object>> filledAssValueMap = new HashMap<>(8);
        for (DynamicObject itemAssgrp : filledAss) {
            Map<String, Object> itemAssValue = new HashMap<>(2);
            Long assgrpId = itemAssgrp.getLong("fieldname_id");
            String valueType = itemAssgrp.getString("fieldname.valuetype");
            // Value type "3" keeps only the text value. Every other type keeps value_id and
            // valuenumber instead, never both.
            if ("3".equals(valueType)) {
                itemAssValue.put("txtval", itemAssgrp.getString("txtval"));
            } else {
                itemAssValue.put("value_id", itemAssgrp.getLong("value_id"));
                itemAssValue.put("valuenumber", itemAssgrp.getString("valuenumber"));
            }
            filledAssValueMap.put(assgrpId, itemAssValue);
        }
        return filledAssValueMap;
    }

    /**
     * Null and 0 both count as unset, matching the 0L defaults used for org and book type ids.
     */
    public static boolean isNullOrZero(Long longValue) {
        return longValue == null || longValue == 0L;
    }

    /**
     * 根据核算组织、账簿类型、日期，返回期间
     * 期间来源于会计期间参数的会计期间类型
     * @param orgId 核算组织
     * @param bookTypeId 账簿类型
     * @param bookDate 日期
     * @return 包含 id、enddate 的期间
     */
    private DynamicObject getPriod(Long orgId, Long bookTypeId, Date bookDate) {
        // The period type comes from the org's book settings for this book type. Without it no
        // period can be derived, so the lookup stops here.
        Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(orgId, bookTypeId);
        Long periodType = priodMap.get("periodType");
        if (periodType == null) {
            throw new KDBizException(ResManager.loadKDString("会计期间类型获取失败。", "ManualTallyFormPlugin_37", "fi-fr-formplugin", new Object[0]));
        }
        Date beginDate = this.getCurPeriodBeginDate(orgId, bookTypeId);
        if (beginDate == null) {
            throw new KDBizException(ResManager.loadKDString("未查询到会计期间。", "ManualTallyFormPlugin_18", "fi-fr-formplugin", new Object[0]));
        }
        // Only id and enddate are loaded, and callers read exactly these two fields.
        DynamicObject[] periods = PeriodUtil.getPeriodByDate(bookDate, beginDate, "id,enddate", periodType);
        if (ArrayUtils.isEmpty(periods)) {
            throw new KDBizException(ResManager.loadKDString("未查询到会计期间。", "ManualTallyFormPlugin_18", "fi-fr-formplugin", new Object[0]));
        }
        // When several periods match the date, the first one returned is used.
        DynamicObject period = periods[0];
        return period;
    }

    /**
     * 根据科目表id和编号获取末级科目id
     *
     * @param accountTableId 科目表id
     * @param acct_nums      科目编号集合
     * @param orgId          核算组织
     * @param periodEndDate  期间结束日期
     * @return 科目编号-科目id映射关系
     */
    private Map<String, Long> getAcctID(Long accountTableId, Collection<String> acct_nums, Long orgId, Date periodEndDate) {
        // Accounts are limited to the org's visible base data, enabled, leaf-level, in the given
        // account table and valid on the period end date. Any number failing one of these is
        // absent from the result, and the caller treats absence as an error.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter numberFilter = new QFilter("number", "in", acct_nums);
        // 科目在期间结束日有效
        QFilter dateFilter = new QFilter("startdate", "<=", periodEndDate);
        // Validity is inclusive at both ends: startdate <= periodEndDate <= enddate.
        dateFilter.and(new QFilter("enddate", ">=", periodEndDate));
        QFilter[] filters = new QFilter[]{new QFilter("accounttable", "=", accountTableId), filter, enableFilter, numberFilter, new QFilter("isleaf", "=", "1"), dateFilter};
        Map<String, Long> acct = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData",
                "bd_accountview", "id, number",
                filters, null)) {
            for (Row row : ds) {
                // Duplicate numbers in the result keep the last row's id.
                acct.put(row.getString("number"), row.getLong("id"));
            }
        }
        return acct;
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> data = e.getSourceData();
        log.info("ManualTallyFormPlugin beforeImportData data:" + JSON.toJSONString(data));

        Map<String, Object> tallyCompanyMap = (Map<String, Object>) data.get("tallycompany");
        // 0L stands for "not resolved". If the template has no org and the form has no saved
        // record, both ids stay 0.
        Long orgId = 0L;
        Long bookTypeId = 0L;

        // 获取单据类型信息，看单据类型是否存在
        Map<String, String> group = (Map<String, String>) data.get("group");
        // The template must carry a group, and its number must be an existing leaf node.
        if (group == null) {
            log.info("模板中模式单据类别字段不存在");
            throw new KDBizException(ResManager.loadKDString( "模板中必须包含模式单据类别。", "ManualTallyTplListPlugin_10", "fi-fr-formplugin", new Object[0]));
        }
        String number = group.get("number");
        DataSet dataSet = DB.queryDataSet(this.getClass() + ".beforeImportData()", DBRoute.of("fi")
                , "select fid,fnumber,fname,fisleaf from t_fr_manual_tplgroup  where fnumber = ?", new Object[] {number});
        if (dataSet.hasNext()) {
            Row next = dataSet.next();
            // 获取单据类型的是否是末级
            Boolean fisleaf = next.getBoolean("fisleaf");
            if (!fisleaf) {
                throw new KDBizException(ResManager.loadKDString("模式单据类别请选择末级节点。", "ManualTallyTplListPlugin_8", "fi-fr-formplugin", new Object[0]));
            }
        } else {
            log.info("模式单据类别:[" + number + "]不存在");
            throw new KDBizException(ResManager.loadKDString("模式单据类别编码不存在。", "ManualTallyTplListPlugin_9", "fi-fr-formplugin", new Object[0]));
        }

        // 2.校验核算组织编码，核算组织是否存在，账簿类型编码，账簿类型是否存在
        if (null == tallyCompanyMap) {
            // 模板中没有核算组织时，取界面上已选择的核算组织和账簿类型
            if (getModel().getValue("id") != null) {
                Object orgObj = getModel().getValue("tallycompany_id");
                Object bookTypeObj = getModel().getValue("accountbook_id");
                if (orgObj != null) {
                    orgId = Long.valueOf(orgObj.toString());
                }
                if (bookTypeObj != null) {
                    bookTypeId = Long.valueOf(bookTypeObj.toString());
                }
            }
        } else {
            String orgNumber = (String) tallyCompanyMap.get("number");

            DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", orgNumber).toArray());
            if (null == orgObj) {
                throw new KDBizException(String.format(ResManager.loadKDString( "编码为“%s”的核算组织不存在。", "ManualTallyFormPlugin_25", "fi-fr-formplugin", new Object[0]), orgNumber));
            }
            orgId = orgObj.getLong("id");

            AccountBookInfo bookInfo = null;

            // Once an org is given, the account book becomes mandatory.
            if (data.get("accountbook") == null) {
                throw new KDBizException(ResManager.loadKDString("该核算组织对应的账簿数据未找到。", "ManualTallyFormPlugin_26", "fi-fr-formplugin", new Object[0]));
            }
            Map<String, Object> bookType = (Map<String, Object>) data.get("accountbook");
            String bookTypeNum = (String) bookType.get("number");
            bookInfo = new AccountBookInfo(orgNumber, bookTypeNum);

            // The book must exist (non-zero id) and must not be disabled (enable "0").
            if (null == bookInfo || bookInfo.getId() == 0L || "0".equals(bookInfo.getEnable())) {
                throw new KDBizException(ResManager.loadKDString("该核算组织对应的账簿数据未找到。", "ManualTallyFormPlugin_26", "fi-fr-formplugin", new Object[0]));
            }
            bookTypeId = bookInfo.getBookTypeId();
        }
        // 3.查询期间
        // 3.1 获取记账日期
        Date bookDate = (Date) getModel().getValue("bookdate");
        Object bookDateObj = data.get("bookdate");
        if (bookDateObj instanceof String) {
            String bookDateStr = (String) bookDateObj;
            try {
                bookDate = DateUtils.parseDate(bookDateStr, ManualTallyTplFormPlugin.DATE_PARSE_PATTERNS);
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        } else if (bookDateObj instanceof Date) {
            bookDate = (Date) bookDateObj;
        }

        // The period's id drives the account table and the cash flow version, and its end date
        // drives account validity.
        DynamicObject period = getPriod(orgId, bookTypeId, bookDate);
        Long periodId = period.getLong("id");
        Date periodEndDate = period.getDate("enddate");

        // 4.获取科目表
        Long accountTableId = getAccountTableId(orgId, bookTypeId, periodId);

        // 5.科目核对
        List<Map<String, Object>> entries = (List<Map<String, Object>>) data.getOrDefault("tallyentryentity"
                , Collections.emptyList());
        // Every entry must carry an account map with a number. The set removes duplicate numbers
        // before the query.
        Set<String> accountNums = entries.stream().map(entry -> (Map<String, Object>) entry.get("account"))
                .map(accountValue -> (String) accountValue.get("number")).collect(Collectors.toSet());
        Map<String, Long> acctID = getAcctID(accountTableId, accountNums, orgId, periodEndDate);

        // 6.现金流核对
        Set<String> maincfitemNums = entries.stream().filter(r -> r.get("maincfitem") != null).map(entry -> (Map<String, Object>) entry.get("maincfitem"))
                .map(maincfitemValue -> (String) maincfitemValue.get("number")).collect(Collectors.toSet());
        Map<String, CashFlowItemVO> cashFlowCashMap = new HashMap<>(maincfitemNums.size());
        // With no cash flow numbers the map stays empty and no query is made.
        if (!maincfitemNums.isEmpty()) {
            cashFlowCashMap = CashFlowItemHelper.loadForVersion(maincfitemNums.toArray(new String[0]), orgId, period.getLong("id"));
        }

        // 7.校验通过后修改数据
        for (Map<String, Object> obj : entries) {
            // 8.科目校验并设置id
            Map<String, Object> account = (Map<String, Object>) obj.get("account");
            String accountNum = (String) account.get("number");
            // One unknown account aborts the whole import. Entries before it have already been
            // rewritten.
            if (!acctID.containsKey(accountNum)) {
                // 如果科目编号不存在则直接报错
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "该组织下未找到编码为：%s的科目数据，或该科目不是明细科目。", "ManualTallyFormPlugin_23", "fi-fr-formplugin", new Object[0]), accountNum));
            }
            account.put("id", acctID.get(accountNum));
            // The resolved id is stored with importprop set to "id", so this reference carries its
            // id rather than relying on the number alone.
            account.put("importprop", "id");

            // 9.现金流核对并设置id
            Map<String, Object> maincfitem = (Map<String, Object>) obj.get("maincfitem");
            if (maincfitem == null)
                continue;
            String maincfitemNum = (String) maincfitem.get("number");
            // Unlike accounts, an unresolved cash flow item is not an error. The entry keeps its
            // imported number unchanged.
            if (!cashFlowCashMap.containsKey(maincfitemNum)) {
                continue;
            }

            maincfitem.put("id", cashFlowCashMap.get(maincfitemNum).getId());
            maincfitem.put("importprop", "id");
        }

    }
    
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        initAsstTypeSubEntryAction(e);
        
        // Every imported template starts as a draft, flagged as imported and not yet verified.
        model.setValue("status", BillStatusEnum.DRAFT_STATUS.getType());
		model.setValue("importtag", "1");
		model.setValue("verifytag", "N");
    }
}
