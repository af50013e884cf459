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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class UserListActivity extends FragmentActivity implements OnShowResult
{
	/** Receiver for Bluetooth state changes and thread end events. */
	private BluetoothBroadcastReceiver mReceiver;
	/** Adapter for user list. */
	private SimpleAdapter adapter;
	/** Users data. */
	private ArrayList<Map<String, Object>> usersData;
	/** List view with users. */
	private ListView listViewUsers;
	/** Fragment to retain activity status on screen rotation. */
	private RetainedFragment retainedFragment;
	/** User list item attributes. */
	private final String ATTRIBUTE_NAME = "Name", ATTRIBUTE_DETAILS = "Details", ATTRIBUTE_LOADING = "Loading";
	/** Text view that shows current and total users. */
	private TextView textViewUserCurrent;
	/** Current requested user index. */
	private int requestedIndex;
	/** Fuels fetched for requested user. */
	private FuelsData requestedFuels;
	/** Tag for logs. */
	private final String TAG = "UserListActivity";
	/** Data provider. */
	private DataProvider dataProvider;
	/** Page size. */
	private int pageSize = 10;
	/** Is user data for a new user. */
	private boolean isNewUser = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Use a custom title bar.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_list);
		/* Set global custom exception handler. */
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		}
		/* Get layout elements. */
		listViewUsers = (ListView)findViewById(R.id.listview_userlistactivity_users);
		/* Initialize user list. */
		usersData = new ArrayList<Map<String, Object>>();
		/* Get the fragment. */
		retainedFragment =
			(RetainedFragment)getSupportFragmentManager().findFragmentByTag("Data");
		if (retainedFragment == null)
		{
			/* Show connecting dialog. */
			Util.showConnectingDialog(this);
			/* Create a fragment. */
			retainedFragment = new RetainedFragment();
		    getSupportFragmentManager().beginTransaction().add(retainedFragment, "Data").commit();
		}
		else
		{
			/* Load users data. */
			usersData = (ArrayList<Map<String, Object>>)retainedFragment.getData("UsersData");
		}
		/* Initialize adapter. */
		String[] from =
		{
			ATTRIBUTE_NAME, ATTRIBUTE_DETAILS, ATTRIBUTE_LOADING
		};
		adapter =
			new SimpleAdapter(this, usersData, R.layout.user_list_item, from,
				new int[]
				{
					R.id.textview_useritem_username,
					R.id.textview_useritem_details,
					R.id.progressbar_useritem_load
				});
		adapter.setViewBinder(new UserItemBinder());
		listViewUsers.setAdapter(adapter);
		/* Set scroll listener. */
		listViewUsers.setOnScrollListener(scrollListener);
		/* Set on item click listener. */
		listViewUsers.setOnItemClickListener(onItemClickListener);
		/* Register context menu for list view. */
		registerForContextMenu(listViewUsers);
		/* Get layout elements. */
		textViewUserCurrent = (TextView)findViewById(R.id.textview_userlistactivity_usernumber);
		/* Set text for title bar. */
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		((TextView)findViewById(R.id.titlebar)).setText
		(
			((CaliberApplication)getApplication()).getDeviceName()
		);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		/* Listen for Bluetooth state changes and thread end events. */
		mReceiver = new BluetoothBroadcastReceiver(this);
		registerReceiver
		(
			mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
		);
		registerReceiver
		(
			mReceiver, new IntentFilter("Thread ended")
		);
		/* Create and initialize data provider. */
		dataProvider = new DataProvider(this);
		/* Fetch first user page. */
		fetchUserPage(1);
		/* Fetch second user page. */
		fetchUserPage(2);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		unregisterReceiver(mReceiver);
		/* Dismiss connecting dialog. */
		Util.dismissConnectingDialog();
		/* Unregister data provider. */
		dataProvider.unregister();
	}
	
	@Override
	protected void onDestroy()
	{
		// Save data in the fragment.
		retainedFragment.setData("UsersData", usersData);
		super.onDestroy();
	}
	
	@SuppressWarnings("null")
	@Override
	public void onCreateContextMenu
	(
		ContextMenu menu,
		View v,
		ContextMenu.ContextMenuInfo menuInfo
	)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		menu.setHeaderTitle
		(
			"Пользователь " + usersData.get(info.position).get(ATTRIBUTE_NAME)
		);
		menu.add(Menu.NONE, 0, 0, "Изменить");
		menu.add(Menu.NONE, 1, 1, "Добавить");
		menu.add(Menu.NONE, 2, 2, "Удалить");
	}

	@SuppressWarnings("null")
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId())
		{
		case 0:
			/* Save current index. */
			requestedIndex = info.position;
			/* Reset requested fuels. */
			requestedFuels = null;
			/* Show connecting dialog. */
			Util.showConnectingDialog(this);
			Util.setConnectingDialogText("Загрузка видов ГСМ...");
			/* Fetch fuels info. */
			fetchFuels();
			/* Fetch user information. */
			fetchUser(info.position);
			return true;
		case 1:
			/* Save current index. */
			requestedIndex = adapter.getCount();
			isNewUser = true;
			/* Show connecting dialog. */
			Util.showConnectingDialog(this);
			Util.setConnectingDialogText("Загрузка видов ГСМ...");
			/* Fetch fuels info. */
			fetchFuels();
			return true;
		case 2:
			/* Show delete dialog. */
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle
			(
				"Пользователь " + usersData.get(info.position).get(ATTRIBUTE_NAME)
			).setMessage("Удалить?")
			.setPositiveButton("Да", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						/* Show connecting dialog. */
						Util.showConnectingDialog(UserListActivity.this);
						Util.setConnectingDialogText("Удаление пользователя");
						/* Delete user. */
						deleteUser(info.position);
					}
				}
			).setNegativeButton("Нет", null);
			AlertDialog dialog = builder.create();
			/* Display the dialog. */
			dialog.show();
			return true;
		}
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, 0, 0, "Добавить");
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		/* Save current index. */
		requestedIndex = adapter.getCount();
		isNewUser = true;
		/* Show connecting dialog. */
		Util.showConnectingDialog(this);
		Util.setConnectingDialogText("Загрузка видов ГСМ...");
		/* Fetch fuels info. */
		fetchFuels();
		return super.onOptionsItemSelected(item);
	}

	/** Button click handler. */
	public void onButtonClick(View view)
	{
		switch (view.getId())
		{
		case R.id.button_add:
			/* Save current index. */
			requestedIndex = adapter.getCount();
			isNewUser = true;
			/* Show connecting dialog. */
			Util.showConnectingDialog(this);
			Util.setConnectingDialogText("Загрузка видов ГСМ...");
			/* Fetch fuels info. */
			fetchFuels();
			break;
		case R.id.button_back:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		}
	}
	
	/** Custom binder for user items. */
	class UserItemBinder implements SimpleAdapter.ViewBinder
	{
		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation)
		{
			switch (view.getId())
			{
			case R.id.textview_useritem_username:
				((TextView)view).setText((String)data);
				return true;
			case R.id.textview_useritem_details:
				((TextView)view).setText((String)data);
				return true;
			case R.id.progressbar_useritem_load:
				boolean loading = (boolean)data;
				view.setVisibility
				(
					(loading == false)
					? View.GONE : View.VISIBLE
				);
				return true;
			}
			return false;
		}
		
	}
	
	/** 'Scroll' event listener. */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{
		private int currentFirst, currentCount;
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			switch (scrollState)
			{
			case SCROLL_STATE_IDLE:
				int last = currentFirst + currentCount;
				int page = currentFirst / pageSize + 1;
				while (true)
				{
					/* Fetch every page that holds visible items. */
					fetchUserPage(page);
					if (last < pageSize * page)
					{
						break;
					}
					page++;
				}
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount)
		{
			/* Save first item and items count. */
			currentFirst = firstVisibleItem;
			currentCount = visibleItemCount;
			/* Display current user index. */
			try
			{
				if (textViewUserCurrent != null && usersData.size() != 0)
				{
					textViewUserCurrent.setText(String.valueOf(currentFirst + 1) + " / " +
						String.valueOf(usersData.size()));
				}
			}
			catch (Exception err)
			{
				err.printStackTrace();
			}
		}
	};
	
	/** On item click listener. */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int index, long id)
		{
			/* Save current index. */
			requestedIndex = index;
			/* Reset requested fuels. */
			requestedFuels = null;
			/* Show connecting dialog. */
			Util.showConnectingDialog(UserListActivity.this);
			Util.setConnectingDialogText("Загрузка видов ГСМ...");
			/* Fetch fuels info. */
			fetchFuels();
			/* Fetch user information. */
			fetchUser(index);
		}
	};
	
	/**
	 * Fetch data for users.
	 */
	private void fetchUserPage(int page)
	{
		if (dataProvider == null)
		{
			Toast.makeText
			(
				getApplicationContext(),
				"Источник данных не инициализирован!",
				Toast.LENGTH_SHORT
			).show();
			return;
		}
		/* Request the page from data provider. */
		dataProvider.fetchUserPage(page);
	}
	
	/**
	 * Fetch user data.
	 * @param index Index of the user.
	 */
	private void fetchUser(int index)
	{
		if (dataProvider == null)
		{
			Toast.makeText
			(
				getApplicationContext(),
				"Источник данных не инициализирован!",
				Toast.LENGTH_SHORT
			).show();
			return;
		}
		/* Request the user from data provider. */
		dataProvider.fetchUser(index);
	}
	
	/**
	 * Fetch fuels data.
	 */
	private void fetchFuels()
	{
		if (dataProvider == null)
		{
			Toast.makeText
			(
				getApplicationContext(),
				"Источник данных не инициализирован!",
				Toast.LENGTH_SHORT
			).show();
			return;
		}
		/* Request the first fuel page from data provider. */
		dataProvider.fetchFuelPage(1);
	}
	
	/**
	 * Delete user.
	 * @param index Index of the user.
	 */
	private void deleteUser(int index)
	{
		if (dataProvider == null)
		{
			Toast.makeText
			(
				getApplicationContext(),
				"Источник данных не инициализирован!",
				Toast.LENGTH_SHORT
			).show();
			return;
		}
		/* Ask data provider to delete the user. */
		dataProvider.deleteUser(index);
	}

	@Override
	public void showResult(Request request)
	{
		if (request.getResult() == Request.Result.ok)
		{
			byte[] buffer = request.getReceiveBuffer();
			try
			{
				/* Skip the 7 byte header. */
				CSVParser parser = CSVParser.parse
				(
					new String
					(
						buffer,
						7,
						buffer.length - 7,
						"Cp1251"
					),
					CSVFormat.DEFAULT
				);
				CSVRecord r = parser.getRecords().get(0);
				switch (request.getId())
				{
				case Request.ID_USER_PAGE: // user page
					Util.dismissConnectingDialog();
					
					/* Select users from selected page. */
					int requestedPage = -1;
					long recordsCount = -1;
					try
					{
						/* Parse requested page. */
						requestedPage = Integer.valueOf
						(
							r.get(0).substring(r.get(0).lastIndexOf(" ") + 1)
						);
						/* Parse records count. */
						recordsCount = Long.valueOf(r.get(3), 16);
					}
					catch (Exception err)
					{
						Log.e(TAG, "ERR: " + err.getMessage());
					}
					if (recordsCount < 0)
					{
						Log.e(TAG, "Не удалось распарсить количество записей");
						return;
					}
					/* Update records count in the adapter. */
					if (usersData.size() != recordsCount)
					{
						if (usersData.size() > recordsCount)
						{
							usersData.clear();
						}
						while (usersData.size() < recordsCount)
						{
							/* Add/update "Loading..." user information. */
							Map<String, Object> item = new HashMap<String, Object>();
							item.put(ATTRIBUTE_NAME, "Загрузка...");
							item.put(ATTRIBUTE_DETAILS, "Пожалуйста, подождите");
							item.put(ATTRIBUTE_LOADING, true);
							usersData.add(item);
						}
						adapter.notifyDataSetChanged();
					}
					if (requestedPage < 0)
					{
						Log.e(TAG, "Не удалось распарсить номер страницы");
						return;
					}
					/* Parse records. */
					CSVParser recordParser = CSVParser.parse(r.get(5), CSVFormat.DEFAULT);
					List<CSVRecord> pageRecords = recordParser.getRecords();
					if (pageRecords.size() == 0)
					{
						return;
					}
					r = pageRecords.get(0);
					int recordFields = r.size(); // 24 expected
					for (int record = 0; record < recordFields / 24; record++)
					{
						HashMap<String, Object> userItem = null;
						try
						{
							int position = (requestedPage - 1) * pageSize + record;
							/* Find item to update. */
							if (position > usersData.size())
							{
								/* No more data expected. */
								break;
							}
							userItem = (HashMap<String, Object>)usersData.get
							(
								position
							);
							userItem.put
							(
								ATTRIBUTE_NAME,
								r.get(0 + (record * 24) + 1) + " " + r.get(0 + (record * 24) + 4)
							);
							userItem.put
							(
								ATTRIBUTE_DETAILS,
								"ID: " + Long.parseLong(r.get(0 + (record * 24) + 3), 16) + ", " +
								r.get(0 + (record * 24) + 2) +
								", обслуж. до " +
								String.format
								(
									"%02d", Long.parseLong(r.get(0 + (record * 24) + 6))
								) + "." +
								String.format
								(
									"%02d", Long.parseLong(r.get(0 + (record * 24) + 7))
								) + ".20" +
								String.format
								(
									"%02d", Long.parseLong(r.get(0 + (record * 24) + 8))
								)
							);
							userItem.put(ATTRIBUTE_LOADING, false);
							usersData.set(position, userItem);
						}
						catch (Exception err)
						{
							Log.e(TAG, "Error parsing: " + err.getMessage());
						}
					}
					adapter.notifyDataSetChanged();
					break;
				case Request.ID_USER: // user data
					/* Change display message. */
	        		Util.setConnectingDialogText("Обработка данных...");
					/* Parse. */
					long userIndex = Long.parseLong
					(
						r.get(0).substring(r.get(0).indexOf(" "), r.get(0).length()).trim().replaceAll(
							"^\"|\"$", ""
						)
					);
					UserData userData = new UserData(userIndex);
					userData.name = r.get(1);
					userData.dayLimit = Long.parseLong(r.get(2), 16);
					userData.addLimit = Long.parseLong(r.get(3), 16);
					final int LIMIT_TYPE_GROUP = 0;
					final int LIMIT_TYPE_DAY = 1;
					final int LIMIT_TYPE_ADD = 2;
					final int LIMIT_TYPE_OVERALL = 4;
					final int LIMIT_TYPE_NO_LIMIT = 7;
					final int LIMIT_TYPE_UNDEF = 10;
					int limitType = Integer.parseInt(r.get(4), 16);
					switch (limitType)
					{
					case LIMIT_TYPE_GROUP:
						userData.addLimitType = 1;
						break;
					case LIMIT_TYPE_DAY:
						userData.addLimitType = 2;
						break;
					case LIMIT_TYPE_ADD:
						userData.addLimitType = 3;
						break;
					case LIMIT_TYPE_OVERALL:
						userData.addLimitType = 4;
						break;
					case LIMIT_TYPE_NO_LIMIT:
						userData.addLimitType = 5;
						break;
					case LIMIT_TYPE_UNDEF:
						userData.addLimitType = 0;
						break;
					default:
						userData.addLimitType = 1;
						break;
					}
					userData.dayCounter = (float)Long.parseLong(r.get(5), 16) / 100;
					userData.summCounter = (float)Long.parseLong(r.get(6), 16) / 100;
					userData.dayCounterExt = (float)Long.parseLong(r.get(7), 16) / 100;
					userData.addCounterExt = (float)Long.parseLong(r.get(8), 16) / 100;
					userData.rights = Long.parseLong(r.get(9), 16);
					/* Date is given as day, month and two-digit year. */
					Calendar c = Calendar.getInstance();
					c.set
					(
						Integer.parseInt(r.get(12)) + 2000,
						Integer.parseInt(r.get(11)) - 1,
						Integer.parseInt(r.get(10))
					);
					userData.date = c.getTime();
					userData.userID = Long.parseLong(r.get(13), 16);
					userData.key = r.get(14);
					/* Pad key to 16 digits. */
					while (userData.key.length() < 16)
					{
						userData.key = "0" + userData.key;
					}
					/* Pad password hash to 8 digits. */
					userData.passwordHash = ("00000000" + r.get(15)).substring(r.get(15).length());
					/* 0xff means no shift. */
					int shiftType = Integer.parseInt(r.get(16), 16);
					userData.shiftType = (shiftType == 0xff) ? 0 : 1;
					if (shiftType == 0xff)
					{
						userData.shiftTime = new Date(0, 0, 0, 0, 0);
					}
					else
					{
						/* Shift time is counted in 10 minute steps. */
						int hours = shiftType / 6;
						int minutes = (shiftType % 6) * 10;
						userData.shiftTime = new Date(0, 0, 0, hours, minutes);
					}
					userData.tables = Long.parseLong(r.get(17), 16);
					/* Limit count. */
					userData.limitCount = Long.parseLong(r.get(19), 16);
					/* Parse fuels. */
					CSVParser fuelsParser = CSVParser.parse(r.get(18), CSVFormat.DEFAULT);
					List<CSVRecord> fuelRecords = fuelsParser.getRecords();
					if (fuelRecords.size() == 0)
					{
						/* Set empty list. */
						userData.fuels = new ArrayList<Fuel>();
					}
					else
					{
						/* Parse fuel IDs. */
						r = fuelRecords.get(0);
						long[] fuelIds = new long[r.size()];
						/* Set to default -1: ignored. */
						for (int i = 0; i < fuelIds.length; i++)
						{
							fuelIds[i] = -1L;
						}
						for (int i = 0; i < fuelIds.length; i++)
						{
							if (r.get(i).equals("") == true)
							{
								/* Ignored. */
								continue;
							}
							fuelIds[i] = Long.parseLong(r.get(i), 16);
						}
						/* Get a reference to requested fuel instance. */
						for (Fuel f: requestedFuels.getFuels())
						{
							for (long fuelId: fuelIds)
							{
								if (f.getId() == fuelId)
								{
									userData.fuels.add(f);
									break;
								}
							}
						}
					}
					/* Show activity. */
					Intent i = new Intent(getApplicationContext(), UserActivity.class);
					i.putExtra("Fuels", requestedFuels);
					i.putExtra("Data", userData);
					startActivity(i);
					Util.dismissConnectingDialog();
					break;
				case Request.ID_DELUSER:
					/* Send page request. */
					Util.setConnectingDialogText("Обновление списка");
		            scrollListener.onScrollStateChanged(listViewUsers, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		            break;
				case Request.ID_FUEL_PAGE: // fuel page
					/* Clear old fuels data. */
					requestedFuels = new FuelsData();
					/* Parse fuel records. */
					recordParser = CSVParser.parse(r.get(5), CSVFormat.DEFAULT);
					pageRecords = recordParser.getRecords();
					if (pageRecords.size() == 0)
					{
						Toast.makeText
						(
							getApplicationContext(), "База ГСМ пуста", Toast.LENGTH_SHORT
						).show();
						Util.dismissConnectingDialog();
						return;
					}
					r = pageRecords.get(0);
					recordFields = r.size(); // 6 expected
					for (int record = 0; record < recordFields / 6; record++)
					{
						requestedFuels.addFuel
						(
							Long.parseLong(r.get(1 + record * 6), 16),
							r.get(2 + record * 6)
						);
					}
					
					/* Parse response and display result. */
					if (isNewUser == true)
					{
						isNewUser = false;
						/* No data yet. */
						UserData data = new UserData(-1L);
						/* Show activity. */
						Intent intent = new Intent
						(
							getApplicationContext(), UserActivity.class
						);
						intent.putExtra("Fuels", requestedFuels);
						intent.putExtra("Limits", 0);
						intent.putExtra("Data", data);
						Util.dismissConnectingDialog();
						startActivity(intent);
					}
					else
					{
						Util.setConnectingDialogText("Загрузка\nданных пользователя...");
					}
					break;
				default:
					/* Unknown type. */
					Log.e(TAG, "Неизвестный тип пакета: " + r.get(0) + "[" + request.getId() + "]");
					Util.dismissConnectingDialog();
					break;
				}
			}
			catch (Exception err)
			{
				Log.e(TAG, "ShowResult exception: " + err.getMessage(), err);
				/* Dismiss connecting dialog. */
				Util.dismissConnectingDialog();
			}
		}
		else
		{
			if (request.getResult() == Request.Result.timeout)
			{
				Toast.makeText
				(
					getApplicationContext(),
					"Таймаут запроса",
					Toast.LENGTH_SHORT
				).show();
			}
			else
			{
				Toast.makeText
				(
					getApplicationContext(),
					"Ошибка запроса",
					Toast.LENGTH_SHORT
				).show();
			}
			/* Dismiss connecting dialog. */
			Util.dismissConnectingDialog();
		}
	}
}
