/*
 * Inflates fragment_speed_limit into itself and renders a JSON traffic result as used and maximum
 * amounts, a weighted progress bar, a status title and an action button. updateView is the entry
 * point: it parses the result, then sets the timestamp, the bar and the button in that order and
 * stores the raw JSON with its time in the default SharedPreferences. On a non-zero result code or
 * malformed JSON it returns an error code that a caller can pass to showError. For a background
 * request it drops the click listener and returns no error code.
 */
package jp.norvemex.mb.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import jp.norvemex.mb.dtm.R;
import jp.norvemex.mb.dtm.ErrorMessageResolver;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedLimitView extends LinearLayout {
    Context context;
    private LinearLayout rootView;
    private TextView updatedTimeText;
    private LinearLayout trafficBar;
    private TextView currentTrafficText;
    private Button removeRestrictionButton;
    private TextView speedLimitStateText;
    private LayoutInflater layoutInflater;
    private TextView subText;
    /**
     * Shared by every instance; formats the epoch millis passed to setUpdatedTime in the default
     * time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    public SpeedLimitView(Context context) {
        this(context, null);
    }

    /**
     * Inflating with this as root attaches the layout to this view and returns this view, so
     * rootView is the view itself; bindViews must run after the inflate.
     */
    public SpeedLimitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (LinearLayout) layoutInflater.inflate(R.layout.fragment_speed_limit, this);
        bindViews();
    }

    private String getStatusTitle(int speedLimitStateValue) {
        String statusTitle = null;
        try {
            // The resource name is built from the status, e.g. 4 gives "state_4_title"; an unknown
            // name returns 0, getString(0) then throws NotFoundException and the default title is
            // used.
            int textID = context.getResources().getIdentifier(
                    String.format("state_%s_title", speedLimitStateValue),
                    "string", context.getPackageName());
            statusTitle = context.getString(R.string.state_common_title) + context.getString(textID);
        } catch (Resources.NotFoundException e) {
            AppLogger.log("No textID is found for status:" + speedLimitStateValue + " " + e.toString());
            statusTitle = context.getString(R.string.state_title_default);
        }

        return statusTitle;
    }

    private void bindViews() {
        subText = (TextView) rootView.findViewById(R.id.sub_text);
        updatedTimeText = (TextView) rootView.findViewById(R.id.updated_time);
        trafficBar = (LinearLayout) rootView.findViewById(R.id.traffic_bar);
        currentTrafficText = (TextView) rootView.findViewById(R.id.current_traffic_value);
        removeRestrictionButton = (Button) rootView.findViewById(R.id.remove_restriction_button);
        speedLimitStateText = (TextView) rootView.findViewById(R.id.speed_limit_state);
    }

    private void updateTrafficBar(int status, float usedTraffic, float maxTraffic, int usePercent, int reservePercent) {
        //現在の使用量/最大通信容量
        String curMaxTraffic = String.format("%.2fGB / %.2fGB", usedTraffic, maxTraffic);
        currentTrafficText.setText(curMaxTraffic);
        //progressbar 下部分配置
        trafficBar.removeAllViews();
        // With a weight sum of 100, the used bar takes usePercent and the filler the rest;
        // usePercent 40 gives a 40/60 split.
        trafficBar.setWeightSum(100);

        LinearLayout speedBar = (LinearLayout) layoutInflater.inflate(R.layout.speed_limit_progress, null);
        speedBar.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, usePercent));
        // Exact float equality selects the red bar and the over-limit text; a remaining amount of
        // at most 1.0 selects yellow and hides the right cap, e.g. 6.2 used of 7 leaves 0.8.
        if (maxTraffic == usedTraffic) {
            ((ImageView) speedBar.findViewById(R.id.speed_bar_left)).setImageResource(R.drawable.speed_bar_red_left);
            ((ImageView) speedBar.findViewById(R.id.speed_bar_center)).setImageResource(R.drawable.speed_bar_red_center);
            ((ImageView) speedBar.findViewById(R.id.speed_bar_right)).setImageResource(R.drawable.speed_bar_red_right);
            ((ImageView) speedBar.findViewById(R.id.speed_bar_right)).setVisibility(VISIBLE);
            subText.setText(context.getResources().getString(R.string.alert_traffic_over));
            subText.setVisibility(VISIBLE);
        } else if ((maxTraffic - usedTraffic) <= 1.0f) {
            ((ImageView) speedBar.findViewById(R.id.speed_bar_left)).setImageResource(R.drawable.speed_bar_yellow_left);
            ((ImageView) speedBar.findViewById(R.id.speed_bar_center)).setImageResource(R.drawable.speed_bar_yellow_center);
            ((ImageView) speedBar.findViewById(R.id.speed_bar_right)).setVisibility(GONE);
            subText.setText(context.getResources().getString(R.string.alert_almost_full));
            subText.setVisibility(VISIBLE);
        } else {
            subText.setVisibility(GONE);
        }

        // Status 6 or 7 replaces the sub text with the reflecting-data message; status 3 is
        // checked last and hides the sub text whatever was set before.
        if (status == 6 || status == 7) {
            subText.setText(context.getResources().getString(R.string.reflecting_data));
            subText.setVisibility(VISIBLE);
        }

        if (status == 3) {
            subText.setVisibility(GONE);
    }
        trafficBar.addView(speedBar);

        // Empty filler view with zero height that only takes up the remaining weight.
        View bgRestrictLine = new View(context);
        bgRestrictLine.setLayoutParams(new LayoutParams(0, 0, (100 - usePercent)));
        trafficBar.addView(bgRestrictLine);

        // At zero the background segment weights stay as the layout or an earlier call left them.
        if (reservePercent > 0) {
            ImageView speedBarBG = (ImageView) rootView.findViewById(R.id.speed_bar_bg_center);
            ImageView speedBarLimit = (ImageView) rootView.findViewById(R.id.speed_bar_limit_center);
            ((LayoutParams) speedBarBG.getLayoutParams()).weight = 100 - reservePercent;
            ((LayoutParams) speedBarLimit.getLayoutParams()).weight = reservePercent;
            ((ImageView) rootView.findViewById(R.id.speed_bar_bg_right)).setImageResource(R.drawable.speed_bar_limit_right);
        }
    }

    private void updateRemoveButton(int status, OnClickListener listener) {
        // Statuses 6 and 7 show no button; only 7 shows a status title.
        if (status == 6 || status == 7) {
            if (status == 7){
                speedLimitStateText.setVisibility(VISIBLE);
                speedLimitStateText.setText(getStatusTitle(status));
            }else{
                speedLimitStateText.setVisibility(GONE);
            }

            removeRestrictionButton.setVisibility(GONE);
        } else {
            speedLimitStateText.setVisibility(VISIBLE);
            speedLimitStateText.setText(getStatusTitle(status));
            removeRestrictionButton.setVisibility(VISIBLE);

            // A null listener, as in the background case, leaves a disabled button with the
            // read-only background.
            if (listener == null) {
                removeRestrictionButton.setEnabled(false);
                removeRestrictionButton.setOnClickListener(null);
                removeRestrictionButton.setBackgroundResource(R.drawable.btn_read_arrow_s_normal);
            } else {
                removeRestrictionButton.setEnabled(true);
                removeRestrictionButton.setOnClickListener(listener);
                removeRestrictionButton.setBackgroundResource(R.drawable.btn_arrow_s_pressable);
                // Statuses 3, 4 and 5 get dark blue text on an enabled button; other statuses get
                // the normal button title color.
                if (status == 3 || status == 4 || status == 5) {
                    removeRestrictionButton.setTextColor(context.getResources().getColor(R.color.dark_blue));
                } else {
                    removeRestrictionButton.setTextColor(context.getResources().getColor(R.color.btn_title));
                }
            }

            try {
                // The label comes from "state_<status>_button_title"; if that resource is missing
                // the button is hidden.
                int textID =
                        context.getResources().getIdentifier(
                                String.format("state_%s_button_title", status),
                                "string", context.getPackageName());
                removeRestrictionButton.setText(context.getResources().getString(textID));
            } catch (Resources.NotFoundException e) {
                AppLogger.log("No textID is found for status:" + status + " " + e.toString());
                removeRestrictionButton.setVisibility(GONE);
            }
        }

    }

    /**
     * commit writes synchronously, so the saved result and time are on disk when updateView
     * returns.
     */
    private void saveResult(String result, long updatedTime) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString("speed_limit_api_result", result);
        prefs.putLong("speed_limit_api_updated_time", updatedTime);
        prefs.commit();
    }

    private void setUpdatedTime(long updatedTime) {
        String updated = dateFormat.format(updatedTime);
        updatedTimeText.setText(context.getString(R.string.updated_time) + updated);
    }

    /**
     * Returns null on success, on null input and on any background failure; otherwise the server's
     * errorCode, or "999" when the JSON cannot be read.
     */
    public String updateView(String result, long updatedTime, OnClickListener listener, boolean isBackgroundAPI) {
        AppLogger.log("post updateView", result);
        if (result == null) {
            return null;
        }

        if (isBackgroundAPI) {
            listener = null;
        }

        try {
            JSONObject resultJson = new JSONObject(result);
            String resultCode = resultJson.getString("resultCode");
            if (resultCode.equals("0")) {
                // Only the first list entry is used, and its numeric fields arrive as strings and
                // are parsed here.
                JSONObject data = resultJson.getJSONArray("customerTrafficList").getJSONObject(0);
                float usedFlow = Float.parseFloat(data.getString("useData"));
                float maxFlow = Float.parseFloat(data.getString("maxData"));
                int status = Integer.parseInt(data.getString("status"));
                int usePercent = Integer.parseInt(data.getString("usePercent"));
                int reservePercent = Integer.parseInt(data.getString("reservePercent"));
                setUpdatedTime(updatedTime);
                updateTrafficBar(status, usedFlow, maxFlow, usePercent, reservePercent);
                updateRemoveButton(status, listener);
                // The result is saved only after all parts have been rendered from it.
                saveResult(result, updatedTime);
            } else if (!isBackgroundAPI) {
                return resultJson.getString("errorCode");
            }
        } catch (JSONException e) {
            if (!isBackgroundAPI) {
                return "999";
            }
        }
        return null;
    }

    public void showError(String errorCode) {
        LinearLayout errorView = (LinearLayout) rootView.findViewById(R.id.error_message_view);
        errorView.setVisibility(View.VISIBLE);
        TextView errorMes = (TextView) rootView.findViewById(R.id.error_message);
        errorMes.setText(ErrorMessageResolver.getMessage(context, errorCode));
        //「001」「003」「006」「007」「999」の場合は、My SoftBankへのボタンを表示しない
        if (!(errorCode.equals("001") || errorCode.equals("003") || errorCode.equals("006") || errorCode.equals("007") || errorCode.equals("999"))) {
            Button toMySoftbank = (Button) rootView.findViewById(R.id.to_my_softbank_button);
            toMySoftbank.setBackgroundResource(R.drawable.speed_btn_background);
            toMySoftbank.setVisibility(View.VISIBLE);
            toMySoftbank.setTextColor(context.getResources().getColor(R.color.dark_blue));
            toMySoftbank.setText(context.getString(R.string.to_my_softbank));
            toMySoftbank.setOnClickListener(new MySoftbankClickListener(this));
        }
    }
}
