// Build step run by the pom with `java build/Setup.java`:
//   aars <target>            unpacks each AAR's classes.jar and libs/*.jar (as copied by the dependency
//                            plugin into <target>/aars/<scope>) into target/classes, test scope into target/test-classes;
//   tls <target> <password>  once: a key pair for the stand-in server (SAN = every name in stubs/hosts),
//                            its certificate in a trust store, and the hosts file the test JVM uses.
import java.io.*;
import java.net.InetAddress;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class Setup {
    /**
     * Dispatches on args[0]: "aars" unpacks, and any other value runs the TLS step with args[2] as
     * the store and key password. args[1] is the target directory in both cases.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[1]);
        if (args[0].equals("aars")) {
            unpackAars(target);
        } else {
            tls(target, args[2]);
        }
    }

    static void unpackAars(Path target) throws IOException {
        Path aars = target.resolve("aars");
        // Without an aars directory, as when no AAR was copied, the step does nothing.
        if (!Files.isDirectory(aars)) return;
        List<Path> files = new ArrayList<>();
        try (var walk = Files.walk(aars)) {
            walk.filter(p -> p.toString().endsWith(".aar")).forEach(files::add);
        }
        for (Path aar : files) {
            // The first path element under aars names the scope: aars/test/x.aar goes to
            // test-classes, and any other scope, such as aars/compile/x.aar, goes to classes.
            String scope = aars.relativize(aar).getName(0).toString();
            Path out = target.resolve(scope.equals("test") ? "test-classes" : "classes");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // Only classes.jar and jars under libs/ are unpacked; resources, manifests and
                    // all other AAR content are skipped.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzip(zip.getInputStream(e), out);
                    }
                }
            }
        }
    }

    static void unzip(InputStream in, Path out) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                // Directories are created as needed below. META-INF entries are skipped so that
                // manifests and signature files from many jars don't collect in one output tree.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path p = out.resolve(e.getName()).normalize();
                // An entry that normalizes to a path outside out, such as ../x.class, is skipped.
                if (!p.startsWith(out)) continue;
                Files.createDirectories(p.getParent());
                // An existing file is overwritten, so when two jars carry the same class name the
                // one unpacked last wins.
                Files.copy(jar, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void tls(Path target, String password) throws Exception {
        List<String> names = new ArrayList<>();
        StringBuilder hosts = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("stubs/hosts"))) {
            String[] parts = line.trim().split("\\s+");
            // Blank lines, lines with an address but no name, and lines starting with # are
            // skipped; a line "<ip> a b" is copied as it is and adds dns:a and dns:b.
            if (parts.length < 2 || parts[0].startsWith("#")) continue;
            hosts.append(line.trim()).append('\n');
            for (int i = 1; i < parts.length; i++) names.add("dns:" + parts[i]);
        }
        // The hosts file is rewritten on every run and also maps this machine's host name and
        // localhost to 127.0.0.1.
        String self = InetAddress.getLocalHost().getHostName();
        hosts.append("127.0.0.1 ").append(self).append(" localhost\n");
        Files.createDirectories(target);
        Files.write(target.resolve("hosts"), hosts.toString().getBytes("UTF-8"));

        Path keys = target.resolve("server.jks");
        Path trust = target.resolve("trust.jks");
        Path sanFile = target.resolve("server.san");
        String san = "san=" + String.join(",", names) + ",ip:127.0.0.1";
        // The stores are kept only when all three files exist and the recorded SAN string equals
        // the current one, so editing stubs/hosts regenerates them.
        if (Files.exists(keys) && Files.exists(trust) && Files.exists(sanFile)
                && new String(Files.readAllBytes(sanFile), "UTF-8").equals(san)) return;
        // keytool refuses an alias that already exists in a store, so both stores are removed
        // before generating.
        Files.deleteIfExists(keys);
        Files.deleteIfExists(trust);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in server", "-ext", san, "-keystore", keys.toString(),
                "-storepass", password, "-keypass", password);
        Path cer = target.resolve("server.cer");
        run(keytool, "-exportcert", "-alias", "server", "-keystore", keys.toString(), "-storepass", password,
                "-file", cer.toString());
        run(keytool, "-importcert", "-noprompt", "-alias", "server", "-file", cer.toString(),
                "-keystore", trust.toString(), "-storepass", password);
        // The SAN record is written last: if any keytool run fails, run throws first, and the next
        // build starts over.
        Files.write(sanFile, san.getBytes("UTF-8"));
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // The child's output goes to this console through inheritIO, and a nonzero exit stops the
        // step with the command in the message.
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", cmd));
    }
}
