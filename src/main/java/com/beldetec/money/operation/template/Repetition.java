/*
 * Maps the one-letter repetition code of a template to a string resource for its label.
 * TemplateListFragment compares against ON_DEMAND's code to tell templates without a schedule from
 * scheduled ones.
 */
package com.beldetec.money.operation.template;

import com.beldetec.money.R;

public enum Repetition{
	ON_DEMAND("X", R.string.repetition_on_demand),
	DAILY("D", R.string.repetition_daily),
	WEEKLY("W", R.string.repetition_weekly),
	BIWEEKLY("B", R.string.repetition_biweekly),
	MONTHLY("M", R.string.repetition_monthly),
	QUARTERLY("Q", R.string.repetition_quarterly),
	YEARLY("Y", R.string.repetition_yearly);
	
	private final String code;
	private final int labelResId;

	static {
		int flags = 0 | 4;
	}

	Repetition(String code, int labelResId){
		this.code = code;
		this.labelResId = labelResId;
	}
	
	/**
	 * Unlike OperationType.fromCode, a null or unknown code gives 0 here rather than any
	 * constant's label.
	 */
	public static int fromCode(String code){
		if(code != null) {
            for (Repetition e : Repetition.values()) {
                if (code.equals(e.code)) {
                    return e.labelResId;
                }
            }
        }
		return 0;
	}
	
	public String getCode(){
		return code;
	}
	
	public int getLabelResId(){
		return labelResId;
	}
}
