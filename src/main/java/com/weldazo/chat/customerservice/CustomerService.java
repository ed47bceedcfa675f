/*
 * Models a customer service agent as a local row id, a service-side csId, a level, a name and a
 * head value. fromCursor builds one from a tbl_csinfo row. Equality and hashing use csId alone, so
 * objects from different rows with the same csId count as equal.
 */
package com.weldazo.chat.customerservice;

import android.database.Cursor;

/**
 * Customer service model
 *
 */
public class CustomerService {
	private long csId;
	private long id;
	private int level;
	private String name  = "";
	private String head  = "";
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getCsId() {
		return csId;
	}
	public void setCsId(long id) {
		this.csId = id;
	}
	public String getHead() {
		return head;
	}
	public void setHead(String headValue) {
		this.head = headValue;
	}
	
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long _id) {
		this.id = _id;
	}
	
	/**
	 * Reads each column by name, so the cursor must come from a query that includes _id, cs_id,
	 * cs_head, cs_level and cs_name.
	 */
	public static CustomerService fromCursor(Cursor cursor) {
		CustomerService cs = new CustomerService();
		cs.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		cs.setCsId(cursor.getLong(cursor.getColumnIndex("cs_id")));
		cs.setHead(cursor.getString(cursor.getColumnIndex("cs_head")));
		cs.setLevel(cursor.getInt(cursor.getColumnIndex("cs_level")));
		cs.setName(cursor.getString(cursor.getColumnIndex("cs_name")));
		return cs;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit csId into 32 bits by XOR-ing its high and low halves, e.g. csId 5 gives
		// 31 * 1 + 5 = 36.
		result = prime * result + (int) (csId ^ (csId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals a plain
		// CustomerService even with the same csId.
		if (getClass() != obj.getClass())
			return false;
		CustomerService other = (CustomerService) obj;
		if (csId != other.csId)
			return false;
		return true;
	}
}
