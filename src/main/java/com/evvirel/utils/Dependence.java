package com.evvirel.utils;

/**
 * Settings the whole app shares: the current publication, the device, the folders it keeps issues
 * in and the actions of the download service and its broadcasts.
 */
public final class Dependence {

	/** Code of the publication the archive shows. */
	public static String PUB_ID = "nstyleman";

	public static String DEVICE_ID = "";

	public static String GoogleAnalyticsID = "";

	/** The app's files folder; each publication keeps its issues under BASE_DIR + pubId + "/". */
	public static String BASE_DIR = MyApp.getContext().getFilesDir().getAbsolutePath() + "/";

	/** Covers of the current publication's issues, one file per issue hash. */
	public static String COVER_DIR;

	/** The saved list of publications. */
	public static String MAGAZINE_LIST_PATH = BASE_DIR + "magazines.xml";

	/** Action that starts ArchiveDownloadServices. */
	public static final String INTENT_SERVICE = "com.solteto.NstyleMan.DOWNLOAD_SERVICE";

	/** Action of the download progress broadcasts that ArchiveReceiver shows. */
	public static final String INTENT_BROADCAST_RECEIVER = "com.solteto.NstyleMan.DOWNLOAD_PROGRESS";

	static {
		changePubId(PUB_ID);
	}

	private Dependence() {
	}

	public static void changePubId(String pubId) {
		PUB_ID = pubId;
		COVER_DIR = BASE_DIR + pubId + "/covers";
	}

	/** Fetches the publication's tracking id into GoogleAnalyticsID off the main thread. */
	public static void getGoogleId() {
		new GoogleAnaliticsTask().execute();
	}
}
