/*
 * Finds KMAZS units over classic Bluetooth discovery, BLE scanning or a Wi-Fi scan and shows them
 * all in one list. Picking a unit starts BluetoothService: with a Bluetooth device at once, or
 * with a host and port after a password dialog and joining the access point. Every search writes
 * into deviceList, which DeviceAdapter renders, and each new search clears it. The service's
 * "Connecting", "Connected" and "Thread ended" broadcasts drive a waiting dialog. On "Connected",
 * DataProvider asks for the diagnostic id, and showResult checks the reply, stores the device in
 * the application and opens MenuActivity. The receiver and DataProvider are set up in onStart and
 * released in onStop, so those two calls must stay paired.
 */
package ru.fensalin.caliber;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 
 * Активность для запуска приложения.
 * 
 * */
public class LauncherActivity extends FragmentActivity implements OnShowResult
{
	/**
	 * Log tag used by every log call in this activity.
	 */
	private final String TAG="Launcher Activity";
	/**
	 * Request code for the Bluetooth permission request; onRequestPermissionsResult uses it to
	 * tell this request apart from the Wi-Fi one.
	 */
	private static final int REQUEST_BLUETOOTH_PERMISSIONS=101;
	/**
	 * Request code for the Wi-Fi permission request; its result always calls scanWifi.
	 */
	private static final int REQUEST_WIFI_PERMISSIONS=102;
	/**
	 * Request code sent with the system intent that asks to enable Bluetooth.
	 */
	private static final int REQUEST_ENABLE_BLUETOOTH=103;

