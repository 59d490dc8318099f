/*
 * Gathers authenticator UI adapters from two separate sources and looks one up by id.
 * Adapters.getAll loads two manager classes by name through reflection, gets each manager's
 * instance from a static factory, and asks it for its adapter list. Both lists are appended into
 * one result. getAuthenticator rebuilds that combined list on every call and scans it by id.
 * GetUIOut is a plain holder whose fields are marked for Gson.
 */
package com.garletra.android.framework.service;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.utils.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public interface IAuthenticatorUIAdapter
{
	String getId();

	GetUIOut getUI();

	Drawable getIcon();

	boolean isEnabled();

	void setEnabled(boolean val);

	void openSettings( String authID );

	boolean isTokenRegistered();

	class Adapters
	{
		protected static final String TAG = IAuthenticatorUIAdapter.class.getSimpleName();

		/**
		 * Get all authenticators, collected by reflection from the OSTP token
		 * manager and the UAF authenticator manager.
		 *
		 * @param activity
		 *            the originating activity
		 * @return List of IAuthenticatorUIAdapter, maybe empty, but not null
		 */
		public static synchronized List<IAuthenticatorUIAdapter> getAll(
				final Activity activity )
		{
			// The list is created before either reflective block, so a failure in one source still
			// keeps the other's adapters, and the result is empty rather than null if both fail.
			final List<IAuthenticatorUIAdapter> adapters = new ArrayList<>();
			try
			{
				/* ------------------------------------------------ */
				/* ---- OSTP --------- */
				/* ------------------------------------------------ */
				@SuppressWarnings( "unchecked" ) final Class<Object> classType = (Class<Object>) Class
						.forName( "com.garletra.android.framework.service.TokenManager" );
				final Method instanceMethod = classType.getDeclaredMethod( "instance" );
				// The target is null because the factory is called as a static method; the second
				// source's factory also takes the activity.
				final Object instance = instanceMethod.invoke( null );
				final Method tokenUIAdapters = classType.getDeclaredMethod( "tokenUIAdapters", String.class );
				List<IAuthenticatorUIAdapter> tokenList = (List<IAuthenticatorUIAdapter>) tokenUIAdapters
						.invoke( instance, "" );
				// If the lookup returns null, addAll throws NullPointerException, which is caught
				// below, so this source adds nothing.
				adapters.addAll( tokenList );
			}
			catch( Exception ex )
			{
				// Any failure here is logged and swallowed, so the second source is still tried.
				Logger.e( TAG, "Failed to get the list of all authenticators OSTP.", ex );
			}
			try
			{
				/* ------------------------------------------------ */
				/* ---- UAF --------- */
				/* ------------------------------------------------ */
				@SuppressWarnings( "unchecked" ) final Class<Object> classType = (Class<Object>) Class
						.forName( "com.dorrotro.android.uaf.framework.service.AuthenticatorManager" );
				final Method instanceMethod = classType.getDeclaredMethod( "instance", Activity.class );
				final Object instance = instanceMethod.invoke( null, activity );
				final Method tokenUIAdapters = classType.getDeclaredMethod( "getAuthenticatorUIAdapters", String.class );
				List<IAuthenticatorUIAdapter> tokenList = (List<IAuthenticatorUIAdapter>) tokenUIAdapters
						.invoke( instance, "" );
				adapters.addAll( tokenList );
			}
			catch( Exception ex )
			{
				Logger.e( TAG, "Failed to get the list of all authenticators UAF", ex );
			}
			// Adapters from the first source come before those from the second, so on a duplicate
			// id getAuthenticator returns the first source's adapter.
			return adapters;
		}

		public static IAuthenticatorUIAdapter getAuthenticator( final String id, final Activity activity )
		{
			// No caching: each lookup repeats both reflective calls while holding the Adapters
			// class lock.
			final List<IAuthenticatorUIAdapter> adapters = getAll( activity );
			for( final IAuthenticatorUIAdapter a : adapters )
			{
				// A null id throws NullPointerException here, while an adapter whose getId() is
				// null simply never matches.
				if( id.equals( a.getId() ) )
				{
					return a;
				}
			}
			return null;
		}
	}

	/**
	 * All four fields carry Expose, so a Gson instance limited to exposed fields still serializes
	 * each of them.
	 */
	class GetUIOut
	{
		@Expose
		public String		Title;
		@Expose
		public String		Text;
		@Expose
		public String		Icon;
		@Expose
		public boolean		hasSettings;
	}
}
