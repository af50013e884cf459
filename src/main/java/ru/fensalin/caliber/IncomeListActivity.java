/*
 * Shows a paged list of fuel income records that arrive from DataProvider as CSV replies. onStart
 * requests the first two pages, and each reply comes back through showResult. That handler first
 * grows or rebuilds incomeList to the reported total using placeholder rows, then fills in the
 * rows of the page it received. incomeList outlives activity recreation: onDestroy stores it in
 * the RetainedFragment tagged "Data", and onCreate reads it back. Stopping a scroll requests every
 * page under the visible rows, and tapping a loaded row opens IncomeActivity with an IncomeData
 * built from that row.
 */
package ru.fensalin.caliber;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class IncomeListActivity extends FragmentActivity implements OnShowResult  {

    /**
     * Tag used for every Log call in this activity.
     */
    private final String   TAG = "IncomeListActivity";        
    
    /**
     * Keys of each row map. The adapter's from array, showResult and the click handler all use the
     * same keys, so renaming one means changing all of them.
     */
    private final String 	ATTRIBUTE_TYPE = "Type";
    private final String 	ATTRIBUTE_START = "Start";
    private final String 	ATTRIBUTE_END = "End";
    private final String 	ATTRIBUTE_TTN = "TTN";
    private final String 	ATTRIBUTE_USER = "User";
    private final String 	ATTRIBUTE_CAR = "Car";          // Объект
    private final String 	ATTRIBUTE_FUEL = "Fuel";        // Вид топлива
    private final String 	ATTRIBUTE_TANK = "Tank";
    private final String 	ATTRIBUTE_DOZE_TTN = "Doze TTN";
    private final String 	ATTRIBUTE_DOZE_FACT = "Doze Fact";
    
    /**
     * Keeps incomeList under the key "IncomeList" so the list survives when the activity is
     * recreated.
     */
    private RetainedFragment retainedFragment; // Фрагмент для хранения данных
    
    /**
     * Created in onStart and unregistered in onStop. It stays null before the first onStart, which
     * fetchIncomePage checks for.
     */
    private DataProvider dataProvider = null;
        
    private BluetoothBroadcastReceiver mReceiver;
        
    /**
     * Rows per page. It maps a page number to list indices: page 3 covers indices 20 to 29.
     */
    private int pageSize = 10;
    
    private TextView          textViewCurrentNumber;
    
    private SimpleAdapter    adapter;
    /**
     * Backing list of the adapter. It is changed in place and followed by notifyDataSetChanged, so
     * the adapter always sees the same list object.
     */
    private ArrayList<Map<String, Object>> incomeList;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);		
		setContentView(R.layout.income_list);
        
        // The handler is installed only when it is not already the custom one, so repeated
        // onCreate calls do not replace it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        }
        
        ListView listViewIncomes = (ListView) findViewById(R.id.listview_incomelist_list);
        
        incomeList = new ArrayList<Map<String, Object>>();

        
        FragmentManager fm = getSupportFragmentManager();
        retainedFragment = (RetainedFragment)fm.findFragmentByTag("Data");
        // Если фрагмента нет, создадим его
        if (retainedFragment == null) {
        	// The connecting dialog appears only on a first start. showResult or onStop dismisses
        	// it.
        	Util.showConnectingDialog(this);
        		retainedFragment = new RetainedFragment();
        		fm.beginTransaction().add(retainedFragment, "Data").commit();
        } // Если фрагмент существует, берём сохранённые данные
        else {
           		// Takes the list saved in onDestroy. The adapter is built below, so it binds to
           		// this restored list.
           		incomeList    = (ArrayList<Map<String, Object>>)retainedFragment.getData("IncomeList");
        }                      
                
	    // from and to pair up by position: ATTRIBUTE_TYPE goes to income_type, and so on through
	    // ATTRIBUTE_DOZE_FACT to income_doze_fact.
	    final String[] from = new String[] { ATTRIBUTE_TYPE, ATTRIBUTE_START, ATTRIBUTE_END, ATTRIBUTE_TTN, ATTRIBUTE_USER,
	    		ATTRIBUTE_CAR, ATTRIBUTE_FUEL, ATTRIBUTE_TANK, ATTRIBUTE_DOZE_TTN, ATTRIBUTE_DOZE_FACT };
	    final int[] to = new int[] { R.id.income_type, R.id.income_start, R.id.income_end, R.id.income_ttn,
	    		R.id.income_username, R.id.income_car, R.id.income_fuel, R.id.income_tank, R.id.income_doze_ttn, R.id.income_doze_fact };
	    adapter = new SimpleAdapter(this, incomeList, R.layout.income_list_item, from, to);
	    adapter.setViewBinder(new IncomeBinder());
	    listViewIncomes.setAdapter(adapter);
	    listViewIncomes.setOnScrollListener(scrollListener);
	    listViewIncomes.setOnItemClickListener(itemClickListener);

        textViewCurrentNumber = (TextView)findViewById(R.id.textview_incomelist_number);
        
    	// The custom title was requested before setContentView. It can only be filled in after the
    	// content view exists.
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar); 
	    TextView titlebar = (TextView)findViewById(R.id.titlebar);
	    titlebar.setText(((CaliberApplication)getApplication()).getDeviceName());

	}
	
	/**
	 * Each known view gets its row value as text, and returning true tells SimpleAdapter that
	 * binding is done. Tank and dose values get a prefix or suffix, so tank "3" shows "Резервуар
	 * №3". Unknown views return false and fall back to default binding.
	 */
	class IncomeBinder implements SimpleAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Object object, String data) {		
			switch(view.getId()) {
			case R.id.income_type:
				((TextView)view).setText((String)object);
				return true;
			case R.id.income_start:
				((TextView)view).setText((String)object);
				return true;
			case R.id.income_end:
				((TextView)view).setText((String)object);
				return true;
			case R.id.income_ttn:
				((TextView)view).setText((String)object);
				return true;
			case R.id.income_username:
				((TextView)view).setText((String)object);
				return true;
			case R.id.income_car:
				((TextView)view).setText((String)object);
				// Views are recycled, so visibility is set in both branches. Placeholder rows
				// carry non-empty car text and stay visible.
				if (((String)object).length() == 0) {
					view.setVisibility(View.GONE);
				}
				else {
					view.setVisibility(View.VISIBLE);
				}
				return true;
			case R.id.income_fuel:
				((TextView)view).setText((String)object);
				return true;
			case R.id.income_tank:
				((TextView)view).setText("Резервуар №" + (String)object);
				return true;
			case R.id.income_doze_ttn:
				((TextView)view).setText("ТТН: " + (String)object + " л");
				return true;
			case R.id.income_doze_fact:
				((TextView)view).setText("Факт: " + (String)object + " л");
				return true;
			default:
				return false;
			}
		}
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        
        
        //Создаем BroadcastReceiver
        mReceiver = new BluetoothBroadcastReceiver(this);
        //Регистрируем ресивер
        IntentFilter intentFilter =
            new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // One receiver is registered for both Bluetooth state changes and the "Thread ended"
        // broadcast. The single unregisterReceiver in onStop removes both.
        registerReceiver(mReceiver, intentFilter);        
        registerReceiver(mReceiver, new IntentFilter("Thread ended"));    
               
        
        
        // A new provider is made on every start. Pages 1 and 2 are requested at once, so the first
        // 20 rows start loading.
        dataProvider = new DataProvider(this); 
        fetchIncomePage(1);
        fetchIncomePage(2);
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
    	// Hands the current list to the retained fragment so the next onCreate can reuse it
    	// instead of starting empty.
    	retainedFragment.setData("IncomeList", incomeList);
		super.onDestroy();
	}   
	    
	/**
	 * The back button closes the screen with RESULT_CANCELED. Any other view id is ignored.
	 */
	public void onButtonClick(View view) {
		switch (view.getId()) {
				case R.id.button_back:
						setResult(RESULT_CANCELED);
						finish();
						break;
				default:
						break;
		}
    }	
    
    /*
     * Загрузка страницы списка
     */
    private void fetchIncomePage(int pageNumber) {
    	// Before onStart has run there is no provider, so the request is dropped with a toast.
    	if (dataProvider == null) {
    		Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	dataProvider.fetchIncomePage(pageNumber);
    }   
    
    /**
     * onScroll keeps these current, and onScrollStateChanged reads them once scrolling stops.
     */
    private int currentFirst;
    private int currentCount;
    
    // Открыть приход из строки списка; строка, которая ещё загружается, не открывается
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Placeholder rows hold "" for tank and doses, so Integer.parseInt throws there. The
			// catch then logs the error and nothing opens.
			try {
				Map<String, Object> row = incomeList.get(position);
				IncomeData data = new IncomeData();
				data.incomeType = (String) row.get(ATTRIBUTE_TYPE);
				data.start = (String) row.get(ATTRIBUTE_START);
				data.end = (String) row.get(ATTRIBUTE_END);
				data.ttn = (String) row.get(ATTRIBUTE_TTN);
				data.username = (String) row.get(ATTRIBUTE_USER);
				data.car = (String) row.get(ATTRIBUTE_CAR);
				data.fuelname = (String) row.get(ATTRIBUTE_FUEL);
				data.tankNumber = Integer.parseInt((String) row.get(ATTRIBUTE_TANK));
				data.dozeFact = Integer.parseInt((String) row.get(ATTRIBUTE_DOZE_FACT));
				data.dozeTTN = Integer.parseInt((String) row.get(ATTRIBUTE_DOZE_TTN));
				// The row position goes along in the Intent extra "Data".
				data.index = position;
				Intent intent = new Intent(getApplicationContext(), IncomeActivity.class);
				intent.putExtra("Data", data);
				startActivity(intent);
			} catch (Exception err) {
				Log.e(TAG, "Item click: " + err.getMessage());
			}
		}
    };

    private OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				// Requests every page from the one holding the first visible row onward. Example:
				// currentFirst 15, currentCount 8 gives lastIndex 23 and pn 2. Page 2 is fetched,
				// then 23 >= 20 moves to page 3 and fetches it, then 23 < 30 stops the loop.
				int lastIndex = currentFirst + currentCount;
				int pn = currentFirst / pageSize + 1;
				while (true) {
					fetchIncomePage(pn);
					if (lastIndex >= pageSize * pn) pn++;
					else break;
				}
			}			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Saved for the idle handler, because onScrollStateChanged gets no positions.
			currentFirst = firstVisibleItem;
			currentCount = visibleItemCount;
			try {
				// Shows a 1-based position of the first visible row over the list size. It is
				// skipped while the list is empty.
				if (textViewCurrentNumber != null && incomeList.size() != 0) {					
					textViewCurrentNumber.setText(String.valueOf(currentFirst +1) + " / " + String.valueOf(incomeList.size()));					
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
    };
        
	public void showResult(Request request) {
		int pageNumber = -1;
		
		// Only an ok result is parsed. A timeout or any other result just shows a toast and closes
		// the dialog.
		if (request.getResult() == Request.Result.ok) {	
			byte[] buffer = request.getReceiveBuffer();
			try {
			// Drops the first 7 bytes of the reply, decodes the rest as Cp1251 text and parses it
			// as CSV. Only the first record is used.
			String str = new String(buffer, 7, buffer.length - 7, "Cp1251");			
			CSVFormat csvFormat = CSVFormat.DEFAULT;
			CSVParser   dataParser = CSVParser.parse(str, csvFormat);			
			CSVRecord recordMain = dataParser.getRecords().get(0);								
					
			switch (request.getId()) {
				case Request.ID_INCOME_PAGE:
					Util.dismissConnectingDialog();
					// -1 marks a count that could not be parsed.
					long totalCount = -1;
					
					// Получаем номер страницы (поле 0)
					try {
						// The page number is the text after the last space in field 0, so "… 3"
						// gives 3. Field 3 holds the total count in hex, so "1A" means 26.
						String pageNumberString = recordMain.get(0).substring(recordMain.get(0).lastIndexOf(" ") + 1);
						  pageNumber = Integer.valueOf(pageNumberString);

						// Получаем количество записей (поле 3)
						totalCount = Long.valueOf(recordMain.get(3), 16);
					} catch (Exception err) {
						  Log.e(TAG, "PageNumber ERR: " + err.getMessage());
					}
										
					// Without a count the list is left untouched.
					if (totalCount < 0) {
						// Ошибка!
						Log.e(TAG, "Не удалось распарсить количество записей");
						return;
					}
					else {
						// Если в списке количество элементов отличается от полученного, дополним список элементами
						if (incomeList.size() != totalCount) {
							// Если в списке пока больше записей, чем получено
							if (incomeList.size() > totalCount) {
								// When the total shrinks, every row is dropped and rebuilt as
								// placeholders, so rows already loaded are lost.
								incomeList.clear();							
							}
							
							// Дополним список
							while (incomeList.size() < totalCount) {
								// Placeholder row: empty fields except for the user and car text
								// that says loading. The empty tank value makes a click on this
								// row fail to parse.
								HashMap<String, Object> data = new HashMap<String, Object>();
 								data.put(ATTRIBUTE_TYPE,            "");
				        		data.put(ATTRIBUTE_START,           "");
								data.put(ATTRIBUTE_END,             "");
								data.put(ATTRIBUTE_TTN,             "");
								data.put(ATTRIBUTE_USER,            "Загрузка...");
								data.put(ATTRIBUTE_CAR,             "Пожалуйста, подождите");
								data.put(ATTRIBUTE_FUEL,            "");
								data.put(ATTRIBUTE_TANK,            "");
								data.put(ATTRIBUTE_DOZE_TTN,        "");
								data.put(ATTRIBUTE_DOZE_FACT,       "");					
								incomeList.add(data);								
							}
							adapter.notifyDataSetChanged();
						}
					}

					// Если не получили номер страницы, то не продолжаем разбор
					if (pageNumber < 0) {
						  // Returning here keeps the resized placeholder list but fills in no
						  // rows.
						  Log.e(TAG, "Не удалось распарсить номер страницы");						
						  return;
					} 
					
					// Получаем данные (поле 5)
					dataParser = CSVParser.parse(recordMain.get(5), csvFormat);					
					List<CSVRecord> recordData = dataParser.getRecords();
					if (recordData.size() == 0) return;
					
					CSVRecord record = recordData.get(0);
								
					// Каждая запись занимает 26 полей
					int lineCount = record.size() / 26;
										
					// Integer division drops any trailing partial row, so 60 fields give 2 rows.
					for (int line = 0; line < lineCount; line++) {
			//Сохраним запись
						long index = line +  (pageNumber - 1) * pageSize;
						if (index > incomeList.size()) continue;
						
						try {						
							// The row map is updated in place. Rows are always HashMaps, whether
							// they are placeholders or restored entries.
							HashMap<String, Object> data = (HashMap<String, Object>)incomeList.get((int)index);
				    	    // Fields 4 to 8 are joined as A.B.20C   D:E, each padded to two
				    	    // digits. ("00" + "7").substring(1) is "07", and "12" stays "12". So
				    	    // 7, 3, 24, 9, 5 becomes "07.03.2024   09:05".
				    	    data.put(ATTRIBUTE_TYPE,  record.get(0 + line * 26 + 3));
				    	    // Дополняем значения нулями слева до двух цифр
				    	    data.put(ATTRIBUTE_START, ("00" + record.get(0 + line * 26 + 4)).substring(record.get(0 + line * 26 + 4).length()) +
				    	    						  "." + ("00" + record.get(0 + line * 26 + 5)).substring(record.get(0 + line * 26 + 5).length()) +
				    	    						  ".20" + ("00" + record.get(0 + line * 26 + 6)).substring(record.get(0 + line * 26 + 6).length()) +
			    	    						  "   " + ("00" + record.get(0 + line * 26 + 7)).substring(record.get(0 + line * 26 + 7).length()) +
			    	    						  ":" + ("00" + record.get(0 + line * 26 + 8)).substring(record.get(0 + line * 26 + 8).length()) 
			    	    						  );	
			
				    	    // Fields 9 to 13 are built the same way as the start value. Field 14
				    	    // is not read.
				    	    data.put(ATTRIBUTE_END,   
			    	    						  ("00" + record.get(0 + line * 26 + 9)).substring(record.get(0 + line * 26 + 9).length()) +
				    	    						  "." + ("00" + record.get(0 + line * 26 + 10)).substring(record.get(0 + line * 26 + 10).length()) +
				    	    						  ".20" + ("00" + record.get(0 + line * 26 + 11)).substring(record.get(0 + line * 26 + 11).length()) +
			    	    						  "   " + ("00" + record.get(0 + line * 26 + 12)).substring(record.get(0 + line * 26 + 12).length()) +
			    	    						  ":" + ("00" + record.get(0 + line * 26 + 13)).substring(record.get(0 + line * 26 + 13).length()) 
			    	    						 );

				    	    // Fields 15 to 17 use the same padding but have no time part.
				    	    data.put(ATTRIBUTE_TTN,   ("00" + record.get(0 + line * 26 + 15)).substring(record.get(0 + line * 26 + 15).length()) +
				    	    						  "." + ("00" + record.get(0 + line * 26 + 16)).substring(record.get(0 + line * 26 + 16).length()) +
				    	    						  ".20" + ("00" + record.get(0 + line * 26 + 17)).substring(record.get(0 + line * 26 + 17).length()) 
							    	    						);
				    	    data.put(ATTRIBUTE_USER,  record.get(0 + line * 26 + 19));
				    	    data.put(ATTRIBUTE_CAR,   record.get(0 + line * 26 + 21));
	
				    	    data.put(ATTRIBUTE_FUEL,  record.get(0 + line * 26 + 22));				    	    
				    	    // The tank arrives in hex and is stored as a decimal string, so "0A"
				    	    // becomes "10".
				    	    data.put(ATTRIBUTE_TANK,  String.valueOf(Long.parseLong(record.get(0 + line * 26 + 23), 16)));
				    	    // The dose by TTN is field 25 and the actual dose is field 24, the
				    	    // reverse of their key order.
				    	    data.put(ATTRIBUTE_DOZE_TTN, record.get(0 + line * 26 + 25));
				    	    data.put(ATTRIBUTE_DOZE_FACT, record.get(0 + line * 26 + 24));
				    	    
				    	    incomeList.set((int)index, data);
				    	    
						} catch (Exception e) {
							// A bad row is logged and skipped, and the remaining rows of the page
							// still load.
							Log.e(TAG, "Error parsing: " + e.getMessage());
						}					
					}
				    
				    // Notifies the adapter once for the whole page rather than once per row.
				    adapter.notifyDataSetChanged();
					
				break;
				default:
					// Any other request id only closes the dialog and logs the id.
					Util.dismissConnectingDialog();					
					Log.e(TAG, "Неверный тип запроса: " + request.getId() + "[" + request.getId() +"]");
				}
			}	catch(Exception err) {
				// Any parse failure outside a single row ends the handling here, after the dialog
				// is closed.
				Util.dismissConnectingDialog();
				Log.e(TAG, "ShowResult exception: " + err.getMessage());
			}
		} else if (request.getResult() == Request.Result.timeout) {
			Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
		} else {
			Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
		}
       	
	}
	
}
