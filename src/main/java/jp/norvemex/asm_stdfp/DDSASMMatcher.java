/*
 * Runs the matcher flows by starting an activity and blocking the calling thread on a shared
 * static semaphore until that screen releases it. The constructor publishes the newest matcher
 * through a static field, which the activities use to report back: the transaction screen sets
 * transactionConfirmed, while the FingerprintRequest built with this matcher supplies the result
 * read after the wait. authenticate can first ask the user to confirm the transaction text, then
 * runs the fingerprint step, maps a null request result to a failure code and updates the
 * anti-hammering counter. register follows the same path without the confirmation. Each blocking
 * step resets the semaphore before starting its activity.
 */
package jp.norvemex.asm_stdfp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.asm.sdk.UVTMatcherInParams;
import com.dorrotro.android.client.asm.sdk.UVTMatcherOutParams;
import com.dorrotro.android.client.utils.Logger;

import java.util.concurrent.Semaphore;

import unnamed.DebugUtil;
import unnamed.FingerprintRequest;
import unnamed.FingerprintResult;
import unnamed.TextUtil;

public class DDSASMMatcher implements IMatcher
{
  // --- Singleton
  //
  private static DDSASMMatcher instance = null;

  // --- Member variables
  //
  Context context;
  /**
   * Shared with the activities: it starts with zero permits, so acquire blocks until a screen
   * calls release, and fair ordering serves waiters in arrival order.
   */
  static Semaphore acquireSemaphore = new Semaphore(0, true);
  /**
   * Outcome of the last authenticate or register call; settings returns it as its own result.
   */
  private RESULT authResult = RESULT.SUCCESS;
  /**
   * Replaced on each registration or authentication run; its getResult is read once the wait ends,
   * and null counts as failure.
   */
  FingerprintRequest request = null;

  /**
   * Preset to CANCEL before each fingerprint run and changed only through
   * setFingerprintAuthenticationResult, so a failed run that reports nothing ends as CANCEL.
   */
  private RESULT fingerprintResult = RESULT.SUCCESS;
  /**
   * Written by the transaction activity's buttons and read by confirmTransaction after the wait.
   */
  boolean transactionConfirmed = false;

  public DDSASMMatcher(Context context, ProtocolType type)
  {
    this.context = context;
    DDSASMMatcher.instance = this;
  }

  /**
   * Opens the fingerprint activity with FP_Operation 0 and blocks until the semaphore is released;
   * runAuthentication takes the same path with 1.
   */
  private FingerprintResult runRegistration(byte[] finalChallenge, String aaid)
  {
    DDSASMMatcher.resetSemaphore();
    request = new FingerprintRequest(this, finalChallenge, aaid);
    Intent intent = new Intent(this.context, DDSASMActivity.class);
    intent.addFlags(335544320);
    intent.putExtra("FP_Operation", 0);
    this.context.startActivity(intent);
    try {
      acquireSemaphore.acquire();
    } catch (InterruptedException e) {
      // An interrupted wait is only logged, and only in debuggable builds; the method still goes
      // on to return the request's current result.
      if (DebugUtil.isDebuggable(context)) {
        Log.e("DDSASMMatcher", "Problem during wait", e);
      }
    }
    return request.getResult();
  }

  private static void resetSemaphore(){
    // A new zero-permit semaphore is swapped in, so permits released into the previous object are
    // not seen by the next acquire.
    acquireSemaphore = new Semaphore(0, true);
  }

  /**
   * Shows the text in DDSASMTransactionActivity and returns whether the user accepted it; the
   * activity releases the semaphore when its dialog is dismissed.
   */
  private boolean confirmTransaction(String aText)
  {
    resetSemaphore();
    transactionConfirmed = false;
    Intent intent = new Intent(this.context, DDSASMTransactionActivity.class);
    intent.addFlags(335544320);
    intent.putExtra("TransactionText", aText);
    this.context.startActivity(intent);
    try
    {
      acquireSemaphore.acquire();
    }
    catch (InterruptedException e) {
      if (DebugUtil.isDebuggable(context)) {
        Log.e("DDSASMMatcher", "Problem during wait", e);
      }
    }
    // Cleared before the dialog opens, so a dialog closed without a button press declines.
    return transactionConfirmed;
  }

  private FingerprintResult runAuthentication(byte[] finalChallenge, String aaid)
  {
    DDSASMMatcher.resetSemaphore();
    request = new FingerprintRequest(this, finalChallenge, aaid);
    Intent intent = new Intent(this.context, DDSASMActivity.class);
    intent.addFlags(335544320);
    intent.putExtra("FP_Operation", 1);
    this.context.startActivity(intent);
    try {
      acquireSemaphore.acquire();
    } catch (InterruptedException e) {
      if (DebugUtil.isDebuggable(context)) {
        Log.e("DDSASMMatcher", "Problem during wait", e);
      }
    }
    return request.getResult();
  }

  /**
   * After this, getDDSASMMatcher returns null until another matcher is constructed.
   */
  public static void clearDDSASMMatcher()
  {
    DDSASMMatcher.instance = null;
  }

