/*
 * Runs each non-empty URL in the shared line list through the PageSpeed Insights web page and
 * stores the mobile and desktop results in columns 5 to 12 of ExecutionData row i. Each attempt
 * loads the page, submits the URL and waits for the progress indicator to vanish. It then reads
 * the first gauge and its field metrics, switches to the desktop tab, and reads the second gauge
 * and metrics. An error banner leads to one resubmit and then a skip. Any thrown exception blanks
 * the row and retries, for at most three attempts per URL.
 */
package quararex;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class GooglePageSpeedInsights extends TestSuite{
	
	/**
	 * There is no catch outside the per-URL try, so anything thrown outside it propagates to the
	 * caller through the declared exceptions.
	 */
	public static void SpeedTest() throws IOException, InterruptedException {
		
		for (int i = 0; i < line.size(); i++) 
 	    {
 	    	// Empty entries are skipped and their cells are left as they were.
 	    	if(!"".equals(line.get(i)))
 	    	{
 	    		boolean Status = true;
 	    		int maxtrycount = 0;
 	    		
 	    		while (Status)
 	    		{
 	    			try 
 	    			{
 	    				// Clearing Status first means the loop stops after this pass unless the
 	    				// catch sets it again. Because the page is loaded at the top of the try,
 	    				// each retry starts from a fresh form.
 	    				Status = false;
 	    				
 	    				driver.get("https://developers.google.com/speed/pagespeed/insights/");
 	    				Thread.sleep(2000);
 	    			    driver.findElement(By.name("url")).clear();
 	    			    driver.findElement(By.name("url")).sendKeys(line.get(i));
 	    			    driver.findElement(By.xpath("//*[@id='page-speed-insights']/div[1]/form/div[1]/div/div")).click();
 	    			    
 	    			   Thread.sleep(3000);
 	    			   // The sleep before this wait gives the progress indicator time to appear,
 	    			   // so the invisibility check does not pass at once; the analysis then has up
 	    			   // to 420 seconds.
 	    			   WebDriverWait wait = new WebDriverWait(driver, 420);
 	    			   wait.until(ExpectedConditions.invisibilityOfElementLocated(By.xpath("//div[@class='jfk-progressStatus']")));
 	    			  
 	    			   try
 	    			   {
 	    				   // When no error bar exists, findElement throws and the catch below only
 	    				   // prints the exception, so the normal path goes straight to reading
 	    				   // scores. A shown bar leads to exactly one resubmit.
 	    				   if (driver.findElement(By.xpath("//div[@class='error-bar']")).isDisplayed())
 	 					  {
 	    					   Utilities.takeSnapShot(GooglePageSpeedInsights.class.getSimpleName());
 	    					  log.info("GooglePageSpeedInsights - System will try to fetching data of same URL: " + line.get(i));
 	    					  
 	 	    			//Retry 
 	 					    driver.get("https://developers.google.com/speed/pagespeed/insights/");
 	 	    				Thread.sleep(2000);
 	 	    			    driver.findElement(By.name("url")).clear();
 	 	    			    driver.findElement(By.name("url")).sendKeys(line.get(i));
 	 	    			    driver.findElement(By.xpath("//*[@id='page-speed-insights']/div[1]/form/div[1]/div/div")).click();
 	 	    			    
 	 	    			   Thread.sleep(3000);
 	 	    			   wait.until(ExpectedConditions.invisibilityOfElementLocated(By.xpath("//div[@class='jfk-progressStatus']")));
 	 					  }
 	 	    			   
 	 	    			  // If the bar is still shown after the resubmit, all eight cells are
 	 	    			  // blanked and break ends the retry loop, skipping the remaining
 	 	    			  // attempts.
 	 	    			  if (driver.findElement(By.xpath("//div[@class='error-bar']")).isDisplayed())
 	 					  {
 	 	    				 ExecutionData [i][9] = "";
 			                 ExecutionData [i][10] = "";
 			                 ExecutionData [i][11] = "";
 			                 ExecutionData [i][12] = "";
 			                
 			                ExecutionData [i][5] = "";
 	 					    ExecutionData [i][6] = "";
 	 					    ExecutionData [i][7] = "";
 	 					    ExecutionData [i][8] = "";
 			                
 	 					  Utilities.takeSnapShot(GooglePageSpeedInsights.class.getSimpleName());
 	 					  log.info("GooglePageSpeedInsights - System will skip this URL(" + line.get(i) + ") and continue execution");
 	 					  break;
 	 					  }
 	    			   } 
 	    		       catch(Exception ex)
 	    		       {
 	    		    	   System.out.println(ex.toString());
 	    		       }
 	    			   wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("(//div[@class='lh-gauge__percentage'])[1]")));
 	 				   Thread.sleep(2000);
 				       String MobileScore = driver.findElement(By.xpath("(//div[@class='lh-gauge__percentage'])[1]")).getText();
 				       
 				       // An empty gauge text gets one more read after two seconds, and if it is
 				       // still empty the empty string is stored.
 				       if (MobileScore.isEmpty())
 				       {
 				    	 Thread.sleep(2000);
 				    	MobileScore = driver.findElement(By.xpath("(//div[@class='lh-gauge__percentage'])[1]")).getText();
 				       }
 						
 				       // These values stay null when neither field-data block exists. Page-level
 				       // data is preferred over origin-level data, and in both blocks the third
 				       // row gives FID, the second LCP and the fourth CLS.
 				       String MobileFID = null;
 				       String MobileLCP = null;
 				       String MobileCLS = null;
 				       
 				       if (driver.findElements(By.xpath("//div[@class='page-field-data']/div[2]/div[3]/div[1]/div")).size() > 0)
 						 {
 							MobileFID = driver.findElement(By.xpath("//div[@class='page-field-data']/div[2]/div[3]/div[1]/div")).getText();
  	 						MobileLCP = driver.findElement(By.xpath("//div[@class='page-field-data']/div[2]/div[2]/div[1]/div")).getText();
  	 						MobileCLS = driver.findElement(By.xpath("//div[@class='page-field-data']/div[2]/div[4]/div[1]/div")).getText();
 						 }
 						 else if (driver.findElements(By.xpath("//div[@class='origin-field-data']/div[2]/div[3]/div[1]/div")).size() > 0)
 						 {
 							MobileFID = driver.findElement(By.xpath("//div[@class='origin-field-data']/div[2]/div[3]/div[1]/div")).getText();
      						MobileLCP = driver.findElement(By.xpath("//div[@class='origin-field-data']/div[2]/div[2]/div[1]/div")).getText();
      						MobileCLS = driver.findElement(By.xpath("//div[@class='origin-field-data']/div[2]/div[4]/div[1]/div")).getText();
      						
 						 }
 						
 						 
 						//Desktop
 						 driver.findElement(By.xpath("//*[@id=':8']/div/div")).click();
 						 // After the switch to the desktop tab, a visible heading at this path
 						 // ends the URL with break and writes no cells in this attempt. If the
 						 // heading is absent, the exception leads to the error-message check
 						 // instead.
 						 try
 						 {
 							if (driver.findElement(By.xpath("//*[@id='page-speed-insights']/div[2]/div[2]/div[2]/div[1]/div/h3")).isDisplayed())
 							{
 								Utilities.takeSnapShot(GooglePageSpeedInsights.class.getSimpleName());
 								log.info("GooglePageSpeedInsights - System will skip this URL: " + line.get(i));
 								break;
 							
 							}
 						 }catch(Exception Ex) {
 							 
 							
 							 try
 	 								 {
 								 // An error message on the desktop side keeps the mobile results,
 								 // blanks desktop cells 9 to 12 and ends the URL. If the message
 								 // is absent, that exception is swallowed and reading continues.
 								 if (driver.findElement(By.xpath("//h3[contains(text(),'An error has occurred')]")).isDisplayed())
 								 {
 									ExecutionData [i][5] = MobileScore;
 	 								ExecutionData [i][6] = MobileFID;
 	 								ExecutionData [i][7] = MobileLCP;
 	 								ExecutionData [i][8] = MobileCLS;
 									
 				 					ExecutionData [i][9] = "";
 	 				                ExecutionData [i][10] = "";
 	 				                ExecutionData [i][11] = "";
 	 				                ExecutionData [i][12] = "";
 				 					Utilities.takeSnapShot(GooglePageSpeedInsights.class.getSimpleName());
 				 					log.info("GooglePageSpeedInsights - Desktop score not displayed for URL : " + line.get(i));
 				 					break;
 								 }							
 	 								 }catch(Exception e) {} 
 						 }
 																				
 						// Desktop values come from the second gauge and the second field-data
 						// block, with the same page-then-origin preference and row order as for
 						// mobile.
 						wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("(//div[@class='lh-gauge__percentage'])[2]")));
 						 Thread.sleep(2000);
 						 String DesktopScore = driver.findElement(By.xpath("(//div[@class='lh-gauge__percentage'])[2]")).getText();
 										
 						 
 						 String DesktopFID = null;
 					     String DesktopLCP = null;
 					     String DesktopCLS = null;
 						
 						 if (driver.findElements(By.xpath("(//div[@class='page-field-data'])[2]/div[2]/div[3]/div[1]/div")).size() > 0)
 						 {
 							DesktopFID = driver.findElement(By.xpath("(//div[@class='page-field-data'])[2]/div[2]/div[3]/div[1]/div")).getText();
 							DesktopLCP = driver.findElement(By.xpath("(//div[@class='page-field-data'])[2]/div[2]/div[2]/div[1]/div")).getText();
 							DesktopCLS = driver.findElement(By.xpath("(//div[@class='page-field-data'])[2]/div[2]/div[4]/div[1]/div")).getText();
 							
 						 }
 						 else if (driver.findElements(By.xpath("(//div[@class='origin-field-data'])[2]/div[2]/div[3]/div[1]/div")).size() > 0)
 						 {
 							DesktopFID = driver.findElement(By.xpath("(//div[@class='origin-field-data'])[2]/div[2]/div[3]/div[1]/div")).getText();
							DesktopLCP = driver.findElement(By.xpath("(//div[@class='origin-field-data'])[2]/div[2]/div[2]/div[1]/div")).getText();
			    			DesktopCLS = driver.findElement(By.xpath("(//div[@class='origin-field-data'])[2]/div[2]/div[4]/div[1]/div")).getText();
 						 }
 						 
 						//Report Log 
						log.info("GooglePageSpeedInsights - URL: " + line.get(i) + "	Mobile Score: " + MobileScore + "	Mobile FID: " +  MobileFID + "	Mobile LCP: " + MobileLCP + "	MobileCLS: " + MobileCLS + "	Desktop Score: " + DesktopScore + "	Desktop FID: " + DesktopFID + "	Desktop LCP: " + DesktopLCP + "	Desktop CLS: " + DesktopCLS);
						
						// Columns 5 to 8 take the mobile values and 9 to 12 the desktop values,
						// and any FID, LCP or CLS value may be null here.
						ExecutionData [i][5] = MobileScore;
						ExecutionData [i][6] = MobileFID;
						ExecutionData [i][7] = MobileLCP;
						ExecutionData [i][8] = MobileCLS;
						ExecutionData [i][9] = DesktopScore;
						ExecutionData [i][10] = DesktopFID;
						ExecutionData [i][11] = DesktopLCP;
						ExecutionData [i][12] = DesktopCLS;
						
						Thread.sleep(2000);
 	    				 				
					}catch (Exception ex){  
						
						 // Any exception in the attempt logs at most 500 characters of it, takes a
						 // snapshot and blanks all eight cells before the retry decision.
						 log.error("GooglePageSpeedInsights - Error Detail: " + StringUtils.substring(ex.toString(), 0, 500) + "...");
						 Utilities.takeSnapShot(GooglePageSpeedInsights.class.getSimpleName());
						 ExecutionData [i][9] = "";
				         ExecutionData [i][10] = "";
				         ExecutionData [i][11] = "";
				         ExecutionData [i][12] = "";
					     ExecutionData [i][5] = "";
					     ExecutionData [i][6] = "";
					     ExecutionData [i][7] = "";
					     ExecutionData [i][8] = "";
					     
					      					 
						 
						 // maxtrycount goes from 0 to 1 and then from 1 to 2 on the first two
						 // failures, and the third failure leaves Status false, so a URL gets at
						 // most three attempts.
						 if(maxtrycount < 2)
	 		    		 { 
	 		    			Status = true;
							log.info("GooglePageSpeedInsights - System will try to fetching data of same URL: " + line.get(i));
							maxtrycount++;
	 		    		 }
					}
	    		}
 	    	}  
 	    }						
	}
       
    
      
}
