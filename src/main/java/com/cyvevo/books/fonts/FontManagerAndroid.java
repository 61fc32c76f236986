/*
 * Builds the font configuration in two steps. initialize fills the in-memory list from the fonts
 * folder under the resources directory, and updateConfig serializes that list as JSON. Calling
 * updateConfig before initialize writes an empty fonts array.
 */
package com.cyvevo.books.fonts;

import com.cyvevo.books.GlobalUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the font configuration: initialize scans the font files of the resources directory,
 * updateConfig writes them to fonts.json in the external resources directory.
 */
public class FontManagerAndroid {

	private final List<FontFileInfo> mFonts = new ArrayList<FontFileInfo>();

	public void initialize() {
		mFonts.clear();
		File[] files = new File(GlobalUtils.getResourcesDir(), "fonts").listFiles();
		if (files == null)
			return;
		// Sorting gives a stable order, so the same set of fonts always produces the same file.
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (name.endsWith(".ttf") || name.endsWith(".otf")) {
				FontFileInfo info = GlobalUtils.getFontFileInfo(f.getAbsolutePath());
				// Files the engine can't describe come back as null info and are left out.
				if (info != null)
					mFonts.add(info);
			}
		}
	}

	public void updateConfig() throws IOException, JSONException {
		JSONArray fonts = new JSONArray();
		for (FontFileInfo info : mFonts) {
			JSONObject o = new JSONObject();
			o.put("path", info.path);
			o.put("family", info.family);
			o.put("bold", info.bold);
			o.put("italic", info.italic);
			fonts.put(o);
		}
		File dir = new File(GlobalUtils.getExternalResourcesDir());
		dir.mkdirs();
		OutputStream out = new FileOutputStream(new File(dir, "fonts.json"));
		try {
			// toString(1) indents by one space. The result is {"fonts":[{path, family, bold,
			// italic}, ...]} encoded as UTF-8, and it overwrites any earlier file.
			out.write(new JSONObject().put("fonts", fonts).toString(1).getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
