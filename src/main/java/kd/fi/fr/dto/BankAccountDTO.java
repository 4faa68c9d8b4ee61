/*
 * Immutable pair of a payer's bank account id and its opening bank's id, both kept as strings.
 */
package kd.fi.fr.dto;

/**
 * 付款方的银行账户
 */
public class BankAccountDTO {

	/** 银行账户id */
	private String id;
	/** 开户银行id */
	private String bank;

	public BankAccountDTO(String id, String bank) {
		this.id = id;
		this.bank = bank;
	}

	public String getId() {
		return id;
	}

	public String getBank() {
		return bank;
	}
}
