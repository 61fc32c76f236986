/*
 * Checks the store's JSON parsers on hand-written payloads, and the parcel round trip of a parsed
 * item, under Robolectric because Parcel needs the Android runtime. Each payload is written with
 * single quotes and made into valid JSON by turning every apostrophe into a double quote, so no
 * value in them may contain an apostrophe. The shared file entry is spliced into several payloads,
 * and the assertions show how repeated, missing and invalid parts are read.
 */
package com.cyvevo.bookland.network.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvevo.bookland.models.CurrenciesResponse;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.models.PictureSize;
import com.cyvevo.bookland.models.StartPage;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParsersTest {

	/**
	 * One file entry with format id 1 and a direct download url but no url key; the getFiles,
	 * getIdentifier and getUrl assertions below depend on it.
	 */
	private static final String FILE = "{'id':7,'filename':'a.epub','size':12,'format':{'id':1,'short_name':'epub'},"
			+ "'direct_download_url':'http://h/free/7'}";

	/** An item with every key the parsers read; absent categories give an empty list, absent urls null. */
	@Test
	public void itemKeys() throws Exception {
		// FILE appears twice in files, picture_list is the string null rather than a JSON null,
		// and no categories key is given; the assertions below show how each of these is read.
		Item item = new JSONParserItem().getObject(("{'id':'x1','title':'T','acquired':true,"
				+ "'contributors':[{'name':'A B'}],'price':{'amount':1.5,'currency':'EUR'},'picture_list':'null',"
				+ "'files':[" + FILE + "," + FILE + "],'languages':[{'id':'ron','native_name':'Română'}],"
				+ "'number_of_pages':10,'publication_year':2020,'sample':'http://h/s','isbn':'1'}").replace('\'', '"'));
		assertEquals("x1", item.getId());
		assertTrue(item.isAquired());
		assertEquals("A B", item.getContributorsList().get(0).getName());
		assertEquals(1.5, item.getPrice().getAmount(), 0);
		assertEquals("EUR", item.getPrice().getCurrency());
		assertNull(item.getPictureUrl());
		// Two copies of the same file entry give one list element, not two.
		assertEquals(1, item.getFiles().size());
		FileModel file = item.getFiles().get(0);
		assertEquals("epub", file.getFileFormat().getShortName());
		assertEquals(1, file.getFileFormat().getIdentifier());
		assertEquals("http://h/free/7", file.getDirectDownloadUrl());
		assertNull(file.getUrl());
		assertEquals("Română", item.getLanguages().get(0).getNativeName());
		assertTrue(item.getCategories().isEmpty());
		assertEquals(10, item.getPagesNumber());
		assertEquals("http://h/s", item.getSample());
		// An empty string, which is not a JSON array at all, also yields an empty language list
		// rather than an exception.
		assertTrue(new JSONParserLanguage().getList("").isEmpty());

		// Handed between screens in a parcel, the item keeps its list picture size.
		item.setListPictureSize(new PictureSize(80, 120));
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Writing left the position at the end of the data; reading must start again from 0, or
		// createFromParcel would read past what was written.
		parcel.setDataPosition(0);
		Item copy = Item.CREATOR.createFromParcel(parcel);
		assertEquals(80, copy.getListPictureSize().getWidth());
		assertEquals(120, copy.getListPictureSize().getHeight());
		assertEquals(10, copy.getPagesNumber());
	}

	/** Start page, currencies and an error status. */
	@Test
	public void startPageCurrenciesAndStatus() throws Exception {
		// The second item has only an id and is dropped from the list, while the count comes from
		// total_count and not from the parsed items: 9 against 1.
		StartPage sp = new JSONParserStartPage().getObject(("{'content_languages':[{'id':'eng'}],'balance':null,"
				+ "'book_lists':[{'title':'P','items':{'total_count':9,'items':[{'id':'1','title':'t','acquired':false,"
				+ "'contributors':[],'files':[" + FILE + "]},{'id':'bad'}]}}]}").replace('\'', '"'));
		// The language has no native_name key, so its id is returned as the native name.
		assertEquals("eng", sp.getContentLanguages().get(0).getNativeName());
		assertNull(sp.getBalance());
		assertNull(sp.getUserName());
		assertEquals(9, sp.getStartPagesBookList().get(0).getItemsList().getTotalCount());
		assertEquals(1, sp.getStartPagesBookList().get(0).getItemsList().getItems().size());

		CurrenciesResponse cr = new JSONParserCurrencies().getObject(("{'user_currency':'RUB','fallback_currency':'USD',"
				+ "'currencies':[{'id':'USD','exchange_rate':1},{'id':'RUB','exchange_rate':90,'payable':false}]}")
				.replace('\'', '"'));
		// RUB is in the list but marked not payable, so it doesn't count as in the list, yet
		// getUserCurrency still returns its entry with rate 90.
		assertFalse(cr.isUserCurrencyInCurrenciesList());
		assertEquals("USD", cr.getFallbackCurrencyModel().getId());
		assertEquals(90, cr.getUserCurrency().getExchangeRate(), 0);

		assertEquals("Wrong password", new JSONParserResponseStatus().getObject("{\"status_text\":\"Wrong password\"}")
				.getStatusText());
	}
}
