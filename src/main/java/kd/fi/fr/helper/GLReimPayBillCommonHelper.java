package kd.fi.fr.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * 报账付款单公共方法
 */
public class GLReimPayBillCommonHelper {

	/**
	 * 是否只选了一张单据（同一单据的多个分录行算一张）
	 */
	public static boolean singleSelect(BeforeDoOperationEventArgs args, IFormView view, ListSelectedRowCollection selectedRows) {
		Set<Object> billIds = new HashSet<>(4);
		for (ListSelectedRow row : selectedRows) {
			billIds.add(row.getPrimaryKeyValue());
		}
		return billIds.size() == 1;
	}
}
