/*
 * Shows one user's fuel limits, lets the user add, edit or delete them on a device, and returns
 * the limit count to the caller. Limits live in LimitData and are copied into row maps that a
 * SimpleAdapter shows through LimitItemBinder. Edits come back from LimitEditActivity and go out
 * through DataProvider, and a delete is confirmed in a dialog first. Replies arrive in showResult
 * as CSV text. A delete reply clears LimitData and starts fetching limits one index at a time, and
 * each single-limit reply stores its limit and then fetches the next one or rebuilds the list.
 * queryingLimitCount and reloading carry that chain between replies, while LimitData and FuelsData
 * outlive re-creation in a retained fragment tagged "Data".
 */
package ru.fensalin.caliber;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class LimitListActivity extends FragmentActivity implements OnShowResult {
    private final String TAG = "LimitListActivity";

    /**
     * Created in onStart, so it is null before the first start; the fetch, delete and save
     * wrappers check for that and show a toast instead.
     */
    private DataProvider dataProvider;
    private RetainedFragment retainedFragment;

    private ListView list;
    private SimpleAdapter adapter;
    /**
     * The adapter is built on this same list object, so every rebuild clears and refills it in
     * place and then calls notifyDataSetChanged, rather than assigning a new list.
     */
    private ArrayList<Map<String, Object>> limitList;
	private final String ATTRIBUTE_FUEL = "Fuel";
	private final String ATTRIBUTE_AMOUNT = "Amount";
	private final String ATTRIBUTE_ACTION = "Action";

	private FuelsData fuelsData;
    private LimitData limitData;

    private long userIndex;

	/**
	 * Number of limits expected back after a delete; it is only meaningful while reloading is
	 * true.
	 */
	private int queryingLimitCount;
	private boolean reloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.limit_list);
        // The instanceof check keeps an already installed CustomExceptionHandler from being
        // replaced again on each re-creation.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        }

		// Stays -1, and shows as "ID -1" in the title, when the intent carries no extras.
		long selectedID = -1;

        list = (ListView) findViewById(R.id.listview_limitlistactivity_limitlist);

        FragmentManager fm = getSupportFragmentManager();
		retainedFragment = (RetainedFragment) fm.findFragmentByTag("Data");
        // On first creation the data comes from the launching intent and a new retained fragment
        // is added. On re-creation the fragment already exists and holds the objects stored in
        // onDestroy.
        if (retainedFragment == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                limitData = extras.getParcelable("Data");
				fuelsData = extras.getParcelable("Fuels");
				selectedID = extras.getLong("ID");
                userIndex = extras.getLong("UserIndex");
            }

            retainedFragment = new RetainedFragment();
            fm.beginTransaction().add(retainedFragment, "Data").commit();
        } else {
            limitData = (LimitData) retainedFragment.getData("LimitData");
            fuelsData = (FuelsData) retainedFragment.getData("FuelsData");
            // The intent is kept over re-creation, so the user's ID and index come from it again.
            selectedID = getIntent().getLongExtra("ID", -1);
            userIndex = getIntent().getLongExtra("UserIndex", 0);
        }

		limitList = new ArrayList<Map<String, Object>>();
		// Indexes for which getLimitByIndex returns null get no row.
		for (int i = 0; i < limitData.getLimits().size(); i++) {
			Limit l = limitData.getLimitByIndex(i);
			if (l != null) {
				Map<String, Object> row;
				row = new HashMap<String, Object>();
				row.put(ATTRIBUTE_FUEL, fuelsData.getFuel(l.fuelId));
				row.put(ATTRIBUTE_AMOUNT, l.amount);
				row.put(ATTRIBUTE_ACTION, l.action);
				limitList.add(row);
			}
		}

		String from[] = { ATTRIBUTE_FUEL, ATTRIBUTE_AMOUNT, ATTRIBUTE_ACTION };
		int to[] = { R.id.textview_limititem_fuel, R.id.textview_limititem_amount, R.id.textview_limititem_action };
		adapter = new SimpleAdapter(getApplicationContext(), limitList, R.layout.limit_list_item, from, to);
		// The binder formats each row's fuel, amount and action itself; see LimitItemBinder.
		adapter.setViewBinder(new LimitItemBinder());

		list.setAdapter(adapter);
		list.setOnItemClickListener(listener);
		registerForContextMenu(list);

		TextView title = (TextView) findViewById(R.id.textview_limitlistactivity_title);
		title.setText("Пользователь ID " + selectedID); 

		// The custom title feature was requested before setContentView, as the framework requires,
		// and the title layout is only filled in here.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView titleBar = (TextView) findViewById(R.id.titlebar);
		titleBar.setText(((CaliberApplication) getApplication()).getDeviceName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        dataProvider = new DataProvider(this);
    }

    @Override
    protected void onStop() {
        // Each onStart makes a new DataProvider, so the previous one is unregistered here, and any
        // open connecting dialog is closed.
        dataProvider.unregister();
		Util.dismissConnectingDialog();
        super.onStop();
    }

	// Сохранение объектов фрагменте
    @Override
    protected void onDestroy() {
        // Runs on every destroy, so a re-created instance finds the current objects in the
        // fragment, including a LimitData replaced during a reload.
        retainedFragment.setData("LimitData", limitData);
		retainedFragment.setData("FuelsData", fuelsData);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        // The result carries only the number of limits, not the limits themselves; the back and
        // save buttons return the same value.
        resultIntent.putExtra("Data", limitData.limits.size());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

	// Выбор элемента списка
	private OnItemClickListener listener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The clicked row position is used as the limit index. The editor gets that limit plus
            // fuels and user index, and its result comes back in onActivityResult.
            Limit limit = limitData.getLimitByIndex(position);
            Intent limitEdit = new Intent(getApplicationContext(), LimitEditActivity.class);
            limitEdit.putExtra("Data", limit);
            limitEdit.putExtra("Fuels", fuelsData);
            limitEdit.putExtra("UserIndex", limit.userIndex);
            startActivityForResult(limitEdit, 0);
		}
	};

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// info.position is the position of the long-pressed row in the list.
		Limit limit = limitData.limits.get(info.position);

		menu.setHeaderTitle(fuelsData.getFuelName(limit.fuelId) + " " + limit.amount + " л.");

        menu.add(Menu.NONE, 0, 0, "Удалить лимит");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		Limit limit = limitData.limits.get(info.position);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The header shows the fuel name and amount in litres, the same text as the context menu
        // header.
        builder.setTitle(fuelsData.getFuelName(limit.fuelId) + " " + limit.amount + " л."); 
        builder.setMessage("Удалить?"); // сообщение
        builder.setPositiveButton("Да", new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog, int which) {
				// Set before the delete request, because the Request.ID_DELLIMIT reply reads it. It
				// holds the count left after removing one limit.
				queryingLimitCount = limitData.limits.size() - 1;
				reloading = true;
				Util.showConnectingDialog(LimitListActivity.this);
				Util.setConnectingDialogText("Удаление лимита");
                // The row position is passed as the limit index to delete; the device's reply is
                // handled in the Request.ID_DELLIMIT case of showResult.
                deleteLimit(userIndex, info.position);
            }
        });
        builder.setNegativeButton("Нет", null);
        AlertDialog alert = builder.create();
        alert.show();
        return true;
    }

    public void onButtonClick(final View v) {
        switch (v.getId()) {
            case R.id.button_back:
				Intent backIntent = new Intent();
				backIntent.putExtra("Data", limitData.limits.size());
				setResult(RESULT_OK, backIntent);
                finish();
                break;
			case R.id.button_limitlistactivity_add:
				// A user may hold at most 4 limits. The add path passes no "Data" limit, only
				// fuels and the user index, so it uses the same editor and result handling as an
				// edit.
				if (limitData.limits.size() < 4) {
					Intent limitEdit = new Intent(getApplicationContext(), LimitEditActivity.class);
					limitEdit.putExtra("Fuels", fuelsData);
					limitEdit.putExtra("UserIndex", userIndex);
					startActivityForResult(limitEdit, 0);
				} else {
					Toast.makeText(getApplicationContext(), "Достигнуто максимальное количество лимитов у пользователя", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.button_limitlistactivity_save:
				Intent saveIntent = new Intent();
				saveIntent.putExtra("Data", limitData.limits.size());
				setResult(RESULT_OK, saveIntent);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every RESULT_OK, whether from an add or an edit, is sent to the device. The reply
        // reaches showResult as a single-limit reply with reloading false, which rebuilds the
        // list.
        if (resultCode == RESULT_OK) {
			Limit limit = (Limit) intent.getParcelableExtra("Data");

			Util.showConnectingDialog(this);
			Util.setConnectingDialogText("Сохранение");

            saveLimit(limit.userIndex, limit.limitIndex, limit.fuelId, limit.amount, limit.action);
        }
    }

    /**
     * Requests one limit by index; its reply is the Request.ID_IND_LIMIT case of showResult.
     */
    private void fetchLimit(long userIndex, long limitIndex) {
        if (dataProvider != null) {
            dataProvider.fetchLimit(userIndex, limitIndex);
        } else {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
        }
    }
    
	private void deleteLimit(long userIndex, long limitIndex) {
        if (dataProvider != null) {
            dataProvider.deleteLimit(userIndex, limitIndex);
        } else {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveLimit(long userIndex, long limitIndex, long fuelId, long amount, int action) {
        if (dataProvider != null) {
            dataProvider.saveLimit(userIndex, limitIndex, fuelId, amount, action);
        } else {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Returns true for the three row views after setting their text itself, and false for any
	 * other view so SimpleAdapter binds it by default. For example, amount 50 shows as "50 л.",
	 * and action 1 shows Limit.actionTypes[1].
	 */
	class LimitItemBinder implements ViewBinder {
		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			switch(view.getId()) {
				case R.id.textview_limititem_fuel:
					Fuel fuel = (Fuel) data;
					((TextView) view).setText(fuel.getName());
					return true;
				case R.id.textview_limititem_amount:
					((TextView) view).setText(data + " л.");
					return true;
				case R.id.textview_limititem_action:
					// The row stores l.action as a boxed Integer, which this cast unboxes.
					int action = (int) data;
					((TextView) view).setText(Limit.actionTypes[action]);
					return true;
				default:
					return false;
			}
		}
	}

    @Override
    public void showResult(final Request request) {
        if (request.getResult() == Request.Result.ok) {
            byte[] buffer = request.getReceiveBuffer();
            try {
                // The first 7 bytes of the reply are skipped and the rest is decoded as Cp1251. A
                // buffer shorter than 7 bytes throws, which the catch below handles.
                String text = new String(buffer, 7, buffer.length - 7, "Cp1251");
                CSVParser csvParser = CSVParser.parse(text, CSVFormat.DEFAULT);
                List<CSVRecord> records = csvParser.getRecords();

                switch (request.getId()) {
					case Request.ID_IND_LIMIT:
                        csvParser = CSVParser.parse(text, CSVFormat.DEFAULT);
                        records = csvParser.getRecords();

                        // The user index is taken from the first field, from its first space
                        // onward, then trimmed and stripped of surrounding quotes, so "prefix 12"
                        // yields 12. A field without a space makes substring throw.
                        long usIndex = Long.parseLong(records.get(0).get(0).substring(records.get(0).get(0).indexOf(" "), records.get(0).get(0).length()).trim().replaceAll("^\"|\"$", ""));
                        // The limit index is decimal, while fuel, amount, action and both counters
                        // are hexadecimal; an amount of "1F4" is 500.
                        long liIndex = Long.parseLong(records.get(0).get(1));
                        long lFuelId = Long.parseLong(records.get(0).get(2), 16);
                        long lAmount = Long.parseLong(records.get(0).get(3), 16);
                        int lAction = Integer.parseInt(records.get(0).get(4), 16);
                        long lCounterIn = Long.parseLong(records.get(0).get(5), 16);
                        long lCounterOut = Long.parseLong(records.get(0).get(6), 16);

                        Limit limit;
                        // An existing limit has only fuel, amount and action updated, and its
                        // counters are kept. An unknown index becomes a new limit that includes
                        // the counters.
                        if ((limit = limitData.getLimitByIndex(liIndex)) != null) {
                            limit.fuelId = lFuelId;
                            limit.amount = lAmount;
                            limit.action = lAction;
                            if (!limitData.setLimitByIndex(limit)) {
                                Log.e(TAG, "Не сохранен");
                            }
                        } else {
                            limit = new Limit(usIndex, liIndex, lFuelId, lAmount, lAction, lCounterIn, lCounterOut);
                            limitData.addLimit(limit);
                        }
						// Drives the reload after a delete, one limit per reply. With
						// queryingLimitCount 2, the reply for index 0 fetches index 1 and shows
						// "[2/2]", and the reply for index 1 ends the chain. A single reply with
						// reloading false, such as after a save, goes straight to the rebuild.
						if (reloading && (liIndex + 1) < queryingLimitCount) {
							Util.setConnectingDialogText("Обновление списка ["+ (liIndex + 2) + "/" + queryingLimitCount + "]");
							fetchLimit(userIndex, liIndex + 1);
						} else {
							reloading = false;
							queryingLimitCount = 0;
							Util.dismissConnectingDialog();
							limitList.clear();

							for (int i = 0; i < limitData.getLimits().size(); i++) {
								Limit l = limitData.getLimitByIndex(i);
								if (l != null) {
									Map<String, Object> row;
									row = new HashMap<String, Object>();
									row.put(ATTRIBUTE_FUEL, fuelsData.getFuel(l.fuelId));
									row.put(ATTRIBUTE_AMOUNT, l.amount);
									row.put(ATTRIBUTE_ACTION, l.action);
									limitList.add(row);
								}
							} 
							adapter.notifyDataSetChanged();
						}
                        break;
					case Request.ID_DELLIMIT:
						// A delete reply discards every local limit by replacing LimitData, so the
						// list is rebuilt from the device starting at index 0.
						Util.setConnectingDialogText("Обновление списка [0/" + queryingLimitCount + "]");
						limitList.clear();
						limitData = new LimitData();
						// With nothing left to fetch, the dialog is closed here, because no Request.ID_IND_LIMIT
						// reply will follow.
						if (queryingLimitCount == 0) {
							reloading = false;
							Util.dismissConnectingDialog();
							adapter.notifyDataSetChanged();
						} else {
							fetchLimit(userIndex, 0);
						}
						break;
                    default:
                        // An unexpected request ID is logged with the first CSV field and closes
                        // the dialog.
                        Log.e(TAG, "Неизвестный тип пакета: " + records.get(0).get(0) + "[" + request.getId() + "]");
						Util.dismissConnectingDialog();
						break;
                }
            } catch (Exception ex) {
				// Any parse or index error closes the dialog and reports the message in a toast
				// and in the log.
				Util.dismissConnectingDialog();
				Toast.makeText(getApplicationContext(), "ShowResult Exception: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
				Log.e(TAG, ex.getMessage(), ex);
            }
        } else if (request.getResult() == Request.Result.timeout) {
            // A timeout or failed request closes the dialog and clears reloading, so a later
            // single-limit reply rebuilds the list instead of fetching the next index.
            Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
            reloading = false;
        } else {
            Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
			reloading = false;
        }
    }
}
