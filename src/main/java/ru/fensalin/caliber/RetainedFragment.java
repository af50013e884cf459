/*
 * Keeps arbitrary objects in a map across activity recreation: setRetainInstance keeps this
 * fragment alive through a configuration change, so values stored before destroy reach the new
 * activity.
 */
package ru.fensalin.caliber;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;

public class RetainedFragment  extends Fragment {
    private HashMap<String, Object> data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The map exists only after onCreate, so setData and getData need it to have run.
        data = new HashMap<String, Object>();

        setRetainInstance(true);
    }

    public void setData(String key, Object value) {
        data.put(key, value);
    }

    public Object getData(String key) {
        if(data.containsKey(key)) {
            return data.get(key);
        }
        else {
            return null;
        }
    }
}
