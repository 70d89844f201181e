/*
 * Reads one column per row from an input workbook, writes execution results into a copy of that
 * workbook, and supports a run with timing, screenshots and mailing of the report. GetURLList and
 * WriteResult both start at row index 2 and skip rows that are null. WriteResult fills the Report
 * sheet of the copy, marks values outside their limits in red, and may then pass the copied file
 * to SendEmail. The paths, logger, driver, date format, tool list and country list come from
 * TestSuite.
 */
package quararex;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;

public class Utilities extends TestSuite {	
		
	/**
	 * The input workbook is looked up in the working directory.
	 */
	static String filepath = currentDir.getAbsolutePath() + File.separator + "Input.xlsx";
		
	/**
	 * Loads the whole workbook into memory, so the stream can be closed at once, and returns the
	 * column's values in row order. A null row adds nothing and a missing cell adds an empty
	 * string. Formula and error cells fall to the default case and add nothing, so list positions
	 * can drift from row numbers. Numbers come back in double form, so 5 reads as "5.0".
	 */
	public static ArrayList<String> GetURLList(String SheetName, int colIndex) throws IOException {
	    ArrayList<String> line = new ArrayList<String>();
	       
		FileInputStream fis = new FileInputStream(new File(filepath));
		XSSFWorkbook workbook = new XSSFWorkbook(fis);
		fis.close();
		XSSFSheet sheet = workbook.getSheet(SheetName);		
              
		// loop through each row starting from row index 2
		for ( int rowIndex = 2; rowIndex <= sheet.getLastRowNum(); rowIndex ++ ) {
			XSSFRow row = sheet.getRow( rowIndex );            	
        	if (row != null) {
        		XSSFCell cell;
	            cell = row.getCell( colIndex );
	            if (cell != null) {	            		            	
	            	switch (cell.getCellTypeEnum()) {
	            		case NUMERIC:
		                    line.add(String.valueOf(cell.getNumericCellValue()));
		                    break;
		                case STRING:	                	
		                	line.add(String.valueOf(cell.getStringCellValue()));
		                    break;
		                case BLANK:
		                	line.add("");
		                	break;
		                case BOOLEAN:
		                	line.add(String.valueOf(cell.getBooleanCellValue()));
		                    break;
		                default:
		                	break;
	            	} 
	              
		          } else {		            
		               line.add("");            
		          }
        		}
        	}     
		workbook.close();
		return line;
    }	
	
