// Stand-in for the Bukkit server API: the chat colours the plug-in uses, as the codes a client reads.
package org.bukkit;

public enum ChatColor {
	RED('c'), DARK_RED('4'), GREEN('a'), WHITE('f');

	private final char code;

	ChatColor(char code){
		this.code = code;
	}

	@Override
	public String toString(){
		return "\u00A7" + code;
	}
}
