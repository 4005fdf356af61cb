/*
 * Shows an image loaded from the server next to a text field where the user types a code. The
 * constructor inflates the layout, wires cancel, refresh, the hardware keys and a touch handler
 * that hides the soft keyboard, and then loads the first image. createImg runs the download on an
 * AsyncTask and shows the owning activity's wait dialog while it runs. The caller sets the submit
 * listener and reads the typed text with getImgCode.
 */
package com.qualero.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ValidateImgDialog extends PopDialog {
	
	/**
	 * The owning activity supplies the shared HttpClient, the wait dialog and the toast used by
	 * createImg.
	 */
	protected WaitDialogActivity context;
	private ImageView titlePic;
	private EditText codeET;
	private TextView submitB;

	public ValidateImgDialog(WaitDialogActivity context){
		this.context=context;
		
		// 获取LayoutInflater对象
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 由layout文件创建一个View对象
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.validateimgview, null);
		this.setView(view);
		
		titlePic = (ImageView) view.findViewById(R.id.titlePic);
		codeET = (EditText) view.findViewById(R.id.code);
		TextView cancelB = (TextView) view.findViewById(R.id.cancel);	
		cancelB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ValidateImgDialog.this.dismiss();
			}
		});	
		view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createImg();
			}
		});
		submitB=(TextView) view.findViewById(R.id.submit);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // Back closes the dialog; the volume keys step the music stream by one and return false so
        // the key still passes on.
        view.setOnKeyListener(new android.view.View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			    if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN){
			    	ValidateImgDialog.this.dismiss();
			    }
			    else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
			    	AudioManager mAudioManager = (AudioManager)ValidateImgDialog.this.context.getSystemService(Context.AUDIO_SERVICE);
			    	int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume-1, AudioManager.FLAG_SHOW_UI);
			        return false;
			    }
			    else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
			    	AudioManager mAudioManager = (AudioManager)ValidateImgDialog.this.context.getSystemService(Context.AUDIO_SERVICE);
			    	int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume+1, AudioManager.FLAG_SHOW_UI);
			        return false;
			    }
				return false;
			}
		});
        // The text field gets its own copy of the key handling because key events go to the
        // focused view, which is usually this field rather than the root layout.
        codeET.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				 if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN){
					 ValidateImgDialog.this.dismiss();
				 }
				 else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					 AudioManager mAudioManager = (AudioManager)ValidateImgDialog.this.context.getSystemService(Context.AUDIO_SERVICE);
					 int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					 mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume-1, AudioManager.FLAG_SHOW_UI);
					 return false;
				 }
				 else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					 AudioManager mAudioManager = (AudioManager)ValidateImgDialog.this.context.getSystemService(Context.AUDIO_SERVICE);
					 int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					 mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume+1, AudioManager.FLAG_SHOW_UI);
					 return false;
				 }
				return false;
			}	  
        });
        // A touch on the layout hides the soft keyboard; returning false lets the touch continue
        // to the views beneath it.
        view.setOnTouchListener(new View.OnTouchListener() {  
        	public boolean onTouch(View v, MotionEvent event) {
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {  
        			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);  
        			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
        		}  
        		return false;
        	}  
        	});
		// The first image is requested as soon as the dialog is built; the refresh button calls
		// the same method again.
		createImg();
	}

	/**
	 * Each call starts a new task; onPreExecute and onPostExecute run on the UI thread and
	 * doInBackground runs on a worker thread.
	 */
	public void createImg(){
		AsyncTask<Map<String,String>,Integer,byte[]> task=new AsyncTask<Map<String,String>,Integer,byte[]>(){
			 
			protected byte[] doInBackground(Map<String,String>... params) {

				HttpGet httpRequest = new HttpGet("http://203.0.113.10/app/parent/parent.app?s=validateImg");
				httpRequest.setHeader("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
				
				try{
					// Uses the application-wide client rather than a new one, so every request
					// goes through the same HttpClient instance.
					HttpClient httpClient = ((ABDApplication)context.getApplication()).getHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
						HttpEntity entity=httpResponse.getEntity();
						// A reported body length of exactly 1 is treated as no image, and the
						// toast path runs.
						if(entity.getContentLength() == 1)
							return null;
						InputStream is = entity.getContent();
						byte[] bs=null;
						ByteArrayOutputStream byteArrayOutputStream=null;
						if (is != null){
							byteArrayOutputStream = new ByteArrayOutputStream(); 
							// Copies the body in chunks of up to 1024 bytes until read returns -1,
							// collecting it into one array.
							byte[] h = new byte[1024];
							while (true){
								int ch = is.read(h);
								if (ch == -1)
									break;
								byteArrayOutputStream.write(h, 0, ch);
							}
							bs=byteArrayOutputStream.toByteArray();						
						}
						if (byteArrayOutputStream != null) {
							byteArrayOutputStream.close();
						}
						return bs;
					}
				}
				catch (Exception e) {					
				}
				// Any exception, or a status other than 200, ends here with null, which
				// onPostExecute turns into the failure toast.
				return null;
			}
			protected void onPreExecute() {
				context.showWaitDialog(1);
			}
			protected void onPostExecute(byte[] imgByte) {
				// Only a non-empty byte array is decoded; null or zero length shows the failure
				// toast and leaves the previous image in place.
				if(imgByte!=null&&imgByte.length>0){
					Bitmap bm = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);					
					titlePic.setImageBitmap(bm);
				}else{
					context.showShortToast(R.string.toast_http_fail2);
				}
				// The wait dialog with id 1 is hidden on both paths, matching the one shown in
				// onPreExecute.
				context.hideWaitDialog(1);
			}
		};
		// Runs with no parameters; doInBackground ignores its params argument.
		task.execute();
	}
	
	/**
	 * Leading and trailing spaces are removed, so " ab12 " becomes "ab12".
	 */
	public String getImgCode(){
		return codeET.getText().toString().trim();
	}
	/**
	 * The dialog does not close itself on submit; the listener decides whether to dismiss.
	 */
	public void setSubmitListener(View.OnClickListener listener){
		submitB.setOnClickListener(listener);
	}
	
	public void show(){
		super.show(context);
	}
}
