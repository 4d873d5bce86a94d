package org.me.mirstrack.Objects;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

/**
 * An AutoCompleteTextView that shows its suggestions at once: with no text typed, and as soon as
 * it gets the focus. Unless setAllowCustomText() is called, only a suggestion's text may stay in
 * it: other text is cleared when the view loses the focus.
 */
public class InstantAutoComplete extends AutoCompleteTextView
{
	public InstantAutoComplete(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setValidator(new Validator() {
			@Override
			public boolean isValid(CharSequence text)
			{
				ListAdapter adapter = getAdapter();
				if (adapter == null)
					return false;
				for (int i = 0; i < adapter.getCount(); i++)
				{
					if (String.valueOf(adapter.getItem(i)).equals(text.toString()))
						return true;
				}
				return false;
			}

			@Override
			public CharSequence fixText(CharSequence invalidText)
			{
				return "";
			}
		});
	}

	/**
	 * Lets any typed text stay, not only a suggestion's.
	 */
	public void setAllowCustomText()
	{
		setValidator(null);
	}

	@Override
	public boolean enoughToFilter()
	{
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused && getAdapter() != null)
		{
			performFiltering(getText(), 0);
			showDropDown();
		}
	}
}
