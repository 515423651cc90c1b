/*
 * Keeps ParameterItems unique by key when they are added through add(ParameterItem). Adding an
 * existing key refreshes the stored value unless the user has edited it.
 */
package com.alvedor.roadrunner.util;

import java.util.ArrayList;

/**
 * Implementation of a list as ArrayList with some custom functions.
 */
public class ParametersList extends ArrayList<ParameterItem> {

	private static final long serialVersionUID = 2026092422313837494L;

	@Override
	public boolean add(ParameterItem parameter) {
		int index = findIndexByKey(parameter.getKey());
		if(index >= 0) {
			// A user edit (wasModified) wins over the incoming value. Either way the new object is
			// not stored, yet true is returned.
			if(!get(index).wasModified()) {
				get(index).setValue(parameter.getValue());
			}
			return true;
		}
		return super.add(parameter);
	}
	
	/**
	 * Linear scan that returns the first matching index, or -1 when the key is absent.
	 */
	public int findIndexByKey(String key) {
		int i;
		for(i=0; i < size(); ++i) {
			if (get(i).getKey().equals(key)) {
				return i;
			}
		}
		return -1;
	}
	
	public String printList() {
		String ret = "";
		for (int i = 0; i < size(); ++i) {
			// One "key:<tab>value" line per item, in list order.
			ret += get(i).getKey() + ":\t" + get(i).getValue() + "\n";
		}
		return ret;
	}
}
