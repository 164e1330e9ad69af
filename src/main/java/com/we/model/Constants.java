/*
 * Holds the three listing-page base URLs, the same pages CustomDialog reloads with a page number
 * appended.
 */
package com.we.model;

public class Constants{
	public final static String twentyUrl = "http://m.deals.example/index.php?m=index&a=cate&cid=16";
	public final static String ninetynineUrl = "http://m.deals.example/index.php?m=jiu&a=index";
	public final static String notiseUrl = "http://m.deals.example/index.php?m=index&a=cate&cid=11";
	
}
