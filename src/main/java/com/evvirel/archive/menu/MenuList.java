/*
 * Builds the archive side menu as an expandable list whose rows and year children come from
 * MenuAdapter, and turns taps into calls on the hosting BaseArchiveActivity plus an analytics
 * event. At construction it loads the year set from PublicationAPI, hands it to the adapter and
 * installs two callbacks on the activity, so the activity can later ask the menu to reload years
 * or redraw after subscription data arrives. Group taps run actions picked by row position, and
 * child taps under the year row load that year's issues. The activity must exist before this view
 * is built, because the constructor casts its context to it.
 */
package com.evvirel.archive.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.billing.subscriptions.OnSubscriptionTaskCompleteListener;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.GoogleAnaliticsSender;

import java.util.TreeSet;

public class MenuList extends ExpandableListView {

    String TAG = "MenuList Subs";
    private BaseArchiveActivity activity;
    /**
     * Sorted copy of the year set, kept so the child click handler can turn a child position into
     * a year string; it is rebuilt each time the years listener fires.
     */
    private Object[] years;
    private MenuAdapter menuAdapter;
    private Context context;
    /**
     * Filled only when the purchase helper reports available subscriptions, and read here only for
     * the debug log.
     */
    private String subscriptionName;

    public MenuList(Context context) {
        super(context);
        setAdapter(new MenuAdapter(context));
    }

    /**
     * The layout inflation constructor, which does the full setup; the context must be a
     * BaseArchiveActivity or the cast below throws ClassCastException.
     */
    public MenuList(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        activity = (BaseArchiveActivity)context;
        menuAdapter = new MenuAdapter(context);
        setAdapter(menuAdapter);
        // Passing null removes the default expand and collapse arrow, so group rows draw only what
        // the adapter gives them.
        setGroupIndicator(null);

        setItemClickListener();
        // Reloads all years, keeps them as an array for child clicks, and gives the same set to
        // the adapter before asking the list to redraw.
        YearsChangeListener listener = new YearsChangeListener() {
            @Override
            public void onYearsSetChanged() {
                TreeSet<String> yearsSet = PublicationAPI.getInstance().loadAllYears();
                years = yearsSet.toArray();
                menuAdapter.setYears(yearsSet);
                menuAdapter.notifyDataSetChanged();
            }
        };
        // Stored on the activity so it can trigger a reload when the set of years changes.
        activity.yearsChangeListener = listener;
        // Called once now so the menu already lists years when it first appears, without waiting
        // for the activity to report a change.
        listener.onYearsSetChanged();

        if (activity.getPurchaseHelper().getAvailableSubscriptions()!=null) {
            subscriptionName = activity.getPurchaseHelper().getAvailableSubscriptions();
            Log.d(TAG,"subscriptionMap "+subscriptionName.toString());
        }

        // When the activity's subscription task finishes, the adapter is only told to redraw, so
        // rows that depend on subscription state pick up the new data.
        activity.subscriptionPeriodsListener = new OnSubscriptionTaskCompleteListener() {
            @Override
            public void onTaskComplete(boolean result) {
                Log.d(TAG,"subscriptionMap ");
                menuAdapter.notifyDataSetChanged();
            }
        };

    }

