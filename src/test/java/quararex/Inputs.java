/*
 * Prepares each test's input and observers: input() copies the project's Input.xlsx into the
 * test's folder, writes Property-sheet settings and numbered Report-sheet URLs through read and
 * write, then points the static Utilities.filepath at the copy, so it must run before the program
 * opens the file. log() and smtp() capture what the program logs and mails, and
 * assertReportMailedTo checks that exactly one report mail arrived.
 */
package quararex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** What the tests share: their Input.xlsx, the program's log and the SMTP stand-in. */
class Inputs {

    /** Copies Input.xlsx into dir and points the program at it; "Row,Column,value" settings are set in the Property sheet. */
    static File input(Path dir, String[] settings, String... urls) throws Exception {
        File file = dir.resolve("Input.xlsx").toFile();
        Files.copy(Path.of("Input.xlsx"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        XSSFWorkbook workbook = read(file);
        for (String setting : settings) {
            // The limit of 3 keeps commas inside the value, so "6,2,a,b" sets row 6, column 2 to
            // "a,b"; the row must already exist in the template, and createCell replaces any cell
            // already in that column.
            String[] parts = setting.split(",", 3);
            workbook.getSheet("Property").getRow(Integer.parseInt(parts[0])).createCell(Integer.parseInt(parts[1])).setCellValue(parts[2]);
        }
        for (int i = 0; i < urls.length; i++) {
            // URLs start at the third row, with serials from 1 in column 0; a null URL keeps its
            // serial but gets no column 1 cell, so {a, null} fills rows 2 and 3 numbered 1 and 2,
            // with a URL only in row 2.
            workbook.getSheet("Report").createRow(2 + i).createCell(0).setCellValue(i + 1);
            if (urls[i] != null) {
                workbook.getSheet("Report").getRow(2 + i).createCell(1).setCellValue(urls[i]);
            }
        }
        write(workbook, file);
        Utilities.filepath = file.getPath();
        return file;
    }

    static XSSFWorkbook read(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return new XSSFWorkbook(in);
        }
    }

    static void write(XSSFWorkbook workbook, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
    }

    /** Collects what the program logs from now on. */
    static StringWriter log() {
        StringWriter text = new StringWriter();
        // The "%m%n" layout keeps only each message and a newline, which the tests' checks for
        // "\n" depend on.
        TestSuite.log.addAppender(new WriterAppender(new PatternLayout("%m%n"), text));
        return text;
    }

    /** The SMTP stand-in where the program sends its mail (smtp.gmail.com:587 through stubs/hosts), taking any login. */
    static GreenMail smtp() {
        GreenMail mail = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        // Started before it is returned; callers stop it in a finally block so the next test can
        // bind port 587 again.
        mail.start();
        return mail;
    }

    static void assertReportMailedTo(GreenMail mail, String recipient) throws Exception {
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals(recipient, received[0].getAllRecipients()[0].toString());
        // Only the first recipient is compared, and body part 1, the second part, must be the
        // attached workbook.
        assertEquals("SpeedTestResult.xlsx", ((Multipart) received[0].getContent()).getBodyPart(1).getFileName());
    }
}
