/*
 * Turns a list of group:artifact:version roots into unpacked classes, compiled R classes and a
 * packaged resource set for the project's JVM tests. main first compares a stamp of the roots and
 * the newest input time with the one from the last successful run. It then resolves the module
 * graph, fetches the artifacts and sorts them into AARs and jars, unpacks their classes, rewrites
 * each AAR's resources for aapt, and finally runs aapt and javac. Resolution reads POMs through
 * the cached Pom class and Gradle module files, keeping the highest version seen for each module,
 * while downloads go through fetch into the local repository on a shared pool of eight threads.
 * The repo, offline and remote settings are set once in main and read by every later step, so main
 * must parse its arguments before anything else runs.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The project's own build step for Android libraries (run by Maven in generate-sources):
 * resolves the AAR roots given on the command line from their POMs (and Gradle module
 * constraints), fetches what the local repository lacks, unpacks their classes (and plain jars
 * Maven lacks) into target/classes, merges the app's and the libraries' resources with Debian's
 * aapt into target/android/resources.ap_, compiles the R classes and writes the file Robolectric
 * reads to find the manifest and the resources.
 *
 * Usage: java -cp CLASSPATH tools/AndroidBuild.java repo=DIR offline=BOOL remote=URL g:a:v...
 */
public class AndroidBuild {

    /**
     * Framework resource package passed to aapt with -I; it is also the source that frameworkAttrs
     * dumps to learn which android: attributes exist.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * The app's own package: its R class comes straight from aapt, and it is skipped when
     * per-library R classes are written.
     */
    static final String APP_PACKAGE = "com.vellatra.browser";
    /**
     * group:artifact keys whose dependency edges resolve ignores, so these modules never enter the
     * graph through a POM.
     */
    static final Set<String> SKIPPED = Set.of("org.jetbrains.kotlin:kotlin-stdlib-jdk7",
            "org.jetbrains.kotlin:kotlin-stdlib-jdk8");

    /**
     * Set only by main from repo=, offline= and remote=; fetch and mavenClassPath read them, and
     * remote has its trailing slashes stripped.
     */
    static Path repo;
    static boolean offline;
    static String remote;
    /**
     * All paths are resolved against the working directory at start-up, so the tool must be run
     * from the project root.
     */
    static final Path base = Paths.get("").toAbsolutePath();
    static final Path target = base.resolve("target");
    static final Path work = target.resolve("android");
    static final Path classes = target.resolve("classes");
    /**
     * Shared by POM prefetching in resolve and artifact downloads in main; its threads are not
     * daemons, hence the shutdownNow in main's finally.
     */
    static final ExecutorService pool = Executors.newFixedThreadPool(8);

