/*
 * Adds an equals-key shortcut to the manual tally voucher form that balances the two amount
 * columns by filling the focused cell. registerListener asks the client, through IClientViewProxy,
 * to report key-up of "=" unless writeoff is "2". The client then raises a shortCuts custom event,
 * and customEvent passes key code [187] to autoBalanceAmount.
 */
package kd.fi.fr.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ManualTallyShortCutsPlugin extends AbstractFormPlugin {
    private static final String ENTRY_TALLY = "tallyentryentity";

    @Override
    public void registerListener(final EventObject e) {
        String writeoff = (String) this.getModel().getValue("writeoff");
        // When writeoff equals "2", neither the base listeners, the shortcut nor the click
        // listener are registered.
        if (!"2".equals(writeoff)) {
            super.registerListener(e);
            this.setShortCuts();
            this.addClickListeners(new String[]{"shortcuts"});
        }
    }

    // 监听等号键盘事件
    private void setShortCuts() {
        final JSONArray arrayItem = new JSONArray();
        final JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "=");
        arrayItem.add(item);
        final IFormView formView = this.getView();
        final IClientViewProxy clientViewProxy = (IClientViewProxy) formView.getService(IClientViewProxy.class);
        final JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    @Override
    public void customEvent(final CustomEventArgs e) {
        super.customEvent(e);
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            final String key = e.getEventArgs();
            // Only the "[187]" argument triggers balancing; any other key is ignored.
            switch (key) {
                case "[187]": {
                    this.autoBalanceAmount();
                    break;
                }
                default:
                    break;
            }
        }
    }



    // 自动平衡借贷方金额
    private void autoBalanceAmount() {
        final IDataModel model = this.getModel();
        final EntryGrid entryGrid = this.getView().getControl("tallyentryentity");
        final String focusField = entryGrid.getEntryState().getFocusField();
        // Nothing happens unless focus is in the standardamount or loanstanamount column.
        if (!focusField.equalsIgnoreCase("standardamount") && !focusField.equalsIgnoreCase("loanstanamount")) {
            return;
        }
        int currentRow = model.getEntryCurrentRowIndex("tallyentryentity");
        DynamicObjectCollection tallyEntry = model.getEntryEntity("tallyentryentity");
        // Each column total leaves out the current row, so the value already in the focused cell
        // does not count toward the balance.
        BigDecimal stdAmtSum = tallyEntry.stream().map(v -> v.getBigDecimal("standardamount")).reduce(BigDecimal.ZERO, BigDecimal::add).subtract(tallyEntry.get(currentRow).getBigDecimal("standardamount"));
        BigDecimal stdLoanAmtSum = tallyEntry.stream().map(v -> v.getBigDecimal("loanstanamount")).reduce(BigDecimal.ZERO, BigDecimal::add).subtract(tallyEntry.get(currentRow).getBigDecimal("loanstanamount"));
        DynamicObject baseCurrency = (DynamicObject) model.getValue("currency");
        int scale = baseCurrency.getInt("amtprecision");
        // Example: other rows hold standardamount 100 and loanstanamount 150, giving -50 at the
        // currency's amtprecision. With focus on standardamount it is negated to 50, making both
        // totals 150. With focus on loanstanamount it stays -50, making both totals 100.
        BigDecimal amount = stdAmtSum.subtract(stdLoanAmtSum).setScale(scale, RoundingMode.HALF_UP);
        if (focusField.equals("standardamount")) {
            amount = amount.multiply(new BigDecimal(-1));
        }
        model.setValue(focusField, amount, currentRow);
    }

}
