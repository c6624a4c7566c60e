/*
 * Scans the Forge sound-event registry, keeps the sounds that look like creature sounds, and
 * groups them under a mob key so callers can look up candidate sounds for an entity type. init
 * builds the shared map and flat list under a class lock and sets its flag last; every public
 * getter and suggestSoundsFor call init first, so the first access triggers the scan.
 * suggestSoundsFor turns an entity type's registry id into a mob key, tries fallback keys, and
 * takes the first ambient, hurt and death match from the sorted group. clear empties both
 * collections so that the next access rebuilds them.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Utility for dynamically discovering and grouping sound events from the Forge registry.
 *
 * Parses entity.* sound keys and other entity-like sound keys and groups them by mob prefix.
 *
 * Mob key format: "entity.mobname" for vanilla entity sounds (e.g., "entity.cow"),
 * otherwise namespace.mobname (e.g., "somemod.elephant").
 */
public final class ForgedSoundLibrary {

    /**
     * Pairs a registry id with its event; toString and the sort order both use the id string.
     */
    public static class SoundEntry {
        public final ResourceLocation id;
        public final SoundEvent event;

        public SoundEntry(ResourceLocation id, SoundEvent event) {
            this.id = id;
            this.event = event;
        }

        @Override
        public String toString() {
            return id.toString();
        }
    }

    /**
     * Maps each mob key to its sounds. The inner lists are plain ArrayLists, filled and sorted
     * only inside init's lock.
     */
    private static final Map<String, List<SoundEntry>> ENTITY_PREFIX_MAP = new ConcurrentHashMap<>();
    /**
     * Every accepted sound across all groups, sorted by id.
     */
    private static final List<SoundEntry> ALL_ENTITY_SOUNDS = new ArrayList<>();
    /**
     * Volatile so that the unlocked check in init reads true only after a build under the lock has
     * finished; the build writes it last.
     */
    private static volatile boolean initialized = false;

    public static void init() {
        // Once built, callers return here without taking the lock.
        if (initialized) {
            return;
        }

        synchronized (ForgedSoundLibrary.class) {
            // Rechecked under the lock so that a thread which waited while another thread built
            // the data returns instead of scanning again and adding every entry twice.
            if (initialized) {
                return;
            }

            int count = 0;
            for (SoundEvent evt : ForgeRegistries.SOUND_EVENTS.getValues()) {
                ResourceLocation id = ForgeRegistries.SOUND_EVENTS.getKey(evt);
                // Events without a registry key are skipped.
                if (id == null) {
                    continue;
                }

                String path = id.m_135815_();

                // A sound is kept if its path starts with "entity." or contains a creature-like
                // pattern. For example, path "block.wood.step" in namespace minecraft passes
                // through ".step" and is grouped under "minecraft.block".
                if (path.startsWith("entity.") || looksLikeEntitySound(path)) {
                    String mobKey = mobKeyFromResourceLocation(id);
                    // An entry whose key comes back null goes into neither the map nor the flat
                    // list.
                    if (mobKey != null) {
                        SoundEntry entry = new SoundEntry(id, evt);
                        ENTITY_PREFIX_MAP.computeIfAbsent(mobKey, k -> new ArrayList<>()).add(entry);
                        ALL_ENTITY_SOUNDS.add(entry);
                        count++;
                    }
                }
            }

            // Sorting by the full id string orders entries by namespace, then path, so
            // findBestMatches picks matches in alphabetical order.
            for (List<SoundEntry> list : ENTITY_PREFIX_MAP.values()) {
                list.sort(Comparator.comparing(e -> e.id.toString()));
            }
            ALL_ENTITY_SOUNDS.sort(Comparator.comparing(e -> e.id.toString()));

            initialized = true;
        }
    }

