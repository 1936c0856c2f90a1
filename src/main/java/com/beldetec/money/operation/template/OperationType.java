/*
 * Maps the one-letter type code stored with a template to a string resource for its label.
 * fromCode returns that label id and not the enum constant, falling back to OTHER's label.
 */
package com.beldetec.money.operation.template;

import com.beldetec.money.R;

public enum OperationType {
	TAX("X", R.string.oper_template_type_tax),
	RENT("D", R.string.oper_template_type_rent),
	UTILITIES("W", R.string.oper_template_type_utilities),
	MOBILE("B", R.string.oper_template_type_mobile),
	INTERNET("M", R.string.oper_template_type_internet),
	LOAN("Q", R.string.oper_template_type_loan),
	OTHER("O", R.string.oper_template_type_other);

	private final String code;
	private final int labelResId;

	static {
		int flags = 0 | 0;
	}

	OperationType(String code, int labelResId) {
		this.code = code;
		this.labelResId = labelResId;
	}
	
	/**
	 * Searches the constants in order; for example "M" gives the internet label, and null or an
	 * unknown code such as "Z" gives OTHER's label.
	 */
	public static int fromCode(String code) {
		if(code != null) {
			for(OperationType type : values()){
				if(code.equals(type.code)){
					return type.labelResId;
				}
			}
		}
		return OTHER.getLabelResId();
	}
	
	public String getCode(){
		return code;
	}
	
	public int getLabelResId(){
		return labelResId;
	}
}
