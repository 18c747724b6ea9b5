package com.TalveLia.desktopapp.excel;

import lombok.Generated;

public class TallyProduct {
	String guid;
	String name;
	String group;
	String alias;
	public TallyProduct(String guid,String name,String group, String alias) {
		this.guid = guid;
		this.name = name;
		this.group = group;
		this.alias = alias;
	}
	@Generated public String getGuid() {return guid;}
	@Generated public String getName() {return name;}
	@Generated public String getGroup() {return group;}
	@Generated public String getAlias() {return alias;}
}
