/*
 * A single bookmark toggle button bound to one entry of PDFActivity.pages and sized to the
 * bookmark icon. It keeps its own isBookmarked flag in step with the page, flipping both on each
 * tap. update rebinds it to another page so the view can be reused.
 */
package com.evvirel.pdfreader.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.solteto.NstyleMan.R;
import com.evvirel.activities.PDFActivity;
import com.evvirel.pdfreader.Page;

public class BookmarkView extends Button {

    /**
     * Static, so each new instance overwrites it with the icon width for all instances. It is 31
     * before the first one is built.
     */
    public static int mWidth=31;
    public static int offset = 20;
    public int mHeight=53;

    private int pageNumber;
    private Page page;
    private boolean isBookmarked;

    public BookmarkView(Context context, int number){
        super(context);
        pageNumber = number;
        page = PDFActivity.pages.get(pageNumber);
        isBookmarked = page.isBookmarked();
        setImage();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                page.toggleBookmark();
                // The local flag is flipped rather than read again, so it relies on toggleBookmark
                // inverting the page's state.
                isBookmarked = !isBookmarked;
                setImage();
            }
        });

        Bitmap bmBookmark = BitmapFactory.decodeResource(context.getResources(), R.drawable.bookmark);
        mWidth = bmBookmark.getWidth();
        mHeight = bmBookmark.getHeight();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mWidth, mHeight);
        this.setLayoutParams(lp);
    }

    private void setImage(){
        if(isBookmarked){
            setBackgroundResource(R.drawable.bookmark_press);
        } else{
            setBackgroundResource(R.drawable.bookmark);
        }
    }

    /**
     * Rebinds the page and rereads its bookmark state and icon.
     */
    public void update(int number){
        pageNumber = number;
        page = PDFActivity.pages.get(pageNumber);
        isBookmarked = page.isBookmarked();
        setImage();
    }

}
