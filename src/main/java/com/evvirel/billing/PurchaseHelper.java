/*
 * Connects in-app billing to the issue catalogue: it gathers product ids, queries what the user
 * owns and marks issues as purchased. The constructor first reads issue ids from each
 * publication's catalogue.xml, then appends subscription SKUs from SubscriptionController.
 * createIabHelper starts asynchronous setup, and its callback runs updateOwnedItems whether or not
 * setup succeeded. The inventory callback refreshes issue controls, marks owned items as purchased
 * and hands the controller's available-subscription string to the activity. A finished purchase
 * marks the bought SKU. The context must be a BaseArchiveActivity because it is cast to one.
 */
package com.evvirel.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.billing.utils.IabHelper;
import com.evvirel.billing.utils.IabResult;
import com.evvirel.billing.utils.Inventory;
import com.evvirel.billing.utils.Purchase;
import com.evvirel.billing.utils.SubscriptionController;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.Publication;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PurchaseHelper {
    Context mContext;
    public IabHelper mHelper;
    String TAG = "MyLogIabHelper";
    /**
     * Every SKU queried for ownership: catalogue issue ids first, then subscription SKUs.
     */
    public List<String> skuList = new ArrayList<String>();
    public String availableSubscriptions;

    public static final String SUB_MONTH = "com.solteto.magazines.paidsubscriptions.xxxx.1month";
    public static final String SUB_YEAR = "com.solteto.magazines.paidsubscriptions.xxxx.1year";

    /**
     * An owned SKU equal to this is handled like an issue purchase even though it matches the
     * subscription pattern.
     */
    public static String ignoreSku = "com.solteto.magazines.paidsubscriptions.1u3v_.1year";

    private boolean mSubscribed = false;
    private BaseArchiveActivity activity;
    private String activeSubscriptionJson = null;
    public SubscriptionController subscriptionController;

    public PurchaseHelper (Context context) {
        // Uses only the list it is given, so it can run before the fields below are set.
        getAllhashesGoogle(skuList);
        this.mContext = context;
        // Throws ClassCastException unless the context is a BaseArchiveActivity.
        activity = (BaseArchiveActivity) context;
        subscriptionController = new SubscriptionController(context);
        skuList.addAll(subscriptionController.genSubSkuList());

        Log.d(" Subscribtion ", "Sku skuList with Subs =" + skuList.toString());
    }

    public void createIabHelper() {
        mHelper = new IabHelper(mContext, getPublicKey(),
                subscriptionController);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                }
                // Runs even after failed setup; any exception from the query is caught in
                // updateOwnedItems and reported as no subscription periods.
                updateOwnedItems();

                Log.d(TAG, "onIabSetupFinished success");
			}
        });
    }

    /**
     * For each publication, parses BASE_DIR + hash + "/catalogue.xml" and appends the text of the
     * first id element inside each issue element. A missing file, a parse error or an issue
     * without an id ends that publication's loop silently but keeps the ids already added. The
     * returned list is the one passed in.
     */
    public List<String> getAllhashesGoogle(List<String> idList) {
        ArrayList<Publication> publicationList = PublicationAPI.getInstance().getPublicationList();
        for (Publication p : publicationList) {
            String xmlPath = Dependence.BASE_DIR + p.hash + "/" + "catalogue.xml";
            Log.d("SKU xml=", xmlPath);
            File fXmlFile = new File(xmlPath);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

            try {
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(fXmlFile);

                doc.getDocumentElement().normalize();

                NodeList nList = doc.getElementsByTagName("issue");

                for (int temp = 0; temp < nList.getLength(); temp++) {
                    Node nNode = nList.item(temp);

                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;

                        // item(0) is null when an issue has no id; the resulting exception is
                        // caught below.
                        idList.add(eElement.getElementsByTagName("id").item(0).getTextContent());
                        Log.d("sku", "thisResponse.hash: " + eElement.getElementsByTagName("id").item(0).getTextContent());

                    }
                }
            } catch (Exception e) {
            }
        }
        return idList;
    }

    public void updateOwnedItems () {
        try {
            mHelper.queryInventoryAsync (true, skuList, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    // A null inventory tells the activity there are no subscription periods.
                    if (inv == null) {
                        Log.d(TAG, "inventory = null");
                        activity.updateSubscriptionPeriods (null);
                    } else {
                        // Refreshes the controls for whatever issue each queried SKU resolves to,
                        // before ownership is applied.
                        for(String s : skuList){
                            Log.d("Sku setIssuePurchased", " "+s);
                            IssueInfo infoUP = PublicationAPI.getInstance().getIssueById(s);
                            activity.updateIssueControls (infoUP);
                        }

                        List<String> allOwnedSkus = inv.getAllOwnedSkus();
                        int max = allOwnedSkus.size();
                        Log.d("SKU", "Owned skus size = " + max);
                        String sku;

                        for (int i = 0; i < max; i++) {
                            sku = allOwnedSkus.get(i);
                            // SKUs containing "1month" or "1year", or equal to "testsub1", count
                            // as subscriptions: only their purchase is looked up and the result is
                            // not used. The ignoreSku one and all other owned SKUs are marked as
                            // purchased issues.
                            if (sku.contains("1month") || sku.contains("1year") || sku.equals("testsub1")) {
                                if (!sku.equals(ignoreSku)) {
                                    inv.getPurchase(sku);
                                }
                                else {
                                    setIssuePurchased (sku);
                                }
                            } else {
                                setIssuePurchased (sku);
                            }

                        }

                        // Copies the controller's subscription string first; updatePurchaseData
                        // then marks owned "inapp" items and passes that string to the activity.
                        getAvailableSubscriptionsData();
                        updatePurchaseData(inv);
                    }
                }
            });
        } catch (Exception e){
            activity.updateSubscriptionPeriods (null);
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Marks each owned item of type "inapp", then forwards the controller's available-subscription
     * string to the activity; inv must not be null.
     */
    public void updatePurchaseData (Inventory inv) {
        List<String> ownedItems = inv.getAllOwnedSkus("inapp");
        for (String sku : ownedItems) {
            setIssuePurchased (sku);
        }
        availableSubscriptions = mHelper.subscriptionController.availableSubscriptions;
        activity.updateSubscriptionPeriods (availableSubscriptions);
    }

    void complain(String message) {
        Log.e(TAG, "**** PublishLike Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Returns true only when the id maps to an issue and setPurchased returns true; only then are
     * that issue's controls refreshed.
     */
    private boolean setIssuePurchased (String hash) {
        IssueInfo issue = PublicationAPI.getInstance().getIssueById (hash);
        if (issue != null && issue.setPurchased()) {
            activity.updateIssueControls (issue);
            return true;
        } else return false;


    }

    /**
     * An IllegalArgumentException from disposal is printed, and the helper reference is cleared in
     * every case.
     */
    public void dispose() {
        if (mHelper != null) {
            try	{
                mHelper.dispose();
            } catch( IllegalArgumentException ex ) {
                ex.printStackTrace();
            }
        }
        mHelper = null;
    }

    //Get all available periods data 1 month/1 year/Subscribed etc...
    public void getAvailableSubscriptionsData() {
        List<String> result = new LinkedList<String>();
                // Stores the controller's current string in availableSubscriptions; the local list
                // above is not filled.
                availableSubscriptions = mHelper.subscriptionController.availableSubscriptions;
                Log.d(TAG, "getAvailableSubscriptionsData mHelper" + mHelper.subscriptionController.availableSubscriptions);
    }

    public void launchSubscribeFlow(String sku) {
        if((sku != null)) {
            // A null SKU does nothing; otherwise the purchase flow starts as item type "inapp"
            // with request code 777 and an empty payload, and reports to
            // mPurchaseFinishedListener.
            mHelper.launchPurchaseFlow(activity, sku, "inapp", 777,
                    mPurchaseFinishedListener, "");
        }
    }

    // Callback for when a purchase is finished
    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    // A failure is only logged; a success marks the bought SKU as purchased and
                    // refreshes its controls.
                    if (result.isFailure()) {
                        complain("Error purchaising: " + result);
                        Log.d(TAG, "mPurchaseFinishedListener result.isFailure");
                    } else {
                        Log.d(TAG, "mPurchaseFinishedListener result is not Failure");
                        setIssuePurchased(purchase.getSku());
                        if (mHelper != null) {
                            Log.d(TAG, "mPurchaseFinishedListener mHelper is not null");
                        }
                    }
                }
            };

    public String getAvailableSubscriptions() {
        Log.d(TAG, "getAvailableSubscriptions "+availableSubscriptions);
        // Null until an inventory query or getAvailableSubscriptionsData has copied the
        // controller's value.
        return availableSubscriptions;
    }

    public String getPublicKey() {
        return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }

}
