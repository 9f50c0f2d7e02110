/*
 * Returns one of the given strings, chosen at random on each call; an empty array makes nextInt()
 * throw IllegalArgumentException.
 */
package com.zalreza.gogodroid;

import java.util.Random;

public class StringRandomizer {
	private String[] strings;
	
	public StringRandomizer(String[] str){
		strings = str;
	}
	
	public String getString(){
		Random rgenerator = new Random();
		int idx  = rgenerator.nextInt(strings.length);
		return strings[idx];
	}
}
