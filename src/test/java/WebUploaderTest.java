/*
 * Exercises the uploader window end to end. Each test starts the window through main or its
 * constructor, then acts on it through its real drop target, button and file chooser. Private
 * fields are read by reflection to check the labels, the button and the progress bar. Uploads go
 * to an in-process UploadServer on a free port, whose address is passed through the aicro.server
 * property. Standard output and error are captured for each test, every Swing read goes through
 * await on the event thread, and all windows are disposed after each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the real window; the server stand-in from stubs/ is the upload's peer. */
class WebUploaderTest {
    /**
     * JUnit creates a fresh folder for every test and deletes it afterwards, so patientFolder may
     * be called twice in one test.
     */
    @TempDir
    Path tmp;
    /**
     * Only serve sets this; cleanUp stops it so that its port is released.
     */
    private HttpServer server;
    /**
     * These are the real streams, kept so that cleanUp can restore them once each test has run.
     */
    private final PrintStream stdout = System.out, stderr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();

    @BeforeEach
    void capture() {
        // Autoflush puts every println into the buffer at once, so await and the assertions see it
        // without an explicit flush.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void cleanUp() throws Exception {
        System.setOut(stdout);
        System.setErr(stderr);
        // stop(0) does not wait for exchanges that are still open.
        if (server != null) server.stop(0);
        // Disposed windows stay in Window.getWindows, but window() skips them because it checks
        // isShowing.
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    @Test
    void launchLinkOpensWindowHoldingKey() throws Exception {
        WebUploader.main(new String[]{"aicro://A%7CB%7Ctrue/"});
        WebUploader window = window();
        assertEquals("AiCRO Uploader", window.getTitle());
        assertNotNull(window.getIconImage());
        assertEquals("A|B|true", field(window, "currentImageKey"));

        // A look and feel whose folder icon is painted, not an image, still opens the window.
        SwingUtilities.invokeAndWait(window::dispose);
        // UIManager.getSystemLookAndFeelClassName returns swing.systemlaf when it is set; clearing
        // it in finally keeps Nimbus out of later tests.
        System.setProperty("swing.systemlaf", "javax.swing.plaf.nimbus.NimbusLookAndFeel");
        try {
            WebUploader.main(new String[]{"aicro://A%7CB%7Ctrue/"});
            // The first window was disposed, so only the window from the second launch can be
            // showing here.
            assertNotNull(window());
        } finally {
            System.clearProperty("swing.systemlaf");
        }
    }

    @Test
    void noArgumentOpensWindowWithEmptyKeyThatCannotUpload() throws Exception {
        WebUploader.main(new String[0]);
        assertTrue(out.toString().contains("Argument is null. Waiting for input..."));
        WebUploader window = window();
        assertEquals("", field(window, "currentImageKey"));

        // No server is started here: with the empty key, the drop must end in the key-format error
        // rather than an upload.
        drop(window, patientFolder());
        assertTrue(dialogMessage().startsWith("Invalid Image Key format."));
        assertEquals("Error: Key Format Invalid", status(window));
    }

    @Test
    void startRemovesLogFolderAndLogsVersions() throws Exception {
        // The log folder is expected to be removed at startup, and the jar's manifest version is
        // expected to appear in the log.
        Files.createDirectories(tmp.resolve("log"));
        Files.writeString(tmp.resolve("log/old.txt"), "old");
        Files.createDirectories(tmp.resolve("AiCRO_Client_lib"));
        jar(tmp.resolve("AiCRO_Client_lib/DicomLIB.jar"), "Implementation-Version", "1.2.3");
        String userDir = System.getProperty("user.dir");
        // The assertions below rely on startup finding log and AiCRO_Client_lib through user.dir,
        // which is restored in finally even if launching fails.
        System.setProperty("user.dir", tmp.toString());
        try {
            WebUploader.main(new String[0]);
            // Waiting for the window gives startup time to delete the folder and log the versions
            // checked below.
            window();
        } finally {
            System.setProperty("user.dir", userDir);
        }
        assertFalse(Files.exists(tmp.resolve("log")));
        // This pattern matches the bracketed timestamp that CustomLogFormatter writes, e.g.
        // "[2026-12-15 09:30:00] ".
        String time = "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] ";
        // (?s) lets .* span lines, and \R matches whichever line separator the formatter appended.
        assertTrue(err.toString().matches("(?s).*" + time + "INFO : DicomLIB : v 1\\.2\\.3\\R.*"), err.toString());
        // \S+ also accepts "Unknown", which AiCRO_WEB logs when no manifest version is present,
        // for example when running from class folders.
        assertTrue(err.toString().matches("(?s).*" + time + "INFO : WebUploader : v \\S+\\R.*"), err.toString());
    }

    @Test
    void jarVersionComesFromManifestOrIsUnknown() throws Exception {
        // Bundle-Version is read as well, not only Implementation-Version.
        jar(tmp.resolve("bundle.jar"), "Bundle-Version", "4.5.6");
        Files.writeString(tmp.resolve("plain.txt"), "not a jar");
        assertEquals("4.5.6", WebUploader.jarfileVersionChk(tmp.resolve("bundle.jar").toFile()));
        // A file that is not a jar gives Unknown rather than an exception.
        assertEquals("Unknown", WebUploader.jarfileVersionChk(tmp.resolve("plain.txt").toFile()));
        // This jar has no manifest at all, which must also give Unknown.
        new JarOutputStream(new FileOutputStream(tmp.resolve("bare.jar").toFile())).close();
        assertEquals("Unknown", WebUploader.jarfileVersionChk(tmp.resolve("bare.jar").toFile()));
    }

    @Test
    void droppedFolderFromLaunchLinkUploadsItsDicomFiles() throws Exception {
        // serve sets aicro.server before the drop, and UploadData reads that property on each
        // upload.
        Path store = serve();
        WebUploader.main(new String[]{"aicro://A%7CB%7Ctrue/"});
        WebUploader window = window();
        drop(window, patientFolder());

        // patientFolder holds two DICOM files, so 2 shows that notes.txt was skipped.
        assertEquals("2 images uploaded successfully.\nPlease refresh your browser.", dialogMessage());
        assertEquals("Success! 2 images uploaded.", status(window));
        assertTrue(Files.exists(store.resolve("A/B/img1.dcm")));
        assertTrue(Files.exists(store.resolve("A/B/series/img2.dcm")));
        // split with limit -1 keeps trailing empty pieces, so pieces minus one is the number of
        // times viewer=true appears: one for each stored file.
        assertEquals(2, out.toString().split("viewer=true", -1).length - 1);
        // Waiting for the reset to finish keeps cleanUp from disposing the window while it is
        // still changing.
        awaitIdle(window);
    }

    @Test
    void browsedFolderIsUploaded() throws Exception {
        Path store = serve();
        WebUploader window = open("A|B");
        JButton button = field(window, "actionButton");
        // invokeLater is used because the click opens a modal chooser, which would block
        // invokeAndWait until the chooser closed.
        SwingUtilities.invokeLater(button::doClick);
        JFileChooser chooser = await(() -> dialog(JFileChooser.class));
        assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser.getFileSelectionMode());
        File folder = patientFolder();
        // approveSelection closes the chooser with this folder, just as pressing Open would.
        SwingUtilities.invokeLater(() -> { chooser.setSelectedFile(folder); chooser.approveSelection(); });

        // The result dialog has to be dismissed, but its text is checked in the drop test.
        dialogMessage();
        assertEquals("Success! 2 images uploaded.", status(window));
        assertTrue(Files.exists(store.resolve("A/B/img1.dcm")));
        // With the key A|B, which has no third part, the upload carries viewer=false.
        assertTrue(out.toString().contains("viewer=false"));
    }

