/*
 * Runs a bound Android service that keeps one BluetoothGatt connection to a peripheral and
 * exchanges framed protobuf messages with it over a set of custom characteristics, alongside heart
 * rate, battery and device information reads. Incoming indication chunks reach mCallback and are
 * gathered in mProtoBytesBufferRx until a whole frame is present. The frame is then decoded by
 * command id and answered through one of the response helpers. Each helper wraps its message in a
 * ProtoBytesTx and queues it on GattWriteThread, which writes it chunk by chunk and waits for
 * onCharacteristicWrite between chunks. Results and errors go to the ProtoCallback given to
 * setProtoCallback, some of them through mHandler, so the callback must be set before connecting
 * because it is used without a null check.
 */
package com.talbelor.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.talbelor.stream.Stream;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Clients reach this service through the LocalBinder that onBind returns, and then call its public
 * methods directly.
 */
public class BleGattService extends Service {
	/********************************Proto Interface*************************************/	
	
	private ProtoCallback mProtoCallback;

	private final String TAG = BleGattService.class.getSimpleName();
	private final boolean DBG = false;

	//Broadcast Notification Constant Defination
	private static final int PUSH_COMPLETE = 0;
    /**
     * Together with PUSH_COMPLETE above, these are the what codes handled by mHandler: the two
     * completion codes are posted by GattWriteThread, POST_UNIT_RECEIVED by
     * onCharacteristicChanged, and CUSTOM_POST is never posted here.
     */
    private static final int RESPONE_COMPLETE = 1;
	private static final int POST_UNIT_RECEIVED = 2;
	private static final int CUSTOM_POST = 3;
		
	private long 	startWRTPakageTime 		= 0;
	private long 	finishWRTPakageTime 	= 0;
	private int     pakgeWRTCounter         = 0;
	
	private long 	startINDPakageTime 		= 0;
	private long 	finishINDPakageTime 	= 0;
	private int     pakgeINDCounter         = 0;
	
	/**************************************Initialization Error**************************************/
		public static final int BLE_INITIAL_SUCCESS 	 = 0;
		/**
		 * Result codes of initialize(); onBind hands out the binder only for BLE_INITIAL_SUCCESS,
		 * so any of these error codes leaves the binding client with a null binder.
		 */
		public static final int BLE_INITIAL_MANAGER_ERR  = 1;
		public static final int BLE_INITIAL_ADAPTER_ERR  = 2;
		public static final int BLE_INITIAL_IS_NOT_ENABLE= 3;
		/**************************************Proto Task Thread definition**************************************/
		
		class GattWriteThread extends Thread {

			/**
			 * True while a frame is being sent in chunks. It is guarded by this thread object's
			 * monitor, which is also the wait/notify object shared with addProtoBytes, cancelWrite
			 * and onCharacteristicWrite.
			 */
			private boolean isSending = false;
			
			/**
			 * The frame currently being split into BLE buffers; nProtoBytesTxs holds the frames
			 * waiting behind it, in arrival order.
			 */
			private ProtoBytesTx nProtoBytesTxOp = null;
			private Queue<ProtoBytesTx> nProtoBytesTxs = new LinkedList<ProtoBytesTx>();
			
			/**
			 * A null frame is ignored. The thread is woken only when idle, because while a chunk
			 * is in flight run() is waiting for the write callback, and an extra notify would wake
			 * it before the chunk was acknowledged.
			 */
			public synchronized void addProtoBytes(ProtoBytesTx xProtoBytes){

				if (xProtoBytes == null) {
					return;
				}
				nProtoBytesTxs.add(xProtoBytes);
				
				if (!isSending) {
					synchronized (this) {
						this.notifyAll();
					}
				}
			}
			
			/**
			 * Called from every GATT error path in mCallback. It drops the current and queued
			 * frames and wakes run(); with nothing left to send, run() skips the completion checks
			 * and goes back to waiting.
			 */
			public synchronized void cancelWrite() {
				isSending = false;
				nProtoBytesTxOp = null;
				
				nProtoBytesTxs.clear();
				
				synchronized (this) {
					this.notifyAll();
				}
			}
			
			/**
			 * Reports busy whenever frames are queued, even if run() has not picked them up yet.
			 */
			public boolean isSending() {
				return (nProtoBytesTxs.size()==0)?isSending: true;
			}
			
