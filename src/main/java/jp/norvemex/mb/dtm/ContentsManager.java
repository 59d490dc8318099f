package jp.norvemex.mb.dtm;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import jp.norvemex.mb.util.AppUtils;

/**
 * Finds contents by id in the files ZoneCoreService writes from the menu data (contents.json and
 * the blob files of large contents), and the images they show from the caches directory.
 */
public class ContentsManager {
	private final Context context;
	private JSONObject contents;

	public ContentsManager(Context context) {
		this.context = context;
	}

	public ContentsItem find(String path) {
		if (path == null) return null;
		if (contents == null) {
			contents = readJson(AppUtils.getContentsFile(context));
		}
		JSONObject item = contents != null ? contents.optJSONObject(path) : null;
		if (item == null) {
			item = readJson(AppUtils.getBlobCacheFile(context, path));
		}
		return item != null ? ContentsItem.parseItem(item, path) : null;
	}

	/**
	 * The cached image, or the default one while ZoneAsyncDownloadService fetches it.
	 */
	public Drawable loadImage(String url, ImageView view, int defaultResId) {
		if (url != null) {
			File file = new File(AppUtils.getCachesDir(context), "image-" + Integer.toHexString(url.hashCode()));
			if (file.exists()) {
				Drawable d = Drawable.createFromPath(file.getPath());
				if (d != null) return d;
			}
			Intent intent = new Intent(context, ZoneAsyncDownloadService.class);
			intent.setData(Uri.parse(url));
			intent.putExtra("jp.norvemex.mb.dtm.ZoneAsyncDownloadService.EXTRA_OUTPUT_FILE_PATH", file.getPath());
			intent.putExtra("jp.norvemex.mb.dtm.ZoneAsyncDownloadService.EXTRA_DOWNLOAD_KEY", url);
			context.startService(intent);
		}
		return context.getResources().getDrawable(defaultResId);
	}

	private static JSONObject readJson(File file) {
		if (!file.exists()) return null;
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[(int) file.length()];
			in.read(buf);
			return new JSONObject(new String(buf, "UTF-8"));
		} catch (IOException | JSONException e) {
			return null;
		}
	}
}
