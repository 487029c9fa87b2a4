/*
 * Opens one magazine issue in a page reader and lays the reader's panels over it. The issue is
 * chosen by the hash and pub_id intent extras. onCreate builds the file paths and opens the
 * document through RenderProxy. It then fills the shared pages map with one Page per page,
 * restores the last read page from DocumentInfo, and stacks the reader, page number, pages,
 * bookmark, contents and media views in one FrameLayout. If the document cannot be opened,
 * onCreate stops early, only an alert is shown, and the panels stay null. On destroy, page caches
 * are dropped and the shown page is saved, so the next opening resumes there.
 */
package com.evvirel.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.solteto.NstyleMan.R;
import com.evvirel.archive.menu.HelpDialog;
import com.evvirel.pdfreader.DocumentInfo;
import com.evvirel.pdfreader.Page;
import com.evvirel.pdfreader.PageAdapter;
import com.evvirel.pdfreader.ReaderView;
import com.evvirel.pdfreader.RenderProxy;
import com.evvirel.pdfreader.media.BookmarkPanel;
import com.evvirel.pdfreader.media.DocumentMedia;
import com.evvirel.pdfreader.media.PagesPanel;
import com.evvirel.pdfreader.media.YouTubeVideoView;
import com.evvirel.pdfreader.media.content.ContentList;
import com.evvirel.pdfreader.media.content.ParseXMLIndex;
import com.evvirel.pdfreader.media.panel.MediaPanel;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.GoogleAnaliticsSender;
import com.evvirel.utils.MyAlert;

import java.io.File;
import java.util.HashMap;

public class PDFActivity extends YouTubeBaseActivity {
	
	private ReaderView readerView;
	private TextView tvPageNumber;
	/**
	 * Path of the issue document: ISSUES_FILE_PATH, then hash, then ".fty". It is set in onCreate
	 * before createReaderView reads it.
	 */
	public String dirOfPdf;
	private RenderProxy core;
	/**
	 * Static, so it is shared by every reader instance. onCreate clears it and writes keys 0 to
	 * countPage-1.
	 */
	public static final HashMap<Integer, Page> pages = new HashMap<Integer, Page>();
	private boolean isPortraitMode;
	
	
	public MediaPanel mediaPanel;
	private String advertisersHTML;
	private ParseXMLIndex content;
	public ContentList contentList;
	public BookmarkPanel bookmarkPanel;
	public String hash;
	/**
	 * Static, so each onCreate overwrites it for every instance. It ends in a slash, built as
	 * BASE_DIR + pubId + "/" + hash + "/".
	 */
	public static String ISSUES_FILE_PATH;
	public PagesPanel pagesPanel;
	private FrameLayout contentLayout;
	private SharedPreferences preferences;
	
	public static DocumentMedia documentMedia;
	public DocumentInfo documentInfo;
	
	private MenuItem itemFav;
	public String pubId = "1u3v";
	/**
	 * In-memory flag. It is read from preferences in onCreate and written back only in onPause.
	 */
	public boolean isIssueFavorite = false;
	/**
	 * Page count taken from the renderer. It stays 0 when the document fails to open.
	 */
	private int countPage;
	private YouTubeVideoView videoView;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which onCreate calls near its
		// end.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		Intent intent = getIntent();
		hash = intent.getStringExtra("hash");
		pubId = intent.getStringExtra("pub_id");
		ISSUES_FILE_PATH = Dependence.BASE_DIR + pubId +"/"+ hash + "/";
		
		tvPageNumber = new TextView(this);
		tvPageNumber.setTextColor(Color.WHITE);
		dirOfPdf = ISSUES_FILE_PATH + hash + ".fty";
		
		GoogleAnaliticsSender.sendGoogleAnalitics(this, "Reader mode",
				"Actions in reader mode", "Tap issue", "Open issue" + hash + " "
						+ pubId);

		advertisersHTML = ISSUES_FILE_PATH +  "/media/reclama.html";
		
		content = new ParseXMLIndex(hash);

		
		preferences = getSharedPreferences("PublishlikePrefs",
				Context.MODE_PRIVATE);
		isIssueFavorite = preferences.getBoolean("favorite", false);
		 				
		createReaderView();
		if (core == null) {
			// The issue could not be opened; the alert shown closes the reader.
			return;
		}
		
		// Keys left by an earlier, longer issue would outlive this one's pages.
		pages.clear();
		for (int i = 0; i < countPage; i++) {
			pages.put(i, new Page(core, i));
		}
		// DocumentInfo gets the same issue folder as ISSUES_FILE_PATH, plus the pages map.
		// loadInfo must run before getStartIndex reads the last page.
		documentInfo = new DocumentInfo(Dependence.BASE_DIR + pubId +"/"+ hash + "/", pages, 0);
		documentInfo.loadInfo();
		documentMedia = new DocumentMedia(hash, pubId);
		
