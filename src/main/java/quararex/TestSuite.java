/*
 * Entry point that reads the input lists, opens one browser, runs each enabled speed-test tool in
 * turn and then writes the collected results. `main` creates a timestamped `Result` folder, sets
 * system properties and configures log4j. It then fills `line`, `ToolList`, `Country` and `Other`
 * through `Utilities.GetURLList`. The static fields are the state shared with the tool classes:
 * they read `driver` and `line` and write into `ExecutionData`. Nothing is tested when the URL
 * list is empty.
 */
package quararex;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;

public class TestSuite
{
    /**
     * Created once in `main` and shared by every tool; it is quit after all the tools have run.
     */
    public static WebDriver driver;
    public static Properties pro=new Properties();
    public static ArrayList<String> line=new ArrayList<String>();
    public static ArrayList<String> ToolList=new ArrayList<String>();
    public static ArrayList<String> Country=new ArrayList<String>();
    public static ArrayList<String> Other=new ArrayList<String>();
    /**
     * Holds one row per entry of `line` with 18 columns; each tool writes into it by row and
     * column index.
     */
    public static String[][] ExecutionData;
    public static File currentDir = new File("");
    public static String Resultpath;
    protected static Logger log=Logger.getLogger("");
    /**
     * The pattern uses only dashes and an underscore as separators, so the formatted text can
     * serve as a folder name.
     */
    public static DateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");

    public static void main(String[] args) throws IOException, InterruptedException
    {
        String OutputFolderPath=dateFormat.format(new Date());
        // These properties are set before log4j is configured, so the configuration can substitute
        // them.
        System.setProperty("OutputFolderPath",OutputFolderPath);
        // The Result folder for this run, under the working directory.
        Resultpath=currentDir.getAbsolutePath() + File.separator + "Result" + File.separator + OutputFolderPath;
        // `mkdirs` also creates the missing `Result` parent folder.
        new File(Resultpath).mkdirs();
        System.setProperty("current.date.time",Resultpath);
        PropertyConfigurator.configure(TestSuite.class.getResourceAsStream("log4j.properties"));
        log.info("***************************Utility Release Date 09-Sep-2020***************************");
        line=Utilities.GetURLList("Report",1);
        // `ToolList` entries 0 to 2 switch Pingdom, GooglePageSpeedInsights and GTMetrix on or
        // off, and entry 3 picks the browser; all four indexes must exist or `get` throws
        // `IndexOutOfBoundsException`.
        ToolList=Utilities.GetURLList("Property",1);
        Country=Utilities.GetURLList("Property",2);
        Other=Utilities.GetURLList("Property",3);
        if(line.size()>0)
        {
            Date Startdate=new Date();
            log.info("****************************Page Speed Test is Started****************************");
            // The array size comes from the URL count read just above.
            ExecutionData = new String[line.size()][18];

            //driver initialization code
            //For FireFox driver
            if(ToolList.get(3).toLowerCase().equals("ff"))
            {
                System.setProperty("webdriver.gecko.driver", "GeckoDriver.exe");
                FirefoxOptions firefoxOptions = new FirefoxOptions();
                firefoxOptions.addArguments("--test-type");
                // `Country` entry 3 equal to "yes" runs the browser headless.
                if(Country.get(3).toLowerCase().equals("yes"))
                {
                    firefoxOptions.setHeadless(true);
                }
                firefoxOptions.setCapability("marionette",true);
                driver = new FirefoxDriver(firefoxOptions);
            }
            //For Chrome driver
            else
            {
                System.setProperty("webdriver.chrome.driver", "chromedriver.exe");
                ChromeOptions options = new ChromeOptions();
                options.addArguments("--test-type");
                if(Country.get(3).toLowerCase().equals("yes"))
                {
                    options.setHeadless(true);
                }
                driver = new ChromeDriver(options);
            }
            // The window is set to 1366×768 first and then maximized.
            driver.manage().window().setSize(new Dimension(1366,768));
            driver.manage().window().maximize();

            // The tools run in a fixed order; an exception that escapes one tool is logged and
            // skips the tools after it.
            try
            {
                if (ToolList.get(0).toLowerCase().equals("yes"))
                {
                    //Pingdom SpeedTest
                    log.info("***Speed Test Using Pingdom***");
                    Pingdom.SpeedTest();
                }
                if (ToolList.get(1).toLowerCase().equals("yes"))
                {
                    //GooglePageSpeedInsights SpeedTest
                    log.info("***Speed Test Using GooglePageSpeedInsights***");
                    GooglePageSpeedInsights.SpeedTest();
                }
                if (ToolList.get(2).toLowerCase().equals("yes"))
                {
                    //GTMetrix SpeedTest
                    log.info("***Speed Test Using GTMetrix***");
                    GTMetrix.SpeedTest();
                }
            }
            catch (Exception Ex)
            {
                log.error(Ex.toString());
            }
            finally
            {
                // The finally block quits the browser and still writes the results when a tool has
                // thrown.
                driver.quit();

                //Writing Result
                if (ToolList.get(0).toLowerCase().equals("yes") || ToolList.get(1).toLowerCase().equals("yes") || ToolList.get(2).toLowerCase().equals("yes"))
                {
                    Utilities.WriteResult(ExecutionData);
                }
                Date Enddate=new Date();
                // Both times are passed as strings formatted with the same pattern as the folder
                // name.
                Utilities.calculateExecutionTime(dateFormat.format(Startdate),dateFormat.format(Enddate));
                log.info("******Page Speed Test is Completed******");
            }
        }
        else
        {
            log.info("No Record Found");
            log.info("Please add Top Pages in Input.xlsx file prior you start execution");
        }
    }
}
