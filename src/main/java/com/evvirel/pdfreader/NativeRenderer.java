/*
 * Renders PDF pages through the platform PdfRenderer, opened read-only on the given file, and
 * returns page sizes and rectangular patches as ARGB bitmaps. Each public call locks the instance,
 * since the platform renderer allows only one open page at a time. When isPortraitMode is false, a
 * page is treated as one half of a two-page spread: reported widths double, and drawPage splits a
 * patch between a left and a right page, drawing each through the private helper. onDestroy closes
 * the renderer.
 */
package com.evvirel.pdfreader;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

public class NativeRenderer extends BasePdfRenderer{
	
	/**
	 * Owns the file descriptor once it is made, and is closed in onDestroy.
	 */
	private PdfRenderer renderer;
	String TAG = "MyLog_drawPage";
	
	@SuppressLint("NewApi")
	public NativeRenderer(String filename) throws Exception{
		super(filename);
		File file  = new File(filename);
		// Throws if the file cannot be opened, before any renderer exists.
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		try {
			renderer = new PdfRenderer(fd);
		} catch (Exception e) {
			// The renderer owns the descriptor only once it is made.
			fd.close();
			throw e;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public int countPages() {		
		synchronized (this) 
		{
			// A negative numPages means the count has not been read yet; it is read once and then
			// cached.
			if(numPages < 0){ 
				numPages = renderer.getPageCount();
			}
			return numPages;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public PointF getPageSize(int pageNumber) 
	{
		synchronized (this) 
		{
			// Out-of-range numbers are clamped, e.g. -3 becomes 0 and 12 in a 10-page file becomes
			// 9.
			if(pageNumber < 0 ) pageNumber = 0;
			if(pageNumber >= countPages() ) pageNumber = countPages() - 1;
			
			PdfRenderer.Page page = renderer.openPage(pageNumber);			
			// In spread mode the width covers two pages of this size, e.g. 595 x 842 reports 1190
			// x 842.
			float width = isPortraitMode ? page.getWidth() : page.getWidth() * 2;
			PointF pointF = new PointF(width, page.getHeight());
			page.close();
			return pointF;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
			
		synchronized (this) {
			Bitmap out = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
			
			if(isPortraitMode)
			{
				Rect rect = new Rect(patchX, patchY, patchX + patchW, patchY + patchH);
				Matrix matrix = new Matrix();
				final PdfRenderer.Page currpage = renderer.openPage(page);
				// The page is scaled to pageW x pageH and moved so the patch's corner lies at the
				// bitmap's origin; rect is the patch on that page.
				matrix.setScale((float) pageW / currpage.getWidth(), (float) pageH / currpage.getHeight());
				// Translating after scaling moves the page by the patch offset in scaled pixels.
				matrix.postTranslate(-patchX, -patchY);
				try{
					// If rendering throws IllegalArgumentException, the empty bitmap is still
					// returned and the patch bounds are logged.
					currpage.render(out, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				}
				catch(IllegalArgumentException ex){
					Log.d("MyLog_drawPage", ex.getMessage());
					ex.printStackTrace();
					Log.d("MyLog_drawPage", "rect: \nleft: " + rect.left + " \ntop: " + rect.top + " \nright: "  + rect.right +  " \nbottom: " + rect.bottom );
				}
				// Closing is required before any other page can be opened.
				currpage.close();
			}
			else
			{
				Canvas canvas = new Canvas(out);
				int leftPageNum, rightPageNum;				
				// Even pages go on the right and odd pages on the left, e.g. page 0 pairs with -1
				// (none) and page 3 pairs with 4.
				if(page % 2 == 0){
					leftPageNum = page - 1; rightPageNum = page;
				}
				else {
					leftPageNum = page; rightPageNum = page + 1;					
				}				
				// leftW is the width of the patch that falls in the left half, e.g. pageW 2000 and
				// patchX 600 give min(1000, 400) = 400.
				int leftW = Math.min(pageW/2, pageW/2 - patchX );
				
				// A patch that starts in the right half gets leftW 0.
				if(leftW < 0) leftW = 0;				
				int rightW = patchW - leftW;
				
				
				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				
				//левая сторона -------
				if(leftW > 0){
					Bitmap leftOut = Bitmap.createBitmap(leftW, patchH, Bitmap.Config.ARGB_8888);						
					Rect rectLeft = new Rect(patchX, patchY, patchX + leftW, patchY + patchH);
					// For page 0 there is no left page, so a blank piece is drawn.
					if(leftPageNum >= 0) drawPage(leftPageNum, pageW/2, pageH, rectLeft, leftOut);
					canvas.drawBitmap(leftOut, 0, 0, paint);
					leftOut.recycle();
				}
				
				//правая сторона -------
				if(rightW > 0){
					Bitmap rightOut = Bitmap.createBitmap(rightW, patchH, Bitmap.Config.ARGB_8888);					
					
					// A patch lying wholly on the right is shifted into right-page coordinates,
					// e.g. patchX 1300 with pageW 2000 gives 300. Otherwise the piece starts at
					// the right page's left edge.
					int left = leftW == 0 ? patchX - pageW/2 : 0;
					Rect rectRight = new Rect(left, patchY, left + rightW, patchY + patchH);
					// numPages is read directly, so it holds the count only after countPages has
					// run.
					if( rightPageNum < numPages) drawPage(rightPageNum, pageW/2, pageH, rectRight, rightOut);
					
					// Placed at x = leftW, next to the left piece.
					canvas.drawBitmap(rightOut, leftW, 0, paint);
					rightOut.recycle();					
				}				
			}
			return out;
		}
	}
	
	/**
	 * Renders the part rect of one page, scaled to pageW x pageH, into resBitmap. Callers must
	 * already hold the lock on this object.
	 */
	@SuppressLint("NewApi")
	private void drawPage(int num, int pageW, int pageH, Rect rect, Bitmap resBitmap)
	{
		Log.d(TAG, "drawPage num " + num);
		PdfRenderer.Page currpage = renderer.openPage(num);			
		Matrix matrix = new Matrix();
		matrix.setScale((float) pageW / currpage.getWidth(), (float) pageH / currpage.getHeight());
		matrix.postTranslate(-rect.left, -rect.top);
		try{
			currpage.render(resBitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		}
		catch(IllegalArgumentException ex){
			Log.d("MyLog_drawPage", ex.getMessage());
		}
		currpage.close();
	}
	
	@Override
	public LinkInfo[] getPageLinks(int page) {
		// Reports no links: the result is an empty array, never null.
		return new LinkInfo[0];
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onDestroy() {
		renderer.close();
	}
}
