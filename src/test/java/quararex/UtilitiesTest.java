/*
 * Tests Utilities' spreadsheet reading, its execution-time log and its report writing without a
 * browser, by setting TestSuite's static lists and passing ExecutionData-shaped arrays directly.
 * The WriteResult tests build their input with report(), which removes one URL row, then check
 * SpeedTestResult.xlsx and the mail that arrives at the local SMTP server.
 */
package quararex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;


import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;

public class UtilitiesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void getURLListReadsEachExistingRowFromTheThird() throws Exception {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("Report");
        sheet.createRow(0).createCell(1).setCellValue("header");
        sheet.createRow(2).createCell(1).setCellValue(5);
        sheet.createRow(3).createCell(1).setCellValue("https://example.org/");
        sheet.createRow(5).createCell(1).setBlank();
        sheet.createRow(6).createCell(0).setCellValue("no URL cell");
        File file = folder.newFile("Input.xlsx");
        Inputs.write(workbook, file);
        Utilities.filepath = file.getPath();
        // Reading starts at the third row and skips rows that do not exist: row 2's number 5 is
        // read as "5.0", row 3 gives its URL, missing row 4 is skipped, and the blank cell in row
        // 5 and the missing column 1 cell in row 6 both give "".
        assertEquals(Arrays.asList("5.0", "https://example.org/", "", ""), Utilities.GetURLList("Report", 1));
    }

    @Test
    public void executionTimeIsLoggedAsHoursMinutesSeconds() {
        StringWriter log = Inputs.log();
        // 10:00:00 to 11:02:05 is 1 hour, 2 minutes and 5 seconds, logged with no zero padding.
        Utilities.calculateExecutionTime("17-12-2026_10-00-00", "17-12-2026_11-02-05");
        assertTrue(log.toString(), log.toString().contains("Total Execution Time = 1:2:5"));
    }

    // Each row has its load time on one side of its limit and its scores on the other
    static final String[] QUICK = {"C 75", "950 ms", "1.2 kB", "4", "https://tools.pingdom.com/results/1/",
        "60", "10 ms", "0.5 s", "0.10", "80", "5 ms", "0.2 s", "0.10", "C 75%", "0.3s", "1.2KB", "4", "https://gtmetrix.com/reports/1/"};
    /**
     * In SLOW only Pingdom's 4.2 s load time is over its limit; GTmetrix's 4.4s and the PageSpeed
     * times stay unmarked, as the assertions below require.
     */
    static final String[] SLOW = {"B 85", "4.2 s", "1.2 MB", "40", "https://tools.pingdom.com/results/2/",
        "90", "10 ms", "5.0 s", "0.10", "95", "5 ms", "2.0 s", "0.10", "B 85%", "4.4s", "1.2MB", "40", "https://gtmetrix.com/reports/2/"};

    /** An input whose Report sheet lacks its fourth row, with the settings as the program reads them. */
    File report(String recipient) throws Exception {
        // The four URLs fill rows 2 to 5, and removing row 3 drops the second one.
        File input = Inputs.input(folder.getRoot().toPath(), new String[0], "https://quick.example/", "https://gone.example/",
                "https://slow.example/", "https://failed.example/");
        XSSFWorkbook workbook = Inputs.read(input);
        workbook.getSheet("Report").removeRow(workbook.getSheet("Report").getRow(3));
        Inputs.write(workbook, input);
        TestSuite.Resultpath = folder.newFolder().getPath();
        // Index 4 of both lists controls mail: a "yes" flag in ToolList and the recipient in
        // Country; the other entries give each tool's on/off flag and region, plus "chrome" at
        // index 3.
        TestSuite.ToolList = new ArrayList<>(Arrays.asList("yes", "no", "yes", "chrome", recipient == null ? "no" : "yes"));
        TestSuite.Country = new ArrayList<>(Arrays.asList("USA_W", "", "USA", "", recipient == null ? "" : recipient));
        return new File(TestSuite.Resultpath, "SpeedTestResult.xlsx");
    }

    @Test
    public void writeResultFillsTheReportRowsAndMarksSlowOnes() throws Exception {
        File result = report(null);
        // A failed URL: "" in Pingdom's and GTmetrix's columns and null in PageSpeed's, which is
        // turned off; the blank row must still come out as "" in every column.
        String[] failed = new String[18];
        Arrays.fill(failed, 0, 5, "");
        Arrays.fill(failed, 13, 18, "");
        // The three data rows go to the sheet rows that remain, 2, 4 and 5, so the removed row 3
        // stays absent.
        Utilities.WriteResult(new String[][] {QUICK, SLOW, failed});
        XSSFWorkbook workbook = Inputs.read(result);
        assertEquals(-1, workbook.getSheetIndex("Property"));
        XSSFSheet sheet = workbook.getSheet("Report");
        assertNull(sheet.getRow(3));
        XSSFRow quick = sheet.getRow(2), slow = sheet.getRow(4), blank = sheet.getRow(5);
        // Data column j - 2 lands in sheet column j; only QUICK's low scores in columns 7 and 11
        // and SLOW's load time in column 3 may be marked.
        for (int j = 2; j <= 19; j++) {
            assertEquals(QUICK[j - 2], quick.getCell(j).getStringCellValue());
            assertEquals(SLOW[j - 2], slow.getCell(j).getStringCellValue());
            assertEquals("", blank.getCell(j).getStringCellValue());
            assertEquals("column " + j, j == 7 || j == 11, red(quick, j));
            assertEquals("column " + j, j == 3, red(slow, j));
            assertEquals("column " + j, false, red(blank, j));
        }
    }

    static boolean red(XSSFRow row, int column) {
        // A cell counts as marked when its style has a solid fill.
        return row.getCell(column).getCellStyle().getFillPattern() == FillPatternType.SOLID_FOREGROUND;
    }

    @Test
    public void writeResultMailsTheReportOnlyToAGivenRecipient() throws Exception {
        GreenMail mail = Inputs.smtp();
        try {
            // The recipient is given in mixed case but must arrive in lower case.
            report("QA@Reports.example");
            Utilities.WriteResult(new String[][] {QUICK, SLOW, SLOW});
            Inputs.assertReportMailedTo(mail, "qa@reports.example");

            // An empty recipient with mail still turned on must send nothing more, yet the report
            // file must still be written.
            report("");
            Utilities.WriteResult(new String[][] {QUICK, SLOW, SLOW});
            assertEquals(1, mail.getReceivedMessages().length);
            assertTrue(new File(TestSuite.Resultpath, "SpeedTestResult.xlsx").exists());
        } finally {
            mail.stop();
        }
    }
}
