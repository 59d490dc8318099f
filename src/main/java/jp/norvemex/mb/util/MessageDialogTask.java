/*
 * Fetches a service message in the background and, on the main thread, shows it as a dialog tagged
 * "MESSAGE_DIALOG" when it is complete and not dismissed for good. Automatic updates on the
 * application are switched off in onPreExecute and switched back on along every later path:
 * cancellation, each early return, caught exceptions and after the dialog is shown. context must
 * be a DataUsageBaseActivity; for any other kind the cast failure is logged and no dialog is
 * shown.
 */
package jp.norvemex.mb.util;

import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import jp.norvemex.mb.dtm.DataUsageBaseActivity;
import jp.norvemex.mb.dtm.ServiceMessageDialog;
import jp.norvemex.mb.dtm.ZoneApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDialogTask extends AsyncTask<Void, Void, JSONObject> {
    private Context context;
    private ZoneApplication app;
    
    public MessageDialogTask(Context context, ZoneApplication app) {
    	this.context = context;
    	this.app = app;
    }
    
    @Override
    protected void onPreExecute() {
        // １重表示を制御するため
    	try {
    		DataUsageBaseActivity activity = (DataUsageBaseActivity)context;
	        // A dialog already under this tag cancels the task, so onCancelled runs instead of
	        // onPostExecute and only one message dialog is shown at a time; the same tag is used
	        // by show below.
	        ServiceMessageDialog serviceMessageDialog = (ServiceMessageDialog)activity.getFragmentManager().findFragmentByTag("MESSAGE_DIALOG");
	        if(serviceMessageDialog != null) {
	            // 既に表示中のダイアログがある場合は中止する
	            cancel(true);
	        }
    	} catch(ClassCastException e) {
        	// パラメータが本クラスと異なるクラスのActivityの場合の例外処理
        	AppLogger.error("ClassCastException: " + e.toString());
        }
        // Runs even after a cancel or a failed cast, so onCancelled or showMessageDialog must turn
        // updates back on.
        app.setAutoUpdateEnabled(false);
    }
    
    @Override
    protected JSONObject doInBackground(Void... params){
        JSONObject messageJson = loadMessageJson(params);
        return messageJson;
    }
    
    /**
     * A null return is treated by showMessageDialog as a failed fetch.
     */
    protected JSONObject loadMessageJson(Void... params) {
    	return AppUtils.fetchServiceMessage(context);
    }
    
    @Override
    protected void onCancelled() {
        app.setAutoUpdateEnabled(true);
    }

    protected void showMessageDialog(JSONObject messageJson) {
        if(messageJson != null) {
            // getServiceMessageJson success
            try {
                DataUsageBaseActivity activity = (DataUsageBaseActivity)context; 
                if (activity.isFinishing()) {
                	app.setAutoUpdateEnabled(true);
                    return;
                }
                String line		= messageJson.has("messageid")		? messageJson.getString("messageid")	: "";
                String title    = messageJson.has("title")          ? messageJson.getString("title")        : "";
                String message  = messageJson.has("message")        ? messageJson.getString("message")      : "";
                String button	= messageJson.has("button")			? messageJson.getString("button")		: "";
                String web      = messageJson.has("web")            ? messageJson.getString("web")          : "";
                String immortal = messageJson.has("immortal")       ? messageJson.getString("immortal")     : "";
                // messageid, title and message are required, and a button needs a web value: for
                // example, button "OK" with no web skips the dialog.
                if (    line.equals("") ||
                        title.equals("") ||
                        message.equals("") ||
                        (!button.equals("") && web.equals(""))) {
                    // do not display message and change status.
                	app.setAutoUpdateEnabled(true);
                    return;
                }

                // if immortal is not equal to "1", check service message status
                if (!immortal.equals("1")) {
                    // immortal "1" bypasses this check; otherwise a message whose id matches the
                    // stored last message with notShowAgain true is suppressed. A stored message
                    // lacking either key throws JSONException, which is caught below.
                    JSONObject lastMessageJson = AppUtils.getLastServiceMessage(context);
                    if (lastMessageJson != null) {
                        String lastNum = lastMessageJson.getString("messageid");
                        boolean isNoneAppear = lastMessageJson.getBoolean("notShowAgain");
                        if (line.equals(lastNum) && isNoneAppear) {
                            // do not display message.
                        	app.setAutoUpdateEnabled(true);
                            return;
                        }
                    }
                } 

                // display message dialog
                Bundle args = new Bundle();
                args.putString("TITLE", title);
                args.putString("MESSAGE", message);
                args.putString("BUTTON", button);
                args.putString("WEB", web);
                args.putString("MESSAGEID", line);
                args.putString("IMMORTAL", immortal);
                FragmentManager fm = activity.getFragmentManager();
                ServiceMessageDialog serviceMessageDialog = new ServiceMessageDialog();
                serviceMessageDialog.setArguments(args);
                // Showing under the tag checked in onPreExecute is what blocks a second dialog
                // from a later task.
                serviceMessageDialog.show(fm, "MESSAGE_DIALOG");
            } catch(ClassCastException e) {
                // パラメータが本クラスと異なるクラスのActivityの場合の例外処理
                AppLogger.error("ClassCastException: " + e.toString());
            } catch(JSONException e) {
                AppLogger.error("JSONException: " + e.toString());
            } catch(Exception e) {
                AppLogger.error("Exception: " + e.toString());
            }
        } else {
            // getServiceMessage failed.
            AppLogger.debug("DEBUG", "getServiceMessageJson failed ");
        }
        
        // Reached after showing, after a null fetch and after any caught exception; the early
        // returns above skip this line and so re-enable updates themselves.
        app.setAutoUpdateEnabled(true);
    }
    
    @Override
    protected void onPostExecute(JSONObject messageJson) {
        showMessageDialog(messageJson);
    }
}
