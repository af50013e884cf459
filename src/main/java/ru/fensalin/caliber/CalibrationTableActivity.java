/*
 * Shows an editable calibration table for the connected device, with one row per entry of an int
 * array, where row i is labelled with level i*10 mm and shows that entry as a volume. The array
 * comes from the launching intent's extras on first creation. It is carried across recreation,
 * together with the modified flag, through a retained fragment: onDestroy writes it and onCreate
 * reads it back. The size menu item and each volume cell open a DialogInteger whose validator
 * gates the typed text and whose result callback updates the array. Every way out goes through
 * showSaveDialog, which asks about saving only when the flag is set.
 */
package ru.fensalin.caliber;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CalibrationTableActivity extends FragmentActivity
        implements OnShowResult {
    TableLayout table;
    /**
     * Volumes by row, so index i belongs to level i*10 mm; the size dialog keeps the length
     * between 0 and 502.
     */
    private int[] data;
    private final String TAG = "CalibrationTable";
    private DataProvider dataProvider;
    private RetainedFragment retainedFragment;
    /**
     * Set by a resize and as soon as a volume dialog is opened, before any value is confirmed;
     * showSaveDialog reads it to decide whether to ask before leaving.
     */
    private boolean isModified = false;
    private BluetoothBroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and the title layout
        // is applied afterwards in onCreate.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.calibration_table);
        // The check stops a recreated activity from installing a second handler, which would wrap
        // the first and chain to it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        }
        table = (TableLayout) findViewById(R.id.calibration_table);
        FragmentManager fm = getSupportFragmentManager();
        // A fragment found under this tag means the activity is being recreated and the saved
        // state should be reused instead of the intent extras.
        retainedFragment = (RetainedFragment) fm.findFragmentByTag("Data");
        if (retainedFragment == null){
            Bundle extras = getIntent().getExtras();
            if(null != extras) {
                data = extras.getIntArray("Data");
            }

            // Создадим фрагмент с данными
            retainedFragment = new RetainedFragment();
            // The reference is kept in the field even though commit runs later, so onDestroy can
            // store state into this same object.
            fm.beginTransaction().add(retainedFragment, "Data").commit();
        } else {
            data = (int[]) retainedFragment.getData("Data");
            // Unboxing the stored Boolean assumes onDestroy saved it; the two keys here match the
            // ones written there.
            isModified = (Boolean) retainedFragment.getData("Modified");
        }
        setViews();
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        ((TextView)findViewById(R.id.titlebar)).setText(((CaliberApplication)getApplication()).getDeviceName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new provider and receiver are made for each start and released in onStop, so they
        // exist only while the activity is visible.
        dataProvider = new DataProvider(this);
        mReceiver = new BluetoothBroadcastReceiver(this);
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // One receiver is registered for two filters; the single unregisterReceiver call in onStop
        // removes both.
        registerReceiver(mReceiver, new IntentFilter("Thread ended"));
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
        // The state is stored on every destroy, so the next onCreate that finds the fragment picks
        // up any edits and the resized array.
        retainedFragment.setData("Data", data);
        retainedFragment.setData("Modified", isModified);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen directly and always goes through
        // the save prompt.
        showSaveDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids 0 and 1 are the cases handled in onOptionsItemSelected.
        menu.add(Menu.NONE, 0, 0, "Размер таблицы");
        menu.add(Menu.NONE, 1, 1, "Выход");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0: {
                // The current row count is offered as the starting text.
                DialogInteger dialogInteger = DialogInteger.newInstance("Размер таблицы",
                        String.valueOf(data.length), 0);
                dialogInteger.setOnValidate(new OnValidate() {
                    @Override
                    public ValidationResult validate(Object data) {
                        String dataString = (String) data;
                        int value;

                        if(dataString.length() == 0) return new ValidationResult(false,
                                "пустая строка ввода");
                        try {
                            value = Integer.parseInt(dataString);
                        } catch (Exception err) {
                            return new ValidationResult(false,
                                    "некорректные символы");
                        }
                        // The range is inclusive; for example, 50 rows give levels from 0 to 490
                        // mm.
                        if(value >= 0 && value <= 502) {
                            return new ValidationResult(true);
                        } else {
                            return new ValidationResult(false,
                                    "число должно быть в диапазоне от 0 до 502");
                        }

                    }
                });
                dialogInteger.setOnResult(new OnDialogResult() {
                    @Override
                    public void finish(int type, Object result, int callerID) {
                        isModified = true;
                        // The cast unboxes the Object result and throws ClassCastException unless
                        // it is an Integer.
                        int size = (int) result;
                        // The array is resized before the rebuild so that setViews draws the new
                        // length.
                        resizeTable(size);
                        setViews();
                    }
                });
                dialogInteger.show(getSupportFragmentManager(), "");
                return true;
            }
            case 1: {
                showSaveDialog();
                return true;
            }
            default: return false;
        }
    }

    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.button_back: {
                showSaveDialog();
                break;
            }
            case R.id.button_save: {
                saveData();
                break;
            }
        }
    }

    private void showSaveDialog() {
        if(isModified) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Данные изменены")
                    .setMessage("Сохранить?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveData();
                        }
                    })
                    .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissData();
                        }
                    });
            AlertDialog d = builder.create();
            d.show();
        } else {
            // With nothing changed the screen closes at once as cancelled.
            dismissData();
        }
    }

    private void saveData() {
    }

    private void dismissData() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void resizeTable(int newSize) {
        // An equal size returns early and keeps the same array object.
        if (data.length == newSize) return;
        int[] resizedArray = new int[newSize];
        // Only the overlapping part is copied: shrinking from 5 to 3 keeps entries 0 to 2, and
        // growing from 3 to 5 copies all three and leaves the last two at 0.
        if (data.length > resizedArray.length) {

            System.arraycopy(data, 0, resizedArray, 0, resizedArray.length);
        } else {
            System.arraycopy(data, 0, resizedArray, 0, data.length);
        }
        data = resizedArray;
    }

    private void setViews() {
        // Every row, the header included, is removed, so the header is added again first and the
        // data rows follow in index order.
        table.removeAllViewsInLayout();
        final LayoutInflater inflater = getLayoutInflater();
        // Rows are inflated without a parent, so their layout params are set explicitly below.
        TableRow row = (TableRow)inflater.inflate(R.layout.calibration_item, null);
        TextView item1= (TextView) row.findViewById(R.id.calibration_table_item1);
        TextView item2= (TextView) row.findViewById(R.id.calibration_table_item2);
        item1.setText("Уровень, мм");item1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        item2.setText("Объем, л"); item2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Zero width with weight 1 on both cells splits the row into two equal columns.
        item1.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        item2.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        table.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < data.length; i++) {
            // A final copy of the loop index is needed for the click listener to capture it.
            final int index = i;
            row = (TableRow)inflater.inflate(R.layout.calibration_item, null);
            item1= (TextView) row.findViewById(R.id.calibration_table_item1);
            item2= (TextView) row.findViewById(R.id.calibration_table_item2);
            // The level goes up in steps of 10 mm, so row 3 shows 30.
            item1.setText(String.valueOf(i * 10));
            item2.setText(String.valueOf(data[i]));
            // Only the volume cell is editable; the level cell is derived from the index.
            item2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isModified = true;
                    // The tapped cell is kept so that the result can update just that cell without
                    // rebuilding the table.
                    final TextView referenceView = (TextView) view;
                    DialogInteger dialogInteger = DialogInteger.newInstance("Объем для уровня " +
                                    index * 10 + " мм",
                            String.valueOf(data[index]), 0);
                    dialogInteger.setOnValidate(new OnValidate() {
                        @Override
                        public ValidationResult validate(Object data) {
                            String dataString = (String) data;
                            int value;

                            if (dataString.length() == 0) return new ValidationResult(false,
                                    "пустая строка ввода");
                            try {
                                value = Integer.parseInt(dataString);
                            } catch (Exception err) {
                                return new ValidationResult(false,
                                        "некорректные символы");
                            }
                            // The range is inclusive at both ends.
                            if (value >= 0 && value <= 524287) {
                                return new ValidationResult(true);
                            } else {
                                return new ValidationResult(false,
                                        "число должно быть в диапазоне от 0 до 524287");
                            }

                        }
                    });
                    dialogInteger.setOnResult(new OnDialogResult() {
                        @Override
                        public void finish(int type, Object result, int callerID) {
                            int volume = (int) result;
                            referenceView.setText(String.valueOf(volume));
                            // The array is updated along with the cell text, so the next rebuild
                            // or onDestroy sees the new volume.
                            data[index] = volume;
                        }
                    });
                    dialogInteger.show(getSupportFragmentManager(), "");
                }
            });
            item1.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            item2.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            table.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void showResult(Request request) {
        // On success, the bytes after the first 7 are decoded as Cp1251 text and parsed as CSV,
        // the first record is taken, and the connecting dialog is dismissed.
        if (request.getResult() == Request.Result.ok) {
            byte[] buffer = request.getReceiveBuffer();
            try {
                // A buffer shorter than 7 bytes makes this throw, and the catch below then
                // dismisses the dialog and logs the error.
                String response = new String(buffer, 7, buffer.length - 7, "Cp1251");
                CSVParser parser = CSVParser.parse(response,CSVFormat.DEFAULT);
                // get(0) throws when the response has no records, which also ends in the catch.
                CSVRecord record = parser.getRecords().get(0);
                request.getId();
                Util.dismissConnectingDialog();
                Log.e(TAG, "Неверный тип запроса: " + request.getId());
            } catch (Exception err) {
                Util.dismissConnectingDialog();
                Log.e(TAG, "ShowResult exception: " + err.getMessage(), err);
            }

        } else if (request.getResult() == Request.Result.timeout) {
            // The timeout and other-failure branches each show a short toast and dismiss the
            // connecting dialog.
            Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
        } else {
            Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
        }
    }
}
