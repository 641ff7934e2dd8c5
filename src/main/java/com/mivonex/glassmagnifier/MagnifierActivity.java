/*
 * Runs a camera magnifier screen: it opens the back camera, hands it to a preview view, and wires
 * buttons for zoom, flash, color filter, rotation, freeze-frame and saving pictures into a
 * Magnifier folder on external storage. Lifecycle methods drive the shared state: onCreate and
 * onRestart open the camera, onResume reads preferences, loads saved options and applies them to
 * the camera, and onStop and onDestroy save options and release it. The m_bLocked flag keeps
 * autofocus and takePicture requests from overlapping. Run counts and choices kept in m_mag_option
 * decide when a rating dialog is shown on back press.
 */
package com.mivonex.glassmagnifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

public class MagnifierActivity extends Activity {
	private static final int RATE_DIALOG = 1;
	private static final int REQUEST_CODE_PREFERENCES = 1;
	
	/**
	 * Latest instance, set in onCreate; the static handlers and the out-of-memory toast reach the
	 * activity through it.
	 */
	static MagnifierActivity magnifierActivity_this;
	   
	CameraView m_camera_view;		  
	SeekBar m_zoom_slider;			   
	TextView m_zoom_text;			   
	/**
	 * The lock is set before autoFocus or takePicture and cleared when the camera reports back,
	 * refuses the shot or is released, so requests never overlap.
	 */
	Camera.AutoFocusCallback m_auto_focus=new Camera.AutoFocusCallback(){
		public void onAutoFocus(boolean success,Camera camera){
			m_bLocked=false;
		}
	};  
	private ZoomImageView m_freeze_view; 	
	boolean m_bLocked = false;
	static String magnifier_folder = "/Magnifier";
	public Camera m_camera = null;			   
	/**
	 * True while the live preview runs and false while a frozen frame is shown; the freeze button
	 * and back press switch on this value.
	 */
	boolean m_do_freeze = true;				   
	static final int FILTER_NONE = 0;		   
	static final int FILTER_NEGATIVE = 1;	   
	static final int FILTER_MONO = 2;		   
	
	enum FLASH_MODE{						   
		FLASH_MODE_OFF,						   
		FLASH_MODE_ON,						   
		FLASH_MODE_TORCH,					   
	}
	
	private FLASH_MODE m_flashMode = FLASH_MODE.FLASH_MODE_OFF;
	private Bitmap m_freeze_bitmap = null;				   
	boolean m_inter_ad_success = false;			
	/**
	 * Posting message 0 here defers show_option until the current event has been handled; any
	 * other message code is ignored.
	 */
	private static Handler ms_show_option_handler = new Handler() { 
		public void handleMessage(Message msg) {
	        if(msg.what == 0){
	        	magnifierActivity_this.show_option();
	        }
	    }
	};
	
	private static Handler ms_show_dialog_handler = new Handler() { //マーケットに評価を促すダイアログを表示するタイミングとするために
		public void handleMessage(Message msg) {
	        if(msg.what == 0){
	        	magnifierActivity_this.show_rate_dialog();
	        }
	    }
	};

	/**
	 * Saves the JPEG from takePicture. It first tries to rotate it by the view's rotation and
	 * recompress it, and falls back to writing the raw bytes. The preview is restarted on both
	 * paths because it stops after a picture is taken.
	 */
	Camera.PictureCallback m_picture = new Camera.PictureCallback() {

		public void onPictureTaken(final byte[] bytes, Camera camera) {
			try{
				String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				make_save_folder(path);
				String file_name = get_path_name(path, getFileNameFromCalendar());
				boolean is_save_done = save_image_file_with_rotate(new File(file_name), bytes, m_camera_view.m_view_rotate);
				
				if(!is_save_done){
					is_save_done = save_image_file(new File(file_name), bytes);
				}
				make_picture_result_toast(file_name,is_save_done);
				if(is_save_done){
					scan_media_file(file_name, MagnifierActivity.this);
				}
				m_camera.startPreview();
			} catch (Exception e) {
				m_camera.startPreview();
			}
			// Cleared here, in the autofocus callback, when takePicture throws and on release, so a
			// new shot or focus can start only after the previous camera call has ended.
			m_bLocked = false;
		}
  	};

  	PreferenceOption m_preference_option = new PreferenceOption();
  	PowerManager.WakeLock m_wl = null;
  	
