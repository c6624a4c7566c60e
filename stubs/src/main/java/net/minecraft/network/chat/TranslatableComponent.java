// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Text from a language key, resolved from assets/<namespace>/lang/en_us.json on the classpath; an unknown key shows the key. */
public class TranslatableComponent extends BaseComponent {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

    private final String key;
    private final Object[] args;

    public TranslatableComponent(String p0) {
        this.key = p0;
        this.args = new Object[0];
    }

    public TranslatableComponent(String p0, MutableComponent p1) {
        this.key = p0;
        this.args = new Object[] {p1};
    }

    @Override
    String contents() {
        // Minecraft looks keys up in the selected language of the loaded resource packs. This stub
        // only reads en_us.json files found on the classpath.
        String format = Language.TABLE.get(key);
        if (format == null) {
            return key;
        }
        Matcher matcher = ARGUMENT.matcher(format);
        StringBuilder text = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement;
            if (matcher.group(2).equals("%")) {
                replacement = "%";
            } else {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                // An argument number outside the arguments leaves just that specifier in the text.
                // Minecraft instead shows the whole untranslated format string.
                replacement = index >= 0 && index < args.length ? argument(args[index]) : matcher.group();
            }
            matcher.appendReplacement(text, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(text);
        return text.toString();
    }

    private static String argument(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    /** Every en_us.json under assets/<namespace>/lang/ on the classpath, loaded once. */
    private static final class Language {
        static final Map<String, String> TABLE = load();

        private static Map<String, String> load() {
            Map<String, String> table = new HashMap<>();
            try {
                Enumeration<URL> roots = TranslatableComponent.class.getClassLoader().getResources("assets");
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    if (root.getProtocol().equals("file")) {
                        loadDirectory(Paths.get(root.toURI()), table);
                    } else if (root.getProtocol().equals("jar")) {
                        String jar = root.getPath().substring("file:".length(), root.getPath().indexOf("!/"));
                        loadJar(Paths.get(new URL("file:" + jar).toURI()), table);
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Cannot read the language files", e);
            }
            return table;
        }

        private static void loadDirectory(Path assets, Map<String, String> table) throws IOException {
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path namespace : namespaces.toList()) {
                    Path file = namespace.resolve("lang").resolve("en_us.json");
                    if (Files.isRegularFile(file)) {
                        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            read(reader, table);
                        }
                    }
                }
            }
        }

        private static void loadJar(Path jar, Map<String, String> table) throws IOException {
            try (JarFile file = new JarFile(jar.toFile())) {
                List<JarEntry> entries = file.stream()
                        .filter(entry -> entry.getName().matches("assets/[^/]+/lang/en_us\\.json"))
                        .toList();
                for (JarEntry entry : entries) {
                    try (InputStream in = file.getInputStream(entry)) {
                        read(new InputStreamReader(in, StandardCharsets.UTF_8), table);
                    }
                }
            }
        }

        private static void read(Reader reader, Map<String, String> table) {
            Map<String, String> entries = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
            if (entries != null) {
                table.putAll(entries);
            }
        }
    }
}