    /**
     * Installs both listeners. Group taps are matched by fixed row positions, so reordering the
     * adapter's groups means changing the case numbers in the active branch below.
     */
    private void setItemClickListener() {
        OnGroupClickListener onGroupClickListener = new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {

                // Always false: the menu without the "open list" item is used
                if (!"".isEmpty()) {
                    switch (groupPosition) {
                        case 0:
                            activity.closeMenu();
                            activity.openMagazinesList();
                            GoogleAnaliticsSender.sendGoogleAnalitics(context, "Actions in archive mode", "Archive", "Tap Open Magazines List", "Open Magazines List");
                            break;
                        case 1:
                            activity.closeMenu();
                            activity.readLeastOpenedIssue();
                            GoogleAnaliticsSender.sendGoogleAnalitics(context, "Actions in archive mode", "Archive", "Tap read Least Opened Issue", "read Least Opened Issue");
                            break;
                        case 2:
                            GoogleAnaliticsSender.sendGoogleAnalitics(context, "Actions in archive mode", "Archive", "Tap years", "choose year");
                            break;
                        case 3:
                            activity.showFavorites(false);
                            GoogleAnaliticsSender.sendGoogleAnalitics(context, "Actions in archive mode", "Archive", "Tap Favorite", "Favorite");
                            break;
                        case 4:
                            activity.sendFeedback();
                            GoogleAnaliticsSender.sendGoogleAnalitics(context, "Actions in archive mode", "Archive", "Tap send feedback", "send feedback");
                            activity.closeMenu();
                            break;
                        case 5:
                            activity.showHelpDialog();
                            GoogleAnaliticsSender.sendGoogleAnalitics(context, "Actions in archive mode", "Archive", "Tap help", "show help");
                            activity.closeMenu();
                            break;
                        case 6:
                            activity.showAboutUs();
                            GoogleAnaliticsSender.sendGoogleAnalitics(context, "Actions in archive mode", "Archive", "Tap about us", "show about us");
                            break;
                        case 7:
                            activity.subscribe();
                            GoogleAnaliticsSender.sendGoogleAnalitics(context, "Actions in archive mode", "Archive", "Tap subscritions", "subscribe");
                            break;
                    }
                } else {
                    // Active mapping, with no open list row: 0 reads the least opened issue, 1 is
                    // the years row, 2 favorites, 3 feedback, 4 help, 5 about, 6 subscribe. For
                    // example, tapping row 2 calls showFavorites(false) and leaves the menu open.
                    switch (groupPosition) {
                        case 0:
                        activity.closeMenu();
                        activity.readLeastOpenedIssue();
                        GoogleAnaliticsSender.sendGoogleAnalitics(context, "Actions in archive mode", "Archive", "Tap read Least Opened Issue", "read Least Opened Issue");
                        break;
                        case 1:
                        // Only logs the event; the years row gets its children shown through the
                        // default group handling, which runs because the method returns false.
                        GoogleAnaliticsSender.sendGoogleAnalitics(context, "Actions in archive mode", "Archive", "Tap years", "choose year");
                        break;
                        case 2:
                        activity.showFavorites(false);
                        GoogleAnaliticsSender.sendGoogleAnalitics(context, "Actions in archive mode", "Archive", "Tap Favorite", "Favorite");
                        break;
                        case 3:
                        activity.sendFeedback();
                        GoogleAnaliticsSender.sendGoogleAnalitics(context, "Actions in archive mode", "Archive", "Tap send feedback", "send feedback");
                        activity.closeMenu();
                        break;
                        case 4:
                        activity.showHelpDialog();
                        GoogleAnaliticsSender.sendGoogleAnalitics(context, "Actions in archive mode", "Archive", "Tap help", "show help");
                        activity.closeMenu();
                        break;
                        case 5:
                        activity.showAboutUs();
                        GoogleAnaliticsSender.sendGoogleAnalitics(context, "Actions in archive mode", "Archive", "Tap about us", "show about us");
                        break;
                        case 6:
                        activity.subscribe();
                        GoogleAnaliticsSender.sendGoogleAnalitics(context, "Actions in archive mode", "Archive", "Tap subscritions", "subscribe");
                        break;
                    }
                }
                // Returning false lets ExpandableListView do its default group handling, so a
                // group that has children, such as the years row, still expands or collapses.
                return false;
            }

        };

        OnChildClickListener onChildClickListener = new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // Only children of the year group act; children under any other group are ignored.
                if (groupPosition == MenuAdapter.YEAR_ITEM_POSITION) {
                    String currentYear = years[childPosition].toString();
                    // Picking the year already shown does nothing and leaves the menu open; any
                    // other year loads its issues and closes the menu.
                    if (!currentYear.equals(activity.getCurrentYear())) {
                        activity.loadPublicationByYear(currentYear);
                        activity.closeMenu();
                    }
                }
                return false;
            }
        };

        setOnGroupClickListener(onGroupClickListener);
        setOnChildClickListener(onChildClickListener);
    }
}