    /**
     * Arguments are key=value settings, and anything without a known prefix is taken as a root
     * coordinate such as org.example:lib:1.2.0.
     */
    public static void main(String[] args) throws Exception {
        List<String> roots = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("repo=")) repo = Paths.get(arg.substring(5));
            else if (arg.startsWith("offline=")) offline = Boolean.parseBoolean(arg.substring(8));
            else if (arg.startsWith("remote=")) remote = arg.substring(7).replaceAll("/+$", "");
            else roots.add(arg);
        }
        try {
            // The stamp is the space-joined roots plus the newest input time; for example, roots
            // a:b:1 and c:d:2 give "a:b:1 c:d:2\n" followed by the millisecond count.
            String stamp = String.join(" ", roots) + "\n" + inputsTime();
            Path stampFile = work.resolve("stamp");
            // The build is skipped only if the inputs are unchanged and the app's R.class is still
            // in target/classes, so a cleaned classes directory forces a rebuild.
            if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                    && Files.exists(classes.resolve(APP_PACKAGE.replace('.', '/') + "/R.class"))) {
                System.out.println("[android] up to date");
                return;
            }
            // graph maps each group:artifact to the single version chosen for it, sorted by key.
            Map<String, String> graph = resolve(roots);
            Files.createDirectories(work);
            // Records the resolved modules as group:artifact:version lines; nothing later in this
            // program reads the file back.
            Files.write(work.resolve("modules.txt"), graph.entrySet().stream()
                    .map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.toList()));
            // Modules whose jars Maven already put on the class path are neither fetched nor
            // unpacked here.
            Set<String> mavenHas = mavenClassPath();
            List<Path> aars = new ArrayList<>();
            List<Path> jars = new ArrayList<>();
            // Downloads run in parallel, and fetchAll returns the results in graph order, so the
            // AAR and jar lists follow the sorted module keys.
            List<Path> files = fetchAll(graph.entrySet().stream()
                    .filter(e -> !mavenHas.contains(e.getKey()))
                    .map(e -> pool.submit(() -> artifact(e.getKey(), e.getValue())))
                    .collect(Collectors.toList()));
            for (Path f : files) {
                // A null result means a POM-only module or an artifact that could not be found.
                if (f == null) continue;
                (f.toString().endsWith(".aar") ? aars : jars).add(f);
            }
            System.out.println("[android] " + graph.size() + " modules, " + aars.size() + " AARs, "
                    + jars.size() + " jars unpacked");
            // Classes are unpacked before any resource work, so a failure in aapt still leaves the
            // classes in place.
            unpackClasses(aars, jars);
            List<Library> libraries = new ArrayList<>();
            for (Path aar : aars) libraries.add(extractLibrary(aar));
            mergeResources(libraries);
            // The stamp is written only after every step has succeeded, so a failed run is
            // repeated in full next time.
            Files.writeString(stampFile, stamp);
        } finally {
            // Stops the pool's worker threads so the JVM can exit, whether the build finished or
            // threw.
            pool.shutdownNow();
        }
    }

    /**
     * Returns the latest modification time, in milliseconds, of any file under the app's
     * resources, assets, manifest or this tool. A path that does not exist is skipped, so with
     * none present the result is "0".
     */
    static String inputsTime() throws IOException {
        long newest = 0;
        for (String p : new String[]{"src/main/res", "src/main/assets", "src/main/AndroidManifest.xml",
                "tools/AndroidBuild.java"}) {
            Path path = base.resolve(p);
            if (!Files.exists(path)) continue;
            try (Stream<Path> s = Files.walk(path)) {
                for (Path f : (Iterable<Path>) s::iterator) {
                    newest = Math.max(newest, Files.getLastModifiedTime(f).toMillis());
                }
            }
        }
        return Long.toString(newest);
    }

    /** group:artifact of every jar Maven put on this program's class path from the local repository. */
    static Set<String> mavenClassPath() {
        // Coordinates are recovered from the repository layout
        // group/path/artifact/version/file.jar: for org/foo/bar/1.2/bar-1.2.jar, n is 5, the
        // artifact is the name at index 2 ("bar") and the group is "org/foo" joined with dots.
        Set<String> has = new HashSet<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path p = Paths.get(entry).toAbsolutePath();
            // Entries outside the local repository, such as target/classes, and non-jar entries
            // are ignored.
            if (!p.startsWith(repo.toAbsolutePath()) || !entry.endsWith(".jar")) continue;
            Path rel = repo.toAbsolutePath().relativize(p);
            int n = rel.getNameCount();
            // Fewer than four path parts cannot hold a group, artifact, version and file name.
            if (n < 4) continue;
            String artifact = rel.getName(n - 3).toString();
            String group = rel.subpath(0, n - 3).toString().replace(File.separatorChar, '.');
            has.add(group + ":" + artifact);
        }
        return has;
    }

    // ------------------------------------------------------------------ resolving

    static Map<String, String> resolve(List<String> roots) throws Exception {
        // requested keeps the highest version asked for by any root or POM, and constraints keeps
        // the highest version named by Gradle module metadata. The effective version of a module
        // is the larger of the two.
        Map<String, String> requested = new TreeMap<>();
        Map<String, String> constraints = new HashMap<>();
        // done holds group:artifact:version strings already expanded, so a module is processed
        // again only when its effective version rises.
        Set<String> done = new HashSet<>();
        for (String root : roots) {
            String[] p = root.split(":");
            requested.merge(p[0] + ":" + p[1], p[2], AndroidBuild::max);
        }
        // Iterates to a fixed point: each pass expands every module whose effective version has
        // not been processed yet, and it stops when a pass finds none.
        while (true) {
            List<String[]> pending = new ArrayList<>();
            for (Map.Entry<String, String> e : requested.entrySet()) {
                String v = max(e.getValue(), constraints.get(e.getKey()));
                if (!done.contains(e.getKey() + ":" + v)) pending.add(new String[]{e.getKey(), v});
            }
            if (pending.isEmpty()) break;
            // POM downloads for the whole pass are started in parallel only to fill the local
            // repository; Pom.load below then reads them serially from disk.
            fetchAll(pending.stream().map(p -> pool.submit(() -> fetch(path(p[0], p[1], "pom"))))
                    .collect(Collectors.toList()));
            for (String[] p : pending) {
                done.add(p[0] + ":" + p[1]);
                Pom pom = Pom.load(p[0], p[1]);
                if (pom == null) {
                    System.out.println("[android] no POM for " + p[0] + ":" + p[1]);
                    continue;
                }
                for (String[] d : pom.dependencies()) {
                    if (SKIPPED.contains(d[0])) continue;
                    // Merging with max means a lower version from a later POM never downgrades a
                    // module, and a higher one makes it pending again on the next pass.
                    requested.merge(d[0], d[1], AndroidBuild::max);
                }
                // Only POMs carrying Gradle's marker have a .module file worth fetching; the
                // constraints found there can raise versions without adding modules to requested.
                if (pom.text.contains("published-with-gradle-metadata")) {
                    for (String[] c : moduleConstraints(p[0], p[1])) {
                        constraints.merge(c[0], c[1], AndroidBuild::max);
                    }
                }
            }
        }
        // The final graph holds only requested modules, each with its effective version; a
        // constraint on a module nobody requested is dropped.
        Map<String, String> graph = new TreeMap<>();
        for (Map.Entry<String, String> e : requested.entrySet()) {
            graph.put(e.getKey(), max(e.getValue(), constraints.get(e.getKey())));
        }
        return graph;
    }

    /**
     * Reads the Gradle module JSON beside a POM and returns group:module and version pairs from
     * the dependencyConstraints of every variant. A strictly version wins over requires, and a
     * constraint with neither, or a missing file, adds nothing.
     */
    static List<String[]> moduleConstraints(String ga, String version) throws IOException {
        List<String[]> out = new ArrayList<>();
        Path module = fetch(path(ga, version, "module"));
        if (module == null) return out;
        JsonObject json = JsonParser.parseString(Files.readString(module)).getAsJsonObject();
        if (!json.has("variants")) return out;
        for (JsonElement variant : json.getAsJsonArray("variants")) {
            JsonArray cs = variant.getAsJsonObject().getAsJsonArray("dependencyConstraints");
            if (cs == null) continue;
            for (JsonElement c : cs) {
                JsonObject o = c.getAsJsonObject();
                JsonObject v = o.getAsJsonObject("version");
                if (v == null) continue;
                JsonElement wanted = v.has("strictly") ? v.get("strictly") : v.get("requires");
                if (wanted == null) continue;
                out.add(new String[]{o.get("group").getAsString() + ":" + o.get("module").getAsString(),
                        wanted.getAsString()});
            }
        }
        return out;
    }

    /** A POM with its parents' properties and dependency management applied. */
    static class Pom {
        /**
         * Keyed by group:artifact:version; a null value is cached too, so a missing POM is looked
         * up only once.
         */
        static final Map<String, Pom> cache = new HashMap<>();
        String text;
        String groupId, version, packaging = "jar";
        Map<String, String> properties = new HashMap<>();
        Map<String, String> managed = new HashMap<>();
        /**
         * Dependency elements are kept raw, and their placeholders are expanded only when
         * dependencies() is called.
         */
        List<Element> deps = new ArrayList<>();

        static Pom load(String ga, String version) throws Exception {
            String key = ga + ":" + version;
            if (cache.containsKey(key)) return cache.get(key);
            Path file = fetch(path(ga, version, "pom"));
            Pom pom = file == null ? null : new Pom(Files.readString(file));
            cache.put(key, pom);
            return pom;
        }

        Pom(String text) throws Exception {
            this.text = text;
            Element project = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            // The parent is loaded first, recursively, so its properties and managed versions are
            // complete before this POM's own values override them.
            Element parentEl = child(project, "parent");
            Pom parent = null;
            if (parentEl != null) {
                parent = load(childText(parentEl, "groupId") + ":" + childText(parentEl, "artifactId"),
                        childText(parentEl, "version"));
            }
            if (parent != null) {
                properties.putAll(parent.properties);
                managed.putAll(parent.managed);
            }
            groupId = childText(project, "groupId");
            // groupId and version fall back to the parent element, because a child POM may leave
            // them out.
            if (groupId == null && parentEl != null) groupId = childText(parentEl, "groupId");
            version = childText(project, "version");
            if (version == null && parentEl != null) version = childText(parentEl, "version");
            if (childText(project, "packaging") != null) packaging = childText(project, "packaging");
            Element props = child(project, "properties");
            if (props != null) {
                // Each child of properties becomes a property named after its tag, with trimmed
                // text.
                for (Element p : children(props, null)) properties.put(p.getTagName(), p.getTextContent().trim());
            }
            // These built-in properties are set after the declared ones, so a declared property of
            // the same name is overwritten.
            properties.put("project.groupId", groupId);
            properties.put("project.version", version);
            properties.put("pom.version", version);
            properties.put("version", version);
            Element dm = child(project, "dependencyManagement");
            if (dm != null && child(dm, "dependencies") != null) {
                for (Element d : children(child(dm, "dependencies"), "dependency")) {
                    String ga = expand(childText(d, "groupId")) + ":" + expand(childText(d, "artifactId"));
                    String v = expand(childText(d, "version"));
                    // An import-scoped entry brings in a BOM's managed versions with putIfAbsent,
                    // so entries already present, inherited or listed earlier, win over the BOM.
                    if ("import".equals(childText(d, "scope"))) {
                        Pom bom = load(ga, v);
                        if (bom != null) bom.managed.forEach(managed::putIfAbsent);
                    } else if (v != null) {
                        managed.put(ga, v);
                    }
                }
            }
            if (child(project, "dependencies") != null) deps = children(child(project, "dependencies"), "dependency");
        }

        /** group:artifact and version of each compile or runtime dependency. */
        List<String[]> dependencies() {
            List<String[]> out = new ArrayList<>();
            for (Element d : deps) {
                String scope = childText(d, "scope");
                if (scope != null && !scope.equals("compile") && !scope.equals("runtime")) continue;
                if ("true".equals(expand(childText(d, "optional")))) continue;
                if (childText(d, "classifier") != null) continue;
                String ga = expand(childText(d, "groupId")) + ":" + expand(childText(d, "artifactId"));
                String v = expand(childText(d, "version"));
                if (v == null) v = managed.get(ga);
                if (v == null) continue;
                // Version ranges are reduced to one concrete version by range.
                out.add(new String[]{ga, range(v)});
            }
            return out;
        }

        /**
         * Replaces each ${name} with the property's value, expanded again in case the value holds
         * placeholders itself; an unknown name stays as written, for example "${missing}" is left
         * unchanged.
         */
        String expand(String s) {
            if (s == null) return null;
            Matcher m = Pattern.compile("\\$\\{([^}]+)}").matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String value = properties.get(m.group(1));
                // quoteReplacement stops a $ or backslash in the value from being read as a group
                // reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : expand(value)));
            }
            m.appendTail(sb);
            return sb.toString();
        }
    }

    /**
     * Picks one version from a Maven range: "[1.2,2.0)" gives the lower bound "1.2", and "(,1.5]"
     * has an empty lower bound and so gives "1.5". A plain version is returned unchanged.
     */
    static String range(String v) {
        if (!v.startsWith("[") && !v.startsWith("(")) return v;
        String inner = v.substring(1, v.length() - 1);
        // The limit of -1 keeps the empty part after a trailing comma, so index 1 exists for
        // ranges like "(,1.5]".
        String lower = inner.split(",", -1)[0].trim();
        return lower.isEmpty() ? inner.split(",", -1)[1].trim() : lower;
    }

    /**
     * Only direct element children are searched, and the first with a matching tag is returned;
     * nested elements of the same name are never matched.
     */
    static Element child(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) return (Element) n;
        }
        return null;
    }

    static String childText(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }

    /**
     * A null name returns every element child, which the properties block relies on.
     */
    static List<Element> children(Element e, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) out.add((Element) n);
        }
        return out;
    }

    /**
     * A null on either side yields the other value, so a merge with a missing constraint keeps the
     * requested version; on a tie the first argument is kept.
     */
    static String max(String a, String b) {
        if (a == null) return b;
        if (b == null) return a;
        return compareVersions(a, b) >= 0 ? a : b;
    }

    /**
     * Splits on dots and dashes and compares part by part, padding the shorter version with empty
     * parts. For example, "1.10.0" against "1.9" is decided at the second part, where 10 beats 9.
     */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[.-]");
        String[] y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "";
            String q = i < y.length ? y[i] : "";
            int c = comparePart(p, q);
            if (c != 0) return c;
        }
        return 0;
    }

    /** Numbers compare as numbers; a qualifier (alpha, beta, rc) ranks below a release. */
    static int comparePart(String p, String q) {
        boolean pn = p.matches("\\d+"), qn = q.matches("\\d+");
        if (pn && qn) return Long.compare(Long.parseLong(p), Long.parseLong(q));
        // An empty part means the other version has more parts: "1.0.1" beats "1.0" because a
        // number beats the padding, while "1.0-alpha01" loses to "1.0" because a qualifier ranks
        // below it.
        if (p.isEmpty()) return qn ? -1 : 1;
        if (q.isEmpty()) return pn ? 1 : -1;
        // A number beats a qualifier, and two qualifiers compare alphabetically without case, so
        // "beta" is above "alpha".
        if (pn) return 1;
        if (qn) return -1;
        return p.compareToIgnoreCase(q);
    }

    // ------------------------------------------------------------------ fetching

    static String path(String ga, String version, String ext) {
        // Builds the Maven repository path: org.example:lib, 1.2.0 and "pom" give
        // org/example/lib/1.2.0/lib-1.2.0.pom.
        String[] p = ga.split(":");
        return p[0].replace('.', '/') + "/" + p[1] + "/" + version + "/" + p[1] + "-" + version + "." + ext;
    }

    /**
     * Remembers paths the remote answered with a non-200 status, so the same URL is not requested
     * again; it is synchronized because pool threads add to it.
     */
    static final Set<String> missing = Collections.synchronizedSet(new HashSet<>());

    /** The file from the local repository, fetched from the remote one when it is not there yet. */
    static Path fetch(String rel) throws IOException {
        Path file = repo.resolve(rel);
        // A file already in the local repository is used even when offline, and with no remote set
        // every absent file gives null.
        if (Files.exists(file)) return file;
        if (offline || remote == null || missing.contains(rel)) return null;
        HttpURLConnection c = (HttpURLConnection) new URL(remote + "/" + rel).openConnection();
        c.setConnectTimeout(30000);
        c.setReadTimeout(60000);
        try {
            if (c.getResponseCode() != 200) {
                missing.add(rel);
                return null;
            }
            Files.createDirectories(file.getParent());
            // The download goes to a temporary file in the target directory and is then moved
            // atomically, so an interrupted transfer never leaves a partial file under the real
            // name.
            Path tmp = Files.createTempFile(file.getParent(), "fetch", ".part");
            try (InputStream in = c.getInputStream()) {
                Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return file;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Waits for each future in list order and collects its result; a task that threw surfaces here
     * as an ExecutionException and aborts the caller.
     */
    static <T> List<T> fetchAll(List<Future<T>> futures) throws Exception {
        List<T> out = new ArrayList<>();
        for (Future<T> f : futures) out.add(f.get());
        return out;
    }

    /** The AAR of a module where it has one, else its jar; null for a POM-only module. */
    static Path artifact(String ga, String version) throws Exception {
        Pom pom = Pom.load(ga, version);
        // A module with pom packaging has no binary, so it yields null without any download
        // attempt.
        if (pom != null && pom.packaging.equals("pom")) return null;
        Path aar = fetch(path(ga, version, "aar"));
        if (aar != null) return aar;
        Path jar = fetch(path(ga, version, "jar"));
        if (jar == null) System.out.println("[android] no artifact for " + ga + ":" + version);
        return jar;
    }

    // ------------------------------------------------------------------ classes

    static void unpackClasses(List<Path> aars, List<Path> jars) throws IOException {
        // unpacked.txt lists every file the previous run wrote into target/classes; deleting them
        // first removes classes of modules that have since left the graph.
        Path list = work.resolve("unpacked.txt");
        if (Files.exists(list)) {
            for (String f : Files.readAllLines(list)) Files.deleteIfExists(classes.resolve(f));
        }
        // The first writer of an entry name wins, and AARs are unpacked before plain jars, so an
        // AAR's class takes precedence over a same-named entry in a jar.
        Set<String> written = new LinkedHashSet<>();
        Map<String, ByteArrayOutputStream> services = new TreeMap<>();
        for (Path aar : aars) {
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    String n = e.getName();
                    // An AAR's main classes.jar and any jars under libs/ are all unpacked; other
                    // entries are handled by extractLibrary.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unpackJar(zip.readAllBytes(), written, services);
                    }
                }
            }
        }
        for (Path jar : jars) unpackJar(Files.readAllBytes(jar), written, services);
        // Service files are written only after every jar is read, because entries from different
        // jars are concatenated into one file per name.
        for (Map.Entry<String, ByteArrayOutputStream> s : services.entrySet()) {
            Path out = classes.resolve(s.getKey());
            Files.createDirectories(out.getParent());
            Files.write(out, s.getValue().toByteArray());
            written.add(s.getKey());
        }
        Files.write(list, written);
    }

    static void unpackJar(byte[] jar, Set<String> written, Map<String, ByteArrayOutputStream> services)
            throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                // Directories, module descriptors, versioned entries, the manifest and signature
                // files are left out of the shared classes directory.
                if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")
                        || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) {
                    continue;
                }
                if (n.startsWith("META-INF/services/")) {
                    // Each service file's content is appended with a newline, so provider lists
                    // from different jars stay on separate lines.
                    ByteArrayOutputStream b = services.computeIfAbsent(n, k -> new ByteArrayOutputStream());
                    b.write(zip.readAllBytes());
                    b.write('\n');
                    continue;
                }
                if (!written.add(n)) continue;
                Path out = classes.resolve(n);
                Files.createDirectories(out.getParent());
                // Files.copy reads only the current zip entry from the stream.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ------------------------------------------------------------------ resources

    static class Library {
        /**
         * name is the AAR file name without .aar and also names its working directory under
         * target/android/libs.
         */
        String name;
        String packageName;
        /**
         * Rewritten resource directory handed to aapt with -S; it stays null when the AAR has no
         * resources.
         */
        Path res;
        /**
         * The AAR's own symbol list, whose names decide which fields the library's R class gets.
         */
        Path rTxt;
    }

    /**
     * Captures a macro's name and its body across lines.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    static final Pattern ANDROID_ATTR = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");
    /**
     * Style items naming an android: attribute, in both the element and the self-closing form; one
     * of groups 1 and 2 holds the name.
     */
    static final Pattern STYLE_ITEM = Pattern.compile("<item\\s+name=\"android:(\\w+)\"[^>]*>.*?</item>|<item\\s+name=\"android:(\\w+)\"[^>]*/>", Pattern.DOTALL);
    /**
     * An attr declaration inside a styleable that names an android: attribute; groups 1 and 3 keep
     * the other attributes and group 4 keeps the closing.
     */
    static final Pattern STYLEABLE_ATTR = Pattern.compile("<attr(\\s[^>]*?)?\\s+name=\"android:(\\w+)\"([^>]*?)(/>|>)");
    /**
     * An id declared as an empty id element, either self-closing or with an immediate closing tag.
     */
    static final Pattern ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * A dimen whose text ends in a percent sign.
     */
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>");

    static Set<String> frameworkAttrs;

    /**
     * Built once from aapt's resource dump of the framework, collecting attribute names from lines
     * that carry that exact flags value.
     */
    static Set<String> frameworkAttrs() throws Exception {
        if (frameworkAttrs == null) {
            frameworkAttrs = new HashSet<>();
            Pattern p = Pattern.compile("android:attr/(\\w+): flags=0x40000000");
            Matcher m = p.matcher(run(List.of("aapt", "d", "resources", FRAMEWORK), false));
            while (m.find()) frameworkAttrs.add(m.group(1));
        }
        return frameworkAttrs;
    }

    /**
     * Unpacks an AAR's manifest package, R.txt and resources into its own working directory,
     * rewriting the XML resources so aapt can merge them.
     */
    static Library extractLibrary(Path aar) throws Exception {
        Library lib = new Library();
        lib.name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = work.resolve("libs").resolve(lib.name);
        // The directory is wiped first, so files from an older version of the same AAR do not
        // linger.
        deleteTree(dir);
        lib.res = dir.resolve("res");
        Map<String, byte[]> values = new TreeMap<>();
        Map<String, byte[]> others = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (n.equals("AndroidManifest.xml")) {
                    // The package is read from the manifest by a pattern match and not by an XML
                    // parse.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) lib.packageName = m.group(1);
                } else if (n.equals("R.txt")) {
                    lib.rTxt = dir.resolve("R.txt");
                    Files.createDirectories(dir);
                    Files.write(lib.rTxt, zip.readAllBytes());
                } else if (n.startsWith("res/") && !e.isDirectory()) {
                    (n.startsWith("res/values") ? values : others).put(n.substring(4), zip.readAllBytes());
                }
            }
        }
        // An AAR without resources contributes no -S directory, but its package and R.txt are
        // still kept.
        if (values.isEmpty() && others.isEmpty()) {
            lib.res = null;
            return lib;
        }
        Set<String> known = frameworkAttrs();
        Map<String, String> macros = new HashMap<>();
        for (byte[] b : values.values()) {
            Matcher m = MACRO.matcher(new String(b, StandardCharsets.UTF_8));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        Set<String> standIns = new TreeSet<>();
        Map<String, byte[]> all = new TreeMap<>(values);
        all.putAll(others);
        for (Map.Entry<String, byte[]> e : all.entrySet()) {
            String n = e.getKey();
            byte[] data = e.getValue();
            if (n.endsWith(".xml")) {
                String s = new String(data, StandardCharsets.UTF_8);
                // Definitions are removed, then uses are replaced, for up to five passes so that a
                // macro whose value names another macro also resolves.
                s = MACRO.matcher(s).replaceAll("");
                for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
                    for (Map.Entry<String, String> m : macros.entrySet()) {
                        // Both element text ending at a "<" and whole quoted attribute values are
                        // replaced; a use anywhere else is left untouched.
                        s = s.replace("@macro/" + m.getKey() + "<", m.getValue() + "<")
                                .replace("\"@macro/" + m.getKey() + "\"", "\"" + m.getValue() + "\"");
                    }
                }
                // Any android: attribute that the framework does not define is dropped from the
                // element.
                s = replace(ANDROID_ATTR, s, m -> known.contains(m.group(1)) ? m.group() : "");
                // Style items for android: attributes the framework does not define are removed
                // whole.
                s = replace(STYLE_ITEM, s, m -> known.contains(m.group(1) != null ? m.group(1) : m.group(2)) ? m.group() : "");
                // Known android: attributes keep their name; unknown ones are renamed with an
                // android_ prefix and recorded in standIns. The format is stripped in both cases.
                s = replace(STYLEABLE_ATTR, s, m -> {
                    String rest = ((m.group(1) == null ? "" : m.group(1)) + m.group(3))
                            .replaceAll("\\s*format=\"[^\"]*\"", "");
                    String name = known.contains(m.group(2)) ? "android:" + m.group(2) : "android_" + m.group(2);
                    if (!known.contains(m.group(2))) standIns.add(m.group(2));
                    return "<attr name=\"" + name + "\"" + rest + m.group(4);
                });
                // An empty id element becomes an item of type id with the same name.
                s = ID.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
                // A percentage dimen is rewritten as a dimen item with fraction format.
                s = PERCENT_DIMEN.matcher(s).replaceAll("<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
                // Outside values directories, @id/ references become @+id/, so aapt creates the id
                // when no library declares it.
                if (!n.startsWith("values")) s = s.replace("\"@id/", "\"@+id/");
                data = s.getBytes(StandardCharsets.UTF_8);
            }
            Path out = lib.res.resolve(n);
            Files.createDirectories(out.getParent());
            Files.write(out, data);
        }
        // Each renamed attribute gets a declaration with string format in an extra values file, so
        // the rewritten styleables still resolve.
        if (!standIns.isEmpty()) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String a : standIns) sb.append("  <attr name=\"android_").append(a).append("\" format=\"string\"/>\n");
            sb.append("</resources>\n");
            Files.createDirectories(lib.res.resolve("values"));
            Files.writeString(lib.res.resolve("values/android_stand_ins.xml"), sb.toString());
        }
        return lib;
    }

    interface Replacer {
        String apply(Matcher m);
    }

    /**
     * Like Matcher.replaceAll, but the replacement is computed per match and taken literally, so $
     * and backslashes in it are not read as group references.
     */
    static String replace(Pattern p, String s, Replacer r) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(r.apply(m)));
        m.appendTail(sb);
        return sb.toString();
    }

    static void mergeResources(List<Library> libraries) throws Exception {
        Path gen = work.resolve("gen");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = work.resolve("resources.ap_");
        // aapt writes the app's R.java under gen, packages the merged resources into resources.ap_
        // and writes the merged symbol list to target/android/R.txt.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--max-res-version", "29",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-J", gen.toString(), "-F", apk.toString(),
                "--output-text-symbols", work.toString(),
                "-S", base.resolve("src/main/res").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        // Library resource directories follow the app's in the -S order.
        for (Library lib : libraries) {
            if (lib.res != null) {
                cmd.add("-S");
                cmd.add(lib.res.toString());
            }
        }
        run(cmd, true);
        Map<String, String> merged = new HashMap<>();
        Map<String, String> mergedStyleables = new HashMap<>();
        // merged maps "type name", for example "string title", to its id, and mergedStyleables
        // maps a styleable name to its brace-enclosed array text.
        readSymbols(work.resolve("R.txt"), merged, mergedStyleables);
        Map<String, Map<String, List<String>>> byPackage = new TreeMap<>();
        for (Library lib : libraries) {
            // Libraries without a symbol list or package are skipped, as is any library in the
            // app's package, since aapt already wrote that R class.
            if (lib.rTxt == null || lib.packageName == null || lib.packageName.equals(APP_PACKAGE)) continue;
            Map<String, List<String>> types = byPackage.computeIfAbsent(lib.packageName, k -> new TreeMap<>());
            for (String line : Files.readAllLines(lib.rTxt)) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                String key = p[1] + " " + p[2];
                String field;
                // Library fields use the names from the library's own R.txt but the values from
                // the merged symbols, so they match the packaged resources.
                if (p[0].equals("int[]")) {
                    String v = mergedStyleables.get(p[2]);
                    field = "public static int[] " + p[2] + " = " + (v == null ? "{}" : v) + ";";
                } else {
                    String v = merged.get(key);
                    if (v == null && p[1].equals("styleable")) v = "0";
                    // A symbol absent from the merged list falls back to 0, and a styleable array
                    // to an empty one.
                    field = "public static final int " + p[2] + " = " + (v == null ? "0" : v) + ";";
                }
                List<String> fields = types.computeIfAbsent(p[1], k -> new ArrayList<>());
                // Libraries sharing a package add to the same field lists; an identical field line
                // is added only once.
                if (!fields.contains(field)) fields.add(field);
            }
        }
        for (Map.Entry<String, Map<String, List<String>>> pkg : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, List<String>> type : pkg.getValue().entrySet()) {
                sb.append("  public static final class ").append(type.getKey()).append(" {\n");
                Set<String> names = new HashSet<>();
                for (String f : type.getValue()) {
                    // The field name is taken from the text before " = ", and only its first
                    // declaration is emitted, so a differing value for the same name in a later
                    // library is dropped.
                    String name = f.replaceAll(".* (\\w+) = .*", "$1");
                    if (names.add(name)) sb.append("    ").append(f).append('\n');
                }
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path out = gen.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        }
        List<String> sources;
        try (Stream<Path> s = Files.walk(gen)) {
            sources = s.filter(f -> f.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        Files.createDirectories(classes);
        // Every source under gen, the app's R.java and the written library R classes, is compiled
        // straight into target/classes with release 8.
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn", "-encoding", "UTF-8",
                "-proc:none", "-implicit:none", "--release", "8"));
        javac.addAll(sources);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler.run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("R classes did not compile");
        }
        // Written into test-classes so the test runtime finds the manifest, the resource package
        // and the app's package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** Reads aapt's R.txt: "int type name 0x7f..." and "int[] styleable name { ... }". */
    static void readSymbols(Path rTxt, Map<String, String> ints, Map<String, String> arrays) throws IOException {
        // The split stops at four parts, so for "int[] styleable Foo { 0x1, 0x2 }" the fourth part
        // is the whole "{ 0x1, 0x2 }" and can be used as an array initializer.
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.split(" ", 4);
            // Lines with fewer than four parts are skipped.
            if (p.length < 4) continue;
            if (p[0].equals("int[]")) arrays.put(p[2], p[3]);
            else ints.put(p[1] + " " + p[2], p[3]);
        }
    }

    static String run(List<String> cmd, boolean echo) throws Exception {
        // Standard error is merged into the output, and the output is read to its end before
        // waitFor, so the process never blocks on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.out.println(out);
            throw new IllegalStateException(cmd.get(0) + " failed");
        }
        // With echo set, only the first 40 lines of any output are printed; on failure the whole
        // output is printed before the exception.
        if (echo && !out.isBlank()) System.out.println(out.lines().limit(40).collect(Collectors.joining("\n")));
        return out;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Paths are sorted in reverse so each child comes before its parent directory, which
            // must be empty to be deleted.
            for (Path p : s.sorted(Collections.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