  public static DDSASMMatcher getDDSASMMatcher()
  {
    return DDSASMMatcher.instance;
  }

  public MatcherOutParams authenticate(MatcherInParams aInParams)
  {
    UVTMatcherInParams uvtInParams = null;
    authResult = RESULT.SUCCESS;


    // Other parameter types cannot supply the challenge, text or anti-hammering callback, so they
    // are rejected with ERRORAUTH before any screen opens.
    if (!(aInParams instanceof UVTMatcherInParams))
    {
      return new UVTMatcherOutParams().setMatchResult(RESULT.ERRORAUTH);
    }
    uvtInParams = (UVTMatcherInParams)aInParams;

    String transText = uvtInParams.getTransText();
    // Empty text skips the confirmation; a declined confirmation returns CANCEL without running
    // the fingerprint step or touching the failure count.
    if (TextUtil.isNotEmpty(transText))
    {
      if (!confirmTransaction(transText)) {
        if (DebugUtil.isDebuggable(context)) {
          Log.i("DDSASMMatcher", "Transaction cancelled...");
        }
        return new UVTMatcherOutParams().setMatchResult(RESULT.CANCEL);
      }
    }

    this.fingerprintResult = RESULT.CANCEL;
    if (runAuthentication(uvtInParams.getFinalChallenge(), "DAB8#0031") == null)
    {
      // A true return from incrementFailedCount is treated as too many attempts and overrides the
      // fingerprint outcome; otherwise the reported result, or the preset CANCEL, is returned.
      if (uvtInParams.getAntiHammeringCallback().incrementFailedCount())
      {
        Logger.e("DDSASMMatcher", "AntiHammering: Too many tries attempted.");
        this.authResult = RESULT.TOOMANYATTEMPTS;
      } else {
        this.authResult = this.fingerprintResult;
      }
      return new UVTMatcherOutParams().setMatchResult(this.authResult);
    }

    authResult = RESULT.SUCCESS;
    // A successful match clears the failed count, and the user ID and UVT are returned as null.
    uvtInParams.getAntiHammeringCallback().resetFailedCount();
    return new UVTMatcherOutParams().setMatchResult(authResult).setUserID(null).setUVT(null);

  }

  public void cancel()
  {
  }

  public Context getContext()
  {
    return this.context;
  }

  public MatcherDefinedParamsClassList getMatcherDefinedParamsClassList()
  {
    return new MatcherDefinedParamsClassList(UVTMatcherInParams.class, UVTMatcherOutParams.class, MatcherSettingsInParams.class, MatcherSettingsOutParams.class);
  }

  public boolean isUserIDValid(byte[] userID)
  {
    // Always true
    return true;
  }

  public MatcherOutParams register(MatcherInParams aInParams)
  {
    UVTMatcherInParams uvtInParams = null;
    authResult = RESULT.SUCCESS;

    if (!(aInParams instanceof UVTMatcherInParams))
    {
      return new UVTMatcherOutParams().setMatchResult(RESULT.ERRORAUTH);
    }
    uvtInParams = (UVTMatcherInParams)aInParams;

    this.fingerprintResult = RESULT.CANCEL;
    if (runRegistration(uvtInParams.getFinalChallenge(), "DAB8#0031") == null)
    {
      // Unlike authenticate, the return value of incrementFailedCount is ignored here, so
      // registration never yields TOOMANYATTEMPTS.
      uvtInParams.getAntiHammeringCallback().incrementFailedCount();
      authResult = this.fingerprintResult;
      return new UVTMatcherOutParams().setMatchResult(authResult);
    }
    authResult = RESULT.SUCCESS;
    uvtInParams.getAntiHammeringCallback().resetFailedCount();
    return new UVTMatcherOutParams().setMatchResult(authResult).setUserID(null).setUVT(null);

  }

  /**
   * Supplies the outcome that authenticate and register return when the request result is null.
   */
  public void setFingerprintAuthenticationResult(RESULT result)
  {
    this.fingerprintResult = result;
  }

  public MatcherSettingsOutParams settings(MatcherSettingsInParams inParams)
  {
    DDSASMMatcher.resetSemaphore();
    Intent intent = new Intent(this.context, DDSASMActivity.class);
    intent.addFlags(335544320);
    intent.putExtra("message", "MyAuthenticator.settings");
    this.context.startActivity(intent);
    try
    {
      DDSASMMatcher.acquireSemaphore.acquire();
    }
    catch (InterruptedException e) {
      if (DebugUtil.isDebuggable(context)) {
        Log.e("DDSASMMatcher", "Problem during wait", e);
      }
    }
    // Both branches return the outcome of the last authenticate or register call: for example,
    // TOOMANYATTEMPTS after a blocked authentication, or SUCCESS if neither has run on this
    // matcher.
    if (this.authResult != RESULT.SUCCESS) {
      return new MatcherSettingsOutParams(this.authResult);
    }
    return new MatcherSettingsOutParams(RESULT.SUCCESS);
  }
}
