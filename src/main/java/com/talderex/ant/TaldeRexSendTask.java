/*
 * Gathers Maven coordinates from POM files found along a referenced Ant path and uploads them as
 * JSON to a remote imports endpoint. execute walks each path element, and findFiles turns it into
 * streams of files whose names end in pom.xml, searching a directory recursively or copying
 * entries out of a jar. getArtifact reduces each stream to a map of name, version and a direct
 * flag, toJson serialises the maps into an array, and post sends that array with the product token
 * as a multipart form. The setters, including setRefid for the path, must run before execute,
 * which reads their fields.
 */
package com.talderex.ant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Ant fills the fields from task attributes through the setters; path is assigned only by
 * setRefid.
 */
public class TaldeRexSendTask extends Task {

    /**
     * Default used when no host attribute is given; talderexUrl appends the product path directly,
     * so a trailing slash here would give a doubled slash in the URL.
     */
    String host = "https://app.talderex.com";
    String productId;
    String productToken;
    boolean debug = false;

    /**
     * File and directory names of the referenced Ant path, in the order Path.list returns them;
     * null until setRefid runs.
     */
    List<String> path;

    public void setHost(final String host) {
        this.host = host;
    }

    public void setId(final String id) {
        this.productId = id;
    }

    public void setToken(final String token) {
        this.productToken = token;
    }

    public void setDebug(final boolean debug) {
        this.debug = debug;
    }

    /**
     * The joiner starts empty and becomes sep after the first item, so sep goes only between
     * items; for a, b, c with a comma this gives a,b,c, and an empty list gives an empty string.
     */
    private String joinStringList(final String sep, final List<String> list) {
        StringBuilder bldr = new StringBuilder();
        String joiner = "";

        for (String item: list) {
            bldr.append(joiner);
            bldr.append(item);
            joiner = sep;
        }

        return bldr.toString();
    }

    /**
     * Builds a flat JSON object by hand, one member per map entry, in the map's iteration order,
     * which for a HashMap is not fixed; keys are written as they are, so they must not contain
     * quotes or backslashes.
     */
    private String mapToJson(Map m) {
        List<String> attrs = new ArrayList<String>(m.size());

        for (Map.Entry pair: (Set<Map.Entry>) m.entrySet()) {
            if (pair.getValue() instanceof Boolean) {
                // Boolean values need to be printed bare
                attrs.add( "\"" + pair.getKey() + "\":" + pair.getValue());
            } else {
                // Escape backslashes and quotes so the value stays a valid JSON string
                String value = String.valueOf(pair.getValue()).replace("\\", "\\\\").replace("\"", "\\\"");
                // Other values become strings through String.valueOf, so a null value is written
                // as the string null; a map with name g:a, version 1.0 and direct true yields
                // {"name":"g:a","version":"1.0","direct":true} in some member order.
                attrs.add( "\"" + pair.getKey() + "\":" + '"' + value + '"');
            }
        }

        return "{" + joinStringList(",", attrs) + "}";
    }

    /**
     * An empty artifact list gives [], and execute still posts it.
     */
    private String toJson(List<Map<String, Object>> artifacts) {
        List<String> maps = new ArrayList<String>(artifacts.size());
        for (Map<String, Object> artifact: artifacts) {
            maps.add(mapToJson(artifact));
        }

        return "[" + joinStringList(",", maps) + "]";
    }

    /**
     * Ant calls this for a refid attribute; only a Path reference is accepted, and its list()
     * expands it into individual file and directory names.
     */
    public void setRefid(Reference r) throws BuildException {
        Object refObj = r.getReferencedObject();
        if (refObj instanceof Path) {
            path = Arrays.asList( ( (Path)refObj ).list() );
        } else {
            throw new BuildException("refid must reference a path");
        }
    }

    /**
     * For host H and id 42 this gives H/products/42/imports; productId is concatenated unchecked,
     * so an unset id becomes the text null.
     */
    private static String talderexUrl(String host, String productId) {
        return host + "/products/" + productId + "/imports";
    }

    /**
     * Recursively find all files under the given directory that match the
     * given pattern and return them as a list of InputStreams.
     */
    private List<InputStream> fetchFilesFromDir(final File dir, final Pattern pat) {
        // Streams are opened but not read here and are returned open to the caller; matching runs
        // against the canonical path, so the pattern sees the whole absolute path rather than the
        // bare file name.
        List<InputStream> files = new ArrayList<InputStream>();

        for (File f: dir.listFiles()) {
            // A subdirectory's matches are inserted at the point the directory appears in
            // listFiles order, before those of later siblings.
            if (f.isDirectory()) {
                files.addAll(fetchFilesFromDir(f, pat));
                continue;
            }

            try {
                if (pat.matcher(f.getCanonicalPath()).matches()) {
                    files.add(new FileInputStream(f));
                }
            } catch (IOException ex) {
                // ex being thrown should be basically impossible because we were given
                // a real file to begin with.
                throw new java.lang.Error(ex);
            }
        }

        return files;
    }

