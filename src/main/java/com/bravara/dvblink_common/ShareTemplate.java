package com.bravara.dvblink_common;

/**
 * A share text template; Text holds %program.name%, %channel.name%, %program.time% and
 * %program.date%.
 */
public class ShareTemplate extends Serializer {
	public String ID = "";
	public String Name = "";
	public String Text = "";
}
