/*
 * Runs a single screen that scans for, connects to and controls a Bluetooth LE heart-rate monitor.
 * It also moves recorded data and GPS assistance data between the phone and the device. Most work
 * is driven by callbacks from the BLE library: connect leads to a battery read, which leads to
 * heart-rate monitoring, and UI updates are posted back to the main thread. A datum download moves
 * through a fixed order: the datum count arrives, its response completes, the datums are
 * requested, and units are received until a null datum marks the end. That end switches the device
 * GPS on and starts a socket thread that fetches ephemeris data. The handler parses the reply into
 * framed sentences, and each finished push sends the next one until the queue is empty, then GPS
 * is switched off.
 */
package com.mellavan.foobpm;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talbelor.ble.BleDevOperation;
import com.talbelor.ble.BleGapOperation;
import com.talbelor.ble.BleGattOnStatus;
import com.talbelor.ble.DevOptCallback;
import com.talbelor.device.sActionDatums;
import com.talbelor.device.sAgpsEph;
import com.talbelor.device.sAlarm;
import com.talbelor.device.sCalendar;
import com.talbelor.device.sCtrlAction;
import com.talbelor.device.sCtrlOption;
import com.talbelor.device.sDatumsSum;
import com.talbelor.device.sRequestDatums;
import com.talbelor.device.sSedentar;
import com.talbelor.device.sTime;
import com.talbelor.device.sUserInfo;
import com.talbelor.device.sUserTarget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import utils.ToastUtils;

