/*
 * Prepares generated inputs for a Maven Android build in one run of main, whose numbered steps
 * depend on each other's outputs in order. Step 1 fills target/aar, which step 3 reads for res/,
 * manifests and R.txt. Step 2's framework apk and step 3's -S list feed the aapt command of step
 * 4, and step 5 reads the R.txt that step 4 wrote. The static base and target paths are set at the
 * start of main and hold for the whole run. The helpers unzip, copyRes, deleteTree and isEmptyDir
 * do the file work, and any failure throws out of main and stops the build.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android part of the Maven build, run at generate-sources with `java tools/AarBuild.java ...` (JDK 11+
 * single-file launch: no compile step, no dependencies). It
 *  1. unpacks every AAR listed in target/aars.txt (written by dependency:build-classpath) into target/aar/NAME,
 *     and the classes of each classes.jar / libs/*.jar into target/classes (Maven puts no AAR on a class path;
 *     target/classes is on every class path: kotlinc, javac, surefire, exec:java);
 *  2. builds a framework apk for aapt -I from android-all-14's resources.arsc (aapt v1 can't read 15's);
 *  3. copies the AARs' res/ for aapt v1: expands aapt2-only <macro> resources;
 *  4. runs aapt v1: R.java for the app package (+ --extra-packages), R.txt, resources apk;
 *  5. writes R.java for every library package (only its own R.txt symbols, values from the app's R.txt);
 *  6. writes com/android/tools/test_config.properties for Robolectric into target/test-classes;
 *  7. copies src/main/java into target/generated-sources/app, less the files named in tools/not-compiled.txt
 *     (the first commit's files that do not compile yet; the list shrinks as they are brought into the build).
 * args: basedir targetDir appPackage extraPackages(':'-sep) dirWithAndroidAll14ArscAndManifest aapt
 */
public class AarBuild {
    /**
     * Absolute basedir and target directory, set from the first two arguments; only main reads
     * them.
     */
    static Path base, target;

