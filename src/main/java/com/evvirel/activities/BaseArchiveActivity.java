/*
 * Runs the archive screen of a magazine reader. It loads a publication and its issues through the
 * PublicationAPI singleton, shows them by year or as favorites, and turns taps on an issue into
 * opening, downloading, pausing, resuming or buying it. Three pieces of state are shared:
 * currentYear (a year string, or the marker "fav" for favorites mode), lastOpenedIssue, and the
 * static Dependence.PUB_ID; lifecycle callbacks write them to shared preferences. onCreate
 * prepares the preferences, the billing and GCM helpers and the receiver. A subclass then calls
 * buildUI and init, and that order matters because the drawer toggle and the year are read later
 * without null checks.
 */
package com.evvirel.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solteto.NstyleMan.R;
import com.evvirel.archive.DownloadButtonFunctions;
import com.evvirel.archive.PublicationChangeListener;
import com.evvirel.archive.download.services.IOnTaskCompleteListener;
import com.evvirel.archive.download.widgets.ArchiveReceiver;
import com.evvirel.archive.menu.AboutUsDialog;
import com.evvirel.archive.menu.HelpDialog;
import com.evvirel.archive.menu.YearsChangeListener;
import com.evvirel.archive.pager.DownloadCovers;
import com.evvirel.archive.pager.DownloadPreviewTask;
import com.evvirel.archive.pager.FragmentMapChangeListener;
import com.evvirel.billing.PurchaseHelper;
import com.evvirel.billing.subscriptions.AccountPickDialog;
import com.evvirel.billing.subscriptions.OnSubscriptionTaskCompleteListener;
import com.evvirel.pdfreader.AsyncTask;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.publishlikeapi.SavePublicationList;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.DeviceUtils;
import com.evvirel.utils.ExplicitFromImplicitIntent;
import com.evvirel.utils.GCMHelper;
import com.evvirel.utils.GoogleAnaliticsSender;
import com.evvirel.utils.JsonUtils;
import com.evvirel.utils.MyAlert;
import com.sbstrm.appirater.Appirater;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Subclasses supply the magazine list, the delete dialog and the per-issue controls, and must
 * assign pager before any fade or appear animation runs, since both dereference it.
 */
public abstract class BaseArchiveActivity extends FragmentActivity {

	/** Тег для логов */
	protected String TAG = "MyLog";

	/** Ссылка на вьюпейджер */
	public ViewPager pager;

	/** Id последней открытой Issue */
	protected String lastOpenedIssue;
	/** Дровер лист */
	protected LinearLayout drawerList;
	/** Дровер лейоут */
	public DrawerLayout drawerLayout;
	/** Актион бар дровер тоглер */
	private ActionBarDrawerToggle drawerToggle;

	/** Ссылка на префайз */
	protected SharedPreferences sharedPreferences;

	/** Таблица хэш-фрагмент */
	public Map<String, Fragment> mPageReferenceMap;

	/** Ресивер */
	protected ArchiveReceiver notificationRecevier;

	/** Хелпер для работы с подписками */
	protected PurchaseHelper purchaseHelper;

	/** Кнопка обновления в меню */
	protected MenuItem refreshItem;

	/** Класс, скачивающий обложки для всех журналов */
	protected DownloadCovers downloadCovers;

	/** Текущий год (для отображения) */
	protected String currentYear;

	/** Класс, управляющий уведомлениями в подписках */
	protected GCMHelper gcmHelper;
	
	/** Обработчик изменения коллекции: выбрана другая коллекция */
	public PublicationChangeListener publicationChangeListener;

	/** Обработчик изменения списка годов: список изменился */
	public YearsChangeListener yearsChangeListener;

	/** Обработчик изменений таблицы хэш-фрагмент: таблица изменилась */
	public FragmentMapChangeListener mapChangeListener;

	/** Обработчик запроса на показ списка подписок */
	public OnSubscriptionTaskCompleteListener showSubscriptionsListener;

	/** Обработчик получения информации по подпискам */
	public OnSubscriptionTaskCompleteListener subscriptionPeriodsListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Dependence.getGoogleId();

		// The same preference file also holds the publication, favorite and subscription keys that
		// are read and written elsewhere in this class.
		sharedPreferences = getSharedPreferences("PublishlikePrefs",
				MODE_PRIVATE);

		purchaseHelper = new PurchaseHelper(this);

		Log.d(TAG + "Activity",
				"onCreate: state = "
						+ (savedInstanceState == null ? "null" : "not null"));

		// Holds the issue id written by onPause or onDestroy, or null when none was saved.
		lastOpenedIssue = sharedPreferences.getString("lastOpenedIssue",
				null);

		// Choosing another publication only tells the years listener, which may still be null if
		// the subclass has not set it.
		publicationChangeListener = new PublicationChangeListener() {

			@Override
			public void onPublicationChanged(String pub_id) {

				if (yearsChangeListener != null) {
					yearsChangeListener.onYearsSetChanged();
				}
			}
		};