    @Test
    void droppedFileIsRefused() throws Exception {
        WebUploader window = open("A|B");
        // writeString returns the path it wrote, so the drop carries a plain file.
        drop(window, Files.writeString(tmp.resolve("img.dcm"), "x").toFile());
        assertEquals("Please drop a Folder, not a file.", dialogMessage());
        assertEquals("Ready", status(window));
        // No key debug line means the file was refused before the key was ever read.
        assertFalse(out.toString().contains("DEBUG - Key"));
    }

    @Test
    void folderWithoutDicomFilesFails() throws Exception {
        serve();
        WebUploader window = open("A|B");
        // 13 characters times 20 is 260 bytes, enough for isDicom to read 132 bytes, but the
        // marker is missing, so nothing uploads.
        Files.writeString(tmp.resolve("notes.txt"), "not an image\n".repeat(20));
        drop(window, tmp.toFile());
        assertEquals("Upload failed or no DICOM files found.", dialogMessage());
        assertEquals("Upload failed. No valid files found.", status(window));
    }

    @Test
    void uploadShowsBusyStateRefusesDropsAndReportsStoppedServer() throws Exception {
        // This socket accepts connections but never answers, which keeps the upload in flight so
        // the busy state can be seen; accept gives up after 10 seconds.
        try (ServerSocket hanging = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            hanging.setSoTimeout(10000);
            System.setProperty("aicro.server", "http://localhost:" + hanging.getLocalPort());
            WebUploader window = open("A|B");
            drop(window, patientFolder());
            // accept returns once the first POST connects, and no response is ever sent on it.
            try (Socket upload = hanging.accept()) {
                JButton button = field(window, "actionButton");
                JLabel dropLabel = field(window, "dropLabel");
                JProgressBar progressBar = field(window, "progressBar");
                // All four busy signs must hold in the same event-thread pass.
                await(() -> !button.isEnabled() && progressBar.isVisible()
                        && "Uploading...".equals(dropLabel.getText()) && "Please Wait".equals(button.getText()));
                // A second drop while busy must end in rejectDrop.
                FileDrop second = drop(window, patientFolder());
                await(() -> second.rejected);
            }
        }
        // Leaving both try blocks closed the sockets, so the pending request fails and the window
        // reports an error.
        WebUploader window = window();
        assertTrue(await(() -> status(window).startsWith("Error: ")));
        awaitIdle(window);
    }

