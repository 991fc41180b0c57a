// Stand-in for a Bukkit server, which no registry serves: it loads plug-ins from their plugin.yml,
// runs their commands and passes players' chat through their listeners. Whatever reaches a player,
// the console or everyone is printed, saying who got it.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server implements PluginManager, PluginLoader {

	private static final Pattern CHAT = Pattern.compile("(\\w+): (.*)");

	private record PluginCommand(Command command, JavaPlugin plugin) {}

	private record Handler(Listener listener, Method method) {}

	private final File folder;
	private final PrintStream out;
	private final Set<OfflinePlayer> operators = new LinkedHashSet<>();
	private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
	private final List<Plugin> enabled = new ArrayList<>();
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final List<Handler> handlers = new ArrayList<>();
	private final Map<String, Player> players = new HashMap<>();
	private final CommandSender console = message -> print("console", message);

	/** A server in folder, printing on out, whose operators are the named players. */
	public Server(File folder, PrintStream out, String... operators){
		this.folder = folder;
		this.out = out;
		for(String name : operators){
			this.operators.add(() -> name);
		}
		Bukkit.server = this;
	}

	/** Run in a server folder with the operators' names as arguments; reads the console from standard input. */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), System.out, args);
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for(File jar : jars == null ? new File[0] : jars){
			server.loadPlugin(jar);
		}
		server.plugins.values().forEach(server::enablePlugin);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null && !line.equals("stop");){
			server.handle(line);
		}
		server.stop();
	}

	/** Reads plugin.yml from a plug-in's jar or class folder, creates its main class and registers it by name. */
	public JavaPlugin loadPlugin(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
		Map<String, Object> description;
		try(InputStream in = loader.findResource("plugin.yml").openStream()){
			description = new Yaml().load(in);
		}
		String name = (String) description.get("name");
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, name, new File(folder, "plugins/" + name));
		plugins.put(name, plugin);
		@SuppressWarnings("unchecked")
		Map<String, Map<String, String>> declared = (Map<String, Map<String, String>>) description.get("commands");
		declared.forEach((command, info) -> commands.put(command, new PluginCommand(new Command(command, info.get("usage")), plugin)));
		return plugin;
	}

	public void enablePlugin(JavaPlugin plugin){
		enabled.add(plugin);
		try {
			plugin.onEnable();
		} catch (RuntimeException e) {
			e.printStackTrace();
			disablePlugin(plugin);
		}
	}

	@Override
	public void disablePlugin(Plugin plugin){
		if(enabled.remove(plugin)){
			try {
				((JavaPlugin) plugin).onDisable();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/** Disables every enabled plug-in. */
	public void stop(){
		new ArrayList<>(enabled).forEach(this::disablePlugin);
	}

	/**
	 * A console line: "NAME: text" is player NAME, joining on first use, chatting text, or running a
	 * command when text begins with "/"; any other line is a console command.
	 */
	public void handle(String line){
		Matcher chat = CHAT.matcher(line);
		if(!chat.matches()){
			dispatchCommand(console, line);
			return;
		}
		Player player = players.computeIfAbsent(chat.group(1), this::join);
		String text = chat.group(2);
		if(text.startsWith("/")){
			dispatchCommand(player, text.substring(1));
			return;
		}
		// The event is fired on the calling thread and handlers run in registration order; Bukkit
		// fires this event asynchronously for player chat and orders handlers by priority.
		AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
		for(Handler handler : handlers){
			if(handler.method().getParameterTypes()[0].isInstance(event)){
				try {
					handler.method().invoke(handler.listener(), event);
				} catch (ReflectiveOperationException e) {
					e.printStackTrace();
				}
			}
		}
		if(!event.isCancelled()){
			// Broadcasts a fixed "<name> message" to everyone; Bukkit formats with the event's
			// format and sends only to its recipients.
			broadcastMessage("<" + player.getName() + "> " + event.getMessage());
		}
	}

	private Player join(String name){
		return new Player(){
			@Override
			public String getName(){
				return name;
			}

			@Override
			public void sendMessage(String message){
				print(name, message);
			}
		};
	}

	private void dispatchCommand(CommandSender sender, String line){
		String[] words = line.split(" ");
		PluginCommand found = commands.get(words[0].toLowerCase());
		if(found == null){
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
			return;
		}
		try {
			// Only checks that the plug-in is enabled; Bukkit also tests the command's permission
			// from plugin.yml before running it.
			if(!enabled.contains(found.plugin())){
				throw new IllegalStateException("Cannot execute command '" + words[0] + "': plugin is disabled.");
			}
			if(!found.plugin().onCommand(sender, found.command(), words[0], Arrays.copyOfRange(words, 1, words.length))){
				sender.sendMessage(found.command().getUsage().replace("<command>", words[0]));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
		}
	}

	private void print(String to, String message){
		out.println("to " + to + ": " + message);
	}

	public PluginManager getPluginManager(){
		return this;
	}

	@Override
	public Plugin getPlugin(String name){
		return plugins.get(name);
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin){
		// The plugin argument is ignored, so these handlers stay registered after the plug-in is
		// disabled; Bukkit unregisters a plug-in's listeners when disabling it.
		for(Method method : listener.getClass().getMethods()){
			if(method.isAnnotationPresent(EventHandler.class)){
				handlers.add(new Handler(listener, method));
			}
		}
	}

	public Set<OfflinePlayer> getOperators(){
		return operators;
	}

	public void broadcastMessage(String message){
		print("all", message);
	}
}
