/*
 * Holds an account id with its bank account number and opening bank; the constructor sets all
 * three and nothing changes them afterwards.
 */
package kd.fi.fr.utils;

/**
 * 收付款方的银行账户信息
 */
public class AccountInfo {

	/** 账户id：银行账户档案的id，或收付款方银行分录行的id */
	private Long id;
	/** 银行账号 */
	private String account;
	/** 开户银行（行名行号的id） */
	private Object beBank;

	public AccountInfo(Long id, String account, Object beBank) {
		this.id = id;
		this.account = account;
		this.beBank = beBank;
	}

	public Long getId() {
		return id;
	}

	public String getAccount() {
		return account;
	}

	public Object getBeBank() {
		return beBank;
	}
}
