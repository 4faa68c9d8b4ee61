/*
 * Carries the clicked operation key from beforeDoOperation to beforeShowBill through the page
 * cache. On the next bill open it maps that key to a RequestBillTypeEnum value in the
 * requestbilltype custom parameter, which SalarySubstituteBillFormPlugin reads in
 * afterCreateNewData.
 */
package kd.fi.fr.formplugin;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.fr.enums.RequestBillTypeEnum;

public class SalarySubstituteBillListPlugin extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Assumes the operation source is a FormOperate.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only these two keys are cached, so other operations leave any earlier cached value in
        // place.
        if(StringUtils.equals(operateKey, "salarysubstitute")||StringUtils.equals(operateKey, "fundsubstitute")){
            getPageCache().put("requestbilltype",operateKey);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The cached value serves this bill open only, so later opens from this list get no stale type.
        String requestbilltype = getPageCache().get("requestbilltype");
        getPageCache().remove("requestbilltype");
        // A cached value other than the two keys adds no parameter.
        if(StringUtils.isNotEmpty(requestbilltype)){
            if (StringUtils.equals(requestbilltype, "salarysubstitute")) {
                e.getParameter().setCustomParam("requestbilltype", RequestBillTypeEnum.SALARYSUBSTITUTERECEIPTBILL.getValue());
            } else if (StringUtils.equals(requestbilltype, "fundsubstitute")) {
                e.getParameter().setCustomParam("requestbilltype", RequestBillTypeEnum.FUNDSUBSTITUTERECEIPTBILL.getValue());
            }
        }
    }
}
