/*
 * F7 filter for business types. It restricts the picker to enabled leaf business items that are
 * linked to the bill type. It also requires them to be linked to the bill's accounting
 * organization, the department or one of the department's ancestors, or to have no department link
 * at all. The usable-set logic is public and static-keyed so the expense-item listener can reuse
 * it.
 */
package kd.fi.fr.listener;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务类型F7过滤：只能选择本单据类型可用、所在部门可用的业务类型
 */
public class BeforeBusItemF7SelectListener implements BeforeF7SelectListener {

	private final IFormView view;
	/** 单据标识 */
	private final String entityName;
	/** 核算组织字段 */
	private final String orgKey;
	/** 部门字段 */
	private final String deptKey;

	public BeforeBusItemF7SelectListener(IFormView view, String entityName, String orgKey, String deptKey) {
		this.view = view;
		this.entityName = entityName;
		this.orgKey = orgKey;
		this.deptKey = deptKey;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		IDataModel model = view.getModel();
		// Values that are not base-data objects, including null, become null ids.
		Long orgId = getId(model.getValue(orgKey));
		Long deptId = getId(model.getValue(deptKey));
		// The picker shows only ids in the computed set.
		evt.addCustomQFilter(new QFilter("id", "in", getUsableBusItems(orgId, deptId)));
	}

	static Long getId(Object value) {
		// Returns null unless the value is a DynamicObject, so empty fields do not throw here.
		return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : null;
	}

	/**
	 * 可用的业务类型：已启用的末级节点，关联了本单据类型，并且关联了所在部门（及其上级组织、核算组织）或者没有关联任何部门
	 */
	public Set<Long> getUsableBusItems(Long orgId, Long deptId) {
		Set<Long> relOrgs = new HashSet<>();
		if (orgId != null) {
			relOrgs.add(orgId);
		}
		// The department is walked upward through parent, adding every ancestor organization to
		// the accepted set.
		DynamicObject org = deptId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(deptId, "bos_org");
		// The cap of 50 levels bounds the walk even if parent links run deep or loop.
		for (int depth = 0; org != null && depth < 50; depth++) {
			relOrgs.add(org.getLong("id"));
			org = org.getDynamicObject("parent");
		}
		Set<Long> deptRelated = new HashSet<>();
		Set<Long> relatedToOrg = new HashSet<>();
		// Every department-link row is loaded, with no filter, to learn which items have any
		// department link at all.
		for (DynamicObject rel : BusinessDataServiceHelper.load("bd_busitemreldept", "businessitem,relorg", null)) {
			deptRelated.add(rel.getLong("businessitem.id"));
			if (relOrgs.contains(rel.getLong("relorg.id"))) {
				relatedToOrg.add(rel.getLong("businessitem.id"));
			}
		}
		Set<Long> usable = new HashSet<>();
		QFilter filter = new QFilter("id", "in", getRelatedBusItemsByBillType());
		filter.and(new QFilter("enable", "=", Boolean.TRUE));
		filter.and(new QFilter("isleaf", "=", Boolean.TRUE));
		for (DynamicObject item : BusinessDataServiceHelper.load("bd_businessitem", "id", filter.toArray())) {
			Long id = item.getLong("id");
			// Example: item 7 linked only to department 20. With the department chain containing
			// 20, item 7 is usable. With a chain that lacks 20, it is not. An item with no link
			// rows is always usable.
			if (relatedToOrg.contains(id) || !deptRelated.contains(id)) {
				usable.add(id);
			}
		}
		return usable;
	}

	/**
	 * 关联了本单据类型的业务类型
	 */
	public Set<Long> getRelatedBusItemsByBillType() {
		Set<Long> busItems = new HashSet<>();
		// The link is matched on the bill type's number, which is compared with the entity name
		// passed to the constructor.
		QFilter filter = new QFilter("billtype.number", "=", entityName);
		for (DynamicObject rel : BusinessDataServiceHelper.load("bd_businessitembill", "businessitem", filter.toArray())) {
			busItems.add(rel.getLong("businessitem.id"));
		}
		return busItems;
	}
}
