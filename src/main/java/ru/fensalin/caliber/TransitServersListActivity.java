/*
 * Shows the transit servers stored on a connected controller as an address and port list, and lets
 * the user open, add or delete entries. Each onStart creates a DataProvider, shows the connecting
 * dialog and requests the list. The reply comes back through showResult, where the raw bytes are
 * parsed by a chain of fallback parsers into TransitServerData records. Those records go both into
 * data (kept across recreation by a RetainedFragment) and into serverList, which backs the
 * SimpleAdapter. A delete is sent with the controller's own index and, once confirmed, triggers a
 * fresh list request.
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransitServersListActivity extends FragmentActivity implements OnShowResult {
	

	/**
	 * Log tag used for the raw reply dump and for parse errors.
	 */
	private final String TAG = "TransitServersList";
	/**
	 * Map keys shared by every row map and by the adapter's from array, so a row's fields reach
	 * the matching TextViews.
	 */
	private final String ATTRIBUTE_ADDRESS = "Server";
	private final String ATTRIBUTE_PORT	= "Port";
	
    

	/**
	 * Created anew in each onStart and unregistered in onStop, so requests work only between those
	 * two calls.
	 */
	private DataProvider dataProvider;
	private BluetoothBroadcastReceiver mReceiver;
	private RetainedFragment retainedFragment;
	/**
	 * Parsed records in list order; row position i in serverList describes data.servers.get(i),
	 * which is how clicks and deletes find the controller index.
	 */
	private TransitServersListData data;
	
	private ArrayList<Map<String, Object>> serverList;
	private SimpleAdapter adapter;

	/**
	 * Count of slots skipped as empty during the latest parse; reset to zero at the start of
	 * parseTransitServersList.
	 */
	private int lastEmptySlots;
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.transit_servers_list);

        // Installs the crash handler only once per process, since the check skips it when one is
        // already in place.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		}
        
		serverList = new ArrayList<Map<String, Object>>();
        
		// The fragment tagged "Data" survives activity recreation; if it exists, the last parsed
		// list is rebuilt into rows at once so the screen is not blank while the new fetch runs.
		retainedFragment = (RetainedFragment)getSupportFragmentManager().findFragmentByTag("Data");
		
		if (retainedFragment == null) {
			retainedFragment = new RetainedFragment();
			getSupportFragmentManager().beginTransaction().add(retainedFragment, "Data").commit();
		} else {
			data = (TransitServersListData) retainedFragment.getData("Data");
			
			if (data != null) {
				for (int i = 0; i < data.servers.size(); i++) {
					Map<String, Object> map = new HashMap<String, Object>();				
					map.put(ATTRIBUTE_ADDRESS, data.servers.get(i).address);
					map.put(ATTRIBUTE_PORT, data.servers.get(i).port);
					serverList.add(map);
				}
			}
		}

		String[] from = { ATTRIBUTE_ADDRESS, ATTRIBUTE_PORT };
		int[] to = {	R.id.textview_server_address, 
						R.id.textview_server_port};
		
		adapter = new SimpleAdapter(	getApplicationContext(), 
										serverList, 
										R.layout.transit_server_item, 
										from, 
										to);
		
		ListView listView = (ListView) findViewById(R.id.listview_transitserverslist_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
		
		registerForContextMenu(listView);

		// The custom title layout can only be set after requestWindowFeature and setContentView
		// have run above.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);		
		TextView textView = (TextView) this.findViewById(R.id.titlebar);
		textView.setText(((CaliberApplication) getApplication()).getDeviceName());
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registered again on every start and unregistered in onStop, keeping the register and
		// unregister calls paired.
		mReceiver = new BluetoothBroadcastReceiver(this);
		registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		registerReceiver(mReceiver, new IntentFilter("Thread ended"));

		dataProvider = new DataProvider(this);		 		

		// The dialog stays up until showResult dismisses it or onStop does.
		Util.showConnectingDialog(this);

		fetchTransitServersList();
	};

	@Override
	protected void onStop() {
		unregisterReceiver(mReceiver);

		dataProvider.unregister();

		Util.dismissConnectingDialog();
		
		super.onStop();
	};

	@Override
	protected void onDestroy() {		
		// Stores the latest parsed list in the retained fragment so the next onCreate can show it
		// before a refetch.
		retainedFragment.setData("Data", data);
		super.onDestroy();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		
		// The header shows a 1-based number, so position 0 reads as server 1.
		menu.setHeaderTitle("Сервер №" + String.valueOf(info.position + 1));
		menu.add(Menu.NONE, 3, 3, "Удалить");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder	.setTitle("Сервер №" + String.valueOf(info.position + 1))
				.setMessage("Удалить?")
				.setPositiveButton("Да", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Util.showConnectingDialog(TransitServersListActivity.this);
						Util.setConnectingDialogText("Удаление сервера");
						// info is captured from the context menu call, so the position used is the
						// row that was long-pressed.
						deleteServer(info.position);
					}
				})
				.setNegativeButton("Нет", null);
		
		AlertDialog dialog = builder.create();
		dialog.show();
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 0, 0, "Добавить");
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The add action is refused once the list holds 8 rows; otherwise TransitServerActivity
		// opens with index -1 and preset address and port.
		if (adapter.getCount() == 8) {
			Toast.makeText(	getApplicationContext(), 
							"База данных серверов переполнена, добавление невозможно", 
							Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(getApplicationContext(), TransitServerActivity.class);
			TransitServerData dataToTransfer = new TransitServerData();
			dataToTransfer.index = -1;
			dataToTransfer.address = "gprs.example";
			dataToTransfer.port = 20335L;
			intent.putExtra("Data", dataToTransfer);
			startActivity(intent);
		}

		return true;				
	}

	

	public void onButtonClick(View v) {	
		switch(v.getId()) {

		case R.id.button_back: {
			setResult(RESULT_CANCELED);
			finish();
			break;															 
		}


		// Same limit of 8 rows and same preset record as the options menu path.
		case R.id.button_add: {
			if (adapter.getCount() == 8) {
				Toast.makeText(	getApplicationContext(), 
								"База данных серверов переполнена, добавление невозможно", 
								Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(getApplicationContext(), TransitServerActivity.class);
				TransitServerData dataToTransfer = new TransitServerData();
				dataToTransfer.index = -1;
				dataToTransfer.address = "gprs.example";
				dataToTransfer.port = 20335L;
				intent.putExtra("Data", dataToTransfer);
				startActivity(intent);			
			}
			break;
		}
		
		}

	}	
	
	

	/**
	 * Shows a toast instead of sending when no DataProvider exists; the reply arrives later in
	 * showResult.
	 */
	private void fetchTransitServersList() {
		if (dataProvider == null) {
			Toast.makeText(	getApplicationContext(), 
							"Источник данных не инициализирован!", 
							Toast.LENGTH_SHORT).show();
			return;			
		}
		
		this.dataProvider.fetchTransitServersList();
	}	


	private void deleteServer(int position) {
		if (this.dataProvider == null) {
			Toast.makeText(	getApplicationContext(), 
							"Источник данных не инициализирован!", 
							Toast.LENGTH_SHORT).show();
			return;
		}

		this.dataProvider.deleteTransitServer(controllerIndexAt(position));
	}

	/**
	 * Maps a list position to the index the controller reported, e.g. position 0 whose record has
	 * index 3 gives 3; with no data or an out-of-range position the position itself is returned.
	 */
	private int controllerIndexAt(int position) {
		if (data != null && position >= 0 && position < data.servers.size()) {
			return (int) data.servers.get(position).index;
		}

		return position;
	}


	/**
	 * Replaces both data and the adapter rows from the same list, so positions stay aligned, and
	 * then refreshes the ListView.
	 */
	private void fillServerList(ArrayList<TransitServerData> servers) {		

		data = new TransitServersListData();
		data.servers.addAll(servers);

		serverList.clear();

		for (int i = 0; i < servers.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();

			map.put(ATTRIBUTE_ADDRESS, servers.get(i).address);
			map.put(ATTRIBUTE_PORT, servers.get(i).port);

			serverList.add(map);
		}

		adapter.notifyDataSetChanged();		
	}

	/**
	 * Tries the payload at each offset in turn and returns the first non-empty parse; if all fail,
	 * the offset-7 normalized payload is parsed as the final answer, which may be empty. A null
	 * buffer yields an empty list.
	 */
	private ArrayList<TransitServerData> parseTransitServersList(byte[] buf) throws Exception {
		lastEmptySlots = 0;
		ArrayList<TransitServerData> servers = new ArrayList<>();
		if (buf == null) return servers;

		// Try several possible payload offsets, then fall back to the default one
		int[] offsets = { 7, 8, 14, 16 };
		for (int i = 0; i < offsets.length; i++) {
			ArrayList<TransitServerData> parsed = parsePayload(payloadFrom(buf, offsets[i]));
			if (!parsed.isEmpty()) {
				return parsed;
			}
		}
		return parsePayload(transitListPayload(buf));
	}

	/**
	 * Strips anything up to and including a TSLIST marker and a following comma, then tries the
	 * regex parser, then the sixth CSV field, then any field that still holds commas, and finally
	 * the flat field list. For example, TSLIST,0,"host",20335 is reduced to 0,"host",20335 and
	 * matched by the regex as index 0, address host, port 20335.
	 */
	private ArrayList<TransitServerData> parsePayload(String msg) {
		ArrayList<TransitServerData> servers = new ArrayList<>();
		if (msg == null) return servers;

		msg = normalizePayload(msg);
		if (msg.length() == 0) return servers;

		int marker = indexOfIgnoreCase(msg, "TSLIST");
		if (marker >= 0) {
			msg = msg.substring(marker + "TSLIST".length()).trim();
			if (msg.startsWith(",")) {
				msg = msg.substring(1).trim();
			}
		}
		if (msg.length() == 0) return servers;

		servers = extractIndexAddressPort(msg);
		if (!servers.isEmpty()) {
			return servers;
		}

		ArrayList<String> fields = splitCsvLine(msg);

		if (fields.size() >= 6) {
			servers = parseFlatFields(splitCsvLine(fields.get(5)));
			if (!servers.isEmpty()) {
				return servers;
			}
		}

		for (int i = 0; i < fields.size(); i++) {
			String field = fields.get(i);
			if (field.indexOf(',') >= 0) {
				servers = parseFlatFields(splitCsvLine(field));
				if (!servers.isEmpty()) {
					return servers;
				}
			}
		}

		return parseFlatFields(fields);
	}

	private static boolean isEmptyListPayload(String msg) {
		if (msg == null) return true;
		msg = normalizePayload(msg);
		if (msg.length() >= "TSLIST".length()
				&& msg.regionMatches(true, 0, "TSLIST", 0, "TSLIST".length())) {
			msg = msg.substring("TSLIST".length()).trim();
			if (msg.startsWith(",")) {
				msg = msg.substring(1).trim();
			}
		}
		return msg.length() == 0 || msg.equals("\"") || msg.equals("\"\"");
	}

	/**
	 * Each match needs an integer index, an address in quotes or without commas, and a run of hex
	 * digits as the port. Matches judged empty only raise lastEmptySlots and produce no record.
	 */
	private ArrayList<TransitServerData> extractIndexAddressPort(String msg) {
		ArrayList<TransitServerData> servers = new ArrayList<>();
		// index, address (quoted or not), port (decimal or hex)
		Pattern p = Pattern.compile(
				"(-?\\d+)\\s*,\\s*(?:\"([^\"]*)\"|([^,]*))\\s*,\\s*([0-9A-Fa-f]+)");
		Matcher m = p.matcher(msg);
		while (m.find()) {
			String addr = m.group(2) != null ? m.group(2) : m.group(3);
			if (addr == null) addr = "";
			addr = addr.trim();
			long port = parsePort(m.group(4));
			if (isOccupiedServer(addr, port)) {
				TransitServerData s = new TransitServerData();
				s.index = Long.parseLong(m.group(1));
				s.address = addr;
				s.port = port;
				servers.add(s);
			} else {
				lastEmptySlots++;
			}
		}
		return servers;
	}

	/**
	 * A slot counts as occupied if the address has at least one printable non-space ASCII
	 * character, or the port is neither 0 nor 0xFFFF. An empty address with port 0 is therefore
	 * empty, while a blank address with port 20335 is occupied.
	 */
	private static boolean isOccupiedServer(String address, long port) {
		if (address == null) return false;
		StringBuilder visible = new StringBuilder();
		for (int i = 0; i < address.length(); i++) {
			char c = address.charAt(i);
			if (c > 0x20 && c < 0x7F && c != 0xFF) {
				visible.append(c);
			}
		}
		return visible.length() > 0 || (port != 0 && port != 0xFFFF);
	}

	/**
	 * Lower-cases both sides, so TSLIST, tslist and TsList are all found.
	 */
	private static int indexOfIgnoreCase(String haystack, String needle) {
		if (haystack == null || needle == null) return -1;
		return haystack.toLowerCase().indexOf(needle.toLowerCase());
	}

	/**
	 * Turns control characters, tabs, line breaks and non-breaking spaces into spaces and trims
	 * the ends; a null input gives an empty string.
	 */
	private static String normalizePayload(String msg) {
		if (msg == null) return "";
		StringBuilder out = new StringBuilder(msg.length());
		for (int i = 0; i < msg.length(); i++) {
			char c = msg.charAt(i);
			if (c == '\r' || c == '\n' || c == '\t' || c == '\u00A0' || c == 0) {
				out.append(' ');
			} else if (c >= 0x20) {
				out.append(c);
			} else {
				out.append(' ');
			}
		}
		return out.toString().trim();
	}

	private void explainEmptyList(byte[] buf, String msg) {
		String details;
		if (lastEmptySlots > 0) {
			details = "На контроллере пустой слот (адрес и порт не записались).\n"
					+ "\nОткройте сервер ещё раз и нажмите сохранение.\n"
					+ "\nОтвет: " + escapeForLog(msg);
		} else {
			details = "Ответ контроллера не разобран.\n"
					+ "\nascii:\n" + escapeForLog(msg)
					+ "\n\nhex:\n" + toHex(buf);
		}
		Log.e(TAG, details);
		TextView view = new TextView(this);
		view.setText(details);
		view.setTextIsSelectable(true);
		view.setPadding(48, 32, 48, 16);
		view.setTextSize(16);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Транзитные серверы")
				.setView(view)
				.setPositiveButton("OK", null)
				.create();
		dialog.show();
	}

	/**
	 * Two upper-case hex digits per byte, separated by spaces; the mask turns negative bytes into
	 * 0 to 255.
	 */
	private static String toHex(byte[] buf) {
		if (buf == null) return "";
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < buf.length; i++) {
			if (i > 0) out.append(' ');
			out.append(String.format("%02X", buf[i] & 0xFF));
		}
		return out.toString();
	}

	/**
	 * Makes control characters visible in one log line, e.g. a carriage return becomes the two
	 * characters backslash and r.
	 */
	private static String escapeForLog(String value) {
		if (value == null) return "";
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\r') out.append("\\r");
			else if (c == '\n') out.append("\\n");
			else if (c == '\t') out.append("\\t");
			else if (c < 0x20) out.append(String.format("\\x%02X", (int) c));
			else out.append(c);
		}
		return out.toString();
	}

	/**
	 * Quotes at each end and empty fields are dropped, leading TSLIST or TS tokens are removed,
	 * and if the first part has a space only its last word is kept, so "abc 3" becomes "3".
	 */
	private ArrayList<TransitServerData> parseFlatFields(ArrayList<String> fields) {
		ArrayList<TransitServerData> servers = new ArrayList<>();
		ArrayList<String> parts = new ArrayList<>();
		for (int i = 0; i < fields.size(); i++) {
			String part = fields.get(i).trim()
					.replaceAll("^\"|\"$", "");
			if (part.length() > 0) {
				parts.add(part);
			}
		}
		if (parts.isEmpty()) return servers;

		while (!parts.isEmpty()) {
			String head = parts.get(0).trim();
			if (head.equalsIgnoreCase("TSLIST") || head.equalsIgnoreCase("TS")) {
				parts.remove(0);
			} else {
				break;
			}
		}
		if (parts.isEmpty()) return servers;

		String first = parts.get(0);
		int sp = first.lastIndexOf(' ');
		if (sp >= 0) {
			String tail = first.substring(sp + 1).trim();
			if (tail.length() > 0) {
				parts.set(0, tail);
			} else {
				parts.remove(0);
			}
		}

		// Triples of index, address, port
		if (parts.size() >= 3
				&& looksLikeIndex(parts.get(0))
				&& looksLikePort(parts.get(2))) {
			for (int i = 0; i + 2 < parts.size(); i += 3) {
				if (!looksLikeIndex(parts.get(i)) || !looksLikePort(parts.get(i + 2))) {
					break;
				}
				TransitServerData server = new TransitServerData();
				server.index = Long.parseLong(parts.get(i).trim());
				server.address = parts.get(i + 1);
				server.port = parsePort(parts.get(i + 2));
				if (isOccupiedServer(server.address, server.port)) {
					servers.add(server);
				} else {
					lastEmptySlots++;
				}
			}
			if (!servers.isEmpty()) {
				return servers;
			}
		}

		// Pairs of address, port with sequential indexes
		int nextIndex = 0;
		for (int i = 0; i + 1 < parts.size(); i += 2) {
			if (looksLikePort(parts.get(i + 1)) && !looksLikePort(parts.get(i))) {
				TransitServerData server = new TransitServerData();
				server.index = nextIndex;
				server.address = parts.get(i);
				server.port = parsePort(parts.get(i + 1));
				servers.add(server);
				nextIndex++;
			}
		}

		return servers;
	}

	private static boolean looksLikeIndex(String value) {
		return value != null && value.trim().matches("-?\\d+");
	}

	/**
	 * Decimal is tried first and must be 0 to 65535, so 70000 is rejected without trying hex; a
	 * value with hex letters such as FFFF is read as hex and accepted.
	 */
	private static boolean looksLikePort(String value) {
		if (value == null) return false;
		value = value.trim().replaceAll("^\"|\"$", "");
		if (value.matches("\\d+")) {
			try {
				long n = Long.parseLong(value);
				return n >= 0 && n <= 0xFFFF;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		if (value.matches("[0-9a-fA-F]+")) {
			try {
				long n = Long.parseLong(value, 16);
				return n >= 0 && n <= 0xFFFF;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * For offset 7, a control byte at position 7 moves the start to 8 when the buffer is longer
	 * than 8, and one trailing zero byte is dropped. For example, a 10-byte buffer with byte 7
	 * equal to 0x0A and a final 0 yields one character. The bytes are decoded as Cp1251.
	 */
	private static String payloadFrom(byte[] buf, int offset) throws Exception {
		if (buf.length <= offset) return "";
		int start = offset;
		if ((offset == 7) && (buf.length > 8) && ((buf[7] & 0xFF) < 0x20)) {
			start = 8;
		}
		int len = buf.length - start;
		if (len > 0 && buf[buf.length - 1] == 0) {
			len--;
		}
		if (len <= 0) return "";
		return new String(buf, start, len, "Cp1251");
	}

	private static String transitListPayload(byte[] buf) throws Exception {
		return normalizePayload(payloadFrom(buf, 7));
	}

	/**
	 * A doubled quote inside quotes gives one literal quote; line breaks outside quotes end a
	 * field only if it is non-empty. The last field is always added, so "a," gives "a" and an
	 * empty string.
	 */
	private static ArrayList<String> splitCsvLine(String line) {
		ArrayList<String> out = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean inQuotes = false;
		for (int i = 0, n = line.length(); i < n; i++) {
			char c = line.charAt(i);
			if (c == '"') {
				if (inQuotes && i + 1 < n && line.charAt(i + 1) == '"') {
					cur.append('"');
					i++;
				} else {
					inQuotes = !inQuotes;
				}
			} else if (c == ',' && !inQuotes) {
				out.add(cur.toString());
				cur.setLength(0);
			} else if ((c == '\n' || c == '\r') && !inQuotes) {
				if (cur.length() > 0) {
					out.add(cur.toString());
					cur.setLength(0);
				}
			} else {
				cur.append(c);
			}
		}
		out.add(cur.toString());
		return out;
	}

	/**
	 * Digits up to 65535 are read as decimal; anything else is read as hex, e.g. 70000 becomes
	 * 0x70000 = 458752 and 1F90 becomes 8080. If hex parsing fails, the decimal parse can throw
	 * NumberFormatException, which showResult catches.
	 */
	private static long parsePort(String field) {
		field = field.trim().replaceAll("^\"|\"$", "");
		if (field.matches("\\d+")) {
			long decimal = Long.parseLong(field);
			if (decimal <= 0xFFFF) {
				return decimal;
			}
		}
		try {
			return Long.parseLong(field, 16);
		} catch (NumberFormatException e) {
			return Long.parseLong(field);
		}
	}

	
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The whole record, including the controller index, is passed on, so the editor
			// updates that slot rather than adding one.
			if (data != null && position >= 0 && position < data.servers.size()) {
				Intent intent = new Intent(getApplicationContext(), TransitServerActivity.class);
				intent.putExtra("Data", data.servers.get(position));
				startActivity(intent);
			}
		}
	};
		


	@Override
	public void showResult(Request request) {
		// Any non-ok result ends the exchange: a toast for timeout or other error, then the dialog
		// is closed.
		if (request.getResult() != Request.Result.ok) {
			if (request.getResult() == Request.Result.timeout) {
				Toast.makeText(	getApplicationContext(), 
								"Таймаут запроса", 
								Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(	getApplicationContext(), 
								"Ошибка запроса", 
								Toast.LENGTH_SHORT).show();
			}

			Util.dismissConnectingDialog();
			return;			
		}

		byte[] rxBuf = request.getReceiveBuffer();

		try {
			if (request.getId() == Request.ID_TRANSIT_SERVERS_LIST) {
				try {
					// The normalized payload is built here only for the log line; parsing works
					// from the raw buffer.
					String payload = transitListPayload(rxBuf);
					ArrayList<TransitServerData> servers = parseTransitServersList(rxBuf);
					Log.e(TAG, "TSLIST raw=" + escapeForLog(payload)
							+ " hex=" + toHex(rxBuf) + " parsed=" + servers.size());
					fillServerList(servers);
				} finally {
					Util.dismissConnectingDialog();
				}
			} else
			if (request.getId() == Request.ID_DELTS) {
				Util.setConnectingDialogText("Обновление списка");
				fetchTransitServersList();				
			} else {
				Util.dismissConnectingDialog();
				Log.e(TAG, "Неверный тип запроса: [" + request.getId() + "]");
			}
		} catch (Exception e) {
			Util.dismissConnectingDialog();
			Log.e(TAG, "ShowResult exception: " + e.getMessage(), e);
			Toast.makeText(getApplicationContext(),
					"Ошибка разбора ответа",
					Toast.LENGTH_SHORT).show();
		}
	}

}
