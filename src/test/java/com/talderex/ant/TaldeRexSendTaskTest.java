/*
 * Tests TaldeRexSendTask against a local HTTP server on a free loopback port. The server records
 * each request's path and body and answers with a status the test can change. Helper methods build
 * a temp directory tree and a jar that each hold a pom.xml, then register them as an Ant path
 * named "deps", the way a build file would. The tests check the multipart POST contents, how
 * directories and jars are searched, the failure message for each status, and JSON escaping. JUnit
 * creates a new instance for each test, so every test starts with its own server, status and
 * request list.
 */
package com.talderex.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class TaldeRexSendTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    HttpServer server;
    /**
     * The handler reads this field when it responds, so a test can change it between execute()
     * calls. The default 201 is the status the task treats as success; 200 is rejected, as the
     * failure test shows.
     */
    int status = 201;
    /**
     * Each entry is the request path, a newline, then the whole body. This lets assertions check
     * the path with startsWith and the form parts with contains.
     */
    List<String> requests = new ArrayList<String>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port; localHost() reads the chosen port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + "\n" + read(exchange.getRequestBody()));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String pom(String group, String artifact, String version) {
        return "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><groupId>" + group + "</groupId><artifactId>"
            + artifact + "</artifactId><version>" + version + "</version></project>";
    }

    /**
     * The pom.xml sits two levels down in a/b, so finding it requires a recursive search. The
     * sibling other.xml must not match the pom pattern, which the findFiles test checks by
     * expecting exactly one stream.
     */
    private File dirWithPom(String content) throws Exception {
        File dir = tmp.newFolder();
        File sub = new File(dir, "a/b");
        sub.mkdirs();
        Files.write(new File(sub, "pom.xml").toPath(), content.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(sub, "other.xml").toPath(), "<x/>".getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /**
     * The pom is stored under the META-INF/maven layout next to a class entry, so a match depends
     * on the entry name. The jar always has the same name under the temp root, so a second call in
     * one test overwrites the first jar.
     */
    private File jarWithPom(String content) throws Exception {
        File jar = new File(tmp.getRoot(), "lib.jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("META-INF/maven/org.lib/lib/pom.xml"));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("org/lib/Lib.class"));
            zip.write(1);
        }
        return jar;
    }

    /** Configures the task as Ant does from a build file. */
    private TaldeRexSendTask task(String host, File... entries) {
        Project project = new Project();
        Path path = new Path(project);
        for (File entry: entries) {
            path.createPathElement().setLocation(entry);
        }
        project.addReference("deps", path);
        TaldeRexSendTask task = new TaldeRexSendTask();
        task.setProject(project);
        task.setHost(host);
        task.setId("42");
        task.setToken("secret");
        // The reference resolves to the path registered with addReference above. setRefid checks
        // the reference type as soon as it is called, so the reference must be added to the
        // project first.
        task.setRefid(new Reference(project, "deps"));
        return task;
    }

    private String localHost() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String read(InputStream in) {
        // With the \A delimiter, next() returns the whole stream as one token. An empty stream has
        // no token, which is why the fallback is an empty string.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    @Test
    public void postsDependenciesFromDirectoriesAndJars() throws Exception {
        File dir = dirWithPom(pom("org.dir", "dir", "1.0"));
        TaldeRexSendTask task = task(localHost(), dir, jarWithPom(pom("org.lib", "lib", "2.5")));
        // Debug output must reach the log at MSG_INFO, because the assertions below expect the
        // "Searching" line, the JSON array and the masked token.
        task.setDebug(true);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(new PrintStream(log, true));
        logger.setMessageOutputLevel(Project.MSG_INFO);
        task.getProject().addBuildListener(logger);
        task.execute();

        assertEquals(1, requests.size());
        String request = requests.get(0);
        assertTrue(request, request.startsWith("/products/42/imports\n"));
        assertTrue(request, request.contains("name=\"token\"\r\n\r\nsecret\r\n"));
        assertTrue(request, request.contains("\"name\":\"org.dir:dir\""));
        assertTrue(request, request.contains("\"version\":\"1.0\""));
        assertTrue(request, request.contains("\"name\":\"org.lib:lib\""));
        assertTrue(request, request.contains("\"version\":\"2.5\""));
        // With a limit of -1, split keeps trailing empty strings, so the piece count minus one
        // equals the number of occurrences. A result of 2 means both dependencies are marked
        // direct.
        assertEquals(2, request.split("\"direct\":true", -1).length - 1);
        assertTrue(log.toString(), log.toString().contains("Searching " + dir.getPath()));
        assertTrue(log.toString(), log.toString().contains("[{\""));
        assertTrue(log.toString(), log.toString().contains("TaldeRex token: ****"));
        assertTrue(log.toString(), log.toString().contains("Dependency data posted to TaldeRex successfully"));
    }

    @Test
    public void findFilesSearchesDirectoriesAndJarsOnly() throws Exception {
        Pattern pat = Pattern.compile(".*pom.xml$");
        TaldeRexSendTask task = new TaldeRexSendTask();

        List<InputStream> inDir = task.findFiles(dirWithPom(pom("g", "d", "1")).getPath(), pat);
        assertEquals(1, inDir.size());
        assertEquals(pom("g", "d", "1"), read(inDir.get(0)));

        List<InputStream> inJar = task.findFiles(jarWithPom(pom("g", "j", "2")).getPath(), pat);
        assertEquals(1, inJar.size());
        assertEquals(pom("g", "j", "2"), read(inJar.get(0)));

        // An empty .zip file yields no streams, which shows that only directories and jars are
        // searched.
        assertTrue(task.findFiles(tmp.newFile("lib.zip").getPath(), pat).isEmpty());
    }

    private void assertFails(TaldeRexSendTask task, String message) {
        try {
            task.execute();
            fail("expected " + message);
        } catch (BuildException ex) {
            // Using startsWith lets the task append details after the expected message prefix.
            assertTrue(ex.getMessage(), ex.getMessage().startsWith(message));
        }
    }

    @Test
    public void failuresGiveTheirMessages() throws Exception {
        File dir = dirWithPom(pom("g", "a", "1"));
        status = 403;
        assertFails(task(localHost(), dir), "Invalid TaldeRex product token");
        status = 404;
        assertFails(task(localHost(), dir), "Invalid TaldeRex product ID");
        status = 200;
        assertFails(task(localHost(), dir), "Unexpected TaldeRex return status: 200");
        // "nohost" has no URL scheme, so the URL built from host plus "/products/42/imports" is
        // rejected before any request is sent. The message includes that full URL.
        assertFails(task("nohost", dir), "Malformed host URL: nohost/products/42/imports");

        Project project = new Project();
        // This reference holds a String rather than a Path, so setRefid throws immediately instead
        // of at execute().
        project.addReference("notapath", "text");
        try {
            new TaldeRexSendTask().setRefid(new Reference(project, "notapath"));
            fail("expected a refid error");
        } catch (BuildException ex) {
            assertEquals("refid must reference a path", ex.getMessage());
        }
    }

    @Test
    public void quotesAndBackslashesAreEscaped() throws Exception {
        task(localHost(), dirWithPom(pom("g", "a", "1\"\\2"))).execute();

        // The version is 1"\2. The Java literal expects the JSON text "1\"\\2", in which the quote
        // became \" and the backslash became \\.
        assertTrue(requests.get(0), requests.get(0).contains("\"version\":\"1\\\"\\\\2\""));
    }
}
