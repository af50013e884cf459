/*
 * Shows a paged list of tanks read from a device through DataProvider, and opens the state, edit,
 * add and delete flows from it. The fetch helpers send requests, and showResult parses each reply
 * as CSV after a 7-byte prefix, dispatching on the request id. tankList is shared by the adapter
 * and showResult: it is padded with placeholder rows up to the record count the device reports,
 * then filled page by page at pageSize rows per page. A retained fragment carries tankList across
 * re-creation, while a timer and the scroll listener re-request the visible pages. Editing needs
 * two replies in order: the fuel list first, then the tank settings; isNew decides whether the
 * fuel reply opens a blank tank instead.
 */
package ru.fensalin.caliber;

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
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * showResult is the single entry point for replies to every request this activity issues, whatever
 * their id.
 */
public class TankListActivity extends FragmentActivity implements OnShowResult {

    private final String TAG = "TankListActivity";
    /**
     * These keys name the entries of each row map and are also the adapter's from array, so a row
     * map must hold all four.
     */
    private final String ATTRIBUTE_NUMBER = "Number";
    private final String ATTRIBUTE_FUEL = "Fuel";
    private final String ATTRIBUTE_CAPACITY = "Capacity";
    private final String ATTRIBUTE_CAPACITY_CURRENT = "Capacity Current";

