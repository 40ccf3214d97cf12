/*
 * One mod's JSON config: a tree of groups and values, its file in the platform config folder, and
 * the hooks the network code uses to sync it. BuilderImpl grows the tree through a stack of open
 * groups; build makes the ConfigImpl, starts ConfigNetwork, loads the file and only then adds the
 * config to ALL. Loading runs the pending migrations on the raw JSON, reads each value by its
 * dotted path and rewrites the file when anything changed. The file nests objects by group, while
 * the synced form keys each value by its full path.
 */
package net.lannetra.coolcatcore.internal.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.lannetra.coolcatcore.api.config.Config;
import net.lannetra.coolcatcore.api.config.ConfigDependency;
import net.lannetra.coolcatcore.api.config.ConfigGroup;
import net.lannetra.coolcatcore.api.config.ConfigMigration;
import net.lannetra.coolcatcore.api.config.ConfigNode;
import net.lannetra.coolcatcore.api.config.ConfigScope;
import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.lannetra.coolcatcore.api.config.ConfigValue;
import net.lannetra.coolcatcore.api.config.RestartRequirement;
import net.lannetra.coolcatcore.api.config.StartupSync;
import net.lannetra.coolcatcore.api.config.type.ConfigType;
import net.lannetra.coolcatcore.api.config.type.ValidationResult;
import net.lannetra.coolcatcore.api.platform.Platform;
import net.lannetra.coolcatcore.internal.core.CoolCatCore;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class ConfigImpl implements Config {
    /**
     * Every built config, in build order; being copy-on-write, a loop over it walks a fixed
     * snapshot even if another config is built meanwhile.
     */
    private static final List<ConfigImpl> ALL = new CopyOnWriteArrayList<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Key of the file's migration version: the number of migration steps it has been through. */
    private static final String VERSION = "config_version";

    private final String modId;
    private final String name;
    private final ConfigScope scope;
    private final StartupSync startupSync;
    private final List<ConfigMigration> migrations;
    private final GroupImpl root;

    private ConfigImpl(BuilderImpl builder) {
        this.modId = builder.modId;
        this.name = builder.name;
        this.scope = builder.scope;
        this.startupSync = builder.startupSync;
        this.migrations = List.copyOf(builder.migrations);
        this.root = builder.root;
    }

    public static List<ConfigImpl> all() {
        return ALL;
    }

    /** The config with the given {@link #id()}. */
    public static @Nullable ConfigImpl byId(String id) {
        return ALL.stream().filter(config -> config.id().equals(id)).findFirst().orElse(null);
    }

    public String id() {
        return modId + ":" + name;
    }

    @Override
    public String modId() {
        return modId;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public ConfigScope scope() {
        return scope;
    }

    @Override
    public StartupSync startupSync() {
        return startupSync;
    }

    @Override
    public Component title() {
        // Without a translation the title is the mod's display name, or its id when the platform
        // has none, then the spaced config name: a mod called Example Mod with config
        // server_options gives Example Mod Server options.
        return Component.translatableWithFallback(root.translationKey(),
                Platform.getModName(modId).orElse(modId) + " " + words(name));
    }

    @Override
    public ConfigTheme theme() {
        return ConfigTheme.forMod(modId);
    }

    @Override
    public ConfigGroup root() {
        return root;
    }

    public @Nullable ConfigValueImpl<?> value(String path) {
        // Paths leave out the root's key, so a value fog in group graphics is found as
        // graphics.fog; the tree is flattened again on each call.
        return root.valueImpls().stream().filter(value -> value.path().equals(path)).findFirst().orElse(null);
    }

    public Path file() {
        return Platform.getConfigFolder().resolve(modId + "-" + name + ".json");
    }

    // region load and save

    /** Reads the file: migrates it, takes every valid value and writes the file again when anything was missing, refused or migrated. */
    void load() {
        Path file = file();
        // No file yet: every value already holds its default from construction, so saving writes
        // the defaults out.
        if (!Files.exists(file)) {
            save();
            return;
        }
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(file)) {
            // A top-level value that is not an object throws here and is caught along with the
            // read errors.
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            // Returning before save leaves the unreadable file untouched, and the values keep
            // their defaults.
            CoolCatCore.LOGGER.error("Could not read config {}, using the defaults", file, e);
            return;
        }
        // A file without the key counts as version 0, so every migration runs on it.
        int version = data.has(VERSION) ? data.get(VERSION).getAsInt() : 0;
        // The file is rewritten whenever its version differs from the migration count: with 3
        // migrations a file at version 1 runs steps 1 and 2, and a file at version 5 runs none but
        // is still saved back as version 3.
        boolean dirty = version != migrations.size();
        for (int step = version; step < migrations.size(); step++) {
            // Each migration edits the raw JSON in place before any value is read, so values see
            // the migrated layout; step i moves version i to i plus 1.
            migrations.get(step).migrate(data);
        }
        for (ConfigValueImpl<?> value : root.valueImpls()) {
            JsonElement element = find(data, value.path());
            // A missing or refused value falls back to its default, and marking dirty writes that
            // default into the file.
            if (!value.read(element)) dirty = true;
        }
        // save rebuilds the file from the tree alone, so keys the tree does not define are dropped
        // from it.
        if (dirty) save();
    }

    /**
     * Walks a dotted path through nested objects: graphics.fog reads data.graphics.fog. It gives
     * null when a key is missing or a step lands on something that is not an object.
     */
    private static @Nullable JsonElement find(JsonObject data, String path) {
        JsonElement at = data;
        for (String key : path.split("\\.")) {
            if (!(at instanceof JsonObject object)) return null;
            at = object.get(key);
        }
        return at;
    }

    public void save() {
        JsonObject data = new JsonObject();
        // Written as the migration count, so the next load of this file runs no migration.
        data.addProperty(VERSION, migrations.size());
        // The file holds the stored values, so a change still waiting for a restart is already
        // saved.
        root.write(data);
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            // A failed write is only logged; the values in memory keep what they were given.
            CoolCatCore.LOGGER.error("Could not save config {}", file, e);
        }
    }

    // endregion

    /**
     * Stores the (already validated) values; each takes effect as its restart requirement allows. A server config's
     * new values go to the clients.
     */
    public void applyChanges(Map<ConfigValueImpl<?>, Object> changes) {
        // Nothing is saved here; set and the server's update handler call save after this.
        changes.forEach(ConfigValueImpl::change);
        // The broadcast sends live values, so a change waiting for a restart does not reach
        // clients yet.
        if (scope == ConfigScope.SERVER) ConfigNetwork.broadcast(this);
    }

    /** The values in effect, by path: what the server sends its clients. */
    JsonObject liveValues() {
        JsonObject values = new JsonObject();
        // Keys are full dotted paths on one level, such as graphics.fog, unlike the nested file;
        // sync and differing look them up the same way.
        for (ConfigValueImpl<?> value : root.valueImpls()) values.add(value.path(), value.encodeLive());
        return values;
    }

    /** Takes the server's values; a value the server sent wrongly keeps this side's own. */
    public void sync(JsonObject values) {
        for (ConfigValueImpl<?> value : root.valueImpls()) syncValue(value, values.get(value.path()));
    }

    private static <V> void syncValue(ConfigValueImpl<V> value, @Nullable JsonElement element) {
        ValidationResult<V> result = element == null ? null : value.decode(element);
        value.sync(result == null || result.isError() ? null : result.value());
    }

    /** Back to this side's own values: the client left the server. */
    public void unsync() {
        for (ConfigValueImpl<?> value : root.valueImpls()) value.sync(null);
    }

    /** Paths of the values in effect here that differ from the server's {@code values}. */
    public List<String> differing(JsonObject values) {
        List<String> differing = new ArrayList<>();
        for (ConfigValueImpl<?> value : root.valueImpls()) {
            // A value the server left out, or sent in a form this side refuses, counts as
            // differing.
            if (!matches(value, values.get(value.path()))) differing.add(value.path());
        }
        return differing;
    }

    private static <V> boolean matches(ConfigValueImpl<V> value, @Nullable JsonElement element) {
        ValidationResult<V> result = element == null ? null : value.decode(element);
        // Compares against the live value, not the synced or stored one, using the type's own
        // equality.
        return result != null && !result.isError() && value.matchesLive(result.value());
    }

    /** The world reloaded: changed values that waited for it take effect. */
    public static void worldReloaded() {
        for (ConfigImpl config : ALL) {
            // Startup configs are skipped, so their values keep their live state until the config
            // is loaded again.
            if (config.scope == ConfigScope.STARTUP) continue;
            for (ConfigValueImpl<?> value : config.root.valueImpls()) {
                // Only WORLD values move here; values with other requirements are left as they
                // are.
                if (value.restartRequirement() == RestartRequirement.WORLD) value.takeEffect();
            }
        }
    }

    static String words(String key) {
        String spaced = key.replace('_', ' ');
        // Underscores become spaces and only the first letter is raised: max_fog_distance gives
        // Max fog distance; an empty key stays empty.
        return spaced.isEmpty() ? spaced : spaced.substring(0, 1).toUpperCase(Locale.ROOT) + spaced.substring(1);
    }

    // region tree

    /** What groups and values have in common. */
    abstract static class NodeImpl implements ConfigNode {
        /**
         * config() reads the builder's built field, which is null until the builder's build has
         * run.
         */
        final ConfigImpl.BuilderImpl owner;
        private final String key;
        @Nullable private final GroupImpl parent;
        private final List<String> comment;
        boolean hidden;

        NodeImpl(BuilderImpl owner, String key, @Nullable GroupImpl parent, List<String> comment) {
            this.owner = owner;
            this.key = key;
            this.parent = parent;
            this.comment = comment;
        }

        @Override
        public String key() {
            return key;
        }

        @Override
        public String path() {
            // The root's path is empty and its children skip it: root client, group graphics,
            // value fog gives graphics.fog.
            if (parent == null) return "";
            return parent.isRoot() ? key : parent.path() + "." + key;
        }

        @Override
        public Config config() {
            return owner.built;
        }

        @Override
        public @Nullable ConfigGroup parent() {
            return parent;
        }

        @Override
        public List<String> comment() {
            return comment;
        }

        @Override
        public String translationKey() {
            // With mod examplemod and config client, the root gets config.examplemod.client and
            // value fog in group graphics gets config.examplemod.client.graphics.fog.
            String base = "config." + owner.modId + "." + owner.name;
            return parent == null ? base : base + "." + path();
        }

        @Override
        public Component displayName() {
            return Component.translatableWithFallback(translationKey(), words(key));
        }

        @Override
        public boolean isHidden() {
            return hidden;
        }
    }

    static final class GroupImpl extends NodeImpl implements ConfigGroup {
        /**
         * Insertion order, so values() and the written file follow the order of definition.
         */
        private final Map<String, NodeImpl> children = new LinkedHashMap<>();

        GroupImpl(BuilderImpl owner, String key, @Nullable GroupImpl parent, List<String> comment) {
            super(owner, key, parent, comment);
        }

        void add(NodeImpl child) {
            // A key may appear only once per group; the same key in another group is allowed.
            if (children.putIfAbsent(child.key(), child) != null) {
                throw new IllegalArgumentException("Config " + owner.modId + ":" + owner.name + " already has " + child.path());
            }
        }

        @Override
        public List<ConfigNode> children() {
            return List.copyOf(children.values());
        }

        @Override
        public @Nullable ConfigNode child(String key) {
            return children.get(key);
        }

        @Override
        public Stream<ConfigValue<?>> values() {
            // Depth first: a nested group's values come in its place among its siblings.
            return children.values().stream().flatMap(child -> child instanceof GroupImpl group
                    ? group.values() : Stream.of((ConfigValue<?>) child));
        }

        List<ConfigValueImpl<?>> valueImpls() {
            return values().<ConfigValueImpl<?>>map(value -> (ConfigValueImpl<?>) value).toList();
        }

        void write(JsonObject into) {
            for (NodeImpl child : children.values()) {
                if (child instanceof GroupImpl group) {
                    JsonObject object = new JsonObject();
                    group.write(object);
                    // Groups become nested objects keyed by their own key, the layout find walks
                    // back on load.
                    into.add(group.key(), object);
                } else {
                    into.add(child.key(), ((ConfigValueImpl<?>) child).encodeStored());
                }
            }
        }
    }

    // endregion

    public static final class BuilderImpl implements Config.Builder {
        private final String modId;
        private final String name;
        private final ConfigScope scope;
        private StartupSync startupSync = StartupSync.REQUIRE_MATCH;
        private final List<ConfigMigration> migrations = new ArrayList<>();
        private final GroupImpl root;
        /**
         * Open groups, innermost on top; push, hidden and define act on the top, and the root sits
         * at the bottom.
         */
        private final Deque<GroupImpl> groups = new ArrayDeque<>();
        private ConfigImpl built;

        public BuilderImpl(String modId, String name, ConfigScope scope) {
            this.modId = modId;
            this.name = name;
            this.scope = scope;
            // The root's key is the config name and it has no parent, which gives it the empty
            // path.
            this.root = new GroupImpl(this, name, null, List.of());
            this.groups.push(root);
        }

        ConfigScope scope() {
            return scope;
        }

        @Override
        public Config.Builder startupSync(StartupSync sync) {
            this.startupSync = sync;
            return this;
        }

        @Override
        public Config.Builder migration(ConfigMigration migration) {
            migrations.add(migration);
            return this;
        }

        @Override
        public Config.Builder push(String key, String... comment) {
            GroupImpl group = new GroupImpl(this, key, groups.peek(), List.of(comment));
            // Added to its parent before being pushed, so a duplicate key throws without opening
            // the group.
            groups.peek().add(group);
            groups.push(group);
            return this;
        }

        @Override
        public Config.Builder hidden() {
            // Marks the group open now, the root if none was pushed, not the next one.
            groups.peek().hidden = true;
            return this;
        }

        @Override
        public Config.Builder pop() {
            // The root never leaves the stack, so peek always has a group.
            if (groups.peek() == root) throw new IllegalStateException("No group to close");
            groups.pop();
            return this;
        }

        @Override
        public <V> Config.ValueBuilder<V> define(String key, ConfigType<V> type, V defaultValue) {
            // A refused default fails at define time rather than when the value is first read.
            ValidationResult<V> valid = type.validate(defaultValue);
            if (valid.isError()) {
                throw new IllegalArgumentException("Default of " + key + " is refused: " + valid.message().orElseThrow().getString());
            }
            // The group is taken now, so a push or pop before the value's build does not move it.
            GroupImpl group = groups.peek();
            return new ValueBuilderImpl<>(this, group, key, type, defaultValue);
        }

        @Override
        public Config build() {
            if (built != null) throw new IllegalStateException("Config " + modId + ":" + name + " is already built");
            built = new ConfigImpl(this);
            ConfigNetwork.init();
            // Loaded before it joins ALL, so code walking ALL finds a config only after its file
            // was read.
            built.load();
            ALL.add(built);
            return built;
        }
    }

    private static final class ValueBuilderImpl<V> implements Config.ValueBuilder<V> {
        private final BuilderImpl owner;
        private final GroupImpl group;
        private final String key;
        private final ConfigType<V> type;
        private final V defaultValue;
        private final List<String> comment = new ArrayList<>();
        private final List<ConfigDependency<?>> dependencies = new ArrayList<>();
        private RestartRequirement restart = RestartRequirement.NONE;
        private boolean hidden;

        ValueBuilderImpl(BuilderImpl owner, GroupImpl group, String key, ConfigType<V> type, V defaultValue) {
            this.owner = owner;
            this.group = group;
            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
        }

        @Override
        public Config.ValueBuilder<V> comment(String... lines) {
            comment.addAll(List.of(lines));
            return this;
        }

        @Override
        public Config.ValueBuilder<V> restart(RestartRequirement requirement) {
            this.restart = requirement;
            return this;
        }

        @Override
        public Config.ValueBuilder<V> dependsOn(ConfigDependency<?> dependency) {
            dependencies.add(dependency);
            return this;
        }

        @Override
        public Config.ValueBuilder<V> hidden() {
            this.hidden = true;
            return this;
        }

        @Override
        public ConfigValue<V> build() {
            // The comment and dependency lists are copied, so later calls on this builder do not
            // change the value.
            ConfigValueImpl<V> value = new ConfigValueImpl<>(owner, key, group, List.copyOf(comment), type, defaultValue,
                    restart, List.copyOf(dependencies));
            value.hidden = hidden;
            // Added last: a duplicate key throws here after the value was made, leaving the group
            // unchanged.
            group.add(value);
            return value;
        }
    }
}
