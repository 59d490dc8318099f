/*
 * Provides a static facade for FIDO registration, deregistration, authentication, local enrollment
 * lookup and data reset. initialize must run first: it sets the shared initialized flag only when
 * ADB is disabled, and it creates the local tables. Each public operation takes a fair one-permit
 * lock with tryAcquire, so a concurrent call gets ALREADY_EXECUTED at once instead of waiting. The
 * internal methods validate input, then fill a FidoProcessor's operationInfo and run it on the
 * AsyncTask thread pool. Meanwhile they block the caller on a fresh zero-permit semaphore, which
 * the background task releases through signalCompletion. The processor's result is then returned
 * as an array or a code.
 */
package jp.norvemex.sbfido;

import android.app.Activity;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import java.util.concurrent.Semaphore;

import unnamed.FidoDatabase;
import unnamed.FidoProcessor;
import unnamed.FidoResult;
import unnamed.MaintenanceMode;
import unnamed.Validator;

/**
 * FIDOAPSBSDK クラス<br>
 *<br>
 */
public class FIDOAPSBSDK {

    private static final String TAG = "FIDOAPSBSDK";
    private static final String VERSION = "1.6.0";

    /**
     * Lazily created by getInstance and kept for the process lifetime; the instance holds no
     * fields of its own, and all state is static.
     */
    private static FIDOAPSBSDK instance = null;
    /**
     * Fair and single-permit, so at most one public operation runs at a time. Each public method
     * releases it after its internal work finishes or throws.
     */
    private static final Semaphore operationLock = new Semaphore(1, true);
    /**
     * Replaced with a zero-permit semaphore at the start of each waiting operation. It is null
     * until the first resetCompletion.
     */
    private static Semaphore completionSignal = null;
    /**
     * Set to true only by initialize when ADB is off. Every internal method checks it first and
     * otherwise returns UNINITIALIZED (1).
     */
    private static boolean initialized = false;
    /**
     * Gates all logging except the version line that initialize prints from its own argument.
     */
    private static boolean debug = false;

    /**
     * FIDOオペレーション完了を通知する。
     */
    static void signalCompletion() {
        // Each background task calls this once, on both the success path and the exception path.
        // The single permit wakes the caller blocked in completionSignal.acquire.
        completionSignal.release();
    }

    /**
     * デバッグモードを設定する。
     * @param mode true：有効、false：無効
     */
    private static synchronized void setDebug(boolean mode) {
        // Synchronized together with isDebug so that pool threads reading the flag see the value
        // set by initialize.
        debug = mode;
    }

    static synchronized boolean isDebug() {
        return debug;
    }

    /**
     * インスタンスを取得する。<br>
     * インスタンスを生成済みの場合は生成済みのインスタンスを返す。未作成の場合は作成したインスタンスを返す。
     * @return FIDOAPSBSDKオブジェクト
     */
    private static FIDOAPSBSDK getInstance() {
        // On first creation the flag is reset to false, so initialize calls this before setting
        // initialized; otherwise the reset could undo it.
        if (instance == null) {
            instance = new FIDOAPSBSDK();
            initialized = false;
        }
        return instance;
    }

    /**
     * FIDO完了通知用セマフォーを作り直す。
     */
    private static void resetCompletion() {
        // Zero permits make acquire block until this run's task signals, so a permit left over
        // from an earlier run cannot end the wait early.
        completionSignal = new Semaphore(0, true);
    }

    /**
     * FIDOで使用する各テーブルの作成をする。
     */
    private static boolean prepareStore(Activity activity) {
        // Becomes true only if both the database construction and createTables complete; any
        // exception is logged in debug mode and gives false.
        boolean withoutError = false;
        try {
            FidoDatabase sdb = new FidoDatabase(activity.getApplicationContext(), isDebug());
            sdb.createTables();
            withoutError = true;
        } catch (Exception e) {
            if (isDebug()) {
                Log.e(TAG, "Exception", e);
            }
        }
        return withoutError;
    }

