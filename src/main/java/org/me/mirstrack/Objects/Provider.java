/*
 * Bag of public mutable fields with no constructor, so the strings start null and both flags start
 * false until set.
 */
package org.me.mirstrack.Objects;

public class Provider {
	public String Name;
	public String URL;
	public String URL2;
	public String SendSMSNumber;
	public String ContactUs;
	public String LastUseURL;
	public String LogoImage;
	public String RegisterURL;
	public String DemoVersionDetails;
	public boolean IsDemo;
	public boolean IsRegistered;
}
