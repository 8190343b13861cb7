package com.tutk.bll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.tutk.sample.R;

/**
 * A full-screen popup holding a month grid. A tap on the confirm view or on the backdrop calls the
 * listener, which reads the picked day from monthDateView.
 */
public class DatePickerPopWin extends PopupWindow {
	public MonthDateView monthDateView;

	public DatePickerPopWin(Context context, View.OnClickListener listener) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.popwin_date_picker, null);
		monthDateView = view.findViewById(R.id.month_date_view);
		view.findViewById(R.id.iv_confirm).setOnClickListener(listener);
		view.findViewById(R.id.layout_parent).setOnClickListener(listener);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
