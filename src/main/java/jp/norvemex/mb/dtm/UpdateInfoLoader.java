package jp.norvemex.mb.dtm;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.norvemex.mb.util.Util;

/**
 * Fetches the software-update notices (a JSON array of {title, date, url}) served at
 * Util.getSwUpdateInfoUrl. Network I/O: call it off the main thread.
 */
class UpdateInfoLoader {
    static ArrayList<JSONObject> loadUpdateInfo(Context context) {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) Util.openConnectionWithUserAgent(context, new URL(Util.getSwUpdateInfoUrl(context)));
            connection.setConnectTimeout(Util.getConnectTimeoutMillis(context));
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int read; (read = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < entries.length(); i++) {
                list.add(entries.getJSONObject(i));
            }
        } catch (Exception e) {
            // server unreachable, no notices for this model, or not a notice list
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return list;
    }
}
