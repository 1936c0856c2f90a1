/*
 * Runs the nearby-sync page: it shows the master device, wires four views to resetting,
 * activating, stopping and starting a sync, and connects the NearbyConnection when the page starts
 * or becomes visible, disconnecting it when the page stops, is hidden or leaves view. onCreateView
 * has to run first: it reads T26 through runInitialSync, creates the progress dialog and the
 * connection, and sets the click listeners, and until then the lifecycle and visibility callbacks
 * skip the connection. Connection callbacks come back through onError, onConnectionFailed and
 * onLog, and onLog adds rows to the on-screen log. logLimit is reloaded from preferences whenever
 * the view is created, the page starts, or the page becomes visible or unhidden.
 */
package com.beldetec.money.sync;

import android.app.ProgressDialog;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;

public class SyncPageFragment extends BaseSyncFragment implements View.OnClickListener {
	/**
	 * Scans every row of T26. When more than one row has L37 == 1 or L39 == 1, the last row read
	 * wins for that pair of fields. It then settles the device name and builds pendingAddress from the
	 * values found.
	 */
	private void runInitialSync(){
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        // easAccountId stays null when no row has L39 = 1; localAddress then keeps its previous
        // value and the rename step below always runs.
        String easAccountId=null;
        Cursor accounts = db.query("T26", null, null, null, null, null, null);
        if(accounts!=null){
            if(accounts.getCount()>0) {
                while (accounts.moveToNext()) {
                    int easSyncCol = accounts.getInt(accounts.getColumnIndex("L37"));
                    int easSyncCol2 = accounts.getInt(accounts.getColumnIndex("L39"));
                    // Example: two rows with L37 = 1 and C8 "Phone" then "Tab" leave masterName
                    // "Tab" and masterId taken from the second row.
                    if(easSyncCol == 1) {
                        masterName = accounts.getString(accounts.getColumnIndex("C8"));
                        masterId = accounts.getString(accounts.getColumnIndex("L36"));
                    }
                    if(easSyncCol2 == 1) {
                        easAccountId = accounts.getString(accounts.getColumnIndex("C8"));
                        localAddress = accounts.getString(accounts.getColumnIndex("L36"));
                    }
                }
            }
            accounts.close();
        }
        // A null or blank S83 falls back to HandyApplication.getDeviceName(). The fallback is
        // saved so later calls read the same name.
        deviceName = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getString("S83", null);
        if(deviceName == null || "".equals(deviceName.trim())){
            deviceName = HandyApplication.getDeviceName();
            PreferenceManager.getDefaultSharedPreferences(this.getActivity()).edit().putString("S83", deviceName).apply();
        }

        // keep the local account row named after this device
        if(easAccountId==null || !easAccountId.equals(deviceName)){
            // If execute throws, setTransactionSuccessful is skipped and endTransaction in the
            // finally block rolls the update back. The UPDATE changes every row with L39 = '1',
            // not only the row read above.
            SQLiteDatabase mydb1 = HandyApplication.getDatabase().getWritableDatabase();
            mydb1.beginTransaction();
            try {
                // This step runs when no local row was found or its C8 differs from deviceName;
                // with no L39 = '1' row, the UPDATE changes no data.
                String mQuery = "UPDATE "+ "T26" + " SET "+ "C8" +" =?" + " WHERE " + "L39" + " = '1' ";
                SQLiteStatement stmt = mydb1.compileStatement(mQuery);
                stmt.bindString(1, deviceName);
                stmt.execute();
                mydb1.setTransactionSuccessful();
            } finally {
                mydb1.endTransaction();
            }
        }
        // remoteName holds the app version name and becomes the third field of pendingAddress.
        remoteName = HandyApplication.getVersionName();
        // Five fields joined by ";,;" with a trailing separator. Null fields become the text
        // "null" through concatenation. Example: localAddress "7", deviceName "Tab", remoteName
        // "2.1", masterId null, masterName null gives "7;,;Tab;,;2.1;,;null;,;null;,;".
        pendingAddress = localAddress+";,;"+deviceName+";,;"+remoteName+";,;"+masterId+";,;"+masterName+";,;";
    }
    /**
     * Reloads logLimit from S84, which is stored as text and defaults to "88". A non-numeric value
     * is caught and leaves logLimit as it was. Any result below 5 is raised to 5, so "3" gives 5.
     */
    private void queueConfigSend(){
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        try{
            // S84 is read as a string, so a value stored under that key with another type makes
            // getString throw, and the same catch swallows that as well.
            this.logLimit = Integer.valueOf(preferences.getString("S84", "88"));
        }catch (Exception x){
            x.printStackTrace();
        }
        if(this.logLimit < 5){
            this.logLimit = 5;
        }
    }

    @Override
    public String getAppName() {
        // The title and the position both come from R.string.synchronization; getPosition returns
        // the resource id itself, not its text.
        return this.getString(R.string.synchronization);
    }

