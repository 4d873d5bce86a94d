/*
 * Grows a view from nothing to full size about its centre over half a second, slowing near the
 * end; initialize must run before applyTransformation so the pivot is set.
 */
package org.me.mirstrack;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Brings a view in by growing it from its centre to full size.
 */
public class ViewAnimation extends Animation
{
	private float m_CenterX;
	private float m_CenterY;

	public ViewAnimation()
	{
		setDuration(500);
		setInterpolator(new DecelerateInterpolator());
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
		m_CenterX = width / 2f;
		m_CenterY = height / 2f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		// At time 0.5, a 200x100 view shows at half size, pivoting on (100, 50).
		t.getMatrix().setScale(interpolatedTime, interpolatedTime, m_CenterX, m_CenterY);
	}
}