	/**
	 * Views are looked up before the camera view gets this activity and the camera, and listeners
	 * are attached last, because those steps use these fields.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        magnifierActivity_this = this;
        setContentView(R.layout.main);
        
        m_freeze_view = findViewById(R.id.freeze_view); 
        m_camera_view = findViewById(R.id.camera_view);
        m_rotate_button_2 = findViewById(R.id.rotate_2);
        m_picture_button_2 = findViewById(R.id.shot_2);
        m_flash_button_2 = findViewById(R.id.flash_2);
        m_freeze_button_2 = findViewById(R.id.freeze_2);
        m_filter_button_2 = findViewById(R.id.filter_2);
        m_option_button_2 = findViewById(R.id.option_2);
        m_zoom_slider = findViewById(R.id.zoom_slider);
        m_zoom_text = findViewById(R.id.zoom_text); 
        m_camera_view.set_main_activity(this);
		open_camera();
	    SetButtonHandler();
    }
	
	 /**
	  * Does nothing while a camera is held. If Camera.open throws because another app holds the
	  * camera, m_camera stays null and the view is given null; every button handler then skips its
	  * action.
	  */
	 public void open_camera() { 
		if (m_camera == null) {
			try {
				m_camera = Camera.open();
			} catch (RuntimeException e) {
				Toast.makeText(MagnifierActivity.magnifierActivity_this,getString(R.string.camera_already_used),Toast.LENGTH_LONG).show();
			}
			m_camera_view.setCamera(m_camera);
		} 
	}
	 
    /**
     * Preferences are read before the options are applied, because ProcessOnResume uses the
     * rotate-button setting and LockScreenPower uses the keep-screen-on setting.
     */
    public void onResume() { 
		super.onResume();
		read_preference();
		load_option();
		ProcessOnResume(m_camera);
		LockScreenPower();
	}

	@Override
	public void onPause() {
		ReleaseScreenPower();
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		open_camera();
	}

	@Override
	public void onStop() { 
		// Options are saved on every stop; the run count is increased only on destroy. The camera
		// is released so other apps can open it, and onRestart opens it again.
		save_option();
		release_camera();
		super.onStop();
	}
    
	@Override
	public void onDestroy() {
		// Increments the run count once per destroy and writes it, together with any
		// do-not-show-again choice made in the rating dialog.
		inc_run_count_and_save_option();
		release_camera();
		// The shutter sound is released here and not in onStop, because a restarted activity still
		// plays it.
		m_shutter_sound.release();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// While frozen, back returns to the live preview. Otherwise it either shows the rating
		// dialog, which finishes the activity from each of its buttons, or finishes at once.
		if(!m_do_freeze)
			on_freeze_button_click();
		else if(show_rate_condition())
			OnRequestShowRateDialog();
		else{
			release_camera();
			finish();
		}
	}	
	
	/**
	 * The view and the preview callback are detached before release so neither touches a released
	 * camera. m_camera is set to null so a repeated call does nothing. A pending shot or focus never
	 * reports back from a released camera, so the lock is cleared too.
	 */
	public void release_camera() {
		if (m_camera != null) {
			m_camera_view.setCamera(null);
			m_camera.setPreviewCallback(null);
			m_camera.release();
			m_camera = null;
			m_bLocked = false;
		}
	}

	public void show_rate_dialog() {
		showDialog(RATE_DIALOG);
	}
	
	public void OnRequestShowRateDialog() {
		ms_show_dialog_handler.sendEmptyMessage(0);
	}
	
	/**
	 * A do-not-show-again choice suppresses the dialog. Otherwise it shows on run counts 1, 4 and
	 * 9, and above 10 whenever run_count+1 is a multiple of 5. For example, 14 gives 15 % 5 == 0,
	 * so it shows; 10 and 11 do not.
	 */
	public boolean show_rate_condition() {
		if(m_mag_option.m_do_not_show_again == 1) return false;
		boolean ret = false;
		int run_count = m_mag_option.m_run_count;
		if(run_count == 1 || run_count == 4 || run_count == 9) ret = true;
		if(run_count > 10) {
			if(((run_count + 1) % 5) == 0) ret = true;
		}
		return ret;
	}
	
	MagOption m_mag_option = new MagOption();
	
	private void inc_run_count_and_save_option() {
		m_mag_option.m_run_count++;
		save_option();
	}
	
