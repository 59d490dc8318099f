/*
 * Abstract base for a client session that registers, authenticates, deregisters and deletes keys
 * through an AppSdkManager. create calls initSdk before every session, which only updates logging
 * once the shared SDK exists. It then returns a FidoClient bound to the given manager.
 */
package unnamed;

import android.app.Activity;

import com.dorrotro.android.client.appsdk.AppSDK2;

abstract class FidoSession {

    //各FIDOクライアント処理(FIDOクライアント経由の登録・認証処理)の基底クラスを返す
    static FidoSession create(Activity context, AppSdkManager sdkManager, boolean verbose) {
        //FIDOクライアントのセットアップ
        AppSdkManager.initSdk(context, verbose);

        //FIDOクライアント処理(FIDOクライアント経由の登録・認証処理)の基底クラスを生成
        FidoSession client = new FidoClient(sdkManager, verbose);

        return client;
    }

    /**
     * Subclasses make their SDK calls through this manager.
     */
    protected AppSdkManager sdkManager = null;

    FidoSession(AppSdkManager sdkManager) {
        this.sdkManager = sdkManager;
    }

    //FIDO操作開始(FIDOクライアント経由の登録・認証)
    public abstract String initOperation(final AppSDK2.Operation operation);

    //登録処理(FIDOクライアント経由の登録)
    public abstract String register(String message, String userName, String facetCode, String facetKey) throws ResultException;

    //認証処理(FIDOクライアント経由の認証)
    public abstract String authenticate(String message, String facetCode, String facetKey) throws ResultException;

    //FIDOクライアント内の鍵情報削除(FIDOクライアント内の登録情報の削除)
    public abstract void reset() throws ResultException;

    //登録解除処理(FIDOクライアント経由の登録解除)
    public abstract void deregister(final String message) throws ResultException;

    //鍵情報削除(FIDOクライアント内の登録情報の削除のうち、対象レコードの削除)
    public abstract void removeKey(String appId, String keyId) throws ResultException;

}