			/**
			 * Each pass sends one BLE buffer: it continues the current frame, moves to the next
			 * queued frame once the current one yields null, or goes idle when nothing remains.
			 * The monitor is held for the whole pass and released only inside wait().
			 */
			public void run() {
				while(true){
					byte[] tryUpTxBuf;
					synchronized (this) {
						
						// Sleeps until addProtoBytes or cancelWrite notifies. Any wake-up,
						// including an interrupt, falls through to the checks below, and these
						// continue the loop when there is nothing to send.
						if (nProtoBytesTxs.size()==0 && isSending == false) {
							try {
								this.wait();
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
							
						if (isSending) {

							// A null buffer means the current frame has been fully handed out, so
							// the next queued frame is started within the same pass.
							tryUpTxBuf = nProtoBytesTxOp.getBleBuffer();
							if (tryUpTxBuf == null) {
								if (nProtoBytesTxs.size()>0) {
									nProtoBytesTxOp = nProtoBytesTxs.remove();
									tryUpTxBuf = nProtoBytesTxOp.getBleBuffer();
								}
								else{
									isSending = false;
									// No frames remain, so the thread goes idle and the top of the
									// loop leads back into wait().
									continue;
								}
							}
						}
						else {
							if (nProtoBytesTxs.size()>0) {
								nProtoBytesTxOp = nProtoBytesTxs.remove();
								tryUpTxBuf = nProtoBytesTxOp.getBleBuffer();
								isSending = true;
							}
							else //No new Message!!!
								continue;
						}
						
						// mWrite is the write characteristic stored by onServicesDiscovered; each
						// chunk replaces its value before being written.
						mWrite.setValue(tryUpTxBuf);
						
						// Both waits release this monitor, which lets addProtoBytes, cancelWrite
						// and the synchronized block in onCharacteristicWrite run while a chunk is
						// in flight.
						try {
							// a write refused while another operation is pending is tried again a little later
							while (!mGatt.writeCharacteristic(mWrite) && isSending)
								this.wait(20);
							this.wait();// woken up by onCharacteristicWrite or cancelWrite
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// Completion is reported only for command ids 30001 (frames built by
						// pushUserData) and 20002 (frames built by sendDataRespone); the 20001 and
						// 20003 responses finish without a message.
						if (nProtoBytesTxOp != null && nProtoBytesTxOp.isEmpty() == true) {
							
							 if (nProtoBytesTxOp.getCommandId() == 30001) {
								 //notify push action completed
								 Message nMessage = new Message();
								 nMessage.what = PUSH_COMPLETE;
								 mHandler.sendMessage(nMessage);
							 }
							 else if (nProtoBytesTxOp.getCommandId() == 20002) {
								 Message nMessage = new Message();
								 nMessage.what = RESPONE_COMPLETE;
								 mHandler.sendMessage(nMessage);
							 }

							// When more frames are queued, isSending stays true, and the next pass
							// enters the isSending branch, where a null buffer from the finished
							// frame switches to the next one.
							if(nProtoBytesTxs.size() == 0){
								isSending = false;
							}
						}
					}	
				}
			}
		};
		
		/**************************Inner Definition************************/
		
		private GattWriteThread mGattWriteThread = new GattWriteThread();
		
		/**
		 * The single active connection. Callbacks compare their gatt argument with it, so events
		 * from a connection that was closed or replaced are ignored.
		 */
		private BluetoothGatt 
			mGatt 				= null;
		private BluetoothManager
			mManager 			= null;
		private BluetoothAdapter
			mAdapter 			= null;
		/**
		 * These stay null until onServicesDiscovered finds a matching UUID, and nothing here
		 * resets them when the connection is closed.
		 */
		private BluetoothGattCharacteristic 
			mIndication 		= null,
			mWrite				= null,
			mRead				= null;
		/**
		 * Configuration descriptors that enableIndication and enableHrmNotification write to
		 * switch the peer's indications or notifications on or off.
		 */
		private BluetoothGattDescriptor
			mIndicationDescriptor=null,
			mHeartRateMeasureDescriptor = null;
		/**
		 * Standard heart rate, battery and device information characteristics, also assigned in
		 * onServicesDiscovered.
		 */
		private BluetoothGattCharacteristic
			mBodySensorLocation	= null,
			mHeartRateMeasure	= null,
			mHeartRateZone      = null,
			mBatteryLevel     	= null,
			mSerialNumber     	= null,
			mHardwareVersion  	= null,
			mFirmwareVersion  	= null,
			mManufacturerName 	= null;
		
		/**
		 * Filled one at a time by the chained reads in onCharacteristicRead and delivered together
		 * once the serial number arrives.
		 */
		private String
			mSerialNumberString 	= null,
			mHardwareVersionString	= null,
			mFirmwareVersionString	= null,
			mManufacturerNameString	= null;
		
		
		/**
		 * Reassembly buffer for indication chunks. It is cleared after each complete frame, on a
		 * length overshoot, and on any connection state change that fails or comes from a stale
		 * gatt.
		 */
		private ProtoBytesRx
			mProtoBytesBufferRx = new ProtoBytesRx();
		/**
		 * Holds the most recently built outgoing frame; each helper replaces it before queueing.
		 */
		private ProtoBytesTx
			mProtoBytesBufferTx = null;
		/**************************Option definition ************************/
			
		//Message Handler
		private Handler mHandler = new Handler(){
			// Runs on the looper of the thread that constructed this service, so the completion
			// and raw-unit callbacks arrive there rather than on the GATT callback thread or the
			// write thread.
			public void handleMessage(android.os.Message msg) {
				
				if(msg.what == PUSH_COMPLETE){
					//send to app user
					mProtoCallback.onPushComplete();					
				}else if (msg.what == RESPONE_COMPLETE) {
					mProtoCallback.onResponeComplete();
				}else if(msg.what == POST_UNIT_RECEIVED){
					
					// This key must match the one onCharacteristicChanged uses when it fills the
					// bundle.
					byte[] byteUnite = msg.getData().getByteArray("UNIT_RECEIVED");
					mProtoCallback.onPostUnitReceived(byteUnite);					
				}
				else if(msg.what == CUSTOM_POST){
				}
			};
		};
		/**
		 * GATT events arrive on a binder thread, and each handler acts only for the current mGatt.
		 * Every handler that carries a status, except onReadRemoteRssi, reports a failure through
		 * onError and cancels pending writes.
		 */
		private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
		//Status update
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){
				// A successful connect starts service discovery, which leads on to
				// onServicesDiscovered. A failed status or a stale gatt only clears the receive
				// buffer here.
				if(status == BluetoothGatt.GATT_SUCCESS && gatt == mGatt){
					if(newState == BluetoothGatt.STATE_CONNECTED){
						mGatt.discoverServices();
					}else if(newState == BluetoothGatt.STATE_DISCONNECTED){
						mProtoCallback.onDisconnected();
					}
				} else {
					mProtoBytesBufferRx.clearBuffer();
				}
	
				// mConnectingF is cleared so that onUnbind, which spins on it, can go on.
				if(status != BluetoothGatt.GATT_SUCCESS) {
					mConnectingF = false;
					mProtoCallback.onError(gatt, BleGattOnStatus.ON_STATE_CHANGED, status);
					mGattWriteThread.cancelWrite();
				}
			}
			
			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status){
				// Every characteristic of every service is checked against the known UUIDs; if a
				// UUID appears twice, the last match wins.
				if(status == BluetoothGatt.GATT_SUCCESS && gatt == mGatt){
				
					for (BluetoothGattService svc: mGatt.getServices()) {
						
						for (BluetoothGattCharacteristic chc: svc.getCharacteristics()) {
							if (chc.getUuid().equals(UUID.fromString(BleGattAttribute.UUID128_STRING_CHARACT_LE_WECHAT_INDICATION))) {
								mIndication = chc;
								mIndicationDescriptor = mIndication.getDescriptor(UUID.fromString(BleGattAttribute.UUID128_STRING_DESCRIPTOR_LE_WECHAT_INDICATION));
							}
							else if (chc.getUuid().equals(UUID.fromString(BleGattAttribute.UUID128_STRING_CHARACT_LE_WECHAT_WRITE))) {
								mWrite = chc;
							}
							else if (chc.getUuid().equals(UUID.fromString(BleGattAttribute.UUID128_STRING_CHARACT_LE_WECHAT_READ))) {
								mRead = chc;
							}
							else if (chc.getUuid().equals(UUID.fromString(BleGattAttribute.UUID128_STRING_CHARACT_BATTERY_LEVEL))) {
								mBatteryLevel = chc;
							}
							else if (chc.getUuid().equals(UUID.fromString(BleGattAttribute.UUID128_STRING_CHARACT_MANUFACTRUER_NAME_STRING))) {
								mManufacturerName = chc;
							}
							else if (chc.getUuid().equals(UUID.fromString(BleGattAttribute.UUID128_STRING_CHARACT_HARDWARE_STRING))) {
								mHardwareVersion = chc;
							}	
							else if (chc.getUuid().equals(UUID.fromString(BleGattAttribute.UUID128_STRING_CHARACT_FIRMWARE_STRING))) {
								mFirmwareVersion = chc;
							}
							else if (chc.getUuid().equals(UUID.fromString(BleGattAttribute.UUID128_STRING_CHARACT_SERIAL_NUMBER_STRING))) {
								mSerialNumber = chc;
							}
							else if (chc.getUuid().equals(UUID.fromString(BleGattAttribute.UUID128_STRING_CHARACT_LE_HRZONE_WRITE))) {
								mHeartRateZone = chc;
							}
							else if (chc.getUuid().equals(UUID.fromString(BleGattAttribute.UUID128_STRING_CHARACT_HEART_RATE_MEASUREMENT))) {
								mHeartRateMeasure = chc;
								mHeartRateMeasureDescriptor = mHeartRateMeasure.getDescriptor(UUID.fromString(BleGattAttribute.UUID128_STRING_DESCRIPTOR_CILENT_CONFIG));
							}
							else if (chc.getUuid().equals(UUID.fromString(BleGattAttribute.UUID128_STRING_CHARACT_BODY_SENSOR_LOCATION))) {
								mBodySensorLocation = chc;
							}
							
						}
					}
					
					//get the necessary info.
					mProtoCallback.onConnected();
					
					// Indications on the protocol characteristic are turned on only when the peer
					// offers it. After that, frames can arrive through onCharacteristicChanged.
					if (mIndication != null) {
						enableIndication(true);
					}
					
				}
				// Cleared on success and on failure alike, which ends the connecting phase begun
				// in connect().
				mConnectingF = false;//Finish Connecting.
				
				if(status != BluetoothGatt.GATT_SUCCESS){
					mProtoCallback.onError(gatt, BleGattOnStatus.ON_DISCOVERED, status);
					mGattWriteThread.cancelWrite();
				}
			}
		
			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
				// Device information is read as a chain started by readDeviceInfor: manufacturer
				// name, then hardware version, firmware version and serial number. Each read is
				// issued from the previous read's callback because Android allows only one
				// outstanding GATT request, and the serial number step delivers all four strings.
				if(status == BluetoothGatt.GATT_SUCCESS && gatt == mGatt && characteristic == mRead){
					Log.i(TAG, "mRead --- " + mRead.getStringValue(0));
				}
				else if (status == BluetoothGatt.GATT_SUCCESS && gatt == mGatt && characteristic == mBatteryLevel) {
					// Battery level is one unsigned byte at offset 0, so the reported value lies
					// between 0 and 255.
					int nBatteryLevel = mBatteryLevel.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					mProtoCallback.onReadBatteryLevel(nBatteryLevel);
				}
				else if (status == BluetoothGatt.GATT_SUCCESS && gatt == mGatt && characteristic == mManufacturerName) {
					mGatt.readCharacteristic(mHardwareVersion);
					mManufacturerNameString = mManufacturerName.getStringValue(0);
				}
				else if (status == BluetoothGatt.GATT_SUCCESS && gatt == mGatt && characteristic == mFirmwareVersion) {
					mFirmwareVersionString = mFirmwareVersion.getStringValue(0);
					mGatt.readCharacteristic(mSerialNumber);
				}
				else if (status == BluetoothGatt.GATT_SUCCESS && gatt == mGatt && characteristic == mHardwareVersion) {
					mGatt.readCharacteristic(mFirmwareVersion);
					mHardwareVersionString = mHardwareVersion.getStringValue(0);
				}
				else if (status == BluetoothGatt.GATT_SUCCESS && gatt == mGatt && characteristic == mSerialNumber) {
					mSerialNumberString = mSerialNumber.getStringValue(0);
					mProtoCallback.onReadDeviceInfor(mHardwareVersionString,
							mFirmwareVersionString,
							mSerialNumberString,
							mManufacturerNameString);
				}
				
