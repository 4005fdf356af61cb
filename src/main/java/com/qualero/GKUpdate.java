/*
 * Checks a server version JSON against the installed version code and, if the server's is newer,
 * shows a dialog that cannot be dismissed by tapping outside it. Accepting downloads the file on a
 * background thread through the application's shared HttpClient into UPDATE_DIR, using the file
 * name from the server. A horizontal progress dialog tracks the download, and the saved package is
 * then opened on the UI thread. The fileName field is set by showVersionUpdate and read by
 * downFile and installUpdate, so showVersionUpdate has to run first.
 */
package com.qualero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * app版本更新
 * 
 */
public class GKUpdate {
	
	/**
	 * Computed once when the class loads, from the external storage root plus "/download".
	 */
	public static String UPDATE_DIR = Environment.getExternalStorageDirectory() + "/download";
    private Activity context;
    private String fileName;

    public GKUpdate(Activity context) {
        this.context = context;
    }

	/**
	 * A null json does nothing, and a missing key or bad value is silently swallowed with no
	 * dialog. A dialog appears only when the remote VersionCode is strictly greater: 12 against 11
	 * shows it, but 11 against 11 does not.
	 */
	public void showVersionUpdate(JSONObject json, boolean alertNoNeedUpdate) {
		if(json!=null){
	        try {
	        	int version = json.getInt("VersionCode");
	        	final String versionName = json.getString("VersionName");
	        	fileName = json.getString("FileName");
	        	String size = json.getString("size");
	        	final String url = json.getString("Url"); // 下载url
	    		int localVersion = getVersionCode();
	    		String message = "发现新版本："+versionName+"（"+size+"）可以更新，现在更新吗";
	    		if(version>localVersion){
	    			AlertDialog dialog = new AlertDialog.Builder(context)
	    			.setTitle(R.string.version_update_dlg_title)
	    			.setMessage(Html.fromHtml(message))
	    			.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(final DialogInterface dialog, int which) {
	    					// The maximum of 100 matches the percentage that downFile computes.
	    					final ProgressDialog pBar = new ProgressDialog(context, R.style.WaitDialogTheme);
	    			        pBar.setTitle(R.string.updating);
	    			        pBar.setMessage(context.getResources().getString(R.string.pls_wait));
	    			        pBar.setCancelable(false);
	    			        pBar.setMax(100);
	    			        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    			        dialog.dismiss();
	    			        downFile(url, pBar);//下载最新的版本文件
	    				}
	    			})
	    			.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    					dialog.dismiss();
	    				}
	    			}).create();
	    			// Not cancelable, so the user has to pick one of the two buttons.
	    			dialog.setCancelable(false);
	    			dialog.show();
	    		}
	        	
	        } catch (Exception e) {
	            
	        }
		}
    }
	
	/**
	 * 获得当前app版本号
	 */
	public int getVersionCode(){
		// Returns 0 if the package lookup fails, so any positive remote code then counts as newer.
		int versionCode = 0;
		try {
		    versionCode = context.getPackageManager().getPackageInfo("com.qualero", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}
	/**
	 * 获得当前app版本名
	 */
	public String getVersionName(){
		String versionName = "";
		try {
		    versionName = context.getPackageManager().getPackageInfo("com.qualero", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}


    /**
     * 下载文件
     */
    private void downFile(final String url, final ProgressDialog pBar) {
    	pBar.show();
    	new Thread(){
    		public void run(){
    			HttpGet get = new HttpGet(url);
				FileOutputStream fos = null;
				InputStream is = null;
				File file = null;
				try{
					HttpResponse response = ((ABDApplication)context.getApplication()).getHttpClient().execute(get);
					HttpEntity entity = response.getEntity();
					// The content length can be unknown (negative); in that case the loop writes
					// the file but never updates progress.
					long length = entity.getContentLength();
					is = entity.getContent();
					if(is != null){
						// Creates the download directory if it does not exist.
						File fdir = new File(GKUpdate.UPDATE_DIR);
                    	if(!fdir.exists()){
                    		fdir.mkdirs();
                    	}
                    	file = new File(GKUpdate.UPDATE_DIR, fileName);
                    	fos = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int c = 0;
						int readBytes = 0; // 已读字节数
						while((c=is.read(buf)) != -1){
							fos.write(buf, 0, c);
							readBytes += c;
                        	if(length>0){
                        		// For example, 51200 of 102400 bytes gives 50. Only multiples of 5
                        		// are pushed to the dialog.
                        		int progress = (int) (((float) readBytes / length) * 100);
                        		if(progress%5==0) // 控制进度刷新频率
                        			pBar.setProgress(progress); //更新进度
                        	}
						}
						is.close();
					}
					fos.flush();
					if(fos != null)
						fos.close();
					
					// Installation is handed to the UI thread only after the streams are closed.
					context.runOnUiThread(new Runnable() {
						public void run() {
							pBar.cancel();
							installUpdate();
						}
					});
				}catch(Exception e){
					// On any failure, closes both streams and deletes the partial file so a
					// truncated package is not left behind.
					try{ if(is!=null) is.close(); if(fos!=null) fos.close(); }catch(Exception e1){}
					if(file!=null && file.exists())
						file.delete();
					
					pBar.cancel();
				}
    		}
    	}.start();
    }
    
    private void installUpdate() {
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	// The package-archive MIME type makes the system offer the installer, and NEW_TASK lets it
    	// start from this context.
    	intent.setDataAndType(Uri.fromFile(new File(UPDATE_DIR, fileName)),
    	                      "application/vnd.android.package-archive");
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(intent);
    }
    
}
