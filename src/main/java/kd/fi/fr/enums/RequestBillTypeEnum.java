/*
 * Request bill types, each keyed by a single letter. APPLYBILL and NORMALRECEIPTBILL share the
 * value "A", so a lookup by value cannot tell them apart.
 */
package kd.fi.fr.enums;

/**
 * 申请单据类型
 */
public enum RequestBillTypeEnum {

	/** 记账申请单 */
	APPLYBILL("A"),
	/** 薪酬计提 */
	SALARYPROVISION("B"),
	/** 社保计提 */
	INSURANCEPROVISION("C"),
	/** 税金计提 */
	TAXPROVISION("D"),
	/** 报销付款单 */
	REIMPAYBILL("E"),
	/** 薪酬付款申请 */
	SALARYREQUEST("F"),
	/** 社保付款申请 */
	INSURANCEREQUEST("G"),
	/** 税金付款 */
	TAXPAY("H"),
	/** 普通收款单 */
	NORMALRECEIPTBILL("A"),
	/** 代发薪酬收款单 */
	SALARYSUBSTITUTERECEIPTBILL("J"),
	/** 代发资金收款单 */
	FUNDSUBSTITUTERECEIPTBILL("K");

	private final String value;

	RequestBillTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 按值取类型，没有对应类型时返回null
	 */
	public static RequestBillTypeEnum getTypeByVal(String value) {
		// The first constant in declaration order wins. For example, "A" returns APPLYBILL and
		// never NORMALRECEIPTBILL, and null returns null.
		for (RequestBillTypeEnum type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		return null;
	}
}
