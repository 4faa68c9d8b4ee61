/*
 * Holds the id, book type, account table and enable flag of one gl_accountbook record. The record
 * comes either from a query by organization number and book-type number, or from a row the caller
 * already loaded. Both constructors copy the columns through fill.
 */
package kd.fi.fr.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计账簿信息（gl_accountbook）
 */
public class AccountBookInfo {

	/** 账簿，未找到时为0 */
	private Long id = 0L;
	/** 账簿类型 */
	private Long bookTypeId = 0L;
	/** 科目表 */
	private Long accountTableId = 0L;
	/** 是否启用："1" 启用，"0" 禁用 */
	private String enable = "0";

	/**
	 * 按核算组织编码和账簿类型编码查找账簿
	 */
	public AccountBookInfo(String orgNumber, String bookTypeNumber) {
		QFilter filter = new QFilter("org.number", "=", orgNumber).and(new QFilter("bookstype.number", "=", bookTypeNumber));
		DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id, bookstype, accounttable, enable", filter.toArray());
		// When no book matches, the defaults stay in place: ids 0 and enable "0". Callers can
		// therefore test getId() against 0.
		if (book != null) {
			fill(book);
		}
	}

	/**
	 * 由账簿数据（id, bookstype, accounttable, enable）构造
	 */
	public AccountBookInfo(DynamicObject book) {
		// The row must carry the columns id, bookstype, accounttable and enable, or fill cannot
		// read them.
		fill(book);
	}

	private void fill(DynamicObject book) {
		this.id = book.getLong("id");
		this.bookTypeId = book.getLong("bookstype");
		this.accountTableId = book.getLong("accounttable");
		this.enable = book.getString("enable");
	}

	public Long getId() {
		return id;
	}

	public String getEnable() {
		return enable;
	}

	public Long getBookTypeId() {
		return bookTypeId;
	}

	public Long getAccountTableId() {
		return accountTableId;
	}
}