    /**
     * adb接続の設定状態をチェックする。<br>
     * @param activity Activityオブジェクト
     * @param completionDebug true:デバッグ動作 false:リリース動作
     */
    public static boolean initialize(Activity activity, boolean completionDebug) {
        // Uses the argument rather than isDebug because the debug flag is not set until the ADB
        // check passes.
        if (completionDebug) {
            Log.i(TAG, "initialize() / ver." + VERSION);
        }

        boolean checkOk = false;
        getInstance();
        // Reads the ADB setting with a default of 0. Any nonzero value leaves the flags untouched
        // and makes initialize return false.
        if (Settings.Secure.getInt(activity.getContentResolver(),
                Settings.Secure.ADB_ENABLED, 0) == 0) {
            initialized = true;
            // Debug mode is set before prepareStore so that table creation logs under the new
            // mode.
            setDebug(completionDebug);
            prepareStore(activity);
            checkOk = true;
        }

        return checkOk;
    }

    /**
     * 端末をサーバに登録する。
     * @param activity Activityオブジェクト
     * @param siteURL FIDOサーバのURL
     * @param userName ユーザ名
     * @param userUniqueId ローカルおよびサーバに登録された、ユーザを一意に示すユーザID
     * @param silentMode true:パスワードダイアログ非表示 false:パスワードダイアログ表示
     * @return 実行結果を含むObject配列
     */
    public static Object[] registration(
            Activity activity, String siteURL, String userName, String userUniqueId, boolean silentMode) {
        if (isDebug()) {
            Log.i(TAG, "registration() / ver." + VERSION);
        }

        Object[] result;
        // Does not wait: if another operation holds the permit, the caller gets ALREADY_EXECUTED
        // (3) wrapped as a Reg result.
        if (operationLock.tryAcquire()) {
            try {
                // Runs before the internal step in every public operation; an exception here is
                // also turned into CLIENT_ERROR.
                MaintenanceMode.setMaintenanceMode(activity.getApplicationContext(), isDebug());
                result = getInstance().registerInternal(
                        activity, siteURL, userName, userUniqueId, silentMode);
            } catch (Exception e) {
                if (isDebug()) {
                    Log.e(TAG, "Exception", e);
                }
                // Any unexpected exception from the internal step becomes CLIENT_ERROR (9) for the
                // Reg operation.
                result = new FidoResult(FidoOperationInfo.Operation.Reg, ErrorCode.CLIENT_ERROR).toArray();
            }
            // Placed after the try/catch so the permit is returned on both the normal path and the
            // exception path.
            operationLock.release();
        } else {
            result = new FidoResult(FidoOperationInfo.Operation.Reg, ErrorCode.ALREADY_EXECUTED).toArray();
        }

        return result;
    }

    /**
     * サーバから端末情報を抹消する。
     * @param activity Activityオブジェクト
     * @param userUniqueId ローカルおよびサーバに登録された、ユーザを一意に示すユーザID
     * @param siteURL FIDOサーバのURL
     * @param applicationFacetID 各RP固有のID（本ライブラリを組み込んだアプリケーションがどの
     *                               RPからの処理を受領しているのかを識別するためのID）
     * @return 実行結果を含むObject配列
     */
    public static Object[] deregistration(
            Activity activity, String userUniqueId, String siteURL, String applicationFacetID) {
        if (isDebug()) {
            Log.i(TAG, "deregistration() / ver." + VERSION);
        }

        Object[] result;
        if (operationLock.tryAcquire()) {
            try {
                MaintenanceMode.setMaintenanceMode(activity.getApplicationContext(), isDebug());
                // The arguments are forwarded in the same order: user ID, then server URL, then
                // facet ID.
                result = getInstance().deregisterInternal(activity, userUniqueId, siteURL, applicationFacetID);
            } catch (Exception e) {
                if (isDebug()) {
                    Log.e(TAG, "Exception", e);
                }
                result = new FidoResult(FidoOperationInfo.Operation.DeReg, ErrorCode.CLIENT_ERROR).toArray();
            }
            operationLock.release();
        } else {
            result = new FidoResult(FidoOperationInfo.Operation.DeReg, ErrorCode.ALREADY_EXECUTED).toArray();
        }

        return result;
    }

