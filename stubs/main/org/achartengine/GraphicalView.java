/* Stand-in for AChartEngine, which no registry serves: only the members that this app calls. */
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** A plain line chart: each series a polyline over the X range of the points and the Y axis range. */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	public void repaint() {
		postInvalidate();
	}

	/**
	 * Draws into a new bitmap of at least 1 by 1 pixels, where AChartEngine returns the view's
	 * drawing cache.
	 */
	public Bitmap toBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mRenderer.isApplyBackgroundColor()) {
			canvas.drawColor(mRenderer.getBackgroundColor());
		}
		int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			XYSeries series = mDataset.getSeriesAt(i);
			for (int j = 0; j < series.getItemCount(); j++) {
				minX = Math.min(minX, series.getX(j));
				maxX = Math.max(maxX, series.getX(j));
			}
		}
		// The Y range always comes from the renderer and is never fitted to the data, as
		// AChartEngine does when the axis is unset.
		double minY = mRenderer.getYAxisMin();
		double spanX = Math.max(maxX - minX, 1), spanY = Math.max(mRenderer.getYAxisMax() - minY, 1e-9);
		float w = getWidth(), h = getHeight();
		for (int i = 0; i < count; i++) {
			XYSeries series = mDataset.getSeriesAt(i);
			XYSeriesRenderer renderer = mRenderer.getSeriesRendererAt(i);
			if (series.getItemCount() == 0) {
				continue;
			}
			Path path = new Path();
			float x = 0;
			for (int j = 0; j < series.getItemCount(); j++) {
				x = (float) ((series.getX(j) - minX) / spanX * w);
				float y = (float) (h - (series.getY(j) - minY) / spanY * h);
				if (j == 0) {
					path.moveTo(x, y);
				}
				else {
					path.lineTo(x, y);
				}
			}
			mPaint.setColor(renderer.getColor());
			mPaint.setStrokeWidth(renderer.getLineWidth());
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, mPaint);
			if (renderer.isFillBelowLine()) {
				path.lineTo(x, h);
				path.lineTo((float) ((series.getX(0) - minX) / spanX * w), h);
				path.close();
				mPaint.setStyle(Paint.Style.FILL);
				// The fill uses the line colour at alpha 0x60, since setFillBelowLineColor has no
				// effect in this stub.
				mPaint.setAlpha(0x60);
				canvas.drawPath(path, mPaint);
			}
		}
	}
}
