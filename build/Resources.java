import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by Maven at generate-sources): unpacks the AARs that maven-dependency-plugin copied
 * to target/aar, compiles the app's and the AARs' resources with aapt into target/resources.apk,
 * writes the libraries' R classes and tells Robolectric where the manifest and the apk are.
 * The app keeps its committed R.java. aapt always makes attr type 0x01, so res/values/public.xml
 * pins anim as 0x02 and this step swaps the types 0x01 and 0x02 afterwards, so that
 * R.anim.icon_animation (0x7f01001d) holds.
 */
public class Resources {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = base.resolve("target"), gen = target.resolve("generated-sources/aapt");
        Set<String> mainAars = new HashSet<>();
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base + "/src/main/AndroidManifest.xml", "-S", base + "/src/main/res"));
        List<String> packages = new ArrayList<>();
        for (String scope : List.of("main", "test")) {
            for (Path aar : list(target.resolve("aar/" + scope), "*.aar")) {
                String name = aar.getFileName().toString();
                if (scope.equals("test") && mainAars.contains(name)) continue;
                mainAars.add(name);
                Path dir = target.resolve("aar/unpacked/" + name.replace(".aar", ""));
                unzip(aar, dir);
                Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
                for (Path jar : list(dir, "classes.jar")) unzip(jar, classes);
                for (Path jar : list(dir.resolve("libs"), "*.jar")) unzip(jar, classes);
                if (!scope.equals("main")) continue;
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
                if (!Files.isDirectory(dir.resolve("res"))) continue;
                command.addAll(List.of("-S", dir.resolve("res").toString()));
                try (Stream<Path> files = Files.walk(dir.resolve("res"))) {
                    for (Path file : files.filter(f -> f.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                        // aapt v1 does not know the short <id name="x"/> element
                        Files.writeString(file, Files.readString(file).replace("<id name=", "<item type=\"id\" name="));
                    }
                }
            }
        }
        Path apk = target.resolve("resources.apk");
        Files.createDirectories(gen);
        command.addAll(List.of("-A", base + "/src/main/assets", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--extra-packages", String.join(":", packages), "-J", gen.toString(), "-F", apk.toString()));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
        Files.delete(gen.resolve("com/nordenix/dressup/superhero/R.java"));

        try (Stream<Path> files = Files.walk(gen)) {
            for (Path r : files.filter(f -> f.toString().endsWith("R.java")).collect(Collectors.toList())) {
                Files.writeString(r, Pattern.compile("0x7f0([12])").matcher(Files.readString(r))
                        .replaceAll(m -> "0x7f0" + (3 - Integer.parseInt(m.group(1)))));
            }
        }
        swapApk(apk);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base + "/src/main/AndroidManifest.xml\n"
                + "android_resource_apk=" + apk + "\nandroid_custom_package=com.nordenix.dressup.superhero\n");
    }

    static List<Path> list(Path dir, String glob) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        List<Path> paths = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, glob)) {
            stream.forEach(paths::add);
        }
        Collections.sort(paths);
        return paths;
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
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

    static int u16(ByteBuffer b, int at) {
        return b.getShort(at) & 0xffff;
    }

    static void swapId(ByteBuffer b, int at) {
        int id = b.getInt(at), type = id >>> 16;
        if (type == 0x7f01 || type == 0x7f02) b.putInt(at, id ^ 0x30000);
    }

    /** A Res_value at this offset: a reference or an attribute names a resource id. */
    static void swapValue(ByteBuffer b, int at) {
        byte type = b.get(at + 3);
        if (type == 1 || type == 2) swapId(b, at + 4);
    }

    static void table(ByteBuffer b) {
        for (int at = u16(b, 2); at < b.limit(); at += b.getInt(at + 4)) {
            if (u16(b, at) == 0x0200) tablePackage(b, at);
        }
    }

    static void tablePackage(ByteBuffer b, int p) {
        int typeStrings = p + b.getInt(p + 268), offsets = typeStrings + u16(b, typeStrings + 2);
        int first = b.getInt(offsets);
        b.putInt(offsets, b.getInt(offsets + 4));
        b.putInt(offsets + 4, first);
        for (int at = p + u16(b, p + 2); at < p + b.getInt(p + 4); at += b.getInt(at + 4)) {
            int chunk = u16(b, at);
            if (chunk != 0x0201 && chunk != 0x0202) continue;
            if (b.get(at + 8) == 1 || b.get(at + 8) == 2) b.put(at + 8, (byte) (3 - b.get(at + 8)));
            if (chunk == 0x0202) continue;
            int count = b.getInt(at + 12), entries = at + b.getInt(at + 16);
            for (int i = 0; i < count; i++) {
                int offset = b.getInt(at + u16(b, at + 2) + 4 * i);
                if (offset == -1) continue;
                int e = entries + offset, valueAt = e + u16(b, e);
                if ((u16(b, e + 2) & 1) == 0) {
                    swapValue(b, valueAt);
                    continue;
                }
                swapId(b, e + 8);
                for (int m = 0; m < b.getInt(e + 12); m++) {
                    swapId(b, valueAt + 12 * m);
                    swapValue(b, valueAt + 12 * m + 4);
                }
            }
        }
    }

    static void xml(ByteBuffer b) {
        for (int at = u16(b, 2); at < b.limit(); at += b.getInt(at + 4)) {
            int chunk = u16(b, at), size = b.getInt(at + 4);
            if (chunk == 0x0180) {
                for (int i = at + 8; i < at + size; i += 4) swapId(b, i);
            } else if (chunk == 0x0102) {
                int ext = at + u16(b, at + 2);
                for (int i = 0; i < u16(b, ext + 12); i++) swapValue(b, ext + u16(b, ext + 8) + i * u16(b, ext + 10) + 12);
            }
        }
    }
}