    @Override
    public int getPosition() {
        return R.string.synchronization;
    }

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The connection follows visibility, and the limit is reloaded each time the page is
		// shown. connection stays null until onCreateView, so earlier calls skip it.
		if(connection != null){
			if(!isVisibleToUser){
				connection.disconnect();
			}else{
				connection.connect();
			}
		}
		if(isVisibleToUser){
			queueConfigSend();
		}
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only delegates to the base class; no item is handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        // When the activity supplies its own menu, the menu is left untouched. Otherwise it is
        // cleared before the base class adds its items.
        if(this.getMainActivity().hasOwnOptionsMenu())
        {
            return;
        }
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The view is inflated without attaching it to container, and the fragment manager adds
    	// it.
    	View view = inflater.inflate(R.layout.fragment_sync, container, false);
    	
    	// Must run before the status text below, which reads masterName.
    	runInitialSync();
    	
    	progressDialog = new ProgressDialog(this.getActivity());
    	progressDialog.setTitle(getString(R.string.in_progress));
    	// Taps outside the progress dialog do not close it.
    	progressDialog.setCanceledOnTouchOutside(false);

        // A new NearbyConnection is made each time the view is created, with this fragment passed
        // as the callback target; from then on the lifecycle and visibility methods connect or
        // disconnect it.
        connection = new NearbyConnection();
        connection.initialize(getMainActivity(), this);

        view.findViewById(R.id.networkStatus).setOnClickListener(this);
        view.findViewById(R.id.button_activate).setOnClickListener(this);
        view.findViewById(R.id.button_connect).setOnClickListener(this);
        view.findViewById(R.id.button_sync).setOnClickListener(this);

        TextView connectStatus = (TextView) view.findViewById(R.id.connect_status);
        // A null, empty or "0" masterName all count as an unknown master.
        if(masterName==null || "".equals(masterName) || "0".equals(masterName)) {
            connectStatus.setText(getString(R.string.master_device_is_unknown));
        }else{
            connectStatus.setText(String.format(getString(R.string.master_device_is), masterName));
        }
        // A long master name is cut with an ellipsis to fit one line.
        connectStatus.setEllipsize(TextUtils.TruncateAt.END);
        connectStatus.setMaxLines(1);

        queueConfigSend();
        // Runs last, so a pending request finds the connection and click listeners already in
        // place.
        if(getMainActivity().hasPendingRequest()){
            this.getMainActivity().processPendingRequest();
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // onViewTouched runs for every click before the id dispatch.
        this.onViewTouched(v);
        if (R.id.networkStatus == v.getId()) {
            // Tapping the network status clears busy, which lets the sync button start a sync
            // again.
            this.busy = false;
            updateNetworkStatus(getView());
        } else if (R.id.button_activate == v.getId()) {
            activateSync();
        } else if (R.id.button_connect == v.getId()) {
            // button_connect calls stopSync.
            stopSync();
        } else if (R.id.button_sync == v.getId() && !this.busy && getMainActivity().canStartSync()) {
            startSync(false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // active is also set by onResume and onPause, so whichever of these callbacks ran last
        // decides its value.
        this.setActive(!hidden);

        if(connection != null){
            if(hidden){
                connection.disconnect();
            }else{
                // The log is cleared only when the view exists, and the connection reconnects
                // either way.
                if(getView() != null) {
                    // Log rows build up through onLog. They are cleared here so each reshow starts
                    // with an empty log.
                    LinearLayout mLogs = (LinearLayout) getView().findViewById(R.id.logs);
                    if (mLogs != null) {
                        mLogs.removeAllViews();
                    }
                }
                connection.connect();
            }
        }
        if(!hidden){
            queueConfigSend();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // The connection opened here is closed in onStop; the null check covers a start before
        // onCreateView has made it.
        if(connection != null) {
            connection.connect();
        }
        final View rootView = getView();
        // The network status is refreshed on every start, from the view built in onCreateView.
        updateNetworkStatus(rootView);
        queueConfigSend();
    }

    @Override
    public void onStop(){
        super.onStop();
        if(connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setActive(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.setActive(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu is also called in onActivityCreated, and calling it twice has no
        // further effect.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onError(String message){
        // Connection errors go straight to showError.
        this.showError(message);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failure that has no resolution is not acted on here.
        if (connectionResult.hasResolution()) {
            try {
                // The resolution result returns to the main activity with request code 543. A
                // failed send is only logged.
                connectionResult.startResolutionForResult(getMainActivity(), 543);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLog(final String message){
        // May be called off the UI thread, so the row is added on the UI thread. If the view is
        // gone by then, the message is dropped.
        getMainActivity().runOnUiThread(new Runnable(){

            @Override
            public void run() {
                if(getView() != null) {
                    LinearLayout mLogs = (LinearLayout) getView().findViewById(R.id.logs);

                    // Each message becomes a new row added at the bottom; in this class, rows are
                    // removed only by onHiddenChanged when the page is shown again.
                    View logRow = SyncPageFragment.this.getLayoutInflater(null).inflate(R.layout.sync_log_row, null);
                    TextView text = (TextView) logRow.findViewById(R.id.work);
                    text.setText(message);
                    mLogs.addView(logRow);
                }
            }

        });
    }}
