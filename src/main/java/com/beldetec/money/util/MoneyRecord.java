package com.beldetec.money.util;

/**
 * Holds the model object for a simplified money transaction entity.
 */
public class MoneyRecord {
	
	/** Record ID */
	public Long id;
	
	public long created;
	
	public long count;
	
	public String guid;
	
	public String uuid;
	
	public long updated;
	
	public long time;
	
	public long date;
	
	/** Transaction amount */
	public long amount;
	
	/** Transaction type */
	public String type;

	/** Category key */
	public long categoryId;
	
	/** Purse key */
	public long purseId;
	
	/** Target key */
	public long targetId;
	
	/** Source key */
	public long sourceId;
	
	public String payee;
	
	public String comment;
	
	public String tag;
	
	public String label;
	
	/**
	 * These flags are boxed and may be null; unboxing a null value throws NullPointerException.
	 */
	public Boolean isDeleted;
	
	public Boolean isSynced;
	
	public long version;
	
	public long position;
	
	public long sortKey;
	
	public String currency;

	/** Currency symbol */
	public String symbol;

	/** Record is hidden */
	public boolean isHidden = false;
	
	/** Account label */
	public String accountName;
	
	/** Account id */
	public long accountId;
	
	/** Category label */
	public String categoryName;
	
	public String note;
	
	/** Goods filter of the purchase list */
	public long goodsId;
	
	public String goodsName;
	
}