    /**
     * ユーザ登録状況の取得（指定のユーザが登録されているか否かを返す。）
     * @param activity Activityオブジェクト
     * @param userName ユーザ名
     * @return 実行結果
     */
    public static int getRegistered(Activity activity, String userName) {
        if (isDebug()) {
            Log.i(TAG, "getRegistered() / ver." + VERSION);
        }

        int result;
        if (operationLock.tryAcquire()) {
            try {
                MaintenanceMode.setMaintenanceMode(activity.getApplicationContext(), isDebug());
                // Called before the flag is read so that the singleton exists; on first creation
                // this leaves initialized false, giving UNINITIALIZED.
                getInstance();
                if (initialized == false) {
                    result = ErrorCode.UNINITIALIZED;
                } else {
                    resetCompletion();
                    // Runs synchronously with no background task. A name rejected by
                    // Validator.isWithinLength with limit 32 gives PARAMETER_ERROR (2).
                    if ((activity == null) || !Validator.isWithinLength(userName, 32)) {
                        result = ErrorCode.PARAMETER_ERROR;
                    } else {
                        // A registered user gives ALREADY_USER_ENROLLED (4), otherwise
                        // NOT_ENROLLED_CLIENT (13). A database failure inside isRegistered also
                        // counts as not enrolled.
                        if (isRegistered(activity, userName)) {
                            result = ErrorCode.ALREADY_USER_ENROLLED;
                        } else {
                            result = ErrorCode.NOT_ENROLLED_CLIENT;
                        }
                    }
                }
            } catch (Exception e) {
                if (isDebug()) {
                    Log.e(TAG, "Exception", e);
                }
                result = ErrorCode.CLIENT_ERROR;
            }
            operationLock.release();
        } else {
            result = ErrorCode.ALREADY_EXECUTED;
        }

        return result;
    }

    /**
     * FIDO認証を行う。
     * @param activity Activityオブジェクト
     * @param userName ユーザ名
     * @param siteURL FIDOサーバのURL
     * @param appId FIDOサーバのURL
     * @param silentMode true:パスワードダイアログ非表示 false:パスワードダイアログ表示
     * @return 実行結果を含むObject配列
     */
    public static Object[] authentication(Activity activity,
                                          String userName,
                                          String siteURL,
                                          String appId,
                                          boolean silentMode) {
        if (isDebug()) {
            Log.i(TAG, "authentication() / ver." + VERSION);
        }

        Object[] result;
        if (operationLock.tryAcquire()) {
            try {
                MaintenanceMode.setMaintenanceMode(activity.getApplicationContext(), isDebug());
                // userName is passed into authenticateInternal's userUniqueId parameter and ends
                // up in operationInfo.userName.
                result = getInstance().authenticateInternal(
                        activity, userName, siteURL, appId, silentMode);
            } catch (Exception e) {
                if (isDebug()) {
                    Log.e(TAG, "Exception", e);
                }
                result = new FidoResult(FidoOperationInfo.Operation.Auth, ErrorCode.CLIENT_ERROR).toArray();
            }
            operationLock.release();
        } else {
            result = new FidoResult(FidoOperationInfo.Operation.Auth, ErrorCode.ALREADY_EXECUTED).toArray();
        }

        return result;
    }

    /**
     * ローカルのユーザ登録状況を確認し、登録されているかを返す。
     * @param activity Activityオブジェクト
     * @param userName ユーザ名
     * @return true　 ：　登録済
     *          false:　未登録
     */
    private static boolean isRegistered(Activity activity, String userName) {
        // Any exception during the lookup is logged and leaves false, so a lookup failure reads as
        // not registered.
        boolean isRegistered = false;
        try {
            FidoDatabase sdb = new FidoDatabase(activity.getApplicationContext(), isDebug());
            isRegistered = sdb.isUserRegistered(userName);
        } catch (Exception e) {
            if (isDebug()) {
                Log.e(TAG, "Exception", e);
            }
        }
        return isRegistered;
    }

