package com.evvirel.archive.download.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import com.evvirel.pdfreader.RenderProxy;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.ExplicitFromImplicitIntent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Renders every page of the document into small PNG thumbnails under outputDir/cache. It
 * broadcasts progress and sends command 15 to the service when done.
 */
public class CachingRenderTask extends LocalAsyncTask {

	String hash;
	Context mContext;
	String pub_id;
	String pdfFile;
	String outputDir;
	
	String TAG = "MyLog CachingRenderTask";
	
	
	public CachingRenderTask(Context context, String hash, String pub_id) {
		this.hash = hash;
		mContext = context;
		this.pub_id = pub_id;
		// The directory is BASE_DIR/pub_id/hash/, and the document inside it is hash.fty.
		outputDir = Dependence.BASE_DIR + pub_id + "/" + hash + "/" ;
		pdfFile = outputDir + hash + ".fty";
		
		type = "caching";
		
		// Task name combines type, publication and hash, as in caching_<pub_id>_<hash>.
		name = type + "_" + pub_id + "_" + hash;
		
		

	}

    /**
     * A null bitmap is ignored and write failures are only logged. The file is cache/page<N>.tmp
     * and is overwritten if present. PNG is lossless, so the quality value has no effect.
     */
    public void saveCache(Bitmap b,  int pageNo) {

        if(b!=null)
        {

			File folder = new File(outputDir + "/cache/");
            folder.mkdirs();
            String name="page" + pageNo + ".tmp";
            String pathName=outputDir + "/cache/";
            File f=new File(pathName,name);
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 95, out);
                out.flush();
            }
            catch(Exception ex)
            {
                Log.d(TAG, ex.toString());
            }

        }

    }

	/**
	 * A page counts as cached when its .tmp file exists, so a rerun skips pages that were already
	 * rendered.
	 */
	private boolean checkCache(int pageNo) {
		boolean isCache=false;

        if (ContentManager.checkFile(outputDir + "/cache/page" + pageNo+".tmp"))
            isCache=true;

		return isCache;
	}




	/**
	 * Writes text to cache/page<N>.inf. The cache folder must already exist, and errors are
	 * printed rather than thrown.
	 */
	public static void writeInfFile(String  outputDir, final String text, final int pageNo) {
	    FileOutputStream fOut = null;
	    OutputStreamWriter osw = null;

	    try{

	        fOut = new FileOutputStream(outputDir + "/cache/page" + pageNo+".inf");
	        osw = new OutputStreamWriter(fOut); 
	        osw.write(text);  
	        osw.flush();
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            if (osw != null) {
	                osw.close();
	            }

	            if (fOut != null) {
	                fOut.close();
	            }

	            

	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }

	}



	

	@Override
	protected Void doInBackground(Void... params) {
		try
		{
		// This exact pair is the start signal that onProgressUpdate turns into a type 16
		// broadcast.
		publishProgress("0", "first update");
		int value=0;
			RenderProxy proxy = new RenderProxy(pdfFile);
		int pagecount = proxy.countPages();

		for(int i=0;i<pagecount;i++){
			if (isCancelled())
				break;

                if(!checkCache(i))
                { // thumbnails are scaled to a fixed height using the first page's proportions
                    PointF pageSize = proxy.getPageSize(0);
                    int bitmapWidth = (int) pageSize.x;
                    int bitmapHeight = (int) pageSize.y;
                    
                    int boundHeight = 240;
                    // Example: a 600x800 first page gives 600*240/800 = 180 wide by 240 high.
                    int bitmapWidthCache = (int) (bitmapWidth*((float) boundHeight / bitmapHeight ));
                    int bitmapHeightCache = boundHeight;

				try{
                	Bitmap bitmapcache = proxy.drawPage(i, bitmapWidthCache, bitmapHeightCache, 0, 0, bitmapWidthCache, bitmapHeightCache);

                saveCache(bitmapcache, i);
                // The bitmap is freed after each page to keep native memory flat. A failed page is
                // logged and skipped.
                bitmapcache.recycle();
				}
				catch(Exception e){
				Log.d("MyLog", e.toString());
				}
				// Example: finishing page 3 of 12 gives 25 percent. Pages that were already cached
				// send no update.
				value=(int) (((float)(i+1)/pagecount)*100);
		        publishProgress(value+"",
		                (i+1)+"/"+pagecount);
				
				Log.d("ProgressUpd PagesDwld", "i = " + Integer.toString(i+1) + "  pagecount = " + Integer.toString(pagecount) + "  value=" + Integer.toString(value));
                }
		}
		}
		catch(Exception e){
			Log.d("MyLog", e.toString());
			// caching that failed is not reported complete: a cancelled task skips onPostExecute
			cancel(false);
			}
		return null;
	}

	
	
	@Override
	protected void onProgressUpdate(String... values) {

        if(values[0].equals("0") && values.length==2 && values[1].equals("first update")) {
        	Intent intent = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
        	
        	intent.putExtra("type", 16);
    		intent.putExtra("task_hash", hash);
    		
    		Log.d("MyLog", " Caching START for " + hash);
    		
    		mContext.sendBroadcast(intent);
        }
        else {	
		        	Intent intent = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
		        	
		        	intent.putExtra("type", 14);
		    		intent.putExtra("caching_progress",values[0]);
		    		intent.putExtra("task_hash", hash);
		    		
		    		Log.d("MyLog", " CACHING_PROCESS intent update  with " + hash + " hash // values = " + values[0]);
		    		
		    		mContext.sendBroadcast(intent);
	        }
		
	}
	
	@Override
	protected void onPostExecute(Void result) {
		Intent intent = new Intent(Dependence.INTENT_SERVICE);
		
		intent.putExtra("type", 15);
		intent.putExtra("task_hash", hash);
		
		Log.d("MyLog", " Caching COMPLETE");
		
		// An explicit intent is needed because newer Android releases reject implicit service
		// intents.
		mContext.startService(ExplicitFromImplicitIntent.createExplicitFromImplicitIntent(mContext, intent));
		
		
		super.onPostExecute(result);
	}
	
	
}
