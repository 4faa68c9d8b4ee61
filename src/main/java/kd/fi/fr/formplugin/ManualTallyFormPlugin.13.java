package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.PeriodUtil;
import org.apache.http.client.utils.DateUtils;

public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener,
        EntryGridSetRowDataListener, EntryGridBindDataListener {

    private static final Log log = LogFactory.getLog(ManualTallyFormPlugin.class);

    /**
     * Handler for changing the account of an entry row after the book date changed
     */
    @FunctionalInterface
    private interface BookDateChangeHandler {

        /**
         * Replaces the account of an entry row
         *
         * @param newAccount the account found for the new period, may be null
         * @param hisAccount the account currently on the entry row
         * @param rowIndex   entry row index
         */
        void changeAccount(DynamicObject newAccount, DynamicObject hisAccount, int rowIndex);
    }

    /**
     * 未勾选 oribackcal 时，若 amount 与原币金额均不为0，则 [tallyamount]=[原币金额]
     *
     * @param amount   值
     * @param rowIndex 修改的行号
     */
    private void setOriAmountToTallyAmountWhenStandardAmountChanged(BigDecimal amount, int rowIndex) {
        IDataModel dataModel = getModel();
        boolean oriBackCal = (boolean) dataModel.getValue("oribackcal");
        if (!oriBackCal) {
            BigDecimal oriAmount = (BigDecimal) dataModel.getValue("oriamount", rowIndex);
            // compareTo ignores scale, so 0.00 counts as zero. For example, amount 50 with
            // oriamount 100 sets tallyamount to 100, while oriamount 0 leaves tallyamount as it
            // is.
            if (BigDecimal.ZERO.compareTo(amount) != 0 && BigDecimal.ZERO.compareTo(oriAmount) != 0) {
                dataModel.setValue("tallyamount", oriAmount, rowIndex);
            }
        }
    }

    /**
     * 未勾选 oribackcal 时，若 amount 与原币金额均不为0，则 [loanamount]=[原币金额]
     *
     * @param amount   值
     * @param rowIndex 修改的行号
     */
    private void setOriAmountToLoanAmountWhenLoanStanAmountChanged(BigDecimal amount, int rowIndex) {
        IDataModel dataModel = getModel();
        boolean oriBackCal = (boolean) dataModel.getValue("oribackcal");
        if (!oriBackCal) {
            BigDecimal oriAmount = (BigDecimal) dataModel.getValue("oriamount", rowIndex);
            // Same rule as for tallyamount: with amount 50 and oriamount 100, loanamount becomes
            // 100.
            if (BigDecimal.ZERO.compareTo(amount) != 0 && BigDecimal.ZERO.compareTo(oriAmount) != 0) {
                dataModel.setValue("loanamount", oriAmount, rowIndex);
            }
        }
    }


    /**
     * 将指定单据的 isgenvoucher 更新为 value 并保存
     *
     * @param pkIds 单据主键
     * @param value isgenvoucher 的新值
     */
    private void isGenVoucher(List<Object> pkIds, String value) {
        // An empty or null list returns before any load or save.
        if (CollectionUtils.isEmpty(pkIds)) {
            return;
        }
        // Only isgenvoucher is loaded, so the save writes back bills that carry just that field.
        DynamicObject[] bills = BusinessDataServiceHelper.load("fr_manualtallybill",
                "isgenvoucher", new QFilter("id", "in", pkIds).toArray());
        for (DynamicObject bill : bills) {
            bill.set("isgenvoucher", value);
        }
        SaveServiceHelper.save(bills);

    }


    /**
     * 科目变更时，刷新分录上与科目相关的字段
     *
     * @param newAccount 新科目
     * @param rowIndex   行号
     * @param isEmpty    是否清空
     */
    private void onAccountChanged(DynamicObject newAccount, int rowIndex, boolean isEmpty) {
        if (newAccount != null) {
            long newAccountId = newAccount.getLong("id");

            // 1、根据科目设置计量单位
            setUnitWithAccountChanged(newAccountId, rowIndex, isEmpty);

            // 2、金额核算科目显示并启用关联字段，否则隐藏并禁用
            if (AccountBookUtil.isAmountAccountSubject(newAccountId)) {
                setLinkedFieldVisiableWithAccountChanged(true, newAccountId);
                setLinkedFieldEnableWithAccountChanged(true, rowIndex);
            } else {
                hideLinkedFieldWithAccountChanged();
                setLinkedFieldEnableWithAccountChanged(false, rowIndex);
            }

            // 3、根据科目设置币别字段
            setCurrencyFieldAction(newAccountId, rowIndex);

            // 4、辅助核算处理
            clearAssgrp(rowIndex);
            clearMainAssgrp(rowIndex, isEmpty);
            autoFillAssgrp(rowIndex, newAccountId);

            expiredateVisibleAction(newAccount);
            // 现金流量相关字段显隐
            cashFlowVisibleAction(newAccount);
        } else {
            // 科目为空时清空科目相关字段
            clearProperty("account", 0L, rowIndex);
        }
    }

    /**
     * 记账日期变更：同步分录汇率日期，并按新期间刷新分录科目
     *
     * @param newBookDate propValue
     */
    private void onBookDateChanged(Object newBookDate) {
        IDataModel dataModel = getModel();
        // 分录同步：分录汇率日期=记账日期
        int entryRowCount = dataModel.getEntryRowCount("tallyentryentity");
        // This runs before the company, book and period checks in the overload, so ratedate
        // follows the book date even when no period can be resolved.
        for (int i = 0; i < entryRowCount; i++) {
            dataModel.setValue("ratedate", newBookDate, i);
        }

        // changeFlag is false here, so only rows whose account id differs in the new period get a
        // new account. Setting the account first and then calling onAccountChanged with isEmpty
        // true lets the dependent fields be rebuilt from the new account.
        onBookDateChanged(newBookDate, (DynamicObject newAccount, DynamicObject hisAccount, int i1) -> {
            dataModel.setValue("account", newAccount, i1);
            // 待变更后，再次执行科目改变后的操作
            onAccountChanged(newAccount, i1, true);
        }, false);
    }

    /**
     * 记账日期变更：更新会计期间，并按新期间的科目表及主表项目刷新分录
     *
     * @param newBookDate           propValue
     * @param bookDateChangeHandler 科目字段更新
     * @param changeFlag            为 true 时即使科目 id 未变也执行科目更新
     */
    private void onBookDateChanged(Object newBookDate, BookDateChangeHandler bookDateChangeHandler, boolean changeFlag) {
        IDataModel dataModel = getModel();
        // 判断核算组织和账簿类型是否为空
        DynamicObject tallyCompany = (DynamicObject) dataModel.getValue("tallycompany");
        DynamicObject accountBook = (DynamicObject) dataModel.getValue("accountbook");
        if (tallyCompany == null || accountBook == null) {
            return;
        }

        long companyId = tallyCompany.getLong("id");
        long bookTypeId = accountBook.getLong("id");
        Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
        Long periodType = priodMap.get("periodType");
        // Without a period type there is no period to resolve, so neither the period nor the
        // accounts change.
        if (periodType == null || periodType.equals(0L)) {
            return;
        }

        // 取当前期间开始日期；未勾选 rateverifytag 时按记账日期更新期间
        Date beginDate = getCurPeriodBeginDate(companyId, bookTypeId);
        // The period field changes with the book date only while rateverifytag is unchecked. The
        // entry accounts and main items below are still refreshed against the period found for the
        // date.
        if (newBookDate != null && beginDate != null && !(boolean) dataModel.getValue("rateverifytag")) {
            setPeriodWithDateChanged((Date) newBookDate, beginDate, periodType);
        }
        // Only the first period returned for the date is used.
        DynamicObject[] periods = PeriodUtil.getPeriodByDate((Date) newBookDate, beginDate, "id,enddate", periodType);
        if (periods == null || periods.length == 0) {
            return;
        }

        DynamicObject period = periods[0];

        long periodId = period.getLong("id");
        Date periodEndDate = period.getDate("enddate");
        // 得到该期间的会计科目表
        Long accountTableId = getAccountTableId(companyId, bookTypeId, periodId);
        DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
        if (tallyEntry == null) {
            return;
        }

        List<String> errorRows = new ArrayList<>(tallyEntry.size());
        // Numbers are collected into a set, so an account number shared by several rows is looked
        // up only once by getAcctID.
        Set<String> accountNums = tallyEntry.stream().map(tallyRow -> tallyRow.getDynamicObject("account"))
                .filter(Objects::nonNull).map(accountObj -> accountObj.getString("number")).collect(Collectors.toSet());
        // 收集分录主表项目编码
        Set<String> maincfitemNums = tallyEntry.stream().filter(r -> r.get("maincfitem") != null)
                .map(obj -> ((DynamicObject) obj.get("maincfitem")))
                .map(maincfitem -> maincfitem.getString("number")).collect(Collectors.toSet());
        // 按新期间版本批量加载主表项目
        Map<String, CashFlowItemVO> cashFlowCashMap = new HashMap<>(maincfitemNums.size());
        // With no main items on the entry, nothing is loaded and the empty map is passed to every
        // onMaincfitemChanged call.
        if (!maincfitemNums.isEmpty()) {
            cashFlowCashMap = CashFlowItemHelper.loadForVersion(
                    maincfitemNums.toArray(new String[0]), companyId, period.getLong("id"));
        }

        // 批量通过编码获取科目id
        Map<String, Long> acctID = getAcctID(accountTableId, accountNums, companyId, periodEndDate);
        for (int i = 0; i < tallyEntry.size(); i++) {
            DynamicObject entryRow = tallyEntry.get(i);
            DynamicObject hisAccount = entryRow.getDynamicObject("account");
            if (hisAccount != null) {
                long hisAccountId = hisAccount.getLong("id");
                String hisAccountNum = hisAccount.getString("number");
                // 判断是否按照过滤条件可以查询到
                Long newAccountId = acctID.getOrDefault(hisAccountNum, 0L);
                if (!acctID.containsKey(hisAccountNum)) {
                    String msg = String.format(ResManager.loadKDString(
                            "\u8be5\u7ec4\u7ec7\u4e0b\u672a\u627e\u5230\u7f16\u7801\u4e3a\uff1a%s\u7684\u79d1\u76ee\u6570\u636e\uff0c\u6216\u8be5\u79d1\u76ee\u4e0d\u662f\u660e\u7ec6\u79d1\u76ee\u3002", "ManualTallyFormPlugin_23",
                            "fi-fr-formplugin", new Object[0]), hisAccountNum);
                    getView().showErrorNotification(msg);
                }
                // Rows whose account id is unchanged are skipped unless changeFlag is true. The
                // change handler never sees rows with an empty account.
                if (hisAccountId != newAccountId || changeFlag) {
                    DynamicObject newAccount = BusinessDataServiceHelper.loadSingleFromCache(newAccountId, "bd_accountview");
                    bookDateChangeHandler.changeAccount(newAccount, hisAccount, i);
                }
            }
            // 会计期间变更后重新校验分录主表项目
            onMaincfitemChanged(i, cashFlowCashMap, errorRows);
        }
        if (errorRows.isEmpty()) {
            return;
        }
        String value = String.join("\uff0c", errorRows);
        getView().showTipNotification(String.format(ResManager.loadKDString("\u7b2c%s\u884c\u5206\u5f55\u4e3b\u8868\u9879\u76ee\u4e0d\u662f\u672b\u7ea7\u8282\u70b9\uff0c\u5df2\u81ea\u52a8\u6e05\u7a7a\u503c\u3002",
                "ManualTallyFormPlugin_51", "fi-fr-formplugin", new Object[0]), value));
    }

    public void entryGridSetRowData(EntryGridSetRowDataEvent e) {


        Map<String, ?> map = e.getValues();
        // 获得过滤条件值, 默认的过滤值
        Map<String, List<QFilter>> qFilters = e.getQFilters();

        // The account branch wins when both keys are present. The maincfitem filters are then not
        // applied.
        if (map.containsKey("account")) {
            BasedataEdit account = this.getControl("account");
            List<QFilter> filters = new ArrayList(1);
            if (account.getQFilters() != null) {
                filters.addAll(account.getQFilters());
            }
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setListFilterParameter(new ListFilterParameter(filters, (String) null));
            // A synthetic F7 event for row 0 lets addAccountFilter add the same account filters
            // the selection dialog would use. Any message it returns aborts the row with that
            // message.
            BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(account, 0, "");
            beforeF7SelectEvent.setFormShowParameter(listShowParameter);
            String errormsg = addAccountFilter(beforeF7SelectEvent);
            if (errormsg != null) {
                throw new KDBizException(errormsg);
            }

            // The filters read back include those added by addAccountFilter, and they replace the
            // default account filters.
            qFilters.put("account", listShowParameter.getListFilterParameter().getQFilters());
        } else if (map.containsKey("maincfitem")) {
            BasedataEdit maincfitem = this.getControl("maincfitem");
            List<QFilter> filters = new ArrayList(1);
            if (maincfitem.getQFilters() != null) {
                filters.addAll(maincfitem.getQFilters());
            }
            // Main items are limited to leaf nodes with isprefit false and a direction other than
            // "b".
            QFilter filter = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", false)).and(new QFilter("direction", "!=", "b"));
            filters.add(filter);
            DynamicObject tallycompany = (DynamicObject) this.getModel().getValue("tallycompany");
            // This check comes after the filter is built, but it throws before the filters are
            // stored, so no main item can be set without a company.
            if (tallycompany == null) {
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002",
                        "ManualTallyFormPlugin_0", "fi-fr-formplugin", new Object[0]));
            }
            qFilters.put("maincfitem", filters);
        }
    }

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {

        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        boolean isFilter1 = searchResult.keySet().stream().anyMatch(p -> "maincfitem".equals(p.getFieldKey()) || "account".equals(p.getFieldKey()));
        // Adjustment is only needed when the result has an account or main item key and at least
        // one non-empty candidate list.
        boolean isFilter2 = !searchResult.isEmpty() && isFilter1 && searchResult.values().stream().anyMatch(p -> !p.isEmpty());
        RowMapper rowMapper = (RowMapper) e.getSource();
        DynamicObject targetObj = rowMapper.getTargetObj();

        // Only entry rows of tallyentryentity are adjusted. Header fields and other entries keep
        // the platform's own lookup result.
        if (!"tallyentryentity".equals(targetObj.getDataEntityType().getName()) || !isFilter2) {
            return;
        }

        // 取单据头上的记账日期，导入源数据带有记账日期时以源数据为准
        targetObj = (DynamicObject) targetObj.getParent();
        Date newBookDate = targetObj.getDate("bookdate");
        // A book date in the import source overrides the header value. A String must match
        // DATE_PARSE_PATTERNS or the import fails. Any other value, including none, is only logged
        // and the header date is kept.
        if (rowMapper.getParent() != null && rowMapper.getParent().getSourceObj() != null) {
            Map<String, Object> sourceObj = rowMapper.getParent().getSourceObj();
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
        // Without a company or book type the candidates are left unfiltered, and only a log entry
        // is written.
        if (tallyCompany == null || accountBook == null) {
            String msg = ResManager.loadKDString("\u5bfc\u5165\u5355\u636e\uff0c\u6838\u7b97\u7ec4\u7ec7\u6216\u8005\u8d26\u7c3f\u7c7b\u578b\u4e3a\u7a7a\u3002", "ManualTallyFormPlugin_59",
                    "fi-fr-formplugin", new Object[0]);
            log.error(msg);
            return;
        }

        long companyId = tallyCompany.getLong("id");
        long bookTypeId = accountBook.getLong("id");
        Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
        Long periodType = priodMap.get("periodType");
        if (periodType == null || periodType.equals(0L)) {
            String msg = String.format(ResManager.loadKDString(
                    "\u5bfc\u5165\u5355\u636e\uff0c\u627e\u4e0d\u5230\u4f1a\u8ba1\u671f\u95f4\u7c7b\u578b\u3002companyId:%1$s,bookTypeId:%2$s\u3002",
                    "ManualTallyFormPlugin_60", "fi-fr-formplugin",
                    new Object[0]), companyId, bookTypeId);
            log.error(msg);
            return;
        }
        Date beginDate = getCurPeriodBeginDate(companyId, bookTypeId);


        DynamicObject[] periods = null;
        // The period is looked up only when both dates are known. Otherwise the missing-period
        // branch below logs and returns.
        if (newBookDate != null && beginDate != null) {
            periods = PeriodUtil.getPeriodByDate(newBookDate, beginDate, "id,enddate", periodType);
        }
        if (periods == null || periods.length == 0) {

            String msg = String.format(ResManager.loadKDString(
                    "\u5bfc\u5165\u5355\u636e\uff0c\u627e\u4e0d\u5230\u4f1a\u8ba1\u671f\u95f4\u3002newBookDate:%1$s,beginDate:%2$s,periodType:%3$s\u3002",
                    "ManualTallyFormPlugin_61", "fi-fr-formplugin",
                    new Object[0]), newBookDate, beginDate, periodType);
            log.error(msg);
            return;
        }
        DynamicObject period = periods[0];

        long periodId = period.getLong("id");
        Date periodEndDate = period.getDate("enddate");
        // put only replaces values of keys already in searchResult, so the key set does not change
        // during this iteration.
        searchResult.forEach((k, v) -> {
            // 主表项目
            if ("maincfitem".equals(k.getFieldKey())) {
                if (v.isEmpty()) {
                    return;
                } else if (v.size() > 1) {
                    String msg1 = String.format(ResManager.loadKDString(
                            "\u5bfc\u5165\u7684\u4e3b\u8868\u9879\u76ee\u5b58\u5728\u591a\u4e2a\u503c\uff0c\u3010%s\u3011\u3002",
                            "ManualTallyFormPlugin_62", "fi-fr-formplugin",
                            new Object[0]), org.apache.commons.lang3.StringUtils.join(v, ","));
                    log.info(msg1);
                }
                // Candidates are cast to Long, so any other id type fails here.
                List<Long> ids = v.stream().map(p -> (Long) p).collect(Collectors.toList());
                List<Long> acctID = checkMaincfitemID(ids, companyId);
                // Every branch leaves one candidate. If several pass the filter, the first passing
                // id is kept. If none pass, the first imported id is kept. For example, candidates
                // [11, 12] filtered to [12] give [12], and filtered to [] give [11].
                if (acctID.size() > 1) {
                    String msg1 = String.format(ResManager.loadKDString(
                            "\u5bfc\u5165\u7684\u4e3b\u8868\u9879\u76ee\u7ecf\u8fc7\u6ee4\u540e\u8fd8\u5b58\u5728\u591a\u6761\u60c5\u51b5\u3010%s\u3011\uff0c\u53d6\u7b2c\u4e00\u6761\u6570\u636e\u3002",
                            "ManualTallyFormPlugin_63", "fi-fr-formplugin",
                            new Object[0]), org.apache.commons.lang3.StringUtils.join(ids, ","));
                    log.error(msg1);
                    searchResult.put(k, Collections.singletonList(acctID.get(0)));
                } else if (acctID.size() == 0) {
                    String msg1 = ResManager.loadKDString(
                            "\u5bfc\u5165\u7684\u4e3b\u8868\u9879\u76ee\u4e0d\u6ee1\u8db3\u6761\u4ef6,\u53d6\u7b2c\u4e00\u6761\u6570\u636e\u7cfb\u7edf\u8fc7\u6ee4\u51fa\u6765\u7684\u7b2c\u4e00\u6761\u6570\u636e\u3002",
                            "ManualTallyFormPlugin_64", "fi-fr-formplugin",
                            new Object[0]);
                    log.error(msg1);

                    searchResult.put(k, Collections.singletonList(ids.get(0)));
                } else {
                    searchResult.put(k, Collections.singletonList(acctID.get(0)));
                }
                // 科目
            } else if ("account".equals(k.getFieldKey())) {
                if (v.isEmpty()) {
                    return;
                } else if (v.size() > 1) {
                    String msg1 = String.format(ResManager.loadKDString(
                            "\u5bfc\u5165\u7684\u79d1\u76ee\u5b58\u5728\u591a\u4e2a\u503c\uff0c\u3010%s\u3011\u3002",
                            "ManualTallyFormPlugin_65", "fi-fr-formplugin",
                            new Object[0]), org.apache.commons.lang3.StringUtils.join(v, ","));
                    log.info(msg1);
                }
                List<Long> ids = v.stream().map(p -> (Long) p).collect(Collectors.toList());
                // 得到该期间的会计科目表
                Long accountTableId = getAccountTableId(companyId, bookTypeId, periodId);
                List<Long> acctID = checkAcctID(accountTableId, ids, companyId, periodEndDate);
                if (acctID.size() > 1) {
                    String msg1 = String.format(ResManager.loadKDString(
                            "\u5bfc\u5165\u7684\u79d1\u76ee\u7ecf\u8fc7\u6ee4\u540e\u8fd8\u5b58\u5728\u591a\u6761\u60c5\u51b5\u3010%s\u3011\uff0c\u53d6\u7b2c\u4e00\u6761\u6570\u636e\u3002",
                            "ManualTallyFormPlugin_66", "fi-fr-formplugin",
                            new Object[0]), org.apache.commons.lang3.StringUtils.join(ids, ","));
                    log.error(msg1);
                    searchResult.put(k, Collections.singletonList(acctID.get(0)));
                } else if (acctID.size() == 0) {
                    String msg1 = ResManager.loadKDString(
                            "\u5bfc\u5165\u7684\u79d1\u76ee\u4e0d\u6ee1\u8db3\u6761\u4ef6,\u53d6\u7b2c\u4e00\u6761\u6570\u636e\u7cfb\u7edf\u8fc7\u6ee4\u51fa\u6765\u7684\u7b2c\u4e00\u6761\u6570\u636e\u3002",
                            "ManualTallyFormPlugin_67", "fi-fr-formplugin",
                            new Object[0]);
                    log.error(msg1);

                    searchResult.put(k, Collections.singletonList(ids.get(0)));
                } else {
                    searchResult.put(k, Collections.singletonList(acctID.get(0)));
                }
            }
        });
    }
}
