/*
 * Forwards every renderer call to one delegate chosen at construction. The delegate is a MuPDFCore
 * for the file or, if that throws on API 20 or later, the platform-based NativeRenderer. Mode is
 * kept in the delegate too, since setMode and getMode forward to it.
 */
package com.evvirel.pdfreader;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Build;

public class RenderProxy extends BasePdfRenderer {

	private BasePdfRenderer renderer;

	public RenderProxy(String filename) throws Exception {
		super(filename);

		try {
			renderer = new MuPDFCore(filename);
		} catch (Exception e) {
			// The fallback applies only on API 20 and above. On older platforms the failure is
			// passed on.
			if (Build.VERSION.SDK_INT >= 20) {
				// If this constructor also throws, its exception propagates instead of the first
				// one.
				renderer = new NativeRenderer(filename);
			} else {
				throw e;
			}
		}
	}

	@Override
	public int countPages() {
		return renderer.countPages();
	}

	@Override
	public PointF getPageSize(int page) {
		return renderer.getPageSize(page);
	}

	@Override
	public Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
		return renderer.drawPage(page, pageW, pageH, patchX, patchY, patchW, patchH);
	}

	@Override
	public LinkInfo[] getPageLinks(int page) {
		return renderer.getPageLinks(page);
	}

	@Override
	public void onDestroy() {
		renderer.onDestroy();
	}

	@Override
	public void setMode(boolean mode) {
		renderer.setMode(mode);
	}

	@Override
	public boolean getMode() {
		return renderer.getMode();
	}
}
