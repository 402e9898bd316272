import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip into a new temporary folder of its own, flat by file name.
 */
public class UnzipUtility {

    /**
     * Appends each extracted file to list in zip order. Directory entries are skipped.
     */
    public void unzip(String zipPath, ArrayList<File> list) throws IOException {
        File dir = Files.createTempDirectory("unzip").toFile();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                File file = new File(dir, new File(entry.getName()).getName());
                Files.copy(zip, file.toPath());
                list.add(file);
            }
        }
    }
}
