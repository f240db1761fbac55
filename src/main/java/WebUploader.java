/*
 * Opens a small window that takes a folder, by drag-and-drop or a directory chooser, and passes it
 * with a key from the command line to UploadData.startUpload. main first empties the log folder
 * under the working directory, adds a console handler to the global logger and logs versions read
 * from jar manifests. It then turns the first argument into a pipe-separated key and builds the
 * frame on the event dispatch thread. A chosen folder goes through startUploadProcess, which locks
 * the UI and runs performUpload on a new thread; that thread posts results back through
 * SwingUtilities.invokeLater. The action button's enabled state also serves as the "not uploading"
 * flag that the drop, hover and style-reset handlers check.
 */
import InterfaceML.UploadData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.FontUIResource;

import mainFX.AiCRO_WEB;

public class WebUploader extends JFrame {
    private static final Logger LOG = Logger.getGlobal();
    /**
     * Used as a regular expression in main, where each occurrence in the argument is replaced by a
     * pipe, the separator performUpload later splits on.
     */
    static String splitString ="%7C";


    // Windows 11 Fluent Design Colors
    private static final Color WIN11_ACCENT_COLOR = new Color(0, 103, 192);
    /**
     * Besides the window background, this color marks the drop panel while an upload runs, so it
     * differs from the white card shown when idle.
     */
    private static final Color WIN11_BG_COLOR = new Color(243, 243, 243);
    private static final Color WIN11_CARD_COLOR = Color.WHITE;
    private static final Color WIN11_TEXT_PRIMARY = new Color(32, 32, 32);
    /**
     * Applied only when dragEnter accepts a file list while the button is enabled.
     */
    private static final Color WIN11_DRAG_OVER_COLOR = new Color(230, 242, 255);
    private static final Color WIN11_TEXT_SECONDARY = new Color(96, 96, 96);

    // Font settings
    private static final Font MAIN_FONT = new Font("Malgun Gothic", Font.PLAIN, 14);
    private static final Font TITLE_FONT = new Font("Malgun Gothic", Font.BOLD, 20);

    private JLabel statusLabel;
    private JProgressBar progressBar;
    private ModernButton actionButton;
    private JPanel dropPanel;
    private JLabel dropLabel;
    private JLabel dropIconLabel;

    /**
     * Set once in the constructor and read later on the upload thread; it is an empty string when
     * the program starts without arguments.
     */
    private String currentImageKey;

    /**
     * Runs cleanup and logging setup before any window exists, so the version lines are logged
     * through the newly added handler.
     */
    public static void main(String[] args) {
        String imageKey = null;
        String newImageKey = "";
        delLogFolder();
        initLogger();

        if (args.length == 0) {
            System.out.println("Argument is null. Waiting for input...");
        } else {
            imageKey = args[0].replaceAll("aicro://", "");
            imageKey=imageKey.replaceAll("/","");
            newImageKey = imageKey.replaceAll(splitString, "\\|");
        }

        // newImageKey is assigned twice, so it is not effectively final; the lambda below needs
        // this final copy.
        String finalKey = newImageKey;
        // Swing components must be created on the event dispatch thread, so the frame is built
        // there rather than on the main thread.
        SwingUtilities.invokeLater(() -> {
            new WebUploader(finalKey);
        });
    }

    public WebUploader(String imageKey) {
        this.currentImageKey = imageKey;
        // Any failure while logging the version is ignored, so the window still opens.
        try {
            AiCRO_WEB.logFileVersion();
        } catch (Exception e) { }

        initWin11UI();
    }

