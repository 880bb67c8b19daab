/*
 * Shows one multimeter channel full-screen in landscape and turns button presses and swipes into
 * commands for the connected meter. onCreate reads a client address from the launching intent,
 * finds that client through MultimeterActivity and gives it to the MultimeterChannelView, which
 * owns the current client from then on. onResume attaches click and long-click listeners and
 * registers a series callback, and onPause removes the callback and pauses the view. Each command
 * goes through cWriteCmd as a two-byte write. The meter series (OW18, OW20, B33) decides which
 * buttons are shown and what they send.
 */
package com.bradario.Multimeter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.bradario.Multimeter.ble.BluetoothLeClient;
import com.bradario.Multimeter.tools.ProcessTool;
import com.owon.MultimeterBLE.R;

public final class MultimeterSingleChannelActivity extends Activity implements
		OnTouchListener, OnGestureListener {

	private static final boolean Debug = false;
	private static final String TAG = "MultimeterSingleChannelActivity";

	private static final int REQUEST_CODE_DEVICE_PICKER = 0;
	private static final int REQUEST_CODE_TTS_CHECK_DATA = 1;

	private MultimeterChannelView mChannelView;
	private GestureDetector mGestureDetector;
	/**
	 * A fling needs more than 50 px of horizontal travel, and because the velocity test is strict
	 * against 0, any nonzero horizontal speed passes.
	 */
	private static final int FLING_MIN_DISTANCE = 50;
	private static final int FLING_MIN_VELOCITY = 0;
	private TextView holdbtn;
	private TextView real;
	private TextView hz;
	/**
	 * These are the first bytes of the two-byte commands built in cWriteCmd: select 1, range 2,
	 * hold 3, rel 4, hz 5, max 6; pressOnce shares the value 1 with selectPress.
	 */
	private final byte longPress=0,pressOnce=1,selectPress = 1,rangePress = 2,holdPress=3,relPress = 4,hzPress=5,maxPress=6;	

	/**
	 * The body is empty, so every MSG_DEBUG call in this class has no effect and only MSG_ERROR
	 * reaches the log.
	 */
	@SuppressLint("LongLogTag")
	private void MSG_DEBUG(String msg) {
	}

	@SuppressLint("LongLogTag")
	private void MSG_ERROR(String msg) {
		Log.e(TAG, "[ Multimeter ][ MultimeterSingleChannelActivity ] :: Error :: " + msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MSG_DEBUG("onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		setContentView(R.layout.multimeter_single_channel_activity);

		mChannelView = (MultimeterChannelView)findViewById(R.id.multimeter_single_channel_activity);
		mChannelView.setMode(2);

		Intent intent = getIntent();
		// Only ACTION_VIEW_SINGLE_CHANNEL is accepted; any other action logs an error and finishes
		// before a gesture detector exists.
		if (intent.getAction().equals(MultimeterClient.ACTION_VIEW_SINGLE_CHANNEL)) {
			String clientAddress = intent.getStringExtra(MultimeterClient.EXTRA_CLIENT);
			// An empty address skips the lookup, so the view starts with no client; a non-empty
			// address that cannot be found ends the activity.
			if (!clientAddress.equals("")) {
				// Get client from MultimeterActivity
				//
				MultimeterClient mClient = MultimeterActivity.getClient(clientAddress);
				if (mClient == null) {
					// Error
					//
					MSG_ERROR("Client not found, address: "+clientAddress+", finish...");
					finish();
					return;
				}
				mChannelView.setClient(mClient);
			}

			//
			// Check TTS voice data
			//
			try{
				Intent checkIntent = new Intent();
				checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				// The answer arrives in onActivityResult under REQUEST_CODE_TTS_CHECK_DATA, where
				// speech gets switched on or off; if the launch throws, only a toast appears and
				// that switch never happens.
				startActivityForResult(checkIntent, REQUEST_CODE_TTS_CHECK_DATA);
			}
			catch (Exception e) {
				Toast.makeText(MultimeterSingleChannelActivity.this, "ACTION_CHECK_TTS_DATA FAILED", Toast.LENGTH_SHORT).show();
			}

			// The layout sends its touches to onTouch, which feeds this detector. Making the
			// layout long-clickable lets it consume ACTION_DOWN even though onDown returns false,
			// so the later move and up events still arrive and onFling can fire.
			mGestureDetector = new GestureDetector(this, this);
			LinearLayout mLayoutView = (LinearLayout) findViewById(R.id.multimeter_single_channel_activity);
			mLayoutView.setOnTouchListener(this);
			mLayoutView.setLongClickable(true);
		}
		else {
			// Error
			//
			MSG_ERROR("Unexpected start actoin: "+intent.getAction()+", finish...");
			finish();
			return;
		}
	}

	@Override
	public synchronized void onResume () {
		MSG_DEBUG("onResume");
		super.onResume();

		MultimeterClient.setIntervalTime(0);
		// These start calls pair with mChannelView.pause and pauseBattary in onPause.
		mChannelView.resume();
		mChannelView.postBattary();

		TextView v;

		// Listeners are attached again on every resume. A missing view is skipped rather than
		// treated as an error.
		v = (TextView)findViewById(R.id.predev);
		if (v != null)
			v.setOnClickListener(onNavigationListener);

		v = (TextView)findViewById(R.id.nextdev);
		if (v != null)
			v.setOnClickListener(onNavigationListener);

		v = (TextView)findViewById(R.id.single_multi_page);
		if (v != null)
			v.setOnClickListener(onNavigationListener);

		v = (TextView)findViewById(R.id.single_chart_page);
		if (v != null)
			v.setOnClickListener(onNavigationListener);

		v = (TextView)findViewById(R.id.single_exit);
		if (v != null)
			v.setOnClickListener(onNavigationListener);

		v = (TextView)findViewById(R.id.select);
		if (v != null) {
			v.setOnClickListener(onNavigationListener);
			v.setOnLongClickListener(onLongClick);
		}

		// hz, holdbtn and real are kept in fields because onSeriesChange later changes their
		// visibility and text.
		hz = (TextView)findViewById(R.id.hz);
		if (hz != null){
			hz.setOnClickListener(onNavigationListener);
			hz.setOnLongClickListener(onLongClick);
		}
		holdbtn = (TextView)findViewById(R.id.holdbtn);
		if (holdbtn != null){
			holdbtn.setOnClickListener(onNavigationListener);
			holdbtn.setOnLongClickListener(onLongClick);
		}
		v = (TextView)findViewById(R.id.Range);
		if (v != null){
			v.setOnClickListener(onNavigationListener);
			v.setOnLongClickListener(onLongClick);
		}
		real = (TextView)findViewById(R.id.Real);
		if (real != null){
			real.setOnClickListener(onNavigationListener);
			real.setOnLongClickListener(onLongClick);
		}
		// The cast requires the view's client to be a BluetoothLeClient or null.
		BluetoothLeClient client=(BluetoothLeClient) mChannelView.getClient();

		System.out.println("on resume "+client);
		if (client!=null){
			System.out.println(client.getBleSeries().getSeriesID());
			onSeriesChange();
			// The series callback is set on every resume and cleared in onPause. onSeriesChange
			// posts its work to the UI thread, so the callback may fire from any thread.
			client.setCallback(new BluetoothLeClient.Callback() {

				@Override
				public void onSetSeries() {
					onSeriesChange();
				}
			});
		}
		initMin_MaxBtnClickListener();


	}

	/**
	 * Updates the hold, rel and hz buttons for the series of the current client
	 */
	private void onSeriesChange(){
		// isOw18 and isOw20 read the view's current client, so this must only run while a client
		// is set.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// OW18 and OW20 meters hide Hold and Rel and add Δ to the frequency label; every
				// other series shows both buttons.
				if (isOw18() || isOw20()){
					holdbtn.setVisibility(Button.INVISIBLE);
					real.setVisibility(Button.INVISIBLE);
					hz.setText("Δ/Hz/Duty");
				}
				else{
					holdbtn.setVisibility(Button.VISIBLE);
					real.setVisibility(Button.VISIBLE);
					hz.setText("Hz/Duty");
				}				
			}
		});
	}

	@Override
	public synchronized void onPause () {
		MSG_DEBUG("onPause");
		super.onPause();

		// onResume sets the callback again.
		BluetoothLeClient client=(BluetoothLeClient) mChannelView.getClient();
		// Clearing the callback stops series changes from touching these views while the activity
		// is paused.
		if (client!=null)
			client.setCallback(null);
		mChannelView.pause();
		mChannelView.pauseBattary();
	}

	@Override
	public void onStart() {
		MSG_DEBUG("onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		MSG_DEBUG("onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		MSG_DEBUG("onDestroy");
		super.onDestroy();

		mChannelView.destory();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MSG_DEBUG("onActivityResult, requestCode = "+requestCode+", resultCode = "+resultCode);
		// This branch matches the layout id used as a request code, so it only handles results
		// from a startActivityForResult call made with that id.
		if (requestCode == R.id.multimeter_single_channel_activity) {
			// Device select page
			//
			if (resultCode == Activity.RESULT_OK) {
				String deviceName = data.getStringExtra(BluetoothDevice.EXTRA_NAME);
				String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				MSG_ERROR("onActivityResult, select device: "+deviceName+" ( "+deviceAddress+" )");

				// A new client is created for the picked address and replaces the view's client.
				MultimeterClient mClient = MultimeterActivity.onCreateClient(this, deviceAddress);
				mChannelView.setClient(mClient);

				// Two follow-ups run on the main looper after fixed delays rather than on a
				// connection event: the max/min button is set up after 2 s and the battery post
				// runs after 6 s.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						initMin_MaxBtnClickListener();
					}
				}, 2000);
			
			
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mChannelView.postBattary();
					}
				}, 6000);
			}
		}
		else
			if (requestCode == REQUEST_CODE_TTS_CHECK_DATA) {
				// STOP TTS INIT
				//
				if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
					MSG_DEBUG("onActivityResult, check TTS voice data success");
					// Yes - Launch mTTS engine
					//
					mChannelView.setTTSEnabled(true);
				}
				else {
					MSG_DEBUG("onActivityResult, check TTS voice data fail, resultCode = "+resultCode);
					// No - Don't Launch mTTS engine
					//
					mChannelView.setTTSEnabled(false);

					// Launch voice data download
					//
					Intent installIntent = new Intent();
					installIntent.setAction( TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA );
					try {
						startActivity(installIntent);
					}
					catch (Exception e) {
						System.err.println("TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA ERROR");
					}
				}
			}
	}


	/**
	 * 
	 * Handler of clicking buttons
	 * 
	 */
	private OnClickListener onNavigationListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			MSG_DEBUG("onClick, View: "+v.getId() + ", Tag: "+v.getTag());

			MultimeterClient mClient = mChannelView.getClient();
			// A missing client is only logged and the dispatch goes on. cWriteCmd then does
			// nothing, while the navigation branches still run.
			if (mClient == null) {
				// Error
				//
				MSG_ERROR("onClick.mClient == null ");
			}
			// goPrev
			//
			if (v.getId() == R.id.predev)
				goPrevDev(mClient);
			else
				// goNext
				//
				if (v.getId() == R.id.nextdev) {
					goNextDev(mClient);
				}
				else
					// switch back to the multi channel page
					//
					if (v.getId() == R.id.single_multi_page) {
						// This opens the multi-channel activity and broadcasts the current
						// client's address, or "" when there is none, with reason 5.
						Intent mIntent = new Intent(MultimeterSingleChannelActivity.this, MultimeterActivity.class);
						MultimeterSingleChannelActivity.this.startActivity(mIntent);
						Intent broadcastIntent = new Intent("com.bradario.Multimeter.MultimeterClient.action_view_multi_channel");
						broadcastIntent.putExtra(MultimeterClient.EXTRA_CLIENT, 
								(mClient != null ? mClient.getAddress() : ""));
						broadcastIntent.putExtra(MultimeterClient.EXTRA_REASON, 5);
						MultimeterSingleChannelActivity.this.sendBroadcast(broadcastIntent);

					}
					else if (v.getId()==R.id.single_chart_page){
						startActivity(new Intent(MultimeterSingleChannelActivity.this, MultimeterChartActivity.class));
					}
					else{
						if (v.getId() == R.id.single_exit)
							openPopupMenuForExit(v);
						else
							if (v.getId() == R.id.select) 
								cWriteCmd(mClient,selectPress,false);
							else if(v.getId() == R.id.Range) 
								cWriteCmd(mClient,rangePress,false);
							else if(v.getId() == R.id.holdbtn) 
								cWriteCmd(mClient,holdPress,false);
							else if(v.getId() == R.id.Real) 
								cWriteCmd(mClient,relPress,false);
							else if(v.getId() == R.id.hz) 
								cWriteCmd(mClient,hzPress,false);
							else if(v.getId() == R.id.max_min) 
							{
								
								
								// On OW18 and OW20 the max_min button reads Hold, so it sends the
								// hold code 3; other series send the max code 6.
								if (isOw18()||isOw20())
									cWriteCmd(mClient,holdPress,false);		
								else
									cWriteCmd(mClient,maxPress,false);
							}								

					}
		}
	};

	private OnLongClickListener onLongClick =new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// A long press on Real sends nothing at once: disconnectBlueTooth first asks for
			// confirmation.
			MSG_ERROR("onLongClick, View##: "+v.getId());
			MultimeterClient mClient = mChannelView.getClient();
			if (v.getId() == R.id.select) 
				cWriteCmd(mClient,selectPress,true);
			else if(v.getId() == R.id.Range) 
				cWriteCmd(mClient,rangePress,true);
			else if(v.getId() == R.id.holdbtn) 
				cWriteCmd(mClient,holdPress,true);
			else if(v.getId() == R.id.Real) 
				disconnectBlueTooth(mClient);
			else if(v.getId() == R.id.hz) 
				cWriteCmd(mClient,hzPress,true);
			else if(v.getId() == R.id.max_min) 
				if (isOw18()||isOw20())
					cWriteCmd(mClient,holdPress,true);		
				else
					cWriteCmd(mClient,maxPress,true);
    

			// Returning true consumes the long press, so the click listener does not also fire for
			// the same touch.
			return true;

		}

	};

	
	/**
	 * Passes touch events on the layout to the gesture detector
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		MSG_DEBUG("onTouch, View: "+v.getId());

		// onFling is the only detector callback here that acts; the others return false or do
		// nothing.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		MSG_DEBUG("onFling");

		// Down at x=300 and up at x=200 gives 300−200=100>50, a leftward swipe, so the previous
		// device is shown; the mirror case shows the next device.
		if (e1.getX()-e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX )>FLING_MIN_VELOCITY) {
			// Fling left
			//		
			goPrevDev(mChannelView.getClient());
		} 
		else if (e2.getX()-e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX)>FLING_MIN_VELOCITY) {
			// Fling right
			//
			goNextDev(mChannelView.getClient());
		}
		return false;
	}

	/**
	 * Asks MultimeterActivity for the client one step back. A null result leaves the view
	 * unchanged; otherwise the battery, the series-dependent buttons and the max/min button are
	 * refreshed for the new client.
	 */
	private void goPrevDev(MultimeterClient mClient){
		mClient=MultimeterActivity.getNextClient(mClient, -1);
		if (mClient != null) {
			mChannelView.updateClientView(mClient);
			mChannelView.postBattary();
			onSeriesChange();
			initMin_MaxBtnClickListener();
		}		
	}
	/**
	 * Same as goPrevDev, stepping one client forward.
	 */
	private void goNextDev(MultimeterClient mClient){
		mClient = MultimeterActivity.getNextClient(mClient,1);
		if (mClient != null) {
			mChannelView.updateClientView(mClient);
			mChannelView.postBattary();
			onSeriesChange();
			initMin_MaxBtnClickListener();
		}
	}
	/**
	 * Builds {code, flag}, where the flag is 1 for a short press and 0 for a long press. A short
	 * select gives {1,1}; a long hold gives {3,0}.
	 */
	private void cWriteCmd(MultimeterClient mClient,byte cmd,boolean longPress) {
		if (mClient == null) 
			return;

			// second byte: 1 for a short press, 0 for a long press
			byte[] result = { cmd, !longPress ? (byte)1:(byte) 0 };
			try {
				// The 200 ms sleep runs on the calling thread, which for the button handlers is
				// the UI thread. If the sleep is interrupted, the write is skipped.
				Thread.sleep(200);
				mClient.cwrite(result);
			} catch (InterruptedException e) {
				e.printStackTrace();
				MSG_ERROR("cwrite sleep"+ e);
			}
	
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MSG_DEBUG("onCreateOptionsMenu");
		//
		// Load layout R.menu.option_menu
		//
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows About in the action bar with its text when there is room.
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.about), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.about:
			MSG_DEBUG("onOptionsItemSelected, R.id.about:");
			startActivity(new Intent(MultimeterSingleChannelActivity.this, AboutActivity.class));
			return true;
		case R.id.menu_exit:
			MSG_DEBUG("onOptionsItemSelected, R.id.menu_exit:");
			exitDialog();
			return true;
		default:
			return false;
		}
	}

	/**
	 * 
	 * Create option menu
	 * 
	 */
	@Override
	public void openOptionsMenu() {
		super.openOptionsMenu();
	}

	/**
	 * 
	 * Create option menu for exit button
	 * 
	 * @param viewSource
	 */
	private void openPopupMenuForExit(View viewSource) {
		MSG_DEBUG("onCreatePopupMenu");
		// The popup loads the same option_menu resource and routes its items to
		// onOptionsItemSelected, so it acts like the options menu.
		PopupMenu mPopupMenu = new PopupMenu(this, viewSource);
		//
		// Load layout R.menu.option_menu
		//
		mPopupMenu.getMenuInflater().inflate(R.menu.option_menu, mPopupMenu.getMenu());
		mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		mPopupMenu.show();
	}

	private void exitDialog() {
		AlertDialog mExitDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.dialog_message_exit)).setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming ends the whole process through ProcessTool; Cancel just closes the
				// dialog.
				ProcessTool.killProcess(MultimeterSingleChannelActivity.this);
			}
		}).setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		}).create();

		mExitDialog.show();
	}
	private void disconnectBlueTooth(final MultimeterClient mClient) {
		AlertDialog mDisconnectDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.dialog_message_disconn_Bt)).setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
		// After confirmation this sends a long Rel press, {4,0}.
		cWriteCmd(mClient,relPress,true);  
				
			}
		}).setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		}).create();

		mDisconnectDialog.show();
	}
	
	/**
	 * Runs on resume, after a device switch and 2 s after a device is picked; it returns early
	 * without a view or a client. B33 meters get a blank, inert button; other series get the
	 * label, selector background and both listeners.
	 */
	private void initMin_MaxBtnClickListener(){
		TextView maxMinBtn  = (TextView) findViewById(R.id.max_min);
		
		if (maxMinBtn==null)
			return;
		BluetoothLeClient mClient = (BluetoothLeClient) mChannelView.getClient();
		if (mClient == null)
			return;
		if (!mClient.getBleSeries().isB33()){
			
				if (isOw18()||isOw20())
					maxMinBtn.setText("Hold");
				else
					maxMinBtn.setText("Max/Min");
				maxMinBtn.setBackground(getResources().getDrawable(R.drawable.x_btn_selector));
				maxMinBtn.setOnClickListener(onNavigationListener);
				maxMinBtn.setOnLongClickListener(onLongClick);
		}
		else{
			maxMinBtn.setText("");
			maxMinBtn.setBackground(getResources().getDrawable(R.drawable.single_btn));
			maxMinBtn.setOnClickListener(null);
			maxMinBtn.setOnLongClickListener(null);
		}
		
	}
	
	/**
	 * Requires the view's client to be a non-null BluetoothLeClient, because it dereferences the
	 * result of the cast.
	 */
	private boolean isOw18(){
		BluetoothLeClient mClient = (BluetoothLeClient) mChannelView.getClient();
		return mClient.getBleSeries().isOW18();
	}
	private boolean isOw20(){
		BluetoothLeClient mClient = (BluetoothLeClient) mChannelView.getClient();
		return mClient.getBleSeries().isOW20();
	}
}
