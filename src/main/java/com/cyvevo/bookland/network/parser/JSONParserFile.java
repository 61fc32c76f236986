/*
 * Reads one downloadable file from JSON: its id, name, size, caption, format and URLs. Id,
 * filename and format are required. The format string is handed to JSONParserFileFormat.
 * Converting back is unsupported.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserFile extends BaseJSONParser<FileModel> {

	private static final String CAPTION = "caption";
	private static final String SIZE = "size";
	private static final String FILE_NAME = "filename";
	private static final String URL="url";
	private static final String DIRECT_URL = "direct_download_url";
	private static final String FORMAT = "format";

	@Override
	protected FileModel createFromJson(JSONObject jo) throws JSONException {
		
		FileModel fileModel = new FileModel();
		fileModel.setId(jo.getLong("id"));
		// A missing size becomes 0 and a missing caption an empty string.
		fileModel.setSize(jo.optLong(SIZE));
		fileModel.setFileName(jo.getString(FILE_NAME));
		fileModel.setCaption(jo.optString(CAPTION));
		String format = jo.getString(FORMAT);
		
		// An empty format leaves the file format unset, and JSONParserItemShort later drops such
		// files.
		if(!StringUtils.isEmptyOrNull(format)){
			JSONParserFileFormat parser = new JSONParserFileFormat();
			fileModel.setFileFormat(parser.getObject(format));
		}

		
		// The null fallback keeps missing URLs as null rather than empty strings.
		fileModel.setDirectDownloadUrl(jo.optString(DIRECT_URL, null));
		fileModel.setUrl(jo.optString(URL, null));
		
		return fileModel;
	}
	
	@Override
	protected JSONObject convertToJson(FileModel object) throws JSONException {
		throw new UnsupportedOperationException();
	}
	
}
