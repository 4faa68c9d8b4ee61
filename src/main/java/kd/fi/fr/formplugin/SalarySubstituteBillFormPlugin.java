/*
 * Sets the request bill type on a new bill from the requestbilltype custom parameter of the show
 * parameter, which SalarySubstituteBillListPlugin fills. It also relaxes the settlement type
 * requirement when the bill has no source bill number.
 */
package kd.fi.fr.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.fr.enums.RequestBillTypeEnum;

public class SalarySubstituteBillFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // With no parameter, the requestbilltype field keeps its default value.
        if (getView().getFormShowParameter().getCustomParam("requestbilltype") != null) {
            String requestbilltype = getView().getFormShowParameter().getCustomParam("requestbilltype").toString();
            if (StringUtils.equals(requestbilltype, "salarysubstitute")) {
                this.getModel().setValue("requestbilltype", RequestBillTypeEnum.SALARYSUBSTITUTERECEIPTBILL.getValue());
            } else if (StringUtils.equals(requestbilltype, "fundsubstitute")) {
                this.getModel().setValue("requestbilltype", RequestBillTypeEnum.FUNDSUBSTITUTERECEIPTBILL.getValue());
            }else if (StringUtils.isNotEmpty(requestbilltype)) {
                this.getModel().setValue("requestbilltype", requestbilltype);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        String resourcebillno = (String) model.getValue("resourcebillno");
        // A null or empty resourcebillno makes settlementtype optional in settleentry. Otherwise
        // the grid keeps its configured requirement.
        if (StringUtils.isEmpty(resourcebillno)) {
            EntryGrid grid = this.getControl("settleentry");
            grid.setMustInput("settlementtype", false);
        }
    }

}