				if(status != BluetoothGatt.GATT_SUCCESS){
					mConnectingF = false;
					mProtoCallback.onError(gatt, BleGattOnStatus.ON_READ, status);
					mGattWriteThread.cancelWrite();
				}
			}
		
			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status){
				// A successful write to mWrite wakes GattWriteThread, which is waiting in run() to
				// send the next chunk. The lock is needed because notifyAll requires owning the
				// monitor.
				if(status == BluetoothGatt.GATT_SUCCESS && gatt == mGatt && characteristic == mWrite){
					synchronized (mGattWriteThread) {
						mGattWriteThread.notifyAll();
					}
				}
			
				if(status != BluetoothGatt.GATT_SUCCESS){
					mConnectingF = false;
					mProtoCallback.onError(gatt, BleGattOnStatus.ON_WRITE, status);
					mGattWriteThread.cancelWrite();
				}
			}
		
			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic){
				if (gatt == mGatt && characteristic == mHeartRateMeasure) {
					byte []  flag;
					short    heartratevalue;
					
					flag = mHeartRateMeasure.getValue();
					// Rejects values too short for the format the flags select: two bytes for an
					// 8-bit rate and three for a 16-bit rate.
					if (flag == null || flag.length < 2 || ((flag[0] & 0x01) != 0 && flag.length < 3)) {
						Log.e(TAG, "Heart rate measurement too short.");
						return;
					}
					  
				     // bit 0 of the flags selects a 16-bit heart rate value
				     if ((flag[0] & 0x01) != 0) {
				       // The 16-bit value is little-endian. For example, flags 0x01 with bytes
				       // 0x2C, 0x01 give (0x01 << 8) + 0x2C = 300.
				       heartratevalue = flag[2];
				       heartratevalue = (short) ((heartratevalue & 0xff) << 8);
				       heartratevalue = (short) (heartratevalue + (flag[1] & 0xff));
				     } 
				     else {
				       // In the 8-bit case, byte 1 is masked to 0..255, so 0xB4 gives 180 instead
				       // of a negative number.
				       heartratevalue = (short) (flag[1] & 0xff); 
				     }
					mProtoCallback.onHeartRateChanged(heartratevalue);
				}
				else
					
				if(gatt == mGatt && characteristic == mIndication){
					//post every received unit to the handler
					Message nMessage = new Message();
					// Every raw chunk is posted to the handler before reassembly, whether or not
					// it completes a frame.
					nMessage.what = POST_UNIT_RECEIVED;
					Bundle nBundle = new Bundle();
					nBundle.putByteArray("UNIT_RECEIVED", mIndication.getValue());
					nMessage.setData(nBundle);
					mHandler.sendMessage(nMessage);
					
					//Try data decode
					mProtoBytesBufferRx.addBytes(mIndication.getValue());
					
					// A frame is decoded only once the received length reaches the target length
					// reported by mProtoBytesBufferRx; a shorter buffer just waits for more
					// chunks.
					if(mProtoBytesBufferRx.getRealizeLength() >= mProtoBytesBufferRx.getTargetLength()){
						
						//Frame length cross check
						if(mProtoBytesBufferRx.getRealizeLength() == mProtoBytesBufferRx.getTargetLength()){
							
							// Each recognised request is answered with error code 0 and the
							// request's sequence number. Requests 10001, 10002 and 10003 get
							// responses 20001, 20002 and 20003, and any other id is dropped
							// without a reply.
							switch (mProtoBytesBufferRx.getCommandId()) {
							case 10001:
								try {
									Stream.AuthRequest nAuthRequest = Stream.AuthRequest.parseFrom(mProtoBytesBufferRx.getStreamBuffer());
									if (nAuthRequest == null) {
										Log.e(TAG, "parse auth request error.");
									}
									else{
										Log.i(TAG, "parse ok! --- AUTH. REQUEST!!! : "+bytesToHexString(mProtoBytesBufferRx.getBuffer()));
										//do nothing now
									}
									 final byte [] sessionKey = new byte[] {0, 0, 0 ,0};
									 Stream.BaseResponse baseResponse = Stream.BaseResponse.getDefaultInstance();
									 baseResponse = baseResponse.toBuilder().setErrCode(0).build();
									
									 Stream.AuthResponse authRespone = Stream.AuthResponse.getDefaultInstance();
									 authRespone = authRespone.toBuilder().setAesSessionKey(ByteString.copyFrom(sessionKey)).setBaseResponse(baseResponse).build();
									 authReqstRespone(authRespone, mProtoBytesBufferRx.getSequenceNumber());
									
								} catch (InvalidProtocolBufferException e) {
									e.printStackTrace();
								}
								break;
							case 10002:
								try {
									Stream.SendDataRequest nSendRequest = Stream.SendDataRequest.parseFrom(mProtoBytesBufferRx.getStreamBuffer());
									if (nSendRequest == null) {
										Log.i(TAG, "parse request send data error.");
										break;
									}
									else{
										Log.i(TAG, "parse ok! --- SEND. REQUEST!!! : "+bytesToHexString(mProtoBytesBufferRx.getBuffer()));
										// send to app user for customer special protocol!!!!
										if (!nSendRequest.hasType()) {
											//custom post post
											mProtoCallback.onCustomPost(nSendRequest.getData().toByteArray(), mProtoBytesBufferRx.getBuffer());
										}
										else{
											// Untyped requests and EDDT_manufatureSvr requests
											// reach onCustomPost; requests of other types still
											// get a response but are not forwarded.
											switch (nSendRequest.getType()) {
											case EDDT_manufatureSvr:
												//manufacture post
												mProtoCallback.onCustomPost(nSendRequest.getData().toByteArray(), mProtoBytesBufferRx.getBuffer());
												break;

											default:
												
												break;
											}
										}										
									}
									
									Stream.BaseResponse baseResponse = Stream.BaseResponse.getDefaultInstance();
									 baseResponse = baseResponse.toBuilder().setErrCode(0).build();
									
									 Stream.SendDataResponse sendDataRespone = Stream.SendDataResponse.getDefaultInstance();
									 sendDataRespone = sendDataRespone.toBuilder().setBaseResponse(baseResponse).build();
									 
									 sendDataRespone(sendDataRespone, mProtoBytesBufferRx.getSequenceNumber());
								} catch (InvalidProtocolBufferException e) {
									e.printStackTrace();
								}
								break;
								
							case 10003:
								try {
									Stream.InitRequest initRequest = Stream.InitRequest.parseFrom(mProtoBytesBufferRx.getStreamBuffer());
									if (initRequest == null) {
										Log.i(TAG, "parse init request error.");
									}
									else{
										Log.i(TAG, "parse ok! --- INIT. REQUEST!!! : "+bytesToHexString(mProtoBytesBufferRx.getBuffer()));
										//Do nothing now!!!
									}
									
									 Stream.BaseResponse baseResponse = Stream.BaseResponse.getDefaultInstance();
									 baseResponse = baseResponse.toBuilder().setErrCode(0).build();
									
									 Stream.InitResponse nInitResponse = Stream.InitResponse.getDefaultInstance();
									 nInitResponse = nInitResponse.toBuilder().setBaseResponse(baseResponse).setUserIdHigh(0).setUserIdLow(1).build();
									 
									 initReqstRespone(nInitResponse, mProtoBytesBufferRx.getSequenceNumber());
								} catch (InvalidProtocolBufferException e) {
									e.printStackTrace();
								}
								break;

							default:
								break;
							}

							// Cleared after every frame of exactly the target length, including
							// unknown ids and parse failures, so the next chunk starts a new
							// frame.
							mProtoBytesBufferRx.clearBuffer();
						}
						else{
							// More bytes arrived than the target length, so the whole buffer is
							// discarded rather than split, and the extra bytes are lost with it.
							Log.i(TAG, "FATAL ERROR: Package Size is Wrong!!!");
							mProtoBytesBufferRx.clearBuffer();
						}
					}
				}
			}
			
			@Override
			public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status){
				// The RSSI requested by readRemoteDeviceRSSI is delivered here, and a failed
				// status is not reported.
				if(status == BluetoothGatt.GATT_SUCCESS && gatt == mGatt){
					mProtoCallback.onReadRssi(rssi);
				}
			}
		};
		
		@Override
		public IBinder onBind(Intent intent) {			
			// The binder is returned only when a manager and an enabled adapter exist; otherwise
			// the binding client receives null.
			return (initialize()==BLE_INITIAL_SUCCESS ? mIBinder:null);
		}
		
		@Override
		public boolean onUnbind(Intent intent){
			Log.e(TAG, "onUnbind, mGatt disconnect,close and clear");
			
			// First waits until mConnectingF is cleared by the discovery or error callbacks after
			// connect(), then disconnects and releases the client.
			if(mGatt != null){
				while (mConnectingF);
				mGatt.disconnect();
				mGatt.close();
				mGatt = null;
			}
	
			return super.onUnbind(intent);
		}
		
		private int initialize(){
			// Checks the manager, then the adapter, then whether it is enabled, and returns the
			// first failure. mAdapter is kept even when it is disabled, so enableAdapter can still
			// use it.
			int    iRet = BLE_INITIAL_SUCCESS;
			
			mManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			
			if(mManager == null) {
				iRet = BLE_INITIAL_MANAGER_ERR;
			} else {
				mAdapter = mManager.getAdapter();
			
				if(mAdapter == null) {
					iRet = BLE_INITIAL_ADAPTER_ERR;
				}
				else if (!mAdapter.isEnabled()) {
					iRet = BLE_INITIAL_IS_NOT_ENABLE;
				}	
			}
		
			return iRet;
		}
		
		/**
		 * Blocks the calling thread. It re-requests enable on every pass and polls once a second
		 * until the adapter reports enabled, returning at once if an enable request is refused.
		 */
		public void enableAdapter() {
			boolean bGoging = true;

			do {
				if (!mAdapter.enable())
					return;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				bGoging = !mAdapter.isEnabled();

			} while (bGoging);
		}

		/**
		 * Blocks the calling thread, requesting disable and polling every 100 ms until the adapter
		 * reports off. The result of disable() is not checked.
		 */
		public void disableAdapter() {
			boolean bGoging = true;

			do {
				mAdapter.disable();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				bGoging = mAdapter.isEnabled();
			} while (bGoging);
		}
		
		/**
		 * If the device with the given mac is already connected, restarts the adapter and connects GATT to it.
		 */
		public boolean InitializeConnectionIfConnected(Context context, String mac){
			// Only devices the system already holds a GATT link to are searched, and the mac match
			// ignores case. Both adapter waits block the caller, and unlike connect() this path
			// does not set mConnectingF.
			List<BluetoothDevice> nConnectedDevices = mManager.getConnectedDevices(BluetoothProfile.GATT);
			
			if (nConnectedDevices != null && nConnectedDevices.size() > 0) {
				for (BluetoothDevice device : nConnectedDevices) {
					Log.e(TAG, "Connected device: name = " + device.getName() + " mac = " + device.getAddress());
					
					if (mac != null && mac.equalsIgnoreCase(device.getAddress())) {
						disableAdapter();
						enableAdapter();
						mGatt = device.connectGatt(context, false, mCallback);
						return true;
					}
				}
			}
			
			Log.e(TAG, "NO BLE DEVICE BE CONNECTED!\r\n");
			return false;
		}
				
		/**
		 * Lets a client bound in the same process get the service instance and call its methods
		 * directly.
		 */
		public class LocalBinder extends Binder{
			public BleGattService getService(){
				return BleGattService.this;
			 }
		 }
		
		/**
		 * Clears the cached GATT services of the current connection.
		 */
		@SuppressWarnings("unused")
		public void refreshDeviceCache(){
		    // Any failure, including a missing method or a null mGatt, is caught and only logged.
		    try{
		        Method refresh = mGatt.getClass().getMethod("refresh"); // using the refresh method on the BluetoothGatt(included hidden method)
		        if (refresh != null) {
		        	boolean result = (Boolean) refresh.invoke(mGatt);
		        	Log.i(TAG, "refreshDeviceCache result: "+ result);
		        }
		    } catch(Exception e) {
		    	Log.e(TAG, "An exception occured while refreshing device "+ e);
		    }
		} 
		
		/**
		 * Volatile because connect() sets it, the GATT callback thread clears it, and the spin in
		 * onUnbind reads it.
		 */
		private volatile boolean mConnectingF = false;
		public void connect(BluetoothDevice device, boolean bAutoConnect){
			
			// A request for the device whose address matches the current mGatt is ignored. For any
			// other device the old connection is closed first, so only one mGatt exists at a time.
			if (mGatt != null && mGatt.getDevice().getAddress().equals(device.getAddress())) {
				Log.i(TAG, "Device has connected! mGatt is available!!!");
			}
			else{
				mConnectingF = true;
				
				// Closing first nulls mGatt, so late callbacks from the old connection fail the
				// gatt == mGatt checks.
				close();
				mGatt = device.connectGatt(this, bAutoConnect, mCallback);
				
				Log.e(TAG, "connect device "+device.getAddress() + " mGatt has been set: "+mGatt);
			}
		}
		
		public void setProtoCallback(ProtoCallback xCallback){
			mProtoCallback = xCallback;
		}
		
		
	
		/**
		 * mGatt is kept, so the disconnection is later reported through onConnectionStateChange.
		 */
		public void disconnect(){
			if(mGatt != null)
				mGatt.disconnect();
		}
		
		
		/**
		 * After this, mGatt is null: the response helpers log and drop frames, and the read and
		 * write methods return false until the next connect.
		 */
		public void close(){
			if(mGatt != null) {
				mGatt.close();
				mGatt = null;
			}
		}
		
		/**
		 * Two steps are needed. setCharacteristicNotification only enables local delivery, while
		 * the descriptor write tells the peer to send, and the result of that write arrives
		 * asynchronously.
		 */
		public void enableIndication(boolean bEnable){
			boolean ok = mGatt.setCharacteristicNotification(mIndication, bEnable);
			Log.e(TAG, "mGatt.setCharacteristicNotification() = " + (ok? "true" : "false"));
		
			mIndicationDescriptor.setValue(bEnable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			ok = mGatt.writeDescriptor(mIndicationDescriptor);
			Log.e(TAG, "mGatt.writeDescriptor() = " + (ok? "true" : "false"));
		}
		
		/**
		 * Same two steps as enableIndication, but it writes the notification value instead of the
		 * indication value.
		 */
		public void enableHrmNotification(boolean bEnable){
			boolean ok = mGatt.setCharacteristicNotification(mHeartRateMeasure, bEnable);
			Log.e(TAG, "mGatt.setCharacteristicNotification() = " + (ok? "true" : "false"));
		
			mHeartRateMeasureDescriptor.setValue(bEnable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			ok = mGatt.writeDescriptor(mHeartRateMeasureDescriptor);
			Log.e(TAG, "mGatt.writeDescriptor() = " + (ok? "true" : "false"));
		}
		
		/**
		 * Each byte is masked to 0..255 and padded to two lowercase hex digits, so {0x0A, (byte)
		 * 0xFF} gives "0aff". Null or empty input returns null.
		 */
		public static String bytesToHexString(byte []src){
			StringBuilder stringBuilder = new StringBuilder("");  
			String stRet = null;
			if (src != null && src.length > 0) {
				
				for (int i = 0; i < src.length; i++) {
					
					int v = src[i] & 0xFF;
					String hv = Integer.toHexString(v);
					if (hv.length() < 2) { 
						stringBuilder.append(0);
					} 
					
					stringBuilder.append(hv);  
				}
				
				return stringBuilder.toString(); 
			}
			
			return stRet;
		}
		
		
		/**************************Stream definition**********************/
			private IBinder mIBinder = new LocalBinder();
		
		/**************************Ble Task Flow***************************/
		private void sendDataRespone(Stream.SendDataResponse sendDataRespone, int nSN) {
			// All four frame builders follow the same steps: serialize the message, wrap it in a
			// ProtoBytesTx with a command id and sequence number, queue it, and start the write
			// thread on first use. A frame built while mGatt is null is dropped with a log entry.
			if (mGatt == null) {
				Log.e(TAG, "mGatt == null, may be device is disconnected status!");
			}
			else{
				
				byte[] nSendBufferTmp = sendDataRespone.toByteArray();
				mProtoBytesBufferTx = new ProtoBytesTx(20002, nSN, nSendBufferTmp);
				
				Log.i(TAG, "Send Rsp all data: "+bytesToHexString(mProtoBytesBufferTx.getBuffer()));
				
				mGattWriteThread.addProtoBytes(mProtoBytesBufferTx);
				// run() never returns normally, so after the first frame the thread stays alive
				// and this start is skipped.
				if (!mGattWriteThread.isAlive()) {
					mGattWriteThread.start();
				}
			}
		}
		
		private void authReqstRespone(Stream.AuthResponse authRespone, int nSN){
			if (mGatt == null) {
				Log.e(TAG, "mGatt == null, may be device is disconnected status!");
			}else {
				byte[] nSendBufferTmp = authRespone.toByteArray();
				mProtoBytesBufferTx = new ProtoBytesTx(20001, nSN, nSendBufferTmp);
				
				Log.i(TAG, "Send Rsp all data: "+bytesToHexString(mProtoBytesBufferTx.getBuffer()));
				
				mGattWriteThread.addProtoBytes(mProtoBytesBufferTx);
				if (!mGattWriteThread.isAlive()) {
					mGattWriteThread.start();
				}
			}
		}
		
		private void initReqstRespone(Stream.InitResponse initRespone, int nSN){
			if (mGatt == null) {
				Log.e(TAG, "mGatt == null, may be device is disconnected status!");
			}else {
				byte[] nSendBufferTmp = initRespone.toByteArray();
				mProtoBytesBufferTx = new ProtoBytesTx(20003, nSN, nSendBufferTmp);
				
				Log.i(TAG, "Send Rsp all data: "+bytesToHexString(mProtoBytesBufferTx.getBuffer()));
				
				mGattWriteThread.addProtoBytes(mProtoBytesBufferTx);
				if (!mGattWriteThread.isAlive()) {
					mGattWriteThread.start();
				}
			}
		}
		
		//push data to peer device
		private void pushUserData(Stream.RecvDataPush push, int nSN) {
			if (mGatt == null) {
				Log.e(TAG, "mGatt == null, may be device is disconnected status!");
			}else {
				byte[] nSendBufferTmp = push.toByteArray();
				// Push frames use command id 30001, the id that GattWriteThread reports as
				// PUSH_COMPLETE once the frame is fully written.
				mProtoBytesBufferTx = new ProtoBytesTx(30001, nSN, nSendBufferTmp);
				
				Log.i(TAG, "Send push all data: "+bytesToHexString(mProtoBytesBufferTx.getBuffer()));
				
				mGattWriteThread.addProtoBytes(mProtoBytesBufferTx);
				if (!mGattWriteThread.isAlive()) {
					mGattWriteThread.start();
				}
			}
		}
		
		//---------------------------------- Ble Operation ----------------------------------
		
		/**
		 * Push customer data to peer device.
		 * @param data customer data (byte stream)
		 * @param utc value used as the sequence number of the push frame
		 */
		public void pushCustomData(byte[] data, int utc) {
			//push basic data to peer
			Stream.BasePush basePush = Stream.BasePush.getDefaultInstance();
			basePush = basePush.toBuilder().build();
			
			//set device data type, data and basepush
			Stream.RecvDataPush recvDataPush = Stream.RecvDataPush.getDefaultInstance();
			// ByteString.copyFrom copies the data, so later changes to the caller's array do not
			// affect the queued frame.
			recvDataPush = recvDataPush.toBuilder().setType(Stream.EmDeviceDataType.EDDT_manufatureSvr)
					.setData(ByteString.copyFrom(data)).setBasePush(basePush).build();
			
			//to proto logic
			pushUserData(recvDataPush, utc);
		}
		
		public boolean readRemoteDeviceRSSI(){
			boolean ret = false;
			
			if (mGatt == null)
				return ret;
			
			// The return value only says whether the request was started; the value itself arrives
			// in onReadRemoteRssi.
			ret = mGatt.readRemoteRssi();
			
			return ret;
		}
		
		public boolean writeHrZone(int min, int max){
			boolean ret = false;

			if (mGatt != null) {
				// Each bound is cut to its low byte, so 300 becomes 44; the two bytes go out as
				// min followed by max.
				byte[] buf = {(byte) min, (byte) max};
				mHeartRateZone.setValue(buf);
				ret = mGatt.writeCharacteristic(mHeartRateZone);
			}
			
			return ret;
		}
		
		public boolean readBatteryLevel(){
			boolean ret = false;
			
			if (mGatt == null) {
				return ret;
			}
			
			// The level is delivered later through onReadBatteryLevel in onCharacteristicRead.
			ret = mGatt.readCharacteristic(mBatteryLevel);
			
			return ret;
		}
		
		
		public boolean readDeviceInfor(){
			boolean ret = false;
			
			if (mGatt == null) {
				return ret;
			}
			// Starts the read chain in onCharacteristicRead, which ends in onReadDeviceInfor once
			// the serial number has been read.
			ret = mGatt.readCharacteristic(mManufacturerName);
			
			return ret;
		}
		
}
