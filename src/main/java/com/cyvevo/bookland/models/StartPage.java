/*
 * Gathers what the store start page shows: the book lists, the offered content languages, and,
 * when signed in, the balance and user name. StartPageActivity puts a categories page first and
 * then one pager page per entry of the book list. The balance and user name may be null when
 * nothing sets them.
 */
package com.cyvevo.bookland.models;

import java.util.List;

/**
 * The store start page: its book lists (0 = popular, 1 = newest), the content languages the store
 * offers and, for a signed-in account, its balance and user name.
 */
public class StartPage {

	private List<Language> contentLanguages;

	private List<BookList> startPagesBookList;

	private Money balance;

	private String userName;

	public List<Language> getContentLanguages() {
		return contentLanguages;
	}

	public void setContentLanguages(List<Language> contentLanguages) {
		this.contentLanguages = contentLanguages;
	}

	public List<BookList> getStartPagesBookList() {
		return startPagesBookList;
	}

	public void setStartPagesBookList(List<BookList> startPagesBookList) {
		this.startPagesBookList = startPagesBookList;
	}

	public Money getBalance() {
		return balance;
	}

	public void setBalance(Money balance) {
		this.balance = balance;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
