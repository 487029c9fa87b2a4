/*
 * Downloads issue covers into the shared cover directory and then draws each one into whichever
 * pager fragment currently shows that issue. Downloads run as DownloadCoverTask jobs on a fixed
 * pool of 16 threads, so at most 16 fetch at once and the rest wait in the pool's queue. When a
 * task completes, a listener chosen by device type finds the fragment through the phone or tablet
 * pager adapter, and setImage decodes the saved file into the fragment's cover ImageView. The
 * constructor creates the cover directory before any download can write to it.
 */
package com.evvirel.archive.pager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.solteto.NstyleMan.R;
import com.evvirel.archive.download.services.IOnTaskCompleteListener;
import com.evvirel.archivetablet.PageFragment;
import com.evvirel.archivetablet.TabletPagerAdapter;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadCovers {

    ViewPager viewPager;

    /**
     * Size of the fixed pool; it caps concurrent cover downloads, and any further tasks queue.
     */
    final static int THREAD_COUNT = 16;
    private ExecutorService executorService;

    public DownloadCovers(Context context, ViewPager viewPager) {
        this.viewPager = viewPager;
        createCoverFolder();

        executorService  =  Executors.newFixedThreadPool(THREAD_COUNT);

    }


    /**
     * Queues covers for every current issue; downloadSingleCover skips issues whose file already
     * exists, so calling this again only fetches the missing ones.
     */
    public void downloadAll() {
        ArrayList<IssueInfo> issuesInfo = PublicationAPI.getInstance().getAllCurrentIssues();
        int countCovers = issuesInfo.size();
        for (int i=0; i<countCovers; i++) {
            downloadSingleCover(issuesInfo.get(i).hash);
        }
    }

    public void downloadSingleCover(String hash) {


        String dirOfIssueCover = Dependence.COVER_DIR + "/" + hash;
        File file = new File(dirOfIssueCover);

        if (!file.exists()) {
            Log.d("MyLogDownloadCovers","start DownloadTask for "+hash);
            // Tablet pagers hold page fragments that each contain several issue fragments, so the
            // two device types need different lookups when a cover arrives.
            if (DeviceUtils.isTablet()) {
                new DownloadCoverTask(getTabletTaskCompleteListener(), hash).executeOnExecutor(executorService);
            } else {
                new DownloadCoverTask(getSmartTaskCompleteListener(), hash).executeOnExecutor(executorService);
            }
        }

    }

    private void createCoverFolder() {

        String dirOfFolder = Dependence.COVER_DIR;
        File file = new File(dirOfFolder);

        // mkdirs returns false when the directory already exists, so a false in the log is
        // expected after the first run.
        boolean created = file.mkdirs();

        Log.d("MyLogDownloadCovers",dirOfFolder + " created is " + created);

    }

    private IOnTaskCompleteListener getSmartTaskCompleteListener() {
        return new IOnTaskCompleteListener() {
            @Override
            public void onTaskComplete(String result) {
                Log.d("MyLogDownloadCovers",result);
                // The phone pager adapter is asked for the fragment by hash. For an issue that no
                // live fragment shows, setImage gets null and does nothing.
                PagerAdapter myPagerAdapter = (PagerAdapter)viewPager.getAdapter();
                Fragment curFragment = myPagerAdapter.getItemByHash(result);
                setImage(curFragment,result);
            }
        };
    }

    private IOnTaskCompleteListener getTabletTaskCompleteListener() {
        return new IOnTaskCompleteListener() {
            @Override
            public void onTaskComplete(String result) {
                // The cast or the lookups can throw when the adapter is not a TabletPagerAdapter
                // or pages have changed, and any such exception is logged and dropped.
                try {
                    TabletPagerAdapter myPagerAdapter = (TabletPagerAdapter)viewPager.getAdapter();
                    PageFragment curFragment = (PageFragment) myPagerAdapter.getFragmentByHash(result);
                    if (curFragment != null) {
                        Fragment issueFragment = curFragment.getIssueFragmentByHash(result);
                        setImage(issueFragment,result);
                    }
                } catch (Exception e) {
                    Log.d("MyLogDownloadCovers",e.toString());
                }
            }
        };
    }

    private void setImage(Fragment fragment, String hash) {
            if (fragment!=null) {
                View view = fragment.getView();
                if (view!=null) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.issueImageView);
                    // The tag is compared with the hash so that a view reused for another issue is
                    // not given this issue's cover.
                    if (imageView.getTag().equals(hash)) {
                        Bitmap bm = BitmapFactory.decodeFile(Dependence.COVER_DIR + "/" + hash);
                        imageView.setImageBitmap(bm);
                        view.invalidate();
                    }
                }
            }
    }

    /**
     * Unlike downloadAll, this queues every issue of the year without checking for an existing
     * file, so covers already on disk are downloaded again.
     */
    public void downloadCoversByYear(String currentYear) {
        ArrayList<IssueInfo> issuesByYear = PublicationAPI.getInstance().getIssuesByYear(currentYear);
        boolean isTablet = DeviceUtils.isTablet();
        for (IssueInfo issueInfo : issuesByYear) {
            new DownloadCoverTask((isTablet)?getTabletTaskCompleteListener():getSmartTaskCompleteListener(), issueInfo.hash).executeOnExecutor(executorService);
        }
    }
}