    private DataProvider dataProvider;
    /**
     * Set by the add menu item or button, and cleared by the fuel reply, which then opens a blank
     * tank instead of loading an existing one.
     */
    private boolean isNew = false;
    /**
     * List position whose settings the fuel reply loads next when isNew is false.
     */
    private int requestedIndex;
    /**
     * Rebuilt on every fuel reply and sent to TankActivity together with the tank data.
     */
    private FuelsData requestedFuels;
    private SimpleAdapter adapter;
    /**
     * Backing list of the adapter; after onCreate it is only mutated in place, so the adapter
     * keeps seeing the same object.
     */
    private ArrayList<Map<String, Object>> tankList;
    private ListView list;
    /**
     * Rows per device page; page p covers list indexes (p-1)*pageSize through p*pageSize-1, e.g.
     * page 3 covers 20..29.
     */
    private int pageSize = 10;
    private Timer updateTimer;
    /**
     * Tank number of the row whose state was requested; the state reply copies it into entry[0]
     * and then resets it to -1.
     */
    private long pendingNumber;
    private RetainedFragment retainedFragment;
    private BluetoothBroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.tank_list);

        // The instance check keeps the handler from being installed again on each re-creation of
        // the activity.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        }

        tankList = new ArrayList<>();

        // A fragment found under the "Data" tag means the activity is being re-created, so the
        // saved rows are reused and the connecting dialog is not shown again.
        retainedFragment = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("Data");

        if (retainedFragment == null) {
            Util.showConnectingDialog(this);

            retainedFragment = new RetainedFragment();
            getSupportFragmentManager().beginTransaction().add(retainedFragment, "Data").commit();

        } else
            tankList = (ArrayList<Map<String, Object>>) retainedFragment.getData("TankList");

        // from and to pair up by position, and TankItemBinder formats each of these four views.
        String[] from = { ATTRIBUTE_NUMBER,
                          ATTRIBUTE_FUEL,
                          ATTRIBUTE_CAPACITY_CURRENT,
                          ATTRIBUTE_CAPACITY};
        int[] to = { R.id.textview_tankitem_number,
                    R.id.textview_tankitem_fuel,
                    R.id.textview_tankitem_capacity_current,
                    R.id.textview_tankitem_capacity};
        adapter = new SimpleAdapter(getApplicationContext(), tankList, R.layout.tank_list_item, from, to);
        adapter.setViewBinder(new TankItemBinder());

        list = (ListView) findViewById(R.id.listview_tanklistactivity_list);
        list.setAdapter(adapter);
        list.setOnScrollListener(scrollListener);
        list.setOnItemClickListener(onItemClickListener);

        registerForContextMenu(list);

        // The custom title requested before setContentView is filled here with the device name
        // from the application object.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        ((TextView) findViewById(R.id.titlebar)).setText(((CaliberApplication) getApplication()).getDeviceName());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The same receiver gets a second filter for the "Thread ended" action; both registrations
        // are undone by the single unregisterReceiver in onStop.
        registerReceiver(mReceiver = new BluetoothBroadcastReceiver(this), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(mReceiver, new IntentFilter("Thread ended"));

        // A fresh provider on every start, released in onStop.
        dataProvider = new DataProvider(this);

        // Daemon timer that, after a 2000 ms delay and then every 2000 ms, re-runs the idle scroll
        // handler so the visible pages are refreshed; it runs on the timer thread, not the UI
        // thread.
        updateTimer = new Timer("UpdateTimer", true);
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                scrollListener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
        }, 2000, 2000);

        // Pages 1 and 2 cover list indexes 0..19 before any scroll position is known.
        fetchTankPage(1);
        fetchTankPage(2);
    }

    @Override
    protected void onStop() {
        // Undoes what onStart set up, so a stopped activity neither receives broadcasts nor polls
        // the device.
        unregisterReceiver(mReceiver);
        dataProvider.unregister();
        Util.dismissConnectingDialog();
        updateTimer.cancel();
        updateTimer.purge();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The rows are saved into the retained fragment so the next onCreate can show them at
        // once.
        retainedFragment.setData("TankList", tankList);
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position indexes tankList directly because the adapter is backed by that list.
        menu.setHeaderTitle("Резервуар №" + tankList.get(info.position).get(ATTRIBUTE_NUMBER));
        // Item ids 0, 1 and 3 are the cases handled in onContextItemSelected.
        menu.add(Menu.NONE, 0, 0, "Состояние");
        menu.add(Menu.NONE, 1, 1, "Изменить");
        menu.add(Menu.NONE, 3, 3, "Удалить");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case 0:
                Util.showConnectingDialog(this);

                // Placeholder rows carry -1 here until their page has been loaded.
                pendingNumber = (long) tankList.get(info.position).get(ATTRIBUTE_NUMBER);
                fetchTankState(info.position);
                return true;
            case 1:
                Util.showConnectingDialog(this);

                // With isNew false, the fuel reply goes on to load the settings of requestedIndex.
                fetchFuels();
                requestedIndex = info.position;
                return true;
            case 3:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog d;
                // Deletion is requested only from the positive button; the delete reply then
                // triggers a list refresh.
                builder.setTitle("Резервуар №" + tankList.get(info.position).get(ATTRIBUTE_NUMBER))
                        .setMessage("Удалить?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Util.showConnectingDialog(TankListActivity.this);
                                Util.setConnectingDialogText("Удаление резервуара");
                                deleteTank(info.position);
                            }
                        })
                        .setNegativeButton("Нет", null);
                d = builder.create();
                d.show();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onOptionsItemSelected does not check the id, so any options item starts the add flow.
        menu.add(Menu.NONE, 0, 0, "Добавить");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        isNew = true;
        fetchFuels();
        return true;
    }

    @Override
    public void showResult(Request request) {
        if (request.getResult() == Request.Result.ok) {
            byte[] data = request.getReceiveBuffer();

            try {
                int pageNumber = -1;
                long count = -1;
                // The first 7 bytes of the reply are skipped and the rest is decoded as Cp1251; a
                // reply shorter than 7 bytes throws and is handled by the outer catch. Only the
                // first CSV record is used.
                String line = new String(data, 7, data.length - 7, "Cp1251");
                CSVParser parser = CSVParser.parse(line, CSVFormat.DEFAULT);
                CSVRecord record = parser.getRecords().get(0);

                switch (request.getId()) {
                    // page of the tank list
                    case Request.ID_TANK_PAGE:
                        Util.dismissConnectingDialog();

                        try {
                            // The page number is the text after the last space of field 0, e.g.
                            // "... 3" gives 3; the count is field 3 in hex, e.g. "1A" gives 26. If
                            // parsing fails, both stay -1.
                            pageNumber = Integer.valueOf(record.get(0).substring(record.get(0).lastIndexOf(" ") + 1));
                            count = Long.valueOf(record.get(3), 16);
                        } catch (Exception ex) {
                            Log.e(TAG, "PageNumber ERR: " + ex.getMessage());
                        }

                        if (count < 0) {
                            Log.e(TAG, "Не удалось распарсить количество записей");
                            break;
                        }

                        // A longer list is cleared entirely and rebuilt as placeholders, e.g. 30
                        // rows with count 26 gives 26 "Загрузка..." rows until their pages arrive;
                        // a shorter list is only extended.
                        if (tankList.size() != count) {
                            if (tankList.size() > count)
                                tankList.clear();

                            while (tankList.size() < count) {
                                Map<String, Object> m = new HashMap<>();
                                // The number must be a Long because TankItemBinder casts it to
                                // long; -1 makes the binder show "№" alone.
                                m.put(ATTRIBUTE_NUMBER, -1L);
                                m.put(ATTRIBUTE_FUEL, "Загрузка...");
                                m.put(ATTRIBUTE_CAPACITY_CURRENT, 0);
                                m.put(ATTRIBUTE_CAPACITY, 0);

                                tankList.add(m);
                            }

                            adapter.notifyDataSetChanged();
                        }

                        if (pageNumber < 0) {
                            Log.e(TAG, "Не удалось распарсить номер страницы");
                            break;
                        }

                        // Field 5 holds a nested CSV with the tank entries of this page.
                        parser = CSVParser.parse(record.get(5), CSVFormat.DEFAULT);
                        List<CSVRecord> records = parser.getRecords();

                        if (records.size() != 0) {
                            record = records.get(0);

                            int size = record.size();

                            // each tank takes 19 fields
                            for (int i = 0; i < size / 19; i++) {
                                try {

                                    // Each tank takes 19 fields, and offsets +1 number, +2 fuel
                                    // name, +3 capacity and +4 current volume are read (numbers in
                                    // hex). For example, page 3 with i = 4 gives index (3-1)*10+4
                                    // = 24.
                                    int index = ((pageNumber - 1) * pageSize) + i;
                                    if (index > tankList.size())
                                        break;

                                    // The existing row map is updated in place, and the adapter is
                                    // notified once after the loop.
                                    HashMap<String, Object> m = (HashMap<String, Object>) tankList.get(index);

                                    m.put(ATTRIBUTE_NUMBER, Long.parseLong(record.get(i * 19 + 1), 16));
                                    m.put(ATTRIBUTE_FUEL, record.get(i * 19 + 2));
                                    m.put(ATTRIBUTE_CAPACITY, Long.parseLong(record.get(i * 19 + 3), 16));
                                    m.put(ATTRIBUTE_CAPACITY_CURRENT, Long.parseLong(record.get(i * 19 + 4), 16));

                                    tankList.set(index, m);

                                } catch (Exception ex) {
                                    // A bad entry is logged and the remaining entries of the page
                                    // are still applied.
                                    Log.e(TAG, "Error parsing: " + ex.getMessage());
                                }

                            }

                            adapter.notifyDataSetChanged();
                        }
                        break;

                    // settings of a single tank
                    case Request.ID_TANK:
                        Util.setConnectingDialogText("Обработка данных");

                        TankData tank = new TankData();
                        // The index is the decimal text after the first space of field 0, trimmed
                        // and stripped of a leading and trailing quote, e.g. ' "12"' gives 12; the
                        // other fields are hex.
                        tank.index = Long.parseLong(record.get(0).substring(record.get(0).indexOf(" "), record.get(0).length()).trim().replaceAll("^\"|\"$", ""));
                        tank.number = Long.parseLong(record.get(1), 16);
                        tank.fuel = Long.parseLong(record.get(2), 16);
                        tank.volumeMax = Long.parseLong(record.get(3), 16);
                        tank.volumeMin = Long.parseLong(record.get(4), 16);
                        tank.siuType = Integer.parseInt(record.get(5), 16);
                        tank.siuEnabled = Integer.parseInt(record.get(6), 16);
                        tank.levelMax = Long.parseLong(record.get(7), 16);
                        tank.levelMin = Long.parseLong(record.get(8), 16);
                        tank.siuAddress = Long.parseLong(record.get(9), 16);
                        tank.volumeType = Integer.parseInt(record.get(10), 16);
                        tank.calibrationTable = Long.parseLong(record.get(11), 16);

                        Util.dismissConnectingDialog();

                        Intent intent = new Intent(getApplicationContext(), TankActivity.class);
                        intent.putExtra("Data", tank);
                        // requestedFuels comes from the fuel reply that started this edit flow.
                        intent.putExtra("Fuels", requestedFuels);
                        startActivity(intent);

                        break;

                    // page of the fuel list
                    case Request.ID_FUEL_PAGE:
                        // Each fuel takes 6 fields of the nested CSV in field 5: +1 is the id in
                        // hex and +2 is the name. An empty nested CSV shows a toast, and no tank
                        // screen opens.
                        requestedFuels = new FuelsData();

                        parser = CSVParser.parse(record.get(5), CSVFormat.DEFAULT);
                        List<CSVRecord> fuelsPage = parser.getRecords();

                        if (fuelsPage.size() == 0) {
                            Toast.makeText(getApplicationContext(), "База ГСМ пуста", Toast.LENGTH_SHORT).show();
                            Util.dismissConnectingDialog();
                            break;
                        }

                        CSVRecord fuelsRecord = fuelsPage.get(0);
                        int fieldCount = fuelsRecord.size();

                        // each fuel takes 6 fields
                        for (int i = 0; i < fieldCount / 6; i++) {
                            requestedFuels.addFuel(Long.parseLong(fuelsRecord.get(i * 6 + 1), 16), fuelsRecord.get(i * 6 + 2));
                        }

                        if (isNew) {
                            isNew = false;
                            TankData newTank = new TankData();

                            // Index -1 marks a tank that does not exist on the device yet; its
                            // fuel defaults to the first fuel in the list.
                            newTank.index = -1;
                            newTank.number = 0;
                            newTank.fuel = requestedFuels.getFuelByIndex(0).getId();
                            newTank.volumeMax = 0;
                            newTank.volumeMin = 0;
                            newTank.siuType = 0;
                            newTank.siuEnabled = 0;
                            newTank.levelMax = 0;
                            newTank.levelMin = 0;
                            newTank.siuAddress = 0;
                            newTank.volumeType = 0;
                            newTank.calibrationTable = 0;

                            Util.dismissConnectingDialog();

                            Intent newTankIntent = new Intent(getApplicationContext(), TankActivity.class);
                            newTankIntent.putExtra("Data", newTank);
                            newTankIntent.putExtra("Fuels", requestedFuels);

                            startActivity(newTankIntent);
                        } else {
                            // The settings reply arrives as ID_TANK, which opens TankActivity with
                            // these fuels.
                            Util.setConnectingDialogText("Загрузка\nнастроек резервуара...");
                            fetchTank(requestedIndex);
                        }
                        break;

                    // current state of a tank
                    case Request.ID_TANK_STATE:
                        // A state reply that arrives after the connecting dialog has been
                        // dismissed opens nothing.
                        if (Util.isShowingDialog()) {
                            Util.dismissConnectingDialog();

                            // entry layout: [0] the pending tank number, [1]..[3] and [5] hex
                            // fields, [4] a decimal field, and [6] the index decoded the same way
                            // as in ID_TANK.
                            long[] entry = new long[7];
                            entry[0] = pendingNumber;
                            entry[1] = Long.parseLong(record.get(1), 16);
                            entry[2] = Long.parseLong(record.get(2), 16);
                            entry[3] = Long.parseLong(record.get(3), 16);
                            entry[4] = Long.parseLong(record.get(4));
                            entry[5] = Long.parseLong(record.get(5), 16);
                            entry[6] = Long.parseLong(record.get(0).substring(record.get(0).indexOf(" "), record.get(0).length()).trim().replaceAll("^\"|\"$", ""));

                            pendingNumber = -1;

                            Intent tankStateIntent = new Intent(getApplicationContext(), TankStateActivity.class);
                            tankStateIntent.putExtra("Data", entry);
                            startActivity(tankStateIntent);
                        }
                        break;

                    // tank deleted
                    case Request.ID_DELTANK:
                        Util.setConnectingDialogText("Обновление списка");
                        // The refresh requests the visible pages, and the dialog is dismissed when
                        // a page reply arrives.
                        scrollListener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                        break;

                    default:
                        Util.dismissConnectingDialog();
                        Log.e(TAG, "Неверный тип запроса: " + record.get(0) + "[" + request.getId() + "]");
                }
            } catch (Exception e) {
                // Any parse failure in any case lands here, and tankList keeps whatever was
                // already applied.
                Util.dismissConnectingDialog();
                Log.e(TAG, "ShowResult exception: " + e.getMessage());
            }
        } else if (request.getResult() == Request.Result.timeout) {
            Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
        } else {
            Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
        }
    }

    /**
     * Each fetch helper has the same guard: with no provider yet, it shows a toast and sends
     * nothing.
     */
    private void fetchTankPage(int page) {
        if (dataProvider == null) {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
        }
        dataProvider.fetchTankPage(page);
    }

    private void fetchTankState(int index) {
        if (dataProvider == null) {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
        }
        dataProvider.fetchTankState(index);
    }

    private void fetchTank(int index) {
        if (dataProvider == null) {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
        }
        dataProvider.fetchTank(index);
    }

    private void deleteTank(int index) {
        if (dataProvider == null) {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
        }
        dataProvider.deleteTank(index);
    }

    private void fetchFuels() {
        if (dataProvider == null) {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
        }
        dataProvider.fetchFuelPage(1);
    }

    /**
     * The add button starts the same fuel-first flow as the options menu, and the back button
     * finishes with RESULT_CANCELED.
     */
    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.button_add:
                isNew = true;
                fetchFuels();
                break;
            case R.id.button_back:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * onScroll records the last visible range, and on idle every page touching that range is
     * requested. Example: first 15 and count 8 give visibleEnd 23, so page 2 is fetched, 23 < 20
     * fails, then page 3 is fetched and 23 < 30 stops the loop. Before any onScroll, only page 1
     * is requested.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        private int currentFirst;
        private int currentCount;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int state) {
            if (state == SCROLL_STATE_IDLE) {
                // request every page covering the visible rows, at least the first one
                int visibleEnd = currentFirst + currentCount;
                int page = currentFirst / pageSize + 1;
                while (true) {
                    fetchTankPage(page);
                    if (visibleEnd < page * pageSize)
                        break;
                    page++;
                }
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int first, int count, int total) {
            currentFirst = first;
            currentCount = count;
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            Util.showConnectingDialog(TankListActivity.this);

            // This is the same path as the "Состояние" context item.
            pendingNumber = (long) tankList.get(index).get(ATTRIBUTE_NUMBER);
            fetchTankState(index);
        }
    };

    /**
     * Formats the row views: a negative number shows as "№" alone, and capacities get a " л"
     * suffix. Returning false for any other view leaves it to SimpleAdapter's default binding.
     */
    class TankItemBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            switch (view.getId()) {
                case R.id.textview_tankitem_number:
                    long number = (long) data;
                    ((TextView) view).setText("№" + (number < 0 ? "" : number));
                    return true;
                case R.id.textview_tankitem_fuel:
                    ((TextView) view).setText((String) data);
                    return true;
                case R.id.textview_tankitem_capacity:
                    ((TextView) view).setText(data + " л");
                    return true;
                case R.id.textview_tankitem_capacity_current:
                    ((TextView) view).setText(data + " л");
                    return true;
            }
            return false;
        }
    }
}
