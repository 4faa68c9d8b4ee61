package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateType;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.PeriodUtil;

public class ManualTallyTplFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
        RowClickEventListener {

    /**
     * Currency and cache are written only when the book has both a base currency and an exchange
     * rate table. The base currency is checked first, so at most one tip appears. Returns whether
     * the values were written.
     */
    private boolean setExRateTableAndBaseCurrencyForLink(Long orgId, Long bookType) {
        boolean isSetValue = false;
        Map<String, Long> bookInfo = AccountBookUtil.getBaseCurrencyAndExRateTableWithBook(orgId, bookType);
        Long baseCurrency = bookInfo.get("baseCurrency");
        Long exRateTable = bookInfo.get("exratetable");
        if (baseCurrency == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前核算组织所选会计账簿未配置本位币字段。", "ManualTallyTplFormPlugin_13",
                            "fi-fr-formplugin", new Object[0]));
        } else if (exRateTable == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前核算组织所选会计账簿未配置汇率表。", "ManualTallyTplFormPlugin_14",
                            "fi-fr-formplugin", new Object[0]));
        } else {
            IDataModel dataModel = this.getModel();
            dataModel.setValue("currency", baseCurrency);
            this.getPageCache().put("baseCurrency", String.valueOf(baseCurrency));
            this.getPageCache().put("exRateTable", String.valueOf(exRateTable));
            isSetValue = true;
        }

        return isSetValue;
    }

    private boolean setExRateForLink(Long exRateTable, Long currency, Date rateDate, int rowIndex) {
        IDataModel dataModel = this.getModel();
        // Precondition: the header currency must already be set, as
        // setExRateTableAndBaseCurrencyForLink does. The row currency is converted into this one.
        Long dstCurrency = ((DynamicObject) dataModel.getValue("currency")).getLong("id");
        if (Objects.equals(currency, dstCurrency)) {
            // When the row currency equals the header currency, the rate is 1 with the direct rate
            // type. For example, 100 in that currency stays 100.
            dataModel.setValue("exrate", BigDecimal.ONE, rowIndex);
            dataModel.setValue("ratetype", RateType.DIRECT_RATE.getStrValue(), rowIndex);
            return true;
        } else {
            ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(exRateTable, currency, dstCurrency,
                    rateDate);
            if (exchangeRate != null && exchangeRate.getValue() != null) {
                dataModel.setValue("ratetype", exchangeRate.getRateType().getStrValue(), rowIndex);
                dataModel.setValue("exrate", exchangeRate.getValue(), rowIndex);
                return true;
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("汇率表无对应的转换汇率，请联系管理员配置。", "ManualTallyTplFormPlugin_15",
                                "fi-fr-formplugin", new Object[0]));
                // The rate type and rate are cleared on failure, so a rate left from an earlier
                // currency is never kept on the row.
                dataModel.setValue("ratetype", null, rowIndex);
                dataModel.setValue("exrate", null, rowIndex);
                return false;
            }
        }
    }

    /**
     * When the department cannot be loaded, an error is shown and an empty name is returned, so
     * callers always get a non-null string.
     */
    private String getNameByIdOfDepartment(Object departmentid) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(departmentid, "bos_adminorg", "name");
        if (dynamicObject == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前用户所在部门名称不存在。", "ManualTallyTplFormPlugin_16", "fi-fr-formplugin", new Object[0]));
            return "";
        } else {
            return dynamicObject.getString("name");
        }
    }

    /**
     * applydate is capped at today, and bookdate may not fall before the current period begins.
     */
    private void dateControl() {
        this.canNotPutFutureDate("applydate");
        this.canNotSetPastDate("bookdate");
    }

    /**
     * Returns null unless both tallycompany and accountbook are filled.
     */
    private Date getCurPeriodBeginDate() {
        IDataModel dataModel = this.getModel();
        Object orgTmp = dataModel.getValue("tallycompany");
        Object bookTmp = dataModel.getValue("accountbook");
        if (orgTmp != null && bookTmp != null) {
            Long orgId = ((DynamicObject) orgTmp).getLong("id");
            Long bookId = ((DynamicObject) bookTmp).getLong("id");
            return getCurPeriodBeginDate(orgId, bookId);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the book reports no current period.
     */
    private Date getCurPeriodBeginDate(Long orgId, Long bookId) {
        Map<String, Long> periodMap = AccountBookUtil.getCurPriodWithBook(orgId, bookId);
        Long curPeriodId = periodMap.get("currentPeriod");
        Date beginDate = null;
        if (curPeriodId != null) {
            beginDate = PeriodUtil.getPeriodBeginDate(curPeriodId);
        }
        return beginDate;
    }

    /**
     * When org, book or current period is missing, no lower bound is set.
     */
    private void canNotSetPastDate(String dataField) {
        Date beginDate = getCurPeriodBeginDate();
        if (beginDate != null) {
            DateEdit bizDate = (DateEdit) this.getControl(dataField);
            bizDate.setMinDate(beginDate);
        }
    }

    private void canNotPutFutureDate(String dataField) {
        DateEdit bizDate = (DateEdit) this.getControl(dataField);
        // The upper bound is the moment this runs. It is not moved forward later while the form
        // stays open.
        bizDate.setMaxDate(new Date());
    }

    /**
     * Sums both amount columns over all entry rows. Every row must hold a value in both fields,
     * because each one is cast and added. Only the standardamount total goes to "amount", and both
     * totals are cached as text. For example, rows of 100 and 50 give amount 150 and cache "150".
     * With no rows both totals are "0".
     */
    private void setSumAmountField() {
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("tallyentryentity");
        BigDecimal lendAmountTotal = BigDecimal.ZERO;
        BigDecimal loanAmountTotal = BigDecimal.ZERO;
        if (entryRowCount > 0) {
            for (int i = 0; i < entryRowCount; i++) {
                Object lendAmountTmp = model.getValue("standardamount", i);
                Object loanAmountTmp = model.getValue("loanstanamount", i);
                lendAmountTotal = lendAmountTotal.add((BigDecimal) lendAmountTmp);
                loanAmountTotal = loanAmountTotal.add((BigDecimal) loanAmountTmp);
            }
        }

        model.setValue("amount", lendAmountTotal);
        this.getPageCache().put("lendAmountTotal", lendAmountTotal.toString());
        this.getPageCache().put("loanAmountTotal", loanAmountTotal.toString());
    }

    /**
     * Status A enables the content panel and both assist group columns. B and C switch the bill to
     * submit or audit and lock those columns. Any other status leaves the form unchanged.
     */
    private void fieldEditControl() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        String status = (String) model.getValue("status");
        if ("A".equals(status)) {
            view.setEnable(Boolean.TRUE, new String[] { "contentpanel" });
            proxy.invokeControlMethod("tallyentryentity", "setColEditorProp",
                    new Object[] { "assgrpdesc", "sx", Boolean.TRUE });
			proxy.invokeControlMethod("tallyentryentity", "setColEditorProp",
					new Object[] { "maincfassgrp", "sx", Boolean.TRUE });
        } else if ("B".equals(status)) {
            ((IBillView) view).setBillStatus(BillOperationStatus.SUBMIT);
            proxy.invokeControlMethod("tallyentryentity", "setColEditorProp",
                    new Object[] { "assgrpdesc", "sx", Boolean.FALSE });
			proxy.invokeControlMethod("tallyentryentity", "setColEditorProp",
					new Object[] { "maincfassgrp", "sx", Boolean.FALSE });

        } else if ("C".equals(status)) {
            ((IBillView) view).setBillStatus(BillOperationStatus.AUDIT);
            proxy.invokeControlMethod("tallyentryentity", "setColEditorProp",
                    new Object[] { "assgrpdesc", "sx", Boolean.FALSE });
			proxy.invokeControlMethod("tallyentryentity", "setColEditorProp",
					new Object[] { "maincfassgrp", "sx", Boolean.FALSE });
        }

    }

    /**
     * Each key is filled from the model only while it is blank, so values already cached are kept.
     * For the template group, an existing cached value is applied back through
     * setTplGroupFromCache instead of being read again.
     */
    private void putCache() {
        IDataModel dataModel = this.getModel();
        IPageCache cache = this.getPageCache();

        String orgCache = cache.get("companyid");
        if (StringUtils.isBlank(orgCache)) {
            Object org = dataModel.getValue("tallycompany");
            if (org instanceof DynamicObject) {
                Long orgId = ((DynamicObject) org).getLong("id");
                cache.put("companyid", String.valueOf(orgId));
            }
        }

        String accountTypeCache = cache.get("bookType");
        if (StringUtils.isBlank(accountTypeCache)) {
            Object accountType = dataModel.getValue("accountbook");
            if (accountType instanceof DynamicObject) {
                Long accountTypeId = ((DynamicObject) accountType).getLong("id");
                cache.put("bookType", String.valueOf(accountTypeId));
            }
        }

        String baseCurrencyCache = cache.get("baseCurrency");
        if (StringUtils.isBlank(baseCurrencyCache)) {
            Object baseCurrency = dataModel.getValue("currency");
            if (baseCurrency instanceof DynamicObject) {
                Long accountTypeId = ((DynamicObject) baseCurrency).getLong("id");
                cache.put("baseCurrency", String.valueOf(accountTypeId));
            }
        }

        String exrateTable = cache.get("exchangerate");
        if (StringUtils.isBlank(exrateTable)) {
            Object org = dataModel.getValue("tallycompany");
            Object accountType = dataModel.getValue("accountbook");
            if (accountType instanceof DynamicObject && org instanceof DynamicObject) {
                Long orgId = ((DynamicObject) org).getLong("id");
                Long accountTypeId = ((DynamicObject) accountType).getLong("id");
                Map<String, Long> bookInfo = AccountBookUtil.getBaseCurrencyAndExRateTableWithBook(orgId, accountTypeId);
                // With an empty map nothing is cached. If the map has no "exratetable" entry,
                // String.valueOf stores the text "null".
                if (!bookInfo.isEmpty()) {
                    Long exRateTable = bookInfo.get("exratetable");
                    cache.put("exRateTable", String.valueOf(exRateTable));
                }
            }
        }
        
        String tplGroupIdCache = cache.get("cache_tpl_group_id");
        if (StringUtils.isBlank(tplGroupIdCache)) {
        	Object group = dataModel.getValue("group");
        	if (group instanceof DynamicObject) {
        		Long groupId = ((DynamicObject) group).getLong("id");
        		cache.put("cache_tpl_group_id", String.valueOf(groupId));
        	}
        } else {
            this.setTplGroupFromCache();
        }
        
    }

    private void setLinkedFieldVisiableWithAccountChanged(boolean visiable, Long accountId) {
        IFormView view = getView();
        BasedataEdit unitField = (BasedataEdit) view.getControl("unit");
        unitField.setVisible(null, visiable);
        DecimalEdit quantitiesField = (DecimalEdit) view.getControl("quantities");
        quantitiesField.setVisible(null, visiable);

        AmountEdit priceField = (AmountEdit) view.getControl("price");
        AmountEdit basePriceField = (AmountEdit) view.getControl("baseprice");
        // An id of 0 counts the same as no account, and both price fields stay hidden.
        if (accountId == null || accountId.equals( 0L)) {
            priceField.setVisible(null, false);
            basePriceField.setVisible(null, false);
        } else {
            // When isSupportOtherCurrency holds, price follows visiable and baseprice takes the
            // opposite. Otherwise it is the reverse.
            if (isSupportOtherCurrency(accountId)) {
                priceField.setVisible(null, visiable);
                basePriceField.setVisible(null, !visiable);
            } else {
                priceField.setVisible(null, !visiable);
                basePriceField.setVisible(null, visiable);
            }
        }
    }

    /**
     * The linked fields are hidden only when no row holds an account that isAmountAccountSubject
     * accepts. Rows without an account are skipped. This method never makes the fields visible.
     */
    private void hideLinkedFieldWithAccountChanged() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("tallyentryentity");
        boolean hideField = true;
        for (DynamicObject dyo : entrys) {
            Object account = dyo.get("account");
            if (!(account instanceof DynamicObject)) {
                continue;
            }
            long accountId = (((DynamicObject) account).getLong("id"));
            if (AccountBookUtil.isAmountAccountSubject(accountId)) {
                hideField = false;
                break;
            }
        }

		if (hideField) {
			setLinkedFieldVisiableWithAccountChanged(false, null);
		}
	}

	/**
	 * hisValue is read only for "accountbook" and "cuscurrency", where the previous value is
	 * restored. Property names with no branch here change nothing.
	 */
	private void clearProperty(String propName, Object hisValue, int rowIndex) {
		IDataModel dataModel = this.getModel();
		// 如果更改的是会计科目，其它信息清空
		if (StringUtils.equals(propName, "account")) {
			hideLinkedFieldWithAccountChanged();
			hideCurrencyFieldWithAccountChanged();

			dataModel.setValue("unit", null, rowIndex);
			clearAssgrp(rowIndex);
			boolean result = accheckVerify(dataModel);
			if (!result) {
				this.setExpiredateVisible(false);
			}
			boolean cResult = cashFlowVerify(dataModel);
			if (!cResult) {
				this.setCashFlowVisible(false);
				clearCashFlowData();
			}
		} else if (StringUtils.equals(propName, "unit")) {
			dataModel.setValue("price", null, rowIndex);
			dataModel.setValue("baseprice", null, rowIndex);
			dataModel.setValue("quantities", null, rowIndex);
		} else if (StringUtils.equals(propName, "accountbook")) {
			// 会计账簿不能为空，清空之后需要重新设置为之前的值
			dataModel.beginInit();
			// The flag is stored before the old book is put back so later handling can tell this
			// restore apart from a user choice. The write sits between beginInit and endInit so
			// the model is in init mode while the previous value returns.
			this.getPageCache().put("booktype_reset_flag", "1");
			dataModel.setValue("accountbook", hisValue);
			dataModel.endInit();
			this.getView()
					.showTipNotification(ResManager.loadKDString("账簿类型不允许清空。", "ManualTallyTplFormPlugin_17",
							"fi-fr-formplugin", new Object[0]));
		} else if (StringUtils.equals(propName, "biztype")) {
			// 当前业务类型清空之后，业务项目也需要清空
			dataModel.setValue("bizdetailtype", null);
			this.setBizProjectEnable(false);
		} else if (StringUtils.equals(propName, "relatedbill")) {
			dataModel.setValue("relatebillno", null, rowIndex);
		} else if (StringUtils.equals(propName, "bookdate")) {
			dataModel.setValue("period", null);
		} else if (StringUtils.equals(propName, "assgrpdesc")) {
			dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("asstactentry")
					.clear();
		} else if (StringUtils.equals(propName, "maincfitem")) {
			// The amount is reset to 0 rather than null, and the main cash flow assist group and
			// its entries are emptied with it.
			dataModel.setValue("maincfamount", 0, rowIndex);
			dataModel.setValue("maincfassgrp", null, rowIndex);
			dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry")
					.clear();
		} else if (StringUtils.equals(propName, "maincfassgrp")) {
			dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry")
					.clear();
		} else if (StringUtils.equals(propName, "abstract")) {
			// Clearing the header abstract clears tallyabstract on every entry row, not only on
			// rowIndex.
			DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
			if (tallyEntry != null) {
				for (int i = 0; i < tallyEntry.size(); i++) {
					dataModel.setValue("tallyabstract", null, i);
				}
			}
		} else if (StringUtils.equals(propName, "cuscurrency")){
			// The row currency may not become empty. The previous value from hisValue is written
			// back to the same row before the tip is shown.
			dataModel.setValue("cuscurrency", hisValue, rowIndex);
			this.getView()
					.showTipNotification(ResManager.loadKDString("币种不可为空", "ManualTallyTplFormPlugin_18",
							"fi-fr-formplugin", new Object[0]));
		}
    }
    
	/**
	 * Opens the assist group editor only for the current row, and only when its account has
	 * isassist set. Existing entries are sent as Base64 under "json" only when there is at least
	 * one. An empty collection sends no "json" key.
	 */
	private void showAssgrpEdit() {
		IDataModel model = this.getModel();
		int rowIndex = model.getEntryCurrentRowIndex("tallyentryentity");
		if (rowIndex < 0) {
			return;
		}
		DynamicObject entryRowEntity = model.getEntryRowEntity("tallyentryentity", rowIndex);
		if (entryRowEntity == null) {
			return;
		}
		DynamicObject accountDyn = (DynamicObject) entryRowEntity.getDynamicObject("account");
		if (accountDyn == null || !accountDyn.getBoolean("isassist")) {
			return;
		}
		String jsonVal = null;
		DynamicObjectCollection assgrpEntryVals = (DynamicObjectCollection) entryRowEntity
				.getDynamicObjectCollection("asstactentry");
		if (assgrpEntryVals != null && !assgrpEntryVals.isEmpty()) {
			jsonVal = SerializationUtils.serializeToBase64(assgrpEntryVals);
		}
		Map<String, Object> customParams = new HashMap<String, Object>();
		if (StringUtils.isNotBlank(jsonVal)) {
			customParams.put("json", jsonVal);
		}
		// The row index is passed along so the close callback can write the result back to the row
		// that was current when the editor opened.
		customParams.put("index", rowIndex);
		// 核算组织
		DynamicObject tallyCompany = (DynamicObject) model.getValue("tallycompany");
		Object orgId = tallyCompany == null ? null : tallyCompany.getPkValue();
		// 账簿类型
		DynamicObject bookType = (DynamicObject) model.getValue("accountbook");
		Object booksTypeId = bookType == null ? null : bookType.getPkValue();
		// 币种
		DynamicObject currency = entryRowEntity.getDynamicObject("cuscurrency");
		Object currencyId = currency == null ? null : currency.getPkValue();
		customParams.put("currencyId", currencyId);
		customParams.put("bookstypeId", booksTypeId);
		customParams.put("orgId", orgId);
		customParams.put("accountId", accountDyn.getPkValue());
		customParams.put("donotquery", Boolean.TRUE);
		// 标识是哪个字段的辅助核算
		customParams.put("source", "assgrpdesc");
		customParams.put("isTemplate", Boolean.TRUE);
		boolean editAble = false;
		String status = (String) model.getValue("status");
		// The editor is editable only in status A. In all other statuses it opens read-only.
		if ("A".equals(status)) { // 只有保存状态才可以编辑
			editAble = true;
		}
		customParams.put("editAble", editAble);
		AsstactTypeUtil.showFinalProcessAssgrpEdit(this.getView(), new CloseCallBack(this, "assgrpdesc"), customParams);
	}

	/**
	 * Same flow as showAssgrpEdit, but driven by the row's main cash flow item. The item is passed
	 * as mainCfItemId, and results return through the "maincfassgrp" callback.
	 */
	private void showMainAssgrpEdit() {
		IDataModel model = this.getModel();
		int rowIndex = model.getEntryCurrentRowIndex("tallyentryentity");
		if (rowIndex < 0) {
			return;
		}
		DynamicObject entryRowEntity = model.getEntryRowEntity("tallyentryentity", rowIndex);
		if (entryRowEntity == null) {
			return;
		}
		DynamicObject mainCfItemDyn = (DynamicObject) entryRowEntity.getDynamicObject("maincfitem");
		if (mainCfItemDyn == null || !mainCfItemDyn.getBoolean("isassist")) {
			return;
		}
		String jsonVal = null;
		DynamicObjectCollection mainAssgrpEntryVals = (DynamicObjectCollection) entryRowEntity
				.getDynamicObjectCollection("mainasstactentry");
		if (mainAssgrpEntryVals != null && !mainAssgrpEntryVals.isEmpty()) {
			jsonVal = SerializationUtils.serializeToBase64(mainAssgrpEntryVals);
		}
		Map<String, Object> customParams = new HashMap<String, Object>();
		if (StringUtils.isNotBlank(jsonVal)) {
			customParams.put("json", jsonVal);
		}
		customParams.put("index", rowIndex);
		// 核算组织
		DynamicObject tallyCompany = (DynamicObject) model.getValue("tallycompany");
		Object orgId = tallyCompany == null ? null : tallyCompany.getPkValue();
		// 账簿类型
		DynamicObject bookType = (DynamicObject) model.getValue("accountbook");
		Object booksTypeId = bookType == null ? null : bookType.getPkValue();
		// 币种
		DynamicObject currency = entryRowEntity.getDynamicObject("cuscurrency");
		Object currencyId = currency == null ? null : currency.getPkValue();
		customParams.put("currencyId", currencyId);
		customParams.put("bookstypeId", booksTypeId);
		customParams.put("orgId", orgId);
		customParams.put("mainCfItemId", mainCfItemDyn.getPkValue());
		customParams.put("donotquery", Boolean.TRUE);
		// 标识是哪个字段的辅助核算
		customParams.put("source", "maincfassgrp");
		customParams.put("isTemplate", Boolean.TRUE);
		boolean editAble = false;
		String status = (String) model.getValue("status");
		if ("A".equals(status)) { // 只有保存状态才可以编辑
			editAble = true;
		}
		customParams.put("editAble", editAble);
		AsstactTypeUtil.showFinalProcessAssgrpEdit(this.getView(), new CloseCallBack(this, "maincfassgrp"),
				customParams);
	}

}
