/*
 * Static helpers for the FIDO sign-in flow: they choose the start-up screen sequence, show error,
 * prompt and toast dialogs, start authentication through SBFidoManager, and send an encrypted
 * cancel result back to a calling app. Shared state lives in two places. The default
 * SharedPreferences hold the tutorial resume data, the dialog_005 timestamp, id_provider_id and
 * several boolean flags. ZoneApplication holds the logged-in and from-web flags and the pending
 * and launch intents. handleOtherAppIntent sets those ZoneApplication fields, determineSequence
 * and startAuthentication read them, and sendCancelResult clears them through resetAppState. The
 * error-dialog methods map a service and code to a string-resource dialog, and some of them clear
 * id_provider_id along the way.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.auth.SsoException;
import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class FidoUtil {

    /**
     * Preference key for a FIDO JSON encryption key; saveFidoJsonEncKey writes it and
     * getFidoJsonEncKey reads it back, and the shown code does nothing else with it.
     */
    private static final String PREF_FIDO_JSON_ENC_KEY = "SBFidoUtil.PREF_FIDO_JSON_ENC_KEY";

    /**
     * Holds the epoch second of the last dialog_005 display; saveDialog005Time writes it and
     * shouldRedisplayDialog005 compares against it.
     */
    private static final String PREF_SHOW_DIALOG005_DATETIME = "SBFidoUtil.PREF_SHOW_DIALOG005_DATETIME";
    /**
     * Thirty days in seconds: 30 × 24 × 60 × 60 = 2,592,000. The L on the last factor makes the
     * final product a long.
     */
    private static final long TIME_TO_REDISPLAY_SECONDS = 30 * 24 * 60 * 60L;

    /**
     * These three keys together store which sequence, which activity class and which boolean to
     * resume a tutorial with. saveTutorialState writes all three, clearTutorialPrefs removes all
     * three, and getTutorialIntent consumes them.
     */
    private static final String PREF_KEEP_TUTORIAL_010_OR_011_SEQ_NO = "SBFidoUtil.PREF_KEEP_TUTORIAL_010_OR_011_SEQ_NO";
    private static final String PREF_KEEP_TUTORIAL_010_OR_011_CALLING_CLASSNAME = "SBFidoUtil.PREF_KEEP_TUTORIAL_010_OR_011_CALLING_CLASSNAME";
    private static final String PREF_KEEP_TUTORIAL_010_OR_011 = "SBFidoUtil.PREF_KEEP_TUTORIAL_010_OR_011";
    /**
     * Action and extra placed on the resume intent built by getTutorialIntent, so the target
     * activity can tell it was relaunched from saved tutorial state.
     */
    private static final String INTENT_ACTION_START_FOR_RESULT = "SBFidoUtil.INTENT_ACTION_START_FOR_RESULT";
    private static final String EXTRA_TUTORIAL_010_OR_011 =  "SBFidoUtil.EXTRA_TUTORIAL_010_OR_011";
    /**
     * Each of the next four keys backs a single boolean flag in the default preferences, with an
     * is/set pair further down; each reads false when absent.
     */
    private static final String TutorialStep3Comp = "SBFidoUtil.TutorialStep3Comp"; // tutorial step3completed.
    private static final String Tutorial011Disabled = "SBFidoUtil.Tutorial011Disabled";
    private static final String onCreated = "SBFidoUtil.onCreated";
    private static final String Page001Visible = "SBFidoUtil.Page001Visible";

    /**
     * Maps single intent flag bits to readable names for logFlags; the static block fills it once
     * when the class loads.
     */
    private static final HashMap<Integer,String> FLAG_NAMES = new HashMap<Integer,String>();
    static {
        FLAG_NAMES.put(Intent.FLAG_ACTIVITY_CLEAR_TASK,               "FLAG_ACTIVITY_CLEAR_TASK");
        FLAG_NAMES.put(Intent.FLAG_ACTIVITY_SINGLE_TOP,               "FLAG_ACTIVITY_SINGLE_TOP");
        FLAG_NAMES.put(0x00400000,                                    "FLAG_ACTIVITY_BROUGHT_TO_FRONT");
        FLAG_NAMES.put(Intent.FLAG_ACTIVITY_CLEAR_TOP,                "FLAG_ACTIVITY_CLEAR_TOP");
        FLAG_NAMES.put(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,     "FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS");
        FLAG_NAMES.put(Intent.FLAG_ACTIVITY_FORWARD_RESULT,           "FLAG_ACTIVITY_FORWARD_RESULT");
        FLAG_NAMES.put(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY,    "FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY");
        FLAG_NAMES.put(Intent.FLAG_ACTIVITY_MULTIPLE_TASK,            "FLAG_ACTIVITY_MULTIPLE_TASK");
        FLAG_NAMES.put(0x00080000,                                    "FLAG_ACTIVITY_NEW_DOCUMENT");
        FLAG_NAMES.put(Intent.FLAG_ACTIVITY_NEW_TASK,                 "FLAG_ACTIVITY_NEW_TASK");
        FLAG_NAMES.put(Intent.FLAG_ACTIVITY_NO_ANIMATION,             "FLAG_ACTIVITY_NO_ANIMATION");
        FLAG_NAMES.put(Intent.FLAG_ACTIVITY_NO_HISTORY,               "FLAG_ACTIVITY_NO_HISTORY");
        FLAG_NAMES.put(0x00040000,                                    "FLAG_ACTIVITY_NO_USER_ACTION");
        FLAG_NAMES.put(0x01000000,                                    "FLAG_ACTIVITY_PREVIOUS_IS_TOP");
        FLAG_NAMES.put(0x00020000,                                    "FLAG_ACTIVITY_REORDER_TO_FRONT");
        FLAG_NAMES.put(0x00200000,                                    "FLAG_ACTIVITY_RESET_TASK_IF_NEEDED");
        FLAG_NAMES.put(0x00002000,                                    "FLAG_ACTIVITY_RETAIN_IN_RECENTS");
        FLAG_NAMES.put(0x00004000,                                    "FLAG_ACTIVITY_TASK_ON_HOME");
        FLAG_NAMES.put(Intent.FLAG_DEBUG_LOG_RESOLUTION,              "FLAG_DEBUG_LOG_RESOLUTION");
        FLAG_NAMES.put(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES,          "FLAG_EXCLUDE_STOPPED_PACKAGES");
        FLAG_NAMES.put(Intent.FLAG_FROM_BACKGROUND,                   "FLAG_FROM_BACKGROUND");
        FLAG_NAMES.put(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,  "FLAG_GRANT_PERSISTABLE_URI_PERMISSION");
        FLAG_NAMES.put(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,       "FLAG_GRANT_PREFIX_URI_PERMISSION");
        FLAG_NAMES.put(Intent.FLAG_GRANT_READ_URI_PERMISSION,         "FLAG_GRANT_READ_URI_PERMISSION");
        FLAG_NAMES.put(Intent.FLAG_GRANT_WRITE_URI_PERMISSION,        "FLAG_GRANT_WRITE_URI_PERMISSION");
        FLAG_NAMES.put(Intent.FLAG_INCLUDE_STOPPED_PACKAGES,          "FLAG_INCLUDE_STOPPED_PACKAGES");
        // For these five keys the existing entry is read first and the new name is appended after
        // a slash, so a bit that already had a name logs both, as in "X/FLAG_RECEIVER_FOREGROUND".
        // If the key had no entry, get returns null and the text begins with "null/".
        FLAG_NAMES.put(Intent.FLAG_RECEIVER_FOREGROUND,               FLAG_NAMES.get(Intent.FLAG_RECEIVER_FOREGROUND) + "/FLAG_RECEIVER_FOREGROUND");
        FLAG_NAMES.put(Intent.FLAG_RECEIVER_NO_ABORT,                 FLAG_NAMES.get(Intent.FLAG_RECEIVER_NO_ABORT) + "/FLAG_RECEIVER_NO_ABORT");
        FLAG_NAMES.put(Intent.FLAG_RECEIVER_REGISTERED_ONLY,          FLAG_NAMES.get(Intent.FLAG_RECEIVER_REGISTERED_ONLY) + "/FLAG_RECEIVER_REGISTERED_ONLY");
        FLAG_NAMES.put(Intent.FLAG_RECEIVER_REPLACE_PENDING,          FLAG_NAMES.get(Intent.FLAG_RECEIVER_REPLACE_PENDING) + "/FLAG_RECEIVER_REPLACE_PENDING");
        FLAG_NAMES.put(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET,    FLAG_NAMES.get(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET) + "/FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET");
    }

    public static String EXTRA_OVERLAY_INTENT = "SBFidoUtil.EXTRA_OVERLAY_INTENT";

    // screen sequence determined from the launch state
    public enum SequenceState {
        SEQ_NO_MATCH,
        SEQ_121,
        SEQ_151,
        SEQ_152,
        SEQ_221,
        SEQ_243,
        SEQ_246,
    }

    /**
     * Returns an intent that reopens the activity saved by saveTutorialState, but only when the
     * saved sequence equals seq and a class name was saved; otherwise it returns null. The saved
     * state is cleared on every call, match or not, so a resume intent can be obtained once.
     * Example: saved SEQ_151 with class X; asking for SEQ_151 yields an explicit intent to X,
     * while asking for SEQ_152 yields null and also discards the saved SEQ_151.
     */
    public static Intent getTutorialIntent(final Context context, final SequenceState seq) {

        Intent ret = null;
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing saved, the default ordinal makes prefSeq SEQ_NO_MATCH, so a caller passing
        // SEQ_NO_MATCH still gets null because no class name is stored.
        final SequenceState prefSeq = FidoUtil.sequenceFromOrdinal(pref.getInt(FidoUtil.PREF_KEEP_TUTORIAL_010_OR_011_SEQ_NO, FidoUtil.SequenceState.SEQ_NO_MATCH.ordinal()));
        if (prefSeq == seq) {
            final String calling_classname = pref.getString(PREF_KEEP_TUTORIAL_010_OR_011_CALLING_CLASSNAME, null);
            if (calling_classname != null) {
                ret = new Intent();
                // The saved class name is used exactly as stored, inside the fixed package name.
                ret.setClassName("jp.norvemex.mb.dtm", calling_classname);
                ret.setAction(INTENT_ACTION_START_FOR_RESULT);
                ret.putExtra(EXTRA_TUTORIAL_010_OR_011, pref.getBoolean(PREF_KEEP_TUTORIAL_010_OR_011, false));
            }
        }

        FidoUtil.clearTutorialPrefs(context);

        return ret;
    }

    /**
     * Converts a stored ordinal back to a constant by indexing the constant array. Valid input is
     * 0 to 6 for the seven constants; anything outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static SequenceState sequenceFromOrdinal(final int value){
        final SequenceState[] sequences = SequenceState.class.getEnumConstants();
        return sequences[value];
    }

    /**
     * Picks the screen sequence from four inputs: whether the app was entered from another app
     * (isLoggedIn) or from the web, whether the terms were agreed, whether a layout mode is set,
     * and whether id_provider_id is stored. Every branch assigns a concrete sequence, so
     * SEQ_NO_MATCH is never returned.
     */
    public static SequenceState determineSequence(final Context activity) {
        AppLogger.flush();
        final ZoneApplication app = (ZoneApplication)activity.getApplicationContext();
        // The terms flag lives in the private "pref" file, while id_provider_id lives in the
        // default preferences, so the two reads must use these separate stores.
        final SharedPreferences pref = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        final SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        final boolean agree =
                pref.getBoolean("terms_of_use_agreed_flag-4", false);
        // A layout mode of -1 counts as not yet laid out.
        final boolean notLayouted = (LayoutModePreference.getLayoutMode(activity.getApplicationContext()) == -1);
        final String idp_id = defaultSP.getString("id_provider_id", null);
        final boolean fromOtherApp = app.isLoggedIn();
        final boolean fromWeb = app.isFromWeb();

        AppLogger.verbose(String.format("fromOtherApp: %b", fromOtherApp));
        AppLogger.verbose(String.format("hasAgree: %b", agree));
        AppLogger.verbose(String.format("unselectedLayout: %b", notLayouted));
        AppLogger.verbose(String.format("idp_id: %s", idp_id));

        SequenceState ret = SequenceState.SEQ_NO_MATCH;

        // Traced: entered from the web, terms agreed and no id_provider_id gives SEQ_243; the same
        // with an id gives SEQ_246; terms not agreed gives SEQ_221 whatever the id.
        if (fromOtherApp || fromWeb) {
            if (agree) {
                if (idp_id == null) {
                    ret = SequenceState.SEQ_243;
                } else {
                    ret = SequenceState.SEQ_246;
                }
            } else {
                ret = SequenceState.SEQ_221;
            }
        } else {
            // A normal launch does not consult the terms flag. No layout mode gives SEQ_121
            // whatever the id; otherwise no id gives SEQ_152 and an id gives SEQ_151.
            if (notLayouted) {
                if (idp_id == null) {
                    ret = SequenceState.SEQ_121;
                } else {
                    ret = SequenceState.SEQ_121;
                }
            } else {
                if (idp_id == null) {
                    ret = SequenceState.SEQ_152;
                } else {
                    ret = SequenceState.SEQ_151;
                }
            }
        }

        return ret;
    }

    /**
     * Builds and displays a titled dialog from two string resources; the returned dialog is
     * already showing because createMessageDialog calls show().
     */
    public static AlertDialog showDialogRes(final Activity activity,
                                            final int titleRes, final int msgRes,
                                            final DialogInterface.OnClickListener okHandler) {
        return createDialogFromRes(activity, titleRes, msgRes, okHandler);
    }

    /**
     * The three numbered helpers below show fixed-resource dialogs and discard the returned
     * AlertDialog, so their callers hold no reference to dismiss them.
     */
    public static void showDialog008(final Activity activity, final DialogInterface.OnClickListener okHandler) {
        createDialogFromRes(activity, R.string.dialog_008_title, R.string.dialog_008_msg, okHandler);
    }

    public static void showDialog009(final Activity activity, final DialogInterface.OnClickListener okHandler) {
        createDialogFromRes(activity, R.string.dialog_009_title, R.string.dialog_009_msg, okHandler);
    }

    public static void showDialog012(final Activity activity, final DialogInterface.OnClickListener okHandler) {
        createDialogFromRes(activity, R.string.dialog_012_title, R.string.dialog_012_msg, okHandler);
    }

    public static AlertDialog createDialogFromRes(final Activity activity,
                                                  final int titleRes, final int msgRes,
                                                  final DialogInterface.OnClickListener okHandler) {
        final String title = activity.getString(titleRes);
        final String msg = activity.getString(msgRes);
        return createMessageDialog(activity, title, msg, okHandler);
    }

    /**
     * The message comes from SsoException.getErrorMessage for the service and code; the title is
     * null, so the dialog shows only a message.
     */
    public static AlertDialog createDialog(final Activity activity, final String service, final String code,
                   final DialogInterface.OnClickListener okHandler) {

        final String msg = SsoException.getErrorMessage(service, code);
        return createMessageDialog(activity, null, msg, okHandler);
    }

    /**
     * Error 003 dialog from fixed resources; showErrorDialog and showErrorDialogType7 delegate to
     * it for NOT_ENROLLED_CLIENT.
     */
    public static AlertDialog createDialog003(final Activity activity,
                                              final DialogInterface.OnClickListener okHandler) {
        return showDialogRes(activity, R.string.error_003_title, R.string.error_003_msg, okHandler);
    }

    /**
     * Shows the dialog_005 registration prompt only when all of these hold: no id_provider_id is
     * stored, the prepaid flag is false, either page 001 is marked visible or a layout mode is
     * set, and more than 30 days have passed since the prompt was last shown. Otherwise it returns
     * null without showing anything, so callers must handle null.
     */
    public static AlertDialog createAuthDialog(final Activity activity,
                                               final DialogInterface.OnCancelListener cancelHandler,
                                               final View.OnClickListener helpHandler,
                                               final View.OnClickListener cancelButtonHandler) {
        AlertDialog dialog = null;

        final boolean hasPrepaid = PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("my_softbank_prepaid_contract", false);

        if (!hasIdProviderId(activity.getApplicationContext()) && !hasPrepaid) {
            // Skips the prompt when page 001 is not marked visible and the layout mode is still
            // -1.
            if (!isPage001Visible(activity.getApplicationContext()) && -1 == LayoutModePreference.getLayoutMode(activity)) {
                AppLogger.flush();
            } else {
                if (!shouldRedisplayDialog005(activity.getApplicationContext())) {
                    AppLogger.flush();
                } else {
                    // Showing the prompt also records the time, so another call within the
                    // interval returns null.
                    dialog = createPlaceholderDialog(activity, cancelHandler, helpHandler, cancelButtonHandler);
                }
            }
        } else {
            AppLogger.flush();
        }
        return dialog;
    }

    /**
     * Maps a FIDO error to a message dialog and returns it already shown, or returns null when
     * nothing is shown. The service is checked first: FIDO_APP_ERROR forces dialog 5 with no
     * suffix whatever the code. Otherwise the code selects the dialog number and an error suffix
     * that is formatted into the message resource.
     */
    public static AlertDialog createErrorDialog(final Activity activity,
                                                final String service, final String code, final String message,
                                                final DialogInterface.OnClickListener okHandler) {
        AlertDialog ret = null;
        String suffix = "";
        // Unmatched codes keep this default and reach dialog 5 with an empty suffix after an error
        // log, so they still show a dialog.
        int dialogNo = 5;

        AppLogger.flush();

        if ("FIDO_APP_ERROR".equals(service)) {
            dialogNo = 5;
        } else if ("RP_SERVER_ERROR".equals(code)) {
            dialogNo = 5;
            suffix = "(E-1)";
        } else if ("AUTHENTICATION_FAILURE".equals(code)) {
            dialogNo = 2;
        } else if ("AUTHENTICATION_CANCEL".equals(code)) {
            AppLogger.debug(String.format("match errorCode:%s", code));
            return ret;
        } else if ("CONNECTION_ERROR".equals(code)) {
            dialogNo = 5;
            suffix = "(E7)";
        } else if ("CLIENT_ERROR".equals(code)) {
            dialogNo = 5;
            suffix = "(E9)";
        } else if ("OTHER_ERROR".equals(code)) {
            dialogNo = 5;
            suffix = "(E11)";
        } else if ("NOT_ENROLLED_CLIENT".equals(code)) {
            // Not-enrolled results remove the stored id_provider_id before dialog 1 is shown,
            // which changes later decisions in determineSequence and createAuthDialog.
            clearIdProviderId(activity);
            dialogNo = 1;
        } else if ("NOT_ENROLLED_SERVER".equals(code)) {
            clearIdProviderId(activity);
            dialogNo = 1;
        } else if ("SERVER_RESPONSE_ERROR".equals(code)) {
            dialogNo = 5;
            suffix = "(E50)";
        } else if ("SERVER_ERROR_250".equals(code)) {
            dialogNo = 5;
            suffix = "(E250)";
        } else if ("SERVER_ERROR_251".equals(code)) {
            dialogNo = 5;
            suffix = "(E251)";
        } else if ("SERVER_ERROR_252".equals(code)) {
            dialogNo = 5;
            suffix = "(E252)";
        } else if ("SERVER_ERROR_253".equals(code)) {
            dialogNo = 5;
            suffix = "(E253)";
        } else if ("SERVER_ERROR_254".equals(code)) {
            dialogNo = 5;
            suffix = "(E254)";
        } else if ("SERVER_ERROR_255".equals(code)) {
            dialogNo = 5;
            suffix = "(E255)";
        } else if ("SERVER_ERROR_307".equals(code)) {
            clearIdProviderId(activity);
            dialogNo = 1;
        } else if ("SERVER_ERROR_400".equals(code)) {
            dialogNo = 5;
            suffix = "(E400)";
        } else if ("SERVER_ERROR_401".equals(code)) {
            dialogNo = 5;
            suffix = "(E401)";
        } else if ("SERVER_ERROR_430".equals(code)) {
            dialogNo = 5;
            suffix = "(E430)";
        } else if ("SERVER_ERROR_500".equals(code)) {
            dialogNo = 5;
            suffix = "(E500)";
        } else if ("NOT_ENROLLED_CLIENT".equals(code)) {
            return createDialog003(activity, okHandler);
        } else {
            // default case
            AppLogger.error(String.format("no match errorCode:%s", code));
        }

        final String title;
        final String msg;

        // The branches above assign 1, 2 or 5. The messages for 4, 5 and 6 are format strings that
        // take the suffix, while 1 and 2 are plain text.
        switch (dialogNo) {
            case 1:
                title = activity.getString(R.string.error_001_title);
                msg = activity.getString(R.string.error_001_msg);
                break;
            case 2:
                title = activity.getString(R.string.error_002_title);
                msg = activity.getString(R.string.error_002_msg);
                break;
            case 4:
                title = activity.getString(R.string.error_004_title);
                msg = String.format(activity.getString(R.string.error_004_msg), suffix);
                break;
            case 5:
                title = activity.getString(R.string.error_005_title);
                msg = String.format(activity.getString(R.string.error_005_msg), suffix);
                break;
            case 6:
                title = activity.getString(R.string.error_006_title);
                msg = String.format(activity.getString(R.string.error_006_msg), suffix);
                break;
            default:
                // default case
                AppLogger.error(String.format("no match errorDialogNo:%d", dialogNo));
                return ret;
        }

        AppLogger.flush();

        ret = createMessageDialog(activity, title, msg, okHandler);

        return ret;
    }

    /**
     * Uses the same code table as createErrorDialog, but every reported error goes to dialog 6,
     * and nothing is returned because createMessageDialog already shows the dialog. Not-enrolled
     * codes and SERVER_ERROR_307 instead clear id_provider_id and show dialog 012.
     */
    public static void showErrorDialogType6(final Activity activity,
            final String service, final String code, final String message,
            final DialogInterface.OnClickListener okHandler) {
        String suffix = "";
        int dialogNo = 6;

        AppLogger.flush();

        // AUTHENTICATION_CANCEL has no branch here, so it reaches the default log and still gets
        // dialog 6 with an empty suffix.
        if ("FIDO_APP_ERROR".equals(service)) {
            dialogNo = 6;
        } else if ("RP_SERVER_ERROR".equals(code)) {
            dialogNo = 6;
            suffix = "(E-1)";
        } else if ("AUTHENTICATION_FAILURE".equals(code)) {
            dialogNo = 6;
        } else if ("CONNECTION_ERROR".equals(code)) {
            dialogNo = 6;
            suffix = "(E7)";
        } else if ("CLIENT_ERROR".equals(code)) {
            dialogNo = 6;
            suffix = "(E9)";
        } else if ("OTHER_ERROR".equals(code)) {
            dialogNo = 6;
            suffix = "(E11)";
        } else if ("NOT_ENROLLED_CLIENT".equals(code)) {
            clearIdProviderId(activity);
            showDialog012(activity, okHandler);
            return;
        } else if ("NOT_ENROLLED_SERVER".equals(code)) {
            clearIdProviderId(activity);
            showDialog012(activity, okHandler);
            return;
        } else if ("SERVER_RESPONSE_ERROR".equals(code)) {
            dialogNo = 6;
            suffix = "(E50)";
        } else if ("SERVER_ERROR_250".equals(code)) {
            dialogNo = 6;
            suffix = "(E250)";
        } else if ("SERVER_ERROR_251".equals(code)) {
            dialogNo = 6;
            suffix = "(E251)";
        } else if ("SERVER_ERROR_252".equals(code)) {
            dialogNo = 6;
            suffix = "(E252)";
        } else if ("SERVER_ERROR_253".equals(code)) {
            dialogNo = 6;
            suffix = "(E253)";
        } else if ("SERVER_ERROR_254".equals(code)) {
            dialogNo = 6;
            suffix = "(E254)";
        } else if ("SERVER_ERROR_255".equals(code)) {
            dialogNo = 6;
            suffix = "(E255)";
        } else if ("SERVER_ERROR_307".equals(code)) {
            clearIdProviderId(activity);
            showDialog012(activity, okHandler);
            return;
        } else if ("SERVER_ERROR_400".equals(code)) {
            dialogNo = 6;
            suffix = "(E400)";
        } else if ("SERVER_ERROR_401".equals(code)) {
            dialogNo = 6;
            suffix = "(E401)";
        } else if ("SERVER_ERROR_430".equals(code)) {
            dialogNo = 6;
            suffix = "(E430)";
        } else if ("SERVER_ERROR_500".equals(code)) {
            dialogNo = 6;
            suffix = "(E500)";
        } else if ("NOT_ENROLLED_CLIENT".equals(code)) {
            createDialog003(activity, okHandler);
            return;
        } else {
            // default case
            AppLogger.error(String.format("no match errorCode:%s", code));
        }

        switch (dialogNo) {
            case 6:
                createMessageDialog(activity,
                                    activity.getString(R.string.error_006_title),
                                    String.format(activity.getString(R.string.error_006_msg), suffix),
                                    okHandler);
                break;
            default:
                // default case
                AppLogger.error(String.format("no match errorDialogNo:%d", dialogNo));
                break;
        }
    }

    /**
     * Variant that reports through dialog 007; unlike the two before it, it neither flushes the
     * log nor clears id_provider_id. NOT_ENROLLED_CLIENT goes to the error 003 dialog.
     * NOT_ENROLLED_SERVER, SERVER_ERROR_307 and AUTHENTICATION_CANCEL have no branch, so they show
     * dialog 007 with an empty suffix after an error log.
     */
    public static void showErrorDialogType7(final Activity activity,
            final String service, final String code, final String message,
            final DialogInterface.OnClickListener okHandler) {

        String suffix = "";
        int dialogNo = 7;

        if ("FIDO_APP_ERROR".equals(service)) {
            dialogNo = 7;
        } else if ("RP_SERVER_ERROR".equals(code)) {
            dialogNo = 7;
            suffix = "(E-1)";
        } else if ("AUTHENTICATION_FAILURE".equals(code)) {
            dialogNo = 7;
        } else if ("CONNECTION_ERROR".equals(code)) {
            dialogNo = 7;
            suffix = "(E7)";
        } else if ("CLIENT_ERROR".equals(code)) {
            dialogNo = 7;
            suffix = "(E9)";
        } else if ("OTHER_ERROR".equals(code)) {
            dialogNo = 7;
            suffix = "(E11)";
        } else if ("SERVER_RESPONSE_ERROR".equals(code)) {
            dialogNo = 7;
            suffix = "(E50)";
        } else if ("SERVER_ERROR_250".equals(code)) {
            dialogNo = 7;
            suffix = "(E250)";
        } else if ("SERVER_ERROR_251".equals(code)) {
            dialogNo = 7;
            suffix = "(E251)";
        } else if ("SERVER_ERROR_252".equals(code)) {
            dialogNo = 7;
            suffix = "(E252)";
        } else if ("SERVER_ERROR_253".equals(code)) {
            dialogNo = 7;
            suffix = "(E253)";
        } else if ("SERVER_ERROR_254".equals(code)) {
            dialogNo = 7;
            suffix = "(E254)";
        } else if ("SERVER_ERROR_255".equals(code)) {
            dialogNo = 7;
            suffix = "(E255)";
        } else if ("SERVER_ERROR_400".equals(code)) {
            dialogNo = 7;
            suffix = "(E400)";
        } else if ("SERVER_ERROR_401".equals(code)) {
            dialogNo = 7;
            suffix = "(E401)";
        } else if ("SERVER_ERROR_430".equals(code)) {
            dialogNo = 7;
            suffix = "(E430)";
        } else if ("SERVER_ERROR_500".equals(code)) {
            dialogNo = 7;
            suffix = "(E500)";
        } else if ("NOT_ENROLLED_CLIENT".equals(code)) {
            createDialog003(activity, okHandler);
            return;
        } else {
            // default case
            AppLogger.error(String.format("no match errorCode:%s", code));
        }

        switch (dialogNo) {
            case 7:
                createMessageDialog(activity,
                                    activity.getString(R.string.error_007_title),
                                    String.format(activity.getString(R.string.error_007_msg), suffix),
                                    okHandler);
                break;
            default:
                // default case
                AppLogger.error(String.format("no match errorDialogNo:%d", dialogNo));
                break;
        }
    }

    /**
     * Launches authentication with one of three intents, chosen by how the app was entered.
     * postActivityName is passed in every case; returnActivity and the prompt are passed only in
     * the two branches that build a fresh SBFidoManager intent.
     */
    public static void startAuthentication(final Activity activity, final String postActivityName, final String returnActivity) {

        AppLogger.flush();

        final ZoneApplication app = (ZoneApplication)activity.getApplication();

        app.clearBusy();

        final String[] prompt;
        // The prompt is "login consent" when not on a cellular connection and "consent" when on
        // one; launchSsoBrowser applies the same rule.
        if (!AppUtils.isCellularConnected(activity.getApplicationContext())) {
            prompt = new String[]{"login consent"};
        } else {
            prompt = new String[]{"consent"};
        }

        Intent i = null;
        // Entered from another app: the pending intent from that app is copied so its extras
        // travel along; only the action is replaced and the post-activity name added.
        if (app.isLoggedIn()) {
            final Intent fromIntent = app.getPendingIntent();
            AppLogger.verbose("-------- startFromOtherIntent --------");
            logIntent(fromIntent);
            AppLogger.verbose("--------  --------");
            i = new Intent(fromIntent);
            i.putExtra("SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME", postActivityName);
            i.setAction("SBFidoManager.CALL_OTHER_REQUEST_SBFIDO_AUTHENTICATION"); // change action from SSO
        } else if (app.isFromWeb()) {
            i = new Intent(activity.getApplicationContext(), SBFidoManager.class);
            i.setAction("SBFidoManager.CALL_REQUEST_SBFIDO_AUTHENTICATION");
            i.putExtra("SBFidoManager.returnPackage", "jp.norvemex.mb.dtm");
            i.putExtra("SBFidoManager.returnActivity", returnActivity);
            i.putExtra("SBFidoManager.prompt", prompt);
            i.putExtra("SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME", postActivityName);
        } else {
            i = new Intent(activity.getApplicationContext(), SBFidoManager.class);
            i.putExtra("SBFidoManager.returnPackage", "jp.norvemex.mb.dtm");
            i.putExtra("SBFidoManager.returnActivity", returnActivity);
            i.putExtra("SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME", postActivityName);
            i.putExtra("SBFidoManager.prompt", prompt);
            i.setAction("SBFidoManager.CALL_REQUEST_SBFIDO_AUTHENTICATION");
        }


        if (i != null) {
            AppLogger.verbose("-------- startActivity intent --------");
            logIntent(i);
            AppLogger.verbose("--------  --------");
            activity.startActivity(i);
        }

        return;
    }

    /**
     * Sends an encrypted result back to the app that started the flow, then closes this side. The
     * caller's pending intent supplies STATE, KEY (a Base64 AES key), PACKAGE_NAME and
     * ACTIVITY_NAME. With no pending intent it only logs a warning and returns, leaving the
     * activity open and the app state untouched.
     */
    public static void sendCancelResult(final Activity activity,
                                        final String result, final String errorStatus,
                                        final String statusCode, final String description) {
        AppLogger.flush();

        final ZoneApplication app = (ZoneApplication)activity.getApplication();
        final Intent intent = app.getPendingIntent();
        String actionName = null;

        if (intent == null) {
            AppLogger.warn("sendDirectCancelResult: no intent from 3rd App.");
        } else {
            // STATE is echoed unchanged into the result JSON.
            final String state = intent.getStringExtra("STATE");
            actionName = "jp.norvemex.mb.sso.FIDO_AUTHENTICATION_RESULT";

            AppLogger.verbose(String.format("result:%s, errorStatus:%s, statusCode:%s, description:%s",
                                            result, errorStatus, statusCode, description));

            final String key = intent.getStringExtra("KEY");

            // json is the plaintext result, and jsonEnc carries only the IV and the ciphertext,
            // both Base64 without line wraps. A null errorStatus, statusCode or description is
            // left out of the JSON instead of being written as null.
            final JSONObject jsonEnc = new JSONObject();
            final JSONObject json = new JSONObject();

            try {
                json.put("result", result);
                json.put("state", state);

                if (errorStatus != null) {
                    json.put("error", errorStatus);
                }
                if (statusCode != null) {
                    json.put("errorCode", statusCode);
                }
                if (description != null) {
                    json.put("errorDescription", description);
                }

                AppLogger.debug("before encryption JSON: " + json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The decoded bytes become the AES key, so their length must be an AES key size (16,
            // 24 or 32 bytes); otherwise init throws and the envelope is sent without iv and
            // cipher_text.
            final byte bk[] = Base64.decode(key, Base64.NO_WRAP);
            final SecretKeySpec skey = new SecretKeySpec(bk, 0, bk.length, "AES");
            final Cipher cip;
            try {
                cip = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // Init in encrypt mode without parameters lets the provider generate a fresh IV,
                // which getIV reads back so the receiver can decrypt. If any step fails, the
                // exception is only printed and an envelope lacking iv and cipher_text is still
                // sent.
                cip.init(Cipher.ENCRYPT_MODE, skey);
                final byte[] iv = cip.getIV();
                final byte[] secret = cip.doFinal(json.toString().getBytes());
                jsonEnc.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
                jsonEnc.put("cipher_text", Base64.encodeToString(secret, Base64.NO_WRAP));
            } catch (Exception e) {
                e.printStackTrace();
            }

            final Intent rIntent = new Intent();
            rIntent.setAction(actionName);
            final String pName = intent.getStringExtra("PACKAGE_NAME");
            String aName = intent.getStringExtra("ACTIVITY_NAME");
            // A short activity name is qualified with the package: "com.example.app" and
            // "ResultActivity" become "com.example.app.ResultActivity". A name already starting
            // with the package is kept as is.
            if (aName != null && !aName.startsWith(pName)) {
                aName = pName + "." + aName;
            }
            if (aName != null) {
                rIntent.setClassName(pName, aName);
            } else {
                // With no activity name, the intent is limited to the package and resolved by its
                // action alone.
                rIntent.setPackage(pName);
            }
            rIntent.putExtra("RESULT_JSON", jsonEnc.toString());

            AppLogger.debug(String.format("sendDirectCancelResult: action:%s, returnActivity:%s",
                            rIntent.getAction(), aName));
            AppLogger.debug("RESULT_JSON: " + jsonEnc.toString());

            try {
                // NEW_TASK and CLEAR_TOP are set on the return intent. A missing target
                // (ActivityNotFoundException) is only printed, and the cleanup below still runs.
                int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK;
                rIntent.setFlags(flags);
                activity.startActivity(rIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            AppLogger.flush();
            // Broadcasts the FINISH action to any listening receivers, then finishes this
            // activity.
            final Intent finintent = new Intent("jp.norvemex.mb.dtm.FINISH");
            activity.sendBroadcast(finintent);
            activity.finish();

            // reset application state
            FidoUtil.resetAppState(activity);
            // The reset above clears the pending intent read at the start, so a second call would
            // find no intent and only warn.
            app.clearArguments();
        }
    }

    /**
     * Cancels on the user's behalf by sending a FAILURE result with OPERATION_CANCELED and the
     * ErrorCode name for 6, with no description.
     */
    public static void cancelOperation(Activity activity) {
        AppLogger.flush();
        final String errorCode = ErrorCode.getName(6);
        sendCancelResult(activity, "FAILURE", "OPERATION_CANCELED", errorCode, null);
    }

    /**
     * Third code table; it reports through dialog 004 by default. AUTHENTICATION_FAILURE gets
     * dialog 1, AUTHENTICATION_CANCEL shows dialog 008 and NOT_ENROLLED_CLIENT shows error 003;
     * id_provider_id is never cleared here. Unmatched codes are logged and still get dialog 004
     * with an empty suffix.
     */
    public static void showErrorDialog(final Activity activity,
                                       final String service, final String code, final String message,
                                       final DialogInterface.OnClickListener okHandler) {
        String suffix = "";
        int dialogNo = 4;

        if ("FIDO_APP_ERROR".equals(service)) {
            dialogNo = 4;
        } else if ("RP_SERVER_ERROR".equals(code)) {
            dialogNo = 4;
            suffix = "(E-1)";
        } else if ("AUTHENTICATION_FAILURE".equals(code)) {
            dialogNo = 1;
        } else if ("AUTHENTICATION_CANCEL".equals(code)) {
            showDialog008(activity, okHandler);
            return;
        } else if ("CONNECTION_ERROR".equals(code)) {
            dialogNo = 4;
            suffix = "(E7)";
        } else if ("CLIENT_ERROR".equals(code)) {
            dialogNo = 4;
            suffix = "(E9)";
        } else if ("OTHER_ERROR".equals(code)) {
            dialogNo = 4;
            suffix = "(E11)";
        } else if ("SERVER_RESPONSE_ERROR".equals(code)) {
            dialogNo = 4;
            suffix = "(E50)";
        } else if ("SERVER_ERROR_250".equals(code)) {
            dialogNo = 4;
            suffix = "(E250)";
        } else if ("SERVER_ERROR_251".equals(code)) {
            dialogNo = 4;
            suffix = "(E251)";
        } else if ("SERVER_ERROR_252".equals(code)) {
            dialogNo = 4;
            suffix = "(E252)";
        } else if ("SERVER_ERROR_253".equals(code)) {
            dialogNo = 4;
            suffix = "(E253)";
        } else if ("SERVER_ERROR_254".equals(code)) {
            dialogNo = 4;
            suffix = "(E254)";
        } else if ("SERVER_ERROR_255".equals(code)) {
            dialogNo = 4;
            suffix = "(E255)";
        } else if ("SERVER_ERROR_400".equals(code)) {
            dialogNo = 4;
            suffix = "(E400)";
        } else if ("SERVER_ERROR_401".equals(code)) {
            dialogNo = 4;
            suffix = "(E401)";
        } else if ("SERVER_ERROR_430".equals(code)) {
            dialogNo = 4;
            suffix = "(E430)";
        } else if ("SERVER_ERROR_500".equals(code)) {
            dialogNo = 4;
            suffix = "(E500)";
        } else if ("NOT_ENROLLED_CLIENT".equals(code)) {
            createDialog003(activity, okHandler);
            return;
        } else {
            // default case
            AppLogger.error(String.format("no match errorCode:%s", code));
        }

        final String title;
        String msg = "";
        switch (dialogNo) {
            case 1:
                title = activity.getString(R.string.error_001_title);
                msg = activity.getString(R.string.error_001_msg);
                break;
            case 4:
                title = activity.getString(R.string.error_004_title);
                msg = String.format(activity.getString(R.string.error_004_msg), suffix);
                break;
            default:
                // default case
                AppLogger.error(String.format("no match errorDialogNo:%d", dialogNo));
                return;
        }

        createMessageDialog(activity, title, msg, okHandler);
    }

    /**
     * Builds and shows a one-button dialog; the title and message may be null. Cancelling it with
     * the back key or a touch outside is routed to okHandler, so callers get the same callback
     * either way. On cancel the which argument is 0, not DialogInterface.BUTTON_POSITIVE, which a
     * handler can test to tell the two apart.
     */
    public static AlertDialog createMessageDialog(final Activity activity,
                String title, String message, final DialogInterface.OnClickListener okHandler) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, okHandler)
                .show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppLogger.verbose(String.format("okHandler: %s", okHandler));
                if (okHandler != null) {
                    okHandler.onClick(dialog, 0);
                }
            }
        });
        return dialog;
    }

    // dialog_005: the FIDO registration prompt; showing it restarts the redisplay interval
    public static AlertDialog createPlaceholderDialog(final Activity activity,
                                                final DialogInterface.OnCancelListener cancelHandler,
                                                final View.OnClickListener helpHandler,
                                                final View.OnClickListener cancelButtonHandler) {
        // Inflates dialog_005 and shows it with the given cancel listener; the layout's own
        // buttons carry the handlers instead of AlertDialog buttons.
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_005, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setOnCancelListener(cancelHandler)
                .show();
        // Handlers are paired by index: closeButton runs helpHandler and okButton runs
        // cancelButtonHandler. Each click dismisses the dialog first and then calls its handler if
        // not null; dismissing does not trigger cancelHandler.
        final int[] ids = {R.id.closeButton, R.id.okButton};
        final View.OnClickListener[] handlers = {helpHandler, cancelButtonHandler};
        for (int i = 0; i < ids.length; i++) {
            // Copied into a final local so each listener keeps its own handler instead of reading
            // the loop index later.
            final View.OnClickListener handler = handlers[i];
            view.findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (handler != null) {
                        handler.onClick(v);
                    }
                }
            });
        }
        // The time is recorded even if the user closes the dialog at once, which restarts the
        // 30-day wait.
        saveDialog005Time(activity.getApplicationContext());
        return dialog;
    }

    /**
     * Shows a short centered toast and runs runnable after the toast disappears. The toast's view
     * is wrapped in an anonymous FrameLayout whose onDetachedFromWindow fires when the toast
     * window is removed. The runnable is posted rather than run inline, so it runs after the
     * detach finishes, on the thread that detached the view.
     */
    public static void showToastThen(final Activity activity, final String message, final Runnable runnable) {
        AppLogger.flush();
        final Context context = activity.getApplicationContext();
        final int duration = Toast.LENGTH_SHORT;

        final Toast toast = Toast.makeText(context, message, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);

        final View view = toast.getView();
        // The background is applied to the original view before wrapping, so the frame stays on
        // the inner content.
        view.setBackground(context.getDrawable(R.drawable.toast_frame));

        // wraps the toast view to run the callback once the toast is removed
        new FrameLayout(activity) {
            {
                addView(toast.getView());
                toast.setView(this);
            }
            @Override
            public void onDetachedFromWindow() {
                AppLogger.flush();
                super.onDetachedFromWindow();
                if (runnable != null) {
                    new Handler().post(runnable);
                }
            }
        };

        toast.show();
    }

    /**
     * Same styling as showToastThen, without a completion callback, and it accepts any Context.
     */
    public static void showToast(Context context, String message) {
        final Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.getView().setBackground(context.getDrawable(R.drawable.toast_frame));
        toast.show();
    }

    /**
     * Removes the three tutorial resume keys in one apply; getTutorialIntent calls this after
     * every read.
     */
    public static void clearTutorialPrefs(Context context) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.remove(PREF_KEEP_TUTORIAL_010_OR_011_SEQ_NO);
        edit.remove(PREF_KEEP_TUTORIAL_010_OR_011_CALLING_CLASSNAME);
        edit.remove(PREF_KEEP_TUTORIAL_010_OR_011);
        edit.apply();
    }

    /**
     * Saves the resume point that getTutorialIntent reads. The sequence is stored by ordinal, and
     * a later call overwrites all three values.
     */
    public static void saveTutorialState(final Context context,
            final FidoUtil.SequenceState seq, final String callingClassName, final boolean forMyNumber) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(FidoUtil.PREF_KEEP_TUTORIAL_010_OR_011_SEQ_NO, seq.ordinal());
        edit.putString(FidoUtil.PREF_KEEP_TUTORIAL_010_OR_011_CALLING_CLASSNAME, callingClassName);
        edit.putBoolean(FidoUtil.PREF_KEEP_TUTORIAL_010_OR_011, forMyNumber);
        edit.apply();
    }

    /**
     * Saved in the default preferences; getFidoJsonEncKey returns it, or null if it was never
     * saved.
     */
    public static void saveFidoJsonEncKey(Context context, String encKey) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(PREF_FIDO_JSON_ENC_KEY, encKey);
        edit.apply();
    }

    /**
     * Stores the current time as whole epoch seconds (milliseconds divided by 1000, truncated),
     * the unit that shouldRedisplayDialog005 compares in.
     */
    public static void saveDialog005Time(Context context) {
        final long time = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong(PREF_SHOW_DIALOG005_DATETIME, time);
        edit.apply();
    }

    /**
     * True when any id_provider_id string is stored, including an empty one; only an absent key
     * gives false.
     */
    public static boolean hasIdProviderId(Context context) {
        boolean ret = false;
        final String idp_id = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("id_provider_id", null);
        if (idp_id != null) {
            ret = true;
        }
        return ret;
    }

    /**
     * The context is not used; every call returns the fixed 30-day value.
     */
    public static long getRedisplayInterval(Context context) {
        return TIME_TO_REDISPLAY_SECONDS;
    }

    /**
     * True when more than the interval has passed since saveDialog005Time. With no saved time, the
     * default is minus the interval, so the sum is 0 and any current time exceeds it, which makes
     * the first check true. Example: last shown at 1,000,000 s gives true only once now exceeds
     * 3,592,000 s; at exactly 3,592,000 it is still false.
     */
    public static boolean shouldRedisplayDialog005(Context context) {
        final long nowTime = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final long redispTime = getRedisplayInterval(context);
        final long dtmTime = pref.getLong(PREF_SHOW_DIALOG005_DATETIME, -redispTime);
        AppLogger.debug(String.format("redisplay dialog_005, current:%d last:%d interval:%d", nowTime, dtmTime, redispTime));
        return nowTime > dtmTime + redispTime;
    }

    public static String getFidoJsonEncKey(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(PREF_FIDO_JSON_ENC_KEY, null);
    }

    /**
     * All three conditions must hold: the USE_FINGERPRINT permission is granted, the service
     * exists and at least one fingerprint is enrolled. The null check comes before
     * hasEnrolledFingerprints, so the && short-circuit never calls it on a missing service.
     */
    public static boolean hasFingerprintEnrolled(Context context) {
        final FingerprintManager fingerMan =
                        (FingerprintManager)context.getSystemService(Context.FINGERPRINT_SERVICE);
        return ((PackageManager.PERMISSION_GRANTED ==
                        context.checkSelfPermission("android.permission.USE_FINGERPRINT"))
                        && (fingerMan != null) && (fingerMan.hasEnrolledFingerprints()));
    }

    /**
     * Removing this key makes hasIdProviderId false and sends determineSequence into its no-id
     * branches.
     */
    public static void clearIdProviderId(Activity activity) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences.Editor edit = pref.edit();
        edit.remove("id_provider_id");
        edit.apply();
    }

    /**
     * The flag getters and setters below share one pattern: a boolean under a fixed key in the
     * default preferences, false when unset, written with apply so later reads see the new value
     * at once while the disk write happens asynchronously.
     */
    public static boolean isTutorialStep3Completed(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isCompleted = pref.getBoolean(TutorialStep3Comp, false);
        return isCompleted;

    }

    public static void setTutorialStep3Completed(Context context, boolean isCompleted) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(TutorialStep3Comp, isCompleted);
        edit.apply();
    }

    public static boolean isTutorial011Disabled(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isDisabled = pref.getBoolean(Tutorial011Disabled, false);
        return isDisabled;

    }

    public static void setTutorial011Disabled(Context context, boolean isDisabled) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(Tutorial011Disabled, isDisabled);
        edit.apply();
    }

    public static boolean isOnCreated(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isOnCreated = pref.getBoolean(onCreated, false);
        return isOnCreated;
    }

    /**
     * enabled is a boxed Boolean, so passing null throws NullPointerException when it is unboxed
     * for putBoolean.
     */
    public static void setOnCreated(Context context, final Boolean enabled) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(onCreated, enabled);
        edit.apply();
    }

    /**
     * createAuthDialog reads this flag to decide whether the prompt may appear before a layout
     * mode is chosen.
     */
    public static boolean isPage001Visible(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isPage001Visible = pref.getBoolean(Page001Visible, false);
        return isPage001Visible;
    }

    public static void setPage001Visible(Context context, final boolean visible) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(Page001Visible, visible);
        edit.apply();
    }

    /**
     * Undoes the entry state on ZoneApplication that handleOtherAppIntent or the other-app path
     * set: the pending intent, the logged-in flag, the launch intent and the from-web flag.
     * sendCancelResult calls it after sending a result.
     */
    public static void resetAppState(Activity activity) {
        AppLogger.flush();
        final ZoneApplication app = (ZoneApplication)activity.getApplication();
        // reset the application parameters
        app.clearPendingIntent();
        app.setLoggedIn(false);
        app.clearLaunchIntent();
        app.setFromWeb(false);
    }

    /**
     * Accepts a launch only when its data URI uses the sbm-mysbplus-auth scheme and the launch did
     * not come from the recent-tasks history. It then marks the app as entered from the web, keeps
     * the launch intent and clears the other-app state. Returns true when the launch is accepted,
     * and false with no state changed otherwise; the intent must carry data.
     */
    public static boolean handleOtherAppIntent(Activity activity, Intent intent) {

        AppLogger.flush();

        FidoUtil.logIntent(intent);
        boolean ret = false;

        final String uriString = intent.getData().toString();
        final int flags = intent.getFlags();
        // ignore launches restored from the recent tasks history
        if (uriString.startsWith("sbm-mysbplus-auth://") &&
                ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)) {

            ret = true;

            final ZoneApplication app = (ZoneApplication)activity.getApplication();
            app.setFromWeb(true);
            app.setLaunchIntent(intent);
            app.setLoggedIn(false);
            app.setPendingIntent(null);
        }

        return ret;
    }

    /**
     * Logs the action, categories, data, each named flag and every extra at verbose level; a null
     * intent logs a single line.
     */
    public static void logIntent(Intent intent) {
        if (intent == null) {
            AppLogger.verbose("intent is null");
        } else {
            AppLogger.verbose(String.format("Action: %s", intent.getAction()));
            AppLogger.verbose(String.format("Category: %s", intent.getCategories()));
            AppLogger.verbose(String.format("Data: %s", intent.getData()));
            logIntentFlags(intent);

            final Bundle bundle = intent.getExtras();
            logBundle(bundle);
        }
    }

    public static void logIntentFlags(Intent intent) {
        if (intent != null) {
            logFlags(intent.getFlags());
        }
    }

    /**
     * Prints the raw bits in binary, then the name of each mapped mask that overlaps them.
     * Example: FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP logs those two names, with any
     * receiver name that shares a bit appended. HashMap iteration order is unspecified, so the
     * Flag lines may appear in any order.
     */
    public static void logFlags(int flags) {
        AppLogger.verbose(String.format("Flags    : %s", Integer.toBinaryString(flags)));
        for (final int mask:FLAG_NAMES.keySet()) {
            if ((mask & flags) != 0) {
                AppLogger.verbose(String.format("Flag     : %s", FLAG_NAMES.get(mask)));
            }
        }
    }

    /**
     * Walks the extras and recurses into nested Bundles; nested keys are logged without their
     * parent key. A BadParcelableException raised while turning a value into text is logged at
     * debug, and the walk goes on with the next key.
     */
    public static void logBundle(Bundle bundle) {
        if (bundle != null) {
            for (final String key: bundle.keySet()) {
                final Object extra = bundle.get(key);
                if (extra instanceof Bundle) {
                    logBundle((Bundle) extra);
                } else {
                    try {
                        AppLogger.verbose("extra[" + key + "]: " + extra);
                    } catch (BadParcelableException ex) {
                        AppLogger.debug("", "Extra contains unknown class instance for [" + key + "]: ", ex);
                    }
                }
            }
        }
    }

    /**
     * Starts SSO authorization through AccessToken with a prompt chosen by connection type, first
     * storing toURl as the application's base URL when both an activity and a URL are given. If no
     * activity can handle the authorization, it opens SSOBrowserNotFoundDialogActivity, started
     * from the activity when there is one and from context otherwise.
     */
    public static void launchSsoBrowser(final Context context, final Activity activity, final String toURl) {

        final AccessToken accessToken = AppUtils.initAuthManager(context);
        PreferenceManager.getDefaultSharedPreferences(context);
        // is3gCarrier is true when not on a cellular connection, which gives "login consent";
        // otherwise the prompt is "consent", the same choice startAuthentication makes.
        final boolean is3gCarrier = !AppUtils.isCellularConnected(context);
        String[] prompt;
        if (is3gCarrier) {
            prompt = new String[]{"login consent"};
        } else {
            prompt = new String[]{"consent"};
        }

        try {
            if (activity != null && toURl != null) {
                final ZoneApplication app = (ZoneApplication)activity.getApplication();
                app.setBaseUrl(toURl);
            }
            // The scope array holds the single value returned by AppUtils.getAuthScope.
            accessToken.authorize(null, prompt, new String[]{AppUtils.getAuthScope(context)});
        } catch (ActivityNotFoundException e) {
            if (activity != null) {
                activity.startActivity(new Intent(context, SSOBrowserNotFoundDialogActivity.class));
            } else {
                context.startActivity(new Intent(context, SSOBrowserNotFoundDialogActivity.class));
            }
        }
    }
}
