/*
 * Holds SpeedTest, a static entry point whose body is empty.
 */
package quararex;

import java.io.IOException;

public class WebPageTest extends TestSuite {	
	
	 public static void SpeedTest() throws IOException, InterruptedException {
	 }
}
