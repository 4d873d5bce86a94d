// Stands in for MaskedEditText (com.vicmikhailau.maskededittext): an EditText that formats what is typed by its mask.
package com.vicmikhailau.maskededittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Mask characters: # digit, ? letter, A letter or digit, U letter (made upper case), L letter (made
 * lower case), H hex digit, * any character; every other mask character is put in as it is.
 */
public class MaskedEditText extends EditText
{
	private String m_Mask;
	private boolean m_Formatting = false;

	public MaskedEditText(Context context)
	{
		super(context);
		init();
	}

	public MaskedEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public MaskedEditText(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (m_Formatting || m_Mask == null)
					return;
				String formatted = format(s.toString());
				if (!formatted.equals(s.toString()))
				{
					m_Formatting = true;
					s.replace(0, s.length(), formatted);
					m_Formatting = false;
				}
			}
		});
	}

	public void setMask(String mask)
	{
		m_Mask = (mask == null || mask.length() == 0 ? null : mask);
		if (m_Mask != null && getText() != null)
			setText(getText().toString());
	}

	// Walks the mask: literals are put in (and skipped in the input when typed), each placeholder
	// takes the next input character it accepts. Stops when the input or the mask runs out.
	private String format(String in)
	{
		StringBuilder out = new StringBuilder();
		int i = 0;
		for (int m = 0; m < m_Mask.length() && i < in.length(); m++)
		{
			char mc = m_Mask.charAt(m);
			if ("#?AULH*".indexOf(mc) < 0)
			{
				out.append(mc);
				if (in.charAt(i) == mc)
					i++;
				continue;
			}
			while (i < in.length() && !accepts(mc, in.charAt(i)))
				i++;
			if (i == in.length())
				break;
			char c = in.charAt(i++);
			out.append(mc == 'U' ? Character.toUpperCase(c) : (mc == 'L' ? Character.toLowerCase(c) : c));
		}
		return out.toString();
	}

	private static boolean accepts(char mc, char c)
	{
		switch (mc)
		{
			case '#':
				return Character.isDigit(c);
			case '?':
			case 'U':
			case 'L':
				return Character.isLetter(c);
			case 'A':
				return Character.isLetterOrDigit(c);
			case 'H':
				return Character.digit(c, 16) >= 0;
			default:
				return true;
		}
	}
}
