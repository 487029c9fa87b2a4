package com.evvirel.pdfreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * One page view per page of the document. In landscape the renderer draws the spread of the page,
 * so the view shows two pages side by side.
 */
public class PageAdapter extends BaseAdapter {

	private Context mContext;
	private RenderProxy core;

	public PageAdapter(Context context, RenderProxy core) {
		mContext = context;
		this.core = core;
	}

	@Override
	public int getCount() {
		return core.countPages();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PageView pageView = convertView != null ? (PageView) convertView : new PageView(mContext, core);
		pageView.setPage(position);
		return pageView;
	}

	/**
	 * Draws what the renderer renders for its page at the view's size. It measures itself to fit
	 * the room it is given, keeping the page's proportions.
	 */
	static class PageView extends View {

		private RenderProxy core;
		private int index;
		private PointF pageSize;
		private Bitmap bitmap;

		PageView(Context context, RenderProxy core) {
			super(context);
			this.core = core;
		}

		void setPage(int index) {
			this.index = index;
			pageSize = core.getPageSize(index);
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			requestLayout();
			invalidate();
		}

		/** Size in page points (the spread's in landscape); link rects use the same units. */
		PointF getPageSize() {
			return pageSize;
		}

		LinkInfo[] getLinks() {
			return core.getPageLinks(index);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			float fit = Math.min(MeasureSpec.getSize(widthMeasureSpec) / pageSize.x,
					MeasureSpec.getSize(heightMeasureSpec) / pageSize.y);
			setMeasuredDimension((int) (pageSize.x * fit), (int) (pageSize.y * fit));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth();
			int h = getHeight();
			if (w == 0 || h == 0) {
				return;
			}
			// Rendered again only when the size changes; zoom scales this bitmap.
			if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
				if (bitmap != null) {
					bitmap.recycle();
				}
				bitmap = core.drawPage(index, w, h, 0, 0, w, h);
			}
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, 0, 0, null);
			}
		}
	}
}
