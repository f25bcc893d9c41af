package gatestate;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GateStore {
    public final SharedPreferences preferences;

    public GateStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    // Returns the state that ExposureGate.save wrote, or null when none is stored. Throws when
    // the stored text can't be read.
    public GateState load() throws JSONException {
        String text = preferences.getString("state", null);
        if (text == null) {
            return null;
        }
        JSONObject object = new JSONObject(text);
        JSONArray array = object.getJSONArray("seen");
        List seen = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            seen.add(array.getString(i));
        }
        return new GateState(object.getString("epoch"), object.getString("descriptor"), object.getBoolean("active"), seen);
    }
}