	/**
	 * Works on a copy, so the input workbook stays unchanged, and REPLACE_EXISTING overwrites any
	 * earlier result file. Any exception inside the try is only logged, and the mail step after it
	 * still runs with whatever file sits at ResultFile.
	 */
	public static void WriteResult(String[][] ExecutionData) throws IOException {
		log.info("Start Report Generation");
		
		//Copy Input file as result file before making changes
		String ResultFile = null;		
		
		try {	
			ResultFile = Resultpath + File.separator + "SpeedTestResult.xlsx";
			Files.copy(Paths.get(filepath), Paths.get(ResultFile), StandardCopyOption.REPLACE_EXISTING);
			
			FileInputStream fis = new FileInputStream(new File(ResultFile));
			XSSFWorkbook workbook = new XSSFWorkbook(fis);	
			fis.close();
			// All flagged cells share this one style and set it to the same solid red, so they
			// look identical and only one style is added to the workbook.
			XSSFCellStyle style = workbook.createCellStyle();
			
			// getSheetIndex returns -1 when there is no Property sheet. removeSheetAt then throws,
			// and the catch below ends the report.
			int SheetIndex = workbook.getSheetIndex("Property");
			workbook.removeSheetAt(SheetIndex);
			
			XSSFSheet sheet = workbook.getSheet("Report");         
			
			XSSFRow row;
			XSSFCell cell;
			
			Double temp = 0.0;
			// Counts only non-null report rows, so data row k fills the k-th non-null sheet row
			// from index 2.
			int Resultrow = 0;
			
			// Loop through each row starting from row index 2
			for ( int i = 2; i <= sheet.getLastRowNum(); i ++ ) {
				row = sheet.getRow(i);           	            	
				if (row != null) {
					// Loop through each columns and set the corresponding value from execution data
					for ( int j = 2; j <= 19; j++ ) {
						// createCell replaces any cell already at j, which drops its old value and
						// style before the result is written.
						try { row.createCell(j);}					
						catch (Exception e) {}
						 
						cell = row.getCell(j);		            		 
						// Columns 2 to 19 take data indices 0 to 17, so each data row needs at
						// least 18 entries. Column 3 reads index 1, column 7 reads index 5 and
						// column 11 reads index 9.
						cell.setCellValue(ExecutionData[Resultrow][j-2]);		            	
						// A tool switched off leaves null and a failed URL blank: written empty, no fill
						if (StringUtils.isBlank(ExecutionData[Resultrow][j-2])) continue;
		               
						//Fill cell in red if Time is 4 seconds or more
						if (j == 3) {
							 // Strips everything but digits and dots, so "4.2 s" gives 4.2.
							 temp = Double.parseDouble(ExecutionData[Resultrow][j-2].replaceAll("[^\\d.]", ""));
							// Values in milliseconds are never flagged: "850 ms" parses but stays
							// plain, while "4.2 s" gives 4.2, which is at least 4, so the cell
							// turns red. A non-blank value with no digits leaves an empty string,
							// parseDouble throws, and the catch below ends the report.
							if (!ExecutionData[Resultrow][j-2].contains("ms")  && temp >= 4) {
								style.setFillForegroundColor(new XSSFColor(new Color(255,0,0)));
								style.setFillPattern(FillPatternType.SOLID_FOREGROUND);		
								cell.setCellStyle(style);				  
							}
						}
		            
						//Fill cell in red if Performance is less than 75
						else if (j == 7) {
							// Parsed the same way: "72" gives 72, which is below 75, so the cell
							// turns red, while "75" stays plain.
							temp = Double.parseDouble(ExecutionData[Resultrow][j-2].replaceAll("[^\\d.]", ""));
							if (!ExecutionData[Resultrow][j-2].contains("ms")  && temp < 75) {
								style.setFillForegroundColor(new XSSFColor(new Color(255,0,0)));
								style.setFillPattern(FillPatternType.SOLID_FOREGROUND);		            			
								cell.setCellStyle(style);		
							}
						}
		            
						//Fill cell in red if PageSpeed is less than 85
						else if (j == 11) {
							// "84.5" is below 85 and turns red. Text containing "ms" is not
							// flagged here either.
							temp = Double.parseDouble(ExecutionData[Resultrow][j-2].replaceAll("[^\\d.]", ""));
							if (!ExecutionData[Resultrow][j-2].contains("ms")  && temp < 85) {
								style.setFillForegroundColor(new XSSFColor(new Color(255,0,0)));
								style.setFillPattern(FillPatternType.SOLID_FOREGROUND);		            			
								cell.setCellStyle(style);
							}
						}		            	
					}
				// Advanced inside the null check, so a null sheet row uses up no data row.
				Resultrow = Resultrow + 1;
				}       
			}		
		
			//Write the workbook in file system
			try (FileOutputStream fos = new FileOutputStream(new File(ResultFile))) {
				// Writes back over the same copied file, and try-with-resources closes the stream
				// even if the write fails.
				workbook.write(fos);
			}
			workbook.close();
         
			log.info("End Report Generation");
		}
		catch (Exception Ex) {log.error("Error in Report Generation - " + Ex.toString());}
       
		// Mailing runs when ToolList entry 4 is "yes" in any case, and Country entry 4,
		// lowercased, is the recipient string. It runs even when report generation failed above.
		if ((ToolList.get(4).toLowerCase().equals("yes")) && (!Country.get(4).toLowerCase().isEmpty())) {			
			SendEmail(Country.get(4).toLowerCase(), ResultFile);			
		}		
	}
	
	
	/**
	 * Logs the difference as hours:minutes:seconds without zero padding. Hours wrap at 24, so
	 * whole days are dropped; for example, a gap of 3,725,000 ms logs 1:2:5. Both strings must
	 * match dateFormat, and a parse failure is logged cut to 500 characters.
	 */
	public static void calculateExecutionTime(String dateStart, String dateStop) {
		 
        Date d1 = null;
        Date d2 = null;
 
        try {
            d1 = dateFormat.parse(dateStart);
            d2 = dateFormat.parse(dateStop);
 
            // Get difference of two dates in milliseconds
            long diff = d2.getTime() - d1.getTime();
 
            // get difference in seconds
            long diffSeconds = diff / 1000 % 60;
 
            // Get difference in minutes
            long diffMinutes = diff / (60 * 1000) % 60;
 
            // Get difference in hours
            long diffHours = diff / (60 * 60 * 1000) % 24;           
            
            // Log Execution Time
            log.info("Total Execution Time = " + diffHours + ":" + diffMinutes + ":" + diffSeconds); 
        }
        catch (Exception ex) {
        	log.error("CalculateExecutionTime - Error Detail: " + StringUtils.substring(ex.toString(), 0, 500) + "...");
        }
    }
	
