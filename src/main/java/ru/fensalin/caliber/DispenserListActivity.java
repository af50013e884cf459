/*
 * Shows the dispensers of the connected device as a list, and lets the user open, add or delete a
 * dispenser, view its counters, or view the RFID tags. Each action sends a request through
 * DataProvider, which is created in onStart and released in onStop, and each reply comes back into
 * showResult, which picks a branch by request id. Page replies fill dispenserList, which
 * SimpleAdapter reads through DispenserItemBinder; other replies open DispenserActivity or a
 * dialog. dispenserList is stored in a RetainedFragment tagged "Data" in onDestroy and read back
 * in onCreate, so a recreated activity starts with the rows it already had.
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
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Implements OnShowResult so that DataProvider, which is built with this activity, can hand
 * finished requests back to showResult.
 */
public class DispenserListActivity extends FragmentActivity implements OnShowResult
{
    /**
     * Turns the values of a row map into content for the list item views. It returns true for the
     * four bound view ids and false for any other view, which leaves that view to SimpleAdapter's
     * own binding.
     */
    class DispenserItemBinder implements SimpleAdapter.ViewBinder
    {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation)
        {
            switch (view.getId())
            {
            case R.id.textview_dispenseritem_number:
                // The cast unboxes a Long, so every row map must hold the number as a Long; an
                // Integer here would throw ClassCastException. The value -1 marks a placeholder
                // row and prints the label with no number.
                long number = (long)data;
                ((TextView)view).setText("ТРК №" + (number != -1 ? number : ""));
                return true;
            case R.id.textview_dispenseritem_type:
                // Known abbreviations in the type text are replaced with full names, and a text
                // that matches none of them is shown as received. For example, a type containing
                // "Сч.прих." is shown as "Счетчик прихода".
                String type = (String)data;
                if (type.contains("Эл_мех."))
                    type = "Электро-\nмеханическая";
                else if (type.contains("ПК Элек_с"))
                    type = "ПК Электроникс";
                else if (type.contains("Сч.прих."))
                    type = "Счетчик прихода";
                ((TextView)view).setText(type);
                return true;
            case R.id.textview_dispenseritem_tank:
                // Same rule as the number: -1 from a placeholder row prints only "Рез. №".
                long tank = (long)data;
                ((TextView)view).setText("Рез. №" + (tank != -1 ? tank : ""));
                return true;
            // Placeholder rows put false here, so their checkbox shows cleared.
            case R.id.checkbox_dispenseritem_enabled:
                ((CheckBox)view).setChecked((boolean)data);
                return true;
            }
            return false;
        }
    }
    /**
     * Created in onStart and released in onStop; every request helper below checks it for null
     * before use.
     */
    private DataProvider dataProvider;
    private SimpleAdapter adapter;
    private ListView list;
    /**
     * The same list object is handed to the adapter, so showResult must change it in place and
     * then call notifyDataSetChanged. Assigning a new list here would leave the adapter reading
     * the old one.
     */
    private ArrayList<Map<String, Object>> dispenserList;
    private RetainedFragment retainedFragment;
    private BluetoothBroadcastReceiver mReceiver;
    private final String TAG = "DispenserListActivity";
    /**
     * The four attribute keys name the columns of each row map and are passed to the adapter in
     * the same order as the view ids they fill.
     */
    private final String ATTRIBUTE_NUMBER = "Number";
    private final String ATTRIBUTE_TYPE = "Type";
    private final String ATTRIBUTE_ENABLED = "Enabled";
    private final String ATTRIBUTE_TANK = "Tank";
    /**
     * Rows per page, used to map a page reply to list positions: page p starts at row (p - 1) *
     * pageSize.
     */
    private int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView. The custom title layout itself
        // is set with setFeatureInt at the end of onCreate.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.dispenser_list);

        // The check keeps a recreated activity from installing a second CustomExceptionHandler
        // over the first one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
        {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        }
        dispenserList = new ArrayList<Map<String, Object>>();

        // No fragment means a first start: the connecting dialog is shown and the new empty list
        // is kept. An existing fragment means recreation, and the list saved in onDestroy replaces
        // the empty one.
        retainedFragment = (RetainedFragment)getSupportFragmentManager().findFragmentByTag("Data");
        if (retainedFragment == null)
        {
            Util.showConnectingDialog(this);
            retainedFragment = new RetainedFragment();
            getSupportFragmentManager().beginTransaction().add(retainedFragment, "Data").commit();
        }
        else
        {
            dispenserList = (ArrayList)retainedFragment.getData("DispenserList");
        }

        String[] from = {ATTRIBUTE_NUMBER, ATTRIBUTE_TYPE, ATTRIBUTE_ENABLED, ATTRIBUTE_TANK};

        // Each key in from is mapped to the view id at the same position, for example
        // ATTRIBUTE_ENABLED to the checkbox.
        adapter = new SimpleAdapter
        (getApplicationContext(),
         dispenserList,
         R.layout.dispenser_list_item,
         from,
         new int[]
         {R.id.textview_dispenseritem_number,
          R.id.textview_dispenseritem_type,
          R.id.checkbox_dispenseritem_enabled,
          R.id.textview_dispenseritem_tank});
        adapter.setViewBinder(new DispenserItemBinder());

        list = (ListView)findViewById(R.id.listview_dispenserlistactivity_list);
        list.setAdapter(adapter);
        list.setOnScrollListener(scrollListener);
        list.setOnItemClickListener(onItemClickListener);

        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(list);

        // The title bar shows the device name held by CaliberApplication.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        ((TextView)findViewById(R.id.titlebar)).setText(((CaliberApplication)getApplication()).getDeviceName());
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The receiver is registered here and unregistered in onStop, so each start and stop pair
        // adds and removes it once. One receiver listens both for Bluetooth state changes and for
        // the "Thread ended" broadcast.
        mReceiver = new BluetoothBroadcastReceiver(this);
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(mReceiver, new IntentFilter("Thread ended"));

        // A new DataProvider is built at each start and page 1 is requested, so the list is
        // requested again whenever the activity becomes visible.
        dataProvider = new DataProvider(this);
        fetchDispenserPage(1);
    }

    @Override
    protected void onStop()
    {
        unregisterReceiver(mReceiver);

        dataProvider.unregister();

        // Any connecting dialog still open is closed so it does not outlive the visible activity.
        Util.dismissConnectingDialog();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Stores the current rows so that onCreate of a recreated activity can read them back from
        // the retained fragment.
        retainedFragment.setData("DispenserList", dispenserList);
        super.onDestroy();
    }

    /**
     * Whenever scrolling stops, page 1 is requested again; the page number is fixed and does not
     * depend on the scrolled position. The same listener is called with SCROLL_STATE_IDLE after a
     * delete to reload the list.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
        private int currentFirst;
        private int currentCount;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            if (scrollState == SCROLL_STATE_IDLE)
            {
                fetchDispenserPage(1);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // Keeps the latest visible range reported by the list.
            currentFirst = firstVisibleItem;
            currentCount = visibleItemCount;
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            // The dialog is shown before the request, and showResult closes it when the reply
            // arrives, fails or times out.
            Util.showConnectingDialog(DispenserListActivity.this);
            fetchDispenser(position);
        }
    };

    /**
     * Number of the dispenser whose counters were requested. It is set in onContextItemSelected,
     * used in the title of the counters dialog, and set back to -1 after that dialog is shown.
     */
    private long pendingDispenserNumber;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The header uses the number stored in the row, so a row that is still loading shows "ТРК
        // №-1".
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
        menu.setHeaderTitle("ТРК №" + dispenserList.get(acmi.position).get(ATTRIBUTE_NUMBER));
        // Item ids 0, 1 and 2 are matched in onContextItemSelected.
        menu.add(Menu.NONE, 0, 0, "Изменить");
        menu.add(Menu.NONE, 1, 1, "Удалить");
        menu.add(Menu.NONE, 2, 2, "Счетчики");

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Declared final so the delete confirmation listener below can read the position after
        // this method has returned.
        final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        switch (item.getItemId())
        {
        case 0:
            Util.showConnectingDialog(DispenserListActivity.this);
            fetchDispenser(acmi.position);
            return true;
        case 1:
            // Deletion asks for confirmation first. Only "Да" shows the connecting dialog and
            // sends the request; "Нет" just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("ТРК №" + dispenserList.get(acmi.position).get(ATTRIBUTE_NUMBER))
                   .setMessage("Удалить?")
                   .setPositiveButton("Да", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Util.showConnectingDialog(DispenserListActivity.this);
                            Util.setConnectingDialogText("Удаление ТРК");
                            deleteDispenser(acmi.position);
                        }
                    })
                   .setNegativeButton("Нет", null);
            AlertDialog d = builder.create();
            d.show();
            return true;
        case 2:
            Util.showConnectingDialog(this);
            // The number is saved here because the counters branch of showResult builds its title
            // from this field and not from the reply.
            pendingDispenserNumber = (long)dispenserList.get(acmi.position).get(ATTRIBUTE_NUMBER);
            fetchDispenserCounters(acmi.position);
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true lets the options menu be shown; its items are added in
        // onPrepareOptionsMenu.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is cleared and rebuilt at each preparation, so opening it repeatedly does not
        // add the items twice.
        menu.clear();
        menu.add(Menu.NONE, 0, Menu.NONE, "Добавить");
        menu.add(Menu.NONE, 1, Menu.NONE, "Метки RFID");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case 0:
            addDispenser();
            return true;
        case 1:
            fetchTags();
            return true;
        }
        return false;
    }

    public void onButtonClick(View v)
    {
        switch (v.getId())
        {
        case R.id.button_back:
            // Back finishes the activity with RESULT_CANCELED for any caller that is waiting for a
            // result.
            setResult(RESULT_CANCELED);
            finish();
            return;
        case R.id.button_menu:
            showOptionsMenuPanel(v);
            return;
        case R.id.button_add:
            addDispenser();
            return;
        }
    }

    /**
     * Opens the options menu from a button. Any open panel is closed first, and the reopen is
     * posted to the anchor's queue so it runs after the close has been handled.
     * invalidatePanelMenu makes onPrepareOptionsMenu rebuild the items. With no anchor, the menu
     * is opened at once.
     */
    private void showOptionsMenuPanel(View anchor)
    {
        closeOptionsMenu();
        getWindow().closePanel(Window.FEATURE_OPTIONS_PANEL);

        Runnable openOptionsMenu = new Runnable()
        {
            @Override
            public void run()
            {
                getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, null);
            }
        };

        if (anchor != null)
        {
            anchor.post(openOptionsMenu);
        }
        else
        {
            openOptionsMenu.run();
        }
    }

    /**
     * Each request helper shows a toast and returns when dataProvider is null, which is the case
     * before the first onStart.
     */
    private void fetchDispenserPage(int pageNumber)
    {
        if (dataProvider == null)
        {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
        }
        dataProvider.fetchDispenserPage(pageNumber);
    }

    private void addDispenser()
    {
        // The list holds at most 8 dispensers, so with 8 or more rows the add is refused with a
        // toast. Placeholder rows count toward this limit too.
        if (dispenserList.size() < 8)
        {
            DispenserData dispenserData = new DispenserData();

            // A new record has index -1, while records loaded by Request.ID_DISPENSER carry the index parsed
            // from field 0. The other values are the defaults shown in the editor.
            dispenserData.index = -1;
            dispenserData.enabled = 1;
            dispenserData.dispenserType = 0;
            dispenserData.number = 1;
            dispenserData.tankNumber = 1;
            dispenserData.postAddress = 1;
            dispenserData.pistolAddress = 1;
            dispenserData.nozzleAddress = 0;
            dispenserData.directStart = 1;
            dispenserData.subType = 0;
            dispenserData.dozeMin = 200;
            dispenserData.dozeMax = 999;
            dispenserData.impulsePerLiter = 100;
            dispenserData.pistolType = 2;
            dispenserData.valveType = 1;
            dispenserData.firstImpulseTime = 60;
            dispenserData.nextImpulseTime = 30;
            dispenserData.magneticStarterDelay = 10;
            dispenserData.magneticStarterOff = 100;
            dispenserData.smallStart = 50;
            dispenserData.impulseValveTime = 30;
            dispenserData.loweredConsumption = 50;
            dispenserData.consumptionSensor = 1;
            dispenserData.inversion = 1;
            dispenserData.adjustmentRatio = 1000;
            dispenserData.overflow = 0;
            dispenserData.counter = 0;

            Util.showConnectingDialog(this);
            Intent dispenserActivityIntent = new Intent(getApplicationContext(), DispenserActivity.class);
            dispenserActivityIntent.putExtra("Data", dispenserData);
            startActivity(dispenserActivityIntent);
        }
        else
        {
            Toast.makeText(getApplicationContext(), "База ТРК переполнена, добавление невозможно", Toast.LENGTH_SHORT).show();
        }
    }

    private void fetchDispenser(int index)
    {
        if (dataProvider == null)
        {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
        }
        dataProvider.fetchDispenser(index);
    }

    /**
     * The reply to this request, with id Request.ID_DELDISPENSER, triggers a reload of the list in
     * showResult.
     */
    private void deleteDispenser(int index)
    {
        if (dataProvider == null)
        {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
        }
        dataProvider.deleteDispenser(index);
    }

    private void fetchDispenserCounters(int index)
    {
        if (dataProvider == null)
        {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
        }
        dataProvider.fetchDispenserCounters(index);
    }

    private void fetchTags()
    {
        if (dataProvider == null)
        {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
        }
        dataProvider.fetchTags();
    }

    @Override
    public void showResult(Request request)
    {
        if (request.getResult() == Request.Result.ok)
        {
            byte[] data = request.getReceiveBuffer();

            ScrollView scrollView;
            TableLayout tableLayout;
            TableRow tableRow;
            LayoutInflater inflater;

            AlertDialog.Builder builder;
            AlertDialog dialog;

            try
            {
                // Request.ID_TAGS carries RFID tags. Its text starts at byte 14 and the last byte is
                // dropped, so the length is data.length - 15. For example, a 100-byte buffer
                // decodes bytes 14 to 98, which is 85 bytes. A buffer shorter than 15 bytes gives
                // a negative length, the String constructor throws, and the outer catch dismisses
                // the dialog.
                if (request.getId() == Request.ID_TAGS) // RFID tags
                {
                    int textLength = data.length - 15;
                    String decodedString = new String(data, 14, textLength, "Cp1251");

                    // Only the first CSV record of the text is used.
                    CSVParser parserTag = CSVParser.parse(decodedString, CSVFormat.DEFAULT);
                    CSVRecord recordTag = parserTag.getRecords().get(0);

                    Util.dismissConnectingDialog();

                    inflater = getLayoutInflater();
                    scrollView = (ScrollView)inflater.inflate(R.layout.rfid_table, null);
                    tableLayout = (TableLayout)scrollView.findViewById(R.id.rfid_table);
                    // Clears any rows declared in the layout file so the table holds only the
                    // header and the rows added here.
                    tableLayout.removeAllViewsInLayout();

                    // The first row is a header with larger titles, and the tag column takes the
                    // remaining width through weight 1.
                    tableRow = (TableRow)inflater.inflate(R.layout.rfid_table_item, null);

                    TextView trkTextView = (TextView)tableRow.findViewById(R.id.rfid_table_item_trk);
                    TextView stateTextView = (TextView)tableRow.findViewById(R.id.rfid_table_item_state);
                    TextView tagTextView = (TextView)tableRow.findViewById(R.id.rfid_table_item_tag);

                    trkTextView.setText("ТРК");
                    trkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    stateTextView.setText("Состояние");
                    stateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    tagTextView.setText("Метка");
                    tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                    TableRow.LayoutParams layoutParams1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
                    trkTextView.setLayoutParams(layoutParams1);
                    TableRow.LayoutParams layoutParams2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
                    stateTextView.setLayoutParams(layoutParams2);
                    TableRow.LayoutParams layoutParams3 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                    tagTextView.setLayoutParams(layoutParams3);

                    tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

                    // Each tag takes 8 fields, and fields 1, 2 and 4 of each group fill the three
                    // columns. For example, 20 fields give 2 rows, filled from fields 1, 2, 4 and
                    // 9, 10, 12, and the last 4 fields are not shown.
                    for (int i = 0; i < recordTag.size() / 8; ++i)
                    {
                        tableRow = (TableRow)inflater.inflate(R.layout.rfid_table_item, null);
                        trkTextView = (TextView)tableRow.findViewById(R.id.rfid_table_item_trk);
                        stateTextView = (TextView)tableRow.findViewById(R.id.rfid_table_item_state);
                        tagTextView = (TextView)tableRow.findViewById(R.id.rfid_table_item_tag);

                        trkTextView.setText(recordTag.get((i * 8) + 1));
                        stateTextView.setText(recordTag.get((i * 8) + 2));
                        tagTextView.setText(recordTag.get((i * 8) + 4));

                        layoutParams1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
                        trkTextView.setLayoutParams(layoutParams1);
                        layoutParams2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
                        stateTextView.setLayoutParams(layoutParams2);
                        layoutParams3 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                        tagTextView.setLayoutParams(layoutParams3);

                        tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                    }
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("Метки RFID")
                               .setView(scrollView)
                               .setPositiveButton("Ok", null);

                    dialog = builder.create();
                    dialog.show();
                    return;
                }

                // Every other reply carries its text from byte 7 to the end of the buffer. For
                // example, a 50-byte buffer decodes bytes 7 to 49, which is 43 bytes. A buffer
                // shorter than 7 bytes gives a negative length, and the outer catch closes the
                // dialog.
                int textLength = data.length - 7;
                CSVParser parser = CSVParser.parse(new String(data, 7, textLength, "Cp1251"), CSVFormat.DEFAULT);
                CSVRecord record = parser.getRecords().get(0);

                switch (request.getId())
                {
                // Only the page case leaves the switch. Every other case returns, so the page handling
                // after the switch runs for page responses alone.
                case Request.ID_DISPENSER_PAGE: // dispenser page, handled below
                    Util.dismissConnectingDialog();
                    break;
                case Request.ID_DISPENSER: // dispenser settings
                    Util.setConnectingDialogText("Обработка данных");

                    DispenserData dispenserData = new DispenserData();

                    // The index is the text after the first space of field 0, trimmed and stripped
                    // of one leading and one trailing quote. For example, X "5" gives "5" and then
                    // 5. With no space, indexOf returns -1, substring throws, and the outer catch
                    // closes the dialog.
                    dispenserData.index = Long.parseLong(record.get(0).substring(record.get(0).indexOf(" "), record.get(0).length()).trim().replaceAll("^\"|\"$", ""));
                    // Fields 1 to 26 are hexadecimal, so for example "3E8" parses to 1000. A field
                    // that is not hexadecimal throws NumberFormatException, and the outer catch
                    // closes the dialog without opening the editor.
                    dispenserData.enabled = Integer.parseInt(record.get(1), 16);
                    dispenserData.dispenserType = Integer.parseInt(record.get(2), 16);
                    dispenserData.number = Long.parseLong(record.get(3), 16);
                    dispenserData.tankNumber = Long.parseLong(record.get(4), 16);
                    dispenserData.postAddress = Long.parseLong(record.get(5), 16);
                    dispenserData.pistolAddress = Long.parseLong(record.get(6), 16);
                    dispenserData.nozzleAddress = Long.parseLong(record.get(7), 16);
                    dispenserData.directStart = Integer.parseInt(record.get(8), 16);
                    // A zero directStart is stored as 1, as are a zero consumptionSensor and a
                    // zero inversion below, so the editor never receives 0 for these three fields
                    // from a reply.
                    if (dispenserData.directStart == 0) dispenserData.directStart = 1;
                    dispenserData.subType = Long.parseLong(record.get(9), 16);
                    dispenserData.dozeMin = Long.parseLong(record.get(10), 16);
                    dispenserData.dozeMax = Long.parseLong(record.get(11), 16);
                    dispenserData.impulsePerLiter = Long.parseLong(record.get(12), 16);
                    dispenserData.pistolType = Integer.parseInt(record.get(13), 16);
                    dispenserData.valveType = Integer.parseInt(record.get(14), 16);
                    dispenserData.firstImpulseTime = Long.parseLong(record.get(15), 16);
                    dispenserData.nextImpulseTime = Long.parseLong(record.get(16), 16);
                    dispenserData.magneticStarterDelay = Long.parseLong(record.get(17), 16);
                    dispenserData.magneticStarterOff = Long.parseLong(record.get(18), 16);
                    dispenserData.smallStart = Long.parseLong(record.get(19), 16);
                    dispenserData.impulseValveTime = Long.parseLong(record.get(20), 16);
                    dispenserData.loweredConsumption = Long.parseLong(record.get(21), 16);
                    dispenserData.consumptionSensor = Integer.parseInt(record.get(22), 16);
                    if (dispenserData.consumptionSensor == 0) dispenserData.consumptionSensor = 1;
                    dispenserData.inversion = Integer.parseInt(record.get(23), 16);
                    if (dispenserData.inversion == 0) dispenserData.inversion = 1;
                    dispenserData.adjustmentRatio = Long.parseLong(record.get(24), 16);
                    dispenserData.overflow = Long.parseLong(record.get(25), 16);
                    dispenserData.counter = Long.parseLong(record.get(26), 16);

                    Util.dismissConnectingDialog();

                    Intent dispenserActivityIntent = new Intent(getApplicationContext(), DispenserActivity.class);
                    dispenserActivityIntent.putExtra("Data", dispenserData);
                    startActivity(dispenserActivityIntent);
                    return;
                case Request.ID_DISPENSER_COUNTERS: // dispenser counters
                    Util.dismissConnectingDialog();

                    // Both counters are hexadecimal values in hundredths and are shown with two
                    // decimals: "3E8" is 1000 and is shown as 10.00. String.format uses the
                    // default locale, so the decimal separator may be a comma.
                    long litres = Long.parseLong(record.get(1), 16);
                    long money = Long.parseLong(record.get(2), 16);

                    // The dialog content is built in code as two rows. Each row has a
                    // right-aligned label and a value, and the two share the width equally through
                    // width 0 and weight 1.
                    scrollView = new ScrollView(getApplicationContext());

                    tableLayout = new TableLayout(scrollView.getContext());
                    tableRow = new TableRow(tableLayout.getContext());
                    TextView tv1 = new TextView(tableRow.getContext());
                    TextView tv2 = new TextView(tableRow.getContext());

                    tv1.setText("ТРК:");
                    tv2.setText(String.format("%.2f", litres / 100.0));

                    TableRow.LayoutParams tlp = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                    tv1.setLayoutParams(tlp);
                    tlp = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                    tv2.setLayoutParams(tlp);

                    tv1.setPadding(10, 10, 10, 10);
                    tv2.setPadding(10, 10, 10, 10);

                    tv1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    tv2.setGravity(Gravity.CENTER_VERTICAL);

                    tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                    tableRow.addView(tv1);
                    tableRow.addView(tv2);
                    tableRow.setGravity(Gravity.CENTER);

                    tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

                    tableRow = new TableRow(tableLayout.getContext());
                    tv1 = new TextView(tableRow.getContext());
                    tv2 = new TextView(tableRow.getContext());

                    tv1.setText("КМАЗС:");
                    tv2.setText(String.format("%.2f", money / 100.0));

                    tv1.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f));
                    tv2.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f));

                    tv1.setPadding(10, 10, 10, 10);
                    tv2.setPadding(10, 10, 10, 10);

                    tv1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    tv2.setGravity(Gravity.CENTER_VERTICAL);

                    tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                    tableRow.addView(tv1);
                    tableRow.addView(tv2);
                    tableRow.setGravity(Gravity.CENTER);

                    tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

                    scrollView.addView(tableLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("Cчетчики ТРК №" + pendingDispenserNumber)
                               .setView(scrollView)
                               .setPositiveButton("OK", null);

                    dialog = builder.create();
                    dialog.show();

                    // Reset so that a later counters dialog cannot reuse this number.
                    pendingDispenserNumber = -1;
                    return;
                case Request.ID_DELDISPENSER: // list changed, reload it
                    Util.setConnectingDialogText("Обновление списка");
                    // Reuses the idle branch of the scroll listener, which requests page 1 again.
                    // The dialog text is changed here, and the page reply closes the dialog.
                    scrollListener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                    return;
                default:
                    // An unknown id is logged and the dialog is closed.
                    Log.e(TAG, "Неверный тип запроса: " + request.getId() + "[" + request.getId() + "]");
                    Util.dismissConnectingDialog();
                    return;
                }

                // Field 0 ends with the page number after its last space, and field 3 is the total
                // row count in hexadecimal. If either fails to parse, it stays -1 and the error is
                // logged.
                int pageNumber = -1;
                long total = -1;
                try
                {
                    pageNumber = Integer.valueOf(record.get(0).substring(record.get(0).lastIndexOf(" ") + 1));
                    total = Long.valueOf(record.get(3), 16);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "PageNumber ERR: " + e.getMessage());
                }

                // A missing total leaves the list untouched, and a total of 0 empties it.
                if (total < 0)
                {
                    Log.e(TAG, "Не удалось распарсить количество записей");
                    return;
                }
                if (total == 0)
                {
                    dispenserList.clear();
                    adapter.notifyDataSetChanged();
                    return;
                }
                // Placeholder rows are added until the list holds total rows, before the page is
                // applied. Their number and tank are -1L so the binder prints the labels without a
                // number. They must be Long, because the binder casts them to long.
                while (dispenserList.size() < total)
                {
                    // placeholder row shown while the page is being loaded
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put(ATTRIBUTE_NUMBER, -1L);
                    item.put(ATTRIBUTE_TYPE, "Загрузка...");
                    item.put(ATTRIBUTE_ENABLED, false);
                    item.put(ATTRIBUTE_TANK, -1L);
                    dispenserList.add(item);
                    adapter.notifyDataSetChanged();
                }
                // The placeholders are added before this check, so a reply with a readable total
                // but no page number still resizes the list.
                if (pageNumber < 0)
                {
                    Log.e(TAG, "Не удалось распарсить номер страницы");
                    return;
                }

                // Field 5 holds the dispensers of the page as a CSV text of its own, and only its
                // first record is read. If that text has no records, the placeholders stay as they
                // are.
                CSVParser pageParser = CSVParser.parse(record.get(5), CSVFormat.DEFAULT);
                List<CSVRecord> records = pageParser.getRecords();
                if (records.size() == 0)
                {
                    return;
                }
                CSVRecord pageRecord = records.get(0);
                int size = pageRecord.size();

                // each dispenser takes 24 fields in the page record
                for (int i = 0; i < size / 24; ++i)
                {
                    try
                    {
                        // Rows from page p fill positions starting at (p - 1) * pageSize. For
                        // example, page 2 with pageSize 10 writes its fourth dispenser (i = 3) to
                        // position 13. A position past the end of the list stops the loop.
                        int dispenserIndex = (pageNumber - 1) * pageSize + i;
                        if (dispenserIndex >= dispenserList.size())
                        {
                            break;
                        }
                        HashMap<String, Object> m = (HashMap<String, Object>)dispenserList.get(dispenserIndex);
                        // Within each 24-field group, field 1 is the hexadecimal number, field 2
                        // the type text, field 4 is "*" when the dispenser is enabled, and field 7
                        // is the hexadecimal tank number. A group that throws part way is logged
                        // and keeps the values put before the failure, and later groups are still
                        // applied.
                        m.put(ATTRIBUTE_NUMBER, Long.parseLong(pageRecord.get(i * 24 + 1), 16));
                        m.put(ATTRIBUTE_TYPE, pageRecord.get(i * 24 + 2));
                        m.put(ATTRIBUTE_ENABLED, pageRecord.get(i * 24 + 4).equals("*"));
                        m.put(ATTRIBUTE_TANK, Long.parseLong(pageRecord.get(i * 24 + 7), 16));
                        dispenserList.set(dispenserIndex, m);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Error parsing: " + e.getMessage());
                    }
                }

                // Rows beyond total are dropped, which shrinks the list after a delete, and a
                // single notifyDataSetChanged then redraws it.
                while (dispenserList.size() > total)
                {
                    dispenserList.remove(dispenserList.size() - 1);
                }
                adapter.notifyDataSetChanged();
            }
            catch (Exception e)
            {
                // Any parse or index error in the branches above ends here. The dialog is closed
                // so it does not stay open, and the list keeps whatever was changed before the
                // error.
                Util.dismissConnectingDialog();

                Log.e(TAG, "ShowResult exception: " + e.getMessage(), e);
            }
        }
        else if (request.getResult() == Request.Result.timeout)
        {
            Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
        }
        else
        {
            Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
        }
    }

}
