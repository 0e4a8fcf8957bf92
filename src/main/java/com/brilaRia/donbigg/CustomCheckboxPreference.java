/*
 * A checkbox preference whose row title may wrap onto several lines instead of being held to one
 * line; all four constructors just pass their arguments to the parent.
 */
package com.brilaRia.donbigg;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context) { super(context); }
	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CustomCheckboxPreference(Context context, AttributeSet attrs,
																	int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
	public CustomCheckboxPreference(Context context, AttributeSet attrs,
																	int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder preferenceViewHolder)
	{
		super.onBindViewHolder(preferenceViewHolder);
		// This runs after the parent has bound the row, so the change sits on top of the default
		// binding; a layout without this title id is left as it is.
		TextView title = (TextView) preferenceViewHolder.findViewById(android.R.id.title);
		if (title != null) title.setSingleLine(false);
	}
}
