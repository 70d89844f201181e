package quararex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Test input: a copy of the shipped Input.xlsx with the settings and URL rows a test gives. */
class Inputs {

    /** Copies Input.xlsx into dir and points the program at it; "Row,Column,value" settings are set in the Property sheet. */
    static File input(Path dir, String[] settings, String... urls) throws Exception {
        File file = dir.resolve("Input.xlsx").toFile();
        Files.copy(Path.of("Input.xlsx"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        XSSFWorkbook workbook;
        try (FileInputStream in = new FileInputStream(file)) {
            workbook = new XSSFWorkbook(in);
        }
        for (String setting : settings) {
            String[] parts = setting.split(",", 3);
            workbook.getSheet("Property").getRow(Integer.parseInt(parts[0])).createCell(Integer.parseInt(parts[1])).setCellValue(parts[2]);
        }
        for (int i = 0; i < urls.length; i++) {
            workbook.getSheet("Report").createRow(2 + i).createCell(0).setCellValue(i + 1);
            if (urls[i] != null) {
                workbook.getSheet("Report").getRow(2 + i).createCell(1).setCellValue(urls[i]);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        Utilities.filepath = file.getPath();
        return file;
    }

    /** Collects what the program logs from now on. */
    static StringWriter log() {
        StringWriter text = new StringWriter();
        TestSuite.log.addAppender(new WriterAppender(new PatternLayout("%m%n"), text));
        return text;
    }
}
