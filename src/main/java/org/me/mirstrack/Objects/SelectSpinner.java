/*
 * Spinner subclass that reports two user actions to an optional listener: opening the selection
 * menu, and picking an entry from its dialog, which passes the position and the adapter item.
 */
package org.me.mirstrack.Objects;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SelectSpinner extends Spinner {

	private OnSelectSpinnerListener onSelectSpinnerListener;

	public SelectSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SelectSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectSpinner(Context context) {
		super(context);
	}

	public OnSelectSpinnerListener getOnSelectSpinnerListener() {
		return onSelectSpinnerListener;
	}

	public void setOnSelectSpinnerListener(OnSelectSpinnerListener onSelectSpinnerListener) {
		this.onSelectSpinnerListener = onSelectSpinnerListener;
	}
	
	/**
	 * super.onClick runs first, so the spinner's own selection is applied before the listener
	 * hears of it; with no listener set, the pick is handled as by a plain Spinner.
	 */
	@Override	
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		
		if(onSelectSpinnerListener != null) {
			Object object = super.getItemAtPosition(which);
			onSelectSpinnerListener.onItemSelectByUser(which, object);
		}
	}

	/**
	 * The listener is told before super.performClick opens the menu, so its callback runs before
	 * the menu is shown.
	 */
	@Override	
	public boolean performClick() {
		if(onSelectSpinnerListener!= null) {
			onSelectSpinnerListener.onOpenSelectMenu();
		}
		return super.performClick();
	}

	public interface OnSelectSpinnerListener {
		void onOpenSelectMenu();
		void onItemSelectByUser(int position,Object object);
	}


}
