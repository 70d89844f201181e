/*
 * Drives a browser through the GTmetrix site to measure each URL in the shared line list and
 * stores the results in the shared ExecutionData table. SpeedTest logs in once and then handles
 * each non-empty URL in turn. For each one it fills the analysis form, ticks the stop-onload
 * option when Other.get(2) says yes, picks a test region from Country.get(2) and submits. It then
 * reads the grade, fully loaded time, page size, request count and report URL from the report
 * page. Row i of ExecutionData matches index i of line, columns 13 to 17 hold this file's results,
 * and any failure outside the per-URL handling ends the whole run.
 */
package quararex;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class GTMetrix extends TestSuite {
	
	/**
	 * Writes ExecutionData[i][13] through ExecutionData[i][17], so each row needs at least 18
	 * columns and there must be a row for every index of line.
	 */
	public static void SpeedTest() throws IOException, InterruptedException {
		
		// The same wait is reused for the home page, the form and the report, so a slow analysis
		// has up to 420 seconds before the wait throws.
		WebDriverWait wait = new WebDriverWait(driver, 420);
		
		try {
			
			driver.get("https://gtmetrix.com");
			// Waits for whichever of the two entry points appears, so the next block can try the
			// login link first and fall back to the menu.
			wait.until(ExpectedConditions.or(ExpectedConditions.visibilityOfElementLocated(By.linkText("Log In")),ExpectedConditions.visibilityOfElementLocated(By.className("site-nav-menu"))));
			
			try{
				driver.findElement(By.linkText("Log In")).click();
			}catch(Exception e) {
				driver.findElement(By.className("site-nav-menu")).click();
			}
			
			// The fixed pauses give the login form time to render before typing and before the
			// submit button, which is found by its position path.
			Thread.sleep(2000);
			driver.findElement(By.id("li-email")).sendKeys("speedtest-user@account.example");
			driver.findElement(By.id("li-password")).sendKeys("PASSWORD_PLACEHOLDER");
			Thread.sleep(500);
			driver.findElement(By.xpath("//*[@id='menu-site-nav']/div[2]/div[1]/form/div[4]/button")).click();
			
			
			// Empty entries in line are skipped and their row is left untouched; every other URL
			// gets up to three attempts, driven by Status and maxtrycount.
			for (int i = 0; i < line.size(); i++) 
	 	    {
	 	    	if(!"".equals(line.get(i)))
	 	    	{
	 	    		boolean Status = true;
	 	    		int maxtrycount = 0;
	 	    		
	 	    		while (Status)
	 	    		{
	 	    			try 
	 	    			{
	 	    				// Status is cleared first so the loop ends after this pass unless the
	 	    				// catch below sets it again.
	 	    				Status = false;
	 	    				
	 	    				wait.until(ExpectedConditions.elementToBeClickable(By.xpath("/html/body/div[1]/main/article/form/div[3]/a")));
	 	    				driver.findElement(By.name("url")).clear();
	 	    				driver.findElement(By.name("url")).sendKeys(line.get(i));
	 	    				
	 	    				// The value is lowercased before the comparison, so 'Yes' or 'YES'
	 	    				// also ticks the option.
	 	    				if(Other.get(2).toLowerCase().equals("yes")){
	 	    					
	 	    					driver.findElement(By.id("af-info-stop_onload")).click();
	 	    				}
	 	    				
	 	    				driver.findElement(By.xpath("/html/body/div[1]/main/article/form/div[3]/a")).click();
	 	    				
	 	    				wait.until(ExpectedConditions.elementToBeClickable(By.id("af-region")));
	 	    				driver.findElement(By.id("af-region")).click();
	 	    						 	    	 
	 						    // Each country name selects a fixed option position in the region
	 						    // dropdown, and USA and any unlisted name both select the first
	 						    // option. Inside this switch, break only leaves the switch.
	 						    switch (Country.get(2)){
	 						    	case "India":
	 						    		driver.findElement(By.xpath("//*[@id=\"af-region\"]/option[4]")).click();			    			
	 						    		break;
	 						    		
	 						    	case "UK":
	 						    		driver.findElement(By.xpath("//*[@id=\"af-region\"]/option[3]")).click();
	 						    		break;
	 						    		
	 						    	case "China":
	 						    		driver.findElement(By.xpath("//*[@id=\"af-region\"]/option[2]")).click();
	 						    		break;
	 						    		
	 						    	case "Australia":
	 						    		driver.findElement(By.xpath("//*[@id=\"af-region\"]/option[5]")).click();
	 						    		break;
	 						    		
	 						    	case "Canada":
	 						    		driver.findElement(By.xpath("//*[@id=\"af-region\"]/option[7]")).click();
	 						    		break;
	 	    		
	 						    	case "Brazil":
	 						    		driver.findElement(By.xpath("//*[@id=\"af-region\"]/option[6]")).click();
	 						    		break;
	 						    		
	 						    	case "USA":
	 						    		driver.findElement(By.xpath("//*[@id=\"af-region\"]/option[1]")).click();
	 						    		break;
	 						    		
	 						    	default:
	 						    		driver.findElement(By.xpath("//*[@id=\"af-region\"]/option[1]")).click();
	 						    		break;
	 						    }
	 						   
	 						   Thread.sleep(500);
	 						   driver.findElement(By.xpath("//*[@class='analyze-form-button']/button")).click();
	 						   
	 						  Thread.sleep(500);
	 						   // When no tooltip is present, findElement throws and the empty
	 						   // catch swallows it, so the run goes straight on to the report.
	 						   try {
	 							   // A visible tooltip means the URL was rejected; retry once, then skip it
	 							   if (driver.findElement(By.className("tooltipster-content")).isDisplayed())
	 							   {
	 								   log.info("GTMetrix - System will try to fetching data of same URL: " + line.get(i));
	 								   driver.findElement(By.name("url")).clear();
	 								   driver.findElement(By.name("url")).sendKeys(line.get(i));
	 								   driver.findElement(By.xpath("//*[@class='analyze-form-button']/button")).click();
	 								   Thread.sleep(500);
	 								   
	 							   }
	 							  
	 							  // If a tooltip is still shown after the resubmit, this URL is
	 							  // over: its cells are blanked and break leaves the retry loop
	 							  // without using the remaining attempts.
	 							  if (driver.findElement(By.className("tooltipster-content")).isDisplayed())
	 							   {
	 								 Utilities.takeSnapShot(GTMetrix.class.getSimpleName());
	 								 driver.findElement(By.xpath("/html/body/div[1]/main/article/form/div[3]/a")).click();
	 								 log.info("GTMetrix - System will skip this URL(" + line.get(i) + ") and continue execution");
	 								
	 								ExecutionData [i][13] = "";
		 				            ExecutionData [i][14] = "";
		 				            ExecutionData [i][15] = "";
		 				            ExecutionData [i][16] = "";
		 				            ExecutionData [i][17] = "";	
		 				            break;
	 							   
	 							   }
	 							  
	 							  
	 						   }catch(Exception ex) {
	 						  }
	 						   
	 						  // Only once the browser is on a report URL are the report values
	 						  // read.
	 						  wait = new WebDriverWait(driver, 420);
	 						 wait.until(ExpectedConditions.urlContains("gtmetrix.com/reports"));
	 						 
	 						 wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[@class='report-page-details']/div/div[1]/span")));
	                          String region = driver.findElement(By.xpath("/html/body/div[1]/main/article/div[1]/div[2]/div/div[1]/div[2]/div")).getText();
	                          String browser = driver.findElement(By.xpath("/html/body/div[1]/main/article/div[1]/div[2]/div/div[1]/div[3]/div")).getText();
	                         
	                          // Only the text before the first comma is logged as the browser.
	                          String [] split = browser.split(",",0);
	                          
	                          String URL = driver.getCurrentUrl();
	                          String FullyLoadedTime = driver.findElement(By.xpath("//*[@class='report-page-details']/div/div[1]/span")).getText();
	                          String TotalPageSize = driver.findElement(By.xpath("//*[@class='report-page-details']/div/div[2]/span")).getText();
	                          String Requests = driver.findElement(By.xpath("//*[@class='report-page-details']/div/div[3]/span")).getText();
	                          String Grade = driver.findElement(By.xpath("/html/body/div[1]/main/article/div[2]/div[1]/div/div[1]/span/i")).getAttribute("class");
	                          String Score = driver.findElement(By.xpath("/html/body/div[1]/main/article/div[2]/div[1]/div/div[1]/span/span")).getText();
	                          // The grade letter is the last character of the icon's class. For a
	                          // class ending in 'B' and a score text of '87%', the cell becomes 'B
	                          // 87%'.
	                          Grade = Grade.charAt(Grade.length()-1) + " " +  Score;
	                            
	                         
	                          ExecutionData [i][13] = Grade;
	                          ExecutionData [i][14] = FullyLoadedTime;
	                          ExecutionData [i][15] = TotalPageSize;
	                          ExecutionData [i][16] = Requests;
	                          ExecutionData [i][17] = URL;
	                          
	                          
	                          log.info("GTMetrix - URL: " + line.get(i) + "	Region = " + region + "	Browser = " + split[0] + "	Result URL: " + URL + "	PageSpeed Score: " + Grade + "	Fully Loaded Time: " + FullyLoadedTime + "	Total Page Size: " +TotalPageSize + "	Requests: " + Requests);
	                          
	                          // The last URL leaves the browser on its report, while earlier ones
	                          // return to the home page so the next pass finds the form.
	                          if (i < line.size()-1) 
	                          { 
	                        	  driver.get("https://gtmetrix.com/");
	                          }
	                          
	 								    			
						}catch (Exception ex){  
							 log.error("GTMetrix - Error Detail: " +StringUtils.substring(ex.toString(), 0, 500) + "...");
							 Utilities.takeSnapShot(GTMetrix.class.getSimpleName());
							 // The row is blanked on every failure, so a URL that fails all its
							 // attempts ends with empty cells rather than partial ones.
							 ExecutionData [i][13] = "";
							 ExecutionData [i][14] = "";
							 ExecutionData [i][15] = "";
							 ExecutionData [i][16] = "";
							 ExecutionData [i][17] = "";							
							 
							 // maxtrycount goes from 0 to 1 after the first failure and from 1 to
							 // 2 after the second, and the third failure stops the loop, which
							 // gives three attempts. Reloading the home page puts the form back
							 // for the retry.
							 if(maxtrycount < 2)
		 		    		 { 
		 		    			Status = true;
								log.info("GTMetrix - System will try to fetching data of same URL: " + line.get(i));
								maxtrycount++;
								
								driver.get("https://gtmetrix.com/");
		 		    		 }
						}
	 	    		}
	 	    	}
	 	    }	
		}
		
		catch(Exception ex) 
		{
			// Failures outside the per-URL handling, such as during login, end the whole run after
			// logging at most 500 characters of the error and taking a snapshot.
			log.error("GTMetrix - Error Detail: " +StringUtils.substring(ex.toString(), 0, 500) + "...");
			Utilities.takeSnapShot(GTMetrix.class.getSimpleName());
		}   
	}
}
