/*
 * Guards a push from fr_glreim_paybill source rows. After the source rows are fetched, it reloads
 * the first source bill and aborts with a business exception in two cases: when that bill no
 * longer exists, or when an fr_receipt_changebill in status A, B or C already references it.
 */
package kd.fi.fr.formplugin.push;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 总账报账付款申请单下推付款信息变更单的转换插件。
 */
public class GLReimPayBillPushConvertPlugin extends AbstractConvertPlugIn{

    private static final Log log = LogFactory.getLog(GLReimPayBillPushReceiptFormplugin.class);

    public GLReimPayBillPushConvertPlugin(){
        super();
    }

    /**
     * 获取源单数据后校验源单是否仍然存在。
     * @param e AfterGetSourceDataEventArgs对象。
     */
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        // 得到付款申请单的ID
        List<DynamicObject> sourceRows = e.getSourceRows();
        // With a null or empty row list every check is skipped and no exception is raised.
        if(sourceRows != null && sourceRows.size() > 0) {
            // Only the first source row is examined, so when several bills are pushed together the
            // others are not checked here.
            Long sourceBillId = sourceRows.get(0).getLong("id");
            sourceRows.get(0).getString("billno");

            log.info("下推付款信息变更单的总账付款申请单fid ："+sourceBillId);
            
            // The bill is reloaded from the database instead of trusting the fetched row, so a
            // bill deleted since selection is caught at push time.
            DynamicObject glReimPayBill = BusinessDataServiceHelper.loadSingle(sourceBillId, "fr_glreim_paybill");
            if(glReimPayBill == null){
            	throw new KDBizException(ResManager.loadKDString("当前单据数据未找到，可能已被删除，无法下推", "GLReimPayBillPushConvertPlugin_1", "fi-fr-formplugin", new Object[0]));
            }
            // An unfinished change bill of this bill stops the push.
            QFilter qFilter1 = new QFilter("billstatus", QCP.in, Arrays.asList("A", "B", "C"));
            // The source id is matched in its String form against the change bill's detail field.
            QFilter qFilter = new QFilter("changedetail.esourcebillid", QCP.equals, String.valueOf(sourceBillId));
            // Both filters apply together, so a change bill blocks the push only if it is in one
            // of the listed statuses and also references this id.
            if (QueryServiceHelper.exists("fr_receipt_changebill", new QFilter[]{qFilter1,qFilter})) {
                throw new KDBizException(ResManager.loadKDString("当前单据存在未完成的收款信息变更单，无法下推", "GLReimPayBillPushConvertPlugin_2", "fi-fr-formplugin", new Object[0]));
            }
        }
    }
}
