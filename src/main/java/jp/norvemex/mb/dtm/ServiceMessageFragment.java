/*
 * Builds a debug screen for the service-message feature. It shows what was last saved about a
 * fetched message, lets the JSON source URL be edited, and offers two actions. onActivityCreated
 * first reads the saved message JSON through AppUtils, then builds read-only rows from that
 * snapshot. The clear action recreates the fragment so those rows reflect the cleared storage. The
 * fetch action runs FetchJsonTask, which fetches in the background and shows the result in a
 * dialog.
 */
package jp.norvemex.mb.dtm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceMessageFragment extends BasePreferenceFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final DataUsageBaseActivity activity = (DataUsageBaseActivity) getActivity();
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // These defaults are shown when nothing is saved or parsing fails: a blank ID, a flag of
        // false and a blank time.
        String lastMsgId = "";
        boolean lastNotShowAgainFlag = false;
        String lastTimeText = "";
        // getString, getBoolean and getLong throw JSONException on a missing or mistyped key,
        // which is caught below. Values read before the failing key are kept. For example, a saved
        // object with messageid but no notShowAgain shows the ID, いいえ and a blank time.
        try {
            JSONObject saved = AppUtils.getLastServiceMessage(activity.getApplicationContext());
            if (saved != null) {
                lastMsgId = saved.getString("messageid");
                lastNotShowAgainFlag = saved.getBoolean("notShowAgain");
                Date date = new Date(saved.getLong("timeMillis"));
                // The date is formatted in the device's default time zone. For example, a
                // timeMillis of 0 in UTC reads 1970年01月01日 00:00:00.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                lastTimeText = sdf.format(date);
            }
        } catch (JSONException ex) {
            AppLogger.warn("Parse Message Json Failed: " + ex.toString());
        }

        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle("メッセージ機能");
        preferenceScreen.addPreference(category);

        final EditTextPreference jsonUrl = new EditTextPreference(activity);
        jsonUrl.setKey("service_message_url");
        jsonUrl.setTitle("json取得先URL");
        String url = AppUtils.getServiceMessageJsonUrl(activity);
        // A null or empty stored URL falls back to the string resource, so the summary is never
        // blank when the screen is built.
        if (url == null || url.equals("")) {
            url = activity.getString(R.string.sevice_message_json_url);
        }
        jsonUrl.setSummary(url);
        jsonUrl.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        jsonUrl.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Returning true stores the typed text, even when it is empty. The summary
                        // then shows the resource URL, matching what the fallback above displays
                        // on the next build.
                        String text = newValue.toString();
                        if (text.equals("")) {
                            text = activity.getString(R.string.sevice_message_json_url);
                        }
                        preference.setSummary(text);
                        return true;
                    }
                });
        category.addPreference(jsonUrl);

        // These rows have no key and are snapshots taken at creation, so they do not update when
        // the stored message changes.
        Preference lastFetchTime = new Preference(activity);
        lastFetchTime.setTitle("前回取得日時");
        lastFetchTime.setSummary(lastTimeText);
        category.addPreference(lastFetchTime);

        Preference storedMessageId = new Preference(activity);
        storedMessageId.setTitle("前回取得されたメッセージID");
        storedMessageId.setSummary(lastMsgId);
        category.addPreference(storedMessageId);

        Preference notShowAgainFlag = new Preference(activity);
        notShowAgainFlag.setTitle("今後表示しない");
        notShowAgainFlag.setSummary(lastNotShowAgainFlag ? "はい" : "いいえ");
        category.addPreference(notShowAgainFlag);

        Preference clearSavedMessage = new Preference(activity);
        clearSavedMessage.setTitle("保存された情報をクリアする");
        clearSavedMessage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.clearLastServiceMessage(activity);
                // Replacing this fragment with a fresh instance reruns onActivityCreated, so the
                // rows re-read the cleared message. This assumes R.id.container is the container
                // that holds this fragment.
                activity.getFragmentManager().beginTransaction()
                        .replace(R.id.container, new ServiceMessageFragment())
                        .commit();
                return true;
            }
        });
        category.addPreference(clearSavedMessage);

        Preference fetchJson = new Preference(activity);
        fetchJson.setTitle("json取得（無条件）");
        fetchJson.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each click creates a new task, because an AsyncTask instance can only be
                // executed once.
                new FetchJsonTask(activity).execute();
                return true;
            }
        });
        category.addPreference(fetchJson);
    }

    /**
     * This is an inner class that keeps the activity, both as the Context for the fetch and as the
     * owner of the result dialog.
     */
    class FetchJsonTask extends AsyncTask<Void, Void, JSONObject> {
        DataUsageBaseActivity activity;

        public FetchJsonTask(DataUsageBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
        }

        protected JSONObject fetchJson(Void... args) {
            return AppUtils.fetchServiceMessage(activity);
        }

        protected void showResult(JSONObject json) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // A null result shows a fixed failure text; otherwise the whole JSON object is printed
            // as a single string.
            String message = json != null ? json.toString() : "json取得失敗。";
            builder.setMessage(message);
            builder.setPositiveButton(" OK ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // This runs on a background thread, so the fetch stays off the main thread.
            return fetchJson(params);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // This runs on the main thread, where building and showing the dialog is allowed.
            showResult(result);
        }
    }
}
