/*
 * Tests buying issues through the archive's PurchaseHelper, with the billing service and
 * PublisherServer switched by static flags. setUp opens ArchivePhoneActivity and waits until
 * IabHelper is set up and idle. It then wraps the purchase-finished listener so each IabResult is
 * recorded before the app handles it. buy taps the issue's button and, if a purchase screen is
 * requested, returns its saved intent as an OK result. Tests then read issue status from
 * PublicationAPI.
 */
package com.evvirel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;
import com.evvirel.AppTestRunner;
import com.evvirel.Phone;
import com.evvirel.activities.ArchivePhoneActivity;
import com.evvirel.billing.utils.IabHelper;
import com.evvirel.billing.utils.IabResult;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stubserver.PublisherServer;

/** Buying, restoring and subscribing through the archive's PurchaseHelper and Play's billing stand-in. */
@RunWith(AppTestRunner.class)
public class PurchaseHelperTest {

	private static final String PAID = "b2c3d4e5f6071829";
	/**
	 * A second paid issue, which shows that one purchase unlocks only its own issue.
	 */
	private static final String OTHER_PAID = "c3d4e5f60718293a";

	private ArchivePhoneActivity activity;
	private PurchaseHelper helper;
	/**
	 * Null until a purchase ends. Set back to null before the next purchase.
	 */
	private IabResult result;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		activity = Robolectric.buildActivity(ArchivePhoneActivity.class).setup().get();
		helper = activity.getPurchaseHelper();
		// Waiting for setup and the first restore to finish keeps a purchase from starting while
		// IabHelper is busy.
		assertTrue("setup and restore", Phone.runUntil(this::idle, 10000));
		// Sees how each purchase ends, then lets the app handle it as before.
		final IabHelper.OnIabPurchaseFinishedListener app = helper.mPurchaseFinishedListener;
		helper.mPurchaseFinishedListener = (r, purchase) -> {
			result = r;
			app.onIabPurchaseFinished(r, purchase);
		};
	}

	/** Set up, with no restore running: IabHelper takes one operation at a time. */
	private boolean idle() {
		IabHelper iab = helper.mHelper;
		// mSetupDone and mAsyncInProgress are private fields, read through reflection.
		return iab != null && ReflectionHelpers.<Boolean>getField(iab, "mSetupDone")
				&& !ReflectionHelpers.<Boolean>getField(iab, "mAsyncInProgress");
	}

	private static IssueInfo issue(String hash) {
		return PublicationAPI.getInstance().getIssueById(hash);
	}

	/** Taps the buy button of the issue and, if Play opens its purchase screen, completes it. */
	private void buy(IssueInfo issue) throws Exception {
		activity.onButtonLoad(issue);
		ShadowActivity shadow = shadowOf(activity);
		// Either outcome can come first: a refusal sets result without any screen, while otherwise
		// a purchase screen is requested.
		Phone.runUntil(() -> result != null || shadow.getLastIntentSenderRequest() != null, 10000);
		ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
		if (request != null) {
			// The request's PendingIntent holds the response intent the billing service saved. It
			// is handed back under the same request code as RESULT_OK.
			Intent data = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
			shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
		}
		assertTrue("purchase ended", Phone.runUntil(() -> result != null, 10000));
	}

	@Test
	public void withNothingOwnedIssuesStayLockedAndPurchasesOfAnIssueOrTheOfferedSubscriptionAreRefused() throws Exception {
		assertEquals(IssueInfo.READY_FOR_PURCHASE, issue(PAID).getStatusOfIssue());
		assertEquals(IssueInfo.READY_FOR_PURCHASE, issue(OTHER_PAID).getStatusOfIssue());

		buy(issue(PAID));
		assertEquals(4, result.getResponse()); // Play: item unavailable
		assertEquals(IssueInfo.READY_FOR_PURCHASE, issue(PAID).getStatusOfIssue());

		result = null;
		assertEquals("sub_nstyleman_1year_1", helper.mHelper.subscriptionController.availableSubscriptions);
		// result is checked right after the tap, so the subscription's refusal is reported during
		// the tap itself.
		Phone.tapMenu(activity, 6, -1); // Subscription
		assertEquals(4, result.getResponse());
	}

	@Test
	public void aPaidPurchaseTheServerVerifiesUnlocksTheIssue() throws Exception {
		BillingServiceStandIn.paid = true;
		// Billing completes the purchase, and the server verifies it.
		PublisherServer.paid = true;

		buy(issue(PAID));
		assertTrue(result.isSuccess());
		assertEquals(IssueInfo.READY_FOR_DOWNLOADING, issue(PAID).getStatusOfIssue());
		assertEquals(IssueInfo.READY_FOR_PURCHASE, issue(OTHER_PAID).getStatusOfIssue());
	}

	@Test
	public void aPurchaseTheServerRefusesStaysLockedUntilARestoreItVerifies() throws Exception {
		BillingServiceStandIn.paid = true;

		buy(issue(PAID));
		// Billing pays but the server does not verify, so the purchase ends with -1003 and the
		// issue stays locked.
		assertEquals(-1003, result.getResponse());
		assertEquals(IssueInfo.READY_FOR_PURCHASE, issue(PAID).getStatusOfIssue());

		// A restore while the server still refuses leaves the issue locked.
		helper.updateOwnedItems();
		assertTrue(Phone.runUntil(this::idle, 10000));
		assertEquals(IssueInfo.READY_FOR_PURCHASE, issue(PAID).getStatusOfIssue());

		PublisherServer.paid = true;
		// Once the server verifies, the restore unlocks PAID and leaves OTHER_PAID locked.
		helper.updateOwnedItems();
		assertTrue(Phone.runUntil(() -> issue(PAID).getStatusOfIssue() == IssueInfo.READY_FOR_DOWNLOADING, 10000));
		assertEquals(IssueInfo.READY_FOR_PURCHASE, issue(OTHER_PAID).getStatusOfIssue());
	}
}