	/**
	 * Casts the shared driver to TakesScreenshot, and any failure, including that cast, is only
	 * logged. The file name joins className with the current time in dateFormat, so two shots with
	 * the same formatted time overwrite each other.
	 */
	public static void takeSnapShot(String className){

    	try {
    		//Convert web driver object to TakeScreenshot
    		TakesScreenshot scrShot = ((TakesScreenshot) driver);    		
    		//Call getScreenshotAs method to create image file
    		File SrcFile = scrShot.getScreenshotAs(OutputType.FILE);    		 
    		//Build destination file path
    		File DestFile = new File(Resultpath + File.separator + className + "_" + dateFormat.format(new Date()) + ".png");    		 
    		//Copy file at destination
    		FileUtils.copyFile(SrcFile, DestFile);
    	}
    	catch (Exception ex) {
            log.error("TakeSnapShot - Error Detail: " + StringUtils.substring(ex.toString(), 0, 500) + "...");
	  	}
	}

	
	/**
	 * Sends the report over SMTP with STARTTLS on port 587, with the Authenticator supplying the
	 * credentials below. InternetAddress.parse accepts a comma-separated list, so to can name
	 * several recipients. MessagingException is only logged, while UnsupportedEncodingException
	 * from the sender's display name is thrown to the caller.
	 */
	public static void SendEmail(String to, String filename) throws UnsupportedEncodingException {
		final String from = "speedtest.reports@mailer.example";
		final String username = "speedtest-reports";
		final String password = "<PASSWORD>";
	
		// Assuming you are sending email through gmail SMTP
		String host = "smtp.gmail.com";			
		Properties props = new Properties();		
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", "587");
 
		// Get the default Session object.
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(username, password);
			}
		});
 
		try {			
			Message message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from, "Sample Co QA Department"));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject("Page Speed Test Report");			
			// The message is multipart, with an HTML body first and the file attached after it.
			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent("Hi<br/><br/>Please find attached page speed test report<br/><br/>Regards,<br/> QA Department","text/html");
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);
			messageBodyPart = new MimeBodyPart();			 
			DataSource source = new FileDataSource(filename);
			messageBodyPart.setDataHandler(new DataHandler(source));
			// The attachment is always named SpeedTestResult.xlsx, whatever path filename holds.
			messageBodyPart.setFileName("SpeedTestResult.xlsx");			 
			multipart.addBodyPart(messageBodyPart);			 
			message.setContent(multipart);
			Transport.send(message);
			
			log.info("Result has been sent successfully by email");

		} catch (MessagingException e) {
			log.error(e.toString());
		}
	}
}