    /**
     * These are substring checks on the lowercased path, not suffix checks, so "_die" also matches
     * "_dies" and ".fly" matches ".flying".
     */
    private static boolean looksLikeEntitySound(String path) {
        String lower = path.toLowerCase();
        return lower.contains(".ambient") || lower.contains("_ambient") ||
               lower.contains(".hurt") || lower.contains("_hurt") ||
               lower.contains(".death") || lower.contains("_death") ||
               lower.contains("_die") || lower.contains(".loop") ||
               lower.contains("_loop") || lower.contains(".idle") ||
               lower.contains("_idle") || lower.contains(".say") ||
               lower.contains("_say") || lower.contains(".breathe") ||
               lower.contains("_breathe") || lower.contains(".attack") ||
               lower.contains("_attack") || lower.contains(".roar") ||
               lower.contains("_roar") || lower.contains(".growl") ||
               lower.contains("_growl") || lower.contains(".step") ||
               lower.contains("_step") || lower.contains(".fly") ||
               lower.contains("_fly") || lower.contains(".swim") ||
               lower.contains("_swim") || lower.contains(".splash") ||
               lower.contains("_splash") || lower.contains(".living") ||
               lower.contains("_living");
    }

    @Nullable
    private static String mobKeyFromResourceLocation(ResourceLocation id) {
        String namespace = id.m_135827_();
        String path = id.m_135815_();

        // Vanilla entity sounds keep the "entity." form through mobKeyFromPath;
        // minecraft:entity.cow.ambient gives "entity.cow".
        if ("minecraft".equals(namespace) && path.startsWith("entity.")) {
            return mobKeyFromPath(path);
        }

        // Other namespaces drop a leading "entity.", so somemod:entity.bear.growl is parsed from
        // "bear.growl" and gives "somemod.bear".
        if (path.startsWith("entity.")) {
            path = path.substring("entity.".length());
        }

        int firstDot = path.indexOf('.');
        int firstUnderscore = path.indexOf('_');

        // The mob name ends at the first '.' or '_', whichever comes first
        int separator = -1;
        if (firstDot >= 0 && firstUnderscore >= 0) {
            separator = Math.min(firstDot, firstUnderscore);
        } else if (firstDot >= 0) {
            separator = firstDot;
        } else if (firstUnderscore >= 0) {
            separator = firstUnderscore;
        }

        // With no separator the whole path is the mob name: somemod:entity.ghost gives
        // "somemod.ghost".
        if (separator < 0) {
            return namespace + "." + path;
        }

        // For somemod:elephant_roar the underscore is at 8 and there is no dot, which gives
        // "somemod.elephant".
        String mobName = path.substring(0, separator);
        return namespace + "." + mobName;
    }

    @Nullable
    private static String mobKeyFromPath(String path) {
        if (!path.startsWith("entity.")) {
            return null;
        }

        // The search starts after the prefix: in entity.iron_golem.hurt the second dot is at 17,
        // which gives "entity.iron_golem".
        int secondDot = path.indexOf('.', "entity.".length());
        if (secondDot < 0) {
            // A path that is just "entity." plus a name is used whole as the key.
            return path;
        }

        return path.substring(0, secondDot);
    }

    /**
     * Returns the list stored in the map itself, not a copy or a view, so callers must not modify
     * it. An unknown key gives an empty immutable list.
     */
    public static List<SoundEntry> getEntitySoundsFor(String mobKey) {
        init();
        return ENTITY_PREFIX_MAP.getOrDefault(mobKey, Collections.emptyList());
    }

    /**
     * A read-only view of the live map. The inner lists are not wrapped, and later clear or init
     * calls show through the view.
     */
    public static Map<String, List<SoundEntry>> getAllEntitySoundGroups() {
        init();
        return Collections.unmodifiableMap(ENTITY_PREFIX_MAP);
    }

    public static List<SoundEntry> getAllEntitySounds() {
        init();
        // A view of the same list object that clear empties and init refills, so a view held by a
        // caller follows those changes.
        return Collections.unmodifiableList(ALL_ENTITY_SOUNDS);
    }

