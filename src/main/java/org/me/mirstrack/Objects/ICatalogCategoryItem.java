package org.me.mirstrack.Objects;

/**
 * One entry of a catalog list, either a category or an item; the lists mix both kinds.
 */
public interface ICatalogCategoryItem {

	public String getGUID();

	public String getName();

	public String getDisplayRow1();

	public String getDisplayRow2();

	public String getDisplayRow3();
}
