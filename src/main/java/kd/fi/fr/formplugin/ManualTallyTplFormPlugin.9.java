package kd.fi.fr.formplugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.PeriodUtil;
import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Import plugin that cuts basedata matches for the maincfitem and account fields on tally entry
 * rows down to one id, chosen by company, account book and period.
 */
public class ManualTallyTplFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener
        , RowClickEventListener {

    private final static Log log = LogFactory.getLog(ManualTallyTplFormPlugin.class);


    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        // This holds when any search key is maincfitem or account.
        boolean isFilter1 = searchResult.keySet().stream().anyMatch(p -> "maincfitem".equals(p.getFieldKey()) || "account".equals(p.getFieldKey()));
        // Some value list must be non-empty, but it may belong to any key; with nothing to pick
        // from, the search result is left alone.
        boolean isFilter2 = !searchResult.isEmpty() && isFilter1 && searchResult.values().stream().anyMatch(p -> !p.isEmpty());
        // This cast assumes the import source is a RowMapper; any other source throws
        // ClassCastException.
        RowMapper source1 = (RowMapper) e.getSource();
        DynamicObject targetObj = source1.getTargetObj();
        // Only entry rows are handled, and the target then becomes the header, so bookdate,
        // tallycompany and accountbook come from the header.
        if ("tallyentryentity".equals(targetObj.getDataEntityType().getName()) && isFilter2) {
            targetObj = (DynamicObject) targetObj.getParent();
            //单据日期
            Date newBookDate = targetObj.getDate("bookdate");
            //父级源数据中有记账日期时，以其为准
            if (source1.getParent() != null && source1.getParent().getSourceObj() != null) {
                // A String bookdate is parsed and failure aborts the import. A Date is used as is.
                // Null or any other type is only logged and the header date stays.
                Map<String, Object> sourceObj = source1.getParent().getSourceObj();
                Object bookdate = sourceObj.get("bookdate");
                if (bookdate instanceof String) {
                    try {
                        newBookDate = DateUtils.parseDate((String) bookdate, DATE_PARSE_PATTERNS);
                    } catch (Exception exception) {
                        throw new KDBizException("The imported accounting date cannot be converted to date format exception");
                    }
                } else if (bookdate instanceof Date) {
                    newBookDate = (Date) bookdate;
                } else {
                    log.error("The imported accounting date cannot be converted to date format");
                }
            }
            DynamicObject tallyCompany = targetObj.getDynamicObject("tallycompany");
            DynamicObject accountBook = targetObj.getDynamicObject("accountbook");
            // The header is missing a company or book, so the method returns and the framework's
            // own matches stay in place.
            if (tallyCompany == null || accountBook == null) {
                String msg = ResManager.loadKDString("导入单据，核算组织或者账簿类型为空。", "ManualTallyFormPlugin_59", "fi-fr-formplugin", new Object[]{});
                log.error(msg);
                return;
            }
            long companyId = tallyCompany.getLong("id");
            long bookTypeId = accountBook.getLong("id");

            Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
            Long periodType = priodMap.get("periodType");
            // A period type of 0 counts as not found, the same as null.
            if (periodType == null || periodType.equals(0L)) {
                String msg = String.format(ResManager.loadKDString("导入单据，找不到会计期间类型。companyId:%1$s,bookTypeId:%2$s。", "ManualTallyFormPlugin_60", "fi-fr-formplugin", new Object[]{}), companyId, bookTypeId);
                log.error(msg);
                return;
            }
            //获取当前期间开始日期
            Date beginDate = getCurPeriodBeginDate(companyId, bookTypeId);
            // query periods
            DynamicObject[] periods = null;
            // The period lookup needs both dates; if either is null, periods stays null and the
            // method logs and returns.
            if (newBookDate != null && beginDate != null) {
                periods = PeriodUtil.getPeriodByDate(newBookDate, beginDate, "id,enddate", periodType);
            }
            if (periods == null || periods.length == 0) {
                String msg = String.format(ResManager.loadKDString("导入单据，找不到会计期间。newBookDate:%1$s,beginDate:%2$s,periodType:%3$s。", "ManualTallyFormPlugin_61", "fi-fr-formplugin", new Object[]{}), newBookDate, beginDate, periodType);
                log.error(msg);
                return;
            }

            // Only the first period found is used. Its id selects the account table and its end
            // date drives the account validity check.
            DynamicObject period = periods[0];
            Long periodId = period.getLong("id");
            Date periodEndDate = period.getDate("enddate");



            searchResult.forEach((k, v) -> {
                if ("maincfitem".equals(k.getFieldKey())) {
                    if (v.isEmpty()) {
                        // This return leaves the lambda, so only this key is skipped.
                        return;
                    }
                    if (v.size() > 1) {
                        String msg = String.format(ResManager.loadKDString("导入的主表项目存在多个值，【%s】。", "ManualTallyFormPlugin_62", "fi-fr-formplugin", new Object[]{}), org.apache.commons.lang3.StringUtils.join(v, ","));
                        log.info(msg);
                    }
                    // Candidate values are assumed to be Long ids; anything else throws
                    // ClassCastException.
                    List<Long> ids = v.stream().map(p -> (Long) p).collect(Collectors.toList());
                    List<Long> acctID = checkMaincfitemID(ids, companyId);

                    // The list never ends up empty. If filtering keeps ids, the first kept id
                    // wins; if it keeps none, the first original candidate wins. With candidates
                    // [11, 12], keeping [12] gives [12] and keeping none gives [11].
                    if (acctID.size() > 1) {
                        String msg = String.format(ResManager.loadKDString("导入的主表项目经过滤后还存在多条情况【%s】，取第一条数据。", "ManualTallyFormPlugin_63", "fi-fr-formplugin", new Object[]{}), org.apache.commons.lang3.StringUtils.join(ids, ","));
                        log.error(msg);
                        searchResult.put(k, Collections.singletonList(acctID.get(0)));
                    } else if (acctID.size() == 0) {
                        String msg = ResManager.loadKDString("导入的主表项目不满足条件,取第一条数据系统过滤出来的第一条数据。", "ManualTallyFormPlugin_64", "fi-fr-formplugin", new Object[]{});
                        log.error(msg);
                        searchResult.put(k, Collections.singletonList(ids.get(0)));
                    } else {
                        searchResult.put(k, Collections.singletonList(acctID.get(0)));
                    }
                } else if ("account".equals(k.getFieldKey())) {
                    if (v.isEmpty()) {
                        return;
                    }
                    if (v.size() > 1) {
                        String msg = String.format(ResManager.loadKDString("导入的科目存在多个值，【%s】。", "ManualTallyFormPlugin_65", "fi-fr-formplugin", new Object[]{}), org.apache.commons.lang3.StringUtils.join(v, ","));
                        log.info(msg);
                    }

                    List<Long> ids = v.stream().map(p -> (Long) p).collect(Collectors.toList());

                    // The table is looked up once per account key. A missing table throws and
                    // aborts the import.
                    Long accountTableId = getAccountTableId(companyId, bookTypeId, periodId);
                    List<Long> acctID = checkAcctID(accountTableId, ids, companyId, periodEndDate);
                    if (acctID.size() > 1) {
                        String msg = String.format(ResManager.loadKDString("导入的科目经过滤后还存在多条情况【%s】，取第一条数据。", "ManualTallyFormPlugin_66", "fi-fr-formplugin", new Object[]{}), org.apache.commons.lang3.StringUtils.join(ids, ","));
                        log.error(msg);
                        searchResult.put(k, Collections.singletonList(acctID.get(0)));
                    } else if (acctID.size() == 0) {
                        String msg = ResManager.loadKDString("导入的科目不满足条件,取第一条数据系统过滤出来的第一条数据。", "ManualTallyFormPlugin_67", "fi-fr-formplugin", new Object[]{});
                        log.error(msg);
                        searchResult.put(k, Collections.singletonList(ids.get(0)));
                    } else {
                        searchResult.put(k, Collections.singletonList(acctID.get(0)));
                    }

                }
            });

        }

    }



    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
    }

    /**
     * Keeps ids that are visible to the org, enabled, leaf, not isprefit and whose direction is
     * not "b". No sort order is passed, so results follow query order, not input order.
     */
    private List<Long> checkMaincfitemID(@NotNull List<Long> ids, Long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        QFilter filter1 = new QFilter("enable", "=", "1");
        QFilter filter2 = new QFilter("id", "in", ids);
        QFilter filter3 = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", false))
                .and(new QFilter("direction", "!=", "b"));
        QFilter[] filters = {filter, filter1, filter2, filter3};
        List<Long> acct = new ArrayList<>(ids.size());
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData", "gl_cashflowitem", "id", filters, null)) {
            for (Row row : ds) {
                acct.add(row.getLong("id"));
            }
        }
        return acct;
    }

    private Long getAccountTableId(Long orgId, Long bookTypeId, Long periodId) {
        Long accountTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        // A value of 0 means no account table is configured for this book and period.
        if (accountTableId == 0) {
            throw new KDBizException(ResManager.loadKDString("请先在会计账簿配置科目表。", "ManualTallyFormPlugin_8", "fi-fr-formplugin", new Object[0]));
        }
        return accountTableId;
    }

    /**
     * Keeps ids that belong to the given account table, are visible to the org, enabled and leaf,
     * and whose startdate..enddate range includes the period end date.
     */
    private List<Long> checkAcctID(Long accountTableId, @NotNull List<Long> ids, Long orgId, Date periodEndDate) {
        //基础数据过滤
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter filter1 = new QFilter("enable", "=", "1");
        QFilter filter2 = new QFilter("id", "in", ids);
        //日期过滤(期间结束日期必须在科目有效日期之间)
        QFilter dateFilter = new QFilter("startdate", "<=", periodEndDate);
        dateFilter.and(new QFilter("enddate", ">=", periodEndDate));
        QFilter[] filters = {
                new QFilter("accounttable", "=", accountTableId),
                filter,
                filter1,
                filter2,
                new QFilter("isleaf", "=", "1"),
                dateFilter
        };
        List<Long> acct = new ArrayList<>(ids.size());
        try (
                DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData", "bd_accountview", "id",
                        filters, null)) {
            for (Row row : ds) {
                acct.add(row.getLong("id"));
            }
        }
        return acct;
    }
}
