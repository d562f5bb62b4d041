/*
 * An immutable value that carries one saved route's columns from the favourite_route table, with a
 * getter for each.
 */
package com.seldelin.metrorestfree.model;

/**
 * A saved route, one row of the favourite_route table. A single-line route has no transfers.
 */
public class Favorite {

	private final String locale, name, mean, line, start, transfer1, transfer2, finish;
	/**
	 * bar holds the seek bar progress, which doAddFavorite stores under the same column name.
	 */
	private final int bar;

	public Favorite(String locale, String name, String mean, String line, String start,
			String transfer1, String transfer2, String finish, int bar) {
		this.locale = locale;
		this.name = name;
		this.mean = mean;
		this.line = line;
		this.start = start;
		this.transfer1 = transfer1;
		this.transfer2 = transfer2;
		this.finish = finish;
		this.bar = bar;
	}

	public String getLocale() { return locale; }
	public String getName() { return name; }
	public String getMean() { return mean; }
	public String getLine() { return line; }
	public String getStart() { return start; }
	public String getTransfer1() { return transfer1; }
	public String getTransfer2() { return transfer2; }
	public String getFinish() { return finish; }
	public int getBar() { return bar; }
}
