/*
 * Turns catalogue JSON into short item records, using sibling parsers for contributors, price and
 * files. getList logs and skips any array element that fails, so one bad item does not fail the
 * whole list. The array string itself must still be valid JSON. createFromJson rejects an item
 * with no file of a known format, which is how such items drop out of lists.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserItemShort extends BaseJSONParser<ItemShort> {
	
    protected static final String ID = "id";
    protected static final String ACQUIRED = "acquired";
    protected static final String PICTURE_LIST = "picture_list";
    protected static final String PRICE = "price";
    protected static final String FILES = "files";
    protected static final String CONTRIBUTORS = "contributors";
    protected static final String TITLE = "title";
    protected static final String URL = "url";
    protected static final String LAST_MODIFICATION_DATE = "last_modification_date";
    protected static final String CREATION_DATE = "creation_date";
    protected static final String ACQUIRED_DATE = "acquiring_date";
    
    private static final String PB1 = "PB1";


	@Override
	public List<ItemShort> getList(String jsonString) throws JSONException {
		JSONArray jsonArray = new JSONArray(jsonString);
		List<ItemShort> list = new ArrayList<ItemShort>();
		// For example, with three elements where the second has no usable file, the result holds
		// the first and third.
		for (int i = 0; i < jsonArray.length();i++){
			JSONObject jsonElement = jsonArray.getJSONObject(i);
			try {
				ItemShort element = createFromJson(jsonElement);
				list.add(element);
			} catch (Exception e) {
				OSTLogger.e("Can not create short item from json string: "+jsonElement.toString(), e);
				continue;
			}
			
		}
		return list;
	}
	
	@Override
	protected ItemShort createFromJson(JSONObject object) throws JSONException {
		ItemShort shortItem = new ItemShort();
		// Acquired, id, contributors, title and files are required, and any of them missing
		// throws.
		shortItem.setAquired(object.getBoolean(ACQUIRED));
		shortItem.setId(object.getString(ID));
		String contributors =  object.getString(CONTRIBUTORS);
		shortItem.setContributorsList(new JSONParserContributor().getList(contributors));
		shortItem.setTitle(object.getString(TITLE));
		
			String price = object.optString(PRICE);
			// The price is set only when StringUtils.validateJSONString accepts the raw value;
			// otherwise it is left unset.
			if(StringUtils.validateJSONString(price) != null)
				shortItem.setPrice(new JSONParserMoney().getObject(price));

		shortItem.setPictureUrl(StringUtils.validateJSONString(object.optString(PICTURE_LIST, null)) );
		String filesJson = object.getString(FILES);
		JSONParserFile jsonParserFile = new JSONParserFile();
		List<FileModel> filesList = jsonParserFile.getList(filesJson);
		List<FileModel> filesListTemp = new ArrayList<FileModel>();
		// Keeps only files with a parsed format. Duplicates are skipped as judged by
		// FileModel.equals, and the first occurrence is kept in order.
		for (FileModel fm : filesList) {
			if(fm.getFileFormat() != null){
				if(!filesListTemp.contains(fm)){
					filesListTemp.add(fm);
				}
			}
		}
		// Throwing here makes getList drop the whole item.
		if(filesListTemp.isEmpty()){
			throw new JSONException("file list is empty");
		}
		shortItem.setFiles(filesListTemp);
		return shortItem;

	}

	
	/**
	 * Removes the last colon so that an offset such as +03:00 becomes +0300, the form the Z
	 * pattern expects. Any failure is logged and gives 0.
	 */
	private long parseDate(final JSONObject object, final String parseKey) {
		final String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
		long time = 0;
		try {
			String dateString = object.getString(parseKey);
			int i = dateString.lastIndexOf(":");
			dateString =dateString.substring(0, i) + dateString.substring(i+1);
			time = new SimpleDateFormat(pattern).parse(dateString).getTime();
		} catch (Exception e) {
			OSTLogger.e("can't parse " + parseKey, e);
		}
		return time;
	}

	@Override
	protected JSONObject convertToJson(ItemShort object) throws JSONException {
		throw new UnsupportedOperationException();
	}

}
