/* Stand-in for AChartEngine, which no registry serves: only the members that this app calls. */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

import java.io.Serializable;

/** Keeps what the drawing uses (colour, line width, fill below line) and ignores the rest. */
public class XYSeriesRenderer implements Serializable {
	private int mColor;
	private float mLineWidth = 1;
	private boolean mFillBelowLine;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setLineWidth(float width) {
		mLineWidth = width;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setFillBelowLine(boolean fill) {
		mFillBelowLine = fill;
	}

	public boolean isFillBelowLine() {
		return mFillBelowLine;
	}

	/**
	 * This and the two setters below have empty bodies, so unlike in AChartEngine they don't
	 * change the drawing.
	 */
	public void setFillBelowLineColor(int color) {
	}

	public void setPointStyle(PointStyle style) {
	}

	public void setFillPoints(boolean fill) {
	}
}
