/*
 * Shows a paged list of events read from a device through DataProvider. onStart registers the
 * receivers, creates the provider and requests pages 1 and 2. Each reply reaches showResult, which
 * decodes a Cp1251 CSV reply, pads eventList with placeholder rows up to the reported total, and
 * fills in the rows of the returned page. When scrolling stops, the pages covering the visible
 * rows are requested, and tapping a filled row opens EventActivity with its values. eventList is
 * kept in a retained fragment tagged "Data" so it survives recreation, and EventBinder formats
 * each row.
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
import android.widget.AdapterView;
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

public class EventListActivity extends FragmentActivity implements OnShowResult{

	private final String TAG = "EventListActivity";
	
	private DataProvider dataProvider;
	/**
	 * Backing list of the adapter: rows are changed in place and then announced with
	 * notifyDataSetChanged, because the adapter reads this same list object.
	 */
	private ArrayList<Map<String, Object>> eventList;
	private SimpleAdapter adapter;
	private RetainedFragment retainedFragment;
	private BluetoothBroadcastReceiver mReceiver;
	
	/**
	 * Keys shared by the row maps and the adapter's from array; each row map holds all six, every
	 * value a String.
	 */
	private final String ATTRIBUTE_DATE = "Date";
	private final String ATTRIBUTE_USER = "User";
	private final String ATTRIBUTE_CAR = "Car";
	private final String ATTRIBUTE_CODE = "Code";
	private final String ATTRIBUTE_PARAM1 = "Param1";
	private final String ATTRIBUTE_PARAM2 = "Param2";
	
	private ListView listViewEvents;
	private TextView textViewCurrentNumber;
	
	/**
	 * Rows per page: page N covers list positions (N-1)*10 through N*10-1, both when filling rows
	 * and when choosing pages to fetch.
	 */
	private int pageSize = 10;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.event_list);
		
		// Installs the handler only when the current default is not already a
		// CustomExceptionHandler.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		}
		
		listViewEvents = (ListView) findViewById(R.id.listview_eventlist_list);

		eventList = new ArrayList<Map<String, Object>>();

		FragmentManager fm = getSupportFragmentManager();
		// On first creation there is no fragment, so the connecting dialog is shown and a fragment
		// is added; on recreation the list saved in onDestroy is taken back, so rows already
		// loaded are kept.
		retainedFragment = (RetainedFragment) fm.findFragmentByTag("Data");
		if (retainedFragment == null) {
			Util.showConnectingDialog(this);
			retainedFragment = new RetainedFragment();
			
			fm.beginTransaction().add(retainedFragment, "Data").commit();
		} else {
			eventList = (ArrayList<Map<String, Object>>) retainedFragment.getData("EventList");
		}
		
		// from and to are matched by index, so each key is bound to the view at the same position.
		String from[]={ATTRIBUTE_DATE, ATTRIBUTE_USER, ATTRIBUTE_CAR, ATTRIBUTE_CODE, ATTRIBUTE_PARAM1, ATTRIBUTE_PARAM2};
		int to[]={R.id.event_date, R.id.event_username, R.id.event_car, R.id.event_code, R.id.event_param1, R.id.event_param2, };
		
		adapter = new SimpleAdapter(this, eventList, R.layout.event_list_item, from, to);
		adapter.setViewBinder(new EventBinder());
		listViewEvents.setAdapter(adapter);
		listViewEvents.setOnScrollListener(scrollListener);
		listViewEvents.setOnItemClickListener(itemClickListener);
		listViewEvents.scrollTo(0, 0);
		textViewCurrentNumber = (TextView) findViewById(R.id.textview_eventlist_number);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView titleBar = (TextView) findViewById(R.id.titlebar);
		titleBar.setText(((CaliberApplication) getApplication()).getDeviceName());
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is created on each start and registered for two filters; the single
		// unregisterReceiver in onStop removes it from both.
		mReceiver = new BluetoothBroadcastReceiver(this);
		this.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));		
		this.registerReceiver(mReceiver, new IntentFilter("Thread ended"));

		dataProvider = new DataProvider(this);
		// Both replies come back asynchronously through showResult; later pages are requested by
		// the scroll listener.
		fetchEventPage(1);
		fetchEventPage(2);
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
		// Hands the list to the retained fragment so the next instance can read it back in
		// onCreate.
		retainedFragment.setData("EventList", eventList);
		super.onDestroy();
	}

	
	public void onButtonClick(View view){
		switch(view.getId()) {
			case R.id.button_back: {
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
		}
	}
	
	private void fetchEventPage(int pageNumber) {
		// dataProvider is null until the first onStart, so requests made before then only show a
		// toast.
		if (dataProvider == null) {
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}
		dataProvider.fetchEventPage(pageNumber);
	}
		

	@Override
	public void showResult(Request request) {
		if (request.getResult() == Request.Result.ok) {
			byte[] buffer = request.getReceiveBuffer();
			try {
				// The first 7 bytes of the reply are skipped and the rest is decoded as
				// Windows-1251 CSV; only the first record is used. A buffer shorter than 7 bytes
				// throws, and the outer catch handles it.
				String rec1251 = new String(buffer, 7, buffer.length-7, "Cp1251");
				CSVParser parser = CSVParser.parse(rec1251, CSVFormat.DEFAULT);
				List<CSVRecord> records = parser.getRecords();
				CSVRecord record = records.get(0);

				switch (request.getId()) {
					case Request.ID_EVENT_PAGE: {
						Util.dismissConnectingDialog();
						int eventPage = -1;
						long totalRecords = -1;
						
						try{
							// The page number is the text after the last space of field 0, e.g.
							// "... 3" gives 3; the total comes from field 3 read as hex, e.g. "1A"
							// gives 26. If parsing fails, the -1 values are left in place and
							// checked below.
							eventPage = Integer.valueOf(record.get(0).substring(record.get(0).lastIndexOf(" ")+1));
							totalRecords = Long.valueOf(record.get(3), 16);
						} catch(Exception e) {
							Log.e(TAG, "PageNumber ERR: " + e.getMessage());
						}
						
						if (totalRecords < 0) {
							Log.e(TAG, "Не удалось распарсить количество записей");
						} else {
							// A list longer than the total is cleared and rebuilt from
							// placeholders, which drops loaded rows; a shorter one is padded, e.g.
							// size 20 with total 26 gets 6 placeholders.
							if (eventList.size() != totalRecords) {
								if (eventList.size() > totalRecords) {
									eventList.clear();
								}
								// Fill with placeholder rows until the reported total is reached
								while (eventList.size() < totalRecords) {
									Map<String, Object> event = new HashMap<String, Object>();
									event.put(ATTRIBUTE_DATE, "");
									event.put(ATTRIBUTE_USER, "");
									event.put(ATTRIBUTE_CAR, "");
									event.put(ATTRIBUTE_CODE, "Загрузка...");
									event.put(ATTRIBUTE_PARAM1, "");
									event.put(ATTRIBUTE_PARAM2, "");
									eventList.add(event);
								}
								adapter.notifyDataSetChanged();
							}
							if (eventPage >= 0) {
								// Field 5 is itself a CSV line that holds every event of the page
								// in one flat record.
								CSVParser eventParser = CSVParser.parse(record.get(5), CSVFormat.DEFAULT);
								List<CSVRecord> eventRecords = eventParser.getRecords();
								if (eventRecords.size() == 0) return;
								CSVRecord eventRecord = eventRecords.get(0);
								int len = eventRecord.size();
								// Each event occupies 17 consecutive fields
								for (int i = 0; i < len/17; i++) {
									// For example, page 3 with i = 0 gives position 20; the loop
									// stops once the position passes the list size.
									int position = (eventPage - 1)*pageSize + i;
									if (position > eventList.size()) {
										break;
									}
									try {
										HashMap<String, Object> event = (HashMap<String, Object>)eventList.get(position);
										// Fields 3 to 8 are left-padded to two digits ("00"+"5" is
										// "005", substring(1) gives "05") and joined as
										// dd.MM.20yy, three spaces, HH:mm:ss, the pattern the
										// click handler parses.
										event.put(ATTRIBUTE_DATE, ("00" + eventRecord.get(i*17+3)).substring(eventRecord.get(i*17+3).length()) + "."
												+ ("00" + eventRecord.get(i*17+4)).substring(eventRecord.get(i*17+4).length()) + "." + "20"
												+ ("00" + eventRecord.get(i*17+5)).substring(eventRecord.get(i*17+5).length()) + "   "
												+ ("00" + eventRecord.get(i*17+6)).substring(eventRecord.get(i*17+6).length()) + ":"
												+ ("00" + eventRecord.get(i*17+7)).substring(eventRecord.get(i*17+7).length()) + ":"
												+ ("00" + eventRecord.get(i*17+8)).substring(eventRecord.get(i*17+8).length())
										);
										event.put(ATTRIBUTE_USER, eventRecord.get(i*17 + 14));
										event.put(ATTRIBUTE_CAR, eventRecord.get(i*17 + 16));
										event.put(ATTRIBUTE_CODE, eventRecord.get(i*17 + 10));
										// Both parameters arrive as hex and are stored as decimal
										// text, e.g. "FF" becomes "255".
										event.put(ATTRIBUTE_PARAM1, String.valueOf(Long.parseLong(eventRecord.get(i*17 + 11), 16)));
										event.put(ATTRIBUTE_PARAM2, String.valueOf(Long.parseLong(eventRecord.get(i*17 + 12), 16)));
										eventList.set(position, event);
									} catch (Exception e) {
										Log.e(TAG, "Error parsing: " + e.getMessage());
									}
								}
								adapter.notifyDataSetChanged();
							} else {
								Log.e(TAG, "Не удалось распарсить номер страницы");
							}
						}
						break;
					}
					// Any other request id only closes the dialog and logs; the list is left
					// unchanged.
					default:
						Util.dismissConnectingDialog();
						Log.e(TAG, "Неверный тип запроса: " + record.get(0) + "[" + request.getId() + "]");
						return;
				}
			} catch (Exception e) {
				Util.dismissConnectingDialog();
				Log.e(TAG, "ShowResult exception: " + e.getMessage(), e);
			}
				
		} else if (request.getResult() == Request.Result.timeout){
			Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
		} else {
			Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
		}
	}

	// Opens the tapped event; a row still loading does not parse and is not opened.
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				Map<String, Object> event = eventList.get(position);
				EventData data = new EventData();
				// A placeholder row has an empty date, so parsing throws, the exception is logged
				// and no activity starts.
				data.date = new SimpleDateFormat("dd.MM.yyyy   HH:mm:ss").parse((String) event.get(ATTRIBUTE_DATE));
				data.username = (String) event.get(ATTRIBUTE_USER);
				data.car = (String) event.get(ATTRIBUTE_CAR);
				data.code = (String) event.get(ATTRIBUTE_CODE);
				// Parameters are held as decimal text; a value outside the int range throws and
				// the tap is ignored.
				data.param1 = Integer.parseInt((String) event.get(ATTRIBUTE_PARAM1));
				data.param2 = Integer.parseInt((String) event.get(ATTRIBUTE_PARAM2));
				data.index = position;
				Intent intent = new Intent(getApplicationContext(), EventActivity.class);
				intent.putExtra("Data", data);
				startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG, "Item click: " + e.getMessage());
			}
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		// Updated by onScroll and read when scrolling stops, since onScrollStateChanged receives
		// no positions.
		private int currentFirst;
		private int currentCount;
		
		
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			if (scrollState == SCROLL_STATE_IDLE) {
				int last = currentFirst + currentCount;
				// For example, first = 25 and count = 8 give last = 33 and firstPage = 3; page 3
				// is fetched, 33 < 30 is false, so page 4 is fetched and 33 < 40 ends the loop.
				int firstPage = currentFirst/pageSize +1;
				// Fetch every page covering the visible range, at least the first one
				for(int i = firstPage; ; i++) {
					fetchEventPage(i);
					if (last < i*pageSize) {
						break;
					}
				}
			}
		}
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			currentFirst = firstVisibleItem;
			currentCount = visibleItemCount;
			
			try {
				if (textViewCurrentNumber != null) {
					if (eventList.size() != 0) {
						// Shows the 1-based first visible position over the total row count;
						// nothing is written while the list is empty.
						textViewCurrentNumber.setText(String.valueOf(currentFirst+1) + " / " + String.valueOf(eventList.size()));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	/**
	 * Every value is a String, so the cast below holds. Handled ids return true to replace the
	 * default binding, and any other view falls back to it. Username and car are hidden when
	 * empty, as in placeholder rows, and the parameters get their label only when there is a
	 * value.
	 */
	class EventBinder implements SimpleAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			String value = (String) data;
			switch (view.getId()) {
				case R.id.event_date: {
					((TextView) view).setText(value);
					return true;
				}
				case R.id.event_username: {
					((TextView) view).setText(value);
					if (value.length() == 0) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
					}
					return true;
				}
				case R.id.event_car: {
					((TextView) view).setText(value);
					if (value.length() == 0) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
					}
					return true;
				}
				case R.id.event_code: {
					((TextView) view).setText(value);
					return true;
				}
				case R.id.event_param1: {
					if (value.length() > 0) {
						((TextView) view).setText("Парам.1: " + value);
					} else {
						((TextView) view).setText("");
					}
					return true;
				}
				case R.id.event_param2: {
					if (value.length() > 0) {
						((TextView) view).setText("Парам.2: " + value);
					} else {
						((TextView) view).setText("");
					}
					return true;
				}
			}
			return false;
		}
		
	}

}
