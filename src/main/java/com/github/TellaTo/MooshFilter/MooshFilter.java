/*
 * Plugin entry point: on enable it builds the ChatListener and registers it for chat events, and
 * on disable it writes the three lists back to their files. onCommand edits those lists in memory
 * through the listener: censor and uncensor move words between profanities and exceptions, muteall
 * toggles the mute or one player's exemption, and mfoverwrite and mfload copy a list to or from
 * its file. A command whose arguments fit no case returns false, which Bukkit answers with the
 * command's usage text.
 */
package com.github.TellaTo.MooshFilter;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class MooshFilter extends JavaPlugin {
	
	private ChatListener cl;
	
	@Override
	public void onEnable(){
		getLogger().info("MooshFilter v0.1 [BETA] has been enabled");
		getConfig().options().copyDefaults(true);
		saveConfig();
		try {
			// If construction fails, cl stays null and the plugin is disabled before any listener
			// is registered.
			cl = new ChatListener();
		} catch (IOException e) {
			getLogger().severe("MooshFilter could not load: error in ChatListener constructor");
			getPluginLoader().disablePlugin(this);
			return;
		}
		getServer().getPluginManager().registerEvents(cl, this);
	}
	
	@Override
	public void onDisable(){
		saveConfig();
		// After a failed enable there is no listener and nothing to save.
		if(cl == null){
			return;
		}
		// An IOException from one update skips those after it, so this order decides which lists
		// are still saved.
		try {
			cl.updateExceptions();
			cl.updateProfanities();
			cl.updateUnmuted();
		} catch (IOException e) {
			getLogger().severe("Error updating files: data may be lost");
		}
		getLogger().info("MooshFilter has been disabled");
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		getConfig();
		if(cmd.getName().equalsIgnoreCase("censor")){//censor
			if(args.length==1){	
				// A word becoming a profanity is first dropped from the exceptions, so a word is
				// never on both lists.
				if(!cl.getProfanities().contains(args[0])){
					if(cl.getExceptions().contains(args[0])){
						cl.removeException(args[0]);
					}
					cl.addProfanity(args[0]);
					sender.sendMessage(ChatColor.GREEN + "The word: " + ChatColor.WHITE + args[0] + ChatColor.GREEN + " has been censored.");
				}else{
					sender.sendMessage(ChatColor.DARK_RED + "The word: " + ChatColor.WHITE + args[0] + ChatColor.DARK_RED + " is already censored.");
				}
				return true;
				
			}
		}else if(cmd.getName().equalsIgnoreCase("uncensor")){
			if(args.length==1){
				//words that are not censored are added to exceptions
				if(cl.getProfanities().contains(args[0])){
					cl.removeProfanity(args[0]);
					sender.sendMessage(ChatColor.GREEN + "The word: " + ChatColor.WHITE + args[0] + ChatColor.GREEN + " has been uncensored.");
				}else if(!cl.getExceptions().contains(args[0])){
					cl.addException(args[0]);
					sender.sendMessage(ChatColor.GREEN + "The word: " + ChatColor.WHITE + args[0] + ChatColor.GREEN + " has been added to exceptions.");
				}else{
					sender.sendMessage(ChatColor.DARK_RED + "The word: " + ChatColor.WHITE + args[0] + ChatColor.DARK_RED + " is not censored.");
				}
				return true;
			}
		}else if(cmd.getName().equalsIgnoreCase("muteall")){
			if(args.length==0){
				// The new state is read back to pick which broadcast to send.
				cl.setMuteall(!cl.isMuteall());
				if(cl.isMuteall()){
					getServer().broadcastMessage(ChatColor.RED + "MuteAll is now under effect: chat restricted to those with sufficient permissions.");
				}else{
					getServer().broadcastMessage(ChatColor.GREEN + "MuteAll is no longer under effect.");
				}
				return true;
			}
			
			if(args.length==2){
				// With "-e", the same command adds the named player to the exemptions or, if
				// already there, removes them; the name is stored exactly as typed.
				if(args[0].equals("-e")){
					if(!cl.getUnmuted().contains(args[1])){
						cl.addUnmuted(args[1]);
						sender.sendMessage(ChatColor.GREEN + "The player: " + ChatColor.WHITE + args[1] + ChatColor.GREEN + " has been exmempted from MuteAll.");
					}else{
						cl.removeUnmuted(args[1]);
						sender.sendMessage(ChatColor.RED + "The player: " + ChatColor.WHITE + args[1] + ChatColor.RED + " has been unexmempted from MuteAll.");
					}
					return true;
				}
			}
		}else if(cmd.getName().equalsIgnoreCase("mfoverwrite")){//overwrite
			if(args.length==1){
				// Writes the in-memory list over its file; the argument picks which one, and
				// "unmuted" writes muteall.txt.
				switch(args[0]){
				case "profanities":
					try {
						cl.updateProfanities();
						sender.sendMessage(ChatColor.GREEN + "Sucsefully overwrote profanities.txt to match server memory");
					} catch (IOException e) {
						sender.sendMessage(ChatColor.RED + "Error overwriting profanities.txt");
					}
					return true;
				case "exceptions":
					try {
						cl.updateExceptions();
						sender.sendMessage(ChatColor.GREEN + "Sucsefully overwrote exceptions.txt to match server memory");
					} catch (IOException e) {
						sender.sendMessage(ChatColor.RED + "Error overwriting exceptions.txt");
					}
					return true;
				case "unmuted":
					try {
						cl.updateUnmuted();
						sender.sendMessage(ChatColor.GREEN + "Sucsefully overwrote unmuted.txt to match server memory");
					} catch (IOException e) {
						sender.sendMessage(ChatColor.RED + "Error overwriting unmuted.txt");
					}
					return true;
				}
			}
		}else if(cmd.getName().equalsIgnoreCase("mfload")){//load
			if(args.length==1){
				// Replaces the chosen in-memory list with its file's contents, discarding any
				// edits not yet written.
				switch(args[0]){
				case "profanities":
					try {
						cl.loadProfanities();
						sender.sendMessage(ChatColor.GREEN + "Sucsefully loaded profanities.txt to server memory");
					} catch (FileNotFoundException e) {
						sender.sendMessage(ChatColor.RED + "Error loading profanities.txt");
					}
					return true;
				case "exceptions":
					try {
						cl.loadExceptions();
						sender.sendMessage(ChatColor.GREEN + "Sucsefully loaded exceptions.txt to server memory");
					} catch (FileNotFoundException e) {
						sender.sendMessage(ChatColor.RED + "Error loading exceptions.txt");
					}
					return true;
				case "unmuted":
					try {
						cl.loadUnmuted();
						sender.sendMessage(ChatColor.GREEN + "Sucsefully loaded unmuted.txt to server memory");
					} catch (FileNotFoundException e) {
						sender.sendMessage(ChatColor.RED + "Error loading unmuted.txt");
					}
					return true;
				}
			}
		}
		// Reached for other command names and for argument counts or values that fit no case.
		return false;
	}
}
