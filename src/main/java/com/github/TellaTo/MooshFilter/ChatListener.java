/*
 * Filters player chat against a word list and can silence every player outside an exemption list.
 * Three text files in the plugin data folder hold the profanities, the exceptions and the exempt
 * player names; the constructor seeds any missing file with defaults and then loads all three.
 * Each profanity or exception is kept twice, as the raw word and as a pattern from buildRegex. On
 * each chat event pfilter masks every profanity match whose text is not an exception, and then the
 * mute check may cancel the message. In-memory edits reach disk only through the update methods,
 * and the load methods replace memory with the file contents.
 */
package com.github.TellaTo.MooshFilter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatListener implements Listener {

	/**
	 * Raw words and their patterns stay index-aligned, profanities with pregex and exceptions with
	 * eregex; the remove methods depend on this to find the matching pattern.
	 */
	public ArrayList<String> profanities = new ArrayList<String>();
	public ArrayList<String> exceptions = new ArrayList<String>();
	/**
	 * Player names exempt from MuteAll, compared by exact name against the chat sender.
	 */
	public ArrayList<String> unmuted = new ArrayList<String>();
	public ArrayList<String> pregex = new ArrayList<String>();
	public ArrayList<String> eregex = new ArrayList<String>();
	
	/**
	 * Resolved once when the class loads, so the plugin named MooshFilter must already be
	 * registered with the plugin manager by then.
	 */
	private static File p_file = new File(Bukkit.getPluginManager().getPlugin("MooshFilter").getDataFolder()+"/profanities.txt");
	private static File e_file = new File(Bukkit.getPluginManager().getPlugin("MooshFilter").getDataFolder()+"/exceptions.txt");
	private static File m_file = new File(Bukkit.getPluginManager().getPlugin("MooshFilter").getDataFolder()+"/muteall.txt");
	
	/**
	 * Held only in memory; it starts false on every construction and no file stores it.
	 */
	private boolean muteall;
	
	public ChatListener() throws IOException{
		muteall = false;
		
		// createNewFile returns true only when the file did not exist, so defaults are written on
		// first run and existing lists are left alone.
		if(p_file.createNewFile()){ //defaults
			FileWriter fw = new FileWriter(p_file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			
			bw.write("damn" + System.getProperty("line.separator") +
					 "dayum"   + System.getProperty("line.separator") +
					 "damm"   + System.getProperty("line.separator") +
					 "fuck" + System.getProperty("line.separator") +
					 "fuk"  + System.getProperty("line.separator") +
					 "fk" + System.getProperty("line.separator") +
					 "shit"   + System.getProperty("line.separator") +
					 "shart" + System.getProperty("line.separator") +
					 "shat" + System.getProperty("line.separator") +
					 "motherfucker" + System.getProperty("line.separator") +
					 "mothafucka" + System.getProperty("line.separator") +
					 "nigger" + System.getProperty("line.separator") +
					 "nigga" + System.getProperty("line.separator") +
					 "cunt" + System.getProperty("line.separator") +
					 "twat" + System.getProperty("line.separator") +
					 "penis" + System.getProperty("line.separator") +
					 "dick" + System.getProperty("line.separator") +
					 "dik" + System.getProperty("line.separator") +
					 "ass" + System.getProperty("line.separator") +
					 "anal" + System.getProperty("line.separator") +
					 "pussy" + System.getProperty("line.separator") +
					 "vag" + System.getProperty("line.separator") +
					 "sex" + System.getProperty("line.separator") +
					 "porn" + System.getProperty("line.separator") +
					 "pron" + System.getProperty("line.separator") +
					 "tit" + System.getProperty("line.separator") +
					 "boob" + System.getProperty("line.separator") +
					 "anus" + System.getProperty("line.separator") +
					 "hell" + System.getProperty("line.separator") +
					 "cock"); 
			bw.close();
			fw.close();
		}
		
		if(e_file.createNewFile()){ //defaults
			FileWriter fw = new FileWriter(e_file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			
			bw.write("hello" + System.getProperty("line.separator") +
					 "assassin"); 
			bw.close();
			fw.close();
		}
		
		// Seeds the exemption list with the names of the server operators at the moment the file
		// is first created.
		if(m_file.createNewFile()){ //all ops are exempted by defualt
			FileWriter fw = new FileWriter(m_file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			for(OfflinePlayer p : Bukkit.getServer().getOperators()){
				bw.write(p.getName()+System.getProperty("line.separator"));
			}
			bw.close();
			fw.close();
		}
		
		// Runs after the files are ensured, since each loader opens its file with a Scanner that
		// throws FileNotFoundException if it is absent.
		loadProfanities();
		loadExceptions();
		loadUnmuted();
	}
	
	@EventHandler
	public void onAsyncPlayerChat(AsyncPlayerChatEvent event){
		Player player = event.getPlayer();
		String message = event.getMessage();
		
		// trim drops the leading space that " ****" leaves when a match starts the message: "ass
		// hi" becomes " **** hi" and then "**** hi". Filtering runs before the mute check, so a
		// muted player's message is still filtered before it is cancelled.
		event.setMessage(pfilter(message, player).trim());
		
		if(muteall && !unmuted.contains(player.getName())){
			player.sendMessage(ChatColor.RED + "MuteAll is currently enabled! You are not able to chat during this time.");
			event.setCancelled(true);
			return;
		}
	}
	
	/**
	 * Runs each profanity pattern over the message in turn, so later patterns see the stars left
	 * by earlier ones. A match is kept when its whole text fully matches any exception pattern:
	 * with the defaults, "ass" matches " assassin" in "an assassin", that text matches the pattern
	 * for "assassin", and it stays. Synchronized with the add, remove and load methods so the
	 * pattern lists do not change mid-scan on the async chat thread.
	 */
	private synchronized String pfilter(String message, Player player){
		boolean exception = false;
		String after_filter = message;
		
		for(String s : pregex){
			Pattern pattern = Pattern.compile(s);
			Matcher m = pattern.matcher(after_filter);
			int offset = 0; //matcher positions refer to the text before earlier replacements

			while (m.find()){
				exception = false;
				for(String r : eregex){
					// The loop keeps testing after a hit; only whether any exception matched
					// decides the outcome.
					if(m.group().matches(r)){ //skip matches that are exceptions
						exception = true;
					}
				}

				if(!exception){
					// The whole match, including its leading separators and trailing non-space
					// characters, becomes a space plus four stars. Example: in "you ass now" the
					// match " ass" (indexes 3 to 7) becomes " ****", the text grows by one, and
					// offset becomes 1 so later matches shift right by one.
					after_filter = after_filter.substring(0, m.start() + offset) + " ****" + after_filter.substring(m.end() + offset, after_filter.length());
					offset += 5 - (m.end() - m.start());
				}
			}
		}
		
		return after_filter;
	}
	
	/**
	 * Builds one pattern per word: start of text or a run of non-letters, then one group per
	 * letter, then any non-space tail. Each group takes the letter, its upper case or its listed
	 * look-alikes, followed by repeats of those or by non-letters, so "a55" and "a.s.s" both match
	 * "ass".
	 */
	private String buildRegex(String s){
		
		String result = "(^|[^a-zA-Z]+)";
		
		for(char c : s.toCharArray()){
			String insert = "";
			// \Q..\E quotes the letter and look-alikes so chars like [ and $ stay literal in the class.
			insert += "\\Q" + c + Character.toUpperCase(c);
			switch(c){
			case 'a':
				insert += "@";
				break;
			case 'b':
				insert += "6";
				break;
			case 'c':
				insert += "(<[";
				break;
			case 'e':
				insert += "3";
				break;
			case 'g':
				insert += "9";
				break;
			case 'h':
				insert += "#";
				break;
			case 'i':
				insert += "!1";
				break;
			case 'o':
				insert += "0";
				break;
			case 's':
				insert += "5$";
				break;
			case 't':
				insert += "+";
				break;
			}
			insert += "\\E";
			
			result += "([" + insert + "][" + insert + "[^a-zA-Z]]*)";
		}
		// The last 4 chars are "]]*)". Putting a space before them turns the final [^a-zA-Z] into
		// [^a-zA-Z ], so separators after the last letter cannot cross a space.
		result = result.substring(0, result.length()-4) + " " + result.substring(result.length()-4, result.length());
		
		// Extends the match through the rest of the word it starts in; this full text is what the
		// exception patterns are tested against.
		result += "[^ ]*";
		return result;
	}
	
	public synchronized void addProfanity(String profanity){
		profanities.add(profanity);
		pregex.add(buildRegex(profanity));
	}
	
	/**
	 * The index has to be read before the word leaves profanities, or the pattern list would fall
	 * out of step.
	 */
	public synchronized void removeProfanity(String profanity){
		pregex.remove(profanities.indexOf(profanity));
		profanities.remove(profanity);
	}
	
	/**
	 * Returns the list itself, so callers read and can change the filter's own state.
	 */
	public ArrayList<String> getProfanities(){
		return profanities;
	}
	
	public synchronized void addException(String exception){
		exceptions.add(exception);
		eregex.add(buildRegex(exception));
	}
	
	public synchronized void removeException(String exception){
		eregex.remove(exceptions.indexOf(exception));
		exceptions.remove(exception);
	}
	
	public ArrayList<String> getExceptions(){
		return exceptions;
	}
	
	public boolean isMuteall(){
		return muteall;
	}
	
	public void setMuteall(boolean muteall){
		this.muteall = muteall;
	}
	
	public ArrayList<String> getUnmuted(){
		return unmuted;
	}
	
	public void addUnmuted(String player){
		unmuted.add(player);
	}
	
	public void removeUnmuted(String player){
		unmuted.remove(player);
	}

	/**
	 * delete returns false when the file is missing or cannot be removed, and then nothing is
	 * written.
	 */
	public void updateProfanities() throws IOException { //overwrites any previous profanities.txt
		if(p_file.delete()){
			p_file.createNewFile();
			FileWriter fw = new FileWriter(p_file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			for(String s : profanities){
				bw.write(s+System.getProperty("line.separator"));
			}
			bw.close();
			fw.close();
		}
	}
	
	public void updateExceptions() throws IOException{ //overwrites any previous exceptions.txt
		if(e_file.delete()){
			e_file.createNewFile();
			FileWriter fw = new FileWriter(e_file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			for(String s : exceptions){
				bw.write(s+System.getProperty("line.separator"));
			}
			bw.close();
			fw.close();
		}
	}
	
	public void updateUnmuted() throws IOException{ //overwrites any previous muteall.txt
		if(m_file.delete()){
			m_file.createNewFile();
			FileWriter fw = new FileWriter(m_file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			for(String s : unmuted){
				bw.write(s+System.getProperty("line.separator"));
			}
			bw.close();
			fw.close();
		}
	}
	
	/**
	 * Clearing first makes this a full replacement of memory by the file; Scanner.next splits on
	 * any whitespace, so a line holding several words yields several entries.
	 */
	public synchronized void loadProfanities() throws FileNotFoundException{
		profanities.clear();
		pregex.clear();
		Scanner s = new Scanner(p_file);
		while(s.hasNext()){
			addProfanity(s.next());
		}
		s.close();
	}
	
	public synchronized void loadExceptions() throws FileNotFoundException{
		exceptions.clear();
		eregex.clear();
		Scanner c = new Scanner(e_file);
		while(c.hasNext()){
			addException(c.next());
		}
		c.close();
	}
	
	public void loadUnmuted() throws FileNotFoundException{ //clears previous unmuted
		unmuted.clear();
		Scanner m = new Scanner(m_file);
		while(m.hasNext()){
			addUnmuted(m.next());
		}
		m.close();
	}
}
