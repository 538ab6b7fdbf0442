/*
 * Finds Wi-Fi cameras on the network, plays up to four of their streams at once through native
 * decoders into GL views, and controls the cameras with short text commands. Camera announcements
 * arrive either as intents handled by infoReceiver or as native calls to broadcast_msg_handler_cb,
 * and both fill the shared devinfo table. Tapping a camera button starts native decoding into the
 * current view slot, mRenderManager.curIdx. Native code then calls back setVoutSize,
 * GL10displayCallback, the audio methods and usr_ack_handler_cb. Commands go out through sendUDC
 * on the current slot's stream, and the reply is read by polling static ack fields that the
 * callback sets. A one-second timer scheduled in onResume drives status text, recording clocks,
 * link-loss checks and the online countdown, while names and passwords live in a SQLite table
 * keyed by MAC.
 */
package com.cyveren.Icam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnTouchListener so the four quad views and the single view all send their gestures to
 * onTouch, which pans, zooms, or changes volume and brightness depending on where a drag starts.
 */
public class OV780wifi extends Activity implements View.OnTouchListener {
	/**
	 * Builds the whole screen and its state in a fixed order: window flags, preferences, database,
	 * device table, GL views, buttons, then listeners. It starts the OVBroadcast service and
	 * registers the camera receiver. The status timer task is only created here; onResume
	 * schedules it. Because LayoutMode starts at 0, the closing doSwitch switches to the single
	 * view and leaves LayoutMode at 1.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("ov780wifi", "Decoder onCreate");
		super.onCreate(savedInstanceState);

		// Stored so that static code such as RestartAP, and callers of getActivityContext, can
		// reach this instance.
		sInstance = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.main);

		settingsActivity = getPreferences(MODE_PRIVATE);
		// The saved frame-rate index defaults to 4, which in frmrate_array {3,5,10,15,20,25,30}
		// selects 20 fps. FrmrateUpdate writes the index back whenever it is pushed to a decoder.
		frmrate_index_Local = settingsActivity.getInt("frmrateIndex", 4);
		editor = settingsActivity.edit();

		res_index = 0;
		frmrate_index = frmrate_index_Local;
		// Index 6 in bitrate_array selects 2048.
		bitrate_index = 6;
		// A non-null placeholder until usr_ack_handler_cb stores the first camera reply.
		m_usrdata = new String("                                                    ");

		// The database must be open before CreateTable runs and before any Search or Insert call
		// uses mSQLiteDatabase.
		mSQLiteDatabase = this.openOrCreateDatabase(DbFile, MODE_PRIVATE, null);
		CreateTable();

		touchView1 = new TouchView(this);

		relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
		relativeLayout1.addView(touchView1);

		progressDialog = new ProgressDialog(this);

		// If client Wi-Fi is off, the hotspot is switched on. EnableAp reads settingsActivity, so
		// the preferences loaded above must already be set at this point.
		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		IsWifiEnabled = wifiMgr.isWifiEnabled();
		if (!IsWifiEnabled) {
			EnableAp(this, true);
		}

		// The flag arrays cover the four stream slots 0..3. GL view 4 has no stream of its own; it
		// only mirrors the current slot.
		mRenderManager = new RenderManager();
		for (int i = 0; i < 4; i++) {
			mRenderManager.IsRecording[i] = false;
			mRenderManager.native_working[i] = false;
		}

		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		startVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		ContentResolver resolver = getContentResolver();
		startAutoBright = isAutoBrightness(resolver);
		// 0.003921569 is 1/255. It converts the system brightness range 0..255 into the 0..1 scale
		// of LayoutParams.screenBrightness, so 128 becomes about 0.502. The value is restored on
		// exit and pause when auto brightness was off.
		startBrightness = getScreenBrightness(this) * 0.003921569F;
		tempBrightness = startBrightness;

		Intent myintent = new Intent(this, OVBroadcast.class);
		myintent.putExtra("alertmode", "0");// 0:Non Alert mode
		myintent.putExtra("Run_Alertmode", "false");
		startService(myintent);
		System.out.println("startService, OVBroadcast");

		devinfo = new DevInfo[9];
		// Only the first eight entries get a TouchView button and label. Each button gets its own
		// ViewClickEvent, which finds its entry again by comparing the clicked view with
		// devinfo[i].button.
		for (int i = 0; i < 8; i++) {
			devinfo[i] = new DevInfo();
			devinfo[i].online = 0;
			devinfo[i].button = touchView1.button[i];
			devinfo[i].textview = touchView1.textview[i];
			devinfo[i].button.setOnClickListener(new ViewClickEvent());
		}
		devinfo[8] = new DevInfo(); // stays empty: checkonline shifts it into the last slot it frees

		// Camera information arrives as intents with this action and is handled by infoReceiver.
		// The same receiver and filter are registered again in onResume.
		receiver = new infoReceiver();
		filter = new IntentFilter();
		filter.addAction("com.cyveren.Icam.devbd");
		registerReceiver(receiver, filter);

		mGLView[0] = (GLSurfaceView) findViewById(R.id.surface_view);
		mGLView[1] = (GLSurfaceView) findViewById(R.id.surface_view1);
		mGLView[2] = (GLSurfaceView) findViewById(R.id.surface_view2);
		mGLView[3] = (GLSurfaceView) findViewById(R.id.surface_view3);
		mGLView[4] = (GLSurfaceView) findViewById(R.id.single_view);

		// Each of the five views gets its own Vout renderer and shares this activity's onTouch.
		// RENDERMODE_WHEN_DIRTY means a frame is drawn only when requestRender is called, which
		// GL10displayCallback does for every frame.
		for (int i = 0; i < 5; i++) {
			mGLView[i].setOnTouchListener(this);
			mVout[i] = new Vout(this);
			mGLView[i].setRenderer(mVout[i]);
			mGLView[i].setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
		mGLView[4].setVisibility(View.INVISIBLE);

		mAout = new Aout();

		ResDecButton = (Button) this.findViewById(R.id.buttonResDec);
		ResIncButton = (Button) this.findViewById(R.id.buttonResInc);
		FrmrateDecButton = (Button) this.findViewById(R.id.buttonFrmrateDec);
		FrmrateIncButton = (Button) this.findViewById(R.id.buttonFrmrateInc);
		BitrateDecButton = (Button) this.findViewById(R.id.buttonBitrateDec);
		BitrateIncButton = (Button) this.findViewById(R.id.buttonBitrateInc);
		ZoomDecButton = (Button) this.findViewById(R.id.buttonZoomDec);
		ZoomIncButton = (Button) this.findViewById(R.id.buttonZoomInc);
		FlipmirrorDecButton = (Button) this.findViewById(R.id.buttonFlipmirrorDec);
		FlipmirrorIncButton = (Button) this.findViewById(R.id.buttonFlipmirrorInc);
		buttonMode = (Button) this.findViewById(R.id.buttonMode);
		buttonOption = (Button) this.findViewById(R.id.buttonOption);
		ssButton = (Button) this.findViewById(R.id.buttonSnapshot);
		recButton = (Button) this.findViewById(R.id.buttonRecord);
		buttonPhoto = (Button) this.findViewById(R.id.buttonPhoto);
		exitButton = (Button) this.findViewById(R.id.buttonExit);
		reclogoButton[0] = (Button) this.findViewById(R.id.buttonrecLogo);
		reclogoButton[1] = (Button) this.findViewById(R.id.buttonrecLogo1);
		reclogoButton[2] = (Button) this.findViewById(R.id.buttonrecLogo2);
		reclogoButton[3] = (Button) this.findViewById(R.id.buttonrecLogo3);
		rectime[0] = (TextView) this.findViewById(R.id.rectime);
		rectime[1] = (TextView) this.findViewById(R.id.rectime1);
		rectime[2] = (TextView) this.findViewById(R.id.rectime2);
		rectime[3] = (TextView) this.findViewById(R.id.rectime3);
		text_info[0] = (TextView) this.findViewById(R.id.textViewInfo);
		text_info[1] = (TextView) this.findViewById(R.id.textViewInfo1);
		text_info[2] = (TextView) this.findViewById(R.id.textViewInfo2);
		text_info[3] = (TextView) this.findViewById(R.id.textViewInfo3);
		ShowStatisticButton = (Button) this.findViewById(R.id.buttonShowStatistic);
		
		buttonModeLis = new buttonModeListener();
		PhotoLis = new PhotoListener(); 
		buttonShareLis = new buttonShareListener();
		buttonOptionLis = new buttonOptionListener();
		updateLis = new updateListener();
		surfLis = new surfaceListener();
		dispmodeLis = new ChangeDispMode();
		logoLis = new LogoListener();
		ResDecLis = new ResDecListener();
		ResIncLis = new ResIncListener();
		FrmrateDecLis = new FrmrateDecListener();
		FrmrateIncLis = new FrmrateIncListener();
		BitrateDecLis = new BitrateDecListener();
		BitrateIncLis = new BitrateIncListener();
		ZoomDecLis = new ZoomDecListener();
		ZoomIncLis = new ZoomIncListener();
		FlipmirrorDecLis = new FlipmirrorDecListener();
		FlipmirrorIncLis = new FlipmirrorIncListener();
		recordLis = new RecListener();
		PhotoLis = new PhotoListener();
		
		// Must run after the button lookups and listener objects above; otherwise
		// setOnClickListener would be called on null fields or would attach null listeners.
		main_button_set();
		
		text_res = (TextView) this.findViewById(R.id.textViewRes);
		text_frmrate = (TextView) this.findViewById(R.id.textViewFrmrate);
		text_bitrate = (TextView) this.findViewById(R.id.textViewBitrate);
		text_zoom = (TextView) this.findViewById(R.id.textViewZoom);
		text_flipmirror = (TextView) this.findViewById(R.id.textViewFlipmirror);
			
		// ShowEnSettings and ShowOptions are toggles. With both flags false here, these calls hide
		// the setting controls and the option buttons and flip both flags to true. ShowEnSettings
		// also writes the text views, so it must come after they are looked up.
		ShowEnSettings();

		for (int i = 0; i < 4; i++) {
			ShowRecLogo(i);
		}
 
		ShowOptions();

		// Toggles the statistics labels. In the single view only label 0 is used, so only that one
		// changes; labels 1..3 change only in the four-view layout.
		ShowStatisticButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (IsShowStatistic) {
					text_info[0].setVisibility(View.INVISIBLE);
					if (mRenderManager.LayoutMode == 0) {
						for (int i = 1; i < 4; i++) {
							text_info[i].setVisibility(View.INVISIBLE);
						}
					}
					IsShowStatistic = false;
				} else {
					text_info[0].setVisibility(View.VISIBLE);
					if (mRenderManager.LayoutMode == 0) {
						for (int i = 1; i < 4; i++) {
							text_info[i].setVisibility(View.VISIBLE);
						}
					}
					IsShowStatistic = true;
				}
			}
		});

		// Created on the main thread, so the messages the Timer thread sends are handled here on
		// the UI thread. Each tick updates every slot's status text and recording clock and checks
		// for lost links. It then runs the online countdown, name refresh and battery log.
		// Everything except status and clock pauses while bStopCheckOnLine is set during an SSID
		// change.
		Handler upstatus_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					for (int i = 0; i < 4; i++) {
						updateStatus(i);
						updateRectime(i);

						if (bStopCheckOnLine == false) {
							CheckLinkLost(i);
						}

					}

					if (bStopCheckOnLine == false) {
						checkonline();
						UpdateCamName();
						CheckLowBattery();
					}

					if (timeout > 0)
						timeout--;

					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		// The task only posts message 1 to the handler above, keeping UI work off the Timer
		// thread. onResume schedules it once a second after a one-second delay, and exit and
		// onPause cancel the timer.
		upstatus_timer = new Timer();
		upstatus_timertask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				upstatus_handler.sendMessage(message);
			}
		};

		doSwitch();
		// check low battery
		CheckLowBatteryCircle();
	}
	
	/**
	 * Wires every control to its listener. Tapping any of the five GL views runs surfaceListener,
	 * which flips between the single and four-view layouts.
	 */
	private void main_button_set() {
		
		buttonMode.setOnClickListener(dispmodeLis);
		
		buttonOption.setOnClickListener(buttonOptionLis);
		
		for (int i = 0; i < 5; i++){
			mGLView[i].setOnClickListener(surfLis);
		}

		// Shuts down in order. The database is closed inside try because cur1 is null until a
		// query has run, and that exception is ignored. The logout is sent on its own thread, with
		// a one-second wait so it can go out before the decoders are stopped. Then volume and
		// brightness from onCreate are restored, the receiver and service are stopped, and the
		// hotspot is switched off only if EnableAp switched it on.
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					cur1.close();
					cur1 = null;
					mSQLiteDatabase.close();
					mSQLiteDatabase = null;
				} catch (Exception e) {
				}

				SendLogout();
				mySleep(1000);
				upstatus_timer.cancel();