	/**
	 * Null when the phone has no Bluetooth, so every Bluetooth path checks it before use.
	 */
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Recreated in each onStart and unregistered in each onStop; it sends the diagnostic-id
	 * request and computes the reply checksum.
	 */
	private DataProvider dataProvider;
	/**
	 * Set from the "Connected" broadcast and handed to the application once identification
	 * succeeds.
	 */
	private BluetoothDevice connectedDevice;
	/**
	 * Found or added under the tag "Data"; when it is absent, onCreate treats the start as the
	 * first one.
	 */
	private RetainedFragment retainedFragment;
	/**
	 * The one list that backs the adapter; it holds Bluetooth and Wi-Fi items together and is
	 * changed only on the UI thread.
	 */
	private ArrayList<DeviceListItem> deviceList;
	private ListView listViewDevices;
	private DeviceAdapter adapter;
	/**
	 * Idle layout shows the two strub views; searching layout hides them and shows loadingText.
	 */
	private View loadingText,strubLeft,strubRight;
	private Button buttonScan,buttonWifi;
	private LauncherBroadcastReceiver mReceiver;
	private WifiApConnector wifiApConnector;
	private WifiScanTask wifiScanTask;
	/**
	 * Counts identification timeouts for the current connection; it is reset to 0 on every
	 * "Connected".
	 */
	private int diagTimeouts;
	/**
	 * bleScanning combines with isDiscovering to make the scan button a toggle.
	 * pendingBluetoothScan survives the permission dialog. connectingOverWifi decides how the
	 * identified device is stored.
	 */
	private boolean bleScanning,pendingBluetoothScan,connectingOverWifi;
	private BluetoothLeScanner bleScanner;
	/**
	 * Host and port of the last Wi-Fi endpoint, taken from the item or from the "Connected"
	 * extras.
	 */
	private String connectedWifiHost;
	private int connectedWifiPort;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);
		//Установка обработчика неперехваченных исключений
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));

		deviceList=new ArrayList<DeviceListItem>();

		//Если в устройстве нет модуля Bluetooth, предлагается поиск Wi-Fi
		bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
		// Without Bluetooth the activity only shows a toast and stays usable for the Wi-Fi search.
		if(bluetoothAdapter==null)
		{
			Toast.makeText(this,"Bluetooth недоступен, используйте поиск Wi-Fi",Toast.LENGTH_LONG).show();
		}
		// The adapter wraps deviceList itself, so calling notifyDataSetChanged after any change to
		// deviceList refreshes the list view.
		adapter=new DeviceAdapter(getApplicationContext(),R.layout.device_list_item,deviceList);
		listViewDevices=(ListView)findViewById(R.id.listview_launcheractivity_devices);
		listViewDevices.setAdapter(adapter);
		// Bluetooth items connect at once; Wi-Fi items first need a password dialog.
		listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				DeviceListItem item = deviceList.get(position);
				if(item.kind == DeviceListItem.Kind.BLUETOOTH) {
					connect(item);
				} else if(item.kind == DeviceListItem.Kind.WIFI) {
					showWifiPasswordDialog(item);
				}
			}
		});
		loadingText=findViewById(R.id.launcher_search_text);
		strubLeft=findViewById(R.id.launcher_strub_left);
		strubRight=findViewById(R.id.launcher_strub_right);
		buttonScan=(Button)findViewById(R.id.button_launcheractivity_scan);
		buttonWifi=(Button)findViewById(R.id.button_launcheractivity_wifi);
		wifiApConnector=new WifiApConnector(this);
		//Поиск фрагмента с данными
		FragmentManager fm=getSupportFragmentManager();
		retainedFragment=(RetainedFragment)fm.findFragmentByTag("Data");
		// The fragment is found again when the activity is recreated, so the error dialog from the
		// intent extras appears only on the first creation.
		if(retainedFragment==null)
		{
			//Если фрагмент ещё не создан, проверяем присутствие параметров для отображения диалога ошибки
			Bundle extras=getIntent().getExtras();
			if(extras!=null)
			{
				String title=extras.getString("Title");
				String message=extras.getString("Message");
				if(title!=null&&message!=null)
				{
					DialogError dialog=DialogError.newInstance(title,message);
					dialog.show(getSupportFragmentManager(),"");
				}
			}
			retainedFragment=new RetainedFragment();
			fm.beginTransaction().add(retainedFragment,"Data").commit();
		}

		//Восстановление из бандла
		if(savedInstanceState!=null)
		{
			//Очистка списка устройств
			ArrayList<BluetoothDevice> savedDevices=savedInstanceState.getParcelableArrayList("Devices");
			// Only Bluetooth devices are saved in the bundle, so Wi-Fi items are lost when the
			// activity is recreated.
			deviceList.clear();
			if(savedDevices!=null)
				for(BluetoothDevice d:savedDevices)
					deviceList.add(DeviceListItem.bluetooth(d, formatBtName(d)));
			adapter.notifyDataSetChanged();
		}

		//Отображение версии приложения
		TextView title=(TextView)findViewById(R.id.textview_title);
		// Tapping the title shows the installed versionName from PackageManager.
		title.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					PackageInfo pInfo=getPackageManager().getPackageInfo(getPackageName(),0);
					AlertDialog.Builder builder=new AlertDialog.Builder(LauncherActivity.this);
					builder.setTitle("Info").setMessage("Версия приложения: "+pInfo.versionName).setPositiveButton("OK",null);
					AlertDialog d=builder.create();
					d.show();
				}
				catch(PackageManager.NameNotFoundException err)
				{
					Log.e(TAG,"Cannot find package name and version: "+err.getMessage(),err);
				}
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart()
	{
		// Stopping the service here ends any connection left over when the user returns to this
		// screen.
		super.onStart();
		//Если устройство подключалось, а потом отключилось, сервис тоже останавливается.
		//Этот вызов на всякий случай.
		stopService(new Intent(this,BluetoothService.class));

		//Если диалог ожидания не показан, отключаемся от возможных точек доступа
		if(wifiApConnector!=null&&!Util.isShowingDialog())
			wifiApConnector.disconnect();

		//Ресивер для связи с сервисом Bluetooth и получения событий Bluetooth
		mReceiver=new LauncherBroadcastReceiver();
		// App-level actions are registered as not exported on API 33 and later. One receiver
		// serves every filter, so the single unregisterReceiver call in onStop removes all of
		// them.
		registerAppReceiver(mReceiver,new IntentFilter("Connecting"));
		registerAppReceiver(mReceiver,new IntentFilter("Connected"));
		registerAppReceiver(mReceiver,new IntentFilter("Thread ended"));
		registerReceiver(mReceiver,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		registerReceiver(mReceiver,new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		registerReceiver(mReceiver,new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		registerReceiver(mReceiver,new IntentFilter(BluetoothDevice.ACTION_FOUND));

		// Paired with dataProvider.unregister() in onStop.
		dataProvider=new DataProvider(this);

		//Проверка, включен ли Bluetooth, а если нет, запрос на включение
		//Если модуля Bluetooth нет в устройстве, при запуске поиска будет выдано сообщение об ошибке,
		//но в любом случае устройство остаётся доступным для диагностики по Wi-Fi.
		if(bluetoothAdapter!=null && !isBluetoothEnabled())
			bluetoothOn();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		//Внесение в бандл списка устройств
		ArrayList<BluetoothDevice> bt=new ArrayList<BluetoothDevice>();
		for(DeviceListItem item:deviceList)
			if(item.kind == DeviceListItem.Kind.BLUETOOTH && item.bluetoothDevice!=null)
				bt.add(item.bluetoothDevice);
		outState.putParcelableArrayList("Devices", bt);
		super.onSaveInstanceState(outState);
	}

	/** {@inheritDoc} */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Requires that onStart registered mReceiver; onStop must not run without a matching
		// onStart.
		unregisterReceiver(mReceiver);
		//Удаление обработчика поступающих данных из класса непосредственной работы с устройством
		dataProvider.unregister();
		stopBleScan();
		//Закрытие диалога ожидания, если он показан
		Util.dismissConnectingDialog();
		//Отмена фонового поиска Wi-Fi при уходе с экрана
		cancelWifiScan();
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		//Отключение от устройства, прерывание сервиса
		stopService(new Intent(this,BluetoothService.class));
	}

	/**
	 * Same registration as registerReceiver, with RECEIVER_NOT_EXPORTED added from Android 13
	 * onward.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver,IntentFilter filter)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver,filter,Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver,filter);
	}

	/**
	 * BLUETOOTH_CONNECT exists only from Android 12, so older versions count it as granted.
	 */
	private boolean hasBluetoothConnectPermission()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
		return ContextCompat.checkSelfPermission(this,"android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns false when there is no adapter, no permission or a SecurityException; callers read
	 * false as "needs enabling".
	 */
	private boolean isBluetoothEnabled()
	{
		if(bluetoothAdapter == null) return false;
		if(!hasBluetoothConnectPermission()) return false;
		try
		{
			return bluetoothAdapter.isEnabled();
		}
		catch(SecurityException err)
		{
			Log.e(TAG,"Bluetooth isEnabled: "+err.getMessage(),err);
			return false;
		}
	}

	/**
	 * thenScan is stored in pendingBluetoothScan so that onRequestPermissionsResult knows whether
	 * to start a search after the grant.
	 */
	private void requestBluetoothPermissions(boolean thenScan)
	{
		pendingBluetoothScan=thenScan;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			ActivityCompat.requestPermissions(this,new String[]{"android.permission.BLUETOOTH_SCAN","android.permission.BLUETOOTH_CONNECT","android.permission.ACCESS_FINE_LOCATION"},REQUEST_BLUETOOTH_PERMISSIONS);
		else
			ActivityCompat.requestPermissions(this,new String[]{"android.permission.ACCESS_FINE_LOCATION"},REQUEST_BLUETOOTH_PERMISSIONS);
	}

	/**
	 * Without permission it requests permissions; if Bluetooth is already on it does nothing;
	 * otherwise it opens the system enable dialog. Once Bluetooth reports STATE_ON, the receiver
	 * calls scan().
	 */
	private void bluetoothOn()
	{
		if(bluetoothAdapter == null) return;
		if(!hasBluetoothConnectPermission())
		{
			requestBluetoothPermissions(false);
			return;
		}
		if(isBluetoothEnabled()) return;
		try
		{
			Intent turnOnIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(turnOnIntent,REQUEST_ENABLE_BLUETOOTH);
		}
		catch(SecurityException err)
		{
			Log.e(TAG,"REQUEST_ENABLE: "+err.getMessage(),err);
			Toast.makeText(this,"Нет разрешения на включение Bluetooth",Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Works as a toggle: it starts classic plus BLE search when neither is running, and stops both
	 * otherwise. If Bluetooth is off it only asks to enable it, and the user has to tap again.
	 */
	private void scan()
	{
		if(bluetoothAdapter==null)
		{
			Toast.makeText(getApplicationContext(),"Bluetooth не поддерживается",Toast.LENGTH_SHORT).show();
			return;
		}
		if(!isBluetoothEnabled())
		{
			bluetoothOn();
			return;
		}
		//Нажатие становится переключателем
		if(!bluetoothAdapter.isDiscovering() && !bleScanning)
		{
			cancelWifiScan();
			deviceList.clear();
			// Bonded devices whose name contains "KMAZS" (case-sensitive here) are unpaired before
			// each new search.
			Set<BluetoothDevice> pairedDevices=bluetoothAdapter.getBondedDevices();
			if(pairedDevices.size()>0)
			{
				for(BluetoothDevice device:pairedDevices)
				{
					//Аннулирование прежнего спаривания для нужных устройств
					if(device.getName()!=null && device.getName().contains("KMAZS"))
						unpairDevice(device);
				}
			}

			adapter.notifyDataSetChanged();

			// If classic discovery fails to start, BLE scanning still starts.
			if(!bluetoothAdapter.startDiscovery())
				Toast.makeText(getApplicationContext(),"Не удалось начать поиск Classic Bluetooth",Toast.LENGTH_SHORT).show();

			//Дополнительно стартуем BLE поиск
			startBleScan();
		}
		else
		{
			stopBleScan();
			bluetoothAdapter.cancelDiscovery();
		}
	}

	/**
	 * A null filter scans every advertiser; name filtering happens in addBluetoothDevice.
	 */
	private void startBleScan()
	{
		if(bluetoothAdapter == null || !isBluetoothEnabled()) return;
		bleScanner=bluetoothAdapter.getBluetoothLeScanner();
		if(bleScanner == null) return;
		ScanSettings settings=new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
		try
		{
			// bleScanning becomes true only if startScan returns without throwing.
			bleScanner.startScan(null,settings,bleScanCallback);
			bleScanning=true;
		}
		catch(Exception err)
		{
			Log.e(TAG,"BLE startScan: "+err.getMessage(),err);
			bleScanning=false;
		}
	}

	/**
	 * Clears the flag even when no scanner exists, and ignores exceptions, so onStop and other
	 * cleanup paths can always call it.
	 */
	private void stopBleScan()
	{
		bleScanning=false;
		if(bleScanner!=null)
		{
			try
			{
				bleScanner.stopScan(bleScanCallback);
			}
			catch(Exception ignore) {}
		}
	}

	/**
	 * Reports BLE sightings; when the device has no cached name, the name advertised in the scan
	 * record is used.
	 */
	private final ScanCallback bleScanCallback=new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType,ScanResult result)
		{
			if(result == null || result.getDevice() == null) return;
			BluetoothDevice device=result.getDevice();
			String name=device.getName();
			ScanRecord record=result.getScanRecord();
			if((name == null || name.length() == 0) && record != null)
				name=record.getDeviceName();
			addBluetoothDevice(device,name,true);
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			// Clearing the flag makes the next scan-button tap start a new search instead of
			// stopping one.
			Log.e(TAG,"BLE scan failed: "+errorCode);
			bleScanning=false;
		}
	};

	/**
	 * Accepts only names containing "KMAZS" in any letter case. The list change is posted with
	 * runOnUiThread, so callers on any thread reach deviceList only on the UI thread.
	 */
	private void addBluetoothDevice(final BluetoothDevice device,final String name,final boolean ble)
	{
		if(device == null || name == null) return;
		if(!name.toUpperCase().contains("KMAZS")) return;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Devices are matched by MAC address; a repeat sighting from BLE can only set the
				// BLE flag on the existing item.
				if(containsBluetooth(device))
				{
					if(ble) markBluetoothAsBle(device);
					return;
				}
				boolean useBle=ble;
				try
				{
					// A known device type overrides the caller's flag: LE means BLE, classic or
					// dual means classic. For example, a dual-mode unit seen in a BLE scan is
					// listed as classic.
					int type=device.getType();
					if(type == BluetoothDevice.DEVICE_TYPE_LE) useBle=true;
					else if(type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL) useBle=false;
				}
				catch(Exception ignore) {}
				deviceList.add(DeviceListItem.bluetooth(device,formatBtNameByString(name),useBle));
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Stops at the first item with the same address and sets the BLE flag only if the device type
	 * is LE.
	 */
	private void markBluetoothAsBle(BluetoothDevice device)
	{
		for(int i=0;i<deviceList.size();i++)
		{
			DeviceListItem item=deviceList.get(i);
			if(item.kind == DeviceListItem.Kind.BLUETOOTH && item.bluetoothDevice!=null && device.getAddress().equals(item.bluetoothDevice.getAddress()))
			{
				if(device.getType() == BluetoothDevice.DEVICE_TYPE_LE)
				{
					item.ble=true;
					item.subtitle=device.getAddress()+"  BLE";
					adapter.notifyDataSetChanged();
				}
				return;
			}
		}
	}

	/**
	 * Parses the second space-separated word: "KMAZS 7" gives "Калибр №007" and "KMAZS 1234" gives
	 * "Калибр №1234". A missing or non-numeric word returns the name unchanged, and null gives
	 * "Калибр".
	 */
	private String formatBtNameByString(String name)
	{
		if(name==null) return "Калибр";
		String []nameParts=name.split(" ");
		try
		{
			int number=Integer.parseInt(nameParts[1]);
			return "Калибр №"+String.format("%03d",number);
		}
		catch(Exception err)
		{
			return name;
		}
	}

	/**
	 * Works as a toggle: a running task is cancelled. Otherwise it stops both Bluetooth searches,
	 * clears the list and starts WifiScanTask.
	 */
	private void scanWifi()
	{
		if(wifiScanTask!=null && wifiScanTask.getStatus()== AsyncTask.Status.RUNNING)
		{
			cancelWifiScan();
			return;
		}
		if(bluetoothAdapter!=null && bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();
		stopBleScan();
		deviceList.clear();
		adapter.notifyDataSetChanged();
		setSearchUi(true,"Стоп");
		// Items may arrive one by one and again in the final list; addWifiItem drops repeats. When
		// the scan ends with results, the password dialog opens for the first Wi-Fi item.
		wifiScanTask=new WifiScanTask(this,new WifiScanTask.Listener()
		{
			@Override
			public void onDeviceFound(DeviceListItem item)
			{
				addWifiItem(item);
			}

			@Override
			public void onScanFinished(List<DeviceListItem> items)
			{
				wifiScanTask=null;
				setSearchUi(false,"Поиск Wi-Fi");
				if(items!=null)
					for(DeviceListItem item:items)
						addWifiItem(item);
				if(deviceList.isEmpty())
					Toast.makeText(getApplicationContext(),"Сети Wi-Fi со словом Kmazs в имени не найдены.",Toast.LENGTH_LONG).show();
				else
				{
					DeviceListItem found=firstWifiAccessPoint();
					if(found!=null)
						showWifiPasswordDialog(found);
				}
			}
		});
		wifiScanTask.execute();
	}

	/**
	 * Items without wifiHost are ignored; duplicates are detected with sameWifiIdentity.
	 */
	private void addWifiItem(DeviceListItem item)
	{
		if(item == null || item.wifiHost == null) return;
		for(DeviceListItem existing:deviceList)
			if(existing.sameWifiIdentity(item))
				return;
		deviceList.add(item);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Restores the idle layout whatever state Bluetooth discovery is in, and resets the Wi-Fi
	 * button label. The null check lets it run before the views exist.
	 */
	private void cancelWifiScan()
	{
		if(wifiScanTask!=null)
		{
			wifiScanTask.cancel(true);
			wifiScanTask=null;
		}
		setSearchUi(false,buttonWifi!=null?buttonWifi.getText().toString():"Поиск Wi-Fi");
		if(buttonWifi!=null) buttonWifi.setText("Поиск Wi-Fi");
	}

	private void setSearchUi(boolean searching,String wifiButtonText)
	{
		if(searching)
		{
			strubLeft.setVisibility(View.GONE);
			strubRight.setVisibility(View.GONE);
			loadingText.setVisibility(View.VISIBLE);
		}
		else
		{
			strubLeft.setVisibility(View.VISIBLE);
			strubRight.setVisibility(View.VISIBLE);
			loadingText.setVisibility(View.GONE);
		}
		if(buttonWifi!=null && wifiButtonText!=null)
			buttonWifi.setText(wifiButtonText);
	}

	/**
	 * Both searches are stopped before connecting. BLE is used if the item says so or the device
	 * type is LE.
	 */
	private void connect(DeviceListItem item)
	{
		if(item==null || item.bluetoothDevice==null || bluetoothAdapter==null) return;
		if(!isBluetoothEnabled())
		{
			bluetoothOn();
			return;
		}
		stopBleScan();
		bluetoothAdapter.cancelDiscovery();
		connectingOverWifi=false;
		boolean useBle=item.ble;
		try
		{
			if(item.bluetoothDevice.getType()==BluetoothDevice.DEVICE_TYPE_LE)
				useBle=true;
		}
		catch(Exception ignore) {}
		startBluetoothService(item.bluetoothDevice,useBle);
	}

	/**
	 * Returns the earliest Wi-Fi item in list order, or null.
	 */
	private DeviceListItem firstWifiAccessPoint()
	{
		for(int i=0;i<deviceList.size();i++)
		{
			DeviceListItem item=deviceList.get(i);
			if(item!=null && item.kind== DeviceListItem.Kind.WIFI)
				return item;
		}
		return null;
	}

	/**
	 * The isFinishing guard matters because this is also called from the asynchronous scan
	 * callback. Padding is 16 dp in pixels: at density 2.0 that is 32 px at the sides and 16 px at
	 * top and bottom.
	 */
	private void showWifiPasswordDialog(final DeviceListItem item)
	{
		if(item==null || isFinishing()) return;
		LinearLayout layout=new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad=(int)(16*getResources().getDisplayMetrics().density);
		layout.setPadding(pad,pad/2,pad,pad/2);
		TextView hint=new TextView(this);
		String ssid = item.wifiSsid != null ? item.wifiSsid : item.title;
		hint.setText("Введите пароль для сети \""+ssid+"\"");
		hint.setPadding(0,0,0,pad/2);
		layout.addView(hint);
		final EditText passwordInput=new EditText(this);
		passwordInput.setHint("Пароль Wi-Fi");
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(passwordInput);

		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("Подключение к точке доступа")
			.setView(layout)
			.setPositiveButton("Подключить",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface,int which)
				{
					String password=passwordInput.getText().toString();
					connectToAccessPoint(item,password);
				}
			})
			.setNegativeButton("Отмена",null);
		AlertDialog dialog=builder.create();
		dialog.show();
		passwordInput.requestFocus();
	}

	/**
	 * The 45000 ms (45 s) waiting dialog also keeps onStart from disconnecting the access point
	 * while the connection is being made.
	 */
	private void connectToAccessPoint(final DeviceListItem item,final String password)
	{
		if(wifiApConnector==null) wifiApConnector=new WifiApConnector(this);
		Util.showConnectingDialog(this,"Подключение к Wi-Fi...","Пожалуйста, подождите",45000);
		String ssid = item.wifiSsid != null ? item.wifiSsid : item.title;
		wifiApConnector.connect(ssid,password,new WifiApConnector.Callback()
		{
			@Override
			public void onConnected()
			{
				if(isFinishing()) return;
				Util.dismissConnectingDialog();
				String host=item.wifiHost;
				if(host==null || host.length()==0) host="192.168.4.1";
				connectWifi(host,item.wifiPort);
			}

			@Override
			public void onError(String message)
			{
				Util.dismissConnectingDialog();
				Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Starts the same service with "Host" and "Port" extras instead of "Device", and records the
	 * endpoint for the Wi-Fi path.
	 */
	private void connectWifi(String host, int port)
	{
		if(host==null || host.length()==0) return;
		cancelWifiScan();
		if(bluetoothAdapter!=null && bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();
		connectingOverWifi=true;
		connectedWifiHost=host;
		connectedWifiPort=port;
		Intent intent=new Intent(this,BluetoothService.class);
		intent.putExtra("Host",host);
		intent.putExtra("Port",port);
		startService(intent);
	}
	
	/**
	 * Calls createBond by reflection and returns false on any exception.
	 */
	private boolean pairDevice(BluetoothDevice device)
	{
		try
		{
			Method method=device.getClass().getMethod("createBond",(Class[])null);
			return (Boolean)method.invoke(device,(Object[])null);
		}
		catch(Exception e)
		{
			Log.e(TAG,e.getMessage());
			return false;
		}
	};
	
	//Отмена спаривания
	private void unpairDevice(BluetoothDevice device)
	{
		try
		{
			Method method=device.getClass().getMethod("removeBond",(Class[])null);
			method.invoke(device,(Object[])null);
		}
		catch(Exception e)
		{
			Log.e(TAG,e.getMessage());
		}
	}

	/**
	 * Classic transport, equivalent to passing useBle false.
	 */
	private void startBluetoothService(BluetoothDevice device)
	{
		startBluetoothService(device,false);
	}

	/**
	 * The service reads the "Device" and "UseBle" extras.
	 */
	private void startBluetoothService(BluetoothDevice device,boolean useBle)
	{
		Intent intent=new Intent(this,BluetoothService.class);
		intent.putExtra("Device",device);
		intent.putExtra("UseBle",useBle);
		startService(intent);
	}

	/**
	 *
	 * Обработчик нажатий кнопок, описанных в разметке.
	 *
	 * <li><code>R.id.button_back</code>
	 * <li><code>R.id.button_launcheractivity_scan</code>
	 *
	 *
	 * */
	public void onButtonClick(View view)
	{
		// Buttons are gated on permissions. For Bluetooth, Android 12 and later needs
		// BLUETOOTH_SCAN and BLUETOOTH_CONNECT, and older versions need fine location. The request
		// passes true so the search resumes after a grant.
		switch (view.getId())
		{
		case R.id.button_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.button_launcheractivity_scan:
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				if(ContextCompat.checkSelfPermission(this,"android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED
					|| !hasBluetoothConnectPermission())
				{
					requestBluetoothPermissions(true);
					return;
				}
			}
			else if(ContextCompat.checkSelfPermission(this,"android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)
			{
				requestBluetoothPermissions(true);
				return;
			}
			scan();
			break;
		case R.id.button_launcheractivity_wifi:
			if(!hasWifiScanPermissions())
			{
				requestWifiPermissions();
				return;
			}
			scanWifi();
			break;
		default:
			break;
		}
	}

	/**
	 * Either permission in each pair is enough.
	 */
	private boolean hasWifiScanPermissions()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return ContextCompat.checkSelfPermission(this,"android.permission.NEARBY_WIFI_DEVICES") == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this,"android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
		return ContextCompat.checkSelfPermission(this,"android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
			|| ContextCompat.checkSelfPermission(this,"android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
	}

	private void requestWifiPermissions()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			ActivityCompat.requestPermissions(this,new String[]{"android.permission.NEARBY_WIFI_DEVICES","android.permission.ACCESS_FINE_LOCATION"},REQUEST_WIFI_PERMISSIONS);
		else
			ActivityCompat.requestPermissions(this,new String[]{"android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION"},REQUEST_WIFI_PERMISSIONS);
	}

	/** {@inheritDoc} */
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int []grantResults)
	{
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		if(requestCode==REQUEST_BLUETOOTH_PERMISSIONS)
		{
			// The pending flag is read and cleared first, so a later request from bluetoothOn
			// cannot start a search. Only the first entry of grantResults decides the outcome.
			boolean startScan=pendingBluetoothScan;
			pendingBluetoothScan=false;
			if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
			{
				if(startScan) scan();
				else if(!isBluetoothEnabled()) bluetoothOn();
			}
			else
				Toast.makeText(this,"Необходимо разрешение Bluetooth",Toast.LENGTH_SHORT).show();
		}
		else if(requestCode==REQUEST_WIFI_PERMISSIONS)
			scanWifi();
	}

	/** {@inheritDoc} */
	@Override
	public void showResult(Request request)
	{
		// Handles replies to the diagnostic-id request. A valid reply has at least 54 bytes; all
		// fields are little-endian at fixed offsets.
		if(request.getResult()==Request.Result.ok)
		{
			byte[] data=request.getReceiveBuffer();
			try
			{
				ByteBuffer bb;
				switch(request.getId())
				{
					case Request.ID_DIAGID: //Справочная информация об устройстве
					{
						Util.dismissConnectingDialog();
						if(data.length < 54)
						{
							Toast.makeText(getApplicationContext(),"Неверная длина идентификатора",Toast.LENGTH_SHORT).show();
							stopService(new Intent(this,BluetoothService.class));
							return;
						}
						//Проверка контрольной суммы
						bb=ByteBuffer.allocate(2);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						bb.put(data[52]);
						bb.put(data[53]);
						short crc=bb.getShort(0);
						// The stored checksum at bytes 52–53 is compared with
						// dataProvider.crc(data,6,46). Offset 6 plus 46 ends exactly where the
						// stored checksum begins.
						if(crc!=dataProvider.crc(data,6,46))
						{
							Log.e(TAG,"CRC ERROR: "+crc+" != "+dataProvider.crc(data,6,46));
							Toast.makeText(getApplicationContext(),"Неверная контрольная сумма",Toast.LENGTH_SHORT).show();
							stopService(new Intent(this,BluetoothService.class));
							return;
						}
						bb=ByteBuffer.allocate(2);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						bb.put(data[6]);
						bb.put(data[7]);
						// Bytes 6–7 hold the protocol version; for example 0x01,0x00 gives 1, the
						// only value accepted.
						short protocolVer=bb.getShort(0);
						if(protocolVer!=1)
						{
							Toast.makeText(getApplicationContext(),"Неверная версия протокола",Toast.LENGTH_SHORT).show();
							stopService(new Intent(this,BluetoothService.class));
							return;
						}
						bb=ByteBuffer.allocate(4);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						bb.put(data[8]);
						bb.put(data[9]);
						bb.put(data[10]);
						bb.put(data[11]);
						int deviceCode=bb.getInt(0);
						bb=ByteBuffer.allocate(2);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						bb.put(data[12]);
						bb.put(data[13]);
						// Bytes 12–13 hold the factory number.
						short factoryNumber=bb.getShort(0);
						bb=ByteBuffer.allocate(4);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						bb.put(data[28]);
						bb.put(data[29]);
						bb.put(data[30]);
						bb.put(data[31]);
						int systemPatternsVer=bb.getInt(0);
						bb=ByteBuffer.allocate(4);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						bb.put(data[32]);
						bb.put(data[33]);
						bb.put(data[34]);
						bb.put(data[35]);
						int customPatternsVer=bb.getInt(0);
						Log.e(TAG,":\n" +
								"=== DIAGID: ===\n" +
								"PROTOCOL: "+protocolVer+"\n" +
								"DEVICECODE: "+deviceCode+"\n" +
								"FACTORY NUMBER: "+factoryNumber+"\n" +
								"SYSTEM PATTERNS: "+systemPatternsVer+"\n" +
								"CUSTOM PATTERNS: "+customPatternsVer);
						CaliberApplication app=(CaliberApplication)getApplication();
						if(connectingOverWifi)
							app.setWifiDevice("КМАЗС №"+String.format("%03d",factoryNumber & 0xFFFF));
						else
							app.setDevice(connectedDevice);

						Intent main=new Intent(getApplicationContext(),MenuActivity.class);
						// MenuActivity opens on top; this activity is not finished.
						startActivity(main);
						break;
					}
					default:
					{
						Log.e(TAG,"Неверный ID запроса: "+request.getId());
						Util.dismissConnectingDialog();
						break;
					}
				}
			}
			catch(Exception err)
			{
				// A failure while parsing only closes the dialog and logs; the service keeps
				// running.
				Util.dismissConnectingDialog();
				Log.e(TAG,"ShowResult exception: "+err.getMessage(),err);
			}
		}
		else if(request.getResult()==Request.Result.timeout)
		{
			// Trace: "Connected" sets 0. Timeouts 1 to 4 each retry and show attempts (2) to (5).
			// The 5th timeout stops the service, so at most five requests are sent.
			diagTimeouts++;
			if(diagTimeouts>4)
			{
				Util.dismissConnectingDialog();
				stopService(new Intent(this,BluetoothService.class));
				Toast.makeText(getApplicationContext(),"Таймаут запроса",Toast.LENGTH_SHORT).show();
				return;
			}
			Util.setConnectingDialogText("Идентификация ("+(diagTimeouts+1)+")");
			dataProvider.fetchDiagId();
		}
		else
		{
			// Any other result closes the dialog but leaves the service running.
			Toast.makeText(getApplicationContext(),"Ошибка запроса",Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
		}
	}

	/**
	 * Matching is by MAC address, and only Bluetooth items are compared.
	 */
	private boolean containsBluetooth(BluetoothDevice device)
	{
		for(DeviceListItem item:deviceList)
			if(item.kind == DeviceListItem.Kind.BLUETOOTH && item.bluetoothDevice!=null && device.getAddress().equals(item.bluetoothDevice.getAddress()))
				return true;
		return false;
	}

	/**
	 * Same formatting as formatBtNameByString, but reads the device's own name and logs parse
	 * failures.
	 */
	private String formatBtName(BluetoothDevice device)
	{
		if(device==null || device.getName()==null) return "Калибр";
		String []nameParts=device.getName().split(" ");
		int number;
		try
		{
			number=Integer.parseInt(nameParts[1]);
		}
		catch (Exception err)
		{
			Log.e(TAG,"Ошибка при разборе имени КМАЗС: "+err.getMessage(),err);
			return device.getName();
		}
		return "Калибр №"+String.format("%03d",number);
	}

	/**
	 * Renders the title and subtitle of each item.
	 */
	class DeviceAdapter extends ArrayAdapter<DeviceListItem>
	{
		public DeviceAdapter(Context context,int textViewResourceId,List<DeviceListItem> objects)
		{
			super(context,textViewResourceId,objects);
		}
		/** {@inheritDoc} */
		@Override
	    public View getView(int position, View convertView, ViewGroup parent)
		{
	        View v=convertView;
	        if(v==null)
	        {
	            LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v=inflater.inflate(R.layout.device_list_item,null);
	        }
	        // Reads deviceList directly, the same list passed to the ArrayAdapter constructor.
	        final DeviceListItem item=deviceList.get(position);
	        if(item!=null)
	        {
	            TextView textView=(TextView)v.findViewById(R.id.textview_devicelistitem_name);
	            if(textView!=null)
	                textView.setText(item.title);
	            TextView textViewAddress=(TextView)v.findViewById(R.id.textview_devicelistitem_address);
	            if(textViewAddress!=null)
					textViewAddress.setText(item.subtitle);
	        }
	        return v;
	    }
	}

	/**
	 * Dispatches service broadcasts and system Bluetooth events by action string.
	 */
	class LauncherBroadcastReceiver extends BroadcastReceiver
	{
		/** {@inheritDoc} */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if(action==null) return;
			switch(action)
			{
				case "Connecting":
					// The waiting dialog lasts up to 120000 ms (2 min); cancelling it stops the
					// service through onCancelListener.
					Util.showConnectingDialog(LauncherActivity.this,"Подключение...","Пожалуйста, подождите",120000);
					Util.setConnectingDialogOnCancel(onCancelListener);
					break;
				case "Connected":
					connectedDevice=(BluetoothDevice)intent.getParcelableExtra("Device");
					// The "Transport" extra "wifi" selects the Wi-Fi path; a missing "Port" extra
					// keeps the previous port.
					connectingOverWifi="wifi".equals(intent.getStringExtra("Transport"));
					if(connectingOverWifi)
					{
						connectedWifiHost=intent.getStringExtra("Host");
						connectedWifiPort=intent.getIntExtra("Port",connectedWifiPort);
					}
					Util.setConnectingDialogText("Идентификация");
					diagTimeouts=0;
					dataProvider.fetchDiagId();
					break;
				case "Thread ended":
					Util.dismissConnectingDialog();
					Toast.makeText(getApplicationContext(),"Отключен: "+intent.getStringExtra("Result"),Toast.LENGTH_LONG).show();
					break;
				case BluetoothAdapter.ACTION_STATE_CHANGED:
					final int state=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
					switch(state)
					{
						case BluetoothAdapter.STATE_ON:
							// Starts a search once Bluetooth turns on. Because scan() toggles, it
							// would stop a search that is already running.
							scan();
							break;
					}
					break;
				case BluetoothDevice.ACTION_FOUND:
					BluetoothDevice device=(BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if(device!=null)
						addBluetoothDevice(device,device.getName(),false);
					break;
				case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
					final int currentState=intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,BluetoothAdapter.ERROR);
					final int prevState=intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,BluetoothAdapter.ERROR);
					device=(BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Only the transition from bonding to bonded starts a classic connection.
					if(currentState==BluetoothDevice.BOND_BONDED && prevState==BluetoothDevice.BOND_BONDING)
					{
						Log.e(TAG,"Paired: "+device.getName());
						startBluetoothService(device);
					}
					else if(currentState==BluetoothDevice.BOND_NONE && prevState==BluetoothDevice.BOND_BONDED)
						Log.e(TAG,"UnPaired");
					break;
				// Switches to the searching layout and turns the scan button into a stop button.
				case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
					strubLeft.setVisibility(View.GONE);
					strubRight.setVisibility(View.GONE);
					loadingText.setVisibility(View.VISIBLE);
					buttonScan.setText("Стоп");
					break;
				case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
					// BLE scanning stops together with classic discovery, so both searches end at
					// the same time. A Wi-Fi search that is still running keeps the indicator.
					stopBleScan();
					if(wifiScanTask==null)
					{
						strubLeft.setVisibility(View.VISIBLE);
						strubRight.setVisibility(View.VISIBLE);
						loadingText.setVisibility(View.GONE);
					}
					buttonScan.setText("Поиск Bluetooth");
					break;
			}
		}
		
	}
	
	/**
	 * Attached to the "Connecting" dialog; cancelling it stops the service and so ends the
	 * connection attempt.
	 */
	private DialogInterface.OnCancelListener onCancelListener=new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialogInterface)
		{
			stopService(new Intent(LauncherActivity.this,BluetoothService.class));
			Toast.makeText(getApplicationContext(),"Подключение отменено",Toast.LENGTH_SHORT).show();
		}
	};
	
};
