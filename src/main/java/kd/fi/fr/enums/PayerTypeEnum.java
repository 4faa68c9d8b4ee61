/*
 * Payer and payee types, each mapped to the entity key of its base data, or "other" for payers
 * entered by hand.
 */
package kd.fi.fr.enums;

/**
 * 收付款方类型：取值为收付款方基础资料的实体标识
 */
public enum PayerTypeEnum {

	/** 个人（收款人） */
	PAYER("er_payeer"),
	/** 内部组织 */
	CASORG("bos_org"),
	/** 客户 */
	CUSTOMER("bd_customer"),
	/** 供应商 */
	SUPPLIER("bd_supplier"),
	/** 其他（手工录入的收付款方） */
	OTHER("other");

	private final String type;

	PayerTypeEnum(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * 按类型取枚举，没有对应类型时返回null
	 */
	public static PayerTypeEnum getValue(String type) {
		// Linear scan over the constants. Because equals is called on the constant's value, a null
		// or unknown type returns null rather than throwing.
		for (PayerTypeEnum payerType : values()) {
			if (payerType.type.equals(type)) {
				return payerType;
			}
		}
		return null;
	}
}
