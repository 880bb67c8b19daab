/*
 * Shows multimeter readings as a line chart, with one tab per series whose list shows the same
 * readings as rows. A series comes from a connected client (listed by
 * MultimeterActivity.getClients) or from a file path. The file path arrives in the launch intent
 * or from FileChooserActivity. Every series is one HashMap in mSeriesList, found by its address.
 * The map holds the chart series, its renderer, its color, its row list and its adapter. The
 * broadcast receiver adds a point and a row for each ACTION_DATA_RECEIVED. It also adds or removes
 * series on client state changes, while mHandler repaints and refreshes an address's list on
 * MESSAGE_ADD_DATA_COMPLETE. onCreate must build cc and the TabHost before any series is added.
 */
package com.bradario.Multimeter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.bradario.Multimeter.ble.BluetoothLeClient;
import com.bradario.Multimeter.control.ChartControl;
import com.bradario.Multimeter.control.PreferenceControl;
import com.bradario.Multimeter.control.SetControl;
import com.owon.MultimeterBLE.R;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class MultimeterChartActivity extends FragmentActivity implements TabHost.TabContentFactory {
	private static final String TAG = "MultimeterChartActivity";
	/**
	 * Constant false, so MSG_DEBUG writes nothing and only MSG_ERROR reaches the log.
	 */
	private static final boolean Debug = false;

	// Write/Read Data Setup
	private static final int REQUEST_CODE_FILE_CHOOSER= 0;
	/**
	 * Both request codes launch FileChooserActivity; onActivityResult uses the code to tell a file
	 * to chart (0) from a file to share (1).
	 */
	private static final int REQUEST_CODE_SHARE_CHOOSER= REQUEST_CODE_FILE_CHOOSER + 1;
	
	// Msg
	static final int MESSAGE_ADD_DATA_COMPLETE= 1;

	// AchartEngine 
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	/**
	 * Holds one XYSeriesRenderer per series. achartengine pairs series and renderers by index, so
	 * addSeries appends to both models and removeSeries removes from both.
	 */
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private GraphicalView mChartView;
	/**
	 * Checked only when enabling the open-file menu items; series added for clients are not
	 * counted against it by addSeries.
	 */
	private static final int MAX_SERIES= 5;
	/**
	 * Eight colors; getColorForSeries hands out the first one no current series uses.
	 */
	public static final int[] COLOR_MATRIX = {Color.YELLOW, Color.RED, Color.GREEN, Color.MAGENTA, Color.WHITE, Color.CYAN, Color.BLUE, Color.GRAY};
	private static final int defaultColor = COLOR_MATRIX[0];

	// Series
	private List<HashMap<String, Object>> mSeriesList= new ArrayList<HashMap<String, Object>>();  

	// TabGroup	
	private TabHost mTabHost;
	/**
	 * Used as the parent when inflating tab content, so the layout params fit without attaching
	 * the view.
	 */
	private TabWidget mTabWidget;
	/**
	 * Kept parallel to the tabs, one color per tab in tab order, and passed to cc.updateTab.
	 */
	private List<Integer> mTabColorList= new ArrayList<Integer>();
	/**
	 * The list view most recently created by createTabContent or scrolled by the user; auto-scroll
	 * on new data acts on it.
	 */
	private ListView currentListView;

	// Other Setup
	private boolean onAutoScroll= true;

	// AppInstance
	ChartControl cc; 
	private int decimalSymbolSelect= 0;

	// HasInitMaxAndMin, for Y Axis
	private boolean hasInitMaxAndMin= false;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		MSG_DEBUG("onRestoreInstanceState");
		
		// The chart view and the series list were built in onCreate on the current dataset and
		// renderer, and the series reload their readings there, so the saved ones are not taken.
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		MSG_DEBUG("onSaveInstanceState");
		
		// XYMultipleSeriesDataset and XYMultipleSeriesRenderer are Serializable, which
		// putSerializable needs; they are stored under "dataset" and "renderer".
		outState.putSerializable("dataset", mDataset);			
		outState.putSerializable("renderer", mRenderer);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MSG_DEBUG("onCreate");
		// cc is created right after this and before initXYMultipleSeriesRenderer and addSeries,
		// both of which read limits and fill mode from it.
		super.onCreate(savedInstanceState);

		// Create instance
		cc= new ChartControl(this);

		// Setup request window and request orientation
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature and the fullscreen flags come before setContentView, since Android
		// rejects window features requested after the content is set.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		// Layout
		setContentView(R.layout.multimeter_chart_activity);

		// Setup TabHost
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		mTabWidget = (TabWidget)findViewById(android.R.id.tabs);
		// A TabHost found with findViewById must be set up before tabs are added, so this runs
		// before any addSeries call.
		mTabHost.setup();
		mTabHost.setOnTabChangedListener(mTabListener);

		// Setup AchartEngine
		initXYMultipleSeriesRenderer();

		// Chart
		LinearLayout chart = (LinearLayout) findViewById(R.id.chart);
		// The chart view keeps references to mDataset and mRenderer. Series added or removed on
		// those models later appear after a repaint, with no new view.
		mChartView = ChartFactory.getLineChartView(this, mDataset, mRenderer);
		chart.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Get Intent
		Intent intent = getIntent();
		// A launch with a file path charts only that file; otherwise every current client gets a
		// series.
		if(intent.hasExtra("extra_open_file_path")) {
			String path= intent.getStringExtra("extra_open_file_path");	

			MSG_ERROR("ACTION_OPEN_FILE, addSeries path:" +path);
			if(!addSeries(path)) {
				MSG_ERROR("ACTION_OPEN_FILE, addSeries fail");
			}
		}
		else {
			initClientsSeries();
		}

		// Register Receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(MultimeterClient.ACTION_CLIENT_STATE_CHANGED);
		filter.addAction(MultimeterClient.ACTION_DATA_RECEIVED);
		// The export flag exists from API 33; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts
		// out of mReceiver.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(mReceiver, filter);
		}
		
	}
	
	@Override
	public void onResume() {
		MSG_DEBUG("onResume");
		super.onResume();

		//Load Setting
		MultimeterClient.setIntervalTime(SetControl.getInterval(this));

		//Set bounds and range
	
		mRenderer.setPanLimits(new double[]{0, cc.getRecNum(),cc.getLowLimit(),cc.getHiLimit()});
		mRenderer.setZoomLimits(new double[]{0, cc.getRecNum(),cc.getLowLimit(),cc.getHiLimit()});
      
		//Set Fill mode and color
		if (mSeriesList!= null) {
			// The fill mode may have changed in settings, so it is re-applied to every existing
			// series renderer before the repaint.
			for(int i= 0; i< mSeriesList.size(); i++) {
				XYSeriesRenderer mSeriesRenderer= (XYSeriesRenderer)mSeriesList.get(i).get("renderer");
				mSeriesRenderer.setFillBelowLine(cc.getFillMode(this));
			}
		}
		if(mChartView != null) {
			mChartView.repaint();
		}
		
		//Set button action
		TextView button = (TextView) findViewById(R.id.multi_page);
		if(button != null) {
			button.setOnClickListener(clickListener);
		}   
		button = (TextView) findViewById(R.id.single_page);
		if(button != null) {
			button.setOnClickListener(clickListener);
		}
          
		button = (TextView) findViewById(R.id.exit);
	    if(button != null) {
	    	button.setOnClickListener(clickListener);
	    }
	}	
		
	@Override
	public synchronized void onPause() {
  		MSG_DEBUG("onPause");
		super.onPause();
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

		// Pairs with the registration in onCreate, so the receiver lives for the whole life of the
		// activity.
		unregisterReceiver(mReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MSG_DEBUG("onCreateOptionsMenu");

		getMenuInflater().inflate(R.menu.chart_popup_menu, menu);
		return true;
	}	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// icon
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.open_file), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.save_data), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.clear_data), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.settings), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
       
		// At MAX_SERIES series (5), no further file can be opened; below that the item is
		// re-enabled.
		if(mSeriesList != null && mSeriesList.size() >= MAX_SERIES) {
			menu.findItem(R.id.open_file).setEnabled(false);
		}
		else {
			menu.findItem(R.id.open_file).setEnabled(true);
		}	           
		// save_data
		List<MultimeterClient> clients= MultimeterActivity.getClients(); 
		if(clients != null) {
			if(clients.size() == 0) {
				menu.findItem(R.id.save_data).setEnabled(false);
			}
			else {
				menu.findItem(R.id.save_data).setEnabled(true);
			}
		}else {
			menu.findItem(R.id.save_data).setEnabled(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(onClickFuncMenu(item)){
			return true;
		}		
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("CheckResult")
	boolean onClickFuncMenu(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.chart_menu_exit:   
			MSG_DEBUG("onOptionsItemSelected, Exit");
			cc.exitDialog(this);
			return true;

		case R.id.open_file: 
			// From API 23, WRITE_EXTERNAL_STORAGE is asked at runtime. If it is granted the action
			// runs. A denial that can still be explained shows one toast. A denial with no
			// rationale (the user chose not to be asked again) shows the toast asking to grant it
			// by hand.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		        permissionsApply(new Consumer<Permission>() {
		            @Override
		            public void accept(Permission permission) {
		                if (permission.granted) {
		                    openFileDialog(REQUEST_CODE_FILE_CHOOSER);
		                } else if (permission.shouldShowRequestPermissionRationale) {
		                    Toast.makeText(MultimeterChartActivity.this, getResources().getString(R.string.permission_failed_open_file), Toast.LENGTH_LONG).show();
		                } else {                	
		                	Toast.makeText(MultimeterChartActivity.this, getResources().getString(R.string.permission_failed_open_file_manually), Toast.LENGTH_LONG).show();
		                }
		            }
		        });        
			}
			else {
				openFileDialog(REQUEST_CODE_FILE_CHOOSER);
			}
			return true;

		case R.id.save_data:
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		        permissionsApply(new Consumer<Permission>() {
		            @Override
		            public void accept(Permission permission) {
		                if (permission.granted) {
		                	// Saving is followed by clearData, which empties client series and
		                	// drops file series from the chart.
		                	SetControl.saveData(MultimeterChartActivity.this);
		                	clearData();
		                } else if (permission.shouldShowRequestPermissionRationale) {
		                    Toast.makeText(MultimeterChartActivity.this, getResources().getString(R.string.permission_failed_save_date), Toast.LENGTH_LONG).show();
		                } else {                	
		                	Toast.makeText(MultimeterChartActivity.this, getResources().getString(R.string.permission_failed_save_date_manually), Toast.LENGTH_LONG).show();
		                }
		            }
		        });        
			}
			else {
				SetControl.saveData(this);
				clearData();
			}
			return true;  

		case R.id.clear_data:
			clearData();
			return true;
		
		case R.id.share_file:
			// Sharing only reads the chosen file and goes to the chooser without asking for the
			// storage permission.
			openFileDialog(REQUEST_CODE_SHARE_CHOOSER);
			return true;
		
		case R.id.settings:  	
			MSG_DEBUG("onOptionsItemSelected, Enter Settings"); 
			cc.openSettingDialog(this);
			return true;
		}
		return false;
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MSG_DEBUG("onActivityResult, requestCode = " +requestCode + ", resultCode = " +resultCode);		
		if(requestCode == REQUEST_CODE_FILE_CHOOSER) {
			if(resultCode == Activity.RESULT_OK){ 	
				// FileChooserActivity returns the chosen path in EXTRA_TEXT; addSeries treats a
				// path that is not a client address as a file.
				String path= data.getStringExtra(Intent.EXTRA_TEXT);
				MSG_DEBUG("onActivityResult, select file path: " + path);

				if(!addSeries(path)) {
					MSG_ERROR("onActivityResult, addSeries fail");
				}
			}
		}
		else if(requestCode == REQUEST_CODE_SHARE_CHOOSER) {
			if(resultCode == Activity.RESULT_OK){
				String path= data.getStringExtra(Intent.EXTRA_TEXT);
				onShareClick(path);

				MSG_DEBUG("onActivityResult, share file path: " + path);
			}
			else {
				MSG_ERROR("onActivityResult, share file path: not RESULT_OK ");
			}
		}
	}

	@Override
	public View createTabContent(final String tag) {
		SimpleAdapter mSimpleAdapter= getSimpleAdapter(tag);
		LinearLayout list = (LinearLayout)getLayoutInflater().inflate(R.layout.chart_data_list, mTabWidget, false);
		
		final ListView listview = (ListView)list.findViewById(R.id.datalist); 
		currentListView= listview;
		listview.setAdapter(mSimpleAdapter);
		
		listview.setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int listCount= listview.getCount();
				int currentListPosition= listview.getLastVisiblePosition(); 
				// For example, with 20 rows and row 19 the last visible, auto-scroll stays on;
				// scrolling up to row 15 turns it off. With 0 rows, -1 equals -1, so it is on.
				onAutoScroll= currentListPosition == (listCount - 1);
				if(currentListView != listview) {
					MSG_ERROR("!= listview");
					currentListView= listview;
				}
			}
		});     

		return list;
		
	}

	/**
	 * Scans the colors in order and returns the first one no series holds. With yellow and green
	 * taken it returns red. With all eight taken it falls back to yellow.
	 */
	private int getColorForSeries() {
		if(mSeriesList == null)
			return defaultColor;
		for(int i= 0; i< COLOR_MATRIX.length; i++) {
			int j;
			for(j= 0; j< mSeriesList.size(); j++) {
				// The map stores the color boxed as an Integer, and COLOR_MATRIX[i] is boxed for
				// equals, so this compares color values.
				if(mSeriesList.get(j).get("color").equals(COLOR_MATRIX[i]))
					break;
			}
			if(j == mSeriesList.size())
				return COLOR_MATRIX[i];
		}
		return defaultColor;
	}

	@Deprecated
	private boolean isSeriesExist(String address) {
		if(address != null && mSeriesList != null) {
			for(int i= 0; i< mSeriesList.size(); i++) {
				if(mSeriesList.get(i).get("address").equals(address)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the chart series keyed by address. If none matches it logs and returns null; a null
	 * address returns null without logging.
	 */
	XYSeries getXYSeries(String address) {
		XYSeries ret= null;
		if(address != null && mSeriesList != null) {
			for(int i= 0; i< mSeriesList.size(); i++) {
				HashMap<String, Object> map= mSeriesList.get(i);
				if(map.get("address").equals(address)) {
					ret= (XYSeries)map.get("series");
					break;
				}
			}

			if(ret == null) {
				MSG_ERROR("getXYSeries, Not Found, client: " + address);
			}
		}
		return ret;
	}

	/**
	 * Same lookup as getXYSeries, returning the series' renderer or null.
	 */
	private XYSeriesRenderer getSeriesRenderer(String address) {
		XYSeriesRenderer ret= null;
		if(address != null && mSeriesList != null) {
			for(int i= 0; i< mSeriesList.size(); i++) {
				HashMap<String, Object> map= mSeriesList.get(i);
				if(map.get("address").equals(address)) {
					ret= (XYSeriesRenderer)map.get("renderer");
					break;
				}
			}

			if(ret == null) {
				MSG_ERROR("getSeriesRenderer, Not Found, client: " + address);
			}
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	List<HashMap<String, Object>> getDataList(String address) {
		List<HashMap<String, Object>> ret= null;
		if(address != null && mSeriesList != null) {
			for(int i= 0; i< mSeriesList.size(); i++) {
				HashMap<String, Object> map= mSeriesList.get(i);
				if(map.get("address").equals(address)) {
					ret= (List<HashMap<String, Object>>)map.get("data_list");
					break;
				}
			}

			if(ret == null) {
				MSG_ERROR("getDataList, Not Found, client: " + address);
			}
		}
		return ret;
	}

	/**
	 * Same lookup, returning the adapter; createTabContent and mHandler depend on it finding the
	 * tab's series.
	 */
	SimpleAdapter getSimpleAdapter(String address) {
		SimpleAdapter ret= null;
		if(address != null && mSeriesList != null) {
			for(int i= 0; i< mSeriesList.size(); i++) {
				HashMap<String, Object> map= mSeriesList.get(i);
				if(map.get("address").equals(address)) {
					ret= (SimpleAdapter)map.get("adapter");
					break;
				}
			}

			if(ret == null) {
				MSG_ERROR("getDataList, Not Found, client: " + address);
			}
		}
		return ret;
	}

	/**
	 * Builds a series and its tab for an address and returns false only for a null address or
	 * list. It does not check for an existing series with the same address. The title is the
	 * stored device name for a BLE client, the address for other clients, and for a file the text
	 * after the last "/".
	 */
	private boolean addSeries(String address) {
		if(address == null || mSeriesList == null) {
			return false;
		}
		
		MSG_DEBUG("addSeries, address: " +address);
		
		int mColor= getColorForSeries();
		String mTitle= null;
	
		if(cc.isClientAddress(address)) {
			MultimeterClient mClient= cc.getClient(address);
			if(mClient != null && mClient instanceof BluetoothLeClient) {		
				BluetoothAdapter mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
				BluetoothDevice mDevice= mBluetoothAdapter.getRemoteDevice(mClient.getAddress());
				mTitle= PreferenceControl.getDeviceName(this, mDevice);
				
				MSG_DEBUG("addSeries, Client: " + mDevice.getName() + " ( " + mDevice.getAddress() + " )");
			}
			else {
				mTitle= address;
				MSG_DEBUG("addSeries, Client: " + address);
			}
		}
		else {
			int startIndex= address.lastIndexOf("/");
			// For "/storage/logs/run1.txt" the title is "run1.txt"; with no "/" lastIndexOf gives
			// -1 and the whole string is kept.
			mTitle= address.substring(startIndex+1);
			
			MSG_DEBUG("addSeries, Local File: " +mTitle +", Path: " +address);
		}
		
		XYSeries mSeries = new XYSeries(mTitle);
		// The series and its renderer are appended to the same end of their models, which keeps
		// the index pairing achartengine needs.
		mDataset.addSeries(mSeries);

		XYSeriesRenderer mSeriesRenderer  = new XYSeriesRenderer();  
		mSeriesRenderer.setPointStyle(PointStyle.CIRCLE);
		mSeriesRenderer.setFillPoints(true);
		mSeriesRenderer.setColor(mColor);
		mSeriesRenderer.setFillBelowLine(cc.getFillMode(this));
		// The fill below the line uses the line's own color, so a series and its filled area
		// match.
		mSeriesRenderer.setFillBelowLineColor(mColor);
		mSeriesRenderer.setLineWidth(5);
		mRenderer.addSeriesRenderer(mSeriesRenderer);

		List<HashMap<String, Object>> mDataList= new ArrayList<HashMap<String, Object>>();
		SimpleAdapter mAdapter= createSimpleAdapter(mDataList);

		// This map is the single record of the series; every by-address lookup and removeSeries
		// read these keys.
		HashMap<String, Object> map= new HashMap<String, Object>();
		map.put("address", address);
		map.put("series", mSeries);
		map.put("renderer", mSeriesRenderer);
		map.put("color", mColor);
		map.put("data_list", mDataList);
		map.put("adapter", mAdapter);
		mSeriesList.add(map);

		// Add TabSpec
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(address);
		tabSpec.setIndicator(mTitle);
		tabSpec.setContent(this);
		mTabHost.addTab(tabSpec);

		// Appended in the same order as the tab, keeping mTabColorList parallel to the tabs.
		mTabColorList.add(mColor);
		cc.updateTab(this, mTabHost, null, mTabColorList);
	
		// Run thread for add data process
		new AddDataThread(this, address).start();
		
		return true;
	}

	/**
	 * Drops the matching series from the dataset, renderer and mSeriesList and empties its rows,
	 * then rebuilds every tab. TabHost has no single-tab removal, so the tabs are cleared and
	 * re-added. It returns true for any non-null address, matched or not.
	 */
	private boolean removeSeries(String address) {
		if(address == null || mSeriesList == null)
			return false;

		MSG_DEBUG("removeSeries, address: " +address);
		
		for(int i= 0; i< mSeriesList.size(); i++) {
			HashMap<String, Object> map= mSeriesList.get(i);
			if(map.get("address").equals(address)) {
				//XYSeries
				XYSeries mSeries = (XYSeries) map.get("series");
				mDataset.removeSeries(mSeries); 

				//XYSeriesRenderer
				XYSeriesRenderer mSeriesRenderer = (XYSeriesRenderer) map.get("renderer");
				mRenderer.removeSeriesRenderer(mSeriesRenderer);

				//ListData
				@SuppressWarnings("unchecked")
				List<HashMap<String, Object>> mDataList= (List<HashMap<String, Object>>) map.get("data_list");
				mDataList.clear();
				
				//mSeriesList
				mSeriesList.remove(i);
				break;
			}	        	
		}

		// Update TabWidget
		mTabHost.clearAllTabs();
		mTabColorList.clear();

		for(int i= 0; i< mSeriesList.size(); i++) {  
			HashMap<String, Object> map= mSeriesList.get(i);
			String tag = (String) map.get("address");
			XYSeries mSeries = (XYSeries) map.get("series");
			int mColor= (Integer)map.get("color");      	

			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
			tabSpec.setIndicator(mSeries.getTitle());
			tabSpec.setContent(this);

			if(mTabHost == null)
				MSG_ERROR("mTabHost null");

			mTabHost.addTab(tabSpec);	

			mTabColorList.add(mColor);
			// Called after each added tab so cc restyles the tabs with the colors added so far.
			cc.updateTab(this, mTabHost, null, mTabColorList);
		} 

		return true;
	}

	@Deprecated
	private void Snapshot() {
		if(mChartView == null)
			return;

		CharSequence now = DateFormat.format("MM-dd-yy_kk:mm:ss", System.currentTimeMillis());  
		Bitmap mBitmap= mChartView.toBitmap();
		try {  
			File mFile = new File(Environment.getExternalStorageDirectory(), "Snapshot_" +now.toString()+ ".png");  
			FileOutputStream mFileOutputStream = new FileOutputStream(mFile);
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, mFileOutputStream);  

			return;
		}catch(Exception e) {	
			MSG_ERROR("Save Snapshot fail, Exception: " +e);
		}
	}
	
	/**
	 * Opens the same menu resource as the options menu, anchored to the clicked view. A new popup
	 * starts with all items enabled, so items are only ever disabled here; clicks go through
	 * onClickFuncMenu.
	 */
	private void onChartPopupMenuClick(View view) {  
		MSG_DEBUG("onCreatePopupMenu");

		PopupMenu popup = new PopupMenu(this, view);
		MenuInflater menuInflater = popup.getMenuInflater();  
		menuInflater.inflate(R.menu.chart_popup_menu, popup.getMenu());

		if(mSeriesList != null && mSeriesList.size() >= MAX_SERIES) {
			popup.getMenu().findItem(R.id.open_file).setEnabled(false);
		}
		//save data
		List<MultimeterClient> clients= MultimeterActivity.getClients();
		if(clients != null) {
			if(clients.size() == 0) {
				popup.getMenu().findItem(R.id.save_data).setEnabled(false);
			}
		}else {
			popup.getMenu().findItem(R.id.save_data).setEnabled(false);
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  
			public boolean onMenuItemClick(MenuItem item) {
				return onClickFuncMenu(item);  
			}  
		});  
		popup.show(); 
	}  

	/**
	 * The type is passed on as the request code, so onActivityResult knows whether the chosen file
	 * is charted or shared. Below API 11 only a toast is shown.
	 */
	private void openFileDialog(int type) {
		MSG_DEBUG("onOptionsItemSelected, Open Local File");
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)   		
		{
			Intent intent = new Intent();
            intent.setClass(this, FileChooserActivity.class);   
            startActivityForResult(intent, type);
               
		}else {
			Toast.makeText(this,getResources().getString(R.string.option_lowVerNotSupport), Toast.LENGTH_LONG).show();
		}                           
	}

	/**
	 * Resets the Y-axis setup and the data each client holds. Client series keep their tabs but
	 * lose all points and rows. Series loaded from files are removed.
	 */
	private void clearData() {
		MSG_DEBUG("onOptionsItemSelected, Clear Data");
		
		List<MultimeterClient> clients= MultimeterActivity.getClients();
		hasInitMaxAndMin= false;
		if(clients != null) {
			for(int i= 0; i < clients.size(); i++) {
				//clear stack data
				MultimeterClient mClient = clients.get(i);
				mClient.clearReceivedData();
			}
		}
	//clear chart data
          
		@SuppressWarnings("unchecked")
		List<HashMap<String, Object>> mDataList;
		// File series are collected first and removed after the loop, because removeSeries shrinks
		// mSeriesList and removing inside the indexed loop would skip entries.
		List<String> removeList= new ArrayList<String>();

		for(int i= 0; i< mSeriesList.size(); i++) {
			HashMap<String, Object> map= mSeriesList.get(i);
			String address= (String)map.get("address");

			if(!cc.isClientAddress(address)) {
				removeList.add(address);
			}else {
				//clear XYSeries
				XYSeries mSeries= (XYSeries)map.get("series");
				mSeries.clear();
				if(mChartView != null) {
					mChartView.repaint();
				}
              
				//clear ListView
				mDataList= (List<HashMap<String, Object>>)map.get("data_list");
				mDataList.clear();
				SimpleAdapter mAdapter= (SimpleAdapter)map.get("adapter");
				mAdapter.notifyDataSetChanged();
			}
		}

		for(int i= 0; i< removeList.size(); i++) {
			String address= removeList.get(i);
			if(!removeSeries(address)) {
				MSG_ERROR("Clear Data, removeSeries fail, address: " +address);
			}
		}
		return;
	}

	/**
	 * Maps the row keys written by the receiver (index, function, value, unit, time) to the row
	 * layout's views; both must use the same keys.
	 */
	private SimpleAdapter createSimpleAdapter(List<HashMap<String, Object>> dataList) {
		return new SimpleAdapter(this, dataList,R.layout.chart_list_row_item,
				new String[]{"index", "function", "value", "unit", "time"},      
				new int[]{R.id.index, R.id.function, R.id.value, R.id.unit, R.id.time}); 
	}

	/**
	 * Shares the file through a content URI; the authority is the package name plus ".provider"
	 * and has to match the FileProvider declared for the app.
	 */
	private void onShareClick(String mPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);  
		File file = new File(mPath);

		intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, this.getPackageName() + ".provider", file)); 
		intent.setType("text/html");     
		startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.option_menu_share_file)));   
	}

	/**
	 * Adds one series per non-null client in list order; a failed add is logged and the rest
	 * continue.
	 */
	private void initClientsSeries() {
		List<MultimeterClient> clients= MultimeterActivity.getClients(); 
		if(clients != null) {
			for(int i= 0; i < clients.size(); i++) {
				MultimeterClient client= clients.get(i);
				if(client != null) {
					if(!addSeries(client.getAddress())) {
						MSG_ERROR("onCreate, addSeries fail, Client: " + client.getAddress());
					}
				}
			}
		}
	}

	/**
	 * Reads cc for the pan and zoom limits, so it must run after cc is created. The background and
	 * margins are transparent (margin color alpha 0), the legend is hidden, and zoom is on with
	 * its buttons shown.
	 */
	private void initXYMultipleSeriesRenderer() {	
		mRenderer.setBackgroundColor(Color.TRANSPARENT);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setMarginsColor(Color.argb(0,0xff,0,0));
		mRenderer.setAxisTitleTextSize(16);
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setLabelsTextSize(30);
		mRenderer.setYLabelsAlign(Paint.Align.LEFT);
		mRenderer.setShowLegend(false);
		// achartengine orders the margins top, left, bottom, right; the wider left margin leaves
		// room for the Y labels.
		mRenderer.setMargins(new int[]{10, 40, 10, 10});
		mRenderer.setZoomButtonsVisible(true);
		mRenderer.setPointSize(5);
		mRenderer.setShowGrid(true);
		mRenderer.setXLabelsAngle(-45);
		mRenderer.setXLabels(9);
		mRenderer.setYLabels(10);
		mRenderer.setClickEnabled(false);
		mRenderer.setZoomEnabled(true);
		mRenderer.setSelectableBuffer(10);
		mRenderer.setPanLimits(new double[]{0, cc.getRecNum(),cc.getLowLimit(),cc.getHiLimit()});
		mRenderer.setZoomLimits(new double[]{0, cc.getRecNum(),cc.getLowLimit(),cc.getHiLimit()});
	}

	/**
	 * On every tab change cc restyles the tabs with the selected tab id and the per-tab colors.
	 */
	private TabHost.OnTabChangeListener mTabListener= new TabHost.OnTabChangeListener() {  
		@Override
		public void onTabChanged(String tabId) { 	
			MSG_DEBUG("onTabChanged, TabId: " +tabId);
			cc.updateTab(MultimeterChartActivity.this, mTabHost, tabId, mTabColorList);     
		}  
	};   

	@SuppressLint("CheckResult")
	private void permissionsApply(@NonNull Consumer<Permission> consumer) {
        new RxPermissions(this)
        .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .subscribe(consumer);
    }

	/**
	 * Handles the three page buttons bound in onResume: single_page opens the single-channel view,
	 * multi_page opens MultimeterActivity and exit opens the popup menu.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			MSG_DEBUG("onClick, ChartView: " +v.getId()+", Tag: " +v.getTag());	
			if(v.getId() == R.id.single_page){					
				List<MultimeterClient> clients= MultimeterActivity.getClients();  
				MultimeterClient client= null;
				// The single-channel view gets the first client's address, or an empty string when
				// there are no clients.
				if(clients != null && clients.size() > 0) {
					client= clients.get(0);
				}
					
				Intent intent = new Intent(MultimeterChartActivity.this, MultimeterSingleChannelActivity.class);
				intent.setAction(MultimeterClient.ACTION_VIEW_SINGLE_CHANNEL);
				if(client != null) {
					intent.putExtra(MultimeterClient.EXTRA_CLIENT, client.getAddress());	
				}
				else {
					intent.putExtra(MultimeterClient.EXTRA_CLIENT, "");
				}
				startActivity(intent);
			}else if(v.getId() == R.id.multi_page){							
				Intent intent = new Intent(MultimeterChartActivity.this, MultimeterActivity.class);
				startActivity(intent);

			}else if(v.getId() == R.id.exit) {
				onChartPopupMenuClick(v);
			}
		}
	};	     

	/**
	 * Created with the activity, so its messages run on the activity's thread, where the chart and
	 * adapters can be touched.
	 */
	final Handler mHandler = new Handler(){	
		public void handleMessage(Message msg) {	      
			switch (msg.what) {
			case MESSAGE_ADD_DATA_COMPLETE:						
				String address= (String)msg.obj;
				if(mChartView != null) {mChartView.repaint();}
				// The address in msg.obj picks which tab's list to refresh; the chart repaint
				// covers every series.
				getSimpleAdapter(address).notifyDataSetChanged();
				break;
			}
		}  
	}; 
	
	private final BroadcastReceiver mReceiver= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String mAction = intent.getAction();
			if (mAction.equals(MultimeterClient.ACTION_CLIENT_STATE_CHANGED)) {
				String address= intent.getStringExtra(MultimeterClient.EXTRA_CLIENT);
				// Missing extras read as 0 for both state and reason.
				int state= intent.getIntExtra(MultimeterClient.EXTRA_STATE, 0);
				int reason= intent.getIntExtra(MultimeterClient.EXTRA_REASON, 0);
				
				MultimeterClient client= cc.getClient(address);
				if(client == null) {      		
					MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: "+address);
				} else if(client instanceof BluetoothLeClient) {
					BluetoothAdapter mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
					BluetoothDevice device= mBluetoothAdapter.getRemoteDevice(client.getAddress()); 
					MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: "+device.getName()+" ( "+device.getAddress()+" ), State: "+state+", Reason: "+reason);
				} else {
					MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: "+client.getAddress()+", State: "+state +", Reason: "+reason);
				}
				
				switch(state) {
				// A connected client gets a series, unless the address has one already, as a client
				// listed when the page opened has. Connecting changes nothing.
				case MultimeterClient.STATE_CONNECTED:{
					// The && makes addSeries run only when no series has this address yet.
					if(!isSeriesExist(address) && !addSeries(address)){
						MSG_ERROR("Handle STATE_CONNECTED, addSeries fail");
					}
					break;
				}
				case MultimeterClient.STATE_CONNECTING:{
			
					break;
				}
				case MultimeterClient.STATE_DISCONNECTED:{
					// Only drop the series when the reason is a plain disconnect
					if(reason == MultimeterClient.REASON_CLOSED) {
						// Other disconnect reasons keep the series, its tab and its points on
						// screen.
						if(!removeSeries(address)) {
							MSG_ERROR("Handle STATE_DISCONNECTED, removeSeries fail");
						}	
					}
					break;
				}
				default:{
					MSG_ERROR("Handle MESSAGE_STATE_CHANGE, Unexpected state: " +state);
				}
				}
			}else if(mAction.equals(MultimeterClient.ACTION_DATA_RECEIVED)) {
				String address= intent.getStringExtra(MultimeterClient.EXTRA_CLIENT);
				// -1 marks a missing index extra and such readings are dropped below.
				int index= intent.getIntExtra(MultimeterClient.EXTRA_DATA_INDEX, -1);
				double value= intent.getDoubleExtra(MultimeterClient.EXTRA_DATA_VALUE, 0);
				String time = intent.getStringExtra(MultimeterClient.EXTRA_DATA_TIME);
				String func = intent.getStringExtra(MultimeterClient.EXTRA_DATA_FUNC);
				String valueString = intent.getStringExtra(MultimeterClient.EXTRA_DATA_VALUESTRING);
				String unit = intent.getStringExtra(MultimeterClient.EXTRA_DATA_UNIT);
			
				MultimeterClient client= cc.getClient(address);
				if(client == null){
					MSG_ERROR("Handle ACTION_DATA_RECEIVED, client == null");
					return;
				} 
				else if(index == -1){
					MSG_ERROR("Handle ACTION_DATA_RECEIVED, invalid Index");
					return;
				}

				XYSeries mSeries = getXYSeries(address);
				List<HashMap<String, Object>> mDataList= getDataList(address);
				SimpleAdapter mAdapter= getSimpleAdapter(address);

				if(mSeries == null || mDataList == null || mAdapter == null) {
					MSG_ERROR("Handle ACTION_DATA_RECEIVED, series/datalist/adapter not found");
				}
				else {			
					// Only the first reading after creation or clearData sets the range. On an
					// empty series, a positive value v sets max to min(100, 2v): 12.5 gives 25 and
					// 80 gives 100. A negative v sets max 0 and min to max(-100, 2v): -30 gives
					// -60. Zero changes nothing.
					if(!hasInitMaxAndMin) {
						if(mSeries.getItemCount() <= 0) {
							if(value > 0){
								mRenderer.setYAxisMax(Math.min(100.0, value*2));  			
							}
							else if(value < 0) {
								mRenderer.setYAxisMax(0);
								mRenderer.setYAxisMin(Math.max(-100.0, value*2));
							}
						}
						else {												
							double max= mSeries.getMaxY();
							double min= mSeries.getMinY();
							// When the series already holds points spanning under 100, a 100-wide
							// range is centered on them: max 12 and min 4 give mid 8 and an axis
							// from -42 to 58.
							if(Math.abs(max - min) < 100.0) {						
								double mid= (max+min)/2.0;
								mRenderer.setYAxisMax(mid + 50);  					
								mRenderer.setYAxisMin(mid - 50);
							}
						}
						hasInitMaxAndMin= true;
					}
				
					//Add XYSeries 	
					mSeries.add(index, value);
					if(mChartView != null) {
						mChartView.repaint();
					}

					//Add ListView Data
					HashMap<String, Object> item= new HashMap<String, Object>();  
					// Each row map uses the keys createSimpleAdapter binds; the value column shows
					// the formatted string, not the double plotted.
					item.put("index", Integer.toString(index));        										
					item.put("function", func);
					item.put("value", valueString);
					item.put("unit", unit);
					item.put("time", time);
					mDataList.add(item);
					mAdapter.notifyDataSetChanged();  
				}

				// Scrolls currentListView to its end, whichever tab it belongs to, even when this
				// reading's series was not found.
				if(onAutoScroll){	
					currentListView.setSelection(currentListView.getCount());
				}
			}else {
				MSG_DEBUG("onReceive, unexpected action: " +mAction);
			}
		}
	};

	/**
	 * Always logs at error level with a fixed prefix.
	 */
	void MSG_ERROR(String msg) {
		Log.e(TAG, "[ Multimeter ][ MultimeterChartActivity ] :: Error :: " + msg);
	}

	/**
	 * Logs only when Debug is true.
	 */
	void MSG_DEBUG(String msg) {
		if(Debug) {
			Log.d(TAG, "[ Multimeter ][ MultimeterChartActivity ] :: " + msg);
		}
	}
	
}
