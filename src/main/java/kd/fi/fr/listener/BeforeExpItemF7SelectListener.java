/*
 * F7 filter for expense items. It allows only the expense items of the business type chosen on the
 * bill, and only when that type is usable for the bill type, organization and department.
 * Usability is decided by building a BeforeBusItemF7SelectListener over the same keys.
 */
package kd.fi.fr.listener;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 费用项目F7过滤：只能选择所选业务类型关联的费用项目，且该业务类型在核算组织、所在部门下可用
 */
public class BeforeExpItemF7SelectListener implements BeforeF7SelectListener {

	private final IFormView view;
	/** 单据标识 */
	private final String entityName;
	/** 核算组织字段 */
	private final String orgKey;
	/** 部门字段 */
	private final String deptKey;
	/** 业务类型字段 */
	private final String bizTypeKey;

	public BeforeExpItemF7SelectListener(IFormView view, String entityName, String orgKey, String deptKey, String bizTypeKey) {
		this.view = view;
		this.entityName = entityName;
		this.orgKey = orgKey;
		this.deptKey = deptKey;
		this.bizTypeKey = bizTypeKey;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		IDataModel model = view.getModel();
		// The business type id is read with the shared helper, so an empty field gives null.
		Long bizTypeId = BeforeBusItemF7SelectListener.getId(model.getValue(bizTypeKey));
		Set<Long> usable = new BeforeBusItemF7SelectListener(view, entityName, orgKey, deptKey)
				.getUsableBusItems(BeforeBusItemF7SelectListener.getId(model.getValue(orgKey)),
						BeforeBusItemF7SelectListener.getId(model.getValue(deptKey)));
		// A null or unusable business type leaves the set empty, so the picker gets an "in" filter
		// over an empty set.
		Set<Long> expItems = usable.contains(bizTypeId) ? getRelatedExpItemsByBusItem(bizTypeId) : new HashSet<>();
		evt.addCustomQFilter(new QFilter("id", "in", expItems));
	}

	/**
	 * 业务类型关联的费用项目
	 */
	public Set<Long> getRelatedExpItemsByBusItem(Long bizTypeId) {
		Set<Long> expItems = new HashSet<>();
		// An unknown business type id gives an empty set.
		DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_businessitem");
		if (bizType != null) {
			DynamicObjectCollection rows = bizType.getDynamicObjectCollection("expenseitems");
			for (DynamicObject row : rows) {
				// expenseitems holds base-data links, and each row's fbasedataid.id is the expense
				// item id.
				expItems.add(row.getLong("fbasedataid.id"));
			}
		}
		return expItems;
	}

	/**
	 * 关联了本单据类型的费用项目：本单据类型的业务类型所关联的费用项目
	 */
	public Set<Long> getRelatedExpItemsByBillType() {
		Set<Long> expItems = new HashSet<>();
		// Only getRelatedBusItemsByBillType is called here, and it needs only the entity name, so
		// null field keys are passed. The result is the union of all those business types' expense
		// items.
		for (Long bizTypeId : new BeforeBusItemF7SelectListener(view, entityName, null, null).getRelatedBusItemsByBillType()) {
			expItems.addAll(getRelatedExpItemsByBusItem(bizTypeId));
		}
		return expItems;
	}
}
