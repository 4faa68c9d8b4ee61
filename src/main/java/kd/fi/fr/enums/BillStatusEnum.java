package kd.fi.fr.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {

	/** 暂存 */
	DRAFT_STATUS("A"),
	/** 已提交 */
	COMITTED_STATUS("B"),
	/** 审核中 */
	INREVIEW_STATUS("C"),
	/** 审核通过 */
	PASS_STATUS("D"),
	/** 审核不通过 */
	UNPASS_STATUS("E"),
	/** 废弃 */
	DISCARD_STATUS("F"),
	/** 已付款 */
	PAYED_STATUS("G");

	/**
	 * The one-letter code kept in billstatus. Compare stored values with getType().
	 */
	private final String type;

	BillStatusEnum(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
