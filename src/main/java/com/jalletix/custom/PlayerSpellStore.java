/*
 * Keeps up to ten spell definitions per player as pretty-printed JSON files under
 * worldRoot/jalletix/<playerName>, each stamped with the owner's UUID. Each method that reads or
 * writes spells first calls scan, which checks the directory chain. It then moves JSON files over
 * from an older worldRoot/<playerName> folder and rebuilds a snapshot of the file paths and valid
 * spells, refreshing the warnings. Writes go to a temporary file that is moved atomically into
 * place, and renames that change only letter case go through a backup. The public methods that
 * touch the disk are synchronized on the store, so scans and writes from one instance never
 * interleave.
 */
package com.jalletix.custom;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Per-player custom spell storage rooted in the server/world save directory. */
public final class PlayerSpellStore {
    /**
     * Caps the valid spells scanDirectory keeps and the number of .json files save allows before
     * it adds a new spell.
     */
    public static final int MAX_SPELLS = 10;
    /**
     * HTML escaping is off, so characters such as < and = in spell text are written as they are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path worldRoot;
    private final UUID owner;
    private final String playerName;
    /**
     * Replaced by an immutable list on each scan, with one message for each file that was skipped,
     * over the limit or failed to migrate.
     */
    private List<String> warnings = List.of();

    public PlayerSpellStore(Path worldRoot, UUID owner, String playerName) {
        if (worldRoot == null || owner == null) throw new IllegalArgumentException("World root and owner are required");
        SpellValidation.validatePathSegment(playerName, "playerName");
        // Made absolute and normalized so later real-path checks start from a stable path;
        // playerName is checked as a single path segment above because it becomes a directory
        // name.
        this.worldRoot = worldRoot.toAbsolutePath().normalize();
        this.owner = owner;
        this.playerName = playerName;
    }

    public synchronized List<SpellDefinition> list() throws IOException {
        // Rescans the disk on every call, so only spells that passed scanDirectory's checks
        // appear, in folded file-name order.
        return scan().spells.stream().map(stored -> stored.spell.copy()).toList();
    }

    public synchronized Optional<SpellDefinition> find(UUID id) throws IOException {
        if (id == null) return Optional.empty();
        // A null id returns empty without scanning; ids are unique within a snapshot because
        // scanDirectory rejects duplicates.
        return scan().spells.stream().filter(stored -> stored.spell.id().equals(id)).map(stored -> stored.spell.copy()).findFirst();
    }

    /**
     * Reflects only the most recent scan, so it stays stale until a scanning method runs.
     */
    public synchronized List<String> warnings() { return warnings; }

    public Path directory() {
        // Only builds the path; unlike ensureDirectory it neither creates nor checks anything and
        // does not resolve links in worldRoot.
        return worldRoot.resolve("jalletix").resolve(playerName);
    }

    public synchronized SpellDefinition importCopy(SpellDefinition snapshot) throws IOException {
        SpellValidation.validate(snapshot);
        // A stored spell equal in content returns early, ignoring id and name, so importing the
        // same spell twice writes nothing.
        List<SpellDefinition> existing = list();
        for (SpellDefinition spell : existing) {
            if (sameContent(spell, snapshot)) return spell;
        }
        Set<String> names = new HashSet<>();
        existing.forEach(spell -> names.add(fold(spell.name())));
        String name = snapshot.name();
        // Each attempt rebuilds from the original name, not the last candidate. With "Fireball"
        // and "Fireball 2" taken, suffix 2 gives "Fireball 2", which is taken, then "Fireball 3".
        // The base is cut so name plus ending fits 64 characters: a 64-character name with " 2"
        // keeps 62 characters before the ending.
        for (int suffix = 2; names.contains(fold(name)); suffix++) {
            String ending = " " + suffix;
            name = snapshot.name().substring(0, Math.min(snapshot.name().length(), 64 - ending.length())).stripTrailing() + ending;
        }
        // A fresh random id means the copy never replaces an existing spell, and save still
        // enforces the slot limit.
        SpellDefinition copy = new SpellDefinition(UUID.randomUUID(), name, snapshot.cooldownSeconds(), snapshot.rangeBlocks(),
                snapshot.variables(), snapshot.actions(), snapshot.icon(), snapshot.school());
        save(copy);
        return copy;
    }

    /**
     * Compares everything except id and name, which is how importCopy spots a duplicate under
     * another name.
     */
    public static boolean sameContent(SpellDefinition left, SpellDefinition right) {
        return left.cooldownSeconds() == right.cooldownSeconds()
                && left.rangeBlocks() == right.rangeBlocks()
                && left.icon().equals(right.icon())
                && left.school().equals(right.school())
                && left.variables().equals(right.variables())
                && left.actions().equals(right.actions());
    }

