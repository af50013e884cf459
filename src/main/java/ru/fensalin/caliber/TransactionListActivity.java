/*
 * Shows a paged list of dispensing records fetched through DataProvider, and opens a tapped row in
 * TransactionActivity. Rows are maps keyed by the ATTRIBUTE_ names, kept in transactionList, bound
 * to views by TransactionBinder and carried across re-creation in a RetainedFragment. onStart
 * requests pages 1 and 2, and the scroll listener requests the pages covering the visible rows
 * when scrolling stops. Each page reply reaches showResult, which decodes it as CP1251 CSV,
 * resizes the list to the reported record count with placeholder rows, then fills in that page's
 * rows. The DataProvider and the Bluetooth receiver exist only between onStart and onStop.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class TransactionListActivity extends FragmentActivity implements OnShowResult {
	private final String TAG = "TransactionListActivity";
	
	private BluetoothBroadcastReceiver mReceiver;
	private DataProvider dataProvider;
	private RetainedFragment retainedFragment;
	
	/**
	 * Map keys shared by the adapter's from array, the rows built in showResult and the reads in
	 * the click listener; all values stored under them are Strings.
	 */
	private final String ATTRIBUTE_TIME = "Time"; 
	private final String ATTRIBUTE_USER = "User";
	private final String ATTRIBUTE_CAR = "Car";
	private final String ATTRIBUTE_ODOMETER = "Odometer";
	private final String ATTRIBUTE_DISPENSER = "Dispenser";
	private final String ATTRIBUTE_FUEL = "Fuel";
	private final String ATTRIBUTE_DOZE_WANT = "DozeWant";
	private final String ATTRIBUTE_DOZE_FACT = "DozeFact";
	
	private SimpleAdapter adapter;
	/**
	 * The adapter keeps a reference to this list, so after the adapter is built it is only changed
	 * in place (clear, add, set) followed by notifyDataSetChanged.
	 */
	private ArrayList<Map<String, Object>> transactionList;
	private TextView textViewCurrentNumber;
	/**
	 * Rows per page; used both to map a page number to list indexes in showResult and to choose
	 * which pages to fetch after scrolling.
	 */
	private int pageSize = 10;
	
    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.transaction_list);
        
        // Установим наш обработчик исключений
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
		    Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		}
        
        ListView listViewTransactions = (ListView)findViewById(R.id.listview_transactionlist_list);
        
        // создаем пустую коллекцию и адаптер
		transactionList = new ArrayList<Map<String,Object>>();
        // from and to pair by position: the value under from[i] is bound to the view with id
        // to[i].
        String []from = new String [] {ATTRIBUTE_TIME, ATTRIBUTE_USER, ATTRIBUTE_CAR, ATTRIBUTE_ODOMETER, 
        		ATTRIBUTE_DISPENSER, ATTRIBUTE_FUEL, ATTRIBUTE_DOZE_WANT, ATTRIBUTE_DOZE_FACT};
        int [] to = new int [] {R.id.trans_date, R.id.trans_username, R.id.trans_car, R.id.trans_odometer, 
        		R.id.trans_dispenser, R.id.trans_fuel, R.id.trans_doze_want, R.id.trans_doze_fact};
        
        // проверим наличие фрагмента, если его нет - создадим
        FragmentManager fm = getSupportFragmentManager();
        retainedFragment = (RetainedFragment)fm.findFragmentByTag("Data");
        if(retainedFragment == null) {
			// покажем диалог коннекта с устройством
	    	Util.showConnectingDialog(this);
        	retainedFragment = new RetainedFragment();
        	fm.beginTransaction().add(retainedFragment, "Data").commit();
        }
		else {
			// восстановим данные и фрагмента
			transactionList = (ArrayList<Map<String, Object>>)retainedFragment.getData("TransactionList");
		}

        adapter = new SimpleAdapter(this, transactionList, R.layout.transaction_list_item, from, to); 
        adapter.setViewBinder(new TransactionBinder());
        listViewTransactions.setAdapter(adapter);

        listViewTransactions.setOnScrollListener(scrollListener);
        listViewTransactions.setOnItemClickListener(itemClickListener);

        textViewCurrentNumber = (TextView)findViewById(R.id.textview_transactionlist_number);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        TextView textView = (TextView)findViewById(R.id.titlebar);
        CaliberApplication app = (CaliberApplication) getApplication();
        textView.setText(app.getDeviceName());
	    
    }

	@Override
	protected void onStart() {
		super.onStart();
		
    	// зарегистрируем широковещательный приемник, отслеживающий состояние Bluetooth
        mReceiver = new BluetoothBroadcastReceiver(this);
        this.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        this.registerReceiver(mReceiver, new IntentFilter("Thread ended"));

		// A new provider is created on every start to pair with unregister in onStop; pages 1 and
		// 2 cover the first 20 rows when pageSize is 10.
		dataProvider = new DataProvider(this);
		fetchTransactionPage(1);
		fetchTransactionPage(2);
	}

	@Override
	protected void onStop() {
		// отменим регистрацию широковещательного приемника
		this.unregisterReceiver(mReceiver);

		// отключим источник данных
		dataProvider.unregister();
		// Dismissed here as well, so the connecting dialog does not outlive the visible activity
		// when no reply came.
		Util.dismissConnectingDialog();
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// сохранить данные в фрагменте
		retainedFragment.setData("TransactionList", transactionList);
		super.onDestroy();
	}
	
	private void fetchTransactionPage(int pageNumber) {
    	// Guards calls made while dataProvider is still null, before the first onStart.
    	if(dataProvider == null) {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
    		}
    	
    	dataProvider.fetchTransactionPage(pageNumber);    	
	}
	
	private OnScrollListener scrollListener = new OnScrollListener() {
		
		// Snapshot from the latest onScroll call, read only when the list comes to rest.
		private int currentFirst;
		private int currentCount;
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch(scrollState) {
			case SCROLL_STATE_IDLE:
				// короче, мы сейчас видим элементы с currentFirst по currentFirst + currentCount, а это
				// значит, что я должен проверить, что данные по этим всем элементам загружены, и если нет - 
				// загрузить их
				int lastVisiblePosition = currentFirst + currentCount;
				
				// сначала найдем страницу, на которой сейчас первый индекс
				int currentPage = currentFirst / pageSize + 1;
				
				// далее в цикле запрашиваю страницы, пока последний видимый индекс больше страницы
				for(;;) {
					fetchTransactionPage(currentPage);
										
					// With currentFirst 15 and currentCount 8, lastVisiblePosition is 23 and
					// currentPage starts at 2; page 2 is fetched, 23 >= 20 moves on to page 3,
					// page 3 is fetched, and 23 < 30 ends the loop. Pages that are already loaded
					// are requested again.
					if(lastVisiblePosition >= pageSize * currentPage) {
						currentPage++;
					}
					else {
						break;
					}
				}
				break;
				
			default:
				break;
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Saved on every callback, even when the header below is left unchanged.
			currentFirst = firstVisibleItem;
			currentCount = visibleItemCount;
			
			try {
				// установим заголовок
				if(textViewCurrentNumber == null || transactionList.size() == 0) {
					return;
				}
				
				// Shows the one-based first visible row over the total, for example "16 / 42".
				textViewCurrentNumber.setText(String.valueOf(currentFirst + 1) + " / " + 
						String.valueOf(transactionList.size()));
			}
			catch(Exception err) {
				err.printStackTrace();
			}
			
		}
	};
	
	// открыть отлив из строки списка; строка, которая еще загружается, не открывается
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				Map<String, Object> m = transactionList.get(position);
				TransactionData data = new TransactionData();
				// The pattern matches the three-space format built in showResult; a placeholder
				// row has an empty time, so parse throws and the catch below drops the click.
				data.date = new SimpleDateFormat("dd.MM.yyyy   HH:mm:ss").parse((String)m.get(ATTRIBUTE_TIME));
				data.user = (String)m.get(ATTRIBUTE_USER);
				data.car = (String)m.get(ATTRIBUTE_CAR);
				data.fuelName = (String)m.get(ATTRIBUTE_FUEL);
				// "12.50" becomes 1250 hundredths, which TransactionActivity divides by 100 again
				// for display.
				data.dozeFact = Math.round(Float.parseFloat((String)m.get(ATTRIBUTE_DOZE_FACT)) * 100);
				data.dozeWant = Math.round(Float.parseFloat((String)m.get(ATTRIBUTE_DOZE_WANT)) * 100);
				data.odometer = Integer.parseInt((String)m.get(ATTRIBUTE_ODOMETER));
				data.dispenser = Integer.parseInt((String)m.get(ATTRIBUTE_DISPENSER));
				data.index = position;
				Intent intent = new Intent(getApplicationContext(), TransactionActivity.class);
				intent.putExtra("Data", data);
				startActivity(intent);
			}
			catch(Exception err) {
				Log.e(TAG, "Item click: " + err.getMessage());
			}
		}
	};
	
	@SuppressWarnings("unchecked")
	@Override
	public void showResult(Request request) {
		CSVParser parser;

    	if(request.getResult() == Request.Result.ok) {
    		byte[] data = request.getReceiveBuffer();
    		int pageNumber = -1;
    		try {
    			// The first 7 bytes of the buffer are skipped and the rest is decoded as
    			// Windows-1251; a buffer shorter than 7 bytes throws and is handled by the outer
    			// catch.
    			String text = new String(data, 7, data.length-7, "Cp1251");
				parser = CSVParser.parse(text, CSVFormat.DEFAULT);
	    		List<CSVRecord> records = parser.getRecords();
    			// The first record is the header: field 0 ends with the page number, field 3 holds
    			// the hex total and field 5 holds the page's rows as one embedded CSV line.
    			CSVRecord cur = records.get(0);
    			long totalRecords = -1L;
    			
    			switch(request.getId()) {
    			// страница списка отливов
    			case Request.ID_TRANSACTION_PAGE:
        			// все хорошо, есть данные
        			// спрячем диалог ожидания коннекта, если он видим
        			Util.dismissConnectingDialog();
            		
        			// нам нужно определить сколько записей нужно выбрать
        			// если сейчас записей меньше, чем нужно, то добавить в конец (размер Diff), иначе - делать ничего не нужно

        			// найдем страницу и количество записей
        			try {
        				// разберем на составные слова, найдем медину и переведем к нужно типу
        				String firstField = cur.get(0);
        				// Takes the text after the last space, so a field ending in " 3" gives
        				// page 3; with no space lastIndexOf returns -1 and the whole field is
        				// used.
        				String currentPageString = firstField.substring(firstField.lastIndexOf(" ") + 1); 
        				pageNumber = Integer.valueOf(currentPageString);
        				
        				// Parsed as hex, so "1A" gives 26 records; if either parse fails the -1
        				// defaults stay and the checks below return.
        				totalRecords = Long.valueOf(cur.get(3), 16);
        				
        			}
        			catch(Exception err) {
        				Log.e(TAG, "PageNumber ERR: " + err.getMessage());
        			}
        				
        			if(totalRecords < 0) {
            			Log.e(TAG, "Не удалось распарсить количество записей");
        				return;
        			}
        			
        			// если данных меньше, то надо добавить 
        			if(transactionList.size() != totalRecords) {
        				if(transactionList.size() > totalRecords) {
        					transactionList.clear();
        				}
        				
        				while(transactionList.size() < totalRecords) {
        					// добавим записей для количеству добавляемых записей
        					HashMap<String, Object> m = new HashMap<String, Object>();
        					// The empty time stops a placeholder from opening, and the non-empty
        					// car text keeps the binder from hiding that part of the row.
        					m.put(ATTRIBUTE_TIME, "");
        					m.put(ATTRIBUTE_USER, "Загрузка...");
        					m.put(ATTRIBUTE_CAR, "Пожалуйста, подождите");
        					m.put(ATTRIBUTE_ODOMETER, "");
        					m.put(ATTRIBUTE_DISPENSER, "");
        					m.put(ATTRIBUTE_FUEL, "");
        					m.put(ATTRIBUTE_DOZE_WANT, "");
        					m.put(ATTRIBUTE_DOZE_FACT, "");
        					transactionList.add(m);
        				}
        				
        				// Refreshed right after resizing, so the new row count shows even if the
        				// page data below fails to parse.
        				adapter.notifyDataSetChanged();
        				
        			}
        			
        			if(pageNumber < 0) {
            			Log.e(TAG, "Не удалось распарсить номер страницы");
        				return;
        			}
           			
       			
        			// Field 5 is parsed as CSV again; its first record holds every field of every
        			// row on the page, one after another.
        			parser = CSVParser.parse(cur.get(5), CSVFormat.DEFAULT);
        			records = parser.getRecords();
        			if(records.size() == 0) {
        				return;
        			}
        			cur = records.get(0);

        			int fieldCount = cur.size();
        			
        			// каждый отлив занимает 18 полей
        			for(int i = 0; i < fieldCount/18; i++) {
        				try {
        					// сохраним данные 
        					int index = (pageNumber-1) * pageSize + i;
        					if(index < transactionList.size()) {
        						HashMap<String, Object> m = (HashMap<String, Object>) transactionList.get(index);
        						// ("00" + s).substring(s.length()) left-pads to two characters:
        						// "5" becomes "05" and "12" stays "12". The third group is
        						// prefixed with "20", so "24" becomes "2024".
        						m.put(ATTRIBUTE_TIME, ("00" + cur.get(i*18+3)).substring(cur.get(i*18+3).length()) + "." + 
        								("00" + cur.get(i*18+4)).substring(cur.get(i*18+4).length()) + 
        								".20" + ("00" + cur.get(i*18+5)).substring(cur.get(i*18+5).length()) + "   " + 
        								("00" + cur.get(i*18+6)).substring(cur.get(i*18+6).length()) + ":" + 
        								("00" + cur.get(i*18+7)).substring(cur.get(i*18+7).length()) + ":" +
        								("00" + cur.get(i*18+8)).substring(cur.get(i*18+8).length()));
            					m.put(ATTRIBUTE_USER, cur.get(i*18+14));
            					m.put(ATTRIBUTE_CAR, cur.get(i*18+16));
            					m.put(ATTRIBUTE_ODOMETER, cur.get(i*18+17));
            					// Converted from hex to decimal, so "0A" is stored as "10".
            					m.put(ATTRIBUTE_DISPENSER, String.valueOf(Long.parseLong(cur.get(i*18+10), 16)));
            					m.put(ATTRIBUTE_FUEL, cur.get(i*18+9));
            					m.put(ATTRIBUTE_DOZE_WANT, cur.get(i*18+11));
            					m.put(ATTRIBUTE_DOZE_FACT, cur.get(i*18+12));
            					transactionList.set(index, m);
        					}
        				} catch (Exception pe) {
        				    Log.e(TAG, "Error parsing: " + pe.getMessage());
        				}	        				
        			}
        			// A single refresh covers all rows updated on this page.
        			adapter.notifyDataSetChanged();
        			
        			break;
    			default:
        	    	// Replies with any other request id only hide the dialog and log the id
        	    	// together with the first header field.
        	    	Util.dismissConnectingDialog();
        			Log.e(TAG, "Неверный тип запроса: " + cur.get(0) + "[" + request.getId() + "]");
        			break;
			}

			} catch (Exception e) {
		    	// Any decoding or CSV failure above ends here, so the dialog is hidden instead of
		    	// staying up.
		    	Util.dismissConnectingDialog();
				Log.e(TAG, "ShowResult exception: " + e.getMessage(), e);
				return;
			}
    		
		
    		return;
    	}
    	
    	if(request.getResult() == Request.Result.timeout) {
            Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
    	}
    	else {
            Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
    	}
    	Util.dismissConnectingDialog();
    	
	}
	
	class TransactionBinder implements SimpleAdapter.ViewBinder {
		
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			boolean ret = false;
			// The cast holds because every value put into the row maps is a String.
			String str = (String) data;
			
			switch(view.getId()) {
			case R.id.trans_car:
				((TextView)view).setText(str);
				View parent = (View)view.getParent();
				// An empty car hides the car view's parent, not only the text.
				if(str.length() == 0) {
					parent.setVisibility(View.GONE);
				}
				else {
					parent.setVisibility(View.VISIBLE);
				}
				
				ret = true;
				break;
			case R.id.trans_date:
				((TextView)view).setText(str);
				ret = true;
				break;
			case R.id.trans_dispenser:
				((TextView)view).setText("ТРК №" + str);
				ret = true;
				break;
			case R.id.trans_doze_fact:
				((TextView)view).setText("Факт: " + str + " л");
				ret = true;
				break;
			case R.id.trans_doze_want:
				((TextView)view).setText("Заказ: " + str + " л");
				ret = true;
				break;
			case R.id.trans_fuel:
				((TextView)view).setText(str);
				ret = true;
				break;
			case R.id.trans_odometer:
				((TextView)view).setText("Одометр: " + str);
				ret = true;
				break;
			case R.id.trans_username:
				((TextView)view).setText(str);
				ret = true;
				break;
			}
			// Returns true only for the eight bound ids; any other view gets false, which leaves
			// its binding to SimpleAdapter's default.
			return ret;
		}
	}

    public void onButtonClick(View v) {
    	switch(v.getId()) {
    	case R.id.button_back:
    		// Only the back button is handled here; it reports RESULT_CANCELED before closing.
    		setResult(RESULT_CANCELED);
    		finish();
    		break;
    	}
    }
	
}
