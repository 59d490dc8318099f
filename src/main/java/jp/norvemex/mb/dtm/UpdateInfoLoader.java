package jp.norvemex.mb.dtm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.norvemex.mb.util.Util;

/**
 * Reads the cached software-update notices (a JSON array of {title, date, url} in the caches
 * folder, as served at Util.getSwUpdateInfoUrl).
 */
class UpdateInfoLoader {
    static final String CACHE_NAME = "sw_update_info.json";

    static ArrayList<JSONObject> loadUpdateInfo(Context context) {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        File file = new File(Util.getCachesDir(context), CACHE_NAME);
        try {
            FileInputStream in = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            in.close();
            JSONArray entries = new JSONArray(new String(bytes, "UTF-8"));
            for (int i = 0; i < entries.length(); i++) {
                list.add(entries.getJSONObject(i));
            }
        } catch (Exception e) {
            // no cache yet
        }
        return list;
    }
}