    public synchronized void save(SpellDefinition definition) throws IOException {
        SpellValidation.validate(definition);
        Snapshot snapshot = scan();
        Stored previous = snapshot.spells.stream().filter(stored -> stored.spell.id().equals(definition.id())).findFirst().orElse(null);
        // The limit counts every .json file in the folder, including ones that failed to parse, so
        // an unreadable file still blocks a new spell; updating an existing id is not blocked by
        // it.
        if (previous == null && snapshot.files.size() >= MAX_SPELLS) {
            throw new IOException("All " + MAX_SPELLS + " spell slots are occupied. Delete a spell first. Folder: "
                    + snapshot.directory
                    + (warnings.isEmpty() ? "" : ". Some files need repair: " + String.join("; ", warnings)));
        }
        // scanDirectory requires the file name to equal the spell name exactly, so renaming a
        // spell means renaming its file.
        String filename = definition.name() + ".json";
        Path destination = snapshot.directory.resolve(filename);
        for (Path existing : snapshot.files) {
            // Folded comparison stops "Fire.json" and "fire.json" from both existing; the previous
            // spell's own file is exempt, which lets a rename change only letter case.
            if (fold(existing.getFileName().toString()).equals(fold(filename))
                    && (previous == null || !existing.equals(previous.path))) {
                throw new IOException("A spell named '" + definition.name() + "' already exists");
            }
        }
        // Refuses a symbolic link or non-regular file at the destination before anything is
        // written.
        checkFile(destination, false);

        JsonObject document = definition.toJsonObject();
        document.addProperty("ownerUuid", owner.toString());
        byte[] content = (GSON.toJson(document) + "\n").getBytes(StandardCharsets.UTF_8);
        // Matches the limit readBytes enforces, so every saved spell can be read back.
        if (content.length > 65536) throw new IOException("Saved spell JSON exceeds 65536 bytes");

        // Created in the same directory so the final move stays on one filesystem and can be
        // atomic.
        Path temporary = Files.createTempFile(snapshot.directory, ".spell-", ".tmp");
        Path caseRenameBackup = null;
        boolean installed = false;
        try {
            Files.write(temporary, content, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            // The directory chain and destination are checked again just before the move, after
            // the slower write.
            ensureDirectory(false);
            checkFile(destination, false);
            // When the destination and the old file are the same file, as a case-only rename on a
            // case-insensitive filesystem, the old file is moved aside first so it can be moved
            // back if installing the new one fails.
            if (previous != null && !previous.path.equals(destination)
                    && Files.exists(destination, LinkOption.NOFOLLOW_LINKS)
                    && Files.isSameFile(previous.path, destination)) {
                // The backup is recorded only once it holds the original, so a failed move never
                // restores the empty file over the spell.
                Path backup = Files.createTempFile(snapshot.directory, ".spell-rename-", ".backup");
                try {
                    atomicMove(previous.path, backup);
                } catch (IOException failure) {
                    Files.deleteIfExists(backup);
                    throw failure;
                }
                caseRenameBackup = backup;
            }
            // REPLACE_EXISTING lets an update that keeps its name overwrite the old file in one
            // step.
            atomicMove(temporary, destination);
            installed = true;
            if (caseRenameBackup != null) {
                Files.delete(caseRenameBackup);
                caseRenameBackup = null;
            }
            // For an ordinary rename the old file is deleted only after the new one is in place;
            // if that fails the new file is removed, so two files with the same id, which
            // scanDirectory would flag as duplicates, are not left behind.
            if (previous != null && !previous.path.equals(destination)
                    && Files.exists(previous.path, LinkOption.NOFOLLOW_LINKS)
                    && !Files.isSameFile(previous.path, destination)) {
                try {
                    checkFile(previous.path, true);
                    Files.delete(previous.path);
                } catch (IOException failure) {
                    try {
                        Files.deleteIfExists(destination);
                    } catch (IOException cleanup) {
                        failure.addSuppressed(cleanup);
                    }
                    throw new IOException("Cannot finish renaming spell; original file was preserved: " + previous.path, failure);
                }
            }
        } finally {
            // Before the install succeeds, any failure removes the temporary file and moves a
            // taken backup back to its original path.
            if (!installed) {
                Files.deleteIfExists(temporary);
                if (caseRenameBackup != null) atomicMove(caseRenameBackup, previous.path);
            }
        }
    }

    public synchronized boolean delete(UUID id) throws IOException {
        if (id == null) return false;
        for (Stored stored : scan().spells) {
            if (stored.spell.id().equals(id)) {
                ensureDirectory(false);
                checkFile(stored.path, true);
                // The file is read again just before deletion, so a file replaced since the scan
                // is not removed by mistake.
                if (!read(stored.path).id().equals(id)) throw new IOException("Spell changed before deletion: " + stored.path);
                Files.delete(stored.path);
                return true;
            }
        }
        return false;
    }

    private Snapshot scan() throws IOException {
        Path directory = ensureDirectory(true);
        List<String> problems = new ArrayList<>();
        // The first scan gets a throwaway problems list so its messages are not reported twice;
        // the second scan sees any migrated files.
        migrateLegacy(scanDirectory(directory, new ArrayList<>()), problems);
        Snapshot snapshot = scanDirectory(directory, problems);
        warnings = List.copyOf(problems);
        return snapshot;
    }

    private Snapshot scanDirectory(Path directory, List<String> problems) throws IOException {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
            // Only names ending in .json in any case count, so the .tmp and .backup files save
            // creates are ignored.
            for (Path path : entries) if (path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")) files.add(path);
        }
        // Sorting by folded name makes the result stable: the first file in this order wins a
        // duplicate and a slot under the limit.
        files.sort(Comparator.comparing(path -> fold(path.getFileName().toString())));

        List<Stored> spells = new ArrayList<>();
        Set<UUID> ids = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (Path path : files) {
            try {
                SpellDefinition spell = read(path);
                if (!path.getFileName().toString().equals(spell.name() + ".json")) throw new IOException("File name must match the spell name inside JSON");
                if (!ids.add(spell.id())) throw new IOException("Duplicate spell id");
                if (!names.add(fold(spell.name()))) throw new IOException("Duplicate spell name");
                // Valid files past the limit stay in files, where they still occupy slots for
                // save, but are left out of spells.
                if (spells.size() < MAX_SPELLS) spells.add(new Stored(path, spell));
                else problems.add(path + ": exceeds the " + MAX_SPELLS + "-spell limit; remove extra files before creating spells");
            } catch (IOException | IllegalArgumentException exception) {
                // Both exception types become a warning, so one bad file never stops the scan.
                problems.add(path + ": " + exception.getMessage());
            }
        }
        return new Snapshot(directory, List.copyOf(files), List.copyOf(spells));
    }

    private SpellDefinition read(Path path) throws IOException {
        return parseOwned(readBytes(path));
    }

    private static byte[] readBytes(Path path) throws IOException {
        checkFile(path, true);
        // The size check fails fast before opening; the read below guards against the file growing
        // in between.
        if (Files.size(path) > 65536L) throw new IOException("Spell file exceeds 65536 bytes");
        try (SeekableByteChannel input = Files.newByteChannel(path, Set.of(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS))) {
            // One extra byte detects files that grew past the limit after the size check
            ByteBuffer buffer = ByteBuffer.allocate(65537);
            // Reads until the buffer is full or the channel reports end of file.
            while (buffer.hasRemaining() && input.read(buffer) != -1) {}
            if (buffer.position() > 65536) throw new IOException("Spell file exceeds 65536 bytes");
            return Arrays.copyOf(buffer.array(), buffer.position());
        }
    }

    private SpellDefinition parseOwned(byte[] content) throws IOException {
        String text = new String(content, StandardCharsets.UTF_8);
        JsonObject document = SpellDefinition.parseObject(text);
        JsonElement ownerValue = document.get("ownerUuid");
        // Ownership is checked on the raw JSON before the full parse, so an otherwise valid file
        // lacking a matching ownerUuid string is rejected.
        if (ownerValue == null || !ownerValue.isJsonPrimitive() || !ownerValue.getAsJsonPrimitive().isString()
                || !owner.toString().equals(ownerValue.getAsString())) {
            throw new IOException("Spell belongs to another player or is missing ownerUuid");
        }
        return SpellDefinition.fromJson(text);
    }

    private Path ensureDirectory(boolean create) throws IOException {
        if (create) Files.createDirectories(worldRoot);
        // toRealPath resolves any links in worldRoot itself; only the two levels below it must not
        // be links.
        Path canonicalWorld = worldRoot.toRealPath();
        Path modDirectory = ensureChildDirectory(canonicalWorld, "jalletix", "Mod spell", create);
        return ensureChildDirectory(modDirectory, playerName, "Player spell", create);
    }

    private static Path ensureChildDirectory(Path parent, String name, String label, boolean create) throws IOException {
        Path directory = parent.resolve(name);
        // Checked before createDirectories so a link is never followed to create directories
        // elsewhere.
        rejectLink(directory, label);
        if (create) Files.createDirectories(directory);
        // Comparing the real path's parent with the canonical parent rejects a name that resolves
        // anywhere but directly beneath it.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS) || !directory.toRealPath().getParent().equals(parent))
            throw new IOException(label + " directory must remain inside the world save: " + directory);
        return directory;
    }

    private void migrateLegacy(Snapshot snapshot, List<String> problems) throws IOException {
        Path canonicalWorld = worldRoot.toRealPath();
        Path legacy = canonicalWorld.resolve(playerName);
        if (!Files.exists(legacy, LinkOption.NOFOLLOW_LINKS)) return;
        try {
            // The legacy folder must be a real directory directly in the world root, or migration
            // is skipped with a warning.
            ensureChildDirectory(canonicalWorld, playerName, "Legacy player spell", false);
        } catch (IOException failure) {
            problems.add(legacy + ": legacy migration skipped: " + failure.getMessage());
            return;
        }

        List<Path> candidates = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(legacy)) {
            for (Path path : entries) {
                if (path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")) candidates.add(path);
            }
        }
        candidates.sort(Comparator.comparing(path -> fold(path.getFileName().toString())));
        Set<String> filenames = new HashSet<>();
        snapshot.files.forEach(path -> filenames.add(fold(path.getFileName().toString())));
        Set<UUID> ids = new HashSet<>();
        snapshot.spells.forEach(stored -> ids.add(stored.spell.id()));
        // Starts from every .json file, valid or not, matching how save counts slots.
        int occupied = snapshot.files.size();
        for (Path source : candidates) {
            try {
                byte[] content = readBytes(source);
                SpellDefinition spell = parseOwned(content);
                String filename = source.getFileName().toString();
                if (!filename.equals(spell.name() + ".json")) throw new IOException("File name must match the spell name inside JSON");
                // Any clash leaves the legacy file in place and reports it instead of overwriting.
                if (filenames.contains(fold(filename)) || ids.contains(spell.id())) {
                    throw new IOException("Migration conflict: a spell filename or id already exists in " + snapshot.directory);
                }
                if (occupied >= MAX_SPELLS) throw new IOException("Migration paused at the " + MAX_SPELLS + "-spell limit; legacy file was preserved");

                // The chain is checked again before each write, since earlier files may have taken
                // time.
                ensureDirectory(false);
                ensureChildDirectory(canonicalWorld, playerName, "Legacy player spell", false);
                Path destination = snapshot.directory.resolve(filename);
                boolean created = false;
                // CREATE_NEW fails if the destination already exists, so migration never
                // overwrites a file.
                try (SeekableByteChannel output = Files.newByteChannel(destination,
                        Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS))) {
                    // Set only once the open succeeds, so a failed create never deletes a file
                    // that was already there.
                    created = true;
                    ByteBuffer buffer = ByteBuffer.wrap(content);
                    while (buffer.hasRemaining()) output.write(buffer);
                } catch (IOException failure) {
                    if (created) {
                        try {
                            ensureDirectory(false);
                            Files.deleteIfExists(destination);
                        } catch (IOException cleanup) {
                            failure.addSuppressed(cleanup);
                        }
                    }
                    throw failure;
                }
                // Counted as soon as the destination exists, even if the check below fails,
                // because the new file now takes a slot.
                occupied++;
                filenames.add(fold(filename));
                ids.add(spell.id());

                ensureDirectory(false);
                ensureChildDirectory(canonicalWorld, playerName, "Legacy player spell", false);
                // Both copies are read again and compared with the bytes that were parsed; the
                // legacy file is deleted only if both match, otherwise both stay and the next scan
                // reports a conflict.
                if (!Arrays.equals(content, readBytes(destination)) || !Arrays.equals(content, readBytes(source))) {
                    throw new IOException("Spell changed during migration; legacy file was preserved");
                }
                Files.delete(source);
            } catch (IOException | IllegalArgumentException failure) {
                problems.add(source + ": " + failure.getMessage());
            }
        }
    }

