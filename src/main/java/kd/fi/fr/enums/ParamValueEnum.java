/*
 * Business-item parameter codes. Each constant's code equals its own name.
 */
package kd.fi.fr.enums;

/**
 * 业务事项参数编码
 */
public enum ParamValueEnum {

	/** 可关联申请单的单据 */
	KD_0002("KD_0002");

	private final String code;

	ParamValueEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
