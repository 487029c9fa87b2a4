package com.evvirel.pdfreader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.evvirel.activities.PDFActivity;
import com.evvirel.pdfreader.media.PagesPanel;
import com.evvirel.pdfreader.media.YouTubeVideoView;

/**
 * Shows one page view of its adapter at a time, centred and fitted to the screen. A swipe turns the
 * page, a pinch zooms the displayed page and a drag pans it while zoomed, and a tap on a link area
 * of the page opens the link. In landscape each view is a two-page spread: the displayed index is
 * its right page and always even, from 0 (a blank left half and page 0) up to the page count.
 */
public class ReaderView extends AdapterView<Adapter> {

	private static final float MAX_SCALE = 4f;
	private static final int SWIPE_MIN_DISTANCE = 100;

	public DisplayMetrics dm;
	/** Zoom of the displayed page: 1 shows it fitted to the screen. */
	float mScale = 1;
	YouTubeVideoView videoView;

	private Adapter mAdapter;
	private int mCurrent;
	private View mChild;
	private PagesPanel pagesPanel;
	private boolean scaled;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	public ReaderView(Context context) {
		super(context);
		dm = context.getResources().getDisplayMetrics();

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (!scaled) {
					openLinkAt(e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mScale > 1 && !scaleDetector.isInProgress()) {
					moveChild(mChild.getTranslationX() - distanceX, mChild.getTranslationY() - distanceY);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float dx = e2.getX() - e1.getX();
				if (!scaled && mScale == 1 && Math.abs(dx) > SWIPE_MIN_DISTANCE
						&& Math.abs(dx) > Math.abs(e2.getY() - e1.getY())) {
					int step = isPortrait() ? 1 : 2;
					// A swipe to the left shows the next page.
					setDisplayedViewIndex(mCurrent + (dx < 0 ? step : -step));
				}
				return true;
			}
		});

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scaled = true;
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	/**
	 * Called after the displayed index has changed.
	 */
	protected void onMoveToChild(int i) {
		// A video placed over the former page doesn't belong to the new one.
		if (videoView != null) {
			videoView.hide(true);
		}
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		mCurrent = 0;
		showChild();
	}

	@Override
	public View getSelectedView() {
		return mChild;
	}

	@Override
	public void setSelection(int position) {
		setDisplayedViewIndex(position);
	}

	/**
	 * Moves to the page, kept within the document; in landscape an odd index moves on to the even
	 * index of its spread.
	 */
	public void setDisplayedViewIndex(int i) {
		int count = mAdapter.getCount();
		if (isPortrait()) {
			i = Math.max(0, Math.min(count - 1, i));
		} else {
			if (i % 2 != 0) {
				i++;
			}
			i = Math.max(0, Math.min(count - count % 2, i));
		}
		if (i != mCurrent) {
			mCurrent = i;
			showChild();
			onMoveToChild(i);
		}
	}

	public int getDisplayedViewIndex() {
		return mCurrent;
	}

	public View getDisplayedView() {
		return mChild;
	}

	public void setPagesPanel(PagesPanel panel) {
		pagesPanel = panel;
	}

	public PagesPanel getPagesPanel() {
		return pagesPanel;
	}

	/**
	 * Opens the menu (the action bar and the strip of pages, only the bookmarked ones in bookmark
	 * mode), or closes it when it is open.
	 */
	public void showMenu(boolean bookmarkMode) {
		if (pagesPanel.isVisible) {
			pagesPanel.hide();
		} else {
			pagesPanel.show(bookmarkMode);
		}
	}

	/**
	 * Where the top-left corner of the shown page lies on this view (and so on the screen).
	 */
	public Point subScreenSizeOffset(View v) {
		return new Point((int) (v.getLeft() + v.getTranslationX()), (int) (v.getTop() + v.getTranslationY()));
	}

	private boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	private void showChild() {
		View old = mChild;
		mChild = mAdapter.getView(mCurrent, old, this);
		if (mChild != old) {
			if (old != null) {
				removeViewInLayout(old);
			}
			addViewInLayout(mChild, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT), true);
		}
		mScale = 1;
		mChild.setPivotX(0);
		mChild.setPivotY(0);
		mChild.setScaleX(1);
		mChild.setScaleY(1);
		mChild.setTranslationX(0);
		mChild.setTranslationY(0);
		requestLayout();
		invalidate();
	}

	/**
	 * Zooms by factor between 1 and MAX_SCALE, keeping the page point under the focus in place.
	 */
	private void zoom(float factor, float focusX, float focusY) {
		float scale = Math.max(1, Math.min(MAX_SCALE, mScale * factor));
		float tx = focusX - mChild.getLeft() - (focusX - mChild.getLeft() - mChild.getTranslationX()) * scale / mScale;
		float ty = focusY - mChild.getTop() - (focusY - mChild.getTop() - mChild.getTranslationY()) * scale / mScale;
		mScale = scale;
		mChild.setScaleX(scale);
		mChild.setScaleY(scale);
		moveChild(tx, ty);
	}

	/**
	 * Pans the page: where it is larger than the view it keeps covering it, elsewhere it is centred.
	 */
	private void moveChild(float tx, float ty) {
		mChild.setTranslationX(limit(tx, mChild.getLeft(), mChild.getWidth(), getWidth()));
		mChild.setTranslationY(limit(ty, mChild.getTop(), mChild.getHeight(), getHeight()));
	}

	private float limit(float t, int start, int size, int viewSize) {
		float scaledSize = size * mScale;
		if (scaledSize <= viewSize) {
			return (viewSize - scaledSize) / 2 - start;
		}
		return Math.max(viewSize - scaledSize - start, Math.min(-start, t));
	}

	/**
	 * Hands the link area of the displayed page under the point to OpeningLink, with the area in
	 * screen pixels from the page's corner.
	 */
	private void openLinkAt(float x, float y) {
		PageAdapter.PageView page = (PageAdapter.PageView) mChild;
		Point offset = subScreenSizeOffset(page);
		PointF pageSize = page.getPageSize();
		float toScreen = page.getWidth() * mScale / pageSize.x;
		float px = (x - offset.x) / toScreen;
		float py = (y - offset.y) / toScreen;
		for (LinkInfo link : page.getLinks()) {
			if (link instanceof LinkInfoExternal && link.rect.contains(px, py)) {
				RectF rect = new RectF(link.rect.left * toScreen, link.rect.top * toScreen,
						link.rect.right * toScreen, link.rect.bottom * toScreen);
				new OpeningLink((PDFActivity) getContext(), this).open((LinkInfoExternal) link, rect);
				return;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			scaled = false;
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		if (mChild != null) {
			mChild.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mChild != null) {
			int l = (getWidth() - mChild.getMeasuredWidth()) / 2;
			int t = (getHeight() - mChild.getMeasuredHeight()) / 2;
			mChild.layout(l, t, l + mChild.getMeasuredWidth(), t + mChild.getMeasuredHeight());
		}
	}
}
