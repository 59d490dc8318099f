/*
 * Keeps an in-memory copy of a menu (category titles, per-category menu cells, and parsed content
 * items keyed by type) together with the files it is read from. rebuildMenuCache parses the raw
 * menu JSON, taken from a downloaded file or a bundled asset, and splits it into a categories
 * file, a contents file and per-type blob files. loadMenuFromFile then reads the first two files
 * back into the fields. reloadMenu chooses between these steps using the menuLoaded flag and
 * ZoneAutoUpdateService.isUpdateDue, then asks that service to schedule updates. Three broadcast
 * receivers, registered in onCreate and unregistered in onDestroy, drive reloading, rebuilding and
 * cache deletion.
 */
package jp.norvemex.mb.dtm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class ZoneCoreService extends Service {

	/**
	 * Set true once the menu has been read from the cache files while no update was due; while it
	 * stays true, reloadMenu skips reading.
	 */
	private boolean menuLoaded = false;

	/**
	 * A running instance receives this broadcast in reloadMenuReceiver, which clears the saved
	 * menu markers and reloads.
	 */
	public static void requestReload(Context context) {
		context.sendBroadcast(new Intent("jp.norvemex.mb.dtm.sbz.REQUEST_RELOAD_MENU"));
	}

	/**
	 * Filled by loadMenuFromFile: categories holds titles, and categoryContents holds one cell
	 * list for each category that has a "contents" array.
	 */
	private ArrayList<String> categories = null;
	private ArrayList<ArrayList<MenuCell>> categoryContents = null;
	private HashMap<String, ContentsItem> contentsMap = null;
	/**
	 * Read from default shared preferences, defaulting to 0 and false when a key is absent;
	 * refreshed on creation and on every file load.
	 */
	private int latestVersion = 0;
	private int minVersion = 0;
	private boolean forceUpdate = false;

	private void loadVersionPrefs() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		this.latestVersion = settings.getInt("zone_pref_ver_latest", 0);
		this.minVersion = settings.getInt("zone_pref_ver_min", 0);
		this.forceUpdate = settings.getBoolean("zone_pref_ver_force", false);
	}

	/**
	 * All three collections are replaced before reading, so a missing or unparsable file leaves
	 * them empty rather than keeping the previous menu. A read failure is swallowed and the other
	 * file is still tried.
	 */
	private void loadMenuFromFile() {
		this.loadVersionPrefs();

		this.categories = new ArrayList<String>();
		this.categoryContents = new ArrayList<ArrayList<MenuCell>>();
		this.contentsMap = new HashMap<String, ContentsItem>();

		// Load categories
		JSONArray categoriesArray = null;
		FileInputStream istream = null;
		try {
			istream = new FileInputStream(AppUtils.getCategoriesFile(this));
			byte[] buf = new byte[istream.available()];
			istream.read(buf);
			categoriesArray = new JSONArray(new String(buf, "UTF-8"));
		} catch (Exception e) {
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException e) {
				}
			}
			istream = null;
		}

		if (categoriesArray != null) {
			this.parseCategories(categoriesArray, this.categories, this.categoryContents);
		}

		// Load contents
		JSONObject contentsObject = null;
		try {
			istream = new FileInputStream(AppUtils.getContentsFile(this));
			byte[] buf = new byte[istream.available()];
			istream.read(buf);
			contentsObject = new JSONObject(new String(buf));
		} catch (Exception e) {
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException e) {
				}
			}
			istream = null;
		}
		if (contentsObject != null) {
			// Each top-level key is a content type; values that are not JSON objects are skipped.
			Iterator<String> keyIter = contentsObject.keys();
			while (keyIter.hasNext()) {
				String type = keyIter.next();
				JSONObject item = contentsObject.optJSONObject(type);
				if (item == null) continue;

				ContentsItem citem = ContentsItem.parseItem(item, type);
				this.contentsMap.put(type, citem);
			}
		}
	}

	/**
	 * Removing the saved update-time and digest preferences and clearing menuLoaded makes the
	 * following reloadMenu(true) read the cache files again, or rebuild them if the categories
	 * file is missing, and then request scheduled updates.
	 */
	public void clearMenuCache() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.remove("zone_pref_last_updated_menu_time");
		editor.remove("zone_pref_menu_saved_digest");
		editor.commit();

		this.menuLoaded = false;
		this.reloadMenu(true);
	}

	/**
	 * Appends to the given lists rather than replacing them. Entries that are not JSON objects are
	 * skipped, a missing title is added as null, and a category without a "contents" array gets a
	 * title but no cell list.
	 */
	public void parseCategories(JSONArray categoriesArray,
		ArrayList<String> categories,
		ArrayList<ArrayList<MenuCell>> categoryContents) {

		for (int i = 0; i < categoriesArray.length(); ++i) {
			JSONObject item = categoriesArray.optJSONObject(i);
			if (item == null) continue;
			String title = item.optString("title", null);
			categories.add(title);

			JSONArray contentsArray = item.optJSONArray("contents");
			if (contentsArray != null) {
				ArrayList<MenuCell> contents = new ArrayList<MenuCell>();
				for (int j = 0; j < contentsArray.length(); ++j) {
					JSONObject cItem = contentsArray.optJSONObject(j);
					if (cItem == null) continue;
					contents.add(new MenuCell(cItem));
				}
				categoryContents.add(contents);
			}
		}
	}

	public void scheduleAutoUpdate(boolean shouldSchedule) {
		ZoneAutoUpdateService.requestUpdate(this, shouldSchedule);
	}

	/**
	 * Reads the menu when an update is due or nothing has been loaded yet. If the categories file
	 * exists it is loaded, but menuLoaded stays false while an update is due, so every later call
	 * loads it again. Without that file, the cache is first rebuilt from the menu data. Example:
	 * on a first call with no update due and the file present, the menu is loaded once, and later
	 * calls only reschedule.
	 */
	public void reloadMenu(boolean force) {
		boolean isUpdateDue = ZoneAutoUpdateService.isUpdateDue(this);

		if (isUpdateDue || !this.menuLoaded) {
			File checkFile = AppUtils.getCategoriesFile(this);
			if (checkFile.exists()) {
				this.loadMenuFromFile();
				if (!isUpdateDue) this.menuLoaded = true;
			} else {
				this.rebuildMenuCache();
				this.loadMenuFromFile();
			}
		}

		// Runs whether or not anything was read; force is passed through as the scheduling flag.
		this.scheduleAutoUpdate(force);
	}

	private int loadAttempts = 0;

	/** Recreates the cached categories, contents and large per-content-type files from the menu data.
	  * @return false if the menu data cannot be read, is not valid JSON, lacks categories or contents,
	  * or the cache files cannot be written
	  */
	public boolean rebuildMenuCache() {
		// Load menu data
		File file = null;
		// In a dev build file stays null, so the bundled fixtures/menu.json asset is used;
		// otherwise the asset is the fallback when the menu file does not exist.
		if (!AppUtils.isDevBuild(this)) {
			file = AppUtils.getMenuFile(this);
		}

		byte[] buf = null;
		if (file != null && file.exists()) {
			try {
				FileInputStream istream = new FileInputStream(file);
				buf = new byte[istream.available()];
				istream.read(buf);
				istream.close();
				istream = null;
			} catch (IOException e) {
			}
		} else {
			AssetManager assetMgr = this.getResources().getAssets();
			String fixtURI = "fixtures/menu.json";
			try {
				InputStream istream = assetMgr.open(fixtURI);
				buf = new byte[istream.available()];
				istream.read(buf);
				istream.close();
				istream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


		if (buf == null) {
			AppLogger.warn("JSON", "menu data could not be read");
			return false;
		}

		// Remove BOM (Byte-Order Mark) in case of UTF-8.
		String jsonStr = null;
		// Skips the UTF-8 byte-order mark EF BB BF at the start. The length must exceed 3, so a
		// buffer of exactly those three bytes is kept whole.
		if (buf != null && buf.length > 3 && (buf[0] & 0xFF) == 0xEF && (buf[1] & 0xFF) == 0xBB && (buf[2] & 0xFF) == 0xBF) {
			jsonStr = new String(buf, 3, buf.length - 3);
		} else {
			jsonStr = new String(buf);
		}

		JSONObject menuObj = null;
		try {
			menuObj = new JSONObject(jsonStr);
		} catch (JSONException e) {
			AppLogger.warn("JSON", "invalid JSON");
			return false;
		}
		JSONArray categoriesArray = menuObj.optJSONArray("categories");
		JSONObject contentsObj = menuObj.optJSONObject("contents");

		if (categoriesArray == null || contentsObj == null) {
			AppLogger.warn("JSON", "'categories' or 'contents' is NULL");
			return false;
		}

		FileOutputStream ostream = null;
		try {
			ArrayList<String> categories = new ArrayList<String>();
			ArrayList<ArrayList<MenuCell>> categoryContents = new ArrayList<ArrayList<MenuCell>>();
			this.parseCategories(categoriesArray, categories, categoryContents);

			JSONObject contentsOut = new JSONObject();
			HashMap<String, String> largeCaches = new HashMap<String, String>();

			Iterator<String> keyIter = contentsObj.keys();
			while (keyIter.hasNext()) {
				String contType = keyIter.next();
				JSONObject cont = contentsObj.optJSONObject(contType);
				if (cont == null) continue;

				// Content types whose serialized JSON is under 10000 characters go into the shared
				// contents file. Larger ones, for example one of 12000 characters, are each
				// written to their own blob file named from the type.
				if (cont.toString().length() < 10000) {
					contentsOut.put(contType, cont);
				} else {
					largeCaches.put(contType, cont.toString());
				}
			}

			// Collect image URLs referenced by the menu cells

			String imageUrl;
			String imageUrl2;

			// For each cell, adds the image and icon to the list from getIcons(), or to a new list
			// when that is null. For banner and embedded-list cells it also adds the icon and
			// image of every announcement in the list item the cell points at.
			for (ArrayList<MenuCell> catCont : categoryContents) {
				for (MenuCell menuCell : catCont) {
					ArrayList<String> images = menuCell.getIcons();
					if (images == null) {
						images = new ArrayList<String>();
					}
					imageUrl = menuCell.getImage();
					if (imageUrl != null) {
						images.add(imageUrl);
					}
					imageUrl2 = menuCell.getIcon();
					if (imageUrl2 != null) {
						images.add(imageUrl2);
					}
					String cType = null;
					switch (menuCell.getViewType()) {
						case BANNER:
							cType = menuCell.getLinkContents();
							break;
						case EMBEDDED_LIST:
							cType = menuCell.getEmbedList();
							break;
					}
					switch (menuCell.getViewType()) {
						case EMBEDDED_LIST:
						case BANNER:
							JSONObject cont = cType != null? contentsObj.optJSONObject(cType) : null;
							if (cont == null) break;
							ContentsItem item = ContentsItem.parseItem(cont, cType);
							if (item instanceof ContentsListItem) {
								ContentsListItem listItem = (ContentsListItem)item;
								ArrayList<Announcement> list = listItem.getContents();
								for (Announcement ann : list) {
									imageUrl = ann.getIcon();
									if (imageUrl != null) {
										images.add(imageUrl);
									}
									imageUrl = ann.getImage();
									if (imageUrl != null) {
										images.add(imageUrl);
									}
								}
							}
							break;
					}
				}
			}

			// Write categories file

			ostream = new FileOutputStream(AppUtils.getCategoriesFile(this));
			// Writes the original categories array, not the parsed cells; loadMenuFromFile parses
			// it again with parseCategories.
			ostream.write(categoriesArray.toString().getBytes());
			ostream.close();
			ostream = null;

			// Write contents file

			ostream = new FileOutputStream(AppUtils.getContentsFile(this));
			ostream.write(contentsOut.toString().getBytes());
			ostream.close();
			ostream = null;

			// Write large caches
			for (String key : largeCaches.keySet()) {
				// An IOException or JSONException in any of these writes makes the method return
				// false before old cache files are pruned; files already written stay in place.
				ostream = new FileOutputStream(AppUtils.getBlobCacheFile(this, key));
				ostream.write(largeCaches.get(key).getBytes());
				ostream.close();
				ostream = null;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (ostream != null) {
				try {
					ostream.close();
				} catch (IOException e) {
				}
			}
			ostream = null;
		}

		// delete old cache file:

		File cacheDir = AppUtils.getCachesDir(this);
		// 2592000000 ms is 30 × 24 × 3600 × 1000, i.e. 30 days.
		long oldDate = System.currentTimeMillis() - 2592000000L; // 30 days
		ArrayList<String> cacheFiles = new ArrayList<String>();

		for (File cFile : cacheDir.listFiles()) {
			cacheFiles.add(cFile.getName());
		}

		// Names in AppUtils.cacheFileNames are kept. Every other file in the cache directory whose
		// modification time is more than 30 days old is removed.
		for (String safeFileName : AppUtils.cacheFileNames) {
			cacheFiles.remove(safeFileName);
		}

		for (String fName : cacheFiles) {
			File f = new File(cacheDir, fName);
			if (f.lastModified() < oldDate) {
				f.delete();
			}
		}

		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns the same LocalBinder every time, through which bound clients reach this service
		// instance with getService().
		return this.binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Only the version preferences are loaded here; the menu itself is read on the first
		// reloadMenu call.
		this.loadVersionPrefs();

		this.registerReceiver(this.reloadMenuReceiver,
			new IntentFilter("jp.norvemex.mb.dtm.sbz.REQUEST_RELOAD_MENU"));
		this.registerReceiver(this.menuUpdatedReceiver,
			new IntentFilter("jp.norvemex.mb.dtm.zone.INTENT_MENU_DID_UPDATED"));
		this.registerReceiver(this.cacheClearReceiver,
			new IntentFilter("jp.norvemex.mb.dtm.sbz.CLEAR_CACHE"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY makes the system restart the service after killing it; no work is done per
		// start command.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Each receiver registered in onCreate is unregistered here, so the service holds no
		// registrations after it is destroyed.
		this.unregisterReceiver(this.reloadMenuReceiver);
		this.unregisterReceiver(this.menuUpdatedReceiver);
		this.unregisterReceiver(this.cacheClearReceiver);
	}
    /**
     * Binder that gives bound clients access to this service.
     */
    class LocalBinder extends Binder {
        ZoneCoreService getService() {
            return ZoneCoreService.this;
        }
    }

    // The binder handed to clients in onBind.
    private final IBinder binder = new LocalBinder();
	private boolean updatePending = false;

	// BroadcastReceiver

	private final BroadcastReceiver menuUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds the cache files first and clears menuLoaded so that reloadMenu reads the
			// new files; MENU_DID_LOAD is sent only after that reload.
			ZoneCoreService.this.rebuildMenuCache();
			ZoneCoreService.this.menuLoaded = false;
			ZoneCoreService.this.reloadMenu(false);

			Intent intent2 = new Intent("jp.norvemex.mb.dtm.sbz.MENU_DID_LOAD");
			ZoneCoreService.this.sendBroadcast(intent2);
		}
	};

	private BroadcastReceiver cacheClearReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unlike the pruning in rebuildMenuCache, this deletes every cache file not listed in
			// AppUtils.cacheFileNames, whatever its age.
			File cacheDir = AppUtils.getCachesDir(ZoneCoreService.this.getBaseContext());
			long oldDate = System.currentTimeMillis() - 2592000000L; // 30 days
			ArrayList<String> cacheFiles = new ArrayList<String>();

			for (File cFile : cacheDir.listFiles()) {
				cacheFiles.add(cFile.getName());
			}

			for (String safeFileName : AppUtils.cacheFileNames) {
				cacheFiles.remove(safeFileName);
			}

			for (String fName : cacheFiles) {
				File f = new File(cacheDir, fName);
				f.delete();
			}
		}
	};

	// Reload Menu Receiver

	private final BroadcastReceiver reloadMenuReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ZoneCoreService.this.clearMenuCache();
		}
	};

}
