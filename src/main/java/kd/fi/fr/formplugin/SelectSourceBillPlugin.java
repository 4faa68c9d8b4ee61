/*
 * Configures a bill list for picking source bills and hands the picked rows back to the opening
 * view. initialize hooks the list "billlistap" so that setFilter runs when the list queries, and
 * it registers the "btnok" button for click. setFilter adds fixed conditions and, through
 * getUserHasPerOrgList, limits the rows to the accounting orgs the current user may use. click
 * returns the selection to the parent view and closes this one.
 */
package kd.fi.fr.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 选择付款单
 */
public class SelectSourceBillPlugin extends AbstractListPlugin implements SetFilterListener {

    @Override
    public void initialize() {
        super.initialize();

        BillList billList = this.getView().getControl("billlistap");
        // Registering as the filter listener is what makes the list call setFilter when it builds
        // its query.
        billList.addSetFilterListener(this);
        this.addClickListeners("btnok");

    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // Together these conditions keep rows whose payment plan has nothing locked and a nonzero
        // unlocked amount, whose bill status is one of three codes and whose receipt status is not
        // "1", and that are not multi-payee bills.
        event.getCustomQFilters().add(new QFilter("paymentplan.lockedamt", "=", 0));
        event.getCustomQFilters().add(new QFilter("paymentplan.unlockamt", "!=", 0));
        event.getCustomQFilters().add(new QFilter("billstatus", "in", Arrays.asList("D", "H", "I")));
        event.getCustomQFilters().add(new QFilter("receiptstatus", "!=", "1"));
        event.getCustomQFilters().add(new QFilter("ismultipayee", "=", false));

        // 权限控制
        List<Long> permOrgs = this.getUserHasPerOrgList();
        // A null list adds no org filter, so a user with all-org permission sees every accounting
        // org's bills; an empty list leaves none.
        if (permOrgs != null) {
            event.getCustomQFilters().add(new QFilter("accountingorg", "in", permOrgs));
        }
    }

    /**
     * 获取用户有权限的组织，拥有全部组织权限时返回 null
     */
    private List<Long> getUserHasPerOrgList() {

        Long userId = RequestContext.get().getCurrUserId();

        // The permission lookup is scoped by the id of the app registered as "fr".
        String sysid = AppMetadataCache.getAppInfo("fr").getId();
        HasPermOrgResult result =
                PermissionServiceHelper.getAllPermOrgs(userId, "10", sysid, "fr_glreim_paybill", "47156aff000000ac");
        if (!result.hasAllOrgPerm()) {
            return result.getHasPermOrgs();
        } else {
            return null;
        }
    }

    @Override
    public void click(EventObject evt) {
        // The cast assumes every click source is a Button; this class registers only btnok.
        Button button = (Button)evt.getSource();
        String key = button.getKey();
        if ("btnok".equals(key)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With nothing selected, a tip is shown and the view stays open.
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u6570\u636e\u3002", "SelectSourceBillPlugin_0", "fi-fr-formplugin", new Object[0]));
            } else {
                // The rows go back to the parent view before this view closes.
                this.getView().returnDataToParent(selectedRows);
                this.getView().close();
            }
        }
    }

}