		// The pages report their current map here. The activity keeps it for the download calls
		// and passes it to the receiver so broadcasts reach the pages that exist now.
		mapChangeListener = new FragmentMapChangeListener() {

			@Override
			public void mapChange(Map<String, Fragment> map) {
				mPageReferenceMap = map;
				if (notificationRecevier != null)
					notificationRecevier.setMapFragment(map);
			}
		};

		// The map field is still null at this point, because mapChange has not run yet. The
		// receiver gets the real map later through setMapFragment.
		notificationRecevier = new ArchiveReceiver(mPageReferenceMap);

		gcmHelper = new GCMHelper(this);

		// Records this launch for the Appirater rate-the-app prompt.
		Appirater.appLaunched(this, null);
	}

	/**
	 * Opens the saved publication if the API knows it and shows the magazine list otherwise. In
	 * both cases it then loads all issues, and the shared listener finishes the setup as each load
	 * completes.
	 */
	protected void openAsMultiplePublications(final Bundle savedInstanceState) {

		PublicationAPI.getInstance().getPublicationList();

		Dependence.PUB_ID = sharedPreferences.getString(
				"publication", null);

		// The result is compared with PUB_ID, so only the completion for the open publication
		// restores the year and reloads its issue list. The registration and helper start-up wait
		// until every publication has loaded.
		IOnTaskCompleteListener listener = new IOnTaskCompleteListener() {
			@Override
			public void onTaskComplete(String result) {

				if (PublicationAPI.getInstance().isAllPublicationsLoaded()) {
					registerNotificationReceiver();

					if (purchaseHelper != null) {
						purchaseHelper.createIabHelper();
					}

					// The GCM start-up can throw UnsupportedOperationException. It is logged so
					// the archive still opens.
					try {
						gcmHelper.start();
					} catch (UnsupportedOperationException e) {
						Log.d(TAG, e.toString());
					}
				}

				if (Dependence.PUB_ID != null && result != null
						&& result.equals(Dependence.PUB_ID)) {

					currentYear = restoreCurrentYear(savedInstanceState);

					onLoadIssues();
				}
			}
		};

		// Both conditions are checked because openCurrentPublication dereferences the looked-up
		// publication without testing it.
		if (Dependence.PUB_ID != null
				&& PublicationAPI.getInstance().getPublicationByHash(
						Dependence.PUB_ID) != null) {

			openCurrentPublication(savedInstanceState, listener);

		} else {
			openMagazinesList();
		}

		PublicationAPI.getInstance().loadAllIssues(listener);
	}

	/**
	 * When the publication already has cached issues, the archive is built at once. Otherwise the
	 * issues are fetched and the listener completes the work. PUB_ID must name a publication the
	 * API knows.
	 */
	public void openCurrentPublication(Bundle savedInstanceState,
			IOnTaskCompleteListener listener) {
		if (PublicationAPI.getInstance()
				.getPublicationByHash(Dependence.PUB_ID).getIssuesInfo().size() > 0) {

			// This has to come first: prepareArchive sets currentYear, and the next check
			// dereferences it.
			prepareArchive(savedInstanceState);

			if (currentYear.equals("fav")) {
				showFavorites(false);
			} else {
				showIssues(PublicationAPI.getInstance().getIssuesByYear(
						currentYear));
			}

			// A non-null bundle means the activity is being recreated, so downloads that were
			// active and paused media downloads are resumed.
			if (savedInstanceState != null) {
				restartContentDownloads();

				startMediaDownloads();
			}

		} else {
			PublicationAPI.getInstance().loadIssuesByPublication(
					Dependence.PUB_ID, listener);
		}
	}

	private void checkInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// A null active network counts as offline. The alert is only a warning, and loading
		// carries on.
		if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {

			new MyAlert(this, getString(R.string.internet_connection_disable), R.string.btn_close);
		}
	}

	protected void openAsDefaultPublication(final Bundle savedInstanceState) {

		// A default publication is created when none exists, so openCurrentPublication has
		// something to dereference.
		if (PublicationAPI.getInstance().getPublicationByHash(
				Dependence.PUB_ID) == null) {
			PublicationAPI.getInstance().createDefaultPublication();
		}
		IOnTaskCompleteListener listener = new IOnTaskCompleteListener() {
			@Override
			public void onTaskComplete(String result) {

				// A null result means the issue list could not be fetched, so the user sees an
				// alert and the archive is not prepared.
				if (result == null) {
					new MyAlert(BaseArchiveActivity.this,
							getString(R.string.issues_list_not_found));
				} else {
					prepareArchive(savedInstanceState);
					if (savedInstanceState != null) {
						restartContentDownloads();

						startMediaDownloads();
					}

					File previewDir = new File(Dependence.BASE_DIR
							+ Dependence.PUB_ID + "//preview/");
					// Preview images are fetched only when the publication's preview folder does
					// not exist yet.
					if (!previewDir.exists())
						new DownloadPreviewTask(Dependence.PUB_ID).execute();

					onLoadIssues();

					try {
						gcmHelper.start();
					} catch (UnsupportedOperationException e) {
						Log.d(TAG, e.toString());
					}
				}
			}
		};

		openCurrentPublication(savedInstanceState, listener);
	}

	/**
	 * Returns the saved year, or the API's newest year when there is no bundle or it has no year
	 * entry. A saved "fav" comes back unchanged, so favorites mode survives recreation.
	 */
	public String restoreCurrentYear(Bundle bundle) {
		String year;

		if (bundle == null) {
			year = PublicationAPI.getInstance().getMaxYear();
		} else {
			year = bundle.getString("currentYear");

			if (year == null) {
				year = PublicationAPI.getInstance().getMaxYear();
			}
		}

		return year;
	}

	public void init(Bundle savedInstanceState) {
		// Only a warning; the open continues whether or not a network is present.
		checkInternetConnection();
		if (!"".isEmpty()) {
			openAsMultiplePublications(savedInstanceState);
		} else {
			openAsDefaultPublication(savedInstanceState);
		}
	}

	/**
	 * Метод для вызова в UI-потоке. Подготавливает интерфейс архива, запускает
	 * сервис
	 * 
	 * @param bundle
	 *            параметры для поворота экрана
	 */
	public void prepareArchive(Bundle bundle) {

		// Starts the download service and listens for its broadcasts before the billing and GCM
		// helpers start.
		registerNotificationReceiver();

		currentYear = restoreCurrentYear(bundle);

		// purchaseHelper is built in onCreate, so it is not null here.
		purchaseHelper.createIabHelper();

		try {
			gcmHelper.start();
		} catch (UnsupportedOperationException e) {
			Log.d(TAG, e.toString());
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "OnDestroy");

		// Pauses queued and running downloads before the API state is saved, so they are stored as
		// paused and can be resumed later.
		pauseUnfinishedIssueDownloadings();

		PublicationAPI.getInstance().saveToFile();
		if (!"".isEmpty()) {
			SavePublicationList.saveToFile();
		}

		// The last issue and the publication are saved so onCreate and openAsMultiplePublications
		// can restore them on the next start.
		sharedPreferences.edit()
				.putString("lastOpenedIssue", lastOpenedIssue)
				.apply();
		sharedPreferences.edit()
				.putString("publication", Dependence.PUB_ID)
				.apply();

		if (purchaseHelper != null) {
			purchaseHelper.dispose();
		}
		if (gcmHelper != null) {
			// Any failure while shutting down GCM is logged so the rest of the teardown still
			// runs.
			try {
				gcmHelper.destroy();
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}

		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, which happens when the archive was never prepared.
		try {
			unregisterReceiver(notificationRecevier);
		} catch (IllegalArgumentException ex) {
			Log.d(TAG, ex.toString());
		}
		super.onDestroy();
	}

	public void stopService() {
		// Sends a command to the download service through startService. The command is carried in
		// the type extra.
		Intent intent = new Intent(Dependence.INTENT_SERVICE);
		intent.putExtra("type", 7);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// If the billing helper was never created, neither it nor super receives the result.
		if (purchaseHelper.mHelper != null) {

			if (!purchaseHelper.mHelper.handleActivityResult(requestCode,
					resultCode, data)) {

				Log.d(TAG + "Activity", "handleActivityResult");
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG + "Activity", "onActivityResult handled by IABUtil.");
			}
		}
	}

	@Override
	protected void onPause() {

		Log.d("MyLogActivity", "onPause");

		// Only the last opened issue's favorite flag is stored, under a single key. onRestart
		// writes it back onto that issue.
		if (lastOpenedIssue != null) {

			sharedPreferences.edit().putString("lastOpenedIssue",
					lastOpenedIssue).apply();

			if (PublicationAPI.getInstance().getIssueById(lastOpenedIssue) != null)
				sharedPreferences
						.edit()
						.putBoolean(
								"favorite",
								PublicationAPI.getInstance()
										.getIssueById(lastOpenedIssue).favorite)
						.apply();
		}

		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d("MyLogActivity", "onStop");

		// Writes the API's in-memory state to disk each time the screen leaves view.
		PublicationAPI.getInstance().saveToFile();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		Log.d("MyLogActivity", "onRestart");

		// Puts the saved favorite flag back on the last issue, defaulting to false. The favorites
		// check that follows then shows the updated list.
		if (lastOpenedIssue != null) {
			IssueInfo issue = PublicationAPI.getInstance().getIssueById(
					lastOpenedIssue);
			if (issue != null) {
				issue.favorite = sharedPreferences.getBoolean(
						"favorite", false);
			}
		}
		checkAndShowFavorites();
		super.onRestart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back by restoreCurrentYear after recreation. The fragments' state is not saved: the
		// pages hold their list and activity in statics and join the page map only when the adapter
		// makes them, so the new activity builds its pages afresh.
		outState.putString("currentYear", currentYear);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// refresh depends on this item, so the menu must exist before a refresh is started.
		refreshItem = menu.findItem(R.id.btnRefresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The drawer toggle gets the home button first. Every item counts as handled, including
		// unknown ones.
		if (drawerToggle.onOptionsItemSelected(menuItem)) {
			return true;
		}

		switch (menuItem.getItemId()) {
		case R.id.btnShare:
			showShareDialog();
			break;
		case R.id.btnRefresh:
			refresh();
			break;
		}
		return true;
	}

	/**
	 * Читает открытый в последний раз issue
	 */
	public void readLeastOpenedIssue() {
		IssueInfo lastOpenedIssueInfo = PublicationAPI.getInstance()
				.getIssueById(lastOpenedIssue);

		// Shows an alert when no id was saved or the API no longer knows the issue.
		if (lastOpenedIssue == null || lastOpenedIssueInfo == null) {
			new MyAlert(this, getString(R.string.unable_to_open));
		} else {
			openPdf(lastOpenedIssueInfo);
		}
	}

	/**
	 * Загружает список PDF-файлов журнала за указанный год
	 * 
	 * @param year
	 *            год, за который показываются журналы
	 */
	public ArrayList<IssueInfo> loadPublicationByYear(String year) {

		// currentYear is set before showing the list, so the title that showIssues sets reflects
		// the new year.
		currentYear = year;

		ArrayList<IssueInfo> issuesByYear = PublicationAPI.getInstance()
				.getIssuesByYear(year);
		showIssues(issuesByYear);

		return issuesByYear;
	}

	/**
	 * Загружает список PDF-файлов журнала в виде избранного
	 * 
	 * @param needsUpdate
	 *            показать последний год, если избранных журналов нет
	 */
	public void showFavorites(boolean needsUpdate) {

		GoogleAnaliticsSender.sendGoogleAnalitics(
				this,
				"Actions in archive mode",
				"Archive",
				"Tap show Favorites",
				"showFavorites");

		ArrayList<IssueInfo> favorites = PublicationAPI.getInstance()
				.getFavoriteIssues();

		// With favorites present, the view switches to "fav" mode. With none, needsUpdate decides:
		// true falls back to the newest year, and false shows an alert and leaves the current view
		// as it is.
		if (favorites.size() > 0) {

			currentYear = "fav";

			closeMenu();

			showIssues(favorites);
		} else {
			if (needsUpdate) {
				loadPublicationByYear(PublicationAPI.getInstance().getMaxYear());
			} else {
				new MyAlert(this, getString(R.string.unable_to_load_favorites));
			}
		}
	}

	/**
	 * Отправляет Feedback
	 */
	public void sendFeedback() {

		GoogleAnaliticsSender.sendGoogleAnalitics(
				this,
				"Actions in archive mode",
				"Archive",
				"Tap send feedback",
				"send feedback");

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String editor_email = PublicationAPI.getInstance()
				.getPublicationByHash(Dependence.PUB_ID).editor_email;
		// A blank or missing editor address falls back to a fixed default. The publication for
		// PUB_ID must exist, because it is dereferenced.
		if (editor_email == null || editor_email.trim().isEmpty()) {
			editor_email = "editor@magazine.example";
		}
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { editor_email });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getString(R.string.feedback_subject));
		emailIntent.putExtra(
				android.content.Intent.EXTRA_TEXT,
				getString(R.string.feedback_text).replace("@device",
						DeviceUtils.getDeviceName()));
		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.btn_feedback)));
	}

	/**
	 * Показывает диалоговое окно с помощью
	 */
	public void showHelpDialog() {

		GoogleAnaliticsSender.sendGoogleAnalitics(
				this,
				"Actions in archive mode",
				"Archive",
				"Tap show HelpDialog",
				"show HelpDialog");

		new HelpDialog(this);
	}

	public void showAboutUs() {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// Any earlier dialog with the "dialog" tag is removed in the same transaction, so two
		// About dialogs never stack.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		
		if (prev != null) {
			ft.remove(prev);
		}

		AboutUsDialog.newInstance(this).show(ft, "dialog");
	}

	/**
	 * Показывает диалоговое окно для репоста
	 */
	public void showShareDialog() {

		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_title));
		// The "@package@" and "@name@" placeholders in the share text are filled with the package
		// name and the magazine name. The same string is built a second time for the log.
		sendIntent.putExtra(
				Intent.EXTRA_TEXT,
				getString(R.string.share_text)
						.replace("@package@",
								getApplicationContext().getPackageName())
						.replace("@name@", "Demo Magazine"));
		Log.d("ShareString",
				getString(R.string.share_text)
						.replace("@package@",
								getApplicationContext().getPackageName())
						.replace("@name@", "Demo Magazine"));
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent,
				getString(R.string.share_title)));
	}

	/** Обновляет список PDF-файлов */
	protected boolean refresh() {
		// Returns true only when a refresh task was started. While any issue is downloading, the
		// user gets an alert and false is returned.
		boolean started = false;

		if (PublicationAPI.getInstance().checkDownloadingIssues()) {
			new MyAlert(this, getString(R.string.unable_to_refresh));
		} else {

			// This snapshot of the years is compared after the reload, so the years listener fires
			// only when the set of years actually changed.
			final TreeSet<String> oldYearSet = PublicationAPI.getInstance()
					.loadAllYears();

			new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();

					// The button stays disabled and the pager faded until the post step turns both
					// back on.
					refreshItem.setEnabled(false);

					showFadeAnimation();
				}

				@Override
				protected Void doInBackground(Void... params) {

					PublicationAPI.getInstance().refreshIssues();

					if (downloadCovers != null) {

						// In favorites mode there is no single year to prioritise, so only the
						// full cover download runs. Otherwise the current year's covers come
						// first.
						if (!currentYear.equals("fav")) {
							downloadCovers.downloadCoversByYear(currentYear);
						}
						downloadCovers.downloadAll();

					}

					new DownloadPreviewTask(Dependence.PUB_ID).execute();

					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {

					purchaseHelper.updateOwnedItems();

					// Favorites are shown with fallback enabled. If the refresh left no favorites,
					// the newest year is shown instead of an alert.
					if (currentYear.equals("fav")) {
						showFavorites(true);
					} else {
						loadPublicationByYear(currentYear);
					}

					refreshItem.setEnabled(true);

					showAppearAnimation();

					TreeSet<String> years = PublicationAPI.getInstance()
							.loadAllYears();
					if (!years.equals(oldYearSet)) {
						if (yearsChangeListener != null)
							yearsChangeListener.onYearsSetChanged();
					}

					checkInternetConnection();
				}
			}.execute();

			started = true;
		}
		return started;
	}

	protected void buildUI() {
		// Must run after the content view holding these ids is set. Drawer handling, onPostCreate
		// and onConfigurationChanged all use drawerToggle without a null check.
		drawerList = (LinearLayout) findViewById(R.id.LinearLayout1);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// A closed drawer shows the year or favorites title again. An open drawer shows the
		// magazine name, and both redraw the options menu.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null,
				R.string.drawer_open, R.string.drawer_close) {
			/** Actions for drawer closed */
			@Override
			public void onDrawerClosed(View drawerView) {
				invalidateOptionsMenu();
				setYearTitle();
			}

			/** Actions for drawer open */
			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
				setTitle("Demo Magazine");
			}
		};

		// The sync is posted so it runs after the drawer's first layout. onPostCreate syncs the
		// toggle again as well.
		drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});

		drawerLayout.setDrawerListener(drawerToggle);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	/**
	 * Показывает список журналов
	 */
	public abstract void openMagazinesList();

	/**
	 * Показывает диалог удаления
	 * 
	 * @param hash
	 *            хэш выбранного PDF-файла
	 */
	public abstract void showDeleteDialog(String hash);

	/**
	 * Удаляет PDF файл
	 * 
	 * @param hash
	 *            хэш загруженного PDF-файла
	 */
	public void deleteIssue(String hash) {
		// The hash must belong to a known issue, since the result is dereferenced at once.
		IssueInfo issue = PublicationAPI.getInstance().getIssueById(hash);

		issue.onDelete();

		// The issue's download is cancelled before its content is deleted, and lastOpenedIssue is
		// cleared if it pointed here so the read-last action does not reopen a removed issue.
		DownloadButtonFunctions.deleteDownloading(this, issue);

		if (lastOpenedIssue != null && lastOpenedIssue.equals(hash)) {
			lastOpenedIssue = null;
		}

		updateIssueControls(issue);

		ContentManager.deleteIssue(issue);

		if (downloadCovers != null) {
			// The issue's cover is requested again after its content is deleted.
			downloadCovers.downloadSingleCover(issue.hash);
		}

		Toast.makeText(this, R.string.issue_deleted, Toast.LENGTH_LONG).show();

		// In favorites mode the list is rebuilt, and it falls back to the newest year if the
		// deleted issue was the last favorite.
		checkAndShowFavorites();
	}

	/**
	 * Обработчик нажатия клавиши. Загружает журнал или открывает PDF файл
	 * 
	 * @param issue
	 *            информация о журнале
	 */
	public void onButtonLoad(final IssueInfo issue) {

		// The action depends on the issue's status. A paused issue that can already be read
		// without its media offers to open it instead of resuming. During decompression or media
		// download, a tap does something only in that case. The controls are refreshed after any
		// branch, including statuses that match no case.
		switch (issue.getStatusOfIssue()) {
		case IssueInfo.READY_FOR_READING: // Кнопке статус "Читать"
			openPdf(issue);
			break;
		case IssueInfo.READY_FOR_DOWNLOADING: // Статус "Загрузить"
			DownloadButtonFunctions.downloadPdfArchive(this, issue,
					mPageReferenceMap);
			break;
		case IssueInfo.DOWNLOADING: // Статус "Приостановить"
			DownloadButtonFunctions.pauseDownloading(this, issue,
					mPageReferenceMap);
			break;
		case IssueInfo.PAUSE_OF_DOWNLOADING: // Статус "Продолжить"
			if (!issue.readyWithoutMedia) {
				DownloadButtonFunctions.continueProcess(this, issue);
			} else {
				DownloadButtonFunctions.showOpenDialog(this, issue);
			}
			break;
		case IssueInfo.DECOMPRESS:
		case IssueInfo.MEDIA:
			if (issue.readyWithoutMedia) {
				DownloadButtonFunctions.showOpenDialog(this, issue);
			}
			break;
		case IssueInfo.READY_FOR_PURCHASE:
			DownloadButtonFunctions.showBuyDialog(this, issue);
			break;
		}

		updateIssueControls(issue);
	}

	public abstract void updateIssueControls(IssueInfo issue);

	/**
	 * Открывает PDF-файл в PDF-viewer'e
	 * 
	 * @param issueInfo
	 *            информация об открываемом журнале
	 */
	public void openPdf(final IssueInfo issueInfo) {
		// Recorded before launching the reader so onPause saves it as the last opened issue.
		lastOpenedIssue = issueInfo.hash;
		Intent intent = new Intent();
		intent.putExtra("hash", issueInfo.hash);
		intent.putExtra("pub_id", issueInfo.publication);
		intent.setClass(this, PDFActivity.class);
		startActivity(intent);
	}

	/**
	 * Приостанавливает загрузку для всех журналов архива, которые загружаются
	 * или ждут в очереди
	 */
	protected void pauseUnfinishedIssueDownloadings() {
		ArrayList<IssueInfo> unfinishedIssues = PublicationAPI.getInstance()
				.getUnfinishedIssueDownloads();

		// The page map may still be null if no page has reported one yet. It is passed on as it
		// is.
		for (IssueInfo issue : unfinishedIssues) {
			DownloadButtonFunctions.pauseDownloading(this, issue,
					mPageReferenceMap);
		}
	}

	/**
	 * Метод, запускающийся при повороте экрана. Возобновляет загрузку всех PDF,
	 * если таковая выполнялась
	 */
	public void restartContentDownloads() {

		ArrayList<IssueInfo> issuesToRestart = PublicationAPI.getInstance()
				.getActiveDownloadIssues();

		// Called when the activity is recreated. Every issue the API still lists as actively
		// downloading is sent back through continueProcess.
		for (IssueInfo issueInfo : issuesToRestart) {
			DownloadButtonFunctions.continueProcess(this, issueInfo);
		}
	}

	public void sendNotification() {
		if (gcmHelper != null) {
			gcmHelper.showNotification();
		}
	}

	protected void registerNotificationReceiver() {
		Intent downloadIntent = new Intent(Dependence.INTENT_SERVICE);
		downloadIntent.putExtra("type", 2);
		// The start request is passed through createExplicitFromImplicitIntent before
		// startService. The service command is carried in the type extra.
		startService(ExplicitFromImplicitIntent
				.createExplicitFromImplicitIntent(this, downloadIntent));

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Dependence.INTENT_BROADCAST_RECEIVER);
		// The receiver is bound to the service's broadcast action, and onDestroy unregisters it.
		registerReceiver(notificationRecevier, intentFilter);
	}

	public void showIssues(ArrayList<IssueInfo> issueInfos) {
		// In this class it only refreshes the title from currentYear.
		setYearTitle();
	}

	public void setYearTitle() {

		// A null year or "0" leaves the title as it is. "fav" shows the favorites label, and any
		// other value is shown as the year text itself.
		if (currentYear != null && !currentYear.equals("0")) {

			if (currentYear.equals("fav")) {
				setTitle(getString(R.string.favorites));
			} else {
				setTitle(currentYear);
			}
		}
	}

	public void checkAndShowFavorites() {
		if (currentYear != null && currentYear.equals("fav")) {
			// Passes true so an emptied favorites list switches to the newest year rather than
			// showing an alert.
			showFavorites(true);
		}

	}

	public void startMediaDownloads() {
		ArrayList<IssueInfo> issues = PublicationAPI.getInstance()
				.getPausedMediaDownloads();
		// Each issue whose media download the API reports as paused is resumed.
		for (IssueInfo i : issues) {
			DownloadButtonFunctions.continueMediaDownloading(this, i);
		}

	}

	/**
	 * Tells the server an issue's content has finished. It posts the OS version, model, OS type
	 * and device type, with the issue hash and device id in the query.
	 */
	public void sendComplete(final String hash) {

		final String url = "http://api.reader.example/v2/reader.api.php?code=@CODE&type=contentdone&uid=@ID"
				.replace("@CODE", hash)
				.replace("@ID", Dependence.DEVICE_ID);

		Log.d(TAG + "_test", url);

		final String id = Dependence.DEVICE_ID;
		// The device type is sent as 1 for a tablet and 0 otherwise.
		final Integer devicetype = DeviceUtils.isTablet() ? 1 : 0;
		final ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("osversion",
				android.os.Build.VERSION.RELEASE));
		postParameters.add(new BasicNameValuePair("device",
				android.os.Build.MODEL));
		postParameters.add(new BasicNameValuePair("ostype", "Android"));
		postParameters.add(new BasicNameValuePair("devicetype", devicetype
				.toString()));

		AsyncTask<Void, Void, Void> contentDoneTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					final HttpParams httpParameters = httpclient.getParams();

					// The connect timeout, the socket read timeout and the wait for a pooled
					// connection are each 5000 ms, so a stalled server ends the task within a few
					// seconds.
					int timeoutConnection = 5000;
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);

					int timeoutSocket = 5000;
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);

					long timeoutClient = 5000;
					ConnManagerParams.setTimeout(httpParameters, timeoutClient);

					String url = "http://api.reader.example/v2/reader.api.php?code=@CODE&type=contentdone&uid=@ID"
							.replace("@CODE", hash).replace("@ID", id);

					Log.d(TAG + "_test", url + " "
							+ postParameters.toString());

					HttpPost request = new HttpPost(url);

					UrlEncodedFormEntity sendentity;

					sendentity = new UrlEncodedFormEntity(postParameters);

					request.setEntity(sendentity);
					HttpResponse response = null;

					response = httpclient.execute(request);

					if (response != null) {
						// Closing the content stream releases the connection; the response body is
						// not read.
						response.getEntity().getContent().close();
					}

				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return null;
			}
		};
		contentDoneTask.execute();
	}

	public String getCurrentYear() {
		return currentYear;
	}

	public void closeMenu() {
		drawerLayout.closeDrawers();
	}

	public void loadPublication(String hash) {

		// Runs when the publication changes, or when favorites mode is on. Picking the same
		// publication while viewing favorites therefore returns to its newest year, and picking it
		// again from a year view does nothing.
		if (Dependence.PUB_ID == null || !Dependence.PUB_ID.equals(hash)
				|| isInFavoriteMode()) {
			Dependence.changePubId(hash);

			// With no cached issues a load is requested with no listener, so nothing is called
			// back when it finishes.
			if (PublicationAPI.getInstance().getPublicationIssues(Dependence.PUB_ID).size() == 0) {
				PublicationAPI.getInstance().loadIssuesByPublication(
						Dependence.PUB_ID, null);
			}

			currentYear = PublicationAPI.getInstance().getMaxYear();

			loadPublicationByYear(currentYear);

			File previewDir = new File(Dependence.BASE_DIR + hash
					+ "/preview/");

			if (!previewDir.exists())
				new DownloadPreviewTask(Dependence.PUB_ID).execute();

			if (downloadCovers != null)
				downloadCovers.downloadAll();
		}
	}

	public void onPublicationSelected(final String hash) {

		// The publication is loaded before the listener runs, so the years listener sees the new
		// PUB_ID.
		loadPublication(hash);

		closeMenu();
		publicationChangeListener.onPublicationChanged(hash);
	}

	public boolean isInFavoriteMode() {
		// currentYear must be set before this is called; it is dereferenced without a check.
		return currentYear.equals("fav");
	}

	public void updateSubscriptionPeriods(String jsonString) {

	}

	public void saveSubscriptionData(String encodedData, String userMail) {

		// Nothing is stored when the data contains the SKU that PurchaseHelper marks to ignore.
		if (sharedPreferences != null
				&& !encodedData.contains(PurchaseHelper.ignoreSku)) {
			Set<String> value = new LinkedHashSet<String>();

			// The set holds the encoded subscription first and then the MD5 of the mail, or an
			// empty entry when no mail is given. commit writes synchronously.
			String encodedSubscription = JsonUtils.createEncodedJson(encodedData);

			value.add(encodedSubscription);

			if (userMail == null) {
				value.add("");
			} else {
				value.add(DeviceUtils.md5(userMail));
			}

			sharedPreferences
					.edit()
					.putStringSet("subscription", value)
					.commit();
		}
	}

	public void eraseSubscriptionData() {
		if (sharedPreferences != null) {
			sharedPreferences.edit().remove("subscription")
					.commit();
		}

	}

	public String getMailBySubscription(String sku) {
		if (sharedPreferences != null) {
			Set<String> set = sharedPreferences.getStringSet(
					"subscription", null);

			if (set != null) {
				// The last element of the stored set is decoded as the mail. The result is null
				// when there are no preferences or nothing is stored.
				String[] temparray = set.toArray(new String[set.size()]);
				return DeviceUtils.getDecodedEmail(temparray[temparray.length - 1]);
			}
		}
		return null;
	}

	public void subscribe() {
		String subscription = "";
		// If the billing helper, its controller or its list is missing, the exception is caught
		// and a short toast is shown. The subscription then stays empty and no purchase flow
		// starts.
		try {
			subscription = purchaseHelper.mHelper.subscriptionController.availableSubscriptions
					.toString();
		} catch (Exception e) {
			Log.d("Sub", "нет доступных подписок" + subscription);
			Toast toast = Toast.makeText(this,
					" Нет доступных подписок", Toast.LENGTH_SHORT);
			toast.show();
		}

		Log.d("Sub", "подписки=" + subscription);
		if (subscription != null && !"".equals(subscription)) {
			Log.d(TAG, "subscription subscription" + subscription);
			Log.d(TAG, "subscription Pursache()");
			if (purchaseHelper != null) {
				purchaseHelper.launchSubscribeFlow(subscription);
			}
		} else {
			Log.d("Sub", "нет доступных подписок" + subscription);
		}

		// The analytics event is sent whether or not a purchase flow was started.
		GoogleAnaliticsSender.sendGoogleAnalitics(this,
				"Actions in archive mode",
				"Subscription and purchases",
				"Requests on purchase of magazines", "Subscription requests "
						+ subscription);
	}

	public void showAccountPickerDialog(IOnTaskCompleteListener listener,
			boolean isRestore) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// Any earlier account dialog is removed in the same transaction so only one is shown.
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"accountDialog");
		if (prev != null) {
			ft.remove(prev);
		}

		AccountPickDialog dialog = AccountPickDialog.newInstance();
		dialog.setTaskCompleteListener(listener);
		dialog.setRestore(isRestore);
		// The dialog can be dismissed only in restore mode. Otherwise the user must pick an
		// account to continue.
		dialog.setCancelable(isRestore);

		dialog.show(ft, "accountDialog");
	}

	public PurchaseHelper getPurchaseHelper() {
		return purchaseHelper;
	}

	public void lockSubscriptionButton(boolean success) {

		showSubscriptionsListener.onTaskComplete(true);
	}

	public boolean isSubscribed() {
		return false;
	}

	public void restorePurchases() {

	}

	public void showFadeAnimation() {
		// Fades the pager from full opacity to 0.1 over 500 ms, then hides it. INVISIBLE keeps its
		// layout space, so showAppearAnimation can bring it back without a relayout.
		Animation anim = new AlphaAnimation(1.0f, 0.1f);
		anim.setDuration(500);
		final BaseArchiveActivity activity = this;
		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				activity.pager.setVisibility(View.INVISIBLE);
			}
		};
		anim.setAnimationListener(listener);
		pager.startAnimation(anim);
	}

	public void showAppearAnimation() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.appear);
		final BaseArchiveActivity activity = this;
		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The pager is made visible as soon as the appear animation starts, undoing the
				// fade's INVISIBLE.
				activity.pager.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		};
		anim.setAnimationListener(listener);
		pager.startAnimation(anim);
	}

	public void onLoadIssues() {
		showIssues(PublicationAPI.getInstance().getIssuesByYear(currentYear));

		// Without a years listener only the list is shown. The cover, owned-item and list refresh
		// also needs downloadCovers to be set.
		if (yearsChangeListener != null) {
			yearsChangeListener.onYearsSetChanged();

			if (downloadCovers != null) {

				PublicationAPI.getInstance().refreshIssues();

				// In favorites mode there is no year to pre-fetch covers for, so only the full
				// cover download runs.
				if (!currentYear.equals("fav")) {
					downloadCovers.downloadCoversByYear(currentYear);
				}
				downloadCovers.downloadAll();

				purchaseHelper.updateOwnedItems();

				loadPublicationByYear(currentYear);
			}

		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Titles go to the action bar only. With no action bar the call changes nothing, because
		// super is not called.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Aligns the drawer indicator with the drawer's restored state. buildUI must have run
		// during onCreate.
		drawerToggle.syncState();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Passes configuration changes on so the toggle can update its indicator.
		drawerToggle.onConfigurationChanged(newConfig);
	}
}
