/*
 * Backs a selection dialog that lists payment bill detail rows which a receipt bill can still
 * offset. On creation it reads the caller's custom parameters and maps the receipt request type to
 * a payment request type. It then queries qualifying payment rows through getEntityData and
 * getBillList, drops rows whose ids were already brought in, and fills the entry grid. Next it
 * computes each row's remaining offsettable amount with calCavUnpayAmount, removing rows with none
 * left. OK returns the selected rows to the parent, grouped by bill type; Cancel only closes.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.enums.RequestBillTypeEnum;

public class GlreimPayBillSelcFormPlugin extends AbstractBillPlugIn {

    private static final String BTN_OK = "btn_ok";
    private static final String BTN_CANCEL = "btn_cancel";
    private static final String ENTRY_NAME = "entryentity";

    /**
     * Used as the prefix of the DataSet query name in getEntityData.
     */
    private static final String algoKey = GlreimPayBillSelcFormPlugin.class.getName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the click handler would not receive events from either button.
        addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        FormShowParameter param = getView().getFormShowParameter();
        Map<String, Object> map = param.getCustomParams();

        // 带过参数
        Object accountingOrg = map.get("accountingOrg");
        // The requestbilltype parameter must be present, since toString is called on it directly.
        String requestBillType = map.get("requestbilltype").toString();
        // 单据上取的是收款类型，转换为对应的付款类型
        String payRequestBillType = getPayRequestBillType(requestBillType);
        Object currencyId = map.get("currencyfield");
        List<Map<String, Object>> bills = getBillList(accountingOrg, payRequestBillType, currencyId);
        if (bills == null || bills.isEmpty()) {
            return;
        }
        // 新增时需要过滤掉已带入的分录
        List<Long> entryIds = (List<Long>)map.get("entryIds");
        // A bill row is dropped when any of its column values equals one of the passed ids, not
        // only its entryid column; the inner loop breaks after removal so the iterator never
        // removes the same row twice.
        if (entryIds.size() > 0) {
            Iterator<Map<String, Object>> iterator = bills.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> bill = iterator.next();
                for (Long entryId: entryIds) {
                    if (bill.containsValue(entryId)) {
                        iterator.remove(); // 使用迭代器的remove方法，安全地移除元素
                        break;
                    }
                }
            }
        }
        if (bills.size() > 0) {
            // Each returned index is used both as the grid row and as the position in bills, so
            // the n-th new row receives the n-th map; every map key is a query column alias, which
            // setValue treats as a field name.
            int[] rowIndexs = model.batchCreateNewEntryRow(ENTRY_NAME, bills.size());
            for (int rowIndex : rowIndexs) {
                Map<String, Object> row = bills.get(rowIndex);
                for (Map.Entry<String, Object> entry : row.entrySet()) {
                    model.setValue(entry.getKey(), entry.getValue(), rowIndex);
                }
            }
            // 根据付款单行的金额-其他收款单已冲的金额-停止付款金额，算出可冲应收金额
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRY_NAME);
            // 由于会移除元素，需要倒序遍历分录，防止删除行促使index错乱
            for (int i = dynamicObjects.size()-1; i >= 0; i--) {
                DynamicObject dyo = dynamicObjects.get(i);
                String payBillNo = dyo.getString("billno");
                // Passing the current receipt's number lets calCavUnpayAmount leave this bill's
                // own offsets out of the sums.
                String recBillNo = (String)map.get("billNo");
                Long entryId = dyo.getLong("entryid");

                BigDecimal payAmount = dyo.getBigDecimal("payamount");
                BigDecimal stopPayAmount = dyo.getBigDecimal("stoppaymentamount");

                BigDecimal cavUnpayAmount = calCavUnpayAmount(payBillNo, recBillNo, entryId, payAmount, stopPayAmount);
                // Example: pay amount 1000 minus 300 already settled, 200 in transit and 100
                // stopped gives 400, which is stored; a result of 0 or less removes the row.
                if (cavUnpayAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    // 跳过已经占用完的付款单行
                    dynamicObjects.remove(i);
                } else {
                    dyo.set("cavunpayamount", cavUnpayAmount);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case BTN_OK:
                EntryGrid entryGrid = getView().getControl(ENTRY_NAME);
                // Selection is read from the grid control rather than the model, because the model
                // holds no selection state.
                int[] rowIndexs = entryGrid.getSelectRows();
                if (rowIndexs != null && rowIndexs.length > 0) {
                    // Data is returned only when something is selected, but the dialog closes
                    // either way.
                    getView().returnDataToParent(getAllSelectRows(rowIndexs));
                }
                getView().close();
                break;
            case BTN_CANCEL:
                getView().close();
                break;
            default:
                break;
        }
    }

    private List<Map<String, Object>> getBillList(Object accountingOrg, String payRequestBillType, Object currencyId){
        List<Map<String, Object>> result = new ArrayList<>();
        Map<Long, List<Map<String, Object>>> showDataMap = new HashMap<>();
        // try-with-resources closes the DataSet once its rows are read; the maps copied out of it
        // stay usable afterwards.
        try (DataSet resultDataSet = getEntityData(accountingOrg, payRequestBillType, currencyId)) {
            Field[] fields = resultDataSet.getRowMeta().getFields();
            Iterator<Row> iterator = resultDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                int mapSize = 10;
                Map<String, Object> rowValue = new HashMap<>(mapSize);
                for (Field field : fields) {
                    String name = field.getName();
                    rowValue.put(name,row.get(name));
                }
                // Rows are grouped by bill id, so the detail rows of one bill stay adjacent in the
                // result. The order between bills follows HashMap iteration and is not the query
                // order.
                Long billid = (Long)row.get("billid");
                if (showDataMap.get(billid) != null) {
                    showDataMap.get(billid).add(rowValue);
                } else {
                    List<Map<String, Object>> list = new ArrayList<>();
                    list.add(rowValue);
                    showDataMap.put(billid, list);
                }
            }
        }
        if (!showDataMap.isEmpty()) {
            for (Map.Entry<Long, List<Map<String, Object>>> entry: showDataMap.entrySet()) {
                List<Map<String, Object>> showList = entry.getValue();
                if (showList == null || showList.isEmpty()) {
                    continue;
                }
                result.addAll(showList);
            }
        }
        return result;
    }

    /**
     * 获取选中的行，按单据类型分组
     * @param rowIndexs 选中的行号
     * @return 单据类型到选中行集合的映射
     */
    private Map<String, ListSelectedRowCollection> getAllSelectRows(int[] rowIndexs) {
        IDataModel model = this.getModel();
        Map<String, ListSelectedRowCollection> returnData = new HashMap<>();
        // Running counter that gives every selected row a distinct row key across all groups, not
        // per group.
        int index = 0;
        for (int i : rowIndexs) {
            // getEntityData sets billtype to a constant alias, so rows loaded by
            // afterCreateNewData all fall into one group.
            String billType = (String) model.getValue("billtype", i);
            ListSelectedRowCollection listSelectedRowCollection = returnData.get(billType);
            if (listSelectedRowCollection == null) {
                listSelectedRowCollection = new ListSelectedRowCollection();
                returnData.put(billType, listSelectedRowCollection);
            }
            // The primary key is the bill id, while the entry key and entry id point at the chosen
            // detail line, so the parent can tell apart several lines of one bill.
            ListSelectedRow listSelectedRow = new ListSelectedRow(model.getValue("billid", i), Boolean.TRUE);
            listSelectedRow.setEntryEntityKey((String) model.getValue("entrykey", i));
            listSelectedRow.setEntryPrimaryKeyValue(model.getValue("entryid", i));
            listSelectedRow.setPageIndex(0);
            listSelectedRow.setRowKey(index++);
            listSelectedRow.setFormID(billType);
            listSelectedRowCollection.add(listSelectedRow);
        }
        return returnData;
    }

    private DataSet getEntityData(Object accountingOrg, String payRequestBillType, Object currencyId) {
        DataSet result = null;
        // 采用已支付的单子查询可以冲应收类型的付款单信息
        QFilter qFilter1 = new QFilter("billstatus", "=", "D"); // 已支付
        qFilter1.or(new QFilter("billstatus", "=", "G")); // ERP审核成功
        qFilter1.or(new QFilter("billstatus", "=", "H")); // 已发送
        qFilter1.or(new QFilter("billstatus", "=", "I")); // 已核销

        QFilter qFilter2 = new QFilter("accountingorg", "=", accountingOrg);
        QFilter qFilter3 = new QFilter("requestbilltype", "=", payRequestBillType);

        // 币别不为空且不为0时按币别过滤
        if (currencyId != null && Long.valueOf(currencyId.toString()).compareTo(0L) != 0) {
            QFilter qFilter4 = new QFilter("currencyfield", "=", currencyId);
            // The currency condition is attached to the request-type filter with and, so both must
            // hold.
            qFilter3.and(qFilter4);
        }
        // The entrykey, billtype and cavunpayamount columns are constants, so every row carries
        // them. cavunpayamount starts at 0 and is overwritten in afterCreateNewData.
        result = QueryServiceHelper.queryDataSet(algoKey +".one",
                // 单据id, 单据编号，币别，事由, 本行付款金额, 分录id, 分录key, 业务类型明细, 业务日期, 可冲应收金额, 单据类型, 请款类型, 停止付款金额
                "fr_glreim_paybill",
                "id as billid, "
                        + "billno, "
                        + "currencyfield, "
                        + "description as reason, "
                        + "tallydetails.tallyamount as payamount, "
                        + "tallydetails.id as entryid, "
                        + "'tallydetails' as entrykey, "
                        + "tallydetails.bizdetailtype as biztypedetail, "
                        + "tallydetails.bizdate_t as bizdate, "
                        + "0 as cavunpayamount, "
                        + "'fr_glreim_paybill' as billtype, "
                        + "requestbilltype, "
                        + "tallydetails.stoppaymentamount as stoppaymentamount",
                new QFilter[] {qFilter1, qFilter2, qFilter3},
                null);

        return result;
    }

    /**
     * 计算可冲应收金额，需要同时排除掉其他收款单对某一分录已冲的金额、在途的金额和已经停止付款的金额
     * @param payBillNo 付款单编号
     * @param recBillNo 收款单编号
     * @param entryId 付款单分录Id
     * @param payAmount 付款单分录金额
     * @param stopPayAmount 付款单分录停付金额
     * @return 可冲应收金额
     */
    private BigDecimal calCavUnpayAmount(String payBillNo, String recBillNo, Long entryId, BigDecimal payAmount, BigDecimal stopPayAmount) {
        // 找寻引用了该付款单的其他收款单
        QFilter qFilter1 = new QFilter("caventry.sourcebillno", "=", payBillNo);
        // Excluding by bill number keeps the current receipt's own earlier offsets from reducing
        // the amount shown to it.
        QFilter qFilter2 = new QFilter("billno", "!=", recBillNo);
        // The query returns one row per caventry line, so a receipt that offsets several payment
        // lines appears several times.
        DynamicObjectCollection recDyos = QueryServiceHelper.query("fr_glreim_recbill",
                "billstatus, caventry.sourceentryid, caventry.cavpayamount",
                new QFilter[] {qFilter1, qFilter2});

        BigDecimal cavAmountSum = new BigDecimal(0);
        BigDecimal cavRouteAmountSum = new BigDecimal(0);
        if (recDyos.size() > 0) {
            for (DynamicObject recDyo: recDyos) {
                // Only lines whose source entry is this payment detail row count toward the sums.
                if (entryId.equals(recDyo.getLong("caventry.sourceentryid"))) {
                    String billStatus = recDyo.getString("billstatus");
                    BigDecimal cavPayAmount = recDyo.getBigDecimal("caventry.cavpayamount");
                    // A status in neither group adds nothing to either sum.
                    if ("D".equals(billStatus)
                        || "G".equals(billStatus)
                        || "H".equals(billStatus)
                        || "I".equals(billStatus)) {
                        // D已支付	G ERP审核成功	H已发送	I已核销
                        cavAmountSum = cavAmountSum.add(cavPayAmount);
                    } else if ("A".equals(billStatus)
                        || "B".equals(billStatus)
                        || "C".equals(billStatus)
                        || "E".equals(billStatus)) {
                        // A创建B审核中 C审核成功 E提交
                        // 计算在途的金额
                        cavRouteAmountSum = cavRouteAmountSum.add(cavPayAmount);
                    }
                }
            }
        }
        // Example: payAmount 500, a paid receipt offsetting 120, a submitted one offsetting 80,
        // and 50 stopped give 500 - 120 - 80 - 50 = 250. The result can be negative, and the
        // caller handles that.
        BigDecimal cavUnPayAmount = payAmount.subtract(cavAmountSum).subtract(cavRouteAmountSum).subtract(stopPayAmount);
        return cavUnPayAmount;
    }

    /**
     * 根据收款类型获取可以冲应收的付款类型
     * @param recbillRequestBillType 收款类型
     * @return 付款类型，无对应时返回空串
     */
    private String getPayRequestBillType(String recbillRequestBillType) {
        // 普通收款单（费用报销）
        if (StringUtils.equals(recbillRequestBillType, RequestBillTypeEnum.NORMALRECEIPTBILL.getValue())) {
            // Each receipt type maps to exactly one payment request type; any other input falls
            // through to the empty string below.
            return RequestBillTypeEnum.REIMPAYBILL.getValue();  // 费用报销付款单
        }
        // 薪酬代偿收款单
        if (StringUtils.equals(recbillRequestBillType, RequestBillTypeEnum.SALARYSUBSTITUTERECEIPTBILL.getValue())) {
            return RequestBillTypeEnum.SALARYREQUEST.getValue();    // 薪酬请款
        }
        // 代收代付类收款单
        if (StringUtils.equals(recbillRequestBillType, RequestBillTypeEnum.FUNDSUBSTITUTERECEIPTBILL.getValue())) {
            return RequestBillTypeEnum.INSURANCEREQUEST.getValue(); // 保险请款
        }
        return "";
    }

}
