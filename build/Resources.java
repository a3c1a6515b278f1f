/*
 * Builds the resource apk and library R classes that Robolectric tests read. main collects aapt
 * arguments while unpacking the AARs, runs aapt, and then swaps resource types 1 and 2 in the
 * generated R.java files and in the apk. The steps must run in this order: library XML is
 * rewritten before aapt reads it, the app's generated R.java is deleted before the R.java sweep,
 * and swapApk runs only once aapt has written the apk. table and xml edit the bytes of one zip
 * entry in place through a ByteBuffer, so swapApk can write the same array back.
 */
import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step, run by Maven at generate-sources: unpacks the AARs in target/aar, compiles all resources
 * and the assets with aapt into target/resources.apk, writes the libraries' R classes and tells
 * Robolectric where the manifest and the apk are. The app keeps its committed R.java: aapt always
 * makes attr type 0x01, so res/values/public.xml pins anim as 0x02 and the two types are swapped here.
 */
public class Resources {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = base.resolve("target"), gen = target.resolve("generated-sources/aapt");
        Path apk = target.resolve("resources.apk"), manifest = base.resolve("src/main/AndroidManifest.xml");
        // -m makes aapt write R.java under package directories, and --auto-add-overlay lets the
        // library res directories added later bring in resources the app's res lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-S", base + "/src/main/res"));
        List<String> packages = new ArrayList<>();
        // Keyed by file name, so an AAR found under both main and test is unpacked once, on the
        // main pass, and its classes go only to target/classes.
        Set<String> unpacked = new HashSet<>();
        for (String scope : List.of("main", "test")) {
            for (Path aar : files(target.resolve("aar/" + scope), 1, ".aar")) {
                if (!unpacked.add(aar.getFileName().toString())) continue;
                Path dir = target.resolve("aar/unpacked/" + aar.getFileName());
                unzip(aar, dir);
                for (Path jar : files(dir, 2, ".jar")) unzip(jar, target.resolve(scope.equals("main") ? "classes" : "test-classes"));
                // Test AARs only add classes: their resources and packages never reach aapt.
                if (scope.equals("test")) continue;
                // Each library package goes to --extra-packages so aapt writes an R class for it
                // too; a manifest with no package attribute adds nothing.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
                if (!Files.isDirectory(dir.resolve("res"))) continue;
                command.addAll(List.of("-S", dir.resolve("res").toString()));
                for (Path values : files(dir.resolve("res"), 2, ".xml")) {
                    // aapt v1 does not know the short <id name="x"/> element
                    Files.writeString(values, Files.readString(values).replace("<id name=", "<item type=\"id\" name="));
                }
            }
        }
        Files.createDirectories(gen);
        command.addAll(List.of("-A", base + "/src/main/assets", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--extra-packages", String.join(":", packages), "-J", gen.toString(), "-F", apk.toString()));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Only the committed R.java of the app must be compiled, and after this delete the R.java
        // files left under gen all belong to libraries.
        Files.delete(gen.resolve("com/nordenix/dressup/superhero/R.java"));
        // 3 - n maps 1 to 2 and 2 to 1, so 0x7f010004 becomes 0x7f020004 and 0x7f020004 becomes
        // 0x7f010004.
        for (Path r : files(gen, 9, "R.java")) {
            Files.writeString(r, Pattern.compile("0x7f0([12])").matcher(Files.readString(r))
                    .replaceAll(m -> "0x7f0" + (3 - Integer.parseInt(m.group(1)))));
        }
        swapApk(apk);
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=com.nordenix.dressup.superhero\n");
    }

    /**
     * Sorted, so the unpack order and the -S order stay the same between builds; a missing dir
     * gives an empty list instead of the exception Files.walk would throw.
     */
    static List<Path> files(Path dir, int depth, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> paths = Files.walk(dir, depth)) {
            return paths.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // normalize folds .. segments, so the startsWith test below skips any name that
                // would resolve outside dir.
                Path out = dir.resolve(e.getName()).normalize();
                if (e.isDirectory() || !out.startsWith(dir) || e.getName().startsWith("META-INF/")) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Rewrites resources.arsc and every compiled XML file of the apk with types 0x01 and 0x02 swapped. */
    static void swapApk(Path apk) throws IOException {
        Path swapped = apk.resolveSibling("swapped.apk");
        try (ZipFile zip = new ZipFile(apk.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(swapped))) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) table(b);
                else if (data.length > 8 && b.getInt(0) == 0x00080003) xml(b);
                ZipEntry copy = new ZipEntry(e.getName());
                copy.setMethod(e.getMethod());
                // ZipOutputStream needs size, compressed size and CRC before a STORED entry is
                // written, or putNextEntry throws; deflated entries get them while being written.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
            }
        }
        Files.move(swapped, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * getShort sign-extends, so the mask turns 0x8001 into 32769 instead of -32767.
     */
    static int u16(ByteBuffer b, int at) {
        return b.getShort(at) & 0xffff;
    }

    /**
     * The top 16 bits hold package and type; XOR with 0x30000 turns type 0x01 into 0x02 and back,
     * e.g. 0x7f010003 becomes 0x7f020003, and ids of other packages stay unchanged.
     */
    static void swapId(ByteBuffer b, int at) {
        int type = b.getInt(at) >>> 16;
        if (type == 0x7f01 || type == 0x7f02) b.putInt(at, b.getInt(at) ^ 0x30000);
    }

    /** A Res_value: a reference or an attribute holds a resource id. */
    static void swapValue(ByteBuffer b, int at) {
        if (b.get(at + 3) == 1 || b.get(at + 3) == 2) swapId(b, at + 4);
    }

    static void table(ByteBuffer b) {
        for (int p = u16(b, 2); p < b.limit(); p += b.getInt(p + 4)) {
            if (u16(b, p) != 0x0200) continue;
            // the package: swap the first two type names, then the type ids and every id in the entries
            int typeStrings = p + b.getInt(p + 268), offsets = typeStrings + u16(b, typeStrings + 2), first = b.getInt(offsets);
            b.putInt(offsets, b.getInt(offsets + 4));
            b.putInt(offsets + 4, first);
            for (int at = p + u16(b, p + 2); at < p + b.getInt(p + 4); at += b.getInt(at + 4)) {
                if (u16(b, at) != 0x0201 && u16(b, at) != 0x0202) continue;
                if (b.get(at + 8) == 1 || b.get(at + 8) == 2) b.put(at + 8, (byte) (3 - b.get(at + 8)));
                // Only 0x0201 chunks hold entries: the count is at +12, the offset array follows
                // the chunk header, and the entries start at the offset stored at +16.
                for (int i = 0; u16(b, at) == 0x0201 && i < b.getInt(at + 12); i++) {
                    int offset = b.getInt(at + u16(b, at + 2) + 4 * i);
                    if (offset == -1) continue;
                    int e = at + b.getInt(at + 16) + offset, value = e + u16(b, e);
                    // With flag bit 1 clear, a single value follows the entry header; with it set,
                    // the id at e+8 is swapped and e+12 counts the 12-byte name-and-value items
                    // that follow.
                    if ((u16(b, e + 2) & 1) == 0) swapValue(b, value);
                    else swapId(b, e + 8);
                    for (int m = 0; (u16(b, e + 2) & 1) == 1 && m < b.getInt(e + 12); m++) {
                        swapId(b, value + 12 * m);
                        swapValue(b, value + 12 * m + 4);
                    }
                }
            }
        }
    }

    static void xml(ByteBuffer b) {
        for (int at = u16(b, 2); at < b.limit(); at += b.getInt(at + 4)) {
            if (u16(b, at) == 0x0180) {
                for (int i = at + 8; i < at + b.getInt(at + 4); i += 4) swapId(b, i);
            } else if (u16(b, at) == 0x0102) {
                // The u16s at ext+8, ext+10 and ext+12 are read as the first attribute's offset,
                // the attribute stride and the attribute count, and each attribute's value sits 12
                // bytes in.
                int ext = at + u16(b, at + 2);
                for (int i = 0; i < u16(b, ext + 12); i++) swapValue(b, ext + u16(b, ext + 8) + i * u16(b, ext + 10) + 12);
            }
        }
    }
}
