package com.garrebex.vlj_g_b1.bean;

/**
 * One row of level. level_name has the form "&lt;name&gt;-&lt;variant&gt;,&lt;order&gt;".
 */
public class LevelBean {
	public long id;
	public String level_id;
	public String level_name;
	public int content_version;
	public boolean flag;
}