    private void initWin11UI() {
        // The look and feel is installed before setUIFont and before any component is built,
        // because setUIFont overwrites the font defaults that the look and feel puts in place.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
        setUIFont(new FontUIResource(MAIN_FONT));

        setTitle("AiCRO Uploader");
        // Keeps the window above the browser that launched it; closing it exits the JVM, which
        // also ends a running upload thread.
        setAlwaysOnTop(true);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // 창 크기: 너비/높이
        int width = 540;
        int height = 400;
        setSize(width, height);
        setLocationRelativeTo(null);

        try {
            // If the icon resource is missing, getResource returns null and the platform default
            // icon stays.
            URL iconURL = getClass().getClassLoader().getResource("ICN_MAIN.png");
            if (iconURL != null) setIconImage(new ImageIcon(iconURL).getImage());
        } catch (Exception ignored) {}

        // Main Layout
        JPanel mainContainer = new JPanel(new BorderLayout());
        mainContainer.setBackground(WIN11_BG_COLOR);

        // Margin setting: Set outer margin by applying EmptyBorder (Top 24, Left 24, Bottom 24, Right 24)
        mainContainer.setBorder(new EmptyBorder(24, 24, 24, 24));

        // Header area
        JPanel topPanel = new JPanel(new GridLayout(2, 1, 0, 8));
        topPanel.setOpaque(false);
        JLabel titleLabel = new JLabel("Clinical Image Upload Service");
        titleLabel.setFont(TITLE_FONT);
        titleLabel.setForeground(WIN11_TEXT_PRIMARY);
        JLabel subLabel = new JLabel("Drag and drop your patient folder here or click the button.");
        subLabel.setFont(MAIN_FONT);
        subLabel.setForeground(WIN11_TEXT_SECONDARY);
        topPanel.add(titleLabel);
        topPanel.add(subLabel);

        // Drop Panel
        dropPanel = new JPanel(new GridBagLayout());
        dropPanel.setBackground(WIN11_CARD_COLOR);
        // Internal padding (30, 20, 30, 20) within the drop area
        dropPanel.setBorder(BorderFactory.createCompoundBorder(
                new LineBorder(new Color(230, 230, 230), 1, true),
                new EmptyBorder(30, 20, 30, 20)
        ));

        // The hover tint is applied only while the button is enabled, so it never replaces the
        // grey background shown during an upload.
        dropPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if (actionButton.isEnabled()) dropPanel.setBackground(new Color(250, 250, 250));
            }
            @Override
            public void mouseExited(MouseEvent e) {
                resetDropPanelStyle();
            }
        });

        // Registers dropPanel as a drop target; drags are accepted only for file lists and only
        // while no upload is running.
        new DropTarget(dropPanel, new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && actionButton.isEnabled()) {
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                    dropPanel.setBackground(WIN11_DRAG_OVER_COLOR);
                } else {
                    dtde.rejectDrag();
                }
            }
            @Override
            public void dragExit(DropTargetEvent dte) {
                resetDropPanelStyle();
            }
            @Override
            public void drop(DropTargetDropEvent dtde) {
                // Restores the card color first; startUploadProcess then schedules the uploading
                // style, which runs after this handler.
                resetDropPanelStyle();
                try {
                    if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && actionButton.isEnabled()) {
                        dtde.acceptDrop(DnDConstants.ACTION_COPY);
                        Transferable transferable = dtde.getTransferable();
                        // Unchecked cast: the javaFileListFlavor contract delivers a
                        // java.util.List of File.
                        List<File> files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                        if (files != null && !files.isEmpty()) {
                            // Only the first dropped item is used, and it must be a directory;
                            // dropping a single file shows a warning and reports the drop as
                            // failed.
                            File droppedFile = files.get(0);
                            if (droppedFile.isDirectory()) {
                                startUploadProcess(droppedFile);
                                dtde.dropComplete(true);
                            } else {
                                JOptionPane.showMessageDialog(WebUploader.this, "Please drop a Folder, not a file.", "Warning", JOptionPane.WARNING_MESSAGE);
                                dtde.dropComplete(false);
                            }
                        }
                    } else { dtde.rejectDrop(); }
                } catch (Exception e) {
                    // Covers failures from getTransferData, such as an unsupported flavor or an
                    // IOException, and reports the drop as failed.
                    e.printStackTrace();
                    dtde.dropComplete(false);
                }
            }
        });

        // One constraints object is reused for all three components. GridBagLayout copies the
        // constraints on each add, so changing the insets between adds sets only the gap below the
        // next component; REMAINDER puts each component on its own row.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(0, 0, 15, 0);

        Icon folderIcon = UIManager.getIcon("FileView.directoryIcon");
        dropIconLabel = new JLabel(folderIcon);
        // Scaling to 64 by 64 is possible only when the look and feel supplies an ImageIcon; any
        // other Icon is shown at its own size.
        if (folderIcon instanceof ImageIcon) {
            Image img = ((ImageIcon)folderIcon).getImage().getScaledInstance(64, 64, Image.SCALE_SMOOTH);
            dropIconLabel.setIcon(new ImageIcon(img));
        }
        dropPanel.add(dropIconLabel, gbc);

        dropLabel = new JLabel("Drop Folder Here");
        dropLabel.setFont(new Font("Malgun Gothic", Font.BOLD, 16));
        dropLabel.setForeground(WIN11_TEXT_PRIMARY);

        // GridBag margin: Inserts an empty space (25px) below the text to separate it from the button
        gbc.insets = new Insets(0, 0, 25, 0);
        dropPanel.add(dropLabel, gbc);

        actionButton = new ModernButton("Browse Files");
        actionButton.addActionListener(e -> openFileChooser());

        // GridBag margin: no extra spacing around the last component
        gbc.insets = new Insets(0, 0, 0, 0);
        dropPanel.add(actionButton, gbc);

        // Footer
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setOpaque(false);

        // Margin setting: Spacing (20px) is applied between the drop area and the footer
        bottomPanel.setBorder(new EmptyBorder(20, 0, 0, 0));

        progressBar = new JProgressBar();
        // An indeterminate bar, hidden until setUIStateUploading shows it, because the upload call
        // reports no progress.
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        progressBar.setPreferredSize(new Dimension(100, 4));
        progressBar.setForeground(WIN11_ACCENT_COLOR);
        progressBar.setBackground(new Color(230, 230, 230));
        progressBar.setBorderPainted(false);
        // The overridden inner size keeps the bar 4 pixels tall under the basic UI, matching the
        // preferred size set above.
        progressBar.setUI(new javax.swing.plaf.basic.BasicProgressBarUI() {
            protected Dimension getPreferredInnerHorizontal() { return new Dimension(super.getPreferredInnerHorizontal().width, 4); }
        });

        statusLabel = new JLabel("Ready");
        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusLabel.setFont(MAIN_FONT);
        statusLabel.setForeground(WIN11_TEXT_SECONDARY);
        statusLabel.setBorder(new EmptyBorder(10, 0, 0, 0));

        bottomPanel.add(progressBar, BorderLayout.NORTH);
        bottomPanel.add(statusLabel, BorderLayout.CENTER);

        // Component Placement
        mainContainer.add(topPanel, BorderLayout.NORTH);
        mainContainer.add(dropPanel, BorderLayout.CENTER);
        mainContainer.add(bottomPanel, BorderLayout.SOUTH);

        setContentPane(mainContainer);
        setVisible(true);
    }

    /**
     * Does nothing while an upload runs, so mouse-exit and drag-exit events cannot remove the
     * uploading background; the null check covers events arriving before actionButton is created.
     */
    private void resetDropPanelStyle() {
        if (actionButton != null && actionButton.isEnabled()) dropPanel.setBackground(WIN11_CARD_COLOR);
    }

    /**
     * Button drawn as a rounded accent rectangle that turns lighter on hover and grey when
     * disabled.
     */
    class ModernButton extends JButton {
        private boolean isHovered = false;
        public ModernButton(String text) {
            super(text);
            setFont(new Font("Malgun Gothic", Font.BOLD, 14));
            setForeground(Color.WHITE);
            setFocusPainted(false);
            setBorderPainted(false);
            // With the content area unfilled, super.paintComponent draws only the text and icon
            // over the custom rectangle instead of the look-and-feel background.
            setContentAreaFilled(false);
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            setPreferredSize(new Dimension(180, 45));
            addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { isHovered = true; repaint(); }
                public void mouseExited(MouseEvent e) { isHovered = false; repaint(); }
            });
        }
        @Override
        protected void paintComponent(Graphics g) {
            // Drawing uses a copy of the Graphics, which is disposed afterward, so the
            // antialiasing hint and color do not carry into later painting.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (isEnabled()) {
                g2.setColor(isHovered ? WIN11_ACCENT_COLOR.brighter() : WIN11_ACCENT_COLOR);
            } else {
                g2.setColor(new Color(200, 200, 200));
            }
            // The arc width and height of 8 round the corners; the fill covers the whole component
            // bounds.
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 8, 8));
            g2.dispose();
            // Called after the fill so the white label text is painted on top of the rectangle.
            super.paintComponent(g);
        }
    }

    private void openFileChooser() {
        JFileChooser dirChooser = new JFileChooser();
        dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        dirChooser.setDialogTitle("Select Image Folder");
        // Applies the current look and feel to the chooser; any failure is ignored and the chooser
        // opens with its existing UI.
        try { SwingUtilities.updateComponentTreeUI(dirChooser); } catch (Exception e) {}

        int result = dirChooser.showOpenDialog(this);
        // A cancelled or closed dialog returns a value other than APPROVE_OPTION, and nothing
        // happens.
        if (result == JFileChooser.APPROVE_OPTION) startUploadProcess(dirChooser.getSelectedFile());
    }

    /**
     * Runs on the event dispatch thread from both the drop handler and the chooser. A null or
     * nonexistent folder is ignored without feedback. The upload runs on a new thread so the
     * window keeps repainting while it works.
     */
    private void startUploadProcess(File selectedFile) {
        if (selectedFile == null || !selectedFile.exists()) return;
        setUIStateUploading(true);
        statusLabel.setText("Processing: " + selectedFile.getName());
        statusLabel.setForeground(WIN11_TEXT_PRIMARY);
        new Thread(() -> performUpload(selectedFile)).start();
    }

    /**
     * Every change goes through invokeLater, so the upload thread can call this too. Enabling or
     * disabling actionButton also switches the drop and hover handlers on or off.
     */
    private void setUIStateUploading(boolean isUploading) {
        SwingUtilities.invokeLater(() -> {
            progressBar.setVisible(isUploading);
            actionButton.setEnabled(!isUploading);
            dropPanel.setEnabled(!isUploading);
            if (isUploading) {
                dropPanel.setBackground(WIN11_BG_COLOR);
                dropLabel.setText("Uploading...");
                actionButton.setText("Please Wait");
            } else {
                dropPanel.setBackground(WIN11_CARD_COLOR);
                dropLabel.setText("Drop Folder Here");
                actionButton.setText("Browse Files");
            }
        });
    }

    private void performUpload(File selectedFile) {
        try {
            System.out.println("DEBUG - Key: " + currentImageKey);

            // The key's last pipe-separated field decides the viewer flag, compared
            // case-insensitively after trimming. For example "A|B| TRUE" gives true; an empty key
            // splits to one empty field, which gives false.
            String[] key = currentImageKey.split("\\|");
            boolean chkViewer = false;

            if (key.length > 0) {
                chkViewer = key[key.length - 1].trim().equalsIgnoreCase("true");
            }

            // Blocks this worker thread until the upload finishes; a count of zero or less is
            // treated as failure below.
            int uploadCount = UploadData.startUpload(currentImageKey, selectedFile, chkViewer);

            // Result handling is posted back to the event dispatch thread because it updates
            // labels and shows dialogs.
            SwingUtilities.invokeLater(() -> {
                setUIStateUploading(false);
                if (uploadCount > 0) {
                    statusLabel.setText("Success! " + uploadCount + " images uploaded.");
                    statusLabel.setForeground(new Color(0, 120, 0));
                    JOptionPane.showMessageDialog(this, uploadCount + " images uploaded successfully.\nPlease refresh your browser.", "Upload Complete", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    statusLabel.setText("Upload failed. No valid files found.");
                    statusLabel.setForeground(new Color(180, 0, 0));
                    JOptionPane.showMessageDialog(this, "Upload failed or no DICOM files found.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            });
        } catch (ArrayIndexOutOfBoundsException ae) {
            // The dialog shows the raw key so the user can see which value was malformed.
            ae.printStackTrace();
            SwingUtilities.invokeLater(() -> {
                setUIStateUploading(false);
                statusLabel.setText("Error: Key Format Invalid");
                statusLabel.setForeground(new Color(180, 0, 0));
                JOptionPane.showMessageDialog(this, "Invalid Image Key format.\nKey: " + currentImageKey, "Data Error", JOptionPane.ERROR_MESSAGE);
            });
        } catch (Exception e) {
            // Other failures only update the status label with the exception message, which may be
            // null, and show no dialog.
            e.printStackTrace();
            SwingUtilities.invokeLater(() -> {
                setUIStateUploading(false);
                statusLabel.setText("Error: " + e.getMessage());
                statusLabel.setForeground(new Color(180, 0, 0));
            });
        }
    }

    /**
     * Removes the log folder under the working directory, along with its contents, at every start.
     */
    private static void delLogFolder() {
        String m_sRootLibFolder = System.getProperty("user.dir");
        File logFolder = new File(m_sRootLibFolder + File.separator + "log");

        if (logFolder.exists()) {
            try {
                try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(logFolder.toPath())) {
                    // Sorting the paths in reverse puts each child before its parent, so each
                    // directory is already empty when its delete runs. Failed deletes return false
                    // and are ignored.
                    walk.sorted(java.util.Comparator.reverseOrder())
                            .map(java.nio.file.Path::toFile)
                            .forEach(File::delete);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void initLogger(){
        String m_sRootLibFolder = System.getProperty("user.dir");
        // Create a console handler
        Handler handler = new ConsoleHandler();

        // Apply the custom formatter
        CustomLogFormatter formatter = new CustomLogFormatter();
        // Adds a console handler to the global logger; called once from main, so only one extra
        // handler is attached.
        handler.setFormatter(formatter);

        // Add the handler to the logger
        LOG.addHandler(handler);


        // Check version and print in log
        logJarVersion(m_sRootLibFolder, "AiCRO_preUpload.jar");
        // Logs a version line for each of these jars that exists; missing jars are skipped
        // silently.
        logJarVersion(m_sRootLibFolder, "AiCRO_Viewer.jar");
        logJarVersion(m_sRootLibFolder, "DicomLIB.jar");
        logJarVersion(m_sRootLibFolder, "AiCRO_Client.jar");
        logJarVersion(m_sRootLibFolder, "WebUploader.jar");
    }

    /**
     * Looks in the AiCRO_Client_lib subfolder first and falls back to the root folder. For
     * example, a jar without a version attribute logs as "DicomLIB : v Unknown".
     */
    private static void logJarVersion(String root, String jarName) {
        File f = new File(root + File.separator + "AiCRO_Client_lib" + File.separator + jarName);
        if (!f.exists()) f = new File(root + File.separator + jarName);
        if (f.exists()) {
            LOG.info(jarName.replace(".jar", "") + " : v " + jarfileVersionChk(f));
        }
    }

    /**
     * Returns the first main manifest attribute named Implementation-Version or Bundle-Version,
     * compared case-sensitively. A missing manifest, missing attributes or an unreadable jar all
     * give "Unknown". The finally block closes the jar on every path, including the early return.
     */
    public static String jarfileVersionChk(File file) {
        JarFile jar = null;
        try {
            jar = new JarFile(file);
            Manifest manifest = jar.getManifest();
            Attributes attributes = manifest == null ? null : manifest.getMainAttributes();

            if (attributes != null) {
                // The order of the attribute map decides which name wins when both version
                // attributes are present.
                for (Iterator<Object> it = attributes.keySet().iterator(); it.hasNext(); ) {
                    Attributes.Name key = (Attributes.Name) it.next();
                    String keyword = key.toString();
                    if (keyword.equals("Implementation-Version") || keyword.equals("Bundle-Version")) {
                        return (String) attributes.get(key);
                    }
                }
            }
        } catch (IOException e) {
            // Unreadable jar: fall through to "Unknown"
        } finally {
            if (jar != null) {
                try { jar.close(); } catch (IOException e) {}
            }
        }
        return "Unknown";
    }

    /**
     * Replaces every UIManager default whose value is a FontUIResource, so components created
     * afterward use the given font; components that already exist keep their fonts.
     */
    private static void setUIFont(FontUIResource f) {
        Enumeration<Object> keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = UIManager.get(key);
            if (value instanceof FontUIResource) UIManager.put(key, f);
        }
    }
}
