/*
 * Lists publication names from the PublicationAPI singleton. When a row is tapped, it returns that
 * publication's hash to the caller under the "publication" extra with RESULT_OK and then closes.
 * The tapped row position is used as an index into the same publications list the names were built
 * from.
 */
package com.evvirel.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evvirel.publishlikeapi.Publication;
import com.evvirel.publishlikeapi.PublicationAPI;

import java.util.ArrayList;

public class MagazineListActivity extends ListActivity {

    private ArrayList<Publication> publications;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Kept in a field so the click listener can map a row position back to its publication.
        publications = PublicationAPI.getInstance().getPublicationList();

        final ListView.OnItemClickListener itemClickListener =
                new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent i = new Intent();
                        i.putExtra("publication", publications.get(position).hash);
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    }
                };

        ArrayAdapter<String> publicationsAdapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_list_item_1, PublicationAPI.getInstance().getPublicationsNames(publications));
        setListAdapter(publicationsAdapter);

        getListView().setOnItemClickListener(itemClickListener);
    }
}