    private static void rejectLink(Path path, String label) throws IOException {
        if (Files.isSymbolicLink(path)) throw new IOException(label + " directory cannot be a symbolic link: " + path);
    }

    private static void checkFile(Path path, boolean required) throws IOException {
        // isSymbolicLink looks at the link itself, so a link to a valid file is still refused.
        if (Files.isSymbolicLink(path)) throw new IOException("Spell file cannot be a symbolic link: " + path);
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) && !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Spell path is not a regular file: " + path);
        }
        // With required set, the path must exist as a regular file; otherwise a missing path
        // passes.
        if (required && !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Spell file is missing: " + path);
        }
    }

    private static void atomicMove(Path source, Path destination) throws IOException {
        try {
            // REPLACE_EXISTING is needed because a backup target already exists as an empty
            // temporary file.
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            throw new IOException("This filesystem does not support atomic spell saves; original files were preserved", exception);
        }
    }

    /**
     * NFC then root-locale lowercase, so composed and decomposed accents, and "Feu" and "FEU",
     * compare equal.
     */
    private static String fold(String text) { return Normalizer.normalize(text, Normalizer.Form.NFC).toLowerCase(Locale.ROOT); }
    private record Stored(Path path, SpellDefinition spell) {}
    /**
     * files lists every .json entry found, while spells holds only the valid ones within the
     * limit.
     */
    private record Snapshot(Path directory, List<Path> files, List<Stored> spells) {}
}