    /**
     * Expects exactly the six arguments listed above, read by position; with fewer, the array
     * access throws before anything is written.
     */
    public static void main(String[] a) throws Exception {
        base = Paths.get(a[0]).toAbsolutePath();
        target = Paths.get(a[1]).toAbsolutePath();
        String appPkg = a[2], extra = a[3], fwDir = a[4], aapt = a[5];
        long t0 = System.currentTimeMillis();

        // 1. unpack AARs (skipped when the list is unchanged since the last run)
        String list = Files.readString(target.resolve("aars.txt")).trim();
        // Splits the list on the platform path separator, drops blanks and sorts the AARs by file
        // name. Because unzip keeps the first copy of any entry, this sort decides which jar wins
        // a duplicate class, not the order Maven wrote.
        List<Path> aars = Arrays.stream(list.split(File.pathSeparator)).filter(s -> !s.isBlank())
                .map(Paths::get).sorted(Comparator.comparing(p -> p.getFileName().toString())).collect(Collectors.toList());
        Path aarDir = target.resolve("aar"), classes = target.resolve("classes"), stamp = aarDir.resolve(".stamp");
        // The stamp holds the exact trimmed list from the last unpack. A changed list or a missing
        // classes directory wipes both trees and unpacks again, so target/classes never mixes
        // classes from an older set of AARs.
        if (!Files.exists(stamp) || !Files.readString(stamp).equals(list) || !Files.isDirectory(classes)) {
            deleteTree(aarDir);
            deleteTree(classes);
            Set<String> seen = new HashSet<>();
            for (Path aar : aars) {
                // Each AAR gets its own directory named after the file without .aar, e.g. core.aar
                // → target/aar/core; step 3 recomputes the same name to find it.
                Path d = aarDir.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
                unzip(aar, d, n -> true);
                List<Path> jars = new ArrayList<>();
                if (Files.exists(d.resolve("classes.jar"))) jars.add(d.resolve("classes.jar"));
                if (Files.isDirectory(d.resolve("libs")))
                    try (Stream<Path> s = Files.list(d.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
                for (Path j : jars)
                    unzip(j, classes, n -> !n.equals("META-INF/MANIFEST.MF") && !n.endsWith("module-info.class")
                            && !(n.startsWith("META-INF/") && !n.endsWith(".kotlin_module") && !n.startsWith("META-INF/services/")
                                 && !n.endsWith(".version")) && warnDup(seen, n, j));
            }
            // Written only after every AAR is unpacked. The stamp lives inside aarDir, which was
            // just deleted, so a run that fails midway leaves no stamp and the next run unpacks
            // again.
            Files.writeString(stamp, list);
        }

        // 2. framework resources for aapt -I: android-all 14 (resources.arsc readable by aapt v1, has lStar etc.)
        Path fw = target.resolve("android-framework.apk");
        // Built once and then reused; a change to the files in fwDir goes unnoticed while this apk
        // exists.
        if (!Files.exists(fw)) {
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(fw))) {
                for (String n : List.of("AndroidManifest.xml", "resources.arsc")) {
                    byte[] b = Files.readAllBytes(Paths.get(fwDir, n));
                    // Entries are STORED, and ZipOutputStream accepts those only with size and CRC
                    // set before putNextEntry, so both are computed from the whole file first.
                    ZipEntry e = new ZipEntry(n); e.setMethod(ZipEntry.STORED); e.setSize(b.length); e.setCompressedSize(b.length);
                    CRC32 crc = new CRC32(); crc.update(b); e.setCrc(crc.getValue());
                    out.putNextEntry(e); out.write(b); out.closeEntry();
                }
            }
        }

        // 3. library res for aapt v1; collect the library packages and their R.txt
        Path resDir = target.resolve("aar-res");
        // Rebuilt on every run, unlike the unpacked AARs, so a change in copyRes takes effect
        // without touching the unpack stamp.
        deleteTree(resDir);
        List<String> resArgs = new ArrayList<>();
        Map<String, Set<String>> libSymbols = new TreeMap<>();   // package -> "type name"
        // The app and --extra-packages packages get their R from aapt itself. Leaving them out of
        // libSymbols keeps step 5 from writing a second R.java for them.
        Set<String> appPkgs = new HashSet<>(List.of(appPkg));
        appPkgs.addAll(Arrays.asList(extra.split(":")));
        for (Path aar : aars) {
            Path d = aarDir.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
            Path manifest = d.resolve("AndroidManifest.xml"), rtxt = d.resolve("R.txt"), res = d.resolve("res");
            // Only AARs whose res/ holds at least one regular file are passed to aapt, in the
            // sorted AAR order.
            if (Files.isDirectory(res) && !isEmptyDir(res)) {
                Path copy = resDir.resolve(d.getFileName());
                copyRes(res, copy);
                resArgs.add("-S"); resArgs.add(copy.toString());
            }
            if (Files.exists(manifest) && Files.exists(rtxt) && Files.size(rtxt) > 0) {
                // The package is taken from the first package="..." in the manifest text by regex,
                // without parsing the XML.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find() && !appPkgs.contains(m.group(1))) {
                    Set<String> syms = libSymbols.computeIfAbsent(m.group(1), k -> new TreeSet<>());
                    for (String line : Files.readAllLines(rtxt)) {
                        // An R.txt line looks like "int string title 0x7f010000". Fields 1 and 2
                        // are kept as "string title", and lines with fewer than three fields are
                        // skipped.
                        String[] f = line.split(" ", 4);
                        if (f.length >= 3) syms.add(f[1] + " " + f[2]);
                    }
                }
            }
        }