	private void save_option() {
		// Rotation and zoom are copied from the camera view into the option object first, so the
		// file holds the view's current state.
		m_mag_option.m_view_rotate = m_camera_view.get_view_rotate();
  		m_mag_option.m_view_zoom = m_camera_view.get_view_zoom();
		save_data();
	}
	
	private void load_option() {
		// If the file is missing or unreadable, the exception is swallowed and m_mag_option keeps
		// its current values before they are pushed to the view.
		load_data();
		m_camera_view.set_view_rotate(m_mag_option.m_view_rotate);
		m_camera_view.set_view_zoom_only_value(m_mag_option.m_view_zoom);
	}
	
	private void save_data() {
		try {
			DataOutputStream out_stream = new DataOutputStream(openFileOutput("save_file.bin",Context.MODE_PRIVATE));
			m_mag_option.save(out_stream);
		} catch (Exception e) {
		}
	}

	/**
	 * An empty file is skipped, so a zero-length save leaves the defaults in place.
	 */
	private void load_data() {
		try {
			FileInputStream in_stream = openFileInput("save_file.bin");
			if(in_stream.available() == 0){ 
			}
			else {
				DataInputStream in_data_stream = new DataInputStream(in_stream);
				m_mag_option.load(in_data_stream);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Acquires a bright-screen wake lock only when the preference asks for it and none is held
	 * yet, so repeated resumes never stack locks. onPause drops it through ReleaseScreenPower.
	 */
	public void LockScreenPower() {
		if(m_preference_option.m_keep_screen_on){
	       	if(m_wl == null){
	    		PowerManager power_manager = (PowerManager)getSystemService(Context.POWER_SERVICE);
	    		if(power_manager != null) 
	    		{
	    			m_wl = power_manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Mag");
	    			if(m_wl != null) m_wl.acquire(); 
	    		}
	    	 }
		}
	}
	
	public void ReleaseScreenPower() {
		// Setting m_wl to null after release lets the next LockScreenPower acquire a fresh lock.
		if(m_wl != null) {
			m_wl.release();
			m_wl = null;
		}
	}
	
	/**
	 * Defaults match the fallback values passed to getBoolean in read_preference.
	 */
	class PreferenceOption {
		boolean m_keep_screen_on = false;
		boolean m_show_rotate_button = true;
	}
	
	private void read_preference() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		m_preference_option.m_keep_screen_on = pref.getBoolean("option_keep_screen_on", false);
		m_preference_option.m_show_rotate_button = pref.getBoolean("option_show_rotate_button", true);
	}
	
	public void OnInterAdLoadSuccess() {
		m_inter_ad_success = true;
	}
	
	public void OnInterAdLoadFail() {
		m_inter_ad_success = false;
	}

	public boolean get_inter_ad_success() {
		return m_inter_ad_success;
	}

	public void ParseCameraInfo() {
    }
	
	public void ShowInterstitialAd() {
	}
	
	/**
	 * Opens the rating page through the market: URI scheme; when no app handles it, the exception
	 * is swallowed and nothing happens.
	 */
	public void open_google_market() {
		try {
	            Intent showMarketIntent = new Intent(Intent.ACTION_VIEW);
	            showMarketIntent.setData(Uri.parse("market://details?id=app.melon.magnifier"));
	             startActivity(showMarketIntent);
	    }
		catch (Exception e) {
		}
	}
	
	public static void scan_media_file(String path,Context application_Context) {
		// Broadcasts a media scan for the saved file so the device's gallery lists it.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.parse("file://"+path));
		application_Context.sendBroadcast(intent); 
	}
	
	/**
	 * For example, sub_path "/x" and name "picture_a" give "/x/Magnifier/picture_a.jpg".
	 */
	public static String get_path_name(String sub_path,String file_name_with_ext) {			  
		return sub_path+magnifier_folder+"/" + file_name_with_ext + ".jpg";
	}
	
	public static void make_save_folder(String path) { 		  
		File dir = new File(path+magnifier_folder);
		// The mkdir result is not checked; an existing folder is fine, and a failed create shows
		// up later as a failed save.
		dir.mkdir();
	}
	
	/**
	 * Returns false when decoding or rotating gives no bitmap or when writing throws, so the
	 * caller falls back to saving the unrotated bytes.
	 */
	public boolean save_image_file_with_rotate(File file, byte[] bytes, float orientation) {
		try {
			final Bitmap bitmap = convertImageToRotatedBitmap(bytes, orientation);
			if(bitmap == null) return false;
    		try (FileOutputStream outputstream = new FileOutputStream(file)) {
    			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputstream);
    			outputstream.flush();
    		}
    	}
    	catch(Exception e) {
    		return false;
    	}
		return true;
	}
	
	public boolean save_image_file(File file, byte[] bytes) {
		try (FileOutputStream  outstream = new FileOutputStream (file)) {
			outstream.write(bytes);
			outstream.flush();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Builds a name from the local time parts plus the current millisecond, so two shots in the
	 * same second usually get different names. MONTH is zero-based in Calendar, hence the +1; the
	 * fields are not zero-padded.
	 */
	static String getFileNameFromCalendar() {			  
		Calendar calendar = Calendar.getInstance();
		return String.format("picture_%d_%d_%d_%d_%d_%d_%d", 
				calendar.get(Calendar.YEAR),
				(calendar.get(Calendar.MONTH) + 1),
				calendar.get(Calendar.DATE),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND),
				(int)(System.currentTimeMillis()%1000));
	}
	
		static Bitmap convertImageToRotatedBitmap_old(byte[] bytes, float orientation) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		Matrix matrix = new Matrix();
		matrix.postRotate(orientation);
		bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return bitmap;
	}
	
	/**
	 * Returns null instead of throwing. Out of memory shows a toast, and any other failure, such
	 * as a decode that gives null and then fails on getWidth, is swallowed.
	 */
	static Bitmap convertImageToRotatedBitmap(byte[] bytes, float orientation) {
		Bitmap return_bitmap = null;
		try { 
		        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		        Matrix matrix = new Matrix();
		        matrix.postRotate(orientation);
		        return_bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		catch(OutOfMemoryError e) {
		   Toast.makeText(MagnifierActivity.magnifierActivity_this, MagnifierActivity.magnifierActivity_this.getString(R.string.out_of_memory),Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) { 
		}
		return return_bitmap;
	}
	
	/**
	 * Compresses the frozen bitmap at full JPEG quality; callers must make sure m_freeze_bitmap is
	 * non-null, as TakeAPicture does.
	 */
	public void write_freeze_bitmap_to_file() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
	    make_save_folder(path);
		String file_name = get_path_name(path, getFileNameFromCalendar());
		boolean is_save_done = true;
		try (FileOutputStream outputstream = new FileOutputStream(new File(file_name))) {
			m_freeze_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputstream);
			outputstream.flush();
		} catch (Exception e) {
			is_save_done = false;
		}
	
		make_picture_result_toast(file_name,is_save_done);
		if(is_save_done){
			scan_media_file(file_name, this);
		}
	}
	
	/**
	 * The success toast appends the full path to the saved-picture text; the failure toast shows
	 * the text alone.
	 */
	public void make_picture_result_toast(String file_name,boolean is_save_done) {
		String disp_text;
		if(is_save_done){
			disp_text = getString(R.string.picture_saved);
			disp_text += file_name;
			Toast.makeText(this, disp_text, Toast.LENGTH_SHORT).show();
		}
		else{
			disp_text = getString(R.string.picture_failed);
			Toast.makeText(this, disp_text, Toast.LENGTH_SHORT).show();
		}
	}
	
	MediaActionSound m_shutter_sound = new MediaActionSound();

	public void play_shutter_sound() {
	  	m_shutter_sound.play(MediaActionSound.SHUTTER_CLICK);
	}
	
	ImageButton m_rotate_button_2;
	ImageButton m_picture_button_2;
	private ImageButton m_flash_button_2;
	private ImageButton m_freeze_button_2;
	private ImageButton m_filter_button_2;
	ImageButton m_option_button_2;

	public void rotate_preview(){
		m_camera_view.rotate_view();
	}
	
	public void TakeAPicture() { 
		
		// While a frozen frame exists, the shot saves that frame and plays the shutter sound
		// itself, without using the camera or the lock.
		if((m_freeze_bitmap != null)) {
			write_freeze_bitmap_to_file();
			play_shutter_sound();
		}
		else if(!m_bLocked){
			// The lock is taken before takePicture and cleared in m_picture; if takePicture
			// throws, no callback comes, so the lock is cleared here.
			if(m_camera != null){
				m_bLocked = true;
				try {
					m_camera.takePicture(null, null, null, m_picture);
				} catch (Exception e) {
					m_bLocked = false;
					m_camera.startPreview();
				}
			}
		}
	}

	boolean m_support_flash_on_mode = false; // flash on
	boolean m_support_flash_torch_mode = false; // flash torch

	/**
	 * The lock is taken before autoFocus and cleared by m_auto_focus whatever the result, so a
	 * focus request is ignored while a shot or focus is still pending.
	 */
	public void StartFocus(){
		if(!m_bLocked){  
			if(m_camera!=null){
				m_bLocked=true;
				m_camera.autoFocus(m_auto_focus);
			}
		}
	}
	
	/**
	 * The flag names the next action: true means a press freezes, false means a press returns to
	 * live preview.
	 */
	public void on_freeze_button_click() {
		
		if(m_do_freeze == false) {
			undo_freeze();
		}
		else
			do_freeze();
	}
	
	public void do_freeze() {
		m_do_freeze = false;
		// Only the preview view captures the frame; set_bitmap_to_freeze_view shows the bitmap it
		// is given, or undoes the freeze when that bitmap is null.
		m_camera_view.capture_view();
		hide_buttons_for_freeze();
	}
	
	public void undo_freeze() {
		m_do_freeze = true;
		// The preview is restarted and the view callback registered again so live frames flow back
		// to the camera view.
		m_camera.startPreview();
		m_camera_view.register_view_callback();
		hide_freeze_view();
		show_buttons_for_freeze();
	}
	
	public void hide_freeze_view() {
		// Clearing the bitmap also sends TakeAPicture back to real camera shots.
		m_freeze_bitmap = null;
		m_freeze_view.setVisibility(View.GONE);
	}
	
	public void set_bitmap_to_freeze_view(Bitmap bitmap) {
		if(bitmap != null) {
			m_freeze_bitmap = bitmap;
			m_freeze_view.setImageBitmap(m_freeze_bitmap);
			m_freeze_view.setVisibility(View.VISIBLE);
		}
		else {
			undo_freeze();
			String disp_text = getString(R.string.freeze_failed);
			Toast.makeText(this, disp_text, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void show_buttons_for_freeze(){
		m_zoom_slider.setVisibility(View.VISIBLE);
		// The rotate button follows the preference and the flash button is shown only with torch
		// support, so each matches the state ProcessOnResume set.
		if(this.m_preference_option.m_show_rotate_button) m_rotate_button_2.setVisibility(View.VISIBLE);
		m_filter_button_2.setVisibility(View.VISIBLE);
		m_option_button_2.setVisibility(View.VISIBLE);
		if(m_support_flash_torch_mode) m_flash_button_2.setVisibility(View.VISIBLE);
	}
	
	 public void hide_buttons_for_freeze() {
		// The slider and option button become INVISIBLE and keep their layout space, while the
		// others become GONE and collapse.
		m_zoom_slider.setVisibility(View.INVISIBLE);
		if(this.m_preference_option.m_show_rotate_button) m_rotate_button_2.setVisibility(View.GONE);
		m_filter_button_2.setVisibility(View.GONE);
		m_option_button_2.setVisibility(View.INVISIBLE);
		if(m_support_flash_torch_mode) m_flash_button_2.setVisibility(View.GONE);
	}
	
	int m_view_filter_mode = FILTER_NONE;	
	
	/**
	 * Cycles the color effect none → negative → mono → none, then records the new mode in
	 * m_mag_option so set_view_filter_as_saved can restore it. For example, from FILTER_MONO one
	 * press sets EFFECT_NONE and saves FILTER_NONE.
	 */
	public void OnChangeViewFilter() {  
		Camera.Parameters camPara = m_camera.getParameters();
		if(m_view_filter_mode == FILTER_NONE) {
			camPara.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
			m_view_filter_mode = FILTER_NEGATIVE;
		}
		else if(m_view_filter_mode == FILTER_NEGATIVE) {
			camPara.setColorEffect(Camera.Parameters.EFFECT_MONO);
			m_view_filter_mode = FILTER_MONO;
		}
		else if(m_view_filter_mode == FILTER_MONO) {
			camPara.setColorEffect(Camera.Parameters.EFFECT_NONE);
			m_view_filter_mode = FILTER_NONE;
		}
		m_camera.setParameters(camPara);
		if(m_view_filter_mode == FILTER_NONE){
			m_mag_option.m_view_filter_mode = FILTER_NONE;
		}
		else if(m_view_filter_mode == FILTER_NEGATIVE){
			m_mag_option.m_view_filter_mode = FILTER_NEGATIVE;
		}
		else if(m_view_filter_mode == FILTER_MONO){
			m_mag_option.m_view_filter_mode = FILTER_MONO;
		}
	}
		
	/**
	 * A saved FILTER_NONE changes nothing, leaving the camera's current effect in place; failures
	 * to set an effect are ignored.
	 */
	public void set_view_filter_as_saved() {
		int mode = m_mag_option.m_view_filter_mode;
		if(mode == FILTER_NEGATIVE) {
			try {
				Camera.Parameters camPara = m_camera.getParameters();
				camPara.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
				m_view_filter_mode = FILTER_NEGATIVE;
	  	        m_camera.setParameters(camPara);
			}
			catch (Exception e) {
			}
		}
		else if(mode == FILTER_MONO) {
			try {
	  	          Camera.Parameters camPara = m_camera.getParameters();
	          camPara.setColorEffect(Camera.Parameters.EFFECT_MONO);
	          m_view_filter_mode = FILTER_MONO;
	          m_camera.setParameters(camPara);
			}
			catch (Exception e) {
			}
		}
	}
	
	/**
	 * Ignored while a shot or focus holds the lock. With torch support, OFF and ON both go to
	 * TORCH and TORCH goes to OFF; without it, OFF and ON alternate.
	 */
	public void FlashOnOff() { 
		if(!m_bLocked){
			if(m_camera != null){
				
				switch(m_flashMode){
				case FLASH_MODE_OFF:
					if(m_support_flash_torch_mode) GotoFlashModeTorch();
					else GotoFlashModeOn();
					break;
				case FLASH_MODE_ON:
					if(m_support_flash_torch_mode) GotoFlashModeTorch();
					else GotoFlashModeOff();
					break;
				case FLASH_MODE_TORCH:
					GotoFlashModeOff();
					break;
				}
				
			}
		}
	}

	/**
	 * The mode is recorded even when FLASH_MODE_ON is unsupported. Unlike torch it is not saved in
	 * m_mag_option, so it is not restored on resume.
	 */
	public void GotoFlashModeOn(){ 
		m_flashMode = FLASH_MODE.FLASH_MODE_ON;
		try {
			if(m_support_flash_on_mode){
		          Camera.Parameters camPara = m_camera.getParameters();
				camPara.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				m_camera.setParameters(camPara);
			}
	    }
	    catch (Exception e) {
	    }
	}
	
	public void GotoFlashModeTorch(){ 
		m_flashMode = FLASH_MODE.FLASH_MODE_TORCH;
		// Saving 1 here makes turn_on_flash_as_saved bring the torch back on the next resume.
		m_mag_option.m_turn_on_flash = 1;
		try {
			if(m_support_flash_torch_mode){
		          Camera.Parameters camPara = m_camera.getParameters();
				camPara.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				m_camera.setParameters(camPara);
				m_flash_button_2.setImageResource(R.drawable.flash_button_2);
	    	  }
	    }
	    catch (Exception e) {
	    }
	}

	
	public void GotoFlashModeOff(){ 
		m_flashMode =  FLASH_MODE.FLASH_MODE_OFF;
		m_mag_option.m_turn_on_flash = 0;
		try {
	         Camera.Parameters camPara=m_camera.getParameters();
	         camPara.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			 m_camera.setParameters(camPara);
			 m_flash_button_2.setImageResource(R.drawable.flash_button);
		}
	    catch (Exception e) {
	    }
	}

	/**
	 * Sizes the zoom slider to the camera's zoom range, or to 0 when zoom is unsupported. It also
	 * records which flash modes exist and hides the flash button without torch support. The
	 * support flags are only ever set to true here. Saved flash, filter and rotate-button state
	 * are applied afterwards even if reading parameters threw.
	 */
	public void ProcessOnResume(Camera camera) {
        if(camera!=null){
			try {
		 		Camera.Parameters cameraPara = m_camera.getParameters();
		 		if(cameraPara.isZoomSupported()){
		 			m_zoom_slider.setMax(cameraPara.getMaxZoom());
		 		}
		 		else{
		 			m_zoom_slider.setMax(0);
		 		}
		 		List<String> supportedFlashModes = cameraPara.getSupportedFlashModes();
		 		if(supportedFlashModes == null){
		 			hide_flash_button();
		 		}
		 		else{
		 			for(String strFlash : supportedFlashModes){
		 				if(strFlash.equals(Camera.Parameters.FLASH_MODE_TORCH)) m_support_flash_torch_mode = true;
		 				if(strFlash.equals(Camera.Parameters.FLASH_MODE_ON)) m_support_flash_on_mode = true;
		 			}
		 			if(!m_support_flash_torch_mode) hide_flash_button();
		 		}  
			}
			catch (Exception e) {
			}
	  		turn_on_flash_as_saved();
  			set_view_filter_as_saved();
  			hide_rotate_button_as_saved();
        }
	}
	
	public void hide_rotate_button_as_saved(){
  			if(m_preference_option.m_show_rotate_button)m_rotate_button_2.setVisibility(View.VISIBLE);
  			else m_rotate_button_2.setVisibility(View.GONE);
	}
	
	public void turn_on_flash_as_saved() {
		{
			if(m_mag_option.m_turn_on_flash > 0){
				GotoFlashModeTorch();
			}
		}
	}
	
	public void hide_flash_button() {
		m_flash_button_2.setVisibility(View.GONE);
	}
	
	/**
	 * Each handler first checks m_camera, because the camera may have failed to open or may have
	 * been released in onStop.
	 */
	public void SetButtonHandler() {
		m_rotate_button_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
			if(m_camera != null){
				  rotate_preview();
			}
		  }
		});
		
		m_picture_button_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(m_camera != null){
					TakeAPicture();
				}
			}
		});	
		m_flash_button_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(m_camera != null){
					FlashOnOff();
				}
			}	
		});

		m_freeze_button_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(m_camera != null){
					on_freeze_button_click();
				}
			}	
		});

		m_filter_button_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(m_camera != null){
					OnChangeViewFilter();
				}
			}
		});
		
		m_option_button_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(m_camera != null){
					OnShowOption();
				}
			}
		});
	     	
		m_zoom_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		 { 
				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser)
				{
					// Changes made in code, such as set_zoom_slider, are skipped so they do not
					// resend the zoom to the camera or overwrite the saved zoom.
					if(fromUser == false) return;
					if(m_camera != null){
						try {
							Camera.Parameters params = m_camera.getParameters();
							// Zoom failures are ignored, but the text, saved option and view are
							// still updated to the slider value.
							params.setZoom(progress);
							m_camera.setParameters(params);
						}catch (Exception e) {
						}
						set_zoom_text(progress);
						m_mag_option.m_view_zoom = progress;
						m_camera_view.set_view_zoom_only_value(progress);
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
		 });
	}
	
	public void set_zoom_slider(int value) {
		if(m_zoom_slider != null) m_zoom_slider.setProgress(value);
		if(m_zoom_text != null) set_zoom_text(value);
	}
	
	public void set_zoom_text(int value) {
		// The slider value is offset by 10 before formatting, so progress 0 is formatted from 10.
		m_zoom_text.setText(string_util.int_to_string_with_point(value+10)+"x");
	}
	
	public void SetFullScreen_old() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	/**
	 * requestWindowFeature only works before setContentView, so this must be called before the
	 * layout is set in onCreate.
	 */
	public void SetFullScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    }
	
	public void OnShowOption() {
		ms_show_option_handler.sendEmptyMessage(0);
	}
	
	/**
	 * Starts the preference screen; the settings it changes are read back in read_preference on
	 * the next onResume.
	 */
	public void show_option() {
        Intent intent = new Intent().setClass(this, PreferenceActivi.class);
        startActivityForResult(intent, REQUEST_CODE_PREFERENCES);
	}
    
    public boolean onTouchEvent(MotionEvent event) {
		
		return super.onTouchEvent(event);
	}
    
	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case RATE_DIALOG:
			// Every button and cancel ends the activity, since the dialog replaces the back-press
			// exit. The positive and negative buttons set do_not_show_again, which onDestroy
			// saves; "later" leaves it unset so show_rate_condition can ask again.
			return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.dialog_title)
					.setMessage(
							R.string.dialog_message)
					.setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									m_mag_option.m_do_not_show_again = 1;
									open_google_market();
									finish();
								}
							})
					.setNeutralButton(R.string.dialog_later,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})
					.setNegativeButton(R.string.dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									m_mag_option.m_do_not_show_again = 1;
									finish();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).create();
		}
		return null;
	}
}
