// Stand-in for the Bukkit server API: a plug-in's config.yml, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Options options = new Options();

	public Options options(){
		return options;
	}

	/** Reads the file's values, when it exists. */
	public void load(File file) throws IOException {
		if(file.exists()){
			try(Reader reader = new FileReader(file)){
				Map<String, Object> read = new Yaml().load(reader);
				if(read != null){
					values.putAll(read);
				}
			}
		}
	}

	/** Writes the values, creating the file's folder when it is missing. */
	public void save(File file) throws IOException {
		file.getParentFile().mkdirs();
		try(Writer writer = new FileWriter(file)){
			new Yaml().dump(values, writer);
		}
	}

	public static class Options {
		/** Defaults come from a config.yml inside the plug-in's jar; without one there is nothing to copy. */
		public Options copyDefaults(boolean copy){
			return this;
		}
	}
}
