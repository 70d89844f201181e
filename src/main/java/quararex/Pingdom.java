/*
 * Runs a speed test for each URL in the shared `line` list through the Pingdom web tool. It drives
 * the shared browser and stores five readings per URL in columns 0 to 4 of `ExecutionData`. For
 * each URL it loads the tool page, enters the URL, picks a test region from `Country.get(0)`,
 * starts the test and waits for either a results heading or an error heading. On an error heading
 * it resubmits once and blanks the row if that also fails; otherwise it polls the metrics until
 * they stop changing and then reads them. `TestSuite.main` must have created `driver` and filled
 * `line`, `Country` and `ExecutionData` before this is called.
 */
package quararex;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Pingdom extends TestSuite
{
    public static void SpeedTest() throws IOException, InterruptedException
    {
        // Row `i` of `ExecutionData` belongs to entry `i` of `line`, so results stay aligned with
        // the input rows.
        for(int i=0;i<line.size();i++)
        {
            // Empty entries are skipped and their rows keep the null values the new array was
            // created with.
            if(!"".equals(line.get(i)))
            {
                // `Status` drives the retry loop, and only the catch block sets it back to true.
                boolean Status=true;
                // Counts retries of the current URL; it starts at zero for each new URL.
                int maxtrycount=0;
                while(Status)
                {
                    try
                    {
                        // Cleared at the start of each attempt, so a pass that finishes, or the
                        // break below, ends the `while` loop.
                        Status=false;
                        driver.get("https://tools.pingdom.com");
                        Thread.sleep(1000);//Pingdom Page Loaded
                        driver.findElement(By.id("urlInput")).clear();
                        driver.findElement(By.id("urlInput")).sendKeys(line.get(i));
                        Thread.sleep(500);
                        // Opens the region dropdown so that the option clicked below can be found.
                        driver.findElement(By.xpath(".//app-select[@class='ng-tns-c3-0']")).click();
                        Thread.sleep(500);
                        // Region values are matched exactly and case-sensitively. Any value not
                        // listed falls to the default branch, Washington.
                        String Region;
                        switch (Country.get(0))
                        {
                            case "Brazil":
                                Region = "Brazil";
                                break;
                            case "Germany":
                                Region = "Germany";
                                break;
                            case "Australia":
                                Region = "Sydney";
                                break;
                            case "Japan":
                                Region = "Japan";
                                break;
                            case "UK":
                                Region = "United Kingdom";
                                break;
                            case "USA_SF":
                                Region = "Francisco";
                                break;
                            case "USA_W":
                                Region = "Washington";
                                break;
                            default:
                                Region = "Washington";
                                break;
                        }
                        // The option is matched by contained text; for example, `Country` value
                        // "Australia" gives Region "Sydney", so the option whose text contains
                        // "Sydney" is clicked.
                        driver.findElement(By.xpath(".//app-select/div/div[contains(string(),'" + Region + "')]")).click();
                        Thread.sleep(500);
                        driver.findElement(By.xpath(".//input[@value='START TEST']")).click();
                        // The wait lasts up to 420 seconds; if neither heading becomes clickable,
                        // `until` throws and the outer catch treats it as a failed attempt.
                        WebDriverWait wait = new WebDriverWait(driver,420);
                        wait.until(ExpectedConditions.or(
                                ExpectedConditions.elementToBeClickable(By.xpath(".//h3[contains(string(),'Your Results')]")),
                                ExpectedConditions.elementToBeClickable(By.xpath(".//h3[contains(string(),'something went wrong')]"))));
                        // When no error heading exists, `findElement` throws and the empty catch
                        // swallows it, so the normal path goes on to read the metrics.
                        try
                        {
                            // An error heading after the first submission triggers one
                            // resubmission with the same URL.
                            if(driver.findElement(By.xpath(".//h3[contains(string(),'something went wrong')]")).isDisplayed())
                            {
                                log.info("Pingdom - System will try to fetching data of same URL: " + line.get(i));
                                driver.get("https://tools.pingdom.com");
                                Thread.sleep(1000);//Pingdom Page Loaded
                                driver.findElement(By.id("urlInput")).clear();
                                driver.findElement(By.id("urlInput")).sendKeys(line.get(i));
                                Thread.sleep(500);
                                driver.findElement(By.xpath(".//app-select[@class='ng-tns-c3-0']")).click();
                                Thread.sleep(500);
                                // The resubmission picks the same region as the first attempt.
                                driver.findElement(By.xpath(".//app-select/div/div[contains(string(),'" + Region + "')]")).click();
                                Thread.sleep(500);
                                driver.findElement(By.xpath(".//input[@value='START TEST']")).click();
                                wait = new WebDriverWait(driver,420);
                                wait.until(ExpectedConditions.or(
                                        ExpectedConditions.elementToBeClickable(By.xpath(".//h3[contains(string(),'Your Results')]")),
                                        ExpectedConditions.elementToBeClickable(By.xpath(".//h3[contains(string(),'something went wrong')]"))));
                            }
                            // An error heading that is still shown after the resubmission means
                            // the URL is given up without using the retry counter.
                            if(driver.findElement(By.xpath(".//h3[contains(string(),'something went wrong')]")).isDisplayed())
                            {
                                ExecutionData[i][0] = "";//PageSpeedGrade
                                ExecutionData[i][1] = "";//LoadTime
                                ExecutionData[i][2] = "";//PageSize
                                ExecutionData[i][3] = "";//Page Request
                                ExecutionData[i][4] = "";//Result URL
                                Utilities.takeSnapShot(Pingdom.class.getSimpleName());
                                log.info("Pingdom - System will skip this URL("+line.get(i)+")and continue execution");
                                // This break leaves the `while` loop, not just the try, and
                                // because `Status` is false the next URL follows.
                                break;
                            }
                        }
                        catch (Exception E)
                        {
                        }
                        // The page address after the test is kept as the result URL.
                        String URL=driver.getCurrentUrl();
                        String Requests=driver.findElement(By.xpath("//app-metric[@name='Requests']/div[2]")).getText();
                        String loadtime=driver.findElement(By.xpath("//app-metric[@name='Load time']/div[2]")).getText();
                        String PageSize=driver.findElement(By.xpath("//app-metric[@name='Page size']/div[2]")).getText();
                        // Poll until the metrics stop changing
                        for(int j=0;j<50;j++)
                        {
                            Thread.sleep(10000);
                            String Requeststemp=driver.findElement(By.xpath("//app-metric[@name='Requests']/div[2]")).getText();
                            String loadtimetemp=driver.findElement(By.xpath("//app-metric[@name='Load time']/div[2]")).getText();
                            String PageSizetemp=driver.findElement(By.xpath("//app-metric[@name='Page size']/div[2]")).getText();
                            // When all three readings equal the previous ones, the row is blanked
                            // and polling ends; the values written below then overwrite the
                            // blanks.
                            if(Requests.equals(Requeststemp) && loadtime.equals(loadtimetemp) && PageSize.equals(PageSizetemp))
                            {
                                Requests=driver.findElement(By.xpath("//app-metric[@name='Requests']/div[2]")).getText();
                                ExecutionData[i][0] = "";//PageSpeedGrade
                                ExecutionData[i][1] = "";//LoadTime
                                ExecutionData[i][2] = "";//PageSize
                                ExecutionData[i][3] = "";//Page Request
                                ExecutionData[i][4] = "";//Result URL
                                break;
                            }
                            // The current readings become the baseline for the next comparison.
                            Requests=Requeststemp;
                            loadtime=loadtimetemp;
                            PageSize=PageSizetemp;
                        }
                        // The grade is the badge text and the text beside it, joined by a space.
                        String grade=driver.findElement(By.xpath("//*[@name='Performance grade']/app-grade-badge/span")).getText();
                        grade=grade.concat(" ").concat(driver.findElement(By.xpath("//*[@name='Performance grade']/div[2]")).getText());
                        // Load time and page size are read again here, while `Requests` keeps the
                        // value from the polling loop.
                        String Loadtime=driver.findElement(By.xpath("//app-metric[@name='Load time']/div[2]")).getText();
                        String Pagesize=driver.findElement(By.xpath("//app-metric[@name='Page size']/div[2]")).getText();
                        log.info("Pingdom - URL: "+ line.get(i) + "\tResult URL: " + URL + "\tGrade: "+grade+ "\tLoad Time: "+Loadtime+"\tPage Size: "+Pagesize+"\tRequests: " + Requests);
                        ExecutionData[i][0] = grade;//PageSpeedGrade
                        ExecutionData[i][1] = Loadtime;//LoadTime
                        ExecutionData[i][2] = Pagesize;//PageSize
                        ExecutionData[i][3] = Requests;//Page Request
                        ExecutionData[i][4] = URL;//Result URL
                        Thread.sleep(2000);
                    }
                    catch (Exception ex)
                    {
                        // The exception text is cut to at most 500 characters.
                        log.error("Pingdom - Error Detail: " + StringUtils.substring(ex.toString(),0, 500) + "...");
                        Utilities.takeSnapShot(Pingdom.class.getSimpleName());
                        // The row is blanked on every failure, so a URL whose last attempt fails
                        // ends with empty results.
                        ExecutionData[i][0] = "";//PageSpeedGrade
                        ExecutionData[i][1] = "";//LoadTime
                        ExecutionData[i][2] = "";//PageSize
                        ExecutionData[i][3] = "";//Page Request
                        ExecutionData[i][4] = "";//Result URL
                        // With `maxtrycount` at 0 or 1 the same URL is tried again, so a URL gets
                        // at most three attempts; a third failure leaves `Status` false.
                        if (maxtrycount < 2)
                        {
                            Status = true;
                            log.info("Pingdom - System will try to fetching data of same URL: " + line.get(i));
                            maxtrycount++;
                        }
                    }
                }
            }
        }
    }
}