				for (int i = 0; i < 4; i++) {
					endDecoding(i);
				}

				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,startVolume, 0);

				if (!startAutoBright) {
					WindowManager.LayoutParams lp;
					lp = getWindow().getAttributes();
					lp.screenBrightness = startBrightness;
					getWindow().setAttributes(lp);
				}
				unregisterReceiver(receiver);
				if (stopService(new Intent(OV780wifi.this,OVBroadcast.class)) == true) {
					System.out.println("stopService(),OK");
				} else {
					System.out.println("stopService(),Fail");
				}

				WifiRestore();

				finish();
				Log.d("ov780wifi", "system exit from exitButton");
			}
		});

		// Despite its name, this button opens a password dialog. It first calls SetAudio(0), which
		// restarts, on a worker thread, the stream of whichever camera is shown in slot 0.
		ssButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetAudio(0);
				LayoutInflater inflaterSS = LayoutInflater.from(v.getContext());
				View login_view = inflaterSS.inflate(R.layout.login, null);
				final EditText editSS = (EditText) login_view
						.findViewById(R.id.editPw);

				AlertDialog.Builder ssDia = new AlertDialog.Builder(v.getContext());
				ssDia.setMessage("Please input password!");
				ssDia.setView(login_view);

				ssDia.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int whichButton) {
								
								// On success, InitState pushes the current picture settings to the
								// current slot. Then every known camera gets a row; a MAC that is
								// already stored fails its insert quietly, so existing names
								// survive. The typed password is stored only for cameras marked as
								// displayed.
								bTestPW = true;

								String strInputPW = editSS.getText().toString();

								if (true == LoginOV780(strInputPW)) {
									InitState();
									for (int i = 0; i <= presentTotalCameraNum; i++) {
										InsertValue(devinfo[i].strMAC, null);
										if (devinfo[i].IsOnRender == true) {
											UpdatePW(devinfo[i].strMAC,strInputPW);
										}
									}
								}
							}
						});

				AlertDialog adSS = ssDia.create();
				adSS.show();
			}
		});

		// 錄影
		recButton.setOnClickListener(recordLis);
		// 拍照
		buttonPhoto.setOnClickListener(PhotoLis);
		// Dynamic parameter setting
		// RES-
		ResDecButton.setOnClickListener(ResDecLis);
		// RES+
		ResIncButton.setOnClickListener(ResIncLis);
		// FRMRATE-
		FrmrateDecButton.setOnClickListener(FrmrateDecLis);
		// FRMRATE+
		FrmrateIncButton.setOnClickListener(FrmrateIncLis);
		// BITRATE-
		BitrateDecButton.setOnClickListener(BitrateDecLis);
		// BITRATE+
		BitrateIncButton.setOnClickListener(BitrateIncLis);
		// ZOOM-
		ZoomDecButton.setOnClickListener(ZoomDecLis);
		// ZOOM+
		ZoomIncButton.setOnClickListener(ZoomIncLis);
		// FLIPMIRROR-
		FlipmirrorDecButton.setOnClickListener(FlipmirrorDecLis);
		// FLIPMIRROR+
		FlipmirrorIncButton.setOnClickListener(FlipmirrorIncLis);
		}

	/**
	 * Restarts the current slot with camera num. It stops and re-inits the decoder, resets zoom,
	 * infrared, brightness, contrast and saturation, and pushes the resolution. It then waits a
	 * second, starts the stream and marks the entry as shown there. The sleeps block the calling
	 * thread for about four seconds.
	 */
	protected void TouchCam(int num) {
		int idx = mRenderManager.curIdx;
		endDecoding(idx);
		nativeInit2(idx);
		zoom_index = 0;
		Infrared_index = 0;
		brightness_index = 128;
		contrast_index = 4;
		saturation_index = 4;
		ResUpdate(idx);

		mySleep(1000);
		startDecoding(devinfo[num].ip,devinfo[num].port, devinfo[num].remote,idx,devinfo[num].data);
		mySleep(2000);
		pause_to_new_activity = true;

		if (devinfo[num].bDevLogin == true) {
			devinfo[num].button.setBackgroundResource(R.drawable.cam_focus_login);
		} else {
			devinfo[num].button.setBackgroundResource(R.drawable.cam_focus);
		}

		devinfo[num].online = 10;
		devinfo[num].IsOnRender = true;
		devinfo[num].RenderIdx = idx;
		mySleep(1000);
	}
	
	// Thread,接收ACK用
	protected void SendLogout() {
		threadSendLogout = new Thread() {
			@Override
			public void run() {
				try {
					String strLog = "06000000" + "Logout";
					System.out.println("sendUDC(),strLog =  " + strLog);

					byte[] barr = strLog.getBytes();

					for (int i = 0; i < 3; i++) {
						sendUDC(barr, strLog.length());
						System.out
								.println("SendLogout(),sendUDC() @@@@@@@@@@@@@@@@@@@@@@");
						mySleep(200);
					}

					for (int k = 0; k < 3; k++) {
						if (m_eAckOne == AckState.myTRUE) {
							System.out
									.println("Logout OK!@@@@@@@@@@@@@@@@@@@@@@");
							mHandlerLogout.sendMessage(mHandlerLogout.obtainMessage());
							break;
						} else
							mySleep(1000);
					}
					if (m_eAckOne == AckState.myFALSE) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getBaseContext(), "Logout error!",Toast.LENGTH_LONG).show();
							}
						});
						System.out.println("Logout error!");
					}
					if (m_eAckOne == AckState.NoAck) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getBaseContext(),"SendLogout(),No Ack!", Toast.LENGTH_LONG).show();
							}
						});
						System.out.println("SendLogout(),No Ack!");
					}
					m_eAckOne = AckState.NoAck;
				} catch (Exception e) {
					System.out.println("**SendLogout(), Exception happended ------");
					m_eAckOne = AckState.NoAck;
				}
			}
		};

		// Assigned before start() because run() posts to this handler when the logout is
		// acknowledged. It is created on the calling thread's looper.
		mHandlerLogout = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};

		threadSendLogout.start();
	}

	/**
	 * Commands reach only the stream in the current slot, because sendUDC uses curIdx. So the
	 * first pass logs out each displayed, logged-in camera directly. The second pass first
	 * switches the current slot to each logged-in camera that is not shown, using SetCamVideo, and
	 * only then sends the logout. Both passes clear the entry's render and login flags.
	 */
	protected void LogoutDev() {
		int idx = mRenderManager.curIdx;
		for (int k = 0; k < presentTotalCameraNum + 1; k++) {
			if (devinfo[k].IsOnRender == true
					&& devinfo[k].bDevLogin == true) {

				text_info[0].setText("Logout : " + "" + strMyIP[k]);
				text_info[0].setVisibility(View.VISIBLE);
				progressDialog.setMessage("Logout......");
				progressDialog.show();
				devinfo[k].button.setBackgroundResource(R.drawable.cam_pon);
				Log.d("infoReceiver", "LogoutDev() 1, cam_pon");
				devinfo[k].online = 10;
				devinfo[k].IsOnRender = false;
				devinfo[k].RenderIdx = -1;
				devinfo[k].bDevLogin = false;
				SendLogout();
				mySleep(1000);
			}
		}

		for (int i = 0; i < presentTotalCameraNum + 1; i++) {
			if (devinfo[i].IsOnRender == false
					&& devinfo[i].bDevLogin == true) {
				SetCamVideo(i, idx);
				mySleep(1000);
				pause_to_new_activity = true;

				text_info[0].setText("Logout : " + "" + strMyIP[i]);
				text_info[0].setVisibility(View.VISIBLE);
				SendLogout();
				devinfo[i].button.setBackgroundResource(R.drawable.cam_pon);
				Log.d("infoReceiver", "LogoutDev() 2, cam_pon");
				devinfo[i].online = 10;
				devinfo[i].IsOnRender = false;
				devinfo[i].RenderIdx = -1;
				devinfo[i].bDevLogin = false;
				mySleep(1000);
			}
		}
	}

	/**
	 * The first pass logs in displayed cameras using their stored password, and stops the whole
	 * pass at the first camera without one. The second pass makes each hidden, not-logged-in
	 * camera with a password stream in the current slot, waiting 6 s before starting and 2 s
	 * after, because the login travels on that slot's stream. After a successful login only the
	 * last entry, presentTotalCameraNum, stays marked as displayed.
	 */
	protected void AutoLogin() {

		String strPW = null;
		int idx = mRenderManager.curIdx;

		progressDialog.setMessage("Auto Login......");
		progressDialog.show();
		for (int k = 0; k < presentTotalCameraNum + 1; k++) {
			if (devinfo[k].IsOnRender == true
					&& devinfo[k].bDevLogin == false) {
				strPW = getActivityContext().SearchPW(devinfo[k].strMAC);
				if (strPW == null) {
					break;
				}

				if (getActivityContext().LoginOV780(strPW) == true) {
					devinfo[k].IsOnRender = false;
					devinfo[k].RenderIdx = idx;
					devinfo[k].bDevLogin = true;
				}
				mySleep(1000);
			} else
				continue;
		}
		
		int i;
		for (i = 0; i < presentTotalCameraNum + 1; i++) {
			if (devinfo[i].IsOnRender == false
					&& devinfo[i].bDevLogin == false) {

				strPW = getActivityContext().SearchPW(devinfo[i].strMAC);
				if (strPW == null) {
					Toast.makeText(getBaseContext(),"mac: " + devinfo[i].strMAC + " . No password!",Toast.LENGTH_LONG).show();
					continue;
				} else {
					endDecoding(idx);
					nativeInit2(idx);
					zoom_index = 0;
					Infrared_index = 0;
					brightness_index = 128;
					contrast_index = 4;
					saturation_index = 4;
					ResUpdate(idx);
					mySleep(6000);
					startDecoding(devinfo[i].ip, devinfo[i].port,
							devinfo[i].remote, idx,devinfo[i].data);
					mySleep(2000);
					pause_to_new_activity = true;

					if (getActivityContext().LoginOV780(strPW) == true) {
						if (i == presentTotalCameraNum) {
							devinfo[i].IsOnRender = true;
							devinfo[i].RenderIdx = idx;
						}
						devinfo[i].online = 10;
						devinfo[i].bDevLogin = true;
					}
					mySleep(1000);
				}
			} else
				continue;
		}
		for (int k = 0; k < 5; k++) {
			mGLView[k].requestRender();
		}
		progressDialog.dismiss();
		Toast.makeText(getBaseContext(), "Auto Login completely ", Toast.LENGTH_LONG).show();
	}


	/**
	 * Like the second pass of AutoLogin, but it also tells native code which slot is current
	 * before restarting it, and uses shorter waits. A refused login deletes the camera's row,
	 * password included, so it is not retried, and stops the stream. When the last entry logs in
	 * it becomes the displayed camera, and all earlier entries switch to the cam_login background
	 * and lose their render flag.
	 */
	protected void AutoLogin_Receiver() {

		String strPW = null;
		int idx = mRenderManager.curIdx;
		progressDialog.setMessage("Auto Login......");
		progressDialog.show();

		int i;
		for (i = 0; i < presentTotalCameraNum + 1; i++) {
			if (devinfo[i].IsOnRender == false
					&& devinfo[i].bDevLogin == false) {

				strPW = getActivityContext().SearchPW(devinfo[i].strMAC);
				if (strPW == null) {
					Toast.makeText(
							getBaseContext(),
							"mac: " + devinfo[i].strMAC + " . No password!",
							Toast.LENGTH_LONG).show();
					continue;
				} else {
					mRenderManager.curIdx = idx;				
					if (mRenderManager.native_working[idx]) {
						mRenderManager.audioIdx = idx;
					}
					UpdateCurrentIdx(idx);
					
					endDecoding(idx);
					nativeInit2(idx);
					zoom_index = 0;
					Infrared_index = 0;
					brightness_index = 128;
					contrast_index = 4;
					saturation_index = 4;
					ResUpdate(idx);
					startDecoding(devinfo[i].ip, devinfo[i].port,
							devinfo[i].remote, idx,devinfo[i].data);
					mySleep(1000);
					pause_to_new_activity = true;

					if (getActivityContext().LoginOV780(strPW) == true) {
						if (i == presentTotalCameraNum) {
							devinfo[i].IsOnRender = true;
							devinfo[i].RenderIdx = idx;
							devinfo[i].online = 10;
							
							for (int j = 0; j < presentTotalCameraNum; j++) {
								devinfo[j].IsOnRender = false;
								devinfo[j].button.setBackgroundResource(R.drawable.cam_login);
							}
						}
						devinfo[i].online = 10;
						devinfo[i].bDevLogin = true;
					} else {
						DeleteValue(devinfo[i].strMAC);
						endDecoding(idx);
						nativeInit2(idx);
					}
					mySleep(1000);
				}
			} else
				continue;
		}
		for (int k = 0; k < 5; k++) {
			mGLView[k].requestRender();
		}

		progressDialog.dismiss();
		Toast.makeText(getBaseContext(), "Auto Login completely ",
				Toast.LENGTH_LONG).show();

	}

	/**
	 * Always restarts the current slot with entry 0, whichever entry triggered the call.
	 * infoReceiver calls it after adding a new camera.
	 */
	protected void LoadVideo() {
		int idx = mRenderManager.curIdx;

		if (mRenderManager.native_working[idx]) {
			mRenderManager.audioIdx = idx;
		}
		UpdateCurrentIdx(idx);
		
		endDecoding(idx);
		nativeInit2(idx);
		zoom_index = 0;
		Infrared_index = 0;
		brightness_index = 128;
		contrast_index = 4;
		saturation_index = 4;
		ResUpdate(idx);

		startDecoding(devinfo[0].ip, devinfo[0].port, devinfo[0].remote ,idx ,devinfo[0].data);
		mGLView[0].requestRender();

	}

	/**
	 * The same two passes as AutoLogin, but with no dialog, bounded by the static
	 * myPresentTotalCameraNum instead of presentTotalCameraNum. Each successful login stops and
	 * re-inits the slot again, so the camera is logged in without being left on screen.
	 */
	protected void AutoLogin_NoView() {

		String strPW = null;
		int idx = mRenderManager.curIdx;

		for (int k = 0; k < myPresentTotalCameraNum; k++) {
			if (devinfo[k].IsOnRender == true
					&& devinfo[k].bDevLogin == false) {
				strPW = getActivityContext().SearchPW(devinfo[k].strMAC);
				if (strPW == null) {
					break;
				}

				if (getActivityContext().LoginOV780(strPW) == true) {
					devinfo[k].IsOnRender = false;
					devinfo[k].RenderIdx = idx;
					devinfo[k].bDevLogin = true;
				}

				mySleep(1000);
			} else
				continue;
		}

		Log.d("OV780wifi", "AutoLogin_NoView() -------------- 1");
		Log.d("OV780wifi", "AutoLogin_NoView(), myPresentTotalCameraNum = "
				+ myPresentTotalCameraNum);
		int i;
		for (i = 0; i < myPresentTotalCameraNum; i++) {
			Log.d("OV780wifi", "AutoLogin_NoView() -------------- 2");
			if (devinfo[i].IsOnRender == false
					&& devinfo[i].bDevLogin == false) {

				Log.d("OV780wifi", "AutoLogin_NoView() -------------- 3");
				strPW = getActivityContext().SearchPW(devinfo[i].strMAC);
				if (strPW == null) {
					continue;
				} else {
					endDecoding(idx);
					nativeInit2(idx);
					zoom_index = 0;
					Infrared_index = 0;
					brightness_index = 128;
					contrast_index = 4;
					saturation_index = 4;
					ResUpdate(idx);
					mySleep(6000);
					startDecoding(devinfo[i].ip, devinfo[i].port,
							devinfo[i].remote, idx,devinfo[i].data);

					mySleep(2000);
					pause_to_new_activity = true;

					Log.d("OV780wifi", "AutoLogin_NoView() -------------- 4");

					if (getActivityContext().LoginOV780(strPW) == true) {
						devinfo[i].RenderIdx = idx;
						devinfo[i].bDevLogin = true;

						endDecoding(idx);
						nativeInit2(idx);

						Log.d("OV780wifi", "AutoLogin_NoView() -------------- 5");
					}
					mySleep(1000);

				}
			} else
				continue;
		}

		for (int k = 0; k < 5; k++) {
			mGLView[k].requestRender();
		}
	}

	/**
	 * Interruptions are logged and swallowed, so the full delay is not guaranteed. Callers on the
	 * UI thread are blocked for the whole sleep.
	 */
	private void mySleep(int milliSecond) {
		try {
			Thread.sleep(milliSecond);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * The six characters before "pw" carry the password length in hex. A length under 10 is
	 * written as "0200000" plus one decimal digit, which matches hex in that range, so "abc1234"
	 * gives "02000007pwabc1234" and a 12-character password gives "0200000cpw…". After sending, it
	 * polls m_eAckOne up to three times a second apart. A refusal or no answer returns false with
	 * a toast, and every displayed entry is marked logged in on acceptance.
	 */
	protected boolean LoginOV780(String strPw) {
		int i = 0, j = 0;
		boolean bRetVal = true;
		String strLog = "";
		if (strPw.length() < 10) {
			strLog = "05000000Login02000005idadmin0200000"+ Integer.toString(strPw.length()) + "pw" + strPw;
		} else {
			strLog = "05000000Login02000005idadmin02" + String.format("%06x", strPw.length()) + "pw" + strPw;
		}
		byte[] barr = strLog.getBytes();
		sendUDC(barr, strLog.length());
		// The password is cut off the end of the logged string, so only the header is printed.
		System.out.println("sendUDC(),strLog =  " + strLog.substring(0, strLog.length() - strPw.length()));
		for (i = 0; i < 3; i++) {
			if (m_eAckOne == AckState.myTRUE) {
				for (j = 0; j < 8; j++) {
					if (devinfo[j].IsOnRender == true) {
						System.out.println("Login OK!");
						devinfo[j].bDevLogin = true;
						bRetVal = true;
					}
				}
				break;
			} else {
				mySleep(1000);
			}
		}

		if (m_eAckOne == AckState.myFALSE) {
			Toast.makeText(getBaseContext(), "Password is error!",
					Toast.LENGTH_LONG).show();
			System.out.println("Password is error!");
			bRetVal = false;
		}
		if (m_eAckOne == AckState.NoAck) {
			Toast.makeText(getBaseContext(),
					"No Ack!Please check network and WiFi Camera",
					Toast.LENGTH_LONG).show();
			System.out.println("LoginOV780(),No Ack!");
			bRetVal = false;
		}
		m_eAckOne = AckState.NoAck;
		return bRetVal;
	}

	/**
	 * Clears m_usrdata, sends the query, and polls for up to three seconds for a reply containing
	 * the search string. The single character after "Ret" is read as a decimal digit and returned
	 * minus one, so a reply ending "Ret2" gives 1. With no reply, nRetVal stays -1 and the result
	 * is -2.
	 */
	protected int GetMirror() {
		int i = 0, iIndex = 0, nRetVal = -1;
		String strMirror = "";
		String strLog = "09000000CurMirror";
		byte[] barr = strLog.getBytes();
		m_usrdata = "";
		sendUDC(barr, strLog.length());
		System.out.println("GetMirror(),sendUDC(),strLog =  " + strLog);
		Log.d(getPackageName(), "GetMirror(),sendUDC(),strLog =  " + strLog);
		String ackData = null;

		for (i = 0; i < 3; i++) {
			String strSearchString = "CurMirror03000001Ret";
			iIndex = m_usrdata.indexOf(strSearchString);
			ackData = m_usrdata;
			System.out.println("m_usrdata =  " + m_usrdata);

			if (iIndex == -1) {
				mySleep(1000);
			} else {
				iIndex = ackData.indexOf("Ret");

				System.out.println("GetMirror OK!");
				System.out.println("ackData = " + ackData);
				strMirror = ackData.substring(iIndex + 3, iIndex + 3 + 1);
				System.out.println("GetMirror(),strMirror = " + strMirror);
				Log.d(getPackageName(), "GetMirror(),strMirror = " + strMirror);
				nRetVal = Integer.valueOf(strMirror);
				break;
			}
		}
		nRetVal--;
		return nRetVal;

	}

	/**
	 * The character after "…Channel" in the reply is read as one hex digit, so "Channelb" gives
	 * 11. 204 is the failure value, outside 0..15, and the channel menu checks for it to show
	 * "Error!".
	 */
	protected int GetChannel() {
		int i = 0, iIndex = 0, nRetVal = 204;
		String strChannel = "";

		String strLog = "0a000000CurChannel";
		System.out.println("sendUDC(),strLog =  " + strLog);
		byte[] barr = strLog.getBytes();

		m_usrdata = "";
		sendUDC(barr, strLog.length());
		System.out.println("sendUDC(),strLog =  " + strLog);

		String ackData = null;
		String strSearchString = "CurChannel07000001Channel";

		for (i = 0; i < 3; i++) {
			iIndex = m_usrdata.indexOf(strSearchString);
			ackData = m_usrdata;
			System.out.println("m_usrdata =  " + m_usrdata);

			if (iIndex == -1) {
				mySleep(1000);
			} else {
				iIndex = ackData.indexOf(strSearchString);
				iIndex += strSearchString.length();

				System.out.println("Get Channel OK!");
				System.out.println("ackData = " + ackData);
				strChannel = ackData.substring(iIndex, iIndex + 1);
				System.out.println("strChannel = " + strChannel);
				nRetVal = Integer.valueOf(strChannel, 16);
				break;
			}
		}
		if (nRetVal == 204) {
			System.out.println("Error!Get Channel Failed!");
			Toast.makeText(getBaseContext(), "Error!Get Channel Failed!",
					Toast.LENGTH_LONG).show();
		}
		return nRetVal;

	}

	protected boolean SetChannel(int channel) {
		int i = 0, iIndex = 0, nRetVal = -1;
		String strChannel = "";
		boolean bRetVal = true;
		// channels 10 and above are sent as one lowercase hex digit
		if (channel >= 10) {
			// 97 is the code of 'a', so channel 12 becomes 12 - 10 + 97 = 99, which is 'c'. That
			// is the same hex digit GetChannel parses back to 12.
			char cChannel = (char) (channel - 10 + 97);
			strChannel = String.valueOf(cChannel);
		} else {
			strChannel = String.valueOf(channel);
		}

		String strLog = "0a000000SetChannel07000001Channel" + strChannel;
		System.out.println("sendUDC(),strLog =  " + strLog);
		byte[] barr = strLog.getBytes();

		m_usrdata = "";
		sendUDC(barr, strLog.length());
		System.out.println("sendUDC(),strLog =  " + strLog);

		String strSearchString = "0a000000SetChannel03000001Ret";
		String ackData = null;

		// Succeeds only when the digit after the reply's "Ret" is 1. No reply within three seconds
		// leaves nRetVal at -1 and reports failure.
		for (i = 0; i < 3; i++) {
			iIndex = m_usrdata.indexOf(strSearchString);
			ackData = m_usrdata;

			System.out.println("m_usrdata =  " + m_usrdata);
			if (iIndex == -1) {
				mySleep(1000);
			} else {
				iIndex = ackData.indexOf(strSearchString);
				iIndex += strSearchString.length();

				System.out.println("Set Channel OK!");
				System.out.println("ackData = " + ackData);
				String strRetVal = ackData.substring(iIndex, iIndex + 1);
				System.out.println("strRetVal = " + strRetVal);
				nRetVal = Integer.valueOf(strRetVal);
				break;
			}
		}

		if (nRetVal == 1) {
			bRetVal = true;
		} else {
			bRetVal = false;
			Toast.makeText(getBaseContext(), "Error!Set Channel Failed!",
					Toast.LENGTH_LONG).show();
			System.out.println("Error!Set Channel Failed!");
		}
		return bRetVal;
	}

	/**
	 * Runs every tick from the status timer, so a name edited in the dialog reaches the labels
	 * within about a second. It queries the database once per known entry.
	 */
	protected void UpdateCamName() {
		for (int i = 0; i < presentTotalCameraNum + 1; i++) {
			CheckCamName(i);
		}
	}

	/**
	 * The MAC is the primary key, so each camera has at most one row holding its display name and
	 * password. Errors, including an existing table, are ignored.
	 */
	public void CreateTable() {
		try {
			String sql = "CREATE TABLE if not exists " + TABLE_NAME + " ("
					+ column_MAC + " TEXT NOT NULL PRIMARY KEY,"
					+ column_NAME + " TEXT," + column_PASSWORD + " TEXT" + ")";
			mSQLiteDatabase.execSQL(sql);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns false when the MAC already has a row, because the primary-key violation is caught.
	 * String.valueOf on a null name stores the text "null", not SQL NULL, which is why name checks
	 * elsewhere compare against "null". The PASSWORD column is left NULL.
	 */
	public boolean InsertValue(String strMac, String strName) {
		boolean result = false;

		try {
			String sql = "INSERT INTO " + TABLE_NAME + " (" + column_MAC
					+ ", " + column_NAME + ")" + " VALUES " + "(?,?)";
			mSQLiteDatabase.execSQL(sql, new Object[] { String.valueOf(strMac), String.valueOf(strName) });
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Removes the whole row, so the stored password is lost together with the name.
	 */
	public boolean DeleteValue(String strMac) {
		boolean result = false;

		try {
			String sql = "DELETE FROM " + " " + TABLE_NAME + " " + "WHERE "
					+ column_MAC + "=?";
			mSQLiteDatabase.execSQL(sql, new Object[] { String.valueOf(strMac) });
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Matching no row is not an error, so true is also returned for an unknown MAC.
	 */
	public boolean UpdateValue(String strMac, String strName) {
		boolean result = false;

		try {
			String sql = "UPDATE " + TABLE_NAME + " SET " + column_NAME + "=?"
					+ " WHERE " + column_MAC + "=?";
			mSQLiteDatabase.execSQL(sql, new Object[] { String.valueOf(strName), String.valueOf(strMac) });
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Updates only an existing row. Callers insert the MAC first so that the password has a row to
	 * land in.
	 */
	public boolean UpdatePW(String strMac, String strPW) {
		boolean result = false;

		try {
			String sql = "UPDATE " + TABLE_NAME + " SET " + column_PASSWORD
					+ "=?" + " WHERE " + column_MAC + "=?";
			mSQLiteDatabase.execSQL(sql, new Object[] { String.valueOf(strPW), String.valueOf(strMac) });
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Returns the NAME of the matching row, or null when no row matches or the query fails. A row
	 * created with a null name yields the text "null". The cursor is kept in the shared field cur1
	 * and closed here.
	 */
	String SearchValue(String strMac) {
		String sMac = null;
		String sName = null;

		System.out.println("SearchValue() , strMac = " + strMac);

		String strSQL = "SELECT * FROM " + TABLE_NAME + " WHERE " + column_MAC
				+ "=?";
		try {
			cur1 = mSQLiteDatabase.rawQuery(strSQL, new String[] { String.valueOf(strMac) });
		} catch (Exception e) {
			return sName;
		}
		System.out.println("SearchValue() , cur1 = " + cur1);

		int cnt = cur1.getCount();
		System.out.println("SearchValue() , cnt = " + cnt);
		sName = null;
		while (cur1.moveToNext()) {
			sMac = cur1.getString(cur1.getColumnIndex(column_MAC));
			sName = cur1.getString(cur1.getColumnIndex(column_NAME));
			System.out.println("SearchValue(), sMac = " + sMac + ", sName = "
					+ sName);
		}
		cur1.close();

		return sName;
	}

	/**
	 * Returns the PASSWORD of the matching row. Rows created by InsertValue have PASSWORD as SQL
	 * NULL, for which Cursor.getString gives null, and callers treat null as "no stored password".
	 */
	String SearchPW(String strMac) {
		String sMac = null;
		String sName = null;
		String sPW = null;

		System.out.println("SearchPW() , strMac = " + strMac);

		String strSQL = "SELECT * FROM " + TABLE_NAME + " WHERE " + column_MAC
				+ "=?";
		try {
			cur1 = mSQLiteDatabase.rawQuery(strSQL, new String[] { String.valueOf(strMac) });
		} catch (Exception e) {
			return sPW;
		}

		System.out.println("SearchPW() , cur1 = " + cur1);

		int cnt = cur1.getCount();
		System.out.println("SearchPW() , cnt = " + cnt);
		sPW = null;
		while (cur1.moveToNext()) {
			sMac = cur1.getString(cur1.getColumnIndex(column_MAC));
			sName = cur1.getString(cur1.getColumnIndex(column_NAME));
			sPW = cur1.getString(cur1.getColumnIndex(column_PASSWORD));
			System.out.println("sMac = " + sMac + ", sName = " + sName);
		}
		return sPW;
	}

	void ListSQL_Data() {
		String sMac = null;
		String sName = null;

		String strSQL = "SELECT * FROM " + TABLE_NAME;
		cur1 = mSQLiteDatabase.rawQuery(strSQL, null);
		while (cur1.moveToNext()) {
			sMac = cur1.getString(cur1.getColumnIndex(column_MAC));
			sName = cur1.getString(cur1.getColumnIndex(column_NAME));
			System.out.println("sMac = " + sMac + ", sName = " + sName);
		}

	}

	/**
	 * Only prints the low-battery flag of the first eight entries; the flags themselves are set by
	 * CheckLowBatteryCircle and by infoReceiver.
	 */
	protected void CheckLowBattery() {
		System.out.println("CheckLowBattery()###############");
		for (int i = 0; i <= 7; i++) {
			if (devinfo[i].bLowBattery == true) {
				System.out.println("devinfo[].bLowBattery= true");
			} else {
				System.out.println("devinfo[].bLowBattery= false");
			}
		}
	}

	/**
	 * Every 30 s the worker sends "IsLowBat" for each displayed, logged-in entry and waits up to
	 * three seconds for m_eAckY. sendUDC routes the query through the current slot's stream. A 'Y'
	 * answer marks entry i and posts its index to HandlerBattery; the ack state is reset after
	 * each entry.
	 */
	protected void CheckLowBatteryCircle() {
		threadCheck = new Thread() {
			@Override
			public void run() {
				while (true) {
					mySleep(30000);
					try {
						String strLog = "08000000" + "IsLowBat";
						System.out.println("sendUDC(),strLog =  " + strLog);
						byte[] barr = strLog.getBytes();

						for (int i = 0; i <= presentTotalCameraNum; i++) {
							if ((devinfo[i].IsOnRender == true)
									&& (devinfo[i].bDevLogin == true)) {
								System.out
										.println("CheckLowBatteryCircle(),sendUDC() @@@@@@@@@@@@@@@@@@@@@@");
								sendUDC(barr, strLog.length());

								for (int k = 0; k < 3; k++) {
									if (m_eAckY == AckState.myTRUE) {

										devinfo[i].bLowBattery = true;
										System.out
												.println("CheckLowBatteryCircle(), Y!@@@@@@@@@@@@@@@@@@@@@@");

										Message m = new Message();
										m.what = i;
										HandlerBattery.sendMessage(m);
										break;
									} else
										mySleep(1000);
								}
								if (m_eAckY == AckState.myFALSE) {
									System.out
											.println("CheckLowBatteryCircle(),  N!");
								}
								if (m_eAckY == AckState.NoAck) {
									System.out
											.println("CheckLowBatteryCircle(), No Ack!");
								}
								m_eAckY = AckState.NoAck;
							}
						}
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(),
								"**CheckLowBatteryCircle(), Exception happended ------",Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		// Runs on the UI thread that called CheckLowBatteryCircle. It clears the flag on the other
		// displayed, logged-in entries, flags entry msg.what, paints its label red and shows a
		// toast. It is assigned before the thread starts, and the first message comes 30 s later.
		HandlerBattery = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int j = msg.what;

				for (int i = 0; i <= presentTotalCameraNum; i++) {
					if (i != j) {
						if ((devinfo[i].IsOnRender == true)
								&& (devinfo[i].bDevLogin == true)) {
							devinfo[i].bLowBattery = false;
						}
					}
				}

				devinfo[j].bLowBattery = true;
				devinfo[j].textview.setBackgroundColor(Color.RED);

				System.out.println("DEV = " + j + ",  "
						+ devinfo[j].ipaddr + ": Low Energy!");

				Toast.makeText(getBaseContext(),
						devinfo[j].ipaddr + ": Low Energy!", Toast.LENGTH_LONG)
						.show();
			}
		};

		threadCheck.start();
	}

	/**
	 * Item ids 0, 1, 3 and 5 are the cases handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "Change SSID");
		menu.add(0, 1, 1, "Change password");
		menu.add(0, 3, 3, "Edit Camera name");
		menu.add(0, 5, 5, "Set Camera channel");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case 0: {
			LayoutInflater inflater = LayoutInflater.from(this);
			View viewAdd_ssid = inflater.inflate(R.layout.add_ssid, null);

			String strSSID_Local = settingsActivity.getString("SSID", m_strSSID);

			final SharedPreferences.Editor editor = settingsActivity.edit();
			final EditText editSSID = (EditText) viewAdd_ssid.findViewById(R.id.editSSID);
			editSSID.setText(strSSID_Local);

			AlertDialog.Builder alertAdd_ssid = new AlertDialog.Builder(this);
			alertAdd_ssid.setView(viewAdd_ssid);
			alertAdd_ssid.setPositiveButton("Save",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// matched a-zA-Z0-9_
							String strMAC = editSSID.getText().toString()
									.trim();
							// The SSID must be 2 to 32 letters, digits or underscores. It is saved
							// before the device change so that EnableAp and RestartAP use it after
							// the restart. Online checks are frozen during the change, and
							// RestartSystem runs whether or not the camera accepted it.
							if (strMAC.matches("[a-zA-Z0-9_]{2,32}")) {
								System.out.println("SSID is matched");
								editor.putString("SSID", strMAC);
								editor.commit();
								bStopCheckOnLine = true;

								if (ChangeSSID(strMAC) == true) {
									mySleep(2000);
									RestartCamera();
								}
								// Restart
								RestartSystem();
							} else {
								// popup Msg
								Toast.makeText(getBaseContext(),
										"Error!SSID is not matched",
										Toast.LENGTH_LONG).show();
								System.out.println("Error!SSID is not matched");
							}
						}
					});
			alertAdd_ssid.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			alertAdd_ssid.create().show();
			break;
		}

		case 1: {

			LayoutInflater inflater = LayoutInflater.from(this);
			View change_pw_view = inflater.inflate(R.layout.change_pw, null);
			final EditText editNewPw = (EditText) change_pw_view
					.findViewById(R.id.editNewPw);

			AlertDialog.Builder alertChangePW = new AlertDialog.Builder(this);
			alertChangePW.setView(change_pw_view);

			alertChangePW.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							boolean bReVal = true;
							bReVal = ChangePW(editNewPw.getText().toString());
							if (bReVal == false) {
								Toast.makeText(getBaseContext(),
										"Change password error!",
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getBaseContext(),
										"Change password OK!",
										Toast.LENGTH_LONG).show();
								// The new password is stored only for displayed cameras, matching
								// the camera that received the command.
								for (int i = 0; i <= presentTotalCameraNum; i++) {
									if (devinfo[i].IsOnRender == true) {
										UpdatePW(devinfo[i].strMAC,
												editNewPw.getText().toString());
									}
								}
							}
						}
					});

			alertChangePW.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alertChangePW.create().show();
			break;
		}

		// Every known camera is inserted first so it shows up in the list; existing rows are kept.
		// All rows are read into arrays sized 100 and shown as MAC and name. Tapping a row opens
		// an editor where Save renames the row and Delete removes it together with its password.
		case 3: {
			for (int i = 0; i <= presentTotalCameraNum; i++) {
				// Add new cam. Initial to null data
				InsertValue(devinfo[i].strMAC, null);
			}

			ArrayList<HashMap<String, String>> myListData = new ArrayList<HashMap<String, String>>();
			final String sMac[] = new String[100];
			final String sName[] = new String[100];

			String strSQL = "SELECT * FROM " + TABLE_NAME;
			cur1 = mSQLiteDatabase.rawQuery(strSQL, null);
			int nCurCamNum = cur1.getCount();

			int c = 0;
			while (cur1.moveToNext()) {
				sMac[c] = cur1.getString(cur1.getColumnIndex(column_MAC));
				sName[c] = cur1.getString(cur1.getColumnIndex(column_NAME));

				c = c + 1;
				System.out.println("SearchValue(), sMac = " + sMac[c]
						+ ", sName = " + sName[c]);
			}

			for (int k = 0; k < nCurCamNum; k++) {
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("TITLE", sMac[k]);
				row.put("SUBTITLE", sName[k]);

				myListData.add(row);
			}

			// Create Cam_Name View
			ListView mListView = new ListView(this);

			if (mListView != null) {
				SimpleAdapter myAdapter;
				myAdapter = new SimpleAdapter(this, myListData,
						android.R.layout.simple_list_item_2, new String[] {
								"TITLE", "SUBTITLE" }, new int[] {
								android.R.id.text1, android.R.id.text2 });
				mListView.setAdapter(myAdapter);
			}

			LayoutInflater inflaterCam_name = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewCamName = inflaterCam_name.inflate(R.layout.cam_name, null);
			final TextView tvMac = (TextView) viewCamName.findViewById(R.id.tvMac);
			final EditText editName = (EditText) viewCamName.findViewById(R.id.editName);
			Button btnSave_CamName = (Button) viewCamName.findViewById(R.id.btnSave_CamName);
			Button btnDelete_CamName = (Button) viewCamName.findViewById(R.id.btnDelete_CamName);

			// Create Cam_Name Dialog
			AlertDialog.Builder alertCam_name = new AlertDialog.Builder(getActivityContext());
			alertCam_name.setView(viewCamName);
			alertCam_name.setNeutralButton("Cancel",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {

						}
					});

			final AlertDialog camNameDialog = alertCam_name.create();

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					camNameDialog.show();
					tvMac.setText(sMac[position]);
					// A name stored as the text "null" by InsertValue is shown as an empty field.
					if (sName[position].equals("null")) {
						editName.setText("");
					} else {
						editName.setText(sName[position]);
					}
				}
			});

			AlertDialog.Builder alertSelectCam = new AlertDialog.Builder(getActivityContext());
			alertSelectCam.setView(mListView);
			alertSelectCam.setNeutralButton("Cancel",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {

						}
					});

			final AlertDialog selectCamDialog = alertSelectCam.create();
			selectCamDialog.show();

			btnSave_CamName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UpdateValue(tvMac.getText().toString(), editName.getText().toString());
					camNameDialog.dismiss();
					selectCamDialog.dismiss();
				}
			});

			btnDelete_CamName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DeleteValue(tvMac.getText().toString());
					camNameDialog.dismiss();
					selectCamDialog.dismiss();
				}
			});

			break;
		}

		case 4:
			AutoLogin();
			break;

		case 5: {

			LayoutInflater inflater = LayoutInflater.from(this);
			View viewChange_channel = inflater.inflate(R.layout.change_channel, null);
			// Blocks for up to three seconds while the camera answers. 0 is shown as "Default" and
			// the failure value 204 as "Error!".
			int nChannel = GetChannel();
			final EditText editChannel_ChangeChannel = (EditText) viewChange_channel
					.findViewById(R.id.editChannel_ChangeChannel);
			if (nChannel == 0) {
				editChannel_ChangeChannel.setText("Default");
			} else if (nChannel == 204) {
				editChannel_ChangeChannel.setText("Error!");
			} else {
				editChannel_ChangeChannel.setText(String.valueOf(nChannel));
			}

			AlertDialog.Builder alertChangeChannel = new AlertDialog.Builder(this);
			alertChangeChannel.setView(viewChange_channel);

			alertChangeChannel.setPositiveButton("Save",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String strChannel = editChannel_ChangeChannel
									.getText().toString().trim();

							// Accepts only one or two digits with a value from 1 to 13. Only a
							// confirmed SetChannel leads to the camera restart and the app
							// restart.
							boolean bMatched = strChannel
									.matches("[0-9]{1,2}");
							int nChannel = bMatched ? Integer
									.valueOf(strChannel) : 0;

							if (bMatched
									&& (nChannel >= 1)
									&& (nChannel <= 13)) {
								System.out.println("Channel string is matched");
								if (SetChannel(nChannel) == true) {
									mySleep(2000);
									RestartCamera();
									RestartSystem();
								}
							} else {
								// popup Msg
								Toast.makeText(getBaseContext(),
										"Error!Channel string is not matched",
										Toast.LENGTH_LONG).show();
								System.out
										.println("Error!Channel string is not matched");
							}
						}
					});

			alertChangeChannel.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alertChangeChannel.create().show();
			break;
		}

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Starts a fresh instance and then kills the current process. Anything held only in memory is
	 * lost, while preferences and the database persist.
	 */
	protected void RestartSystem() {
		Intent intent = new Intent();
		intent.setClass(getActivityContext(), OV780wifi.class);
		getActivityContext().startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Resets the first eight entries and sets the count to -1, which means no camera, because
	 * presentTotalCameraNum holds the highest used index.
	 */
	protected void ClearDevinfo() {
		for (int i = 0; i < 8; i++) {
			devinfo[i].online = 0;
			devinfo[i].bDevLogin = false;
			devinfo[i].ipaddr = null;
			devinfo[i].name = null;
			devinfo[i].IsOnRender = false;
			devinfo[i].strMAC = null;
			devinfo[i].RenderIdx = -1;
			devinfo[i].bLowBattery = false;
		}
		presentTotalCameraNum = -1;
		Log.d("infoReceiver", "ClearDevinfo()$$$$$$ ");
	}

	/**
	 * The SSID length goes into the header as hex. Up to 15 it is one digit after "00400000";
	 * longer lengths use two digits after "0040000", so the header width stays the same. For
	 * example, "Icam" gives "004000004SSIDIcam" and a 20-character SSID gives "…004000014SSID…".
	 * The password field follows with length 0. The ack is polled as in LoginOV780.
	 */
	protected boolean ChangeSSID(String strSSID) {
		String strLog = "";
		boolean bRetVal = true;
		// 判斷SSID是否>15
		if (strSSID.length() <= 15)
		{
			strLog = "07000000" + "SSID_PW" + "07000001" + "Encrypt"
					+ "00400000" + Integer.toHexString(strSSID.length()) + "SSID"
					+ strSSID + "02000000" + "PW";
		}
		else {
			strLog = "07000000" + "SSID_PW" + "07000001" + "Encrypt"
					+ "0040000" + Integer.toHexString(strSSID.length()) + "SSID"
					+ strSSID + "02000000" + "PW";
		}

		System.out.println("sendUDC(),strLog =  " + strLog);
		byte[] barr = strLog.getBytes();
		sendUDC(barr, strLog.length());

		for (int i = 0; i < 3; i++) {
			if (m_eAckOne == AckState.myTRUE) {
				Toast.makeText(getBaseContext(), "Change SSID OK!",
						Toast.LENGTH_LONG).show();
				Log.d("ov789", "Change SSID  OK!");
				System.out.println("Change SSID  OK!");
				bRetVal = true;
				break;
			} else {
				mySleep(1000);
			}
		}

		if (m_eAckOne == AckState.myFALSE) {
			Toast.makeText(getBaseContext(), "ChangeSSID error!",
					Toast.LENGTH_LONG).show();
			System.out.println("ChangeSSID error!");
			bRetVal = false;
		}
		if (m_eAckOne == AckState.NoAck) {
			Toast.makeText(getBaseContext(), "ChangeSSID(), No Ack!",
					Toast.LENGTH_LONG).show();
			System.out.println("ChangeSSID(), No Ack!");
			bRetVal = false;
		}
		m_eAckOne = AckState.NoAck;
		return bRetVal;
	}

	// Restart Camera
	protected boolean RestartCamera() {
		boolean bRetVal = true;
		String strLog = "07000000" + "Restart";
		System.out.println("sendUDC(),strLog =  " + strLog);
		byte[] barr = strLog.getBytes();
		sendUDC(barr, strLog.length());

		for (int i = 0; i < 3; i++) {
			if (m_eAckOne == AckState.myTRUE) {
				Toast.makeText(getBaseContext(), "Restart Camera  OK!",
						Toast.LENGTH_LONG).show();
				System.out.println("Restart Camera  OK!");
				bRetVal = true;
				break;
			} else {
				mySleep(1000);
			}
		}

		if (m_eAckOne == AckState.myFALSE) {
			Toast.makeText(getBaseContext(), "Restart Camera  error!",
					Toast.LENGTH_LONG).show();
			System.out.println("Restart Camera  error!");
			bRetVal = false;
		}
		if (m_eAckOne == AckState.NoAck) {
			Toast.makeText(getBaseContext(), "RestartCamera(), No Ack!",
					Toast.LENGTH_LONG).show();
			System.out.println("RestartCamera(), No Ack!");
			bRetVal = false;
		}
		m_eAckOne = AckState.NoAck;
		return bRetVal;
	}

	// power off Camera
	protected boolean PowerOffCamera() {
		boolean bRetVal = true;
		String strLog = "08000000" + "Poweroff ";
		System.out.println("sendUDC(),strLog =  " + strLog);
		byte[] barr = strLog.getBytes();
		sendUDC(barr, strLog.length());

		for (int i = 0; i < 5; i++) {
			if (m_eAckOne == AckState.myTRUE) {
				bRetVal = true;
				Toast.makeText(getBaseContext(), "Power Off Camera  OK!",
						Toast.LENGTH_LONG).show();
				System.out.println("Power Off Camera  OK!");
				break;
			} else {
				mySleep(1000);
			}
		}
		if (m_eAckOne == AckState.myFALSE) {
			System.out.println("Power Off Camera  error!");
			bRetVal = false;
		}
		if (m_eAckOne == AckState.NoAck) {
			Toast.makeText(getBaseContext(), "PowerOffCamera() ,No Ack!",
					Toast.LENGTH_LONG).show();
			System.out.println("PowerOffCamera() , No Ack!");
			bRetVal = false;
		}
		m_eAckOne = AckState.NoAck;
		return bRetVal;
	}

	/**
	 * Uses the same length encoding as LoginOV780. A 7-character password gives "0200000" + "7" +
	 * "pw" + password, and 12 characters gives "02" + "00000c" + "pw" + password.
	 */
	protected boolean ChangePW(String strNewPW) {
		String strLog = "";
		boolean bRetVal = true;
		if (strNewPW.length() < 10) {
			strLog = "08000000" + "ModifyPW" + "0200000" + Integer.toString(strNewPW.length()) + "pw" + strNewPW;
		} else {
			strLog = "08000000" + "ModifyPW" + "02" + String.format("%06x", strNewPW.length()) + "pw" + strNewPW;
		}
		System.out.println("sendUDC(),strLog =  " + strLog.substring(0, strLog.length() - strNewPW.length()));
		byte[] barr = strLog.getBytes();
		sendUDC(barr, strLog.length());

		for (int i = 0; i < 3; i++) {
			if (m_eAckOne == AckState.myTRUE) {
				Toast.makeText(getBaseContext(), "Change Password OK!",
						Toast.LENGTH_LONG).show();
				Log.d("ov780", "Change Password OK!");
				bRetVal = true;
				break;
			} else {
				mySleep(1000);
			}
		}

		if (m_eAckOne == AckState.myFALSE) {
			Toast.makeText(getBaseContext(), "Change Password error!",
					Toast.LENGTH_LONG).show();
			System.out.println("Change Password error!");
			bRetVal = false;
		}
		if (m_eAckOne == AckState.NoAck) {
			Toast.makeText(getBaseContext(), "ChangePW(), No Ack!",
					Toast.LENGTH_LONG).show();
			System.out.println("ChangePW(), No Ack!");
			bRetVal = false;
		}
		m_eAckOne = AckState.NoAck;
		return bRetVal;
	}

	/**
	 * System.exit ends the process after the normal teardown, so no thread or native decoder
	 * outlives the activity.
	 */
	@Override
	protected void onDestroy() {
		Log.d("ov780wifi", "Decoder onDestroy");
		super.onDestroy();

		Log.d("ov780wifi", "Decoder onDestroy_system_exit");
		System.exit(0);
	}

	/**
	 * Leaving the screen stops all four decoders, restores volume and brightness, cancels the
	 * timer and finishes the activity. Returning to the app therefore goes through onCreate again.
	 */
	@Override
	protected void onPause() {
		Log.d("ov780wifi", "Decoder onPause");

		for (int i = 0; i < 4; i++) {
			endDecoding(i);
		}

		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,startVolume, 0);

		if (!startAutoBright) {
			WindowManager.LayoutParams lp;
			lp = getWindow().getAttributes();
			lp.screenBrightness = startBrightness;
			getWindow().setAttributes(lp);
		}
		upstatus_timer.cancel();
		Log.d("ov780wifi", "Decoder finish()");

		finish();
		super.onPause();
	}

	/**
	 * Registers the receiver and starts the one-second status timer, with a one-second delay
	 * before the first tick.
	 */
	@Override
	protected void onResume() {
		Log.d("ov780wifi", "Decoder onResume");
		super.onResume();

		registerReceiver(receiver, filter);

		pause_to_new_activity = false;

		upstatus_timer.schedule(upstatus_timertask, 1000L, 1000L);
	}

	/**
	 * Each tap hides the setting controls and redraws all views. A tap on a camera that is already
	 * displayed is ignored. Otherwise a worker frees the current slot from its previous camera,
	 * restarts the decoder with default picture settings, waits 6 s and starts the stream. It then
	 * posts to m_HandlerCircle to label the views and close the dialog.
	 */
	class ViewClickEvent implements View.OnClickListener {
		int idx;
		int j;
		int i = 0;

		@Override
		public void onClick(final View v) {

			idx = mRenderManager.curIdx;

			EnSettingIsShow = false;
			ShowEnSettings();

			for (int k = 0; k < 5; k++) {
				mGLView[k].requestRender();
			}

			for (i = 0; i < 8; i++) {
				if (v == devinfo[i].button) {
					if (devinfo[i].IsOnRender) {
						System.out.println("Already touch");
						return;
					}
				}
			}

			progressDialog.setMessage("Loading......");
			progressDialog.show();

			Thread threadCircle = new Thread() {

				@Override
				public void run() {
					// The field i is reused as the search index. The worker stops at the entry
					// whose button was tapped.
					i = 0;
					while (i < 8) {
						if (v == devinfo[i].button) {
							if (devinfo[i].ipaddr == null) {
								// clicked an empty device slot, ignore it
								Log.d("ov780wifi", "view empty device, ignore");
								break;
							} else if (!devinfo[i].IsOnRender) {

								// Any other camera shown in this slot loses the slot, because the
								// stream is about to be replaced.
								for (int j = 0; j < 8; j++) {
									if (devinfo[j].IsOnRender
											&& devinfo[j].RenderIdx == idx) {
										Log.d("infoReceiver", "ViewClickEvent, cam_pon");

										devinfo[j].online = 10;
										devinfo[j].IsOnRender = false;
										devinfo[j].RenderIdx = -1;
									}
								}
								endDecoding(idx);
								nativeInit2(idx);
								zoom_index = 0;
								Infrared_index = 0;
								brightness_index = 128;
								contrast_index = 4;
								saturation_index = 4;
								ResUpdate(idx);
								FrmrateUpdate(idx);
								BitrateUpdate(idx);
								ZoomUpdate(idx);
								BrightnessUpdate(idx);
								ContrastUpdate(idx);
								SaturationUpdate(idx);
								InfraredUpdate(idx);

								devinfo[i].IsOnRender = true;
								devinfo[i].RenderIdx = idx;
								mySleep(6000);
								startDecoding(devinfo[i].ip, devinfo[i].port,
										devinfo[i].remote, idx,devinfo[i].data);
								m_HandlerCircle.sendEmptyMessage(0);
								
								pause_to_new_activity = true;
							} else {
								// second click on a device that is already playing

								Log.d("ov780wifi", "click again to endDecoding");
								endDecoding(devinfo[i].RenderIdx);
								devinfo[i].online = 0;
								devinfo[i].IsOnRender = false;
								devinfo[i].RenderIdx = -1;
							}
							break;
						} else
							i++;
					}
				}
			};

			// Assigned before the thread starts because the worker posts to it. This shared field
			// is also overwritten by LoadingCircle, SetAudio and SetCamVideo.
			m_HandlerCircle = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// In the four-view layout each view is labeled with its camera's name, or with
					// its MAC when no real name is stored.
					if (mRenderManager.LayoutMode == 0) {
						for (int nView = 0; nView < 4; nView++) {
							for (int nDev = 0; nDev < 8; nDev++) {
								if (devinfo[nDev].RenderIdx == nView) {
									if (devinfo[nDev].name == null) {
										text_info[nView]
												.setText("mac: "
														+ devinfo[nDev].strMAC);
									} else {
										if (devinfo[nDev].name != null
												&& !devinfo[nDev].name
														.equals("null")) {
											text_info[nView].setText("Name: "
													+ devinfo[nDev].name);
										} else {
											text_info[nView]
													.setText("mac: "
															+ devinfo[nDev].strMAC);
										}
										text_info[nView]
												.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					}

					mGLView[4].setBackgroundResource(0);
					progressDialog.dismiss();

				}
			};

			threadCircle.start();

		}
	}

	/**
	 * Each of the following listeners forwards a click to its step method. The step method moves
	 * an index one step within its range and pushes the value to the current slot's decoder.
	 */
	class ResDecListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ResDec();
		}
	}

	class ResIncListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ResInc();
		}
	}

	class FrmrateDecListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			FrmrateDec();
		}
	}

	class FrmrateIncListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			FrmrateInc();
		}
	}

	class BitrateDecListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			BitrateDec();
		}
	}

	class BitrateIncListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			BitrateInc();
		}
	}

	class ZoomDecListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ZoomDec();
		}
	}

	class ZoomIncListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ZoomInc();
		}
	}

	class FlipmirrorDecListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			FlipmirrorDec();
		}
	}

	class FlipmirrorIncListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			FlipmirrorInc();
		}
	}

	class RecListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			recording();
		}
	}

	class ChangeDispMode implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			changeDispMode();
		}
	}

	/**
	 * Toggles both panels together, each through its own flag.
	 */
	class buttonOptionListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ShowEnSettings();
			ShowOptions();
		}
	}

	// in the four views a tap shows the tapped view alone, in the single view it goes back to the four
	class surfaceListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// In the single view curIdx is left unchanged, so returning to four views keeps the
			// same slot current.
			if (mRenderManager.LayoutMode == 0) {
				for (int i = 0; i < 4; i++) {
					if (v == mGLView[i]) {
						mRenderManager.curIdx = i;
					}
				}
			}
			doSwitch();
		}
	}

	// saves the latest frame, in the size of the current view, as DCIM/Icam/PH<date>_<time>.jpg
	class PhotoListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// mImage is the latest frame from any slot, while the size comes from the current
			// slot. RGB_565 uses two bytes per pixel, so a 640x240 frame needs 640*240*2 = 307200
			// bytes, and a shorter buffer is refused.
			byte[] image = mImage;
			int w = mVout[mRenderManager.curIdx].frameWidth;
			int h = mVout[mRenderManager.curIdx].frameHeight;
			if (!bGetImage || image == null || w <= 0 || h <= 0 || image.length < w * h * 2) {
				return;
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(image, 0, w * h * 2));
			File fPicPath = new File(Environment.getExternalStorageDirectory() + "/DCIM/Icam/");
			fPicPath.mkdirs();
			String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
			try {
				FileOutputStream out = new FileOutputStream(new File(fPicPath, "PH" + name + ".jpg"));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				Log.e("ov780wifi", "photo not saved", e);
			}
		}
	}

	class buttonModeListener {
	}

	class buttonShareListener {
	}

	class updateListener {
	}

	class LogoListener {
	}

	/**
	 * Reaches the hotspot calls by reflection on WifiManager, looking them up by name at runtime.
	 * Any reflection failure becomes false or the state 4.
	 */
	public static class WifiApManager {
	    private final WifiManager mWifiManager;

	    public WifiApManager(Context context) {
	        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    }

	    public boolean setWifiApEnabled(WifiConfiguration config,boolean enabled) {
	        try {
	        	if (enabled) { // disable WiFi in any case
	                mWifiManager.setWifiEnabled(false);
	            }
	 
	            // The method is looked up with its exact parameter types; a different signature
	            // throws, which is reported as false.
	            Method method = mWifiManager.getClass().getMethod("setWifiApEnabled",WifiConfiguration.class, boolean.class);
	            return (Boolean) method.invoke(mWifiManager, config, enabled);
	        } catch (Exception e) {
	            return false;
	        }
	    }
	 
	    public void SetWifiEnabled(boolean enable) {
	            mWifiManager.setWifiEnabled(enable);
	    }

	    public int  getWifiApState() {
	            try {
	                    Method method = mWifiManager.getClass().getMethod("getWifiApState");
	                    return (Integer) method.invoke(mWifiManager);
	            }
	            catch (Exception e) {
	                    return WIFI_AP_STATE_FAILED;
	            }
	    }
	    
	    public static final int WIFI_AP_STATE_FAILED = 4;

	}

	/**
	 * Builds an open network with the stored SSID and enables it only when the hotspot is disabled
	 * or disabling. IsWifiApEnabled records whether this call switched it on, so WifiRestore turns
	 * off only a hotspot it enabled.
	 */
	public static void EnableAp(Context context, boolean bEnableAP) {
		String strSSID_Local = settingsActivity.getString("SSID", m_strSSID);

		if (bEnableAP == true) {
			Log.d("ov780wifi", "WIFI disabled, set to AP mode");
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = strSSID_Local;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			
			WifiApManager wapm = new WifiApManager(context);
			int apState=wapm.getWifiApState();
			
			System.out.println("getWifiApState apState = "+apState);
			
			// A state above 10 is brought into the 0..4 range by subtracting 10, so 11 is treated
			// as 1, which is disabled.
			if(apState > 10) {apState=apState-10;}
			// AP is disabled or disabling
			if((apState == WIFI_AP_STATE_DISABLED)||(apState == WIFI_AP_STATE_DISABLING)){
				wapm.setWifiApEnabled(config, true);
				System.out.println("Enable AP-------------");
				IsWifiApEnabled =true;
			}else{
				IsWifiApEnabled =false;
			}			
		}
	}

	/**
	 * Switches the hotspot off and on again with the SSID saved in preferences. It needs
	 * settingsActivity, which onCreate loads.
	 */
	public static void RestartAP() {
		Log.d("ov780wifi", "WIFI disabled, set to AP mode");
		WifiConfiguration config = new WifiConfiguration();

		WifiApManager wapm = new WifiApManager(getActivityContext());
		int apState= wapm.getWifiApState();
		if (apState > 10) {apState = apState - 10;}
		wapm.setWifiApEnabled(config, false);
		String strSSID_Local = settingsActivity.getString("SSID", m_strSSID);
		config.SSID = strSSID_Local;		
		config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		
		wapm.setWifiApEnabled(config, true);
	}

	/**
	 * Switches the hotspot off only when EnableAp switched it on, then clears the flag so a second
	 * call does nothing.
	 */
	public void WifiRestore() {
		if (IsWifiApEnabled) {
			WifiConfiguration config = new WifiConfiguration();
			String strSSID_Local = settingsActivity.getString("SSID", m_strSSID);
			config.SSID = strSSID_Local;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			new WifiApManager(this).setWifiApEnabled(config, false);
			IsWifiApEnabled = false;
		}
	}

	/**
	 * Shows the dialog; a worker sleeps mSec and then posts to m_HandlerCircle to dismiss it.
	 * Because that handler field is shared, the worker posts to whichever handler was assigned
	 * last, but every assigned handler dismisses the same static progressDialog.
	 */
	public void LoadingCircle(final int mSec) {
		progressDialog.setMessage("Loading......");
		progressDialog.show();

		Thread threadCircle = new Thread() {
			@Override
			public void run() {
				mySleep(mSec);
				m_HandlerCircle.sendMessage(m_HandlerCircle.obtainMessage());
			}
		};

		m_HandlerCircle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mGLView[4].setBackgroundResource(0);
				progressDialog.dismiss();
			}
		};
		threadCircle.start();
	}

	/**
	 * For each camera shown in slot idx, the worker makes idx the current and audio slot, restarts
	 * the decoder, waits 6 s and starts the stream again. One dismiss message is posted per
	 * restarted camera and one more at the end, so the dialog closes even when no camera matched.
	 */
	void SetAudio(final int idx) {
		Thread threadCircle = new Thread() {
			@Override
			public void run() {
				Log.d("SetAudio", "SetAudio ---------------1");

				for (int i = 0; i < getActivityContext().presentTotalCameraNum + 1; i++) {
					Log.d("SetAudio", "SetAudio ---------------2");

					if (devinfo[i].RenderIdx == idx) {
						mRenderManager.curIdx = idx;				
						if (mRenderManager.native_working[idx]) {
							mRenderManager.audioIdx = idx;
						}
						UpdateCurrentIdx(idx);
						
						Log.d("SetAudio", "SetAudio ---------------3");

						endDecoding(idx);
						nativeInit2(idx);
						ResUpdate(idx);
						mySleep(6000);

						devinfo[i].IsOnRender = true;
						devinfo[i].RenderIdx = idx;

						startDecoding(devinfo[i].ip, devinfo[i].port,
								devinfo[i].remote, idx, devinfo[i].data);
						m_HandlerCircle.sendMessage(m_HandlerCircle.obtainMessage());
					}
				}

				m_HandlerCircle.sendMessage(m_HandlerCircle.obtainMessage());

			}
		};

		m_HandlerCircle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Log.d("SetAudio", "SetAudio ---------------4");

				mGLView[4].setBackgroundResource(0);
				progressDialog.dismiss();
			}

		};

		threadCircle.start();
	}

	/**
	 * Puts camera CamIdx into view slot ViewIdx on a worker thread, making that slot current and
	 * giving it the audio. The 6 s wait between re-init and start blocks only the worker.
	 */
	void SetCamVideo(final int CamIdx, final int ViewIdx) {
		progressDialog.setMessage("Loading......");
		progressDialog.show();
		Thread threadCircle = new Thread() {
			@Override
			public void run() {
				Log.d("SetCamVideo", "SetCamVideo ---------------1");
				
				mRenderManager.curIdx = ViewIdx;				
				if (mRenderManager.native_working[ViewIdx]) {
					mRenderManager.audioIdx = ViewIdx;
				}
				UpdateCurrentIdx(ViewIdx);
				
				Log.d("SetCamVideo", "SetCamVideo ---------------3");

				endDecoding(ViewIdx);
				nativeInit2(ViewIdx);
				ResUpdate(ViewIdx);
				mySleep(6000);

				devinfo[CamIdx].IsOnRender = true;
				devinfo[CamIdx].RenderIdx = ViewIdx;

				startDecoding(devinfo[CamIdx].ip, devinfo[CamIdx].port,
						devinfo[CamIdx].remote, ViewIdx,devinfo[CamIdx].data);
				m_HandlerCircle.sendMessage(m_HandlerCircle.obtainMessage());
			}
		};

		m_HandlerCircle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Log.d("SetCamVideo", "SetCamVideo ---------------4");

				mGLView[4].setBackgroundResource(0);
				progressDialog.dismiss();
			}
		};
		threadCircle.start();
	}

	/**
	 * A camera whose IP is already known has its fields refreshed and its name reloaded. A new IP
	 * takes the lowest free slot, gets online 10, and increments the count. LoadVideo then
	 * restarts the current slot with entry 0.
	 */
	private class infoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int i;
			int ip, slot, avol;
			byte status;
			int remote, camera_record_en;
			byte[] data;
			byte[] userflag;
			boolean b_CamLogin;
			boolean b_LowBattery;
			String str_ip;
			String str_MAC;
			System.out.println("infoReceiver()-----------");
			Log.d("infoReceiver", "infoReceiver()-----------");
			Bundle b = intent.getExtras();
			str_ip = b.getString("ipaddr");
			ip = b.getInt("ip");
			str_MAC = b.getString("name");
			Log.d("infoReceiver", "mac = " + str_MAC);
			b_CamLogin = b.getBoolean("bCamLogin");
			System.out.println("b_CamLogin");
			System.out.println(b_CamLogin);
			b_LowBattery = b.getBoolean("bLowBattery");
			System.out.println("b_LowBattery");
			System.out.println(b_LowBattery);

			avol = b.getInt("avol");
			status = b.getByte("status");
			remote = b.getInt("remote");
			camera_record_en = b.getInt("rec");
			data = b.getByteArray("data");
			userflag = b.getByteArray("userflag");

			// slot stays -1 when all eight entries hold an address, and the announcement is then
			// dropped.
			slot = -1;
			for (i = 0; i < 8; i++) {
				if ((devinfo[i].ipaddr != null)
						&& (devinfo[i].ipaddr.equals(str_ip))) {
					Log.d("infoReceiver", "devinfo[i].strMAC = " + devinfo[i].strMAC + " ,name = " + devinfo[i].name);
					Log.d("infoReceiver", "presentTotalCameraNum = " + presentTotalCameraNum);
					devinfo[i].online = 10;
					devinfo[i].ipaddr = str_ip;
					devinfo[i].avol = avol;
					devinfo[i].type = 0;
					devinfo[i].port = OVBroadcast.CAMERA_PORT;
					devinfo[i].ip = ip;
					devinfo[i].data = data;
					devinfo[i].userflag = userflag;
					devinfo[i].status = status;
					devinfo[i].camera_record_en = camera_record_en;
					devinfo[i].remote = remote;
					devinfo[i].bDevLogin = b_CamLogin;
					devinfo[i].bLowBattery = b_LowBattery;
					CheckCamName(i);
					return;
				}
			}

			for (i = 0; i < 8; i++) {
				if (devinfo[i].ipaddr == null) {
					slot = i;
					break;
				}
			}
			if (slot == -1) {
				Log.d("infoReceiver", "devinfo list full");
				return;
			}

			devinfo[slot].ipaddr = str_ip;
			Log.d("infoReceiver", "i = " + slot + " ,devinfo[i].ipaddr = "+ devinfo[slot].ipaddr);
			strMyIP[slot] = str_ip;

			devinfo[slot].strMAC = str_MAC;
			devinfo[slot].avol = avol;
			devinfo[slot].online = 10;
			devinfo[slot].ipaddr = str_ip;
			devinfo[slot].type = 0;
			devinfo[slot].port = OVBroadcast.CAMERA_PORT;
			devinfo[slot].ip = ip;
			devinfo[slot].status = 13;
			devinfo[slot].remote = 0;
			// Free slots are taken lowest first and checkonline closes gaps, so the count keeps
			// matching the highest used index.
			presentTotalCameraNum++;
			Log.d("infoReceiver", "infoReceiver, cam_pon , i = " + slot);
			LoadVideo();
		}
	}

	/**
	 * Loads the display name stored for this entry's MAC. It becomes null when no row exists, or
	 * the text "null" for a row created without a name.
	 */
	public void CheckCamName(int cam_idx) {
		// Search mac to get name
		String strName;
		strName = SearchValue(devinfo[cam_idx].strMAC);
		devinfo[cam_idx].name = strName;
		System.out.println("Check Camera Name, strName = " + strName);
	}

	public void displayCallback() {

	}

	/**
	 * Native entry points from the library loaded in the static block. The variants ending in 2
	 * take the view slot 0..3 that the Java side tracks in mRenderManager.
	 */
	private native void nativeStart(String ipaddr);

	private native void nativeInit();

	private native int nativeUpdate();

	private native void nativeExit();

	private native void nativeSetRes(int width, int height);

	private native void nativeSetFrmrate(int fps);

	private native void nativeSetBitrate(int bitrate);

	private native void nativeSetZoom(int level);

	private native void nativeSetBrightness(int value);

	private native void nativeSetContrast(int value);

	private native void nativeSetSaturation(int value);

	private native void nativeSetFlipmirror(int value);

	private native void localsavestart(String Path);
	private native void localsavestop();

	private native String nativeGetString();
	private native int nativeStringChanged();

	private native int nativelinklost();

	private native void nativeStartBroadcast();

	private native void nativeStart2(int ip, int port, int remote ,int idx, byte[] data);
	private native void nativeInit2(int idx);
	private native void nativeSetRes2(int width, int height, int idx);
	private native void nativeSetFrmrate2(int fps, int idx);
	private native void nativeSetBitrate2(int bitrate, int idx);
	private native void nativeSetZoom2(int level, int idx);
	private native void nativeSetInfrared2(int value, int idx);
	private native void nativeSetBrightness2(int value, int idx);
	private native void nativeSetContrast2(int value, int idx);
	private native void nativeSetSaturation2(int value, int idx);
	private native void nativeSetFlipmirror2(int value, int idx);
	private native void nativeExit2(int idx);
	private native void nativeSetCurrentIdx(int idx);

	private native String nativeGetString2(int idx);
	private native int nativeStringChanged2(int idx);

	private native void nativeUDC2(byte[] data, int length, int idx);

	private native int nativelinklost2(int idx);

	private native void localsavestart2(String Path, int idx);
	private native void localsavestop2(int idx);

	// worker threads call the updates too: their labels are set on the main thread
	private void setTextOnUiThread(final TextView view, final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setText(text);
			}
		});
	}

	/**
	 * Pushes the selected resolution to slot idx. res_array has the single entry {640,240}, so
	 * ResDec and ResInc can never move res_index off 0.
	 */
	public void ResUpdate(int idx) {
		nativeSetRes2(res_array[res_index][0], res_array[res_index][1], idx);
		if (res_array[res_index][0] == 640 && res_array[res_index][1] == 240) {
			setTextOnUiThread(text_res, String.format("Half VGA"));
			strResolution = "Half VGA";
		}
	}

	public void ResDec() {
		if (res_index > 0) {
			res_index--;
			ResUpdate(mRenderManager.curIdx);
		}
	}

	public void ResInc() {
		if (res_index < res_array.length - 1) {
			res_index++;
			ResUpdate(mRenderManager.curIdx);
		}
	}

	/**
	 * Also persists the index, so the next onCreate restores this frame rate. It is called from
	 * worker threads, hence the label update through setTextOnUiThread.
	 */
	public void FrmrateUpdate(int idx) {
		nativeSetFrmrate2(frmrate_array[frmrate_index], idx);
		setTextOnUiThread(text_frmrate, String.format("%d", frmrate_array[frmrate_index]));
		// Save frmrate
		editor.putInt("frmrateIndex", frmrate_index);
		editor.commit();
	}

	public void FrmrateDec() {
		if (frmrate_index > 0) {
			frmrate_index--;
			FrmrateUpdate(mRenderManager.curIdx);
		}
	}

	public void FrmrateInc() {
		if (frmrate_index < frmrate_array.length - 1) {
			frmrate_index++;
			FrmrateUpdate(mRenderManager.curIdx);
		}
	}

	/**
	 * Tells native code which slot is current; callers set mRenderManager.curIdx alongside it.
	 */
	public void UpdateCurrentIdx(int idx) {
		nativeSetCurrentIdx(idx);
	}

	public void BitrateUpdate(int idx) {
		nativeSetBitrate2(bitrate_array[bitrate_index], idx);
		setTextOnUiThread(text_bitrate, String.format("%d", bitrate_array[bitrate_index]));
	}

	public void BitrateDec() {
		if (bitrate_index > 0) {
			bitrate_index--;
			BitrateUpdate(mRenderManager.curIdx);
		}
	}

	public void BitrateInc() {
		if (bitrate_index < bitrate_array.length - 1) {
			bitrate_index++;
			BitrateUpdate(mRenderManager.curIdx);
		}
	}

	/**
	 * zoom_index steps within 0..3 through ZoomDec and ZoomInc.
	 */
	public void ZoomUpdate(int idx) {
		nativeSetZoom2(zoom_index, idx);
		setTextOnUiThread(text_zoom, String.format("%d", zoom_index));
	}

	public void ZoomDec() {
		if (zoom_index > 0) {
			zoom_index--;
			ZoomUpdate(mRenderManager.curIdx);
		}
	}

	public void ZoomInc() {
		if (zoom_index < 3) {
			zoom_index++;
			ZoomUpdate(mRenderManager.curIdx);
		}
	}

	/**
	 * Infrared_index steps within 0..2.
	 */
	public void InfraredUpdate(int idx) {
		nativeSetInfrared2(Infrared_index, idx);
		setTextOnUiThread(text_zoom, String.format("%d", zoom_index));
	}

	public void InfraredDec() {
		if (Infrared_index > 0) {
			Infrared_index--;
			InfraredUpdate(mRenderManager.curIdx);
		}
	}

	public void InfraredInc() {
		if (Infrared_index < 2) {
			Infrared_index++;
			InfraredUpdate(mRenderManager.curIdx);
		}
	}

	/**
	 * BrightnessDec and BrightnessInc keep the index within 0..7 when stepping.
	 */
	public void BrightnessUpdate(int idx) {
		nativeSetBrightness2(brightness_index, idx);
	}

	public void BrightnessDec() {
		if (brightness_index > 0) {
			brightness_index--;
			BrightnessUpdate(mRenderManager.curIdx);
		}
	}

	public void BrightnessInc() {
		if (brightness_index < 7) {
			brightness_index++;
			BrightnessUpdate(mRenderManager.curIdx);
		}
	}

	public void ContrastUpdate(int idx) {
		nativeSetContrast2(contrast_index, idx);
	}

	public void ContrastDec() {
		if (contrast_index > 0) {
			contrast_index--;
			ContrastUpdate(mRenderManager.curIdx);
		}
	}

	public void ContrastInc() {
		if (contrast_index < 7) {
			contrast_index++;
			ContrastUpdate(mRenderManager.curIdx);
		}
	}

	public void SaturationUpdate(int idx) {
		nativeSetSaturation2(saturation_index, idx);
	}

	public void SaturationDec() {
		if (saturation_index > 0) {
			saturation_index--;
			SaturationUpdate(mRenderManager.curIdx);
		}
	}

	public void SaturationInc() {
		if (saturation_index < 7) {
			saturation_index++;
			SaturationUpdate(mRenderManager.curIdx);
		}
	}

	/**
	 * Sets the label directly, so it must run on the UI thread; only button clicks call it.
	 */
	public void FlipmirrorUpdate(int idx) {
		nativeSetFlipmirror2(flipmirror_index, idx);
		text_flipmirror.setText(String.format("%d", flipmirror_index));
	}

	public void FlipmirrorDec() {
		if (flipmirror_index > 0) {
			flipmirror_index--;
			FlipmirrorUpdate(mRenderManager.curIdx);
		}
	}

	public void FlipmirrorInc() {
		if (flipmirror_index < 3) {
			flipmirror_index++;
			FlipmirrorUpdate(mRenderManager.curIdx);
		}
	}

	static {
		// Runs when the class loads, before any native method can be called.
		System.loadLibrary("ov780wifi");
	}

	/**
	 * Native code calls this for each slot, but only the first call opens the audio output. The
	 * sample count is scaled by 2/5 in integer math, so 1024 becomes 2048/5 = 409.
	 */
	public void initAout(int sampleRateInHz, int channels, int samples, int idx) {
		Log.d("ov780wifi", "Opening the java audio output");
		if (!mRenderManager.audioInited) {
			Log.d("ov780wifi", "audio init");
			mAout.init(sampleRateInHz, channels, samples * 2/5);
			mRenderManager.audioInited = true;
		} else {
			Log.d("ov780wifi", "audio inited, do nothing");
		}
	}

	/**
	 * Only the slot in audioIdx is played, so at most one stream is heard at a time.
	 */
	public void playAudio(byte[] audioData, int bufferSize, int nbSamples, int idx) {
		if (idx == mRenderManager.audioIdx) {
			mAout.playBuffer(audioData, bufferSize, nbSamples);
		}
	}

	/**
	 * Releases the audio output only when totalRenderNum is 1; with more streams counted, the call
	 * does nothing.
	 */
	public void closeAout(int idx) {
		Log.d("ov780wifi", "Closing the java audio output");
		if (mRenderManager.totalRenderNum == 1) {
			Log.d("ov780wifi", "audio deinit");
			mAout.release();
			mRenderManager.audioInited = false;
		} else {
			Log.d("ov780wifi", "more than one are rendering, do nothing");
		}
	}

	/**
	 * In the single view the size is copied to view 4 as well, and mustInit makes the renderer
	 * reconfigure itself for the new size.
	 */
	public void setVoutSize(int frameWidth, int frameHeight, int idx) {
		mVout[idx].frameWidth = frameWidth;
		mVout[idx].frameHeight = frameHeight;
		mVout[idx].mustInit = true;
		if (mRenderManager.LayoutMode == 1) {
			mVout[4].frameWidth = frameWidth;
			mVout[4].frameHeight = frameHeight;
			mVout[4].mustInit = true;
		}
	}

	/**
	 * The frame also goes to view 4 when the single view shows this slot. mImage keeps the latest
	 * frame from any slot for the photo button.
	 */
	public void GL10displayCallback(byte[] image, int idx) {
		mVout[idx].image = image;
		mVout[idx].hasReceivedFrame = true;
		mGLView[idx].requestRender();
		if (mRenderManager.LayoutMode == 1 && mRenderManager.curIdx == idx) {
			mVout[4].image = image;
			mVout[4].hasReceivedFrame = true;
			mGLView[4].requestRender();
		}
		mImage = image;
		bGetImage = true;
	}

	public void usr_ack_handler_cb(byte[] usrdata, int length) {
		Log.d("ov780wifi", "length = " + usrdata.length);
		// The full reply is kept for the Get and Set pollers, which search it for their own reply
		// strings.
		m_usrdata = new String(usrdata);
		String strAck = new String(usrdata);
		System.out.println("usr_ack_handler_cb(), strAck=  " + strAck);
		// the byte right after "Ret" carries the answer
		int iLength = strAck.indexOf("Ret") + 4 - 1;
		Log.d("ov780wifi", "iLength = " + iLength);
		strAckByte = Byte.toString(usrdata[iLength]);
		// '1' / '0'
		if (strAckByte.equals("49")) {
			m_eAckOne = AckState.myTRUE;
		} else if (strAckByte.equals("48")) {
			m_eAckOne = AckState.myFALSE;
		}
		System.out.println("usr_ack_handler_cb -----------");
		System.out.println("strAckByte = " + strAckByte);
		// 'Y' / 'N' for the low battery query
		if (strAckByte.equals("89")) {
			m_eAckY = AckState.myTRUE;
		} else if (strAckByte.equals("78")) {
			m_eAckY = AckState.myFALSE;
		}
	}

	public void broadcast_msg_handler_cb(byte[] data, int length) {
		int ip = 0;
		int port = 0;
		String str_ip = "";
		int remote = 0;
		byte type = 0;
		byte status = 13;
		int num = 0;
		byte[] name = new byte[1];
		int i;
		Log.d("ov780wifi", "broadcast_msg_handler_cb() --------------");
		if (data == null || data.length < 8) {
			return;
		}
		// Multi-byte values are little-endian: data[0] is the lowest byte. The bytes at 4..7 are
		// printed in that same order, so bytes a, b, c, d become "a.b.c.d:port".
		int magic = (data[0] & 0xff) | ((data[1] & 0xff) << 8)
				| ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 24);
		// local camera: ip address followed by a zero terminated name
		if (magic == OVBroadcast.LOCAL_CAMERA_MAGIC) {
			ip = (data[4] & 0xff) | ((data[5] & 0xff) << 8)
					| ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 24);
			port = OVBroadcast.CAMERA_PORT;
			str_ip = String.format("%d.%d.%d.%d:%d", data[4] & 0xff,
					data[5] & 0xff, data[6] & 0xff, data[7] & 0xff, port);
			num = 1;
			type = 0;
			status = 13;
			remote = 0;
			// The name ends at the first zero byte, after 16 bytes, or at the end of the packet,
			// whichever comes first.
			for (i = 0; i < 16 && i + 8 < data.length && data[i + 8] != 0; i++) {
			}
			int name_len = i;
			name = new byte[name_len];
			for (i = 0; i < name_len; i++) {
				name[i] = data[i + 8];
			}
		}
		// remote list: device count followed by 28 byte records
		if (magic == -1714596232) {
			num = (data[4] & 0xff) | ((data[5] & 0xff) << 8)
					| ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 24);
			// The count is clamped to the whole 28-byte records that fit, so a 70-byte packet
			// allows (70 - 8) / 28 = 2 records.
			int maxNum = (data.length - 8) / 28;
			if (num > maxNum) {
				num = maxNum;
			}
			remote = 1;
		}
		// The table update runs under dev_buf_lock. In the local case num is 1 and the already
		// parsed fields are used; for remote records each 28-byte record gives type at 4, status
		// at 5, a 15-byte name from 7, the port at 22..23 and the address at 24..27.
		synchronized (dev_buf_lock) {
			if (magic == -1714596232 || magic == OVBroadcast.LOCAL_CAMERA_MAGIC) {
				int j = 8;
				for (i = 0; i < num; i++, j += 28) {
					if (remote == 1) {
						ip = (data[j + 24] & 0xff) | ((data[j + 25] & 0xff) << 8)
								| ((data[j + 26] & 0xff) << 16)
								| ((data[j + 27] & 0xff) << 24);
						port = (data[j + 22] & 0xff) | ((data[j + 23] & 0xff) << 8);
						str_ip = String.format("%d.%d.%d.%d:%d",
								data[j + 24] & 0xff, data[j + 25] & 0xff,
								data[j + 26] & 0xff, data[j + 27] & 0xff, port);
						type = data[j + 4];
						status = data[j + 5];
						name = new byte[15];
						for (int y = 0; y < 15; y++) {
							name[y] = data[j + 7 + y];
						}
					}
					int k;
					for (k = 0; k < 8; k++) {
						if (devinfo[k].ipaddr != null
								&& devinfo[k].ipaddr.equals(str_ip)) {
							devinfo[k].online = 10;
							devinfo[k].status = status;
							if (remote == 1) {
								for (int z = 0; z < 28; z++) {
									// devinfo[k].data holds 36 bytes, so the 28-byte record copy
									// always fits.
									devinfo[k].data[z] = data[j + z];
								}
							}
							break;
						}
					}
					if (k >= 8) {
						// The lowest slot without an address is used. When all eight are taken,
						// the rest of the packet is dropped.
						for (k = 0; k < 8 && devinfo[k].ipaddr != null; k++) {
						}
						if (k >= 8) {
							Log.d("ov780wifi", "devinfo list full");
							return;
						}
						devinfo[k].ipaddr = str_ip;
						devinfo[k].name = new String(name);
						devinfo[k].ip = ip;
						devinfo[k].port = port;
						devinfo[k].type = type;
						devinfo[k].status = status;
						devinfo[k].remote = remote;
						devinfo[k].online = 10;
						presentTotalCameraNum++;
						if (remote == 1) {
							for (int z = 0; z < 28; z++) {
								devinfo[k].data[z] = data[j + z];
							}
						}
					}
				}
			}
		}
	}

	/**
	 * An ip of 0 means no address is known, and nothing is started. A started stream is counted,
	 * marked as working and given the audio.
	 */
	public void startDecoding(int ip, int port, int remote, int idx, byte[] data) {
		Log.d("ov780wifi", "Decoder startDecoding");
		if (ip == 0) {
			Log.e("ov780wifi", "Decoding ipaddr empty");
		} else {
			mRenderManager.totalRenderNum++;
			mRenderManager.audioIdx = idx;
			mRenderManager.native_working[idx] = true;
			nativeStart2(ip, port, remote, idx, data);
		}
	}

	/**
	 * Does nothing for an idle slot. Recording is stopped first and its logo updated on the UI
	 * thread. After the native exit, audio moves to the lowest still-working slot, or to -1 when
	 * none is left.
	 */
	public void endDecoding(final int idx) {
		Log.d("ov780wifi", "endDecoding");
		if (!mRenderManager.native_working[idx]) {
			Log.d("ov780wifi", "native not working, do nothing in endDecoding");
		} else {
			if (mRenderManager.IsRecording[idx]) {
				localsavestop2(idx);
				mRenderManager.IsRecording[idx] = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShowRecLogo(idx);
					}
				});
			}
			nativeExit2(idx);
			mRenderManager.totalRenderNum--;
			mRenderManager.native_working[idx] = false;
			if (mRenderManager.audioIdx == idx) {
				// hand the audio over to another working view
				int i;
				for (i = 0; i < 4; i++) {
					if (mRenderManager.native_working[i]) {
						mRenderManager.audioIdx = i;
						break;
					}
				}
				if (i == 4) {
					mRenderManager.audioIdx = -1;
				}
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateStatus(idx);
				}
			});
		}
	}

	public void showMessage() {
		((TextView) findViewById(R.id.textViewInfo)).setText("Display mode is changed");
	}

	/**
	 * Cycles the fit mode 0, 1, 2 and back to 0. Mode 3, set by pinch zoom, also goes back to 0: 3
	 * resets to 0, and 2 + 1 = 3 is folded to 0 by the second check. In the single view the mode
	 * of view 4 changes and label 0 shows it.
	 */
	public void changeDispMode() {
		int idx = mRenderManager.curIdx;
		if (mRenderManager.native_working[idx]) {
			if (mRenderManager.LayoutMode == 1) {
				idx = 4;
			}
			if (mVout[idx].dispmode == 3) {
				mVout[idx].dispmode = 0;
			} else {
				mVout[idx].dispmode++;
			}
			if (mVout[idx].dispmode == 3) {
				mVout[idx].dispmode = 0;
			}
			if (mVout[idx].dispmode == 0) {
				text_info[idx == 4 ? 0 : idx].setText("Best fit");
			}
			if (mVout[idx].dispmode == 1) {
				text_info[idx == 4 ? 0 : idx].setText("Streched");
			}
			if (mVout[idx].dispmode == 2) {
				text_info[idx == 4 ? 0 : idx].setText("Original size");
			}
			mVout[idx].chgdispmode = true;
		}
	}

	/**
	 * Hiding also clears the four info labels, while showing leaves them as they are.
	 */
	public void ShowCtrl(boolean lIsShow) {
		if (lIsShow) {
			buttonMode.setVisibility(View.VISIBLE);
			buttonOption.setVisibility(View.VISIBLE);
			ssButton.setVisibility(View.VISIBLE);
			recButton.setVisibility(View.VISIBLE);
			buttonPhoto.setVisibility(View.VISIBLE);
		} else {
			buttonMode.setVisibility(View.GONE);
			buttonOption.setVisibility(View.GONE);
			ssButton.setVisibility(View.GONE);
			recButton.setVisibility(View.GONE);
			buttonPhoto.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				text_info[i].setText("");
			}
		}
	}

	public void ShowCamList(boolean lIsShow) {
		int visibility = lIsShow ? View.VISIBLE : View.GONE;
		for (int i = 0; i < 8; i++) {
			devinfo[i].button.setVisibility(visibility);
			devinfo[i].textview.setVisibility(visibility);
		}
	}

	boolean bTestPW = false;

	/**
	 * Touch gesture state: a drag begins at the first finger, and a zoom begins when a second
	 * finger goes down more than 10 px away.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	float scale = 1;
	float lastscale = 1.0f;

	/**
	 * Distance between the first two pointers, used as the pinch baseline and as the current pinch
	 * width.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private boolean IsDraged = false;
	private boolean IsZoomed = false;

	/**
	 * The loop leaves idx at 4 when the touched view is the single view, so gestures there act on
	 * Vout 4. Returning false on down and on short moves lets the view's own handling run, which
	 * is how a plain tap still reaches surfaceListener.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int idx = 0;
		for (idx = 0; idx < 4; idx++) {
			if (v == mGLView[idx]) {
				break;
			}
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			start.set(event.getX(), event.getY());
			mode = DRAG;
			// Volume and brightness are captured at the first touch, so a drag changes them
			// relative to their value when the finger went down.
			currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			currentBrightness = tempBrightness;
			return false;
		case MotionEvent.ACTION_UP:
			if (mode == ZOOM) {
				endzoom(idx);
				return true;
			}
			if (mode == DRAG) {
				return OnDragEnd(idx);
			}
			if (mode != NONE) {
				break;
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				float x = event.getX() - start.x;
				float y = event.getY() - start.y;
				float length = FloatMath.sqrt(x * x + y * y);
				// Movements of 10 px or less count as tap jitter and are not treated as a drag.
				if (length > 10f) {
					OnDrag(x, y, idx);
					return true;
				}
				return false;
			} else if (mode == ZOOM) {
				float newdist = spacing(event);
				if (newdist > 10f) {
					scale = newdist / oldDist;
					zoomdisplay(scale, idx);
					return true;
				}
			}
			return false;
		// scale is reset and the zoom starts only when the fingers are more than 10 px apart. Any
		// drag in progress is ended first through OnDragEnd.
		case MotionEvent.ACTION_POINTER_DOWN:
			scale = 1f;
			oldDist = spacing(event);
			if (oldDist > 10f) {
				midPoint(mid, event);
				mode = ZOOM;
				beginzoom(idx);
			}
			return OnDragEnd(idx);
		case MotionEvent.ACTION_POINTER_UP:
			break;
		default:
			return false;
		}
		// Reached by a second finger lifting, or by an up event in an unexpected mode. The zoom is
		// committed and the gesture ends.
		mode = NONE;
		endzoom(idx);
		return true;
	}

	/**
	 * Acts only when a drag actually moved. It skips idle streams, using the current slot in the
	 * single view, and then ends the pan, volume or brightness change according to where the drag
	 * began.
	 */
	private boolean OnDragEnd(int idx) {
		boolean handled = false;
		if (IsDraged) {
			IsDraged = false;
			if (mRenderManager.LayoutMode == 1) {
				if (!mRenderManager.native_working[mRenderManager.curIdx]) {
					return true;
				}
			} else {
				if (!mRenderManager.native_working[idx]) {
					return true;
				}
			}
			switch (IsInRect(idx)) {
			case 0:
				OnPanEnd(idx);
				break;
			case 1:
				OnVolEnd();
				break;
			case 2:
				OnBrightnessEnd();
				break;
			default:
				break;
			}
			handled = true;
		}
		return handled;
	}

	private AudioManager mAudioManager;
	public int startVolume;
	public int maxVolume;
	public int currentVolume;
	public int tempVolume;

	public Boolean startAutoBright;
	public float startBrightness;
	public float currentBrightness;
	public float tempBrightness;

	private void OnBrightnessEnd() {

	}

	private void OnVolEnd() {

	}

	/**
	 * Folds the finished pan into the stored offsets, so the next drag starts from where this one
	 * left the picture.
	 */
	private void OnPanEnd(int idx) {
		mVout[idx].lastxoff = mVout[idx].lastxoff + mVout[idx].mxoffset;
		mVout[idx].lastyoff = mVout[idx].lastyoff + mVout[idx].myoffset;
		mVout[idx].mxoffset = 0;
		mVout[idx].myoffset = 0;
	}

	private void OnDrag(float x, float y, int idx) {

		IsDraged = true;
		boolean isPlaying = false;
		if (mRenderManager.LayoutMode == 1) {
			if (mRenderManager.native_working[mRenderManager.curIdx]) {
				isPlaying = true;
			}
		} else if (mRenderManager.native_working[idx]) {
			isPlaying = true;
		}
		if (isPlaying) {
			switch (IsInRect(idx)) {
			case 0:
				OnPan(x, y, idx);
				break;
			case 1:
				OnVol(x, y);
				break;
			case 2:
				OnBrightness(x, y);
				break;
			default:
				break;
			}
		}
	}

	private void OnBrightness(float x, float y) {
		TextView info = (TextView) findViewById(R.id.textViewInfo);
		// A drag of 500 px spans the full brightness range. From 0.5, a 100 px upward drag (y =
		// -100) gives 0.5 + 0.2 = 0.7. The result is clamped to 0.004..1.
		tempBrightness = currentBrightness - y / 500;
		if (tempBrightness > 1)
			tempBrightness = 1;
		if (tempBrightness < 0.004f)
			tempBrightness = 0.004f;
		String outtext = String.valueOf(tempBrightness);
		info.setText(outtext);
		setBrightness(this, tempBrightness);

	}

	private void OnVol(float x, float y) {
		TextView info = (TextView) findViewById(R.id.textViewInfo);
		maxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A drag of 400 px spans the full volume range. With a maximum of 15 and a start of 5, a
		// 200 px upward drag gives 5 - (int)(-7.5) = 5 + 7 = 12, clamped to 0..max.
		tempVolume = currentVolume - (int) (y / 400 * maxVolume);
		if (tempVolume > maxVolume)
			tempVolume = maxVolume;
		if (tempVolume < 0)
			tempVolume = 0;
		String outtext = String.valueOf(tempVolume);
		info.setText(outtext);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tempVolume, 0);
	}

	private void OnPan(float x, float y, int idx) {
		// x is negated and y kept as is. The renderer reads these as the live offset while IsPan
		// is set.
		mVout[idx].mxoffset = -x;
		mVout[idx].myoffset = y;
		mVout[idx].IsPan = true;
	}

	// left 10%: brightness, right 10%: volume, otherwise pan
	private int IsInRect(int idx) {
		// start.x is the position where the finger first went down, so the region is fixed for the
		// whole drag. It is compared with the surface width reported by that view's Vout.
		if (start.x < 0.1 * mVout[idx].surfaceWidth) {
			return 2;
		} else if (start.x > 0.9 * mVout[idx].surfaceWidth) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * The total scale, zoomedscale * zoomscale, is clamped to 0.5 .. 4 * bestRatio. With
	 * zoomedscale 2, bestRatio 1 and a pinch of 3, the total 6 is cut back to 4 by setting
	 * zoomscale to 2, and the label shows "Zoomed 400%". Display mode 3 marks the picture as
	 * freely zoomed.
	 */
	private void zoomdisplay(float zoomscale, int idx) {
		if (mRenderManager.LayoutMode == 1) {
			if (!mRenderManager.native_working[mRenderManager.curIdx]) {
				return;
			}
		} else {
			if (!mRenderManager.native_working[idx]) {
				return;
			}
		}
		lastscale = zoomscale;
		mVout[idx].zoomscale = lastscale;

		// zoom out 0.5
		if (lastscale * mVout[idx].zoomedscale < 0.5f) {
			mVout[idx].zoomscale = 0.5f / mVout[idx].zoomedscale;
		}

		// zoom in 4.0
		if (lastscale * mVout[idx].zoomedscale > 4.0f * mVout[idx].bestRatio) {
			mVout[idx].zoomscale = 4.0f * mVout[idx].bestRatio / mVout[idx].zoomedscale;
		}

		int zoomratio = (int) (mVout[idx].zoomedscale * mVout[idx].zoomscale * 100);

		mVout[idx].dispmode = 3;
		mVout[idx].chgdispmode = true;
		StringBuilder sb = new StringBuilder();
		sb.append("Zoomed ");
		sb.append(zoomratio);
		sb.append("%");
		if (mRenderManager.LayoutMode == 1) {
			text_info[0].setText(sb.toString());
		} else {
			text_info[idx].setText(sb.toString());
		}
	}

	private void beginzoom(int idx) {
		if (mRenderManager.LayoutMode == 1) {
			if (!mRenderManager.native_working[mRenderManager.curIdx]) {
				return;
			}
		} else {
			if (!mRenderManager.native_working[idx]) {
				return;
			}
		}
		lastscale = 1;
	}

	/**
	 * Commits the pinch by multiplying it into zoomedscale and resetting the live factor to 1, so
	 * the next pinch starts from the current zoom.
	 */
	private void endzoom(int idx) {
		if (mRenderManager.LayoutMode == 1) {
			if (!mRenderManager.native_working[mRenderManager.curIdx]) {
				return;
			}
		} else {
			if (!mRenderManager.native_working[idx]) {
				return;
			}
		}
		mVout[idx].zoomedscale = mVout[idx].zoomedscale * mVout[idx].zoomscale;
		mVout[idx].zoomscale = 1.0f;
	}

	private int Scroll_position;
	public int Scroll_start_position;
	TouchView touchView1;
	RelativeLayout relativeLayout1;
	public boolean EnSettingIsShow = false;
	public boolean EnShowOptions = false;

	/**
	 * The flag holds what the next call will do: true shows the controls, false hides them.
	 * Showing also asks the camera for its mirror state, which can block for up to three seconds.
	 * Every call first resets flipmirror_index to -1.
	 */
	public void ShowEnSettings() {
		flipmirror_index = -1;
		text_frmrate.setText(String.format("%d", frmrate_array[frmrate_index]));
		text_bitrate.setText(String.format("%d", bitrate_array[bitrate_index]));
		text_zoom.setText(String.format("%d", zoom_index));
		text_flipmirror.setText(String.format("%d", flipmirror_index));

		if (EnSettingIsShow) {
			flipmirror_index = GetMirror();
			text_flipmirror.setText(String.format("%d", flipmirror_index));

			ResDecButton.setVisibility(View.VISIBLE);
			ResIncButton.setVisibility(View.VISIBLE);
			FrmrateDecButton.setVisibility(View.VISIBLE);
			FrmrateIncButton.setVisibility(View.VISIBLE);
			BitrateDecButton.setVisibility(View.VISIBLE);
			BitrateIncButton.setVisibility(View.VISIBLE);
			ZoomDecButton.setVisibility(View.VISIBLE);
			ZoomIncButton.setVisibility(View.VISIBLE);
			FlipmirrorDecButton.setVisibility(View.VISIBLE);
			FlipmirrorIncButton.setVisibility(View.VISIBLE);
			text_res.setVisibility(View.VISIBLE);
			text_frmrate.setVisibility(View.VISIBLE);
			text_bitrate.setVisibility(View.VISIBLE);
			text_zoom.setVisibility(View.VISIBLE);
			text_flipmirror.setVisibility(View.VISIBLE);
			EnSettingIsShow = false;
		} else {
			ResDecButton.setVisibility(View.GONE);
			ResIncButton.setVisibility(View.GONE);
			FrmrateDecButton.setVisibility(View.GONE);
			FrmrateIncButton.setVisibility(View.GONE);
			BitrateDecButton.setVisibility(View.GONE);
			BitrateIncButton.setVisibility(View.GONE);
			ZoomDecButton.setVisibility(View.GONE);
			ZoomIncButton.setVisibility(View.GONE);
			FlipmirrorDecButton.setVisibility(View.GONE);
			FlipmirrorIncButton.setVisibility(View.GONE);

			text_res.setVisibility(View.GONE);
			text_frmrate.setVisibility(View.GONE);
			text_bitrate.setVisibility(View.GONE);
			text_zoom.setVisibility(View.GONE);
			text_flipmirror.setVisibility(View.GONE);
			EnSettingIsShow = true;
		}
	}

	/**
	 * Follows the same flag rule as ShowEnSettings. The exit button is shown only in the single
	 * view, while hiding always removes both buttons.
	 */
	public void ShowOptions() {
		if (EnShowOptions) {
			ShowStatisticButton.setVisibility(View.VISIBLE);
			if (mRenderManager.LayoutMode == 1) {
				exitButton.setVisibility(View.VISIBLE);
			}
			EnShowOptions = false;
		} else {
			ShowStatisticButton.setVisibility(View.GONE);
			exitButton.setVisibility(View.GONE);
			EnShowOptions = true;
		}
	}

	private Timer upstatus_timer;
	private TimerTask upstatus_timertask;

	private int timeout;

	public static boolean isAutoBrightness(ContentResolver aContentResolver) {
		boolean automaticBrightness = false;
		try {
			automaticBrightness = Settings.System.getInt(aContentResolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return automaticBrightness;
	}

	/**
	 * Returns the system brightness in 0..255, or 0 when the setting cannot be read.
	 */
	public static int getScreenBrightness(Activity activity) {
		int nowBrightnessValue = 0;
		ContentResolver resolver = activity.getContentResolver();
		try {
			nowBrightnessValue = Settings.System.getInt(resolver,
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nowBrightnessValue;
	}

	public static void setBrightness(Activity activity, float brightness) {
		WindowManager.LayoutParams lp;
		lp = activity.getWindow().getAttributes();
		lp.screenBrightness = brightness;
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * Writes 0 to the system SCREEN_BRIGHTNESS setting; writing system settings needs the
	 * platform's settings-write permission.
	 */
	public static void stopAutoBrightness(Activity activity) {
		Settings.System.putInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 0);
	}

	/**
	 * Sets the system brightness mode to automatic; the listener argument is not used.
	 */
	public static void startAutoBrightness(View.OnClickListener ButtonLis, Activity activity) {
		Settings.System.putInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	/**
	 * Acts only while the current slot is streaming. Stopping a recording also restarts the app
	 * through RestartSystem. Starting one makes sure the folder exists, begins native saving to a
	 * file named after the current time, and zeroes the clock that updateRectime advances each
	 * tick.
	 */
	public void recording() {
		int idx = mRenderManager.curIdx;
		if (mRenderManager.native_working[idx]) {
			if (mRenderManager.IsRecording[idx]) {
				localsavestop2(idx);
				mRenderManager.IsRecording[idx] = false;
				ShowRecLogo(idx);
				RestartSystem();
			} else {
				Calendar c = Calendar.getInstance();
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH) + 1;
				mDay = c.get(Calendar.DAY_OF_MONTH);
				mHour = c.get(Calendar.HOUR_OF_DAY);
				mMinute = c.get(Calendar.MINUTE);
				mSecond = c.get(Calendar.SECOND);

				// file name: /DCIM/Icam/VDyyyy-MM-dd_HH-mm-ss.avi
				StringBuilder sb = new StringBuilder();
				sb.append("/DCIM/Icam/VD").append(mYear).append("-");
				if (mMonth < 10) {sb.append(0);}
				sb.append(mMonth).append("-");
				if (mDay < 10) {sb.append(0);}
				sb.append(mDay).append("_");
				if (mHour < 10) {sb.append(0);}
				sb.append(mHour).append("-");
				if (mMinute < 10) {sb.append(0);}
				sb.append(mMinute).append("-");
				if (mSecond < 10) {sb.append(0);}
				sb.append(mSecond).append(".avi");

				File fPicPath = new File(String.valueOf(Environment.getExternalStorageDirectory()) + "/DCIM/Icam/");
				if (!fPicPath.exists()) {
					fPicPath.mkdirs();
				}
				localsavestart2(Environment.getExternalStorageDirectory() + sb.toString(), idx);
				mRecSecond[idx] = 0;
				mRecMinute[idx] = 0;
				mRecHour[idx] = 0;
				mRenderManager.IsRecording[idx] = true;
				ShowRecLogo(idx);
			}
		}
	}

	/**
	 * In the single view the logo and clock of slot 0 are used, whichever slot is recording.
	 */
	private void ShowRecLogo(int idx) {
		if (mRenderManager.IsRecording[idx]) {
			if (mRenderManager.LayoutMode == 0) {
				reclogoButton[idx].setVisibility(View.VISIBLE);
				rectime[idx].setText("00:00:00");
			} else {
				reclogoButton[0].setVisibility(View.VISIBLE);
				rectime[0].setText("00:00:00");
			}
		} else if (mRenderManager.LayoutMode == 0) {
			reclogoButton[idx].setVisibility(View.GONE);
			rectime[idx].setText("");
		} else {
			reclogoButton[0].setVisibility(View.GONE);
			rectime[0].setText("");
		}
	}

	/**
	 * From four views to one: all four decoders stop, cameras outside the current slot lose their
	 * render flag, and recording in the current slot stops. The last frame is copied to view 4,
	 * and SetAudio restarts the current slot in the background after 6 s. LayoutMode becomes 1
	 * right away. From one view to four: the four views are shown, the current slot is labeled,
	 * and when at most four cameras are known they are spread across the slots.
	 */
	public void doSwitch() {
		LoadingCircle(1000);
		getActivityContext().touchView1.invalidate();
		for (int k = 0; k < 5; k++) {
			mGLView[k].requestRender();
		}
		int idx = mRenderManager.curIdx;
		Log.d("doSwitch", "doSwitch(), mRenderManager.curIdx = " + mRenderManager.curIdx);
		if (mRenderManager.LayoutMode == 0) {
			// switch to the single view
			for (int i = 0; i < 4; i++) {
				// endDecoding also stops the current slot, because SetAudio restarts it further
				// down.
				endDecoding(i);
				if (i != idx) {
					Log.d("doSwitch", "doSwitch(), endDecoding " + i);
					for (int j = 0; j < 8; j++) {
						if (devinfo[j].IsOnRender && devinfo[j].RenderIdx != idx) {
							devinfo[j].button.setBackgroundResource(R.drawable.cam_pon);
							devinfo[j].online = 10;
							devinfo[j].IsOnRender = false;
							devinfo[j].RenderIdx = -1;
						}
					}
				}
				mGLView[i].setVisibility(View.INVISIBLE);
				text_info[i].setText("");
			}
			if (!EnSettingIsShow) {
				ShowEnSettings();
			}
			if (!EnShowOptions) {
				ShowOptions();
			}
			if (mRenderManager.IsRecording[idx]) {
				localsavestop2(idx);
				mRenderManager.IsRecording[idx] = false;
				ShowRecLogo(idx);
			}
			if (mRenderManager.native_working[idx]) {
				FrmrateUpdate(idx);
				BitrateUpdate(idx);
			}
			mGLView[4].setVisibility(View.VISIBLE);
			if (mRenderManager.native_working[idx]) {
				mVout[4].frameWidth = mVout[idx].frameWidth;
				mVout[4].frameHeight = mVout[idx].frameHeight;
				mVout[4].image = mVout[idx].image;
				mVout[4].mustInit = true;
			}
			LoadingCircle(6000);
			SetAudio(mRenderManager.curIdx);
			mRenderManager.LayoutMode = 1;
			return;
		}
		// switch to the four views
		if (!EnSettingIsShow) {
			ShowEnSettings();
		}
		if (!EnShowOptions) {
			ShowOptions();
		}
		if (mRenderManager.IsRecording[idx]) {
			localsavestop2(idx);
			mRenderManager.IsRecording[idx] = false;
			ShowRecLogo(idx);
		}
		if (mRenderManager.native_working[mRenderManager.curIdx]) {
			FrmrateUpdate(idx);
			BitrateUpdate(idx);
		}
		mGLView[4].setVisibility(View.INVISIBLE);
		for (int i = 0; i < 4; i++) {
			mGLView[i].setVisibility(View.VISIBLE);
		}
		mRenderManager.LayoutMode = 0;
		text_info[0].setText("");
		for (int i = 0; i < presentTotalCameraNum + 1; i++) {
			if (devinfo[i].RenderIdx == idx) {
				if (devinfo[i].name == null) {
					text_info[idx].setText("mac: " + devinfo[i].strMAC);
				} else {
					if (!devinfo[i].name.equals("null")) {
						text_info[idx].setText("Name: " + devinfo[i].name);
					} else {
						text_info[idx].setText("mac: " + devinfo[i].strMAC);
					}
					text_info[idx].setVisibility(View.VISIBLE);
				}
			}
		}
		// presentTotalCameraNum is the highest index, so 3 means four cameras, which is one per
		// view.
		if (presentTotalCameraNum <= 3) {
			Distribute_glView();
		}
	}

	/**
	 * Gives logged-in cameras, in table order, the slots 0, 1, 2 and 3. Each SetCamVideo starts
	 * its own worker that also sets curIdx, and all of them reassign the shared dismiss handler.
	 */
	private void Distribute_glView() {
		int glViewIdx = 0;
		for (int i = 0; i < presentTotalCameraNum + 1 && glViewIdx < 4; i++) {
			if (devinfo[i].bDevLogin) {
				SetCamVideo(i, glViewIdx);
				pause_to_new_activity = true;
				if (devinfo[i].name == null) {
					text_info[glViewIdx].setText("mac: " + devinfo[i].strMAC);
				} else {
					if (!devinfo[i].name.equals("null")) {
						text_info[glViewIdx].setText("Name: " + devinfo[i].name);
					} else {
						text_info[glViewIdx].setText("mac: " + devinfo[i].strMAC);
					}
					text_info[glViewIdx].setVisibility(View.VISIBLE);
				}
				glViewIdx++;
			}
		}
	}

	/**
	 * Commands go only through the current slot's stream. When that slot is idle nothing is sent,
	 * and the caller's polling ends with NoAck.
	 */
	public void sendUDC(byte[] barr, int length) {
		int idx = mRenderManager.curIdx;
		if (mRenderManager.native_working[idx]) {
			nativeUDC2(barr, length, idx);
		}
	}

	/**
	 * Pushes the current resolution, frame rate, bitrate, zoom, brightness, contrast, saturation
	 * and infrared to the current slot, for example after a login.
	 */
	public void InitState() {
		int idx = mRenderManager.curIdx;
		ResUpdate(idx);
		FrmrateUpdate(idx);
		BitrateUpdate(idx);
		ZoomUpdate(idx);
		BrightnessUpdate(idx);
		ContrastUpdate(idx);
		SaturationUpdate(idx);
		InfraredUpdate(idx);
	}

	private Button buttonMode;
	private Button buttonOption;
	Handler m_HandlerCircle;
	private boolean IsShowStatistic = false;

	Thread threadSendLogout;

	Thread threadCheck;

	String strAckByte;
	Handler mHandlerLogout;
	boolean bStopCheckOnLine = false;

	String DbPath;
	String AppPath;
	String DbFile = "OV780_Cam_v2.db";

	private static final String column_MAC = "_MAC";
	private static final String column_NAME = "NAME";
	private static final String column_PASSWORD = "PASSWORD";

	/**
	 * Shared by the receiver, the native callbacks, the timer and the worker threads. Index 8
	 * stays empty so checkonline can read one entry past the last camera.
	 */
	public static DevInfo[] devinfo;

	/**
	 * online is a countdown in timer ticks. RenderIdx is the view slot showing the camera, or -1.
	 * data holds 36 bytes, enough for the 28-byte remote record copied into it.
	 */
	class DevInfo {
		int online;
		String ipaddr;
		int ip;
		int avol;
		int port;
		String name;
		byte type;
		byte status;
		int remote;
		String strMAC;
		boolean IsOnRender = false;
		int RenderIdx = -1;
		boolean bDevLogin = false;
		boolean bLowBattery = false;
		byte[] data = new byte[36];
		int camera_record_en = 0;
		byte[] userflag = new byte[8];
		Button button;
		TextView textview;
	}

	/**
	 * Per-slot state for the four streams. audioIdx is the slot that is heard, or -1, and
	 * totalRenderNum counts running decoders.
	 */
	class RenderManager {
		int curIdx = 0;
		int LayoutMode = 0;
		boolean[] native_working = new boolean[4];
		boolean[] IsRecording = new boolean[4];
		public int audioIdx = -1;
		public int totalRenderNum = 0;
		public boolean audioInited = false;
	}

	/**
	 * Each tick lowers online by one, while a displayed camera is held at 20 and so is never
	 * dropped. An entry at 0 or below is removed by shifting every later entry down one place. For
	 * example, with entries 0..2 and entry 1 expiring, entry 2 moves into 1, empty entry 3 moves
	 * into 2, and the count drops from 2 to 1. The entry moved into place is checked on the next
	 * tick.
	 */
	public void checkonline() {
		int i, j;
		Log.d("checkonline()", "presentTotalCameraNum = "
				+ presentTotalCameraNum);
		Log.d("infoReceiver", "checkonline(), presentTotalCameraNum = "
				+ presentTotalCameraNum);
		for (i = 0; i <= presentTotalCameraNum; i++) {
			if (devinfo[i].online <= 0) {
				// drop the device by shifting the following entries down
				for (j = i; j <= presentTotalCameraNum; j++) {
					devinfo[j].avol = devinfo[j + 1].avol;
					devinfo[j].name = devinfo[j + 1].name;
					devinfo[j].ipaddr = devinfo[j + 1].ipaddr;
					devinfo[j].ip = devinfo[j + 1].ip;
					devinfo[j].port = devinfo[j + 1].port;
					devinfo[j].remote = devinfo[j + 1].remote;
					devinfo[j].type = devinfo[j + 1].type;
					devinfo[j].status = devinfo[j + 1].status;
					devinfo[j].strMAC = devinfo[j + 1].strMAC;
					devinfo[j].online = devinfo[j + 1].online;
					devinfo[j].IsOnRender = devinfo[j + 1].IsOnRender;
					devinfo[j].RenderIdx = devinfo[j + 1].RenderIdx;
					devinfo[j].bDevLogin = devinfo[j + 1].bDevLogin;
					devinfo[j].bLowBattery = devinfo[j + 1].bLowBattery;
				}
				Log.d("ov780wifi", "setBackgroundResource .cam_poff");
				presentTotalCameraNum--;
			} else {
				devinfo[i].online--;
				Log.d("checkonline()", i + ",devinfo[].strMAC = "
						+ devinfo[i].strMAC);
				if (devinfo[i].IsOnRender) {
					devinfo[i].online = 20; // bad network connection, give
											// extra timeout
				}
			}
		}
	}

	/**
	 * When native code reports a lost link for a working slot, the camera shown there is stopped
	 * and cleared. Its login and battery flags are reset, and online 0 lets checkonline drop it on
	 * the next tick.
	 */
	public void CheckLinkLost(int idx) {
		if (mRenderManager.native_working[idx]) {
			int i;
			if (nativelinklost2(idx) != 0) {
				for (i = 0; i < 8; i++) {
					if (devinfo[i].RenderIdx == idx) {
						if (!devinfo[i].IsOnRender)
							devinfo[i].button
									.setBackgroundResource(R.drawable.cam_pon);
						Log.d("infoReceiver", "CheckLinkLost(), cam_pon , j = " + i);
						endDecoding(idx);
						devinfo[i].online = 0;
						devinfo[i].IsOnRender = false;
						devinfo[i].RenderIdx = -1;
						devinfo[i].bDevLogin = false;
						devinfo[i].bLowBattery = false;
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs only while statistics are shown, and in the single view only for the current slot. The
	 * label is rewritten only when native code reports changed text.
	 */
	public void updateStatus(int idx) {
		if (IsShowStatistic) {
			if ((mRenderManager.LayoutMode != 1) || (idx == mRenderManager.curIdx)) {
				if (nativeStringChanged2(idx) != 0) {
					try {
						if (mRenderManager.LayoutMode == 0) {
							text_info[idx].setText(nativeGetString2(idx));
						} else {
							text_info[0].setText(nativeGetString2(idx));
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Advances the clock one second per tick, carrying at 60: from 00:00:59 the next tick shows
	 * 00:01:00.
	 */
	protected void updateRectime(int idx) {
		if(mRenderManager.IsRecording[idx])
		{
			mRecSecond[idx]++;
			if(mRecSecond[idx] == 60)
			{
				mRecSecond[idx] = 0;
				mRecMinute[idx]++;
				if(mRecMinute[idx] == 60)
				{
					mRecMinute[idx] = 0;
					mRecHour[idx]++;
				}
			}
			StringBuilder recTime = new StringBuilder();
				
			if(mRecHour[idx]<10){recTime.append(0);}
			recTime.append(mRecHour[idx]).append(":");
			
			if(mRecMinute[idx]<10){recTime.append(0);}
			recTime.append(mRecMinute[idx]).append(":");
			
			if(mRecSecond[idx]<10){recTime.append(0);}
			recTime.append(mRecSecond[idx]);
			if (mRenderManager.LayoutMode == 0) {
				rectime[idx].setText(recTime.toString());
			} else {
				rectime[0].setText(recTime.toString());
			}
		}
	}

	Handler HandlerBattery;
	
	private LogoListener logoLis;
	private ChangeDispMode dispmodeLis;
	private int mHour;
    private int mMinute;
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mSecond; 
    private int[] mRecHour = new int[4];
    private int[] mRecMinute = new int[4];
    private int[] mRecSecond = new int[4];
    private Button reclogoButton[] = new Button[4];
	/**
	 * Written by GL10displayCallback and read by PhotoListener; bGetImage stays false until the
	 * first frame arrives.
	 */
	static boolean bGetImage = false;
	static byte[] mImage;
	static boolean pause_to_alertmode = false;
	private boolean pause_to_new_activity = false;

	private TextView rectime[] = new TextView[4];
    private RecListener recordLis;
    private PhotoListener PhotoLis;
    
	private TextView text_info[] = new TextView[4];

	static boolean[] bMyLowBattery = new boolean[8]; 

	private Vout[] mVout = new Vout[5];
	public GLSurfaceView[] mGLView = new GLSurfaceView[5];

	static String strResolution = null;
	static final String m_strSSID = "Icam";
	private boolean IsWifiEnabled;
	static boolean IsWifiApEnabled;

	static final int WIFI_AP_STATE_UNKNOWN = -1;
	static final int WIFI_AP_STATE_DISABLING = 0;
	static final int WIFI_AP_STATE_DISABLED = 1;
	static final int WIFI_AP_STATE_ENABLING = 2;
	static final int WIFI_AP_STATE_ENABLED = 3;
	static final int WIFI_AP_STATE_FAILED = 4;

	private Aout mAout;
	private infoReceiver receiver;
	private IntentFilter filter;

	private static final String TABLE_NAME = "CamTable";

	/**
	 * Highest used index in devinfo, not a count: -1 means no camera and 3 means four cameras.
	 */
	public int presentTotalCameraNum = -1;
	static int myPresentTotalCameraNum = 0;

	/**
	 * Each index field selects an entry in its array, and the step methods keep it between 0 and
	 * length - 1.
	 */
	public int[][] res_array = { { 640, 240 } }; 
	public int res_index;
	public int res_index_Local;
	public int[] frmrate_array = { 3, 5, 10, 15, 20, 25, 30 };
	public int frmrate_index;
	public int frmrate_index_Local;
	public int[] bitrate_array = { 128, 256, 512, 768, 1024, 1536, 2048, 2560,3072 };
	public int bitrate_index;
	public int zoom_index;
	public int Infrared_index;
	public int brightness_index;
	public int contrast_index;
	public int saturation_index;
	public int flipmirror_index;

	static SharedPreferences settingsActivity = null;
	SharedPreferences.Editor editor;
	
	private TextView text_res;
	private TextView text_frmrate;
	private TextView text_bitrate;
	private TextView text_zoom;
	private TextView text_flipmirror;
	
	private Button ResDecButton;
	private ResDecListener ResDecLis;
	private Button ResIncButton;
	private ResIncListener ResIncLis;
	private Button FrmrateDecButton;
	private FrmrateDecListener FrmrateDecLis;
	private Button FrmrateIncButton;
	private FrmrateIncListener FrmrateIncLis;
	private Button BitrateDecButton;
	private BitrateDecListener BitrateDecLis;
	private Button BitrateIncButton;
	private BitrateIncListener BitrateIncLis;
	private Button ZoomDecButton;
	private ZoomDecListener ZoomDecLis;
	private Button ZoomIncButton;
	private ZoomIncListener ZoomIncLis;
	private Button FlipmirrorDecButton;
	private FlipmirrorDecListener FlipmirrorDecLis;
	private Button FlipmirrorIncButton;
	private FlipmirrorIncListener FlipmirrorIncLis;
	
	private Button ssButton;
	private buttonModeListener buttonModeLis;
	private buttonShareListener buttonShareLis;
	private buttonOptionListener buttonOptionLis;
	private updateListener updateLis;
	private surfaceListener surfLis;
	private Button recButton;
	private Button buttonPhoto;
	private Button exitButton;
	private Button ShowStatisticButton;
	private Button endButton;
	private Button nxButton;
	private Button preButton;
	private EditText editPw;

	Boolean bAUTO_OPEN_AP;
	Context mContext;
	private final boolean LOCALSAVE_EN = false;
	/**
	 * Lock object for the device table updates in broadcast_msg_handler_cb.
	 */
	private byte[] dev_buf_lock = new byte[0];
	
	String strMyIP[] = new String[8];

	public RenderManager mRenderManager;

	private static OV780wifi sInstance;

	public static OV780wifi getActivityContext() {
		return sInstance;
	}

	/**
	 * Written by the native reply callback and polled by the command methods. Each command resets
	 * the field to NoAck when it finishes, so a late reply can still be taken as the answer to the
	 * next command.
	 */
	static AckState m_eAckOne = AckState.NoAck;
	static AckState m_eAckY = AckState.NoAck;
	static String m_usrdata;

	static ProgressDialog progressDialog;

	Cursor cur1;
	SQLiteDatabase mSQLiteDatabase;

}