/**
 * Holds all connection, transfer and dialog state for the screen and routes every click through
 * onClick.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private final String TAG = MainActivity.class.getSimpleName();

    private RelativeLayout layoutScanDevice;

    private TextView txtDeviceName;

    private TextView txtBatteryLe;

    private TextView txtHeartRate;

    private TextView txtHeartRatetxt;

    private TextView txtConnectState;

    private TextView txtSetHeartRateLow;

    private TextView txtSetHeartRateHigh;

    private Button btnSetHeartRate;
    /**
     * Parallel lists: index n of scanResultStringList is the label shown for device n of
     * scanResultList, so both are always added to and cleared together.
     */
    private List<BluetoothDevice> scanResultList;
    private List<String> scanResultStringList;

    private BluetoothAdapter mBluetoothAdapter;
    private boolean isBluetoothOpen;//判断蓝牙是否开启的变量


    /**
     * The device chosen in the scan dialog; it stays null until the user picks one. The scan-stop
     * callback and setDeviceHeartRange read it.
     */
    private BluetoothDevice mDevice = null;
    private BleGapOperation mBleGapOpt = null;
    private BleDevOperation mBleDevOpt = null;
    private Button mButtonStart = null;


    /**
     * Counts how many ephemeris sentences have been pushed, out of the total queued, for the
     * progress text built in onPushComplete.
     */
    private int mSentencesCnt = 0;
    private int mSentencesSum = 0;

    /**
     * Ephemeris sentences still waiting to be pushed. Handler case 4 creates the queue and sends
     * the first entry, and onPushComplete removes one per completed push.
     */
    Queue<byte[]> mSentences = null;

    /**
     * Constants that feed the expected-download-size formula in onPostDatumsSum.
     */
    private final int DATUM_RECORD_SIZE = 34;
    private final int USER_PAKAGE_HEAD_SIZE = 15;
    private final int USER_PAKAGE_RECORD_NUM = 30;
    private final int UTC_REQUEST_MIN = 1456451270;//起始UTC时间（秒）

    /**
     * The expected byte total from onPostDatumsSum and the running byte count from
     * onPostUnitReceived; together they give the percentage shown during a download.
     */
    private int mRequestDatumsTotalSize = 0;
    private int mReceivedDatumsTotalSize = 0;

    private final String DEVICE_SPORT_WATCH = "FGW";
    private final String DEVICE_OUTDOOR_WATCH = "FGD";
    private final String DEVICE_HEART_RATE_MONITOR = "FGH";


    /**
     * Set true once the datum request is pushed and cleared when a null datum marks the end. While
     * it is set, unit sizes are counted and onConnected skips the battery read.
     */
    private boolean mPushingF = false;

    /**
     * Set to 1 by onConnected and back to 0 on disconnect or unbind; setDeviceHeartRange writes
     * the zone only when it is 1.
     */
    private int bluetoothState = 0;

    //心跳最大值，最小值
    private int max = 160;
    private int min = 135;

    private static TextView TextTitles = null;
    private static TextView TextDescrpt = null;
    private static TextView TextGroups[] = new TextView[24];
    /**
     * Created on the thread that builds the activity, so its messages run there. Code 2 shows
     * mCustomString, code 4 carries a fetched assistance reply in the AGPS_MSG bundle key, and
     * code 5 carries an error text in AGPS_ERR.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    Toast.makeText(MainActivity.this.getApplicationContext(), "蓝牙通讯正常!", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    txtConnectState.setText(mCustomString);
                    break;
                case 3:
                    Log.e(TAG, "request datums!!");
                    break;
                // Parses the reply into a raw body and splits it into sentences. It resets the
                // progress counters and pushes only the first sentence; onPushComplete sends the
                // rest one at a time.
                case 4: {
                    Bundle data = msg.getData();
                    byte[] agpsMsg = data.getByteArray("AGPS_MSG");
                    byte[] raw = parseAGPSraw(agpsMsg);
                    Log.e(TAG, "agpsSTR: " + agpsMsg);
                    Log.e(TAG, "agpsHEX: " + bytesToHexString(agpsMsg));
                    Log.e(TAG, "agpsRAW: " + bytesToHexString(raw));
                    mSentences = parseRAWsentence(raw);
                    mSentencesCnt = 0;
                    mSentencesSum = mSentences.size();
                    Log.e(TAG, "sentences size = " + mSentencesSum);

                    // An empty queue, which is what a failed parse gives, pushes nothing, so the
                    // GPS that was switched on before the fetch stays on in that case.
                    if (mSentences.size() > 0) {
                        byte[] s = mSentences.remove();

                        try {
                            // Blocks this handler's thread for one second before the first push.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }

                        mBleDevOpt.BleDevOptArrayClr();

                        sAgpsEph nsAgpsEph = new sAgpsEph(s);
                        pushOPCODE = BleDevOperation.OpCode.OPCODE_PUSH_EPH;
                        mBleDevOpt.BleDevOptArrayBuild(BleDevOperation.OpCode.OPCODE_PUSH_EPH, nsAgpsEph.getBytes());
                        mBleDevOpt.BleDevOptCustomPush(0);
                        Log.e(TAG, "agpsUBX: " + bytesToHexString(nsAgpsEph.getBytes()) + " ,size =" + nsAgpsEph.getBytes().length);
                    }
                }
                break;
                // A fetch error switches the device GPS back off; it was turned on just before the
                // fetch thread started.
                case 5: {
                    Bundle data = msg.getData();
                    String agpsString = data.getString("AGPS_ERR");
                    Log.e(TAG, "agpsERR: " + agpsString);
                    openWatchGPS(false);
                }
                break;
                default:
                    break;
            }
        }
    };


    /**
     * Static text written by BLE callbacks and then shown through handler message 2 or set
     * directly on txtConnectState.
     */
    private static String mCustomString = null;

    /**
     * Receives scan results and the end-of-scan notice; list changes are posted to the UI thread
     * because the adapter is backed by the shared lists.
     */
    private BleGapOperation.LeDeviceScanCallback mGapOptCallback = new BleGapOperation.LeDeviceScanCallback(){
        public void OnLeDeviceFound(final BluetoothDevice device, final String name, int rssi)
        {
            Log.e(TAG, "new device found: " + name +" ,addr:"+device.getAddress());

            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtConnectState.setText(getResources().getString(R.string.scan_bluetooth_device));
                    // Skips a device already in the list, so repeated advertisements from one
                    // device add only one row.
                    if (!scanResultList.contains(device)) {
                        scanResultList.add(device);
                        scanResultStringList.add(device.getName() + "\n                 (" + device.getAddress() + ")");
                    }
                    if (scanResultAdapter != null) {
                        scanResultAdapter.notifyDataSetChanged();
                    }
                }
            });


        }

        // Updates the dialog only if it is still open, then reports through the handler whether a
        // device had been chosen before the scan ended.
        public void OnLeDeviceScanStop()
        {
            Log.e(TAG, "Scan Stop!");

            if (scanResultDialog != null && scanResultDialog.isShowing()) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanResultDialog.setTitle(R.string.stop_scan_bluetooth_device);
                        scanResultDialog.setIcon(R.mipmap.loading_null);
                    }
                });
            }

            // mDevice is set only when the user taps a row, so a scan that times out with no
            // choice gets the failure text.
            if (mDevice != null)
            {
                mCustomString = "已扫描到手表蓝牙。正在连接……";
                Message msg = new Message();
                msg.what = 2;
                mHandler.sendMessage(msg);
            }
            else
            {
                mCustomString = "扫描失败，请重启手表并重新启动本APP！";
                Message msg = new Message();
                msg.what = 2;
                mHandler.sendMessage(msg);
            }
        }
    };


    /**
     * Record which push or post is in progress, so the completion callbacks can tell which step
     * just finished; OPCODE_NUMBERS matches neither branch and means idle.
     */
    BleDevOperation.OpCode pushOPCODE = BleDevOperation.OpCode.OPCODE_NUMBERS;
    BleDevOperation.OpCode postOPCODE = BleDevOperation.OpCode.OPCODE_NUMBERS;

    /**
     * Callbacks from BleDevOperation that drive connection state, heart-rate display, datum
     * download and ephemeris upload.
     */
    private DevOptCallback mDevOptCallback = new DevOptCallback()
    {
        // Number of data units received in the current download; onResponseComplete resets it
        // before each new request.
        private int unitCounter = 0;
        // Called after BleDevOperation.Initialize. It stores the operation object and creates the
        // GAP scanner, so the scan button works only after this runs.
        public void onInitialize(BleDevOperation devOpt)
        {
            mBleDevOpt = devOpt;

            // GAP operation used for device scanning.
            mBleGapOpt = new BleGapOperation(mGapOptCallback);

            final String BONDED_DEVICE_ADDRESS = "";

            // Passes an empty bonded address; the boolean result is not acted on.
            if (!mBleDevOpt.InitializeConnectionIfConnected(BONDED_DEVICE_ADDRESS)) {
            }
        }

        // Marks the link up and enables the heart-rate button. Unless a download is running, it
        // starts the battery read, and that read in turn enables heart-rate monitoring.
        public void onConnected()
        {
            Log.e(TAG, "onConnected");
            bluetoothState = 1;
            MainActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ToastUtils.showToast(MainActivity.this, getResources().getString(R.string.success_connect_device));
                    txtConnectState.setText("");
                    btnSetHeartRate.setClickable(true);
                    txtHeartRatetxt.setVisibility(View.VISIBLE);
                }
            });

            // Avoids sending a new request into a datum download that is still in progress.
            if (mPushingF)
            {
                Log.e(TAG, "mPushing ... pls wait a while!");
            }else{
                mBleDevOpt.readBatteryLevel();
            }
        }

        // Closes the device operation and resets every displayed value to its unconnected text.
        // The list and device reset runs on the UI thread, so it happens after this method
        // returns.
        public void onDisconnected()
        {
            Log.e(TAG, "onDisconnected");
            mBleDevOpt.close();
            MainActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ToastUtils.showErrorToast(MainActivity.this, getResources().getString(R.string.failure_connect_device));
                    mDevice = null;
                    scanResultList.clear();
                    scanResultStringList.clear();
                    txtHeartRatetxt.setVisibility(View.GONE);
                    txtDeviceName.setText(getResources().getString(R.string.connect_notice));
                    txtHeartRate.setText("");
                    txtSetHeartRateLow.setText("135");
                    txtSetHeartRateHigh.setText("160");
                    bluetoothState = 0;
                    txtConnectState.setText("");
                    txtBatteryLe.setText("");
                }
            });

        }

        // The reading arrives off the UI thread, so the text update is posted with runOnUiThread.
        @Override
        public void onHeartRateChanged(final short hr) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtHeartRate.setText(Short.toString(hr));
                }
            });
            Log.e(TAG, "onHeartRateChanged: " + hr);
        }

        public void onPostTime(sTime time)
        {
            Log.e(TAG, "onPostTime");
            Log.e(TAG, "time.TimeZone = " + time.TimeZone);
        }

        public void onPostAlarm(sAlarm alarm)
        {
            Log.e(TAG, "onPostAlarm" + alarm.mId);
            Log.e(TAG, " alarm.mAcitveF = " + alarm.mAcitveF);
            Log.e(TAG, " alarm.mCircleF = " + alarm.mCircleF);
            Log.e(TAG, " alarm.mHour = " + alarm.mHour);
            Log.e(TAG, " alarm.mMinute = " + alarm.mMinute);
            Log.e(TAG, " alarm.mSecond = " + alarm.mSecond);
        }

        public void onPostCalendar(sCalendar calendar)
        {
            Log.e(TAG, "onPostCalendar" + calendar.mCalendarId);
        }

        public void onPostSedentar(sSedentar sedentar)
        {
            Log.e(TAG, "onPostSedentar");
        }

        public void onPostUserInfo(sUserInfo userInfo)
        {
            Log.e(TAG, "onPostUserInfo");
            Log.e(TAG, " SexLike = " + userInfo.SexLike);
            Log.e(TAG, " Height = " + userInfo.Height);
            Log.e(TAG, " Weight = " + userInfo.Weight);
            Log.e(TAG, " YearOld = " + userInfo.YearOld);
        }

        public void onPostUserTarget(sUserTarget usertarget)
        {
            Log.e(TAG, "onPostUserTarget");
            Log.e(TAG, "usertarget.SportTargetInStep = " + usertarget.SportTargetInStep);
            Log.e(TAG, "usertarget.SleepTargetInMinute = " + usertarget.SleepTargetInMinute);
        }

        public void onPostCtrlOption(sCtrlOption ctrloption)
        {
            Log.e(TAG, "onPostCtrlOption");
        }

        // Each call marks a datum post; only the null datum, which ends the transfer, triggers
        // anything further.
        public void onPostActionDatums(sActionDatums datums)
        {
            postOPCODE = BleDevOperation.OpCode.OPCODE_POST_DATUMS;

            // Ends the download, turns the device GPS on and starts the network fetch whose reply
            // arrives as handler message 4.
            if (datums == null)
            {
                Log.e(TAG, "Datums Transfer complete!");
                mPushingF = false;

                openWatchGPS(true);

                String request = FormatRequest(22.57019f,113.92663f,999000.f);
                getAssistNowOnlineData thradgetAssistData = new getAssistNowOnlineData(request);
                thradgetAssistData.start();
            }
        }

        // Computes the expected download size. The count less one is split into packages of 30,
        // each with a 15-byte head. For example, a sum of 61 gives 60 records in 2 packages: 60*34
        // + 2*15 + 64 = 2134 bytes.
        public void onPostDatumsSum(sDatumsSum sum)
        {

            postOPCODE = BleDevOperation.OpCode.OPCODE_POST_DATUMS_SUM;

            int datum_sum = 0;
            // A sum of zero or less leaves mRequestDatumsTotalSize at its previous value, and the
            // log line then shows 0.
            if (sum.mDatumsSum > 0 ){
                datum_sum = sum.mDatumsSum - 1;

                // Ceiling division: 60 records give 2 packages and 61 give 3.
                int i = datum_sum % USER_PAKAGE_RECORD_NUM == 0 ? (datum_sum/USER_PAKAGE_RECORD_NUM) : (datum_sum/USER_PAKAGE_RECORD_NUM)+1 ;

                mRequestDatumsTotalSize = datum_sum*DATUM_RECORD_SIZE + i*USER_PAKAGE_HEAD_SIZE + 48 + 16;
            }

            Log.e(TAG, "onPostDatumsSum");
            Log.e(TAG, "PROPERTY RECORD SUM: " + datum_sum + "+ 1 + 1");
        }

        // On a state-change error the raw GATT link is also disconnected and closed before the
        // device operation is shut down.
        public void onError(BluetoothGatt gatt, BleGattOnStatus status, int reason)
        {
            Log.w(TAG, "onErroron Status: " + status + " reason: " + reason);

            // For other statuses only the BleDevOperation teardown below runs.
            if (status == BleGattOnStatus.ON_STATE_CHANGED)
            {
                gatt.disconnect();
                gatt.close();
            }
            mBleDevOpt.disconnect();
            mBleDevOpt.close();
        }

        // Chains ephemeris pushes: each completion sends the next queued sentence until the queue
        // is empty, then switches GPS off and returns pushOPCODE to idle.
        public void onPushComplete()
        {
            Log.w(TAG, "onPushComplete");

            if (pushOPCODE == BleDevOperation.OpCode.OPCODE_PUSH_EPH)
            {
                mSentencesCnt ++;
                // The counter is raised before the check, so with 5 sentences the progress text
                // runs 1/5 to 4/5 and the last completion takes the else branch.
                if (mSentences.size() > 0)
                {
                    byte[] s = mSentences.remove();

                    mBleDevOpt.BleDevOptArrayClr();

                    sAgpsEph nsAgpsEph = new sAgpsEph(s);
                    pushOPCODE = BleDevOperation.OpCode.OPCODE_PUSH_EPH;
                    mBleDevOpt.BleDevOptArrayBuild(BleDevOperation.OpCode.OPCODE_PUSH_EPH, nsAgpsEph.getBytes());
                    mBleDevOpt.BleDevOptCustomPush(0);
                    mCustomString = "agpsUBX: " + bytesToHexString(nsAgpsEph.getBytes()) + " ,size =" + nsAgpsEph.getBytes().length + " , " + mSentencesCnt + "/" + mSentencesSum;
                    Log.e(TAG, mCustomString);
                    txtConnectState.setText(mCustomString);
                }
                else
                {
                    // Resetting to OPCODE_NUMBERS stops later push completions, such as the one
                    // for the GPS-off control action, from re-entering this chain.
                    pushOPCODE = BleDevOperation.OpCode.OPCODE_NUMBERS;
                    mCustomString = "EPH sync. complete!";
                    Log.e(TAG, mCustomString);
                    txtConnectState.setText(mCustomString);

                    openWatchGPS(false);
                }
            }
        }

        // Only a response to the datum count leads on: it starts the download by pushing a request
        // covering UTC_REQUEST_MIN up to the current time.
        public void onResponseComplete()
        {
            Log.w(TAG, "onResponseComplete");

            if (postOPCODE == BleDevOperation.OpCode.OPCODE_POST_DATUMS_SUM)
            {
                Log.e(TAG,"OPCODE_POST_DATUMS_SUM respone! ");
                mPushingF = true;
                mBleDevOpt.BleDevOptArrayClr();
                unitCounter=0;
                mReceivedDatumsTotalSize = 0;

                // Resets the counters before the request so the percentage starts from zero for
                // this download.
                sRequestDatums nsRequestDatums = new sRequestDatums(UTC_REQUEST_MIN,(int)(System.currentTimeMillis()/1000));
                mBleDevOpt.BleDevOptArrayBuild(BleDevOperation.OpCode.OPCODE_PUSH_REQUEST_DATUMS, nsRequestDatums.getBytes());
                mBleDevOpt.BleDevOptCustomPush(0);
            }
        }

        // Counts units and bytes only while a download is marked active; units that arrive outside
        // a download are ignored.
        public void onPostUnitReceived(byte[] bytes)
        {
            if (mPushingF)
            {
                unitCounter ++;
                mReceivedDatumsTotalSize += bytes.length;


                // Guards the division below, since the expected size stays 0 until a datum count
                // above zero has been received.
                if (mRequestDatumsTotalSize > 0)
                {
                    // Multiplies before dividing so integer maths keeps precision: 1067 of 2134
                    // bytes shows 50%.
                    mCustomString = "onPostUnitReceived: count = "+ unitCounter+" percent = " + mReceivedDatumsTotalSize*100/mRequestDatumsTotalSize + "%";
                    Log.w(TAG, mCustomString);
                    txtConnectState.setText(mCustomString);

                }
            }
        }


        public void onReadRssi(int rssi)
        {
            Log.e(TAG, "onReadRssi: " + rssi);
        }

        // The battery level is shown and then heart-rate monitoring is enabled, so monitoring
        // starts only after a battery read completes.
        public void onReadBatteryLevel(final int percent)
        {
            Log.e(TAG, "onReadBatteryLevel: " + percent );
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtBatteryLe.setText("电量：" + percent + "%");
                }
            });

            // Runs on the callback thread, after the UI update has been posted.
            mBleDevOpt.enableHrMonitor();
        }

        public void onReadDeviceInfor(String Hw, String Fw, String Sn, String Mn)
        {
            Log.e(TAG, "onReadDeviceInfor[ HW:" + Hw + " FW:" + Fw + " SN:" + Sn + " MN:" + Mn + " ]");
        }
    };

    /**
     * Binds the views and clicks, records whether Bluetooth was already on so onDestroy can
     * restore that state, and then tries to enable it. The BLE library is set up only if the
     * adapter is on after that attempt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        layoutScanDevice = (RelativeLayout) findViewById(R.id.rlayout_scan_device);
        txtDeviceName = (TextView) findViewById(R.id.txt_device_name);
        txtBatteryLe = (TextView) findViewById(R.id.txt_battery_level);
        txtHeartRate = (TextView) findViewById(R.id.txt_heart_rate);
        txtHeartRatetxt = (TextView) findViewById(R.id.txt_heart_rate_txt);
        txtConnectState = (TextView) findViewById(R.id.txt_connect_state);
        txtSetHeartRateLow = (TextView) findViewById(R.id.txt_set_low);
        txtSetHeartRateHigh = (TextView) findViewById(R.id.txt_set_high);
        btnSetHeartRate = (Button) findViewById(R.id.btn_set_device_heart);

        txtSetHeartRateLow.setOnClickListener(this);
        txtSetHeartRateHigh.setOnClickListener(this);
        layoutScanDevice.setOnClickListener(this);
        btnSetHeartRate.setOnClickListener(this);

        scanResultList = new ArrayList<BluetoothDevice>();
        scanResultStringList = new ArrayList<String>();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 记录蓝牙原本是否已开启
        if (!mBluetoothAdapter.isEnabled()) {
            isBluetoothOpen = false;
            Log.e(TAG, "Sam----蓝牙未开启");
        }else{
            Log.e(TAG, "Sam----蓝牙yijing开启");
            isBluetoothOpen = true;
        }

        // enableAdapter blocks this thread until the adapter reports enabled or enable() is
        // refused.
        openBluetoothReqest();
        // If Bluetooth is still off, Initialize is never called, mBleGapOpt stays null and the
        // scan click does nothing.
        if (mBluetoothAdapter.isEnabled())
            BleDevOperation.Initialize(this, mDevOptCallback);
    }

    /**
     * Dispatches clicks on the scan area, the two range labels and the set-range button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlayout_scan_device:
                Log.e(TAG, "---------" + txtDeviceName.getText().toString());
                // A device name shown in the label that contains the monitor keyword is taken to
                // mean a device is bound, so the click offers to unbind rather than scan.
                if (txtDeviceName.getText().toString().contains(DEVICE_HEART_RATE_MONITOR)) {//是否已经绑定心跳设备
                    showStopConnectDialog();
                } else if (mBleGapOpt != null) {
                    showScanDeviceDialog();
                }
                break;
            case R.id.txt_set_low:
                showHeartRateLowDialog();//选择心跳最小值
                break;
            case R.id.txt_set_high:
                showHeartRateHighDialog();//选择心跳最大值
                break;
            case R.id.btn_set_device_heart: {
                setDeviceHeartRange();//设置心跳范围
            }
            break;
            default:
                break;
        }
    }

    //取消绑定设备
    private void showStopConnectDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.string_dialog_stop_con)
                .titleColorRes(R.color.black)
                .backgroundColorRes(R.color.whitesmoke)
                .positiveText(R.string.string_dialog_positive)
                .negativeText(R.string.string_dialog_negative)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        unbindDevice();
                    }
                })
                .show();
    }

    //获得心跳数据
    private List<Integer> getHeartRateData() {
        // Builds the values 36 to 254 inclusive (219 items), so list position p stands for the
        // value p + 36.
        List<Integer> heartRates = new ArrayList<>();
        for (int i = 36; i < 255; i++) {
            heartRates.add(i);
        }
        return heartRates;
    }

    //选择最低心跳数据提示框
    private void showHeartRateLowDialog() {
        final MaterialDialog dialogLow = new MaterialDialog.Builder(this)
                .title(R.string.select_heart_rate)
                .titleColorRes(R.color.black)
                .backgroundColorRes(R.color.whitesmoke)
                .customView(R.layout.dialog_listview, true)
                .positiveText(R.string.string_dialog_negative)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                })
                .build();
        positiveAction = dialogLow.getActionButton(DialogAction.POSITIVE);
        dialogListView = (ListView) dialogLow.getCustomView().findViewById(R.id.dialog_listview);
        dialogListView.setAdapter(new ArrayAdapter(MainActivity.this, R.layout.item_dialog_listview, getHeartRateData()));
        // Scrolls to the current minimum: 135 - 36 = 99.
        dialogListView.setSelection(min - 36);
        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The value is rebuilt from the list and read back by position, which equals
                // position + 36.
                min = getHeartRateData().get(position);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.your_choice_is) + min, Toast.LENGTH_SHORT).show();
                dialogLow.dismiss();
                txtSetHeartRateLow.setText(String.valueOf(min));
            }
        });
        dialogLow.show();
        positiveAction.setEnabled(true);
    }

    /**
     * Shared by all three dialogs; each show method overwrites them with its own dialog's button
     * and list.
     */
    private View positiveAction;
    private ListView dialogListView;
    private ArrayAdapter<String> scanResultAdapter;
    private MaterialDialog scanResultDialog;

    //选择最高心跳提示框
    private void showHeartRateHighDialog() {
        final MaterialDialog dialogHigh = new MaterialDialog.Builder(this)
                .title(R.string.select_heart_rate)
                .titleColorRes(R.color.black)
                .backgroundColorRes(R.color.whitesmoke)
                .customView(R.layout.dialog_listview, true)
                .positiveText(R.string.string_dialog_negative)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                })
                .build();
        positiveAction = dialogHigh.getActionButton(DialogAction.POSITIVE);
        dialogListView = (ListView) dialogHigh.getCustomView().findViewById(R.id.dialog_listview);
        dialogListView.setAdapter(new ArrayAdapter(MainActivity.this, R.layout.item_dialog_listview, getHeartRateData()));
        dialogListView.setSelection(max - 36);
        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                max = getHeartRateData().get(position);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.your_choice_is) + max, Toast.LENGTH_SHORT).show();
                dialogHigh.dismiss();
                txtSetHeartRateHigh.setText(String.valueOf(max));
            }
        });
        dialogHigh.show();
        positiveAction.setEnabled(true);
    }

    //查找设备弹出框提示
    private void showScanDeviceDialog() {
        // Starts a scan filtered by the monitor keyword with a 20000 limit before building the
        // dialog; results fill the list through mGapOptCallback.
        mBleGapOpt.LeDeviceScanStart(null, DEVICE_HEART_RATE_MONITOR, 20000);
        scanResultDialog = new MaterialDialog.Builder(this)
                .title(R.string.scan_bluetooth_device)
                .titleColorRes(R.color.black)
                .iconRes(R.drawable.dialog_icon)
                .backgroundColorRes(R.color.whitesmoke)
                .customView(R.layout.dialog_listview, true)
                .positiveText(R.string.string_dialog_negative)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Cancelling clears the adapter and both backing lists and stops the scan,
                        // so the next scan starts empty.
                        scanResultAdapter.clear();
                        scanResultStringList.clear();
                        scanResultList.clear();
                        mBleGapOpt.LeDeviceScanStop();
                    }
                })
                .build();
        scanResultAdapter = new ArrayAdapter<String>(MainActivity.this, R.layout.item_dialog_listview, scanResultStringList);
        positiveAction = scanResultDialog.getActionButton(DialogAction.POSITIVE);
        dialogListView = (ListView) scanResultDialog.getCustomView().findViewById(R.id.dialog_listview);
        dialogListView.setAdapter(scanResultAdapter);
        // Picking a row stops the scan, starts the connect, then clears the lists and closes the
        // dialog. onConnected reports the result later.
        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //点击连接：connect
                mDevice = scanResultList.get(position);
                mBleGapOpt.LeDeviceScanStop();
                mBleDevOpt.connect(mDevice, false);
                txtConnectState.setText(getResources().getString(R.string.connecting_device));
                txtDeviceName.setText(mDevice.getName());
                Log.i(TAG, "mDevice.getAddress()" + mDevice.getAddress());
                Log.i(TAG, "mDevice.getName()" + mDevice.getName());
                //你的选择是：DeviceName
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.your_choice_is) + mDevice.getName(), Toast.LENGTH_SHORT).show();
                scanResultList.clear();
                scanResultStringList.clear();
                scanResultDialog.dismiss();
            }
        });
        scanResultDialog.show();
        positiveAction.setEnabled(true);
    }

    /**
     * Checks in order: a device is chosen, low is below high, and the link is up. The zone is
     * written only for names whose text before the first space is the monitor keyword, but the
     * success toast shows whenever the first three checks pass.
     */
    private void setDeviceHeartRange() {
        if (mDevice != null) {
            String nName = mDevice.getName();
            // Takes the text before the first space, so a name such as "FGH 01" gives "FGH".
            String nNameKeyWords = nName.substring(0, nName.indexOf(' '));
            Log.e(TAG, "nNameKeyWords: " + nNameKeyWords);
            Log.e(TAG, "nNameKeyWords: min--" + min);
            Log.e(TAG, "nNameKeyWords: max--" + max);
            // Equal values are refused as well as reversed ones, so 140 and 140 shows the range
            // error.
            if (min >= max) {
                ToastUtils.showErrorToast(this, getResources().getString(R.string.set_heart_rate_range_error));
            } else if (bluetoothState == 1) {
                //写入心率区间
                if (nNameKeyWords.equals(DEVICE_HEART_RATE_MONITOR)) {
                    // Sends the chosen lower and upper beats-per-minute bounds to the device.
                    mBleDevOpt.writeHrZone(min, max);
                }
                ToastUtils.showToast(this, getResources().getString(R.string.set_success));
            } else {
                ToastUtils.showErrorToast(this, getResources().getString(R.string.failure_connect_device_toast));
            }
        } else {
            ToastUtils.showErrorToast(this, getResources().getString(R.string.not_connect_device));
        }
    }

    /**
     * 解除绑定
     */

    private void unbindDevice() {
        // Does the same reset as onDisconnected, but directly on the calling UI thread. The range
        // labels return to 135 and 160, the starting values of min and max.
        mBleDevOpt.disconnect();
        mBleDevOpt.close();
        mDevice = null;
        scanResultList.clear();
        scanResultStringList.clear();
        txtHeartRatetxt.setVisibility(View.GONE);
        txtDeviceName.setText(getResources().getString(R.string.connect_notice));
        txtHeartRate.setText("");
        txtSetHeartRateLow.setText("135");
        txtSetHeartRateHigh.setText("160");
        bluetoothState = 0;
        txtConnectState.setText("");
        txtBatteryLe.setText("");
        Log.e(TAG, "解除绑定--");
    }

    /**
     * Repeats enable() with a one-second sleep until isEnabled() is true, and returns at once if
     * enable() reports failure. The calling thread is blocked for the whole wait.
     */
    public void enableAdapter(final BluetoothAdapter bluetoothAdapter) {
        do {
            // Calls enable() again on every pass, not just once.
            if (!bluetoothAdapter.enable())
                return;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (!bluetoothAdapter.isEnabled());
    }



    /**
     * Gets the adapter from BluetoothManager and switches it on only if it is off.
     */
    private void openBluetoothReqest(){

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            this.enableAdapter(bluetoothAdapter);
        }
    }

    /**
     * Clears the operation buffer and pushes a single control action that switches the device GPS
     * on or off.
     */
    private void openWatchGPS(boolean enable)
    {
        mBleDevOpt.BleDevOptArrayClr();
        // 32: GPS on, 64: GPS off
        final sCtrlAction nsCtrlAction = new sCtrlAction(enable? 32 : 64);
        // Builds and pushes the control action; its completion also reaches onPushComplete, which
        // ignores it unless an ephemeris push is in progress.
        mBleDevOpt.BleDevOptArrayBuild(BleDevOperation.OpCode.OPCODE_PUSH_CTRL_ACTION, nsCtrlAction.getBytes());
        mBleDevOpt.BleDevOptCustomPush(0);
    }

    /**
     * Releases the BLE library, stops any running scan, and turns Bluetooth off only if it was off
     * when the activity was created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBleDevOpt != null)
            mBleDevOpt.Destroy();

        if (mBleGapOpt != null && mBleGapOpt.isScanning())
            mBleGapOpt.LeDeviceScanStop();

        // 如果打开蓝牙，则关闭
        if (!isBluetoothOpen) {
            // Restores the adapter state recorded in onCreate.
            mBluetoothAdapter.disable();
        }
    }


    /**
     * Builds one semicolon-separated key=value request line ending in the platform line separator.
     * Latitude and longitude get 4 decimals, for example 1.23456 becomes 1.2346, and pacc gets
     * none.
     */
    private String FormatRequest(float lat, float lon, float pacc){
        String request =  String.format("user=%s;pwd=%s;cmd=%s;lat=%.4f;lon=%.4f;pacc=%.0f%n",
                "user@mail.example", "YOUR_AGPS_PASSWORD", "eph",lat,lon,pacc);

        // Masks the password value in the log.
        Log.e(TAG, "FORMAT REQUEST STRING: " + request.replace("YOUR_AGPS_PASSWORD", "***"));


        return  request;
    }

    /**
     * Returns the index of the first '\n' at or after start, or -1 if there is none.
     */
    private int findLine(byte[] buffer, int start)
    {
        int i = 0;

        for (i = start; i < buffer.length; i ++)
        {
            if (buffer[i] == '\n')
                return i;
        }

        return -1;
    }

    /**
     * Reads three header lines from the reply, takes the number after the last space of the second
     * line as the body length, and expects an empty CRLF line after the third. It returns the rest
     * of the buffer only when its size equals that length; any mismatch returns null.
     */
    private byte[] parseAGPSraw(byte[] buffer)
    {
        int start = 0;
        int offset = 0;
        String welcome = "";
        String length = "";
        String type = "";
        byte raw[] = null;
        int index = 0;

        // The first line is kept whole up to its '\n', including any carriage return before it.
        offset = findLine(buffer, start);

        if (-1 == offset)
        {
            Log.e(TAG, "no find welcome!");
            return null;
        }

        // With start at 0, offset is the '\n' index, so the array holds every byte before it.
        byte[] w = new byte[offset - start];

        for (int i = start, j = 0; i < offset; i ++ , j++)
            w[j] = buffer[i];
        welcome = new String(w);

        start = offset + 1;
        offset = findLine(buffer, start) ;

        if (-1 == offset || offset == start)
        {
            Log.e(TAG, "no find lenght!");
            return null;
        }

        // The extra -1 drops the '\r' that comes before the '\n', so the length and type strings
        // hold only their text.
        byte[] l = new byte[offset - start - 1];

        for (int i = start, j = 0; i < offset - 1; i ++ , j++)
            l[j] = buffer[i];
        length = new String(l);

        start = offset + 1;
        offset = findLine(buffer, start);

        if (-1 == offset || offset == start)
        {
            Log.e(TAG, "no find type!");
            return null;
        }

        byte[] t = new byte[offset - start - 1];

        for (int i = start, j = 0; i < offset - 1; i ++ , j++)
            t[j] = buffer[i];
        type = new String(t);

        Log.e(TAG, welcome);
        Log.e(TAG, length);
        Log.e(TAG, type);

        // Takes the last space-separated word of the length line, for example "12" from a line
        // ending in " 12". A line with no space gives index -1, and the whole line is then parsed.
        index = length.lastIndexOf(' ');
        String str = length.substring(index + 1);
        int alen;
        try {
            alen = Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            Log.e(TAG, "parse err! length = " + str);
            return null;
        }
        start = offset + 1;

        // 头部之后应为空行（\r\n）
        if (start < buffer.length && buffer[start] == 0x0D)
        {
            // The body starts after the header's blank line; if it is missing, the error log at
            // the end reports the byte found there.
            start++;
            if (start < buffer.length && buffer[start] == 0x0A)
            {
                start++;
                int len = buffer.length - start;
                // A body of any other size, shorter or longer than the stated length, is rejected.
                if (len == alen)
                {
                    Log.e(TAG, "parse ok ! raw len = " + len + " ,alen = " + alen);
                    raw = new byte[len];

                    for (int i = start, j = 0; i < buffer.length; i++, j++) {
                        raw[j] = buffer[i];
                    }

                    return raw;
                }

                Log.e(TAG, "parse err! raw len = " + len + " ,alen = " + alen);
                return  null;
            }
        }

        // Reports the byte found where the blank line was expected, or -1 if the buffer ended.
        Log.e(TAG, "parse err! buffer[" + start + "] = " + (start < buffer.length ? buffer[start] : -1));
        return null;
    }


    /**
     * Splits the raw body into framed sentences. Each starts with the two bytes 0xB5 0x62,
     * followed by class, id, a two-byte little-endian length, the payload and two trailing bytes.
     * A null input gives an empty queue.
     */
    Queue<byte[]> parseRAWsentence(byte[] raw)
    {
        Queue<byte[]> sentences= new LinkedList<byte[]>();
        sentences.clear();
        if (raw == null)
            return sentences;
        int i = 0, j;

        // Bytes before a header are skipped one at a time, and a lone 0xB5 without 0x62 after it
        // is passed over.
        while (i < raw.length)
        {
            // Both checks advance i, so after a match i points at the class byte.
            if (raw[i++] == (byte) 0xB5)
            {
                if (i < raw.length && raw[i++] == (byte) 0x62)
                {
                    // i 指向 class 字节，长度位于其后第 2、3 字节（小端）
                    if (i + 3 >= raw.length)
                        break;
                    // Little-endian length: low byte then high byte, so 0x10 0x01 gives 16 + 256 =
                    // 272.
                    int len = (raw[i + 2] & 0xFF) + (raw[i + 3] & 0xFF) * 256;
                    // Stops at a truncated sentence: class, id, the two length bytes, the payload
                    // and the two trailing bytes need len + 6 bytes from i.
                    if (len + 6 > raw.length - i)
                        break;
                    // The total frame is the 2 header bytes plus len + 6 more; for example len 4
                    // gives a 12-byte sentence.
                    byte[] s = new byte[len + 8];
                    s[0] = (byte) 0xB5;
                    s[1] = (byte) 0x62;

                    // Copies the remaining len + 6 bytes and leaves i just past the sentence, so
                    // the scan continues at the next frame.
                    for (j = 2; j < (len + 8); j++,i++)
                    {
                        s[j] = raw[i];
                    }
                    sentences.add(s);
                }
            }
        }

        return  sentences;
    }

    /**
     * Returns two lowercase hex digits per byte, for example {0x0A, -1} becomes "0aff". Null or
     * empty input returns null, not an empty string.
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns negative bytes into 128 to 255, so -1 gives "ff" and not a
            // sign-extended value.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Settings for the assistance fetch; socket is overwritten by each fetch thread and closed in
     * its finally block.
     */
    private Socket socket = null;
    private final int BUFFER_SIZE = 8192;
    private String buffer = "";
    /**
     * The host can be overridden by the agps.host system property; otherwise the built-in default
     * is used.
     */
    private final String AssisitServerURL = System.getProperty("agps.host", "agps.u-blox.com");
    private final int AssisitServerPORT = 46434;


    /**
     * Background thread that sends one request line to the assistance server and reads the reply
     * until the server closes the connection. The result goes back to mHandler as message 4 with
     * the bytes, or as message 5 with an error text.
     */
    class getAssistNowOnlineData extends Thread{

        public String request;

        public getAssistNowOnlineData(String str){
            request = str;
        }

        /**
         * Each Message is sent only once, so the success and error paths use separate messages.
         */
        @Override
        public void run() {
            Message msg = new Message();
            Bundle bundle = new Bundle();

            bundle.clear();

            try {
                socket = new Socket();
                // Waits at most 5000 ms for the connection; a timeout here leads to the
                // SocketTimeoutException branch.
                socket.connect(new InetSocketAddress(AssisitServerURL, AssisitServerPORT), 5000);

                OutputStream ou = socket.getOutputStream();
                ou.write(request.getBytes());
                ou.flush();

                InputStream in = socket.getInputStream();

                ByteArrayOutputStream outputSteamReq = new ByteArrayOutputStream(BUFFER_SIZE);
                byte[] buf = new byte[BUFFER_SIZE];

                int count;
                // Reads until end of stream, so the whole reply is gathered in memory before any
                // parsing.
                while(( count = in.read(buf,0,buf.length))!=-1){
                    outputSteamReq.write(buf,0,count);
                }

                // The handler gets the complete reply, which is parsed on the handler's thread.
                bundle.putByteArray("AGPS_MSG", outputSteamReq.toByteArray());
                msg.what = 4;
                msg.setData(bundle);
                mHandler.sendMessage(msg);//发送消息

                outputSteamReq.close();
                in.close();
                ou.close();
                socket.close();
            } catch (SocketTimeoutException timeoutException) {
                bundle.putString("AGPS_ERR", "服务器连接失败！请检查网络是否打开");
                msg.what = 5;
                msg.setData(bundle);
                mHandler.sendMessage(msg);//发送消息
            } catch (IOException e) {
                e.printStackTrace();
                // a message of its own: msg may already be sent when closing the streams throws
                Message error = mHandler.obtainMessage(5);
                error.getData().putString("AGPS_ERR", e.toString());
                mHandler.sendMessage(error);//发送消息
            } finally {
                // Closes the socket on every path; an error during close is ignored.
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }



}