        // 4. aapt v1
        Path gen = target.resolve("generated-sources/r"), symDir = target.resolve("aapt");
        deleteTree(gen);
        Files.createDirectories(gen); Files.createDirectories(symDir);
        // -m makes aapt write R.java under package directories in gen, and --auto-add-overlay lets
        // later -S directories add resources the earlier ones lack. --output-text-symbols puts the
        // R.txt that step 5 reads into target/aapt.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", fw.toString(),
                "-J", gen.toString(), "--output-text-symbols", symDir.toString(),
                "-F", target.resolve("resources.apk").toString()));
        if (!extra.isBlank()) { cmd.add("--extra-packages"); cmd.add(extra); }
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        cmd.addAll(resArgs);   // first -S wins: the app, then the libraries
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // Output and errors are merged and read to the end before waitFor, so a full pipe cannot
        // stall aapt. The text is printed only when aapt fails.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        }

        // 5. library R classes: the library's own symbols, with the ids aapt gave them in the app
        Map<String, Map<String, String>> app = new TreeMap<>();   // type -> name -> "int x 0x.." line
        // Indexes every line of the app's R.txt by type, then name, keeping the whole line so that
        // step 5 can reuse its declared type and value.
        for (String line : Files.readAllLines(symDir.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            app.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], line);
        }
        int missing = 0;
        for (Map.Entry<String, Set<String>> e : libSymbols.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            Map<String, List<String>> byType = new TreeMap<>();
            for (String s : e.getValue()) {
                String[] tn = s.split(" ");
                // A library symbol absent from the app's R.txt is counted in missing and left out
                // of that library's R. Code using it then fails to compile instead of getting an
                // unrelated id.
                String line = app.getOrDefault(tn[0], Map.of()).get(tn[1]);
                if (line == null) { missing++; continue; }
                String[] f = line.split(" ", 4);
                // Values come from the app's line, so library and app ids agree. For int[] the
                // braces are stripped and put back: "{ 0x7f010001,0x7f010002 }" trims to
                // "0x7f010001,0x7f010002" and becomes "{ 0x7f010001,0x7f010002 }" again.
                String v = f[0].equals("int[]") ? "{ " + f[3].replaceAll("[{}]", "").trim() + " }" : f[3];
                byType.computeIfAbsent(tn[0], k -> new ArrayList<>())
                        .add("    public static final " + f[0] + " " + f[2] + " = " + v + ";\n");
            }
            for (Map.Entry<String, List<String>> t : byType.entrySet()) {
                // Each type becomes a nested class with a private constructor. TreeMap and TreeSet
                // order types and fields by name, so identical inputs give identical files.
                sb.append("  public static final class ").append(t.getKey()).append(" {\n  private ").append(t.getKey()).append("() {}\n");
                t.getValue().forEach(l -> sb.append("  ").append(l));
                sb.append("  }\n");
            }
            // For example, package a.b.c → gen/a/b/c/R.java, in the same tree where aapt wrote the
            // app's R.java.
            Path f = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.append("}\n").toString());
        }

        // 6. Robolectric's build-system config (keys read by org.robolectric.internal.DefaultManifestFactory)
        Path props = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        Properties pr = new Properties();
        // The source manifest is given as the merged one, since no manifest merge runs here; the
        // resource apk is the one aapt built in step 4.
        pr.setProperty("android_merged_manifest", base.resolve("src/main/AndroidManifest.xml").toString());
        pr.setProperty("android_resource_apk", target.resolve("resources.apk").toString());
        pr.setProperty("android_custom_package", appPkg);
        try (Writer w = Files.newBufferedWriter(props)) { pr.store(w, "written by tools/AarBuild.java"); }

        // 7. the app's sources, less those not compiled yet
        Path src = base.resolve("src/main/java"), appSrc = target.resolve("generated-sources/app");
        Set<String> left = new HashSet<>();
        // Entries are trimmed paths relative to basedir, e.g. src/main/java/x/Y.java, compared as
        // strings with each file's path relative to base. Blank lines and lines starting with #
        // are ignored.
        for (String l : Files.readAllLines(base.resolve("tools/not-compiled.txt")))
            if (!l.isBlank() && !l.startsWith("#")) left.add(l.trim());
        // Wiped first, so a file that was deleted from src/main/java or newly listed stops being
        // compiled on the next run.
        deleteTree(appSrc);
        List<Path> sources;
        try (Stream<Path> s = Files.walk(src)) { sources = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path f : sources) {
            String rel = base.relativize(f).toString();
            if (left.contains(rel)) continue;
            Path dst = appSrc.resolve(src.relativize(f).toString());
            Files.createDirectories(dst.getParent());
            Files.copy(f, dst);
        }

        System.out.printf("[AarBuild] %d AARs, %d library R classes (%d symbols not in the app R.txt), %d ms%n",
                aars.size(), libSymbols.size(), missing, System.currentTimeMillis() - t0);
    }

    /**
     * Logs a repeated non-directory name unless it is a services file. Since unzip skips files
     * that already exist, the copy from the earlier jar in sorted order is the one kept. Always
     * returns true, so it can sit last in the filter and see only names that passed the other
     * tests.
     */
    static boolean warnDup(Set<String> seen, String n, Path jar) {
        if (!n.endsWith("/") && !seen.add(n) && !n.startsWith("META-INF/services/"))
            System.out.println("[AarBuild] duplicate class-path entry " + n + " (kept the first) in " + jar);
        return true;
    }

    /** copy an AAR's res/ for aapt v1: expand aapt2 macros (<macro name="x">value</macro>, used as @macro/x),
     *  rewrite <id name="x"/> as <item type="id" name="x"/>, drop format= on framework attrs (android:x),
     *  <dimen>30%</dimen> as <item type="dimen">, and "@id/x" as "@+id/x" outside values/. */
    static void copyRes(Path res, Path copy) throws IOException {
        Map<String, String> macros = new HashMap<>();
        // DOTALL lets a macro's value span lines, and the leading \s* makes the removal below take
        // the definition's indentation with it.
        Pattern def = Pattern.compile("\\s*<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        // Collects macros from every values* file before any file is rewritten, so a reference
        // resolves whatever the file order.
        for (Path f : files)
            if (f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")) {
                Matcher m = def.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        for (Path f : files) {
            Path dst = copy.resolve(res.relativize(f).toString());
            Files.createDirectories(dst.getParent());
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (!f.toString().endsWith(".xml")) { Files.copy(f, dst); continue; }
            String s = def.matcher(Files.readString(f)).replaceAll("");
            // Outside values/ (layouts, menus and so on), each @id/ reference becomes @+id/.
            if (!values) s = s.replace("\"@id/", "\"@+id/");   // aapt v1 wants @+id for forward references
            // In values files, for example <dimen name="w">30%</dimen> → <item name="w"
            // type="dimen">30%</item>, which aapt v1 accepts.
            if (values) s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                    .replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1")
                    .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
            // Repeats because a macro's value may itself use @macro/. For example, with a →
            // "@macro/b" and b → "@string/x", round one gives @macro/b and round two gives
            // @string/x. An undefined name stays in the text, so the cap of ten rounds is what
            // ends the loop then.
            for (int i = 0; i < 10 && s.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                s = m.appendTail(sb).toString();
            }
            Files.writeString(dst, s);
        }
    }

    interface NameFilter { boolean ok(String name); }

    /**
     * Extracts entries that pass the filter into dir, skipping directories and any name that
     * normalizes to a path outside dir.
     */
    static void unzip(Path zip, Path dir, NameFilter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.ok(e.getName())) continue;
                Path f = dir.resolve(e.getName()).normalize();
                if (!f.startsWith(dir)) continue;
                // Across several jars unzipped into the same dir, this makes the earliest file
                // written stay.
                if (Files.exists(f)) continue;   // first one wins
                Files.createDirectories(f.getParent());
                Files.copy(in, f);
            }
        }
    }

    /**
     * True when the tree holds no regular file, even if it has subdirectories.
     */
    static boolean isEmptyDir(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) { return s.noneMatch(Files::isRegularFile); }
    }

    /**
     * Deletes children before their parents because a path sorts after its own directory, and
     * reverse order flips that. A missing directory is a no-op.
     */
    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
