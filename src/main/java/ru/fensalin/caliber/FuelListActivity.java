/*
 * Shows a paged list of fuel entries read from a connected device and lets the user open, add or
 * delete an entry. onStart creates a DataProvider bound to this activity and asks for page 1.
 * Replies come back through showResult, which resizes fuelList with placeholder rows to the total
 * the device reports and then fills in the rows of the returned page before refreshing the
 * SimpleAdapter. When scrolling stops, every page covering the visible rows is requested, and a
 * delete reply runs that same request again. fuelList is handed to the RetainedFragment tagged
 * "Data" in onDestroy and read back from it in onCreate.
 */
package ru.fensalin.caliber;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class FuelListActivity extends FragmentActivity implements OnShowResult {
	private final String TAG = "FuelListActivity";
	/**
	 * Rows per page. It decides which pages to request and where each page's records land: record
	 * i of page p goes to position (p-1)*pageSize + i.
	 */
	private int pageSize = 10;
	/**
	 * The adapter holds this exact list object, so after the adapter is built it is only changed
	 * in place (clear, add, set), never reassigned.
	 */
	private ArrayList<Map<String, Object>> fuelList;
	private SimpleAdapter adapter;
	private ListView list;
	/**
	 * Created and registered in onStart and unregistered in onStop, so it exists only while the
	 * activity is started.
	 */
	private BluetoothBroadcastReceiver mReceiver;
	private RetainedFragment retainedFragment;
	private DataProvider dataProvider;
	
	// имена атрибутов для Map
    private final String ATTRIBUTE_ID = "ID";
    private final String ATTRIBUTE_NAME = "Name";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title feature has to be requested before setContentView, because Android
		// rejects feature requests once content is added.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE );
		
		setContentView(R.layout.fuel_list);
		
		// Подключение обработчика необработанных исключений
		if ( !(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler) )
	    {        
	        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
	    }
		
		fuelList = new ArrayList<Map<String, Object>>();

		// A missing fragment means a first launch, so a connecting dialog is shown and a new
		// fragment is added. Otherwise the activity is being recreated and the saved list is
		// reused, so rows show at once.
		retainedFragment = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("Data");
	    if (retainedFragment == null) {
	    	Util.showConnectingDialog(FuelListActivity.this);
	        retainedFragment = new RetainedFragment();
	        this.getSupportFragmentManager()
	        				.beginTransaction()
	        				.add(retainedFragment, "Data")
	        				.commit();
	    } else {
	    	// Получение сохраненного списка ГСМ
	    	fuelList = (ArrayList<Map<String, Object>>) retainedFragment.getData("FuelList");
	    }
		
		// Подключение обработчика списка
	    String[] from = {ATTRIBUTE_ID, ATTRIBUTE_NAME};
	    // The ID and Name keys of each row map feed the two text views; FuelItemBinder takes over
	    // how both values are rendered.
	    adapter = new SimpleAdapter( this.getApplicationContext(),
				fuelList,
				R.layout.fuel_list_item,
				from,
				new int[] {R.id.textview_fuelitem_id, R.id.textview_fuelitem_name});
	    adapter.setViewBinder( new FuelItemBinder() );
	    
	    list = (ListView) findViewById(R.id.listview_fuellistactivity_list);
		list.setAdapter(adapter);
		list.setOnScrollListener(scrollListener);
		list.setOnItemClickListener(onItemClickListener);
		registerForContextMenu(list);
		
		// The title layout is installed after setContentView, and its text view shows the device
		// name held by the application object.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView titleView = (TextView) findViewById(R.id.titlebar);
		titleView.setText(((CaliberApplication) this.getApplication()).getDeviceName());
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Обработчики событий Bluetooth
		mReceiver = new BluetoothBroadcastReceiver(FuelListActivity.this);
	    // Both filters go to the same receiver, so the single unregisterReceiver call in onStop
	    // removes both registrations.
	    registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	    registerReceiver(mReceiver, new IntentFilter("Thread ended"));
	    
	    // A new provider is made on each start and unregistered on stop. Page 1 is requested right
	    // away because its header reply sets the list size.
	    dataProvider = new DataProvider(FuelListActivity.this);
	    fetchFuelPage(1);
	}
	
	@Override
	protected void onStop() {
		unregisterReceiver(mReceiver);
		dataProvider.unregister();
		Util.dismissConnectingDialog();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Сохранение списка ГСМ
		retainedFragment.setData("FuelList", fuelList);
		super.onDestroy();
	}
	
	// По окончании прокрутки загружаются все видимые страницы
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		// The last first-visible position and visible count reported by onScroll, read when the
		// list comes to rest.
		int currentFirst = 0;
		int currentCount = 0;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int from = currentFirst;
			int to = currentFirst + currentCount;
			
			if ( scrollState == SCROLL_STATE_IDLE ) {
				// Requests pages from the one holding the first visible row through the first page
				// that starts past the last visible row; at least one page is always requested.
				// Example with pageSize 10, first 23, count 8: to is 31, page 3 is fetched, 31 <
				// 30 fails, page 4 is fetched, 31 < 40 stops the loop.
				for (int i = from / pageSize + 1; ; i++) {
					fetchFuelPage( i );
					if (to < i*pageSize)
						break;
				}
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			currentFirst = firstVisibleItem;
			currentCount = visibleItemCount;
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// The list position is sent as the record index; the dialog is dismissed when the
			// ID_FUEL reply reaches showResult.
			Util.showConnectingDialog(FuelListActivity.this);
			fetchFuel(position);
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The row may still be a placeholder, in which case the header shows the loading text
		// rather than a real name.
		menu.setHeaderTitle("ГСМ " + (String)fuelList.get(acmi.position).get(ATTRIBUTE_NAME));
		menu.add(Menu.NONE, 0, Menu.NONE, "Удалить");
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every context item is treated as delete, since only one is added. The dialog listener
		// keeps the row position, and only the positive button sends the delete request.
		final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("ГСМ "+ (String)fuelList.get(acmi.position).get(ATTRIBUTE_NAME));  
		adb.setMessage("Удалить?");
		adb.setPositiveButton("Да", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				Util.showConnectingDialog(FuelListActivity.this);
				Util.setConnectingDialogText("Удаление ГСМ");
				deleteFuel( acmi.position );
			}
		});
		adb.setNegativeButton("Нет", null);
		AlertDialog dialog = adb.create();
		dialog.show();
		return true;
	}
	
	// Меню
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(Menu.NONE, 0, Menu.NONE, "Добавить");
	    return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Any options item opens FuelActivity for a new entry: code 0, a default name and Index -1
	    // as a long. Opening an existing entry passes the index parsed from the device reply
	    // instead.
	    final Fuel fuel = new Fuel(0, "АИ95");
		Intent intent = new Intent(getApplicationContext(), FuelActivity.class);
		intent.putExtra("Data", fuel);
		intent.putExtra("Index", (long)-1);
		startActivity(intent);
		return true;
	}
    
    /**
     * The add button repeats the options-menu path; the back button finishes with RESULT_CANCELED.
     */
    public void onButtonClick(View v) {
    	switch (v.getId()) {
    	case R.id.button_add:
    		final Fuel fuel = new Fuel(0, "АИ95");
    		Intent intent = new Intent(getApplicationContext(), FuelActivity.class);
    		intent.putExtra("Data", fuel);
    		intent.putExtra("Index", (long)-1);
    		startActivity(intent);
    		break;
    	case R.id.button_back:
    		setResult(Activity.RESULT_CANCELED);
			finish();
			break;
    	}
	}   
    
    // Загрузка списка ГСМ с устройства
 	private void fetchFuelPage(int pageNum) {
 		// dataProvider is only assigned in onStart, so a request made before that shows a toast
 		// instead of being sent; fetchFuel and deleteFuel follow the same pattern.
 		if (dataProvider == null) {
 			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
 			return;
 		}
 		dataProvider.fetchFuelPage( pageNum );
     }
 	
 	// Загрузка данных ГСМ с устройства
	private void fetchFuel(int pos) {
		if (dataProvider == null) {
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}
		dataProvider.fetchFuel( pos );
    }
	
	// Запрос на удаление данных ГСМ
	private void deleteFuel(int pos) {
		if (dataProvider == null) {
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}
		dataProvider.deleteFuel( pos );
    }
	
	// Обработчик результатов запроса
	@Override
	public void showResult(Request request) {

		// Only an ok result is parsed. A timeout or any other result shows a toast and closes the
		// dialog.
		if (request.getResult() == Request.Result.ok) {
			byte[] bytes = request.getReceiveBuffer();
			
			try {
				// The first 7 bytes are skipped, the rest is decoded as Windows-1251 and parsed as
				// CSV, and only the first record is used. A reply shorter than 7 bytes or with no
				// records throws into the outer catch, which closes the dialog and logs.
				String recvStr = new String(bytes, 7, bytes.length-7, "Cp1251");
				
				CSVParser parser = CSVParser.parse(recvStr, CSVFormat.DEFAULT);
				CSVRecord record = parser.getRecords().get(0);
				switch (request.getId()) {
				case Request.ID_FUEL_PAGE:
					Util.dismissConnectingDialog();

					// Разбор заголовка, содержащего номер страницы и количество записей
					int pageNum = -1;
					long itemsCount = -1;
					
					try {
						// The page number is whatever follows the last space of field 0, and field
						// 3 is the total record count in hex, so "1A" means 26 rows. A parse
						// failure leaves -1 in place and the checks below stop processing.
						pageNum = Integer.valueOf(record.get(0).substring(record.get(0).lastIndexOf(" ")+1));
						itemsCount = Long.valueOf(record.get(3), 16);
					} catch (Exception ex) {
						Log.e(TAG, "PageNumber ERR: " + ex.getMessage());
					}
					
					// Количество записей
					if (itemsCount < 0) {
						Log.e(TAG, "Не удалось распарсить количество записей");
						return;
					}
					// Адаптация количества отображаемых записей
					if (fuelList.size() != itemsCount) {
						if (fuelList.size() > itemsCount)
							fuelList.clear();
						
						while (fuelList.size() < itemsCount) { 
				    		Map<String, Object> map = new HashMap<String, Object>();
				    		// Stored as a Long because FuelItemBinder casts every ID value to
				    		// long.
				    		map.put(ATTRIBUTE_ID, -1L);
				    		map.put(ATTRIBUTE_NAME, "Загрузка...");
				    		fuelList.add(map);
				    	}
						
						adapter.notifyDataSetChanged();
					}
					// Номер запрашиваемой страницы
					if (pageNum < 0) {
						Log.e(TAG, "Не удалось распарсить номер страницы");
						return;
					}
					
					// Распаковка списка ГСМ: по 6 полей на запись, код в HEX и имя
					CSVParser listParser = CSVParser.parse(record.get(5), CSVFormat.DEFAULT);
					List<CSVRecord> listRecords = listParser.getRecords();
					if (listRecords.size() == 0) break;
					
					CSVRecord listData = listRecords.get(0);		
					
					// An incomplete trailing group is ignored by the integer division. Example: on
					// page 2, entry 3 goes to row 13 and reads fields 19 and 20. Errors are logged
					// per entry so the rest of the page is still applied.
					for (int i = 0; i < listData.size() / 6; i++) {
						try {
				    		// Находим в массиве по индексу Map
				    		int itemNum = ((pageNum-1) * pageSize + i);
				    		if (itemNum > fuelList.size()) break;
				    		// The row map is changed in place and the same object is set back. If
				    		// the hex code fails to parse, the row keeps its old ID and name.
				    		HashMap<String, Object> item = (HashMap<String, Object>) fuelList.get(itemNum);
			    			try {
			    				String idHex = listData.get(1 + i*6);
			    				try {
				    				item.put(ATTRIBUTE_ID, Long.parseLong(idHex, 16));
				    				try {
					    				item.put(ATTRIBUTE_NAME, listData.get(2 + i*6));
					    				fuelList.set(itemNum, item);
				    				} catch (Exception ex) {
				    					Log.e(TAG, "Error parsing: " + ex.getMessage());
				    				}
			    				} catch (Exception ex) {
			    					Log.e(TAG, "Error parsing: " + ex.getMessage());
			    				}
			    			} catch (Exception ex) {
			    				Log.e(TAG, "Error parsing: " + ex.getMessage());
			    			}
				    	} catch (Exception ex) {
				    		Log.e(TAG, "Error parsing: " + ex.getMessage());
				    	}
					}
					adapter.notifyDataSetChanged();
					break;
				case Request.ID_FUEL:
					Util.dismissConnectingDialog();
					
					// Распаковка данных о ГСМ: индекс в заголовке, код в HEX, имя
					long fuelIndex = Long.parseLong(record.get(0).substring(record.get(0).indexOf(" "), record.get(0).length()).trim().replaceAll("^\"|\"$", ""));
					Fuel fuel = new Fuel(Long.parseLong(record.get(1), 16), record.get(2));
					Intent intent = new Intent(getApplicationContext(), FuelActivity.class);
					intent.putExtra("Data", fuel);
					intent.putExtra("Index", fuelIndex);
					startActivity(intent);
					
					break;
				case Request.ID_DELFUEL:
					Util.setConnectingDialogText("Обновление списка");
					// The dialog stays open. Calling the idle handler directly requests the
					// visible pages again, the smaller total in the next header rebuilds the list,
					// and that page reply closes the dialog.
					scrollListener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
					break;
				default:
					Util.dismissConnectingDialog();
					Log.e(TAG, "Неверный тип запроса: " + record.get(0) + "[" + request.getId() +"]");
				};
			} catch (Exception ex) {
				Util.dismissConnectingDialog();
				Log.e(TAG, "ShowResult exception: " + ex.getMessage(), ex);
			}
		} else if (request.getResult() == Request.Result.timeout) {
			Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
		} else {
			Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Привязка данных
	class FuelItemBinder implements SimpleAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			// ID
			if( view.getId() == R.id.textview_fuelitem_id ) {
				long id = (long) data;
				TextView tv = (TextView) view;
				tv.setText( id < 0 ? "#" : ("Код: " + id) );
				return true;
			}
			// Имя
			else if( view.getId() == R.id.textview_fuelitem_name ) {
				TextView tv = (TextView) view;
				tv.setText( (String) data );
				return true;
			}
			return false;
		}
    }
}
