package org.me.mirstrack.Camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The camera preview surface. It keeps the aspect ratio (short side / long side) of the camera
 * pictures, 3:4 unless the camera offers no such size, by shrinking one side of the space it is
 * given; the short side runs along whichever side of that space is shorter.
 */
public class CameraPreview extends SurfaceView
{
	private double m_AspectRatio = 0.75;

	public CameraPreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public double getAspectRatio()
	{
		return m_AspectRatio;
	}

	public void setAspectRation(double aspectRatio)
	{
		m_AspectRatio = aspectRatio;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		if (width <= height)
		{
			// portrait: width is the short side
			if (width < height * m_AspectRatio)
				height = (int) (width / m_AspectRatio);
			else
				width = (int) (height * m_AspectRatio);
		}
		else
		{
			if (height < width * m_AspectRatio)
				width = (int) (height / m_AspectRatio);
			else
				height = (int) (width * m_AspectRatio);
		}
		setMeasuredDimension(width, height);
	}
}
