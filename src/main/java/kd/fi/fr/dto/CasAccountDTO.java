/*
 * Immutable holder for a payer's cash account id, kept as a string.
 */
package kd.fi.fr.dto;

/**
 * 付款方的现金账户
 */
public class CasAccountDTO {

	/** 现金账户id */
	private String id;

	public CasAccountDTO(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