    /**
     * 端末をサーバに登録する。
     * @param activity Activityオブジェクト
     * @param siteURL FIDOサーバのURL
     * @param userName ユーザ名
     * @param userUniqueId ローカルおよびサーバに登録された、ユーザを一意に示すユーザID
     * @param silentMode true:パスワードダイアログ非表示 false:パスワードダイアログ表示
     * @return 実行結果を含むObject配列
     */
    private Object[] registerInternal(Activity activity,
                                      String siteURL,
                                      String userName,
                                      String userUniqueId,
                                      boolean silentMode) {
        Object[] processResult;
        // Checks the flag before resetCompletion and validation; an uninitialized SDK returns
        // UNINITIALIZED without touching the semaphore.
        if (initialized == false) {
            FidoResult fidoResult = new FidoResult(FidoOperationInfo.Operation.Reg, ErrorCode.UNINITIALIZED);
            processResult = fidoResult.toArray();
        } else {
            // The semaphore must be renewed before the task starts, because the task may signal
            // before this thread reaches acquire.
            resetCompletion();
            // Any failed check returns PARAMETER_ERROR (2) without starting a task; userName is
            // checked with isHttpUrl here.
            if ((activity == null)
                    || !Validator.isHttpUrl(siteURL)
                    || !Validator.isHttpUrl(userName)
                    || !Validator.isValidLabel(userUniqueId)) {
                FidoResult fidoResult = new FidoResult(FidoOperationInfo.Operation.Reg, ErrorCode.PARAMETER_ERROR);
                processResult = fidoResult.toArray();
            } else {
                // Created on the calling thread and captured by the task. The task writes result
                // before release, and acquire then orders the read after that write.
                FidoProcessor processor = new FidoProcessor(isDebug());
                new AsyncTask<Void, Void, Void>() {
                    private Void performRegistration() {
                        try {
                            // Reg maps siteURL to appId, userName to facetId and userUniqueId to
                            // extraData; userName in operationInfo stays null.
                            processor.operationInfo.operation = FidoOperationInfo.Operation.Reg;
                            processor.operationInfo.appId = siteURL;
                            processor.operationInfo.facetId = userName;
                            processor.operationInfo.extraData = userUniqueId;
                            processor.operationInfo.silent = silentMode;
                            // The result is stored before signalCompletion, so the waiting thread
                            // reads the final value once acquire returns.
                            processor.result = processor.process(activity, processor.operationInfo.operation);
                            signalCompletion();
                        } catch (Exception e) {
                            if (isDebug()) {
                                Log.e(TAG, "Exception", e);
                            }
                            // The exception path still signals; without the release, the caller
                            // would block forever in acquire.
                            processor.result = new FidoResult(FidoOperationInfo.Operation.Reg, ErrorCode.CLIENT_ERROR);
                            signalCompletion();
                        }
                        return null;
                    }
                    @Override
                    protected final Void doInBackground(Void... params) {
                        return performRegistration();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                try {
                    // Blocks the calling thread until the background task releases its permit.
                    completionSignal.acquire();
                } catch (InterruptedException e) {
                    if (isDebug()) {
                        Log.e(TAG, "Exception", e);
                    }
                    // On interruption, CLIENT_ERROR is returned without waiting for the task.
                    FidoResult result = new FidoResult(FidoOperationInfo.Operation.Reg, ErrorCode.CLIENT_ERROR);
                    return result.toArray();
                }
                processResult = processor.result.toArray();
            }
        }

        return processResult;
    }

    /**
     * サーバから端末情報を抹消する。
     * @param activity Activityオブジェクト
     * @param userUniqueId ローカルおよびサーバに登録された、ユーザを一意に示すユーザID
     * @param siteURL FIDOサーバのURL
     * @param applicationFacetID 各RP固有のID（本ライブラリを組み込んだアプリケーションがどの
     *                               RPからの処理を受領しているのかを識別するためのID）
     * @return 実行結果を含むObject配列
     */
    private Object[] deregisterInternal(Activity activity,
                                        String userUniqueId,
                                        String siteURL,
                                        String applicationFacetID) {
        Object[] processResult;
        if (initialized == false) {
            FidoResult fidoResult = new FidoResult(FidoOperationInfo.Operation.DeReg, ErrorCode.UNINITIALIZED);
            processResult = fidoResult.toArray();
        } else {
            resetCompletion();
            // DeReg requires userUniqueId within 32 by isWithinLength, an HTTP URL by isHttpUrl,
            // and a facet ID accepted by isValidLabel.
            if ((activity == null)
                    || !Validator.isWithinLength(userUniqueId, 32)
                    || !Validator.isHttpUrl(siteURL)
                    || !Validator.isValidLabel(applicationFacetID)) {
                FidoResult fidoResult = new FidoResult(FidoOperationInfo.Operation.DeReg, ErrorCode.PARAMETER_ERROR);
                processResult = fidoResult.toArray();
            } else if (!isRegistered(activity, userUniqueId)) {
                FidoResult fidoResult = new FidoResult(FidoOperationInfo.Operation.DeReg, ErrorCode.NOT_ENROLLED_CLIENT);
                processResult = fidoResult.toArray();
            } else {
                FidoProcessor processor = new FidoProcessor(isDebug());
                new AsyncTask<Void, Void, Void>() {
                    private Void performDeregistration() {
                        try {
                            // DeReg maps userUniqueId to userName, siteURL to appId and
                            // applicationFacetID to extraData; facetId and silent keep their
                            // defaults.
                            processor.operationInfo.operation = FidoOperationInfo.Operation.DeReg;
                            processor.operationInfo.userName = userUniqueId;
                            processor.operationInfo.appId = siteURL;
                            processor.operationInfo.extraData = applicationFacetID;
                            processor.result = processor.process(activity, processor.operationInfo.operation);
                            signalCompletion();
                        } catch (Exception e) {
                            if (isDebug()) {
                                Log.e(TAG, "Exception", e);
                            }
                            // Same fallback as registration: CLIENT_ERROR is stored and the waiter
                            // is still released.
                            processor.result = new FidoResult(FidoOperationInfo.Operation.DeReg, ErrorCode.CLIENT_ERROR);
                            signalCompletion();
                        }
                        return null;
                    }

                    @Override
                    protected final Void doInBackground(Void... params) {
                        return performDeregistration();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                try {
                    completionSignal.acquire();
                } catch (InterruptedException e) {
                    if (isDebug()) {
                        Log.e(TAG, "Exception", e);
                    }
                    FidoResult result = new FidoResult(FidoOperationInfo.Operation.DeReg, ErrorCode.CLIENT_ERROR);
                    return result.toArray();
                }
                processResult = processor.result.toArray();
            }
        }
        return processResult;
    }

    /**
     * FIDO認証を行う。
     * @param activity Activityオブジェクト
     * @param userUniqueId ローカルおよびサーバに登録された、ユーザを一意に示すユーザID
     * @param siteURL FIDOサーバのURL
     * @param applicationFacetID 各RP固有のID（本ライブラリを組み込んだアプリケーションがどの
     *                               RPからの処理を受領しているのかを識別するためのID）
     * @param silentMode true:パスワードダイアログ非表示 false:パスワードダイアログ表示
     * @return 実行結果を含むObject配列
     */
    private Object[] authenticateInternal(Activity activity,
                                          String userUniqueId,
                                          String siteURL,
                                          String applicationFacetID,
                                          boolean silentMode) {
        Object[] processResult;
        if (initialized == false) {
            FidoResult fidoResult = new FidoResult(FidoOperationInfo.Operation.Auth, ErrorCode.UNINITIALIZED);
            processResult = fidoResult.toArray();
        } else {
            resetCompletion();
            // For authentication, applicationFacetID must pass isHttpUrl, unlike deregistration's
            // isValidLabel check.
            if ((activity == null)
                    || !Validator.isWithinLength(userUniqueId, 32)
                    || !Validator.isHttpUrl(siteURL)
                    || !Validator.isHttpUrl(applicationFacetID)) {
                FidoResult fidoResult = new FidoResult(FidoOperationInfo.Operation.Auth, ErrorCode.PARAMETER_ERROR);
                processResult = fidoResult.toArray();
            } else {
                FidoProcessor processor = new FidoProcessor(isDebug());
                new AsyncTask<Void, Void, Void>() {
                    private Void performAuthentication() {
                        try {
                            // Auth maps userUniqueId to userName, siteURL to appId and
                            // applicationFacetID to facetId; extraData stays null.
                            processor.operationInfo.operation = FidoOperationInfo.Operation.Auth;
                            processor.operationInfo.userName = userUniqueId;
                            processor.operationInfo.appId = siteURL;
                            processor.operationInfo.facetId = applicationFacetID;
                            processor.operationInfo.silent = silentMode;
                            processor.result = processor.process(activity, processor.operationInfo.operation);
                            signalCompletion();
                        } catch (Exception e) {
                            if (isDebug()) {
                                Log.e(TAG, "Exception", e);
                            }
                            processor.result = new FidoResult(FidoOperationInfo.Operation.Auth, ErrorCode.CLIENT_ERROR);
                            signalCompletion();
                        }
                        return null;
                    }

                    @Override
                    protected final Void doInBackground(Void... params) {
                        return performAuthentication();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                try {
                    completionSignal.acquire();
                } catch (InterruptedException e) {
                    if (isDebug()) {
                        Log.e(TAG, "Exception", e);
                    }
                    FidoResult result = new FidoResult(FidoOperationInfo.Operation.Auth, ErrorCode.CLIENT_ERROR);
                    return result.toArray();
                }
                processResult = processor.result.toArray();
            }
        }

        return processResult;
    }

    /**
     * FIDO関連データを強制リセットする。
     * @param activity Activityオブジェクト
     * @return 実行結果（0：成功）
     */
    public static int remove(Activity activity) {
        // Follows the same lock pattern as the other operations but returns a bare int code
        // instead of an array.
        if (isDebug()) {
            Log.i(TAG, "remove() / ver." + VERSION);
        }

        int result;
        if (operationLock.tryAcquire()) {
            try {
                MaintenanceMode.setMaintenanceMode(activity.getApplicationContext(), isDebug());
                result = getInstance().removeInternal(activity);
            } catch (Exception e) {
                if (isDebug()) {
                    Log.e(TAG, "Exception", e);
                }
                result = ErrorCode.CLIENT_ERROR;
            }
            operationLock.release();
        } else {
            result = ErrorCode.ALREADY_EXECUTED;
        }

        return result;
    }

    /**
     * FIDO関連データをリセットする。
     * @param activity Activityオブジェクト
     * @return 実行結果
     */
    private int removeInternal(Activity activity) {
        int result;
        // Only an activity null check applies here; there are no other parameters to validate.
        if (initialized == false) {
            result = ErrorCode.UNINITIALIZED;
        } else {
            resetCompletion();
            if (activity == null) {
                result = ErrorCode.PARAMETER_ERROR;
            } else {
                FidoProcessor processor = new FidoProcessor(isDebug());
                new AsyncTask<Void, Void, Void>() {
                    private Void performRemoval() {
                        try {
                            // Remove calls resetFidoData rather than process, and only the
                            // operation field is set.
                            processor.operationInfo.operation = FidoOperationInfo.Operation.Remove;
                            processor.result = processor.resetFidoData(activity);
                            signalCompletion();
                        } catch (Exception e) {
                            if (isDebug()) {
                                Log.e(TAG, "Exception", e);
                            }
                            processor.result = new FidoResult(FidoOperationInfo.Operation.Remove, ErrorCode.CLIENT_ERROR);
                            signalCompletion();
                        }
                        return null;
                    }
                    @Override
                    protected final Void doInBackground(Void... params) {
                        return performRemoval();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                try {
                    completionSignal.acquire();
                } catch (InterruptedException e) {
                    if (isDebug()) {
                        Log.e(TAG, "Exception", e);
                    }
                    // Interruption gives CLIENT_ERROR (9) directly.
                    return ErrorCode.CLIENT_ERROR;
                }
                FidoResult fidoResult = processor.result;
                // Only the code is returned; for example, a successful reset yields SUCCESS (0).
                result = fidoResult.resultCode;
            }
        }

        return result;
    }
}