    public static SoundSuggestion suggestSoundsFor(EntityType<?> entityType) {
        init();

        // An unregistered type yields a suggestion with all three fields null, so hasAny() returns
        // false.
        ResourceLocation typeId = ForgeRegistries.ENTITIES.getKey(entityType);
        if (typeId == null) {
            return new SoundSuggestion(null, null, null);
        }

        String namespace = typeId.m_135827_();
        String mobName = typeId.m_135815_();

        String mobKey = namespace + "." + mobName;

        List<SoundEntry> candidates = getEntitySoundsFor(mobKey);

        // The second try drops everything up to the first underscore: somemod:fire_elephant
        // retries with "somemod.elephant".
        if (candidates.isEmpty() && mobName.contains("_")) {
            int firstUnderscore = mobName.indexOf('_');
            String baseName = mobName.substring(firstUnderscore + 1);
            mobKey = namespace + "." + baseName;
            candidates = getEntitySoundsFor(mobKey);
        }

        // Vanilla types are stored under "entity." keys. For iron_golem, once
        // "minecraft.iron_golem" and "minecraft.golem" come back empty, "entity.iron_golem" is
        // tried; if that is also empty, "entity.iron.golem" is tried last.
        if (candidates.isEmpty() && "minecraft".equals(namespace)) {
            mobKey = "entity." + mobName;
            candidates = getEntitySoundsFor(mobKey);

            if (candidates.isEmpty()) {
                mobKey = "entity." + mobName.replace("_", ".");
                candidates = getEntitySoundsFor(mobKey);
            }
        }

        return findBestMatches(candidates);
    }

    /**
     * Keeps the first candidate for each role in list order. One entry can fill several roles if
     * its path matches several patterns, and empty candidates give all nulls. Hurt also accepts
     * ".damage" and death accepts ".die", which init's filter does not list, so such sounds are
     * candidates only if another pattern admitted them.
     */
    private static SoundSuggestion findBestMatches(List<SoundEntry> candidates) {
        SoundEntry ambient = null;
        SoundEntry hurt = null;
        SoundEntry death = null;

        for (SoundEntry entry : candidates) {
            String path = entry.id.m_135815_().toLowerCase();

            if (ambient == null && (path.contains(".ambient") || path.contains("_ambient") ||
                                    path.contains(".loop") || path.contains("_loop") ||
                                    path.contains(".idle") || path.contains("_idle") ||
                                    path.contains(".say") || path.contains("_say") ||
                                    path.contains(".breathe") || path.contains("_breathe") ||
                                    path.contains(".living") || path.contains("_living"))) {
                ambient = entry;
            }

            if (hurt == null && (path.contains(".hurt") || path.contains("_hurt") ||
                                 path.contains(".damage") || path.contains("_damage"))) {
                hurt = entry;
            }

            if (death == null && (path.contains(".death") || path.contains("_death") ||
                                  path.contains(".die") || path.contains("_die"))) {
                death = entry;
            }
        }

        return new SoundSuggestion(ambient, hurt, death);
    }

    /**
     * The result of suggestSoundsFor; each role is null when no candidate matched it, and hasAll
     * and hasAny test those nulls.
     */
    public static class SoundSuggestion {
        @Nullable public final SoundEntry ambient;
        @Nullable public final SoundEntry hurt;
        @Nullable public final SoundEntry death;

        public SoundSuggestion(@Nullable SoundEntry ambient, @Nullable SoundEntry hurt, @Nullable SoundEntry death) {
            this.ambient = ambient;
            this.hurt = hurt;
            this.death = death;
        }

        public boolean hasAll() {
            return ambient != null && hurt != null && death != null;
        }

        public boolean hasAny() {
            return ambient != null || hurt != null || death != null;
        }
    }

    /**
     * Takes the same lock as init, so a clear cannot interleave with a build; the next getter call
     * rescans the registry.
     */
    public static void clear() {
        synchronized (ForgedSoundLibrary.class) {
            ENTITY_PREFIX_MAP.clear();
            ALL_ENTITY_SOUNDS.clear();
            initialized = false;
        }
    }
}