    /** A drop of one file, as the drop panel's DropTarget hands it to its listener. */
    static class FileDrop extends DropTargetDropEvent {
        private final File file;
        /**
         * Set by rejectDrop so that a test can await the refusal.
         */
        volatile boolean rejected;

        FileDrop(DropTarget target, File file) {
            // The source actions and the drop action are both COPY; the location is never used.
            super(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY);
            this.file = file;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.javaFileListFlavor.equals(flavor); }

        @Override
        public Transferable getTransferable() {
            return new Transferable() {
                public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.javaFileListFlavor}; }
                public boolean isDataFlavorSupported(DataFlavor flavor) { return FileDrop.this.isDataFlavorSupported(flavor); }
                // The one file is returned whatever flavor is asked for.
                public Object getTransferData(DataFlavor flavor) { return List.of(file); }
            };
        }

        @Override
        public void rejectDrop() { rejected = true; }
    }

    private FileDrop drop(WebUploader window, File file) throws Exception {
        // This is the panel's real DropTarget, so the drop reaches the window's own listener.
        DropTarget target = ((JPanel) field(window, "dropPanel")).getDropTarget();
        FileDrop drop = new FileDrop(target, file);
        // invokeLater is used because handling the drop can open a modal dialog, which would block
        // invokeAndWait until it closed.
        SwingUtilities.invokeLater(() -> target.drop(drop));
        return drop;
    }

    /** Two DICOM files, one in a subfolder, and a text file. */
    private File patientFolder() throws Exception {
        Path folder = Files.createDirectories(tmp.resolve("patient/series"));
        // 140 zero bytes with DICM at 128 to 131 pass both isDicom and the server's check.
        byte[] dicom = new byte[140];
        System.arraycopy("DICM".getBytes(), 0, dicom, 128, 4);
        Files.write(folder.resolve("img2.dcm"), dicom);
        // ../ resolves to patient, so img1.dcm sits at the top level and img2.dcm one folder down.
        Files.write(folder.resolve("../img1.dcm"), dicom);
        Files.writeString(folder.resolve("../notes.txt"), "not an image\n".repeat(20));
        return folder.getParent().toFile();
    }

    private Path serve() throws Exception {
        Path store = tmp.resolve("store");
        // Port 0 picks a free port, which is read back on the next line.
        server = UploadServer.start(0, store);
        System.setProperty("aicro.server", "http://localhost:" + server.getAddress().getPort());
        return store;
    }

    private static WebUploader open(String key) throws Exception {
        // The window is built on the event thread; window() then waits until it is showing.
        SwingUtilities.invokeAndWait(() -> new WebUploader(key));
        return window();
    }

    private static WebUploader window() throws Exception {
        return await(() -> {
            // Returns null until a WebUploader is showing, which keeps await polling.
            for (Frame f : Frame.getFrames()) if (f instanceof WebUploader && f.isShowing()) return (WebUploader) f;
            return null;
        });
    }

    private static String status(WebUploader window) {
        try { return ((JLabel) field(window, "statusLabel")).getText(); } catch (Exception e) { throw new AssertionError(e); }
    }

    private static void awaitIdle(WebUploader window) throws Exception {
        JButton button = field(window, "actionButton");
        JLabel dropLabel = field(window, "dropLabel");
        await(() -> button.isEnabled() && "Browse Files".equals(button.getText()) && "Drop Folder Here".equals(dropLabel.getText()));
    }

    /** The component of the given type at the top of a showing dialog, or null. */
    private static <T> T dialog(Class<T> type) {
        for (Window w : Window.getWindows()) {
            // Only the first component of the content pane is checked; that is where JOptionPane
            // and JFileChooser dialogs put themselves.
            if (w instanceof JDialog && w.isShowing() && type.isInstance(((JDialog) w).getContentPane().getComponent(0))) {
                return type.cast(((JDialog) w).getContentPane().getComponent(0));
            }
        }
        return null;
    }

    /** Waits for a message dialog, closes it and gives its message. */
    private static String dialogMessage() throws Exception {
        JOptionPane pane = await(() -> dialog(JOptionPane.class));
        // The dispose is queued on the event thread while the pane object stays readable for
        // getMessage.
        SwingUtilities.invokeLater(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        return String.valueOf(pane.getMessage());
    }

    /** Polls the probe on the event thread until it gives neither null nor false. */
    private static <T> T await(Supplier<T> probe) throws Exception {
        // The deadline is 10 seconds with 50 ms between tries, and the probe always runs at least
        // once.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            AtomicReference<T> value = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> value.set(probe.get()));
            // Both null and Boolean.FALSE mean not yet; any other value ends the wait and is
            // returned.
            if (value.get() != null && !Boolean.FALSE.equals(value.get())) return value.get();
            // fail throws, which is the only way the loop ends without a value.
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(WebUploader window, String name) throws Exception {
        // getDeclaredField finds only fields declared in WebUploader itself, not inherited ones.
        Field field = WebUploader.class.getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked, so a wrong type shows up as a ClassCastException at the caller's
        // assignment.
        return (T) field.get(window);
    }

    private static void jar(Path path, String attribute, String version) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue(attribute, version);
        // The jar holds only the manifest, which is written when the stream is closed.
        new JarOutputStream(new FileOutputStream(path.toFile()), manifest).close();
    }
}
