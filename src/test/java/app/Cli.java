package app;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Test helpers: pictures made by the tests, and the command line run as its own process. */
final class Cli {
    private Cli() {
    }

    /** A picture with smooth colour gradients, written as PNG into a new folder. */
    static File picture(String name, int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = (int) (127 + 127 * Math.sin(x / 7.0)), g = 255 * y / h, b = (int) (127 + 127 * Math.cos((x + y) / 9.0));
                image.setRGB(x, y, r << 16 | g << 8 | b);
            }
        }
        return write(image, name);
    }

    static File write(BufferedImage image, String name) throws IOException {
        File file = new File(Files.createTempDirectory("ham").toFile(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Runs the program with the arguments; returns what it printed. */
    static String run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "app.HAM_convert"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("timed out: " + command);
        }
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The window built as the command line builds it, with the mode list at the given index. */
    static HAM_convert window(int index) throws Exception {
        HAM_convert[] window = new HAM_convert[1];
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            window[0] = new HAM_convert();
            window[0].systemOptionComboBox.setSelectedIndex(index);
        });
        return window[0];
    }

    static int[] pixels(File file) throws IOException {
        return Converter.pixels(ImageIO.read(file));
    }

    static long colours(int[] pixels) {
        return Arrays.stream(pixels).distinct().count();
    }
}
