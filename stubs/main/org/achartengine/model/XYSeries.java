/* Stand-in for AChartEngine, which no registry serves: only the members that this app calls. */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYSeries implements Serializable {
	private final String mTitle;
	private final List<double[]> mPoints = new ArrayList<double[]>();

	public XYSeries(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public synchronized void add(double x, double y) {
		mPoints.add(new double[] {x, y});
	}

	public synchronized void clear() {
		mPoints.clear();
	}

	public synchronized int getItemCount() {
		return mPoints.size();
	}

	public synchronized double getX(int index) {
		return mPoints.get(index)[0];
	}

	public synchronized double getY(int index) {
		return mPoints.get(index)[1];
	}

	public synchronized double getMinY() {
		double min = Double.MAX_VALUE;
		for (double[] p : mPoints) {
			min = Math.min(min, p[1]);
		}
		return min;
	}

	public synchronized double getMaxY() {
		double max = -Double.MAX_VALUE;
		for (double[] p : mPoints) {
			max = Math.max(max, p[1]);
		}
		return max;
	}
}
