package kd.fi.fr.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;

public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener,
		EntryGridSetRowDataListener, EntryGridBindDataListener {

	/**
	 * These four counters act as re-entrancy guards. Each is raised before a branch writes other
	 * fields and lowered afterwards. A nested propertyChanged call that sees a non-zero count
	 * skips the recalculation that would overwrite the value being set. For example, oriamount
	 * writes standardamount, which enters amoutchange, and the raised oriamountChangeCount there
	 * stops changedAmount from rewriting oriamount.
	 */
	private int oriamountChangeCount = 0;
	private int standardLoanstanamountChangeCount = 0;

	private int priceChangeCount = 0;
	private int rateChangeCount = 0;

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		IDataModel model = this.getModel();
		BasedataEdit edit = (BasedataEdit)e.getSource();
		String fieldName = edit.getKey();
		if (StringUtils.equals(fieldName, "tallycompany")) {
			this.addTallyCompanyFilter(e);
		} else if (StringUtils.equals(fieldName, "accountbook")) {
			this.addBookTypeFilter(e);
		} else if (StringUtils.equals(fieldName, "cuscurrency")) {
			this.addCurrencyFilter(e);
		} else if (StringUtils.equals(fieldName, "account")) {
			// A returned message is shown as a tip only. The selection is not cancelled.
			String msg = this.addAccountFilter(e);
			if (msg != null) {
				this.getView().showTipNotification(msg);
			}
		} else if (StringUtils.equals(fieldName, "period")) {
			this.addPeriodFilter(e);
		} else if (StringUtils.equals(fieldName, "maincfitem")) {
			// 只能选择最末级且在所选期间有效的现金流量项目
			e.getCustomQFilters().add(new QFilter("isleaf", "=", "1"));
			e.getCustomQFilters().add(new QFilter("isprefit", "=", false));
			e.getCustomQFilters().add(new QFilter("direction", "!=", "b"));
			DynamicObject period = ((DynamicObject) model.getValue("period"));
			// With no period selected, only the leaf, isprefit and direction filters apply. With a
			// period, an item qualifies when startdate <= period end date < item enddate.
			if (period != null) {
				Object enddate = period.get("enddate");
				e.getCustomQFilters().add(new QFilter("startdate", "<=", enddate));
				e.getCustomQFilters().add(new QFilter("enddate", ">", enddate));
			}
		}
	}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IFormView view = this.getView();
        // When the context variable IGNORE_RELOADDATAMODEL is true, every change is dropped here,
        // including the base class handling in super.propertyChanged.
        Boolean ignoreReloadDataModel = (Boolean) this.getModel().getContextVariable("IGNORE_RELOADDATAMODEL");
        if (ignoreReloadDataModel != null && ignoreReloadDataModel) {
            return;
        }
        super.propertyChanged(e);
        IDataModel dataModel = this.getModel();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first ChangeData is read. In a batch change set, every row after the first gets
        // no handling from this method.
        Object propValue = valueSet[0].getNewValue();
        Object hisValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        String propName = e.getProperty().getName();
        String writeoff = (String) this.getModel().getValue("writeoff");
        // A writeoff value of "2" handles only bookdate, maincfitem, tallycompany and accountbook.
        // All other fields are ignored.
        if ("2".equals(writeoff)) {
            if (!"tallycompany".equals(propName) && !"accountbook".equals(propName)) {
                if ("bookdate".equals(propName)) {
                    this.cacheAsstactentry();
                    this.extracted();
                    Date newBookDate = (Date) this.getModel().getValue("bookdate");
                    // For each entry whose account changes with the new bookdate, the handler
                    // writes the new account and reruns the account handling with false as its
                    // third argument.
                    ManualTallyFormPlugin.BookDateChangeHandler bookDateChangeHandler = (newAccount, hisAccount, entryIndex) -> {
                        this.getModel().setValue("account", newAccount, entryIndex);
                        this.onAccountChanged(newAccount, entryIndex, false);
                    };
                    this.onBookDateChanged(newBookDate, bookDateChangeHandler, false);
                    this.fillAssgrp();
                } else if ("maincfitem".equals(propName) && (hisValue != null && propValue == null)) {
                    view.setEnable(true, rowIndex, new String[]{"maincfitem"});
                }
            } else {
                this.extracted();
            }
        } else {
            // Every non-writeoff branch resolves the rate type for the changed row before
            // branching, but the calculator is only used for oriamount.
            String rateTypeStr = (String) dataModel.getValue("ratetype", rowIndex);
            RateType rateType = RateType.getRateType(rateTypeStr);
            IRateCalculator rateCalculator = rateType.getRateCalculator();
            // A null new value goes to clearProperty. An empty string only clears the assist
            // sub-entries behind the two description fields.
            if (propValue == null) {
                this.clearProperty(propName, hisValue, rowIndex);
            } else if ("".equals(propValue)) {
                if (StringUtils.equals(propName, "assgrpdesc")) {
                    dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("asstactentry").clear();
                } else if (StringUtils.equals(propName, "maincfassgrp")) {
                    dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
                }
            } else if (StringUtils.equals(propName, "tallycompany")) {
                Long orgId = ((DynamicObject) propValue).getLong("id");
                if (this.setAccountBookTypeForLink(orgId)) {
                    return;
                }
            } else if (StringUtils.equals(propName, "accountbook")) {
                // A "1" in booktype_reset_flag accepts the change without a confirmation. The flag
                // is removed in either case, so it covers only one change.
                if (!"1".equals(this.getPageCache().get("booktype_reset_flag"))) {
                    // The previous book type id is cached for the "accountChanged" confirmation
                    // callback. It stays 0 when there was no previous value.
                    Long bookTypeId = 0L;
                    if (hisValue != null) {
                        bookTypeId = ((DynamicObject) hisValue).getLong("id");
                    }

                    this.getPageCache().put("cache_booktype_id", SerializationUtils.toJsonString(bookTypeId));
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("accountChanged", this);
                    String confirmTip = ResManager.loadKDString("会计账簿类型切换将清除单据分录信息，请确认是否切换？", "ManualTallyFormPlugin_1", "fi-fr-formplugin", new Object[0]);
                    view.showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }

                this.getPageCache().remove("booktype_reset_flag");
            } else if (StringUtils.equals(propName, "currency")) {
                this.setExRateWithRateDateChanged(rowIndex);
            } else if (StringUtils.equals(propName, "cuscurrency")) {
                String rateTable = this.getPageCache().get("exRateTable");
                // The cached rate table is used only when the row has no exchange rate of its own.
                // The rate date then defaults to the bookdate before the rate is looked up.
                if (StringUtils.isNotBlank(rateTable) && dataModel.getValue("exchangerate", rowIndex) == null) {
                    dataModel.setValue("exchangerate", rateTable, rowIndex);
                }

                Object bookdate = dataModel.getValue("bookdate");
                if (bookdate != null) {
                    dataModel.setValue("ratedate", bookdate, rowIndex);
                }

                this.setExRateWithRateDateChanged(rowIndex);
            } else if (StringUtils.equals(propName, "exchangerate")) {
                this.setExRateWithRateDateChanged(rowIndex);
            } else if (StringUtils.equals(propName, "ratedate")) {
                this.setExRateWithRateDateChanged(rowIndex);
            } else if (StringUtils.equals(propName, "exrate")) {
                ++this.rateChangeCount;
                BigDecimal rate = (BigDecimal) propValue;
                // A zero rate leaves the standard amount untouched.
                if (BigDecimal.ZERO.compareTo(rate) != 0) {
                    this.setStandardAmountWithRateChanged(rate, rowIndex);
                }

                --this.rateChangeCount;
            } else if (StringUtils.equals(propName, "quantities")) {
                ++this.priceChangeCount;
                BigDecimal hisQuantity = (BigDecimal) hisValue;
                BigDecimal quantity = (BigDecimal) propValue;
                if (BigDecimal.ZERO.compareTo(quantity) != 0) {
                    this.setAmountWithQuantityChanged(quantity, rowIndex);
                    // The price back-calculation action runs only when the quantity goes from
                    // empty or zero to a non-zero value.
                    if (hisQuantity == null || BigDecimal.ZERO.compareTo(hisQuantity) == 0) {
                        boolean priceBackCal = (Boolean) dataModel.getValue("pricebackcal");
                        this.priceBackCalAction(priceBackCal);
                    }
                }

                --this.priceChangeCount;
            } else if (StringUtils.equals(propName, "baseprice")) {
                dataModel.setValue("price", propValue, rowIndex);
            } else if (StringUtils.equals(propName, "price")) {
                ++this.priceChangeCount;
                BigDecimal price = (BigDecimal) propValue;
                // beginInit/endInit writes baseprice without raising a change event. Without it,
                // the baseprice branch would set price again and loop.
                dataModel.beginInit();
                dataModel.setValue("baseprice", propValue, rowIndex);
                dataModel.endInit();
                // Amount is not re-derived from price while oriamount is being changed, because
                // that change is itself the source of the price.
                if (BigDecimal.ZERO.compareTo(price) != 0 && this.oriamountChangeCount == 0) {
                    this.setAmountWithPriceChanged(price, rowIndex);
                }

                --this.priceChangeCount;
            } else if (StringUtils.equals(propName, "oriamount")) {
                ++this.oriamountChangeCount;
                String isCopy = this.getView().getPageCache().get("iscopy");
                BigDecimal amount = (BigDecimal) propValue;
                BigDecimal tallyAmount = (BigDecimal) dataModel.getValue("tallyamount", rowIndex);
                BigDecimal loanAmount = (BigDecimal) dataModel.getValue("loanamount", rowIndex);
                BigDecimal loanStdAmount = (BigDecimal) dataModel.getValue("loanstanamount", rowIndex);
                BigDecimal standardamount = (BigDecimal) dataModel.getValue("standardamount", rowIndex);
                BigDecimal exrate = (BigDecimal) dataModel.getValue("exrate", rowIndex);
                boolean exrateBackCal = (Boolean) dataModel.getValue("exratebackcal");
                boolean oriBackCal = (Boolean) dataModel.getValue("oribackcal");
                String isAddEntry = this.getPageCache().get("isAddEntry");
                // The two back-calculation switches exclude each other. With both on, the change
                // is rejected.
                if (exrateBackCal && oriBackCal) {
                    String msg = ResManager.loadKDString("反算汇率和反算原币金额不能同时开启。", "ManualTallyFormPlugin_49", "fi-fr-formplugin", new Object[0]);
                    throw new KDBizException(msg);
                }
				/*
				 * 主币种与折本位币相同时按正常折算
				 */
                if (exrateBackCal && StringUtils.isEmpty(isAddEntry) && StringUtils.isBlank(isCopy)
						&& !isCusCurrencyEqualsCurrency(rowIndex)) {
                    if (BigDecimal.ZERO.compareTo(amount) != 0 && (loanStdAmount.compareTo(BigDecimal.ZERO) > 0
                            || standardamount.compareTo(BigDecimal.ZERO) > 0)) {
                        // When loanstanamount is positive it takes precedence over standardamount
                        // as the base for the back-calculated rate.
                        if (loanStdAmount.compareTo(BigDecimal.ZERO) > 0) {
                            this.exrateBackCalWithAmountChanged(loanStdAmount, amount, rowIndex);
                        } else {
                            this.exrateBackCalWithAmountChanged(standardamount, amount, rowIndex);
                        }
                    }
                } else {
                    // Standard amount is derived from the rate only when the row has a non-zero
                    // rate and a non-zero amount, and the change did not start in standardamount
                    // or loanstanamount. Otherwise the amount just typed there would be replaced.
                    if (BigDecimal.ZERO.compareTo(exrate) != 0 && BigDecimal.ZERO.compareTo(amount) != 0
                            && this.standardLoanstanamountChangeCount == 0) {
                        // Rounding uses the header currency's amtprecision.
                        int precision = ((DynamicObject) dataModel.getValue("currency")).getInt("amtprecision");
                        BigDecimal bigDecimal = rateCalculator.calLocAmount(exrate, amount, precision);
                        // This condition reduces to: tallyAmount is zero and either loanAmount or
                        // loanStdAmount is non-zero. Only then does the amount go to the loan
                        // fields. A fresh row with all amounts at zero therefore writes
                        // standardamount, and at 238 it writes tallyamount.
                        if (BigDecimal.ZERO.compareTo(tallyAmount) == 0 && (BigDecimal.ZERO.compareTo(tallyAmount) != 0
                                || BigDecimal.ZERO.compareTo(loanAmount) != 0
                                || BigDecimal.ZERO.compareTo(loanStdAmount) != 0)) {
                            dataModel.setValue("loanstanamount", bigDecimal, rowIndex);
                        } else {
                            dataModel.setValue("standardamount", bigDecimal, rowIndex);
                        }
                    }

                    if (BigDecimal.ZERO.compareTo(tallyAmount) == 0 && (BigDecimal.ZERO.compareTo(tallyAmount) != 0
                            || BigDecimal.ZERO.compareTo(loanAmount) != 0 || BigDecimal.ZERO.compareTo(loanStdAmount) != 0)) {
                        dataModel.setValue("loanamount", amount, rowIndex);
                    } else {
                        dataModel.setValue("tallyamount", amount, rowIndex);
                    }
                }

                // Price is back-calculated from the amount only when this change did not come from
                // a price or quantity edit. That avoids a price → amount → price cycle.
                boolean priceBackCal = (Boolean) dataModel.getValue("pricebackcal");
                if (priceBackCal && this.priceChangeCount == 0) {
                    this.priceBackCalWithOriAmountChange(amount, rowIndex);
                }

                --this.oriamountChangeCount;
            } else if (StringUtils.equals(propName, "standardamount")) {
                this.amoutchange((BigDecimal) propValue, rowIndex, value -> {
                    dataModel.setValue("loanstanamount", BigDecimal.ZERO, rowIndex);
                    dataModel.setValue("loanamount", BigDecimal.ZERO, rowIndex);
                });
            } else if (StringUtils.equals(propName, "loanstanamount")) {
                this.amoutchange((BigDecimal) propValue, rowIndex, value -> {
                    dataModel.setValue("standardamount", BigDecimal.ZERO, rowIndex);
                    dataModel.setValue("tallyamount", BigDecimal.ZERO, rowIndex);
                });
            } else if (StringUtils.equals(propName, "account")) {
                this.onAccountChanged((DynamicObject) propValue, rowIndex, true);
            } else if (StringUtils.equals(propName, "relatedbill")) {
                this.setLinkedFieldWithRelatedBillChanged(rowIndex);
            } else if (StringUtils.equals(propName, "relatebillno")) {
                this.setLinkedFieldWithRelatedBillNoChanged(propValue);
            } else if (StringUtils.equals(propName, "biztype")) {
                dataModel.setValue("bizdetailtype", null);
                this.setBizProjectEnable(true);
            } else if (StringUtils.equals(propName, "bookdate")) {
                // The old bookdate is cached as JSON, so the confirmation callback can restore it.
                // When no confirmation is needed, the flag is cleared with setDataChanged(false),
                // so clearing it alone does not mark the bill as modified.
                if ((Boolean) this.getModel().getValue("rateverifytag") && rateverifyChange()) {
                    getPageCache().put("BOOKDATE", JSON.toJSONString(hisValue));

                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("CALLBACKID_RATEVERIFYTAG_CHANGED", this);
                    this.getView().showConfirm(ResManager.loadKDString("当前汇率值与系统汇率值不一致，是否更新为系统汇率值？", "ManualTallyFormPlugin_50", "fi-fr-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
                } else {
                    // This write is made before onBookDateChanged, so the bookdate handling sees
                    // the flag already reset.
                    if ((Boolean) this.getModel().getValue("rateverifytag")) {
                        this.getModel().setValue("rateverifytag", false);
                        this.getModel().setDataChanged(false);
                    }
                    this.onBookDateChanged(propValue);
                }
            } else if (StringUtils.equals(propName, "maincfitem")) {
                // The cash-flow amount is recalculated and the previous assist group is cleared
                // before it is set up for the new item.
                this.calMaincfAmount(rowIndex);
                dataModel.setValue("maincfassgrp", null, rowIndex);
                dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
                this.maincfAssgrpInitAction(propValue, rowIndex);
            } else if (StringUtils.equals(propName, "abstract")) {
                DynamicObject autoFillObj = this.getAutoFillObj();
                if (autoFillObj != null) {
                    // With syncaftermodify on, the header abstract is copied into every row's
                    // tallyabstract.
                    Boolean isAbstractSyncAfterModify = autoFillObj.getBoolean("syncaftermodify");
                    if (isAbstractSyncAfterModify) {
                        DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
                        if (tallyEntry != null) {
                            for (int i = 0; i < tallyEntry.size(); ++i) {
                                dataModel.setValue("tallyabstract", propValue, i);
                            }
                        }
                    }
                }

                // A template lookup needs both a company and a book. It matches only templates
                // with status "C", enabled, and the same abstract.
                Object orgIdObj = this.getModel().getValue("tallycompany_id");
                if (orgIdObj == null) {
                    return;
                }

                Long orgId = Long.valueOf(orgIdObj.toString());
                Object accountbookIdObj = this.getModel().getValue("accountbook_id");
                if (accountbookIdObj == null) {
                    return;
                }

                Long accountbookId = Long.valueOf(accountbookIdObj.toString());
                QFilter qFilter = new QFilter("status", "=", "C");
                qFilter.and(new QFilter("enable", "=", "1"));
                qFilter.and(new QFilter("abstract", "=", propValue.toString()));
                qFilter.and(new QFilter("tallycompany.id", "=", orgId));
                qFilter.and(new QFilter("accountbook.id", "=", accountbookId));
                DynamicObjectCollection dynObjCols = QueryServiceHelper.query("fr_manualtally_tpl", "id", new QFilter[]{qFilter});
                if (!dynObjCols.isEmpty()) {
                    List<Long> tplIds = new ArrayList<>();
                    for (DynamicObject tpl : dynObjCols) {
                        tplIds.add(tpl.getLong("id"));
                    }

                    // The matching template ids are cached Base64-serialized for the
                    // "property_changed_abstract" callback.
                    this.getPageCache().put("cache_manual_tally_tpl_id", SerializationUtils.serializeToBase64(tplIds));
                    view.showConfirm(ResManager.loadKDString("检索到相同摘要的模式单据，是否导入？", "ManualTallyFormPlugin_45", "fi-fr-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("property_changed_abstract", this));
                }
            } else if (StringUtils.equals(propName, "amount")) {
                this.initLableValue(null);
            } else if (StringUtils.equals(propName, "pricebackcal")) {
                this.priceBackCalAction((Boolean) propValue);
            } else if (StringUtils.equals(propName, "oribackcal")) {
                this.onOriBackCalChanged((Boolean) propValue);
            }
        }

    }

	/**
	 * Shared handling for standardamount and loanstanamount. A non-zero amount zeroes the opposite
	 * side through otherAction, so only one side of a row holds amounts. A zero amount leaves the
	 * opposite side as it is.
	 */
	private void amoutchange(BigDecimal amount,int rowIndex,Consumer<BigDecimal> otherAction) {
		IDataModel dataModel = this.getModel();
		++this.standardLoanstanamountChangeCount;
		if (BigDecimal.ZERO.compareTo(amount) != 0) {
			otherAction.accept(BigDecimal.ZERO);
		}

		boolean exrateBackCal = (Boolean) dataModel.getValue("exratebackcal");
		boolean oriBackCal = (Boolean) dataModel.getValue("oribackcal");
		// Rate back-calculation takes precedence over original-amount back-calculation. Both need
		// a non-zero amount, and the rate is only derived when the original amount is non-zero and
		// the currencies differ.
		if (exrateBackCal) {
			if (BigDecimal.ZERO.compareTo(amount) != 0) {
				BigDecimal oriAmount = (BigDecimal) dataModel.getValue("oriamount", rowIndex);
				if (BigDecimal.ZERO.compareTo(oriAmount) != 0 && !this.isCusCurrencyEqualsCurrency(rowIndex)) {
					this.exrateBackCalWithAmountChanged(amount, oriAmount, rowIndex);
				}
			}
		} else if ((oriBackCal && oriamountChangeCount == 0) || isCusCurrencyEqualsCurrency(rowIndex)) {
			this.changedAmount(amount, rowIndex);
		}
		// Totals and the cash-flow amount are refreshed on every call, including for zero amounts.
		this.setSumBaseAmountWithAmountChanged();
		this.calMaincfAmount(rowIndex);
		--this.standardLoanstanamountChangeCount;
	}

	/**
	 * Runs only when the switch is turned on. For each row whose currency differs from the header,
	 * loanstanamount takes precedence over standardamount. Rows where both are zero are left
	 * alone.
	 */
	private void onOriBackCalChanged(boolean isChanged) {
		IDataModel model = getModel();
		if ( isChanged ) {
			DynamicObjectCollection tallyEntry = model.getEntryEntity( "tallyentryentity" );
			for ( int i = 0; i < tallyEntry.size(); i++ ) {
				if (!isCusCurrencyEqualsCurrency(i)) {
					DynamicObject row = (DynamicObject) tallyEntry.get( i );
					BigDecimal loanStdAmount = row.getBigDecimal( "loanstanamount" );
					BigDecimal stdAmount = row.getBigDecimal( "standardamount" );
					if ( BigDecimal.ZERO.compareTo( loanStdAmount ) != 0 ) {
						changedAmount(loanStdAmount, i);
					} else if ( BigDecimal.ZERO.compareTo( stdAmount ) != 0 ) {
						changedAmount(stdAmount, i);
					}
				}
			}
		}
	}
}
