/*
 * Walks a folder for files whose header carries the DICOM Part 10 marker and sends each one in its
 * own HTTP POST. The target URL is built from an image key and from the file's path relative to
 * the folder. startUpload does all the work, isDicom filters the walk, and encode escapes each URL
 * piece. No state is kept between calls.
 */
package InterfaceML;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UploadData {

    /**
     * Sends every DICOM file under folder, subfolders included, to the clinical image server, one
     * POST per file to <server>/upload/<first key segment>/<second key segment>. The server is
     * the system property aicro.server, by default http://localhost:8080. Returns how many files
     * the server accepted. A key with fewer than two segments throws
     * ArrayIndexOutOfBoundsException; a server that can't be reached throws IOException.
     */
    public static int startUpload(String imageKey, File folder, boolean viewer) throws IOException {
        // split takes a regex, so the pipe is escaped; "A|B|true" gives [A, B, true], and only the
        // first two parts are used.
        String[] key = imageKey.split("\\|");
        // name= is left open so that each file's relative path can be appended to it in the loop.
        String target = System.getProperty("aicro.server", "http://localhost:8080")
                + "/upload/" + encode(key[0]) + "/" + encode(key[1]) + "?viewer=" + viewer + "&name=";

        List<Path> dicomFiles;
        // Files.walk keeps directory handles open until it is closed, so the whole list is
        // collected before any upload starts.
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            dicomFiles = walk.filter(UploadData::isDicom).collect(Collectors.toList());
        }

        int accepted = 0;
        for (Path file : dicomFiles) {
            // The relative path always uses '/', so on Windows series\img2.dcm becomes
            // series/img2.dcm and the server can rebuild the subfolders.
            String name = folder.toPath().relativize(file).toString().replace(File.separatorChar, '/');
            HttpURLConnection con = (HttpURLConnection) new URL(target + encode(name)).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/dicom");
            try (OutputStream out = con.getOutputStream()) {
                Files.copy(file, out);
            }
            // Any 2xx counts as accepted; a 415 for a body without the marker only skips the count
            // and does not stop the loop.
            if (con.getResponseCode() / 100 == 2) accepted++;
            con.disconnect();
        }
        return accepted;
    }

    // A DICOM Part 10 file has "DICM" at bytes 128-131, after its preamble.
    private static boolean isDicom(Path file) {
        if (!Files.isRegularFile(file)) return false;
        try (InputStream in = Files.newInputStream(file)) {
            // readNBytes returns fewer bytes at end of file, so a file shorter than 132 bytes
            // fails the length check instead of throwing.
            byte[] head = in.readNBytes(132);
            return head.length == 132 && new String(head, 128, 4, StandardCharsets.US_ASCII).equals("DICM");
        } catch (IOException e) {
            return false;
        }
    }

    private static String encode(String s) {
        // URLEncoder produces form encoding, which turns spaces into '+'; %20 keeps spaces
        // correct, and '/' is sent as %2F.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
