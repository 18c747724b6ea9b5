package com.TalveLia.desktopapp.excel;

import lombok.Generated;

public class TallyLedger {
	String guid;
	String name;
	String group;
	String gstn;
	public TallyLedger(String guid,String name,String group, String gst) {
		this.guid = guid;
		this.name = name;
		this.group = group;
		gstn = gst;
	}
	@Generated public String getGuid() {return guid;}
	@Generated public String getName() {return name;}
	@Generated public String getGroup() {return group;}
	@Generated public String getGstn() {return gstn;}
}
