/*
 * Shows the images in one folder as swipeable pages, each of which can be zoomed by pinch or
 * double tap and then panned. onCreate reads a folder path ("url") and an optional file name
 * ("fileName") from the intent. A loading task then decodes each non-preview file, downsampled to
 * the screen, wraps it in a GalleryImage view and hands the list to a pager that opens at the
 * named file's page. While an image is zoomed, its touch handler turns pager swiping off through
 * ViewPagerExt, so drags pan the image instead. onDestroy recycles the decoded bitmaps.
 */
package com.evvirel.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evvirel.pdfreader.AsyncTask;
import com.evvirel.pdfreader.media.GalleryPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends Activity {

    /**
     * Created in onCreate before loading starts, because GalleryImage touch handling toggles its
     * paging; it replaces the progress bar once loading ends.
     */
    private ViewPagerExt viewPager;
    private ProgressBar loadingProgress;
    /**
     * Views are keyed by the file's position in the folder listing, not by page, so skipped or
     * undecodable files leave gaps in the keys; this is why onDestroy walks it with keyAt.
     */
    private SparseArray<GalleryImage> imagesOfGallery = new SparseArray<GalleryImage>();
    /**
     * Pages in display order, passed unchanged to the pager adapter.
     */
    private List<View> pages = new ArrayList<View>();
    private Paint paint = new Paint();
    /**
     * Page position of the file named by "fileName"; it stays 0 when no name is given or no file
     * matches.
     */
    private int fileIndex = 0;

    /**
     * Page view that fits its bitmap inside the view less margin on every side, multiplies that
     * fit by scaleFactor and centers the result. Panning uses the view's own scroll offset. The
     * gesture detectors are created on the first onDraw.
     */
    private class GalleryImage extends View implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

        public GestureDetector gestureDetector;
        public ScaleGestureDetector scaleGestureDetector;

        public Bitmap image;
        public boolean initialized;
        public boolean actionScale;
        /**
         * Zoom relative to the fitted size, kept within MIN_SCALE and MAX_SCALE; 1 means the whole
         * image fits.
         */
        public float scaleFactor;

        private static final float MIN_SCALE = 1f;
        private static final float MAX_SCALE = 10f;
        private static final float MIN_DOUBLE_CLICK_SCALE = 2f;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Pinch ratios multiply together and are then clamped, e.g. 1.0 × 1.5 × 8 = 12 becomes
            // 10.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(MIN_SCALE, Math.min(scaleFactor, MAX_SCALE));
            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }

        public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom of 1.1 or more counts as zoomed and resets to the fitted view with the
                // scroll cleared.
                if (scaleFactor >= 1.1f) {
                    setScrollX(0);
                    setScrollY(0);
                    scaleFactor = 1f;
                } else {
                    Point displayArea = new Point(getWidth() - margin * 2, getHeight() - margin * 2);
                    float baseScale = Math.min((displayArea.x * 1.0f) / image.getWidth(), (displayArea.y * 1.0f) / image.getHeight());
                    // 1/baseScale is the zoom at which one bitmap pixel covers one screen pixel,
                    // and at least 2 is used. With a 1060×1900 area, a 2120×3800 bitmap gives
                    // baseScale 0.5 and zoom 2, while a 4240×7600 bitmap gives baseScale 0.25 and
                    // zoom 4.
                    scaleFactor = Math.max(1 / baseScale, MIN_DOUBLE_CLICK_SCALE);
                }
                scaleFactor = Math.max(MIN_SCALE, Math.min(scaleFactor, MAX_SCALE));
                invalidate();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Pans only when zoomed; at fit size this handler does not consume the drag.
                if (scaleFactor >= MIN_SCALE + 0.01f) {
                    scrollBy((int) distanceX, (int) distanceY);
                    Point displayArea = new Point(getWidth() - margin * 2, getHeight() - margin * 2);
                    float baseScale = Math.min((displayArea.x * 1.0f) / image.getWidth(), (displayArea.y * 1.0f) / image.getHeight());
                    Point size = new Point((int) (image.getWidth() * baseScale * scaleFactor), (int) (image.getHeight() * baseScale * scaleFactor));
                    // A side smaller than the area is treated as filling it, so its offset is 0
                    // and that axis cannot scroll.
                    size.x = Math.max(size.x, displayArea.x);
                    size.y = Math.max(size.y, displayArea.y);
                    Point offset = new Point((displayArea.x - size.x) / 2, (displayArea.y - size.y) / 2);
                    int x = getScrollX(), y = getScrollY();
                    // Scroll is clamped between offset and -offset so an image edge never moves
                    // inside the area edge; e.g. a width of 1060 and a scaled width of 2120 give
                    // offset -530, so scrollX stays within -530..530.
                    x = Math.max(x, offset.x);
                    x = Math.min(x, -offset.x);
                    y = Math.max(y, offset.y);
                    y = Math.min(y, -offset.y);
                    setScrollX(x);
                    setScrollY(y);
                    return true;
                } else {
                    return false;
                }
            }
        };

        public GalleryImage(Context context, Bitmap bitmap) {
            super(context);
            image = bitmap;
            initialized = false;
        }

        /**
         * Must run before any touch is handled, since onTouch uses both detectors; onDraw calls it
         * on the first draw.
         */
        public void initialize() {
            initialized = true;
            scaleFactor = 1f;
            gestureDetector = new GestureDetector(getContext(), gestureListener);
            scaleGestureDetector = new ScaleGestureDetector(getContext(), this);
            setOnTouchListener(this);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (!initialized) {
                initialize();
            }
            super.onDraw(canvas);
            Point displayArea = new Point(getWidth() - margin * 2, getHeight() - margin * 2);
            // Fit scale is the smaller of the width and height ratios, so the whole bitmap fits
            // without distortion.
            float baseScale = Math.min((displayArea.x * 1.0f) / image.getWidth(), (displayArea.y * 1.0f) / image.getHeight());
            Point size = new Point((int) (image.getWidth() * baseScale * scaleFactor), (int) (image.getHeight() * baseScale * scaleFactor));
            // Offset is half the leftover space and turns negative when zoomed past the area,
            // which keeps the image centered in the view.
            Point offset = new Point((displayArea.x - size.x) / 2, (displayArea.y - size.y) / 2);
            canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()),
                    new Rect(offset.x + margin, offset.y + margin,
                            size.x + offset.x + margin, size.y + offset.y + margin), paint);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Both detectors see every event; the scale detector goes first, so scaleFactor is
            // already updated when paging is decided below.
            actionScale = false;
            scaleGestureDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            // At minimum zoom any leftover pan is cleared so the fitted image sits centered.
            if (scaleFactor < MIN_SCALE + 0.001f) {
                setScrollX(0);
                setScrollY(0);
            }
            // The pager swipes only while the image is not zoomed; otherwise drags go to panning.
            viewPager.setPagingEnabled(scaleFactor < MIN_SCALE + 0.001f);
            return true;
        }

    }

    /**
     * Inset in pixels on each side of the drawn image; it is also subtracted from the screen size
     * when decoding.
     */
    public static final int margin = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        setContentView(layout);

        Bundle bundle = getIntent().getExtras();
        // Here "url" is a folder path.
        final String url = bundle.getString("url");
        final String file = bundle.containsKey("fileName") ? bundle.getString("fileName") : null;

        viewPager = new ViewPagerExt(this);
        AsyncTask<Void, Void, Boolean> loadingTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingProgress = new ProgressBar(GalleryActivity.this);
                loadingProgress.setIndeterminate(true);
                layout.addView(loadingProgress);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = true;
                int imageIndex = 0;

                File folder = new File(url);
                File[] fImages = folder.listFiles();
                if (fImages != null) {
                    int imageCount = fImages.length;
                    Log.d("Image count"," = " + imageCount);
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // Screen size minus margins is the decode target, since the page views have no
                    // size yet.
                    Point displayArea = new Point(metrics.widthPixels - margin * 2, metrics.heightPixels - margin * 2);
                    for (int nImage = 0; nImage < imageCount; nImage++) {
                        // Files whose names contain "preview" are left out of the gallery.
                        if (!fImages[nImage].getName().contains("preview")) {
                            Bitmap bitmap = decodeSampledBitmapFromResource(fImages[nImage].getPath(), displayArea);
                            if (bitmap != null) {
                                GalleryImage galleryImage = new GalleryImage(GalleryActivity.this, bitmap);
                                pages.add(galleryImage);
                                imagesOfGallery.put(nImage, galleryImage);
                                if (file != null) {
                                    if (fImages[nImage].getName().compareTo(file) == 0) {
                                        // imageIndex counts only decoded images, so it equals this
                                        // file's page position.
                                        fileIndex = imageIndex;
                                    }
                                }
                                imageIndex++;
                            } else {
                                Log.d("MyLog_ImageGallery", "image #" + nImage + ": " + fImages[nImage].getPath() + " not decoded");
                            }
                        }
                    }
                } else {
                    // listFiles returns null when url is not a readable directory; then no adapter
                    // is set and an empty pager is shown.
                    return false;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    GalleryPagerAdapter adapter = new GalleryPagerAdapter(pages);
                    viewPager.setPageMargin(20);
                    viewPager.setAdapter(adapter);
                    viewPager.setCurrentItem(fileIndex);
                }
                // Runs for both outcomes: the progress bar goes away and the pager takes its
                // place.
                loadingProgress.setVisibility(View.GONE);
                layout.removeAllViews();
                layout.addView(viewPager);
                setContentView(layout);
                super.onPostExecute(result);
            }
        };
        loadingTask.execute();

    }

    @Override
    protected void onDestroy() {
        // Frees the pixel memory of every bitmap recorded in imagesOfGallery.
        for (int nImage = 0; nImage < imagesOfGallery.size(); nImage++) {
            int key = imagesOfGallery.keyAt(nImage);
            GalleryImage image = imagesOfGallery.get(key);
            if (image.image != null) {
                image.image.recycle();
            }
        }
        super.onDestroy();
    }

    /**
     * Pager whose swiping can be switched off: while disabled it neither handles nor intercepts
     * touches, which leaves them to the page view.
     */
    public class ViewPagerExt extends ViewPager {
        private boolean isPagingEnabled = true;

        public ViewPagerExt(Context context){
            super(context);
        }

        public ViewPagerExt(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return this.isPagingEnabled && super.onTouchEvent(event);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return this.isPagingEnabled && super.onInterceptTouchEvent(event);
        }

        public void setPagingEnabled(boolean enabled) {
            this.isPagingEnabled = enabled;
        }
    }

    /**
     * Picks the subsampling factor from the shorter side's ratio; e.g. 4000×3000 against 1060×1900
     * gives round(3000/1900) = 2. A result of 0 is possible, e.g. 2000×800 gives round(800/1900) =
     * 0, and BitmapFactory treats that as 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images that fit the required size in both dimensions keep full resolution (factor 1).
        if (height > reqHeight || width > reqWidth) {

            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(String path,
                                                         Point reqSize) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: no pixels are allocated; only outWidth and outHeight are filled in,
        // for the factor calculation.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqSize.x, reqSize.y);

        Log.d("MyLog_ImageGallery", "image: " + path + " inSampleSize = " + options.inSampleSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(path, options);
        // Subsampling works only in whole steps, so a subsampled bitmap is then resized to fit the
        // area exactly, keeping its aspect ratio.
        if (options.inSampleSize >= 2) {
            Point size = calculateScaledSize(bitmap, reqSize);
            bitmap = Bitmap.createScaledBitmap(bitmap, size.x, size.y, false);
        }
        return bitmap;
    }

    /**
     * Scales the bitmap size by the smaller of the two area ratios so that it just fits; e.g.
     * 2000×1500 into 1060×1900 gives scale 0.53 and a size of 1060×795.
     */
    public static Point calculateScaledSize(Bitmap image, Point displayArea) {
        float scale = Math.min((displayArea.x * 1.0f) / image.getWidth(), (displayArea.y * 1.0f) / image.getHeight());
        if (scale < 0.2f) {
            Log.d("123", "123");
        }
        Log.d("ImageGallery", "scale = " + scale);
        Point size = new Point((int)(image.getWidth() * scale), (int)(image.getHeight() * scale));
        return size;
    }

}