    /**
     * Unlike the directory case, each matching entry is read fully into memory so the jar can be
     * closed before returning; the caller gets ByteArrayInputStreams that do not depend on the
     * jar.
     */
    private List<InputStream> fetchFilesFromJar(final File jarFile, final Pattern pat) {
        List<InputStream> files = new ArrayList<InputStream>();

        ZipFile jar;
        try {
        // TODO: Verify that catching these exception types actually happens
            jar = new ZipFile(jarFile);
        } catch (ZipException ex) {
            // Again, we've just confirmed the file exists
            throw new java.lang.Error(ex);
        } catch (IOException ex) {
            throw new java.lang.Error(ex);
        }

        // ZipFile.entries is declared with a wildcard element type, hence the unchecked cast.
        Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) jar.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();

            // Entry names are relative paths inside the archive, such as
            // META-INF/maven/g/a/pom.xml, which the pattern accepts.
            if (!pat.matcher(entry.getName()).matches()) {
                continue;
            }

            // A failed read skips the entry, with a warning
            try {
                InputStream eis = jar.getInputStream(entry);

                // Copy the data to a ByteArrayInputStream that we create so
                // that we can later close the jar (and thus the streams it
                // itself has opened).
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int n = 0;
                // Chunks of up to 8000 bytes are appended until read returns -1 at the end of the
                // entry.
                byte[] bytes = new byte[8000];
                while ( (n = eis.read(bytes)) != -1 ) {
                    baos.write(bytes, 0, n);
                }
                files.add(new ByteArrayInputStream(baos.toByteArray()));
            } catch (IOException ex) {
                log("Could not read " + entry.getName() + " in " + jarFile + ": " + ex.getMessage(), Project.MSG_WARN);
            }
        }

        // Closing the jar also closes the entry streams it opened, which is why their contents
        // were copied first.
        try {
            jar.close();
        } catch (IOException ex) {
            throw new java.lang.Error(ex);
        }

        return files;
    }

    /**
     * The strategy follows what start names on disk: a directory is searched recursively and a
     * regular file ending in .jar, case-sensitively, is opened as an archive, while a missing
     * path, lib.JAR or a .war file yields an empty list.
     */
    public List<InputStream> findFiles(String start, Pattern pat) {
        File providedPath = new File(start);

        if (providedPath.isDirectory()) {
            return fetchFilesFromDir(providedPath, pat);
        }

        if (providedPath.isFile() && providedPath.getName().endsWith(".jar")) {
            return fetchFilesFromJar(providedPath, pat);
        }

        // We only know how to handle two types of objects:
        // directories and jars.
        // Anything else is ignored silently.
        return new ArrayList<InputStream>();
    }


    /**
     * Parse the object in the given InputStream expecting it to be a POM file.
     * Returns null, with a warning, when it can't be read or parsed.
     */
    private Map<String, Object> getArtifact(final InputStream stream) {
        // On success the map holds exactly three keys.
        Map<String, Object> dep = new HashMap<String, Object>(3);

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPEs so external entities are never resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document dom = dbf
                .newDocumentBuilder()
                .parse(stream);

            // Create an xpath engine
            XPathFactory xpfactory = XPathFactory.newInstance();
            XPath xpath = xpfactory.newXPath();

            XPathExpression groupIdPath = xpath.compile("/project/groupId");
            XPathExpression artifactIdPath = xpath.compile("/project/artifactId");
            XPathExpression versionPath = xpath.compile("/project/version");

            // The resultant artifact name is in the format
            //   $GROUP_ID:$ARTIFACT_ID
            dep.put("name", groupIdPath.evaluate(dom) + ":" + artifactIdPath.evaluate(dom));
            // XPath string evaluation of a missing element gives an empty string, so a POM that
            // omits its groupId or version yields a name such as :artifact or an empty version
            // rather than an error.
            dep.put("version", versionPath.evaluate(dom));
            // Every artifact found this way is flagged as direct, and mapToJson writes the boolean
            // unquoted.
            dep.put("direct", true);
        } catch (IOException | ParserConfigurationException | SAXException | XPathExpressionException ex) {
            // A null return makes execute drop this POM and carry on with the rest.
            log("Skipping a POM that could not be parsed: " + ex.getMessage(), Project.MSG_WARN);
            return null;
        }

        return dep;
    }

    /**
     * Multipart POST of the provided token and data to the provided url
     */
    private void post(final String url, final String token, final String data) throws BuildException {
        // Each part starts with two hyphens, the boundary and CRLF, then headers, a blank line and
        // the body; the whole body ends with the boundary wrapped in two hyphens on each side.
        final String lineEnd = "\r\n";
        final String twoHyphens = "--";
        final String boundary =  "blarglargl";  // What this value is doesn't seem to matter
        HttpURLConnection conn;
        DataOutputStream out;

        try {
            // The body is assembled in memory first so its exact byte count is known for the
            // Content-Length header before the connection is opened.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);

            // Token
            out.writeBytes( twoHyphens + boundary + lineEnd );
            out.writeBytes(
                "Content-Disposition: form-data; name=\"token\"" + lineEnd +
                lineEnd
            );
            out.writeBytes(token + lineEnd);

            // meta_source_type
            out.writeBytes( twoHyphens + boundary + lineEnd);
            out.writeBytes(
                "Content-Disposition: form-data; name=\"meta_source_type\"" + lineEnd +
                lineEnd
            );
            out.writeBytes("maven" + lineEnd);

            // import_type
            out.writeBytes( twoHyphens + boundary + lineEnd);
            out.writeBytes(
                "Content-Disposition: form-data; name=\"import_type\"" + lineEnd +
                lineEnd
            );
            out.writeBytes("json" + lineEnd);


            // The JSON data
            out.writeBytes( twoHyphens + boundary + lineEnd );
            // The JSON travels as a file part named import[import] with a fixed filename, after
            // the three plain form fields.
            out.writeBytes(
                "Content-Disposition: form-data; name=\"import[import]\"; filename=\"ant.json\"" + lineEnd +
                "Content-Type: application/json" + lineEnd +
                "Content-Transfer-Encoding: binary" + lineEnd +
                lineEnd
            );
            // writeBytes keeps only the low eight bits of each char, so the token and this JSON
            // pass through intact only for characters below 256.
            out.writeBytes(data);
            out.writeBytes(lineEnd);
            out.writeBytes(twoHyphens + boundary + twoHyphens);

            // Send the data
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");

            conn.setRequestProperty("Conection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
            // The buffered size matches exactly the bytes written to the connection below.
            conn.setRequestProperty("Content-Length", "" + baos.size());

            out = new DataOutputStream( conn.getOutputStream() );
            out.write(baos.toByteArray());
            out.flush();
            out.close();
            // Read the status before disconnecting, or the request is sent on a new connection
            int status = conn.getResponseCode();
            conn.disconnect();

            // Only 201 Created counts as success; 403 and 404 are reported as a bad token and a
            // bad product ID, and any other code fails the build with the status and message.
            switch (status) {
            case HttpURLConnection.HTTP_CREATED:
                log("Dependency data posted to TaldeRex successfully");
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                throw new BuildException("Invalid TaldeRex product token");
            case HttpURLConnection.HTTP_NOT_FOUND:
                throw new BuildException("Invalid TaldeRex product ID");
            default:
                throw new BuildException(
                    "Unexpected TaldeRex return status: " +
                    status + " " + conn.getResponseMessage()
                );
            }
        } catch (MalformedURLException ex) {
            // Thrown when host does not form a valid URL, for example a host without a scheme.
            throw new BuildException("Malformed host URL: " + url);
        } catch (IOException ex) {
            // Other I/O failures, such as a refused connection, are wrapped so the build fails.
            throw new BuildException(ex);
        }
    }


    /**
     * Ant entry point; it needs path from setRefid and sends one request even when no POM is
     * found.
     */
    public void execute() throws BuildException {
        List<Map<String, Object>> artifacts = new ArrayList<Map<String, Object>>();
        // matches() needs the whole name to fit, so this accepts any name ending in pom.xml, such
        // as a/b/pom.xml or mypom.xml, and the unescaped dot matches any single character.
        final Pattern POM_FILENAME_PATTERN = Pattern.compile(".*pom.xml$");

        for (String cp: path) {

            if (debug) {
                log("Searching " + cp);
            }

            // Each path element is searched separately, and POMs from all of them go into one
            // list, duplicates included.
            List<InputStream> pomList = findFiles(cp, POM_FILENAME_PATTERN);
            for (InputStream pom: pomList) {
                Map<String, Object> artifact = getArtifact(pom);
                if (artifact != null) {
                    artifacts.add(artifact);
                }
            }

        }

        String json = toJson(artifacts);

        if (debug) {
            log(json);
        }

        String url = talderexUrl(host, productId);
        log("Posting dependency information to " + url);
        if (debug) {
            // Only whether a token was set is shown; its value is masked.
            log("TaldeRex token: " + (productToken == null ? "null" : "****"));
        }

        // A BuildException from post fails the Ant build.
        post(url, productToken, json);
    }

}