		// The start index is set on the reader before the panels are built, and the media panel is
		// built with the same index.
		int startIndex = getStartIndex();
		readerView.setDisplayedViewIndex(startIndex);
		
		
		pagesPanel = new PagesPanel(this, readerView, pages);
		Log.d("PagesPanel", "height = "+pagesPanel.getHeight());
		readerView.setPagesPanel(pagesPanel);
		
		contentList = new ContentList(this, readerView);
		contentList.createItems(content);

		bookmarkPanel = new BookmarkPanel(this, readerView);
		mediaPanel = new MediaPanel(this, startIndex);
		
		contentLayout = new FrameLayout(this);
		// Add order sets drawing order in the FrameLayout: the reader is at the bottom and the
		// media panel is drawn on top.
		addViewsToLayout();
		setContentView(contentLayout);	
		prepareActionBar();	
	}
	
	/**
	 * Adjusts the saved last page to the current orientation. In landscape an odd index moves to
	 * the next even one, so 5 becomes 6. In portrait an index at or past countPage steps back one,
	 * so 10 with 10 pages becomes 9.
	 */
	private int getStartIndex() {
		int startIndex = documentInfo.getLastPage();
		if (!isPortraitMode && startIndex % 2 == 1) {
			startIndex++;
		} else if (isPortraitMode && (startIndex >= countPage)) {
			startIndex--;
		}
		return startIndex;
	}
	
	private void addViewsToLayout(){
		contentLayout.addView(readerView);
		contentLayout.addView(tvPageNumber);
		contentLayout.addView(pagesPanel);
		contentLayout.addView(bookmarkPanel);
		contentLayout.addView(contentList);
		contentLayout.addView(mediaPanel);
		contentLayout.setBackgroundColor(Color.WHITE);
	}

	public FrameLayout getContentLayout(){
		return contentLayout;
	}
	
	/**
	 * The title is a single space so no text shows, and the bar starts hidden. A null action bar
	 * is skipped.
	 */
	private void prepareActionBar(){
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setTitle(" ");
			actionBar.hide();
		}
	}
	

	
	/**
	 * Create ReaderView
	 */
	private void createReaderView() {
		Log.d("MyLog OpenPDF", dirOfPdf);
		File uriPDF = new File(dirOfPdf);
		// A missing file and a constructor exception both leave core null, and the check below
		// turns that into the error alert.
		if (uriPDF.exists()) {
			try {
				core = new RenderProxy(dirOfPdf);
			} catch (Exception e) {
				Log.d("MyLog PDFActivity", e.toString());
			}
		}
		if (core == null) {
			// Nothing to read: the alert's button, or Back, leaves the reader.
			AlertDialog alert = new AlertDialog.Builder(this)
					.setMessage(R.string.magazine_files_not_found)
					.setPositiveButton(R.string.btn_ok, null)
					.create();
			// Finishing on dismiss, rather than on the button, covers both the OK tap and a cancel
			// with Back.
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			alert.show();
			return;
		}
		
		// Orientation is read once here. isPortraitMode then decides page pairing for the
		// renderer, getStartIndex and onMoveToChild.
		isPortraitMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		countPage = core.countPages();
		core.setMode(isPortraitMode);
		readerView = new ReaderView(this) {
			@Override
			protected void onMoveToChild(int i) {
				// In landscape an odd child index is bumped to the next even one, so 3 becomes 4.
				// This happens before the panels are updated and before the parent handles the
				// move.
				if (i % 2 == 1 && !isPortraitMode) {
					i++;
				}
				// The panels are built after the reader, so these fields can still be null when a
				// move is reported.
				if(PDFActivity.this.bookmarkPanel != null){
					PDFActivity.this.bookmarkPanel.updateButtons(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
				}
				if (PDFActivity.this.mediaPanel != null) {
					PDFActivity.this.mediaPanel.updateMediaButtons(i);
				}
				
				super.onMoveToChild(i);
			}
		};
		readerView.setAdapter(new PageAdapter(this, core));
	}
	
	/**
	 * Events on click Back Key.
	 */
	@Override
	public void onBackPressed() {
		// Back closes the open overlay first: the contents list, then the pages panel. Only when
		// neither is shown does it ask before returning to the archive.
		if (contentList.getVisibility() == View.VISIBLE) {
			contentList.hide();
		} else if (pagesPanel.isVisible) {
			pagesPanel.hide();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.return_to_archive);
			GoogleAnaliticsSender.sendGoogleAnalitics(this, "Reader mode",
					"Actions in reader mode", "Tap Back to archive",
					"Back to archive" + hash + " " + pubId);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// backPress calls the superclass handler directly, because calling
							// onBackPressed here would show this dialog again.
							backPress();
						}
					});
			builder.setNegativeButton(R.string.btn_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}
	
	public void backPress(){
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		
		// readerView is null only when the document failed to open, and then no page state exists
		// to save.
		if (readerView != null) {
			recycle();
		}
		if (mediaPanel != null && mediaPanel.audioPlayer != null) {
			mediaPanel.audioPlayer.recycle();
		}

		super.onDestroy();
	}

	/**
	 * Drops every page cache, then stores the displayed index as the last page and saves it. Any
	 * exception is caught and ignored, so onDestroy still reaches super.onDestroy.
	 */
	public void recycle() {
		try {
			for (Page p: pages.values()) {
			    p.deleteCache(false);
			}
			documentInfo.setLastPage(readerView.getDisplayedViewIndex());
			documentInfo.saveInfo();
		} catch (Exception e) {

		}
	}

	@Override
	protected void onPause() {
		// apply writes in the background, and this is the only place the favorite flag is
		// persisted.
		preferences
				.edit()
				.putBoolean("favorite", isIssueFavorite)
				.apply();
		super.onPause();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pdf_menu, menu);
		// itemFav is cached here. toggleFavorite and onPrepareOptionsMenu use it, so they depend
		// on this method having run first.
		itemFav = menu.findItem(R.id.btnFav);
		GoogleAnaliticsSender.sendGoogleAnalitics(this, "Reader mode",
				"Actions in reader mode", "Tap menue", "show reader menue"
						+ hash + " " + pubId);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home calls the superclass back handler directly, leaving without the confirmation
			// dialog.
			super.onBackPressed();
			break;
		case R.id.btnContents:
			showContents();
			break;
		case R.id.btnCommercial:
			showAdvertisers();
			break;
		case R.id.btnFav:
			toggleFavorite();
			break;
		case R.id.btnHelp:
			showHelp();
			break;
		}
		// true is returned for every item, including ids not listed above.
		return true;
	}
	
	/**
	 * Only the flag and the icon change here; onPause saves the flag.
	 */
	private void toggleFavorite(){
		isIssueFavorite = !isIssueFavorite;
		if (isIssueFavorite) {
			itemFav.setIcon(R.drawable.bar_favorite_pressed);
		} else {
			itemFav.setIcon(R.drawable.bar_favorite);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The icon is brought in line with the flag each time the menu is prepared.
		if (isIssueFavorite) {
			itemFav.setIcon(R.drawable.bar_favorite_pressed);
			GoogleAnaliticsSender.sendGoogleAnalitics(this, "Reader mode",
					"Actions in reader mode", "Tap out of favorites",
					"out of favorites" + hash + " " + pubId);

		} else {
			itemFav.setIcon(R.drawable.bar_favorite);
			GoogleAnaliticsSender.sendGoogleAnalitics(this, "Reader mode",
					"Actions in reader mode", "Tap to favorites",
					"to favorites" + hash + " " + pubId);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	public void showAdvertisers() {
		GoogleAnaliticsSender.sendGoogleAnalitics(this, "Reader mode",
				"Actions in reader mode", "Tap advertising",
				"Show advertising" + hash + " " + pubId);
		
		startActivity(AdvertisersActivity.getStartIntent(this,
												hash));
	}
	
	public void showContents() {
		GoogleAnaliticsSender.sendGoogleAnalitics(this, "Reader mode",
				"Actions in reader mode", "Tap articles", "Show articles"
						+ hash + " " + pubId);
		pagesPanel.hide();
		// An empty index map means the earlier parse found nothing, so the index is parsed again
		// and the list rebuilt before checking the file.
		if (content.indexHashMap.size() == 0) {
			content = new ParseXMLIndex(hash);
			contentList.createItems(content);
		}
		String path = Dependence.BASE_DIR + pubId +"/"
				+ hash + "/" + hash + "_toc.xml";
		Log.d("MyLog Contents", path);
		File f = new File(path);
		// The list is shown only when _toc.xml exists and is not empty; otherwise a MyAlert
		// reports that contents are missing.
		if (f.exists() && f.length() != 0) {
			contentList.show();
		} else
			new MyAlert(this, getString(R.string.contentsNotFound));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isDownOn;
		// The menu key is consumed: readerView.showMenu(false) runs and true is returned, so the
		// superclass never receives it.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			isDownOn = true;
			readerView.showMenu(false);
		} else {
			isDownOn = super.onKeyDown(keyCode, event);
		}
		return isDownOn;
	}

	public ReaderView getReaderView() {
		return readerView;
	}

	private void showHelp() {
		GoogleAnaliticsSender.sendGoogleAnalitics(this, "Reader mode",
				"Actions in reader mode", "Tap help",
				"Show help" + hash + " " + pubId);
		new HelpDialog(this);
	}

	/**
	 * Stores the view that onActivityResult reloads.
	 */
	public void setVideoView(YouTubeVideoView _videoView){
		videoView = _videoView;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned intent reloads the stored video when one is set. A missing timeMills extra
		// gives 0, the start of the video.
		if(data != null && videoView != null){
			int timeMills = data.getIntExtra("timeMills", 0);
			String url = data.getStringExtra("url");
			videoView.loadVideo(url, timeMills, true);
		}
	}
}
