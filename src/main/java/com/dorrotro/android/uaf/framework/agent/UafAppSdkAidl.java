/*
 * Binds to a UAF client service over AIDL, forwards command intents to it and hands each parsed
 * result to a caller-supplied response object. One shared instance holds the current connection.
 * getConnection drops a connection whose service is null or whose binder fails a ping, asks init
 * to bind again, then waits on a semaphore that the main-looper handler releases once per posted
 * message. process uses that connection for one remote call and unbinds when the service is gone
 * or the call throws RemoteException.
 */
package com.dorrotro.android.uaf.framework.agent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.uaf.UafIntentParser;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.Logger;

import java.util.concurrent.Semaphore;

import org.fido.aidl.UafOperation;
import org.fido.aidl.UafResponseListener;

public class UafAppSdkAidl {

	public static class ServiceException extends Exception {
		private static final long serialVersionUID = 1L;
		private ServiceException(String string ) {
	        super( string );
		}
	}
	
	private static final String TAG = UafAppSdkAidl.class.getSimpleName();
	
	private static Context appContext = null;
	
	private static UafAppSdkAidl sInstance;
	
	/**
	 * Starts with no permits and is fair; each message posted to callbackHandler releases one, and
	 * getConnection takes them until its bind attempt is connected.
	 */
	private final Semaphore responseSemaphore = new Semaphore( 0, true );

	private AidlConnection connection = null;

	private String packageName = null;

	public static UafAppSdkAidl Instance() {
		synchronized ( UafAppSdkAidl.class ) {
			if ( sInstance == null ) {
				sInstance = new UafAppSdkAidl();
			}
		}
		return sInstance;
	}

	/**
	 * Must run off the main thread when a bind is needed, because the wait in getConnection ends
	 * only after the main looper handles a message.
	 */
	public void process( Intent commandIntent, final ICommunicationClientResponse response ) throws ServiceException {
			final AidlConnection conn = getConnection();
			
			final IUAFResponseListenerImpl clientResponse = new IUAFResponseListenerImpl( response );
			try {
				if( conn.service == null ) {
					sInstance.unbind();
					throw new ServiceException( "Service disconnected" );
				}	
				conn.service.process( commandIntent, clientResponse );
			} catch( RemoteException e ) {
				sInstance.unbind();
				throw new ServiceException( "Remote exception" );
			}
		}
	
	public static class IUAFResponseListenerImpl extends UafResponseListener.Stub {
		public IUAFResponseListenerImpl( ICommunicationClientResponse response ) {
			this.response = response;
		}

		private final ICommunicationClientResponse response;

		@Override
		public void onResult( final Intent result ) {
			// The raw result intent is parsed first, and the parsed value goes to the caller with
			// null as the first argument.
			response.onResponse( null, UafIntentParser.parseUafResponseIntent( result ) );
		}
	}
	
	private UafAppSdkAidl() {
	}

	private synchronized AidlConnection getConnection() throws ServiceException {
		// The second test runs only when the first is false, so service is non-null there; a stale
		// or dead binder is released so a fresh bind follows.
		if( ( connection != null && connection.service == null ) || 
			( connection != null && !connection.service.asBinder().pingBinder() ) ) {
				sInstance.unbind();
		}	
		if (connection == null) {
			try {
				// Reuses the context and package stored by an earlier init call; NOT_INSTALLED is
				// turned into the same ServiceException as an interrupted wait.
				if( !sInstance.init(appContext, callbackHandler, packageName).equals( ResultType.SUCCESS ) ) {
					throw new InterruptedException();
				}
				// Blocks until the main-looper handler signals that the service is connected;
				// permits left by earlier messages do not end the wait
				do {
					responseSemaphore.acquire();
				} while (connection != null && connection.service == null);
			} catch (InterruptedException e) {
				throw new ServiceException("Fido not connected");
			}
			// The connection can be cleared while waiting, for example by init's failure path, so
			// it is checked again after the loop.
			if (connection == null) {
				throw new ServiceException( "Fido not connected" );
			}
		}
		return connection;
	}

	/**
	 * Passing a context that is not equal to the stored one unbinds the current connection before
	 * the new context replaces it.
	 */
	public ResultType init( Context context, final Handler callbackHandler, final String packageName ) {
		this.packageName = packageName;
		synchronized ( UafAppSdkAidl.class ) {
			if ( appContext == null ) {
				appContext = context;
			} else if ( appContext.equals( context ) == false ) {
				unbind();
				appContext = context;
			}
		}
		if ( connection == null ) {
			try {
				final AidlConnection conn = new AidlConnection(appContext, callbackHandler);
				if( !conn.bind( packageName ) ) {
					// A permit is released even on failure, so nothing waiting on the semaphore is
					// left blocked.
					callbackHandler.sendEmptyMessage( 0 );
					return ResultType.NOT_INSTALLED;
				}
				else {
					connection = conn;
					return ResultType.SUCCESS;
				}
			} catch( ServiceException e ) {
				sInstance.unbind();
				return ResultType.NOT_INSTALLED;
			}
		} else {
			Logger.i(TAG, "Connection already exist");
			// Already connected, so a message is posted at once to give a waiter its permit.
			callbackHandler.sendEmptyMessage( 0 );
			return ResultType.SUCCESS;
		}
	}

	private void unbind() {
		if( connection != null ) {
			connection.unbind();
		}
		// Cleared even when connection was already null, so the next getConnection always binds
		// afresh.
		connection = null;
	}

	
	private final Handler callbackHandler = new Handler( Looper.getMainLooper() ) {
		public void handleMessage( Message msg ) {		
			responseSemaphore.release();
		}
	};
	
	/**
	 * Owns one bindService registration; service is set by the connection callbacks on the main
	 * thread and stays null until the service connects or after it disconnects.
	 */
	static class AidlConnection {
		private static final String TAG = AidlConnection.class.getSimpleName();
		private UafOperation service = null;
		private ServiceConnection serviceConnection = null;
		private Context context = null;
		
		private AidlConnection( Context context, final Handler callbackHandler ) throws ServiceException {
			if( callbackHandler == null || context == null ) {
				throw new ServiceException( "Invalid parameter exception" );
			}
			this.context = context;
			service = null;
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected( ComponentName name, IBinder binder ) {
					service = UafOperation.Stub.asInterface( binder );
					callbackHandler.sendEmptyMessage( 0 );
				}

				@Override
				public void onServiceDisconnected( ComponentName name ) {
					service = null;
				}

			};
		}
		
		private boolean bind( final String packageName ) {
			final Intent i = new Intent( "org.fidoalliance.aidl.FIDO_OPERATION" )
				.setPackage( packageName )
				.setType("application/fido.uaf_client+json");
			if( ! context.bindService( i, serviceConnection, Context.BIND_AUTO_CREATE ) )
				return false;
			return true;
		}
		
		private void unbind() {
			try{
				// unbindService throws IllegalArgumentException for a connection that is not
				// registered, which is logged instead of propagated.
				context.unbindService( serviceConnection );
			}catch(IllegalArgumentException e){
				Logger.e(TAG, "failed unbinding service", e);
			}
			service = null;
		}
	}
}
