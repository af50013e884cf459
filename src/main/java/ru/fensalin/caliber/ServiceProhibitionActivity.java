/*
 * Lets the user view and edit a service prohibition setting, an on/off flag and four daily time
 * periods, then send it to the device through DataProvider. The ServiceProhibitionData from the
 * launching intent is edited in place by dialog callbacks, which then redraw the text views. A
 * retained fragment carries the data and the modified flag across activity recreation: onDestroy
 * writes them and onCreate reads them back. Saving shows a progress dialog and waits for
 * showResult, which closes the screen with RESULT_OK only on a successful reply, while leaving
 * without saving returns RESULT_CANCELED.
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
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class ServiceProhibitionActivity extends FragmentActivity implements OnShowResult {

  private final String TAG = "ShiftActivity";

  /**
   * One text view per editable value. Each one shows its value, refreshed by setViews, and is also
   * a click target handled in onClick.
   */
  private TextView textviewEnable;
  private TextView textviewTime1;
  private TextView textviewTime2;
  private TextView textviewTime3;
  private TextView textviewTime4;

  /**
   * Set by any dialog result and kept across recreation. When true, leaving the screen asks
   * whether to save first.
   */
  private boolean isModified = false;

  /**
   * Non-UI fragment found by the tag "Data". It outlives recreation and holds the data and flag
   * under the keys "Data" and "Modified".
   */
  private RetainedFragment retainedFragment;
  private ServiceProhibitionData data;

  /**
   * Created anew in each onStart and unregistered in onStop.
   */
  private DataProvider dataProvider;

  private BluetoothBroadcastReceiver mReceiver;

  /**
   * Time dialog results arrive as TYPE_DATE and spinner results as TYPE_SPINNER. For time dialogs, ids 1-4
   * are the start of period N and ids 5-8 are its end (N + 4). Any result marks the screen
   * modified, even if the same value was picked again.
   */
  private OnDialogResult dialogResult = new OnDialogResult() {
    @Override
    public void finish(int type, Object object, int id) {
      isModified = true;
      switch (type) {
        // time dialog result
        case OnDialogResult.TYPE_DATE:
          // A chosen start time at once opens the matching end-time dialog, prefilled with the
          // current end and given id N + 4. For example, picking period 2's start stores it and
          // opens dialog 6, whose result sets period2End.
          switch (id) {
            case 1:
              data.period1Start = (Date) object;
              DialogTime dialogTime = DialogTime.newInstance("Время окончания периода 1", data.period1End, 5);
              dialogTime.setOnResult(dialogResult);
              dialogTime.show(getSupportFragmentManager(), "ID");
              break;
            case 2:
              data.period2Start = (Date) object;
              dialogTime = DialogTime.newInstance("Время окончания периода 2", data.period2End, 6);
              dialogTime.setOnResult(dialogResult);
              dialogTime.show(getSupportFragmentManager(), "ID");
              break;
            case 3:
              data.period3Start = (Date) object;
              dialogTime = DialogTime.newInstance("Время окончания периода 3", data.period3End, 7);
              dialogTime.setOnResult(dialogResult);
              dialogTime.show(getSupportFragmentManager(), "ID");
              break;
            case 4:
              data.period4Start = (Date) object;
              dialogTime = DialogTime.newInstance("Время окончания периода 4", data.period4End, 8);
              dialogTime.setOnResult(dialogResult);
              dialogTime.show(getSupportFragmentManager(), "ID");
              break;
            case 5:
              data.period1End = (Date) object;
              break;
            case 6:
              data.period2End = (Date) object;
              break;
            case 7:
              data.period3End = (Date) object;
              break;
            case 8:
              data.period4End = (Date) object;
              break;
          }
          break;
        // spinner dialog result
        case OnDialogResult.TYPE_SPINNER:
          // The spinner lists two choices, index 0 off and 1 on, so a result of 1 enables the
          // prohibition and 0 disables it.
          data.enabled = (Integer) object == 1;
          break;
      }
      // Redraw after every result so the screen shows the edited data at once.
      setViews();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.service_prohibition);

    if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
      Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
    }

    textviewEnable = (TextView) this.findViewById(R.id.textview_service_prohibition_enable);
    textviewTime1 = (TextView) this.findViewById(R.id.textview_service_prohibition_period1);
    textviewTime2 = (TextView) this.findViewById(R.id.textview_service_prohibition_period2);
    textviewTime3 = (TextView) this.findViewById(R.id.textview_service_prohibition_period3);
    textviewTime4 = (TextView) this.findViewById(R.id.textview_service_prohibition_period4);

    final FragmentManager fm = getSupportFragmentManager();
    // On first creation no fragment exists yet, so the data comes from the intent extras. After
    // recreation the fragment holds the last state stored in onDestroy, including unsaved edits.
    retainedFragment = (RetainedFragment) fm.findFragmentByTag("Data");
    if (retainedFragment == null) {
      final Bundle extras = getIntent().getExtras();
      if (extras != null) {
        data = (ServiceProhibitionData) extras.getParcelable("Data");
      }

      retainedFragment = new RetainedFragment();
      fm.beginTransaction().add(retainedFragment, "Data").commit();
    } else {
      data = (ServiceProhibitionData) retainedFragment.getData("Data");
      isModified = (Boolean) retainedFragment.getData("Modified");
    }

    // Needs data set by one of the branches above, since setViews reads its fields.
    setViews();

    // The custom title works only because requestWindowFeature was called before setContentView at
    // the top of this method.
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
    TextView textView = (TextView) findViewById(R.id.titlebar);
    textView.setText(((CaliberApplication) getApplication()).getDeviceName());
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Listens for Bluetooth adapter state changes and the "Thread ended" broadcast while started.
    // onStop undoes this registration.
    mReceiver = new BluetoothBroadcastReceiver(this);
    registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    registerReceiver(mReceiver, new IntentFilter("Thread ended"));
    dataProvider = new DataProvider(this);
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
    // Store state before destruction so a recreated instance picks up edits that have not been
    // saved yet.
    retainedFragment.setData("Data", data);
    retainedFragment.setData("Modified", isModified);
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back goes through the same save prompt as the back button instead of closing directly.
    showSaveDialog();
  }

  private void setViews() {
    textviewEnable.setText(data.enabled ? "Да" : "Нет");

    // Each period shows as start - end in 24-hour form, such as 08:00 - 12:30, in the default time
    // zone.
    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
    textviewTime1.setText(format.format(data.period1Start) + " - " + format.format(data.period1End));
    textviewTime2.setText(format.format(data.period2Start) + " - " + format.format(data.period2End));
    textviewTime3.setText(format.format(data.period3Start) + " - " + format.format(data.period3End));
    textviewTime4.setText(format.format(data.period4Start) + " - " + format.format(data.period4End));
  }

  public void onButtonClick(View view) {
    switch (view.getId()) {
      case R.id.button_back:
        showSaveDialog();
        break;
      case R.id.button_save:
        saveData();
        break;
    }
  }

  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.textview_service_prohibition_enable:
        // The spinner is preselected at 1 when enabled and at 0 otherwise. Its id 0 is not read by
        // the result handler.
        DialogSpinner dialogSpinner = DialogSpinner.newInstance("Применять запрет?", new String[]{"Нет", "Да"}, data.enabled ? 1 : 0, 0);
        dialogSpinner.setOnResult(dialogResult);
        dialogSpinner.show(getSupportFragmentManager(), "ID");
        break;
      case R.id.textview_service_prohibition_period1:
        // Only the start dialog opens here, with ids 1 to 4. The end dialog follows from
        // dialogResult.
        DialogTime dialogTime = DialogTime.newInstance("Время начала периода 1", data.period1Start, 1);
        dialogTime.setOnResult(dialogResult);
        dialogTime.show(getSupportFragmentManager(), "ID");
        break;
      case R.id.textview_service_prohibition_period2:
        dialogTime = DialogTime.newInstance("Время начала периода 2", data.period2Start, 2);
        dialogTime.setOnResult(dialogResult);
        dialogTime.show(getSupportFragmentManager(), "ID");
        break;
      case R.id.textview_service_prohibition_period3:
        dialogTime = DialogTime.newInstance("Время начала периода 3", data.period3Start, 3);
        dialogTime.setOnResult(dialogResult);
        dialogTime.show(getSupportFragmentManager(), "ID");
        break;
      case R.id.textview_service_prohibition_period4:
        dialogTime = DialogTime.newInstance("Время начала периода 4", data.period4Start, 4);
        dialogTime.setOnResult(dialogResult);
        dialogTime.show(getSupportFragmentManager(), "ID");
        break;
    }
  }

  private void showSaveDialog() {
    // With no changes the screen closes at once. Otherwise Yes saves and No discards the edits.
    if (isModified) {
      AlertDialog.Builder builder =
          new AlertDialog.Builder(this);
      builder.setTitle("Данные изменены")
          .setMessage("Сохранить?")
          .setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Saving does not close the screen itself. The screen closes when the save reply
              // arrives in showResult.
              saveData();
            }
          })
          .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dismissData();
            }
          });
      AlertDialog dialog = builder.create();
      dialog.show();
    } else {
      dismissData();
    }
  }

  private void saveData() {
    // The progress dialog stays up until showResult dismisses it, whatever the outcome.
    Util.showConnectingDialog(this);
    Util.setConnectingDialogText("Сохранение");
    saveServiceProhibition();
  }

  private void dismissData() {
    this.setResult(RESULT_CANCELED);
    finish();
  }

  private void saveServiceProhibition() {
    // Guards against a save before onStart has created the provider.
    if (dataProvider == null) {
      Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
      return;
    }
    dataProvider.saveServiceProhibition(data);
  }

  @Override
  public void showResult(Request request) {
    if (request.getResult() == Request.Result.ok) {
      byte[] buffer = request.getReceiveBuffer();
      try {
        // The reply's first 7 bytes are skipped and the rest is decoded as Cp1251 CSV, so a
        // 20-byte buffer yields 13 characters. A buffer shorter than 7 bytes, or a reply with no
        // records, throws and lands in the catch below.
        String text = new String(buffer, 7, buffer.length - 7, "Cp1251");
        CSVParser parser = CSVParser.parse(text, CSVFormat.DEFAULT);
        CSVRecord csvRecord = parser.getRecords().get(0);

        switch (request.getId()) {
          // save service prohibition request
          case Request.ID_SERVICE_PROHIBITION:
            // Only this path reports success, sets RESULT_OK and closes the screen.
            Util.dismissConnectingDialog();
            Toast.makeText(getApplicationContext(), "Сохранено", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
            break;
          default:
            Util.dismissConnectingDialog();
            // The first CSV field is logged to identify the unexpected reply.
            Log.e(TAG, "Неверный тип запроса: " + csvRecord.get(0) + "[" + request.getId() + "]");
            break;
        }
      } catch (Exception e) {
        Util.dismissConnectingDialog();
        Log.e(TAG, "ShowResult exception: " + e.getMessage(), e);
      }
    } else {
      // On timeout or error the screen stays open with the edits intact, so the user can try to
      // save again.
      if (request.getResult() == Request.Result.timeout) {
        Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
        Util.dismissConnectingDialog();
      } else {
        Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
        Util.dismissConnectingDialog();
      }
    }
  }
}
