/*
 * Shows a message dialog whose title, text, button label, link, id and IMMORTAL flag come from the
 * fragment arguments. The optional action button records a Google Analytics tap event, opens the
 * link and dismisses; the close button dismisses; a checkbox toggles checked. The back key and
 * outside taps cannot close it. On dismissal the message id and checked value are saved through
 * AppUtils.saveLastServiceMessage, and a screen view is sent when the view is built.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class ServiceMessageDialog extends DialogFragment {

    String messageId = "";
    String webUrl = "";
    ImageButton checkBox = null;
    Boolean checked = false;

    /**
     * Set on attach and replaced by the activity in onCreateView; used to open the link and to
     * save on dismiss.
     */
    Context context;

    /**
     * 画面表示ログ送信
     */
    protected void sendScreenView() {
        // Any failure here, such as a host application that is not a ZoneApplication, is only
        // logged, so the dialog still shows.
        try {
            Activity activity = getActivity();
            Tracker t = ((ZoneApplication) activity.getApplication()).getTracker();
            String screen_name = "メッセージ画面";
            // ヒット送信
            t.setScreenName(screen_name);
            AppLogger.debug("DEBUG", "GAv4 Screen name: " + screen_name);
            // The custom dimension index comes from an integer resource, and its value is the
            // device model.
            t.send(((new HitBuilders.ScreenViewBuilder())
                    .setCustomDimension(activity.getResources().getInteger(
                            R.integer.zone_ga_custom_dimension_build_model),
                            AppUtils.getDeviceModel(activity)))
                    .build());
        } catch (Exception e) {
            AppLogger.debug("DEBUG", "GAv4 send failed: " + e.toString());
        }
    }

    /**
     * タップログ送信
     */
    protected void sendTapEvent() {
        Activity activity = getActivity();
        try {
            AppUtils.sendGaEventWithLabel(activity.getApplication(), "告知ボタン押下", "ブラウザ", messageId);
            AppLogger.debug("DEBUG", "GAv4 Category: 告知ボタン押下 Event: ブラウザ Label: " + messageId);
        } catch (Exception e) {
            AppLogger.debug("DEBUG", "GAv4 send failed: " + e.toString());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    /**
     * UI構築
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = this.getActivity();
        View view;

        view = inflater.inflate(R.layout.dialog_service_message, container, false);

        Dialog dialog = getDialog();
        // A transparent background and no title leave only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the back key means only the buttons can close the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        Bundle arguments = getArguments();
        messageId = arguments.getString("MESSAGEID");

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(arguments.getString("TITLE"));

        TextView message = (TextView) view.findViewById(R.id.message);
        message.setText(arguments.getString("MESSAGE"));
        message.setMovementMethod(new ScrollingMovementMethod());

        Button okButton = (Button) view.findViewById(R.id.okButton);
        String buttonLabel = arguments.getString("BUTTON");
        webUrl = arguments.getString("WEB");
        // An empty BUTTON label hides the action button.
        if (!buttonLabel.equals("")) {
            okButton.setText(buttonLabel);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    sendTapEvent();
                    if(!webUrl.toLowerCase().startsWith("file:")) {
                        try {
                            context.startActivity(AppUtils.createIntentForUrl(context, webUrl, false));
                        } catch (Exception e) {
                            AppLogger.warn("Open URL failed: " + e.toString());
                        }
                    }
                    // Unlike dismiss, this does not throw if the host has already saved its state.
                    dismissAllowingStateLoss();
                }
            });
        } else {
            okButton.setVisibility(View.GONE);
        }

        Button closeButton = (Button) view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout checkLayout = (LinearLayout) view.findViewById(R.id.checkboxLayout);
        checkBox = (ImageButton) view.findViewById(R.id.checkboxImage);
        TextView checkText = (TextView) view.findViewById(R.id.checkboxText);

        // Shared by the image and its text, so a tap on either toggles the state and swaps the
        // drawable.
        View.OnClickListener checkHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = !checked;
                checkBox.setBackgroundResource((checked) ? R.drawable.oph_checkboxbutton : R.drawable.oph_checkboxbutton_nocheck);
            }
        };

        checkBox.setOnClickListener(checkHandler);
        checkText.setOnClickListener(checkHandler);

        String immortal = arguments.getString("IMMORTAL");
        // IMMORTAL "1" hides both close and checkbox and saves the message with false at once, so
        // only the action button, if shown, can close the dialog.
        if(immortal != null && immortal.equals("1")) {
            closeButton.setVisibility(View.GONE);
            checkLayout.setVisibility(View.GONE);
            AppUtils.saveLastServiceMessage(context, messageId, false);
        }

        sendScreenView();

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs however the dialog closes; checked is still false unless the user toggled the box.
        AppUtils.saveLastServiceMessage(context, messageId, checked);
    }
}
