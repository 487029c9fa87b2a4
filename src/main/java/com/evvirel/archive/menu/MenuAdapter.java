/*
 * Feeds an expandable side menu in which each group is one entry with a font, icon and title
 * chosen by index, and only the year group has children, one per publication year. The years are
 * loaded from PublicationAPI in the constructor and copied into an array that getChildrenCount and
 * getChildView read. freeIssueId decides whether an extra first entry exists, which shifts the
 * group count, the year and subscription positions, and the index mapping in getGroupView.
 */
package com.evvirel.archive.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solteto.NstyleMan.R;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.DeviceUtils;
import com.evvirel.utils.MyApp;

import java.util.TreeSet;

public class MenuAdapter extends BaseExpandableListAdapter {

    private static final int MENU_ITEMS_MAX = 10;
    private static final String freeIssueId = "";
    /**
     * With a non-empty freeIssueId this is 10, otherwise 9, so YEAR_ITEM_POSITION becomes 2 or 1
     * and SUBSCRIPTION_ITEM_POSITION 7 or 6.
     */
    private static final int MENU_ITEMS_COUNT = freeIssueId.isEmpty() ? MENU_ITEMS_MAX-1 : MENU_ITEMS_MAX;
    public static final int YEAR_ITEM_POSITION = MENU_ITEMS_COUNT-8;
    public static final int SUBSCRIPTION_ITEM_POSITION = MENU_ITEMS_COUNT-3;

    /**
     * Sized for the larger count; createMenuItemsString fills indexes 0 to 6 and 8.
     */
    private String [] menuItems = new String[MENU_ITEMS_MAX];
    private Context context;
    LayoutInflater inflater;
    private String subscriptionPeriods;

    public MenuAdapter(Context context){
        this.context=context;
        TreeSet<String> years = PublicationAPI.getInstance().loadAllYears();
        setYears(years);
        createMenuItemsString();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

     /**
      * Copies the set in TreeSet's sorted order, so child 0 is the smallest year string. Later
      * changes to the set are seen only after another call.
      */
     public void setYears(TreeSet<String> years){
        years_arr = years.toArray();
        years_count = years.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,ViewGroup parent) {
        final View itemView;

        //если первый выпуск журнала бесплатно то меняем название 1го пункта меню
        int currentPosition = groupPosition;
        // When the extra entry exists, group 0 shows menu index 8 and every other group moves down
        // by one, e.g. group 2 shows index 1, the year entry.
        if(! freeIssueId.isEmpty()){
            if(groupPosition == 0){
                itemView  = inflater.inflate(R.layout.menuitemlist,null);
                setMenueIcons(itemView,8);
                return itemView;
            }  else {
                currentPosition -= 1;
            }
        }
        // A new view is inflated on every call; convertView is not reused.
        itemView  = inflater.inflate(R.layout.menuitemlist,null);
        setMenueIcons(itemView,currentPosition);
        return itemView;
    }


    /** Задаёт пункту меню шрифт, иконку и название по его индексу*/
    public View setMenueIcons(View mView, int position) {
        TextView tv = (TextView)mView.findViewById(R.id.text_item);
        Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/Gotham-Book.otf");
        tv.setTypeface(tf);

        ImageView iv = (ImageView) mView.findViewById(R.id.item_icon);
        // The icon is looked up by name, e.g. position 3 gives item_icon_3_dark in the app
        // package; getIdentifier returns 0 when no such drawable exists.
        int id = context.getResources().getIdentifier(MyApp.getContext().getPackageName() + ":drawable/item_icon_"+ position+"_dark", null, null);
        iv.setImageResource(id);

        try {
            tv.setText(menuItems[position]);
        }catch (Exception e){
        }
        return mView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,  boolean isLastChild, View convertView, ViewGroup parent) {
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
        FrameLayout fl = new FrameLayout(context);
        fl.setLayoutParams(params);

        // 10 dp converted to pixels for the current display, used as the top and bottom margin.
        int margin= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        final int marginLeft = getOffset();
        FrameLayout.LayoutParams marginParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        marginParams.leftMargin = marginLeft;
        marginParams.topMargin = margin;
        marginParams.bottomMargin = margin;
        final TextView v;
        try{
            v = new TextView(context);
            v.setTextColor(context.getResources().getColor(R.color.text2_color));
            v.setLayoutParams(marginParams);
            v.setGravity(Gravity.LEFT);

            // Only children of the year group get text, and getChildrenCount gives no other group
            // any children.
            if(groupPosition == YEAR_ITEM_POSITION){
                Object year = years_arr[childPosition];
                v.setText(year.toString());
            }
            fl.addView(v);
        }catch (Exception e){
            Log.d("MyLog_MenuAdapter", e.toString());
        }

        return fl;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getGroupCount() {
        // Two fewer than MENU_ITEMS_COUNT, so 8 groups with the extra entry and 7 without.
        return MENU_ITEMS_COUNT -2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupPosition == YEAR_ITEM_POSITION ? years_count : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    private void createMenuItemsString(){
        menuItems[0] = context.getResources().getString(R.string.continue_reading);
        menuItems[1] = context.getResources().getString(R.string.year_of_publication);
        menuItems[2] = context.getResources().getString(R.string.favorites);
        menuItems[3] = context.getResources().getString(R.string.letter_to_the_editor);
        menuItems[4] = context.getResources().getString(R.string.help);
        menuItems[5] = context.getResources().getString(R.string.about_us);
        menuItems[6] = context.getResources().getString(R.string.subscription);
        menuItems[8] = context.getResources().getString(R.string.magazines_list);
    }

    /**
     * Gives the left indent in pixels for child rows from the density DeviceUtils reports, e.g.
     * DENSITY_XHIGH gives 96; any density not listed keeps the default of 72.
     */
    private int getOffset(){
        int density = DeviceUtils.getDensity();
        int offset = 72;
        switch (density)
        {
            case DisplayMetrics.DENSITY_LOW:
                offset = 36;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                offset = 48;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                offset = 72;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                offset = 96;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                offset = 144;
                break;
        }

        return offset;
    }
    /**
     * Filled by setYears; years_count matches the array length and is what getChildrenCount
     * returns for the year group.
     */
    private Object [] years_arr;
    private int years_count;
}
